/*
 * Keeps one process-wide platform adapter, picked at run time from a manifest meta-data value of
 * the host activity, and forwards lifecycle events to it. init stores the activity and app id,
 * then loadAdapter builds the class name, creates the adapter by reflection and passes it the
 * parameters. Only when that whole chain succeeds is the initialized flag set. getAdapter and the
 * pause, resume and destroy forwarders check that flag, so init must run first; a failure inside
 * init is only logged.
 */
package me.gall.skuld;

import android.app.Activity;
import android.util.Log;

import java.util.Map;

import me.gall.skuld.adapter.SNSPlatformAdapter;
import me.gall.skuld.util.Configuration;

/**
 * SNS平台SDK管理类<br>
 * 根据manifest中的配置加载对应的平台适配器。
 */
public final class SNSPlatformManager {
	/** 该Activity的META_DATA中配置SNSPlatformAdapter实现类名称的key */
	public static final String META_TAG_SKULD_ADAPTER_NAME = "SKULD_ADAPTER_NAME";

	private static final String TAG = "SNSPlatformManager";

	/** Android Activity */
	private static Activity activity;
	/** 该Application ID */
	private static String appId;
	/** 平台适配器 */
	private static SNSPlatformAdapter adapter;
	/**
	 * Becomes true only after loadAdapter returns without throwing, and nothing here sets it back
	 * to false, so onDestroy leaves it true.
	 */
	private static boolean initialized;

	/**
	 * 该方法初始化分享SDK
	 * 
	 * @param activity
	 *            该Activity
	 * @param appId
	 *            该Application ID
	 * @param params
	 *            初始化当前平台所需要的参数
	 */
	public static void init(Activity activity, String appId, Map<String, String> params) {
		// Must be assigned before loadAdapter, which reads the manifest through this activity.
		SNSPlatformManager.activity = activity;
		SNSPlatformManager.appId = appId;
		try {
			loadAdapter(params);
			// If adapter.init throws, the adapter field is already assigned but this flag stays
			// false, so getAdapter still refuses it.
			initialized = true;
			Log.i(TAG, "Skuld is initilized. Everything has been prepared.");
		} catch (Exception e) {
			Log.e(TAG, "The SDK is not initilized because of " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * The meta value is wrapped into a class name, so a value of "Foo" loads
	 * me.gall.skuld.adapter.FooAdapter. newInstance needs an accessible no-argument constructor.
	 * Calling this directly replaces the adapter without touching the initialized flag.
	 */
	public static void loadAdapter(Map<String, String> params) throws ClassNotFoundException,
			IllegalAccessException, InstantiationException {
		String adapterName = Configuration.getManifestMetaValue(activity, META_TAG_SKULD_ADAPTER_NAME);
		Class<?> claz = Class.forName("me.gall.skuld.adapter." + adapterName + "Adapter");

		Log.i(META_TAG_SKULD_ADAPTER_NAME, claz.getName());
		adapter = (SNSPlatformAdapter) claz.newInstance();
		adapter.init(params);
		Log.i(TAG, "Skuld is created.");
	}

	/**
	 * 获得平台适配器
	 */
	public static SNSPlatformAdapter getAdapter() {
		if (!initialized) {
			// Throws instead of returning null, so callers fail at the point of use when init did
			// not succeed.
			throw new NullPointerException(
					"SNSPlatformAdapter has not initilized. May be SKULD_ADAPTER_NAME in the manifest is wrong spelled or check the log for detail.");
		}
		return adapter;
	}

	/**
	 * 获得宿主Activity
	 */
	public static Activity getActivity() {
		return activity;
	}

	/**
	 * 该ApplicationID
	 */
	public static String getAppId() {
		return appId;
	}

	/**
	 * 销毁{@link SNSPlatformAdapter}实现类。表示Skuld退出。
	 */
	public static final void onDestroy() {
		if (initialized) {
			adapter.onDestroy();
			Log.i(TAG, "Skuld is destroyed.");
		} else {
			Log.w(TAG, "Skuld is not initilized yet.");
		}
	}

	/**
	 * 切到后台时通知{@link SNSPlatformAdapter}实现类
	 */
	public static final void onPause() {
		if (initialized) {
			adapter.onPause();
			Log.i(TAG, "Skuld is paused.");
		} else {
			Log.w(TAG, "Skuld is not initilized yet.");
		}
	}

	/**
	 * 回到前台时通知{@link SNSPlatformAdapter}实现类
	 */
	public static final void onResume() {
		if (initialized) {
			adapter.onResume();
			Log.i(TAG, "Skuld is resumed.");
		} else {
			Log.w(TAG, "Skuld is not initilized yet.");
		}
	}
}

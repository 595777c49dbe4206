/*
 * Checks that an adapter name which loads no class leaves the manager uninitialized without
 * breaking the host: the activity still runs its whole lifecycle, getAdapter then throws, and the
 * manager's log holds one error followed by exactly one warning for each later lifecycle call.
 */
package me.gall.skuld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.gall.skuld.example.ExampleActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SNSPlatformManagerTest {
	@Test
	public void unknownAdapterNameLeavesOnlyLogs() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		ActivityInfo info = pm.getActivityInfo(new ComponentName(app, ExampleActivity.class),
				PackageManager.GET_META_DATA);
		// The name goes into the example activity's meta-data; the expected error shows it was
		// resolved inside me.gall.skuld.adapter with an Adapter suffix added.
		info.metaData.putString(SNSPlatformManager.META_TAG_SKULD_ADAPTER_NAME, "Missing");
		shadowOf(pm).addOrUpdateActivity(info);
		Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop().destroy();
		try {
			SNSPlatformManager.getAdapter();
			fail();
		} catch (NullPointerException expected) {
		}
		List<String> logs = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SNSPlatformManager")) {
			logs.add(item.type + " " + item.msg);
		}
		// Three warnings, one each from the resume, pause and destroy forwards.
		String w = Log.WARN + " Skuld is not initilized yet.";
		assertEquals(Arrays.asList(Log.ERROR + " The SDK is not initilized because of "
				+ "me.gall.skuld.adapter.MissingAdapter", w, w, w), logs);
	}
}

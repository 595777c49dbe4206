/*
 * Reads one string meta-data value from the calling activity's own manifest entry, found through
 * the package manager by that activity's component name.
 */
package me.gall.skuld.util;

import android.app.Activity;
import android.content.pm.PackageManager;

public final class Configuration {
	/**
	 * The value of the meta-data named key in the activity's entry of the manifest, or null if
	 * the activity has no entry.
	 */
	public static String getManifestMetaValue(Activity activity, String key) {
		try {
			return activity.getPackageManager().getActivityInfo(activity.getComponentName(),
					PackageManager.GET_META_DATA).metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}

/*
 * Stand-in for an SNS platform's adapter (a sign-in and sharing service): no platform SDK is
 * served, so each call only logs.
 */
package me.gall.skuld.adapter;

import android.util.Log;

import java.util.Map;

public class StubAdapter implements SNSPlatformAdapter {
	private static final String TAG = "StubAdapter";

	public void init(Map<String, String> params) {
		Log.i(TAG, "init " + params);
	}

	public void onPause() {
		Log.i(TAG, "onPause");
	}

	public void onResume() {
		Log.i(TAG, "onResume");
	}

	public void onDestroy() {
		Log.i(TAG, "onDestroy");
	}
}

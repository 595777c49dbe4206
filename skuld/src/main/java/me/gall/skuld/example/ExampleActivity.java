/*
 * Hands each lifecycle callback of the host activity to SNSPlatformManager; onCreate starts it
 * with the name "example" and the map {scope=share}, which reaches the adapter's init unchanged.
 */
package me.gall.skuld.example;

import android.app.Activity;
import android.os.Bundle;

import java.util.Collections;

import me.gall.skuld.SNSPlatformManager;

/** The example host: its manifest entry names the adapter; it hands its lifecycle to Skuld. */
public class ExampleActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SNSPlatformManager.init(this, "example", Collections.singletonMap("scope", "share"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		SNSPlatformManager.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SNSPlatformManager.onResume();
	}

	@Override
	protected void onDestroy() {
		// The manager and its adapter are torn down before the activity's own onDestroy runs.
		SNSPlatformManager.onDestroy();
		super.onDestroy();
	}
}

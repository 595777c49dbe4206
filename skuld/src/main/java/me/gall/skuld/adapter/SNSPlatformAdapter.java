/*
 * Lifecycle contract the manager drives: init once with the host's parameters, then pause, resume
 * and destroy.
 */
package me.gall.skuld.adapter;

import java.util.Map;

/**
 * An SNS platform's adapter, loaded by {@link me.gall.skuld.SNSPlatformManager} from the name in
 * the manifest; it needs a public no-argument constructor.
 */
public interface SNSPlatformAdapter {
	void init(Map<String, String> params);

	void onPause();

	void onResume();

	void onDestroy();
}

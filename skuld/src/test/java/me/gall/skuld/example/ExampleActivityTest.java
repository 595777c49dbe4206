/*
 * Runs the example activity from create to destroy under Robolectric and checks, through the log
 * lines tagged StubAdapter, that the manifest's adapter was created and saw each lifecycle call
 * exactly once, in order.
 */
package me.gall.skuld.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.gall.skuld.SNSPlatformManager;
import me.gall.skuld.adapter.StubAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Runs the example: its manifest's adapter is loaded and follows the activity's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {
	@Test
	public void manifestAdapterFollowsTheLifecycle() {
		Robolectric.buildActivity(ExampleActivity.class).setup().pause().stop().destroy();
		assertTrue(SNSPlatformManager.getAdapter() instanceof StubAdapter);
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StubAdapter")) {
			calls.add(item.msg);
		}
		// setup() already resumes the activity, so onResume comes before the explicit pause; stop
		// forwards nothing to the adapter.
		assertEquals(Arrays.asList("init {scope=share}", "onResume", "onPause", "onDestroy"), calls);
	}
}

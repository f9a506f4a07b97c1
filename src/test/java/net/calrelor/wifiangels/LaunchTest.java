/*
 * Checks a first launch: after a scan, the first intro slide shows, a tracking event is logged,
 * the master bank is loaded and the background music starts, as the recorded FMOD lines show.
 */
package net.calrelor.wifiangels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import net.calrelor.wifiangels.activities.VisualizationActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LaunchTest extends AppTest {

	@Test
	public void launchShowsTheFirstIntroSlideWithScanningAndSoundRunning() {
		setScanResults(network("00:00:00:00:00:01", "Home", "[WPA2-PSK-CCMP]", -50),
				network("00:00:00:00:00:02", "Cafe", "[ESS]", -70));
		VisualizationActivity activity = launch(VisualizationActivity.class);
		// Waiting for one handled scan lets the launch's threads start before the checks.
		waitFor(() -> scans > 0);

		TextView intro = activity.findViewById(R.id.IntroTextView);
		assertEquals(View.VISIBLE, intro.getVisibility());
		assertEquals(html(R.string.intro_1), text(intro));
		assertTrue(ShadowLog.getLogsForTag("Tracking").size() > 0);
		assertTrue(printed("FMOD stand-in: load bank Master Bank.bank"));
		assertTrue(printed("FMOD stand-in: play music event:/background"));
	}
}

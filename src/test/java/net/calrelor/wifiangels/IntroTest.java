/*
 * Tests the first-launch slideshow, in which each tap at the screen's centre moves on and the
 * analyzer shows a simulated state for each slide, and that a later launch skips it. The first
 * test depends on no launch having been recorded yet.
 */
package net.calrelor.wifiangels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import net.calrelor.wifiangels.activities.VisualizationActivity;
import net.calrelor.wifiangels.analysis.WifiAnalyzer;
import net.calrelor.wifiangels.analysis.WifiState;

import org.junit.Test;

public class IntroTest extends AppTest {

	@Test
	public void firstLaunchShowsFiveSlidesWithTheirStatesThenGivesTheScreenBack() {
		setScanResults(network("00:00:00:00:00:01", "Home", "[WPA2-PSK-CCMP]", -50));
		VisualizationActivity activity = launch(VisualizationActivity.class);
		TextView intro = activity.findViewById(R.id.IntroTextView);
		View info = activity.findViewById(R.id.InfoButton);
		WifiAnalyzer analyzer = WifiAnalyzer.getInstance();

		int[] slides = {R.string.intro_1, R.string.intro_2, R.string.intro_3, R.string.intro_4};
		// The simulated number of networks for slides one to four, regardless of the one scanned
		// network.
		int[] networks = {0, 1, 20, 20};
		for (int i = 0; i < slides.length; i++) {
			if (i > 0) tap(activity, 160, 235);
			assertEquals(html(slides[i]), text(intro));
			assertEquals(networks[i], analyzer.getState().getNumberOfNetworks());
			assertEquals(View.INVISIBLE, info.getVisibility());
			assertFalse(activity.onPrepareOptionsMenu(null));
		}
		// The state object is kept so that, after the next tap, its intensity variation can be
		// seen to have risen above 100.
		WifiState calm = analyzer.getState();
		tap(activity, 160, 235);
		assertEquals(html(R.string.intro_5), text(intro));
		assertTrue(calm.getIntensityVariation() > 100);
		assertFalse(analyzer.isSimulationMode());
		assertTrue(activity.onPrepareOptionsMenu(null));

		// After the last slide the text hides by itself, so this polls for it.
		waitFor(() -> intro.getVisibility() == View.INVISIBLE);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertFalse(activity.findViewById(R.id.InterfaceView).isClickable());
	}

	@Test
	public void theNextLaunchShowsNoSlide() throws Exception {
		launch(VisualizationActivity.class);
		// Singletons are reset as a new process would reset them, but the stored preferences stay,
		// so this launch counts as a later one.
		newProcess();
		setScanResults(network("00:00:00:00:00:01", "Home", "[WPA2-PSK-CCMP]", -50));
		VisualizationActivity next = launch(VisualizationActivity.class);
		assertEquals(View.INVISIBLE, next.findViewById(R.id.IntroTextView).getVisibility());
		assertEquals(View.VISIBLE, next.findViewById(R.id.InfoButton).getVisibility());
		assertFalse(WifiAnalyzer.getInstance().isSimulationMode());
	}
}

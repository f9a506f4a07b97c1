/*
 * Tests the debug screen. The manual switch enables the slider and info button and puts the
 * analyzer in simulation mode, where touches on the landscape map and the slider set the state.
 * With the switch off, real scans move the slider.
 */
package net.calrelor.wifiangels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;

import net.calrelor.wifiangels.activities.DebugActivity;
import net.calrelor.wifiangels.analysis.WifiAnalyzer;
import net.calrelor.wifiangels.views.LandscapeView;

import org.junit.Test;

public class DebugTest extends AppTest {

	@Test
	public void manualControlSetsTheStateByTouchAndSliderAndPlaysTheNewNetworkSound() {
		DebugActivity activity = launch(DebugActivity.class);
		Switch manual = activity.findViewById(R.id.switch1);
		SeekBar slider = activity.findViewById(R.id.seekbar1);
		Button button = activity.findViewById(R.id.info_button);
		LandscapeView map = activity.findViewById(R.id.LandscapeView);
		WifiAnalyzer analyzer = WifiAnalyzer.getInstance();
		// Both controls start disabled until manual mode is on.
		assertFalse(slider.isEnabled());
		assertFalse(button.isEnabled());

		manual.setChecked(true);
		assertTrue(slider.isEnabled() && button.isEnabled() && analyzer.isSimulationMode());
		float x = map.getWidth() / 2f;
		// A touch at the map's top centre sets the simulated state to 15 networks.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		assertEquals(15, analyzer.getState().getNumberOfNetworks());
		slider.setProgress(0);
		slider.setKeyProgressIncrement(40);
		int right = KeyEvent.KEYCODE_DPAD_RIGHT;
		// From 0, one key step of 40 gives progress 40, read as network variation 0.4; progress is
		// the variation times 100.
		slider.onKeyDown(right, new KeyEvent(KeyEvent.ACTION_DOWN, right));
		assertEquals(0.4, analyzer.getState().getNetworkVariation(), 0.001);
		button.performClick();
		// The effect's line is printed later, so it is polled.
		waitFor(() -> printed("FMOD stand-in: play effect event:/newNetwork"));

		Canvas canvas = new Canvas();
		map.draw(canvas);
		// The map must draw 40 lines and 2 circles.
		assertEquals(10 * 4, shadowOf(canvas).getLinePaintHistoryCount());
		assertEquals(2, shadowOf(canvas).getCirclePaintHistoryCount());

		manual.setChecked(false);
		// With manual mode off, a scan overrides the slider's position: one new network of one
		// gives 1, shown as 100.
		slider.setProgress(40);
		scan(network("00:00:00:00:00:01", "Home", "[ESS]", -50));
		assertEquals(1, analyzer.getState().getNetworkVariation(), 0.001);
		assertEquals(100, slider.getProgress());
		// the slider follows the measured value without rounding it
		scan(network("00:00:00:00:00:01", "Home", "[ESS]", -50),
				network("00:00:00:00:00:02", "Cafe", "[ESS]", -60),
				network("00:00:00:00:00:03", "Bar", "[ESS]", -70));
		// Two new networks among three give 2/3, shown as progress 66.
		assertEquals(2 / 3.0, analyzer.getState().getNetworkVariation(), 0.001);
		assertEquals(66, slider.getProgress());
	}

	@Test
	public void debugScreenOpenedAfterTheMainScreenFollowsTheScans() {
		launchAfterIntro();
		waitFor(() -> scans > 0);
		SeekBar slider = launch(DebugActivity.class).findViewById(R.id.seekbar1);
		scan(network("00:00:00:00:00:01", "Home", "[ESS]", -50));
		assertEquals(100, slider.getProgress());
	}
}

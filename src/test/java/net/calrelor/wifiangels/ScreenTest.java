/*
 * Tests the main screen after the intro by drawing it off-screen and reading back the recorded
 * circles and texts to find voices and list labels. The visualizer changes over frames, so most
 * checks poll with waitFor. The tests cover voices per network, the no-Wi-Fi text, the taps from
 * free movement to the list, to one network and back, the mute button, the menu and its tracked
 * choices, the list's overflow row and the time-in-range format.
 */
package net.calrelor.wifiangels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import net.calrelor.wifiangels.activities.VisualizationActivity;
import net.calrelor.wifiangels.analysis.WifiAnalyzer;
import net.calrelor.wifiangels.analysis.WifiState;
import net.calrelor.wifiangels.audio.FmodAudioManager;
import net.calrelor.wifiangels.main.Global;
import net.calrelor.wifiangels.views.VisualizationView;
import net.calrelor.wifiangels.visualizer.VisualizerState;
import net.calrelor.wifiangels.visualizer.Visuzalizer;
import net.calrelor.wifiangels.visualizer.Voice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The visualization screen after the intro: voices, views, menu and buttons. */
public class ScreenTest extends AppTest {

	/** The colours of the voice dots that the view draws now. */
	static List<Integer> drawnVoices(VisualizationView view) {
		// A plain Canvas records its draw calls through Robolectric's shadow.
		Canvas canvas = new Canvas();
		view.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		List<Integer> colours = new ArrayList<>();
		for (int i = 0; i < drawn.getCirclePaintHistoryCount(); i++) {
			ShadowCanvas.CirclePaintHistoryEvent circle = drawn.getDrawnCircle(i); 
			// Voice dots are told from other circles by radius 5 and alpha 100. The unsigned shift
			// reads the alpha byte without a sign.
			if (circle.radius == 5 && circle.paint.getColor() >>> 24 == 100) colours.add(circle.paint.getColor());
		}
		return colours;
	}

	/** The labels that the visualizer draws now, by their height on the screen. */
	static TreeMap<Float, String> drawnLabels(Visuzalizer visualizer) {
		Canvas canvas = new Canvas();
		visualizer.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		TreeMap<Float, String> labels = new TreeMap<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			// Keying by y orders the labels top to bottom. Two texts at the same height would
			// overwrite each other.
			labels.put(drawn.getDrawnTextEvent(i).y, drawn.getDrawnTextEvent(i).text);
		}
		return labels;
	}

	@Test
	public void eachNetworkBecomesAVoiceColouredByStrengthAndAGoneOneFreesIt() {
		VisualizationView view = launchAfterIntro().findViewById(R.id.VisualizationView);
		scan(network("00:00:00:00:00:01", "Strong", "[ESS]", -30),
				network("00:00:00:00:00:02", "Weak", "[ESS]", -90),
				network("00:00:00:00:00:03", "Middle", "[ESS]", -60));
		waitFor(() -> drawnVoices(view).size() == 3);
		// The strongest network is drawn in palette colour 9 and the weakest in colour 0, both at
		// alpha 100.
		assertTrue(drawnVoices(view).contains(Global.COLOR_PALETTE[9].getColorForAlpha(100)));
		assertTrue(drawnVoices(view).contains(Global.COLOR_PALETTE[0].getColorForAlpha(100)));

		scan(network("00:00:00:00:00:01", "Strong", "[ESS]", -30),
				network("00:00:00:00:00:03", "Middle", "[ESS]", -60));
		// Dropping "Weak" frees its voice, leaving two dots.
		waitFor(() -> drawnVoices(view).size() == 2);
	}

	@Test
	public void noNetworksShowTheNoWifiTextUntilNetworksAreFound() {
		TextView intro = launchAfterIntro().findViewById(R.id.IntroTextView);
		// An empty scan shows the no-Wi-Fi text, and one found network hides it.
		scan();
		assertEquals(View.VISIBLE, intro.getVisibility());
		assertEquals(html(R.string.no_wifi_angles), text(intro));
		scan(network("00:00:00:00:00:01", "Home", "[ESS]", -50));
		assertEquals(View.INVISIBLE, intro.getVisibility());
	}

	@Test
	public void tapsGoFromFreeMovementToTheListToOneNetworkAndBack() {
		VisualizationActivity activity = launchAfterIntro();
		VisualizationView view = activity.findViewById(R.id.VisualizationView);
		TextView info = activity.findViewById(R.id.SingleVoiceInfo);
		scan(network("00:00:00:00:00:01", "Middle", "[WPA-PSK]", -60),
				network("00:00:00:00:00:02", "Strong", "[WPA2-PSK-CCMP]", -40),
				network("00:00:00:00:00:03", "Weak", "[ESS]", -80));
		waitFor(() -> drawnVoices(view).size() == 3);

		// (160, 235) is the centre of the 320 × 470 screen. The list orders rows by strength, 100
		// pixels apart from 107.5.
		tap(activity, 160, 235);
		waitFor(() -> drawnLabels(view.getVisualizer()).toString()
				.equals("{107.5=Strong, 207.5=Middle, 307.5=Weak}"));

		// y = 100 falls on the first row, Strong, at -40 dBm, which is shown as 83%.
		tap(activity, 120, 100);
		waitFor(() -> info.getVisibility() == View.VISIBLE);
		String shown = text(info);
		assertTrue(shown, shown.startsWith("Strong\n\nAura strength: 83%\nTime in Range: "));
		assertTrue(shown, shown.endsWith("s\nEncryption: WPA2"));

		// A centre tap from the single view goes back and hides the details.
		tap(activity, 160, 235);
		waitFor(() -> info.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void muteButtonPausesAndResumesTheSoundAndShowsItsState() {
		ImageButton mute = launchAfterIntro().findViewById(R.id.MuteButton);
		// The pause is set at once, but its FMOD line is printed later, so the line is polled.
		mute.performClick();
		assertTrue(FmodAudioManager.getInstance().isPaused());
		assertEquals(R.drawable.ic_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());
		waitFor(() -> printed("FMOD stand-in: pause music all"));

		mute.performClick();
		assertEquals(R.drawable.ic_umute, shadowOf(mute.getDrawable()).getCreatedFromResId());
		waitFor(() -> printed("FMOD stand-in: resume music all"));
	}

	@Test
	public void menuOffersAboutColofonAndIntroAndTracksEachChoice() {
		VisualizationActivity activity = launchAfterIntro();
		TextView intro = activity.findViewById(R.id.IntroTextView);
		// The info button opens a popup menu. The last window added holds its items.
		activity.findViewById(R.id.InfoButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<View> windows = ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews();
		ArrayList<View> menuItems = new ArrayList<>();
		for (String title : new String[] {"About", "Colofon", "Intro"}) {
			windows.get(windows.size() - 1).findViewsWithText(menuItems, title, View.FIND_VIEWS_WITH_TEXT);
		}
		assertEquals(3, menuItems.size());

		// About starts a VIEW intent. Colofon shows its text in the intro view until a tap. Intro
		// restarts the slides.
		shadowOf(activity).clickMenuItem(R.id.action_about);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.app-maker.example/about", browser.getDataString());

		shadowOf(activity).clickMenuItem(R.id.action_colofon);
		assertEquals(View.VISIBLE, intro.getVisibility());
		assertEquals(html(R.string.colofon), text(intro));
		tap(activity, 160, 235);
		assertEquals(View.INVISIBLE, intro.getVisibility());

		shadowOf(activity).clickMenuItem(R.id.action_slideshow);
		assertEquals(html(R.string.intro_1), text(intro));

		// Wifizer logs the session start and each menu choice under the "Tracking" tag, in order.
		assertEquals("[Session started, Menu - About, Menu - Colofon, Menu - Intro]",
				trackedEvents().toString());
	}

	@Test
	public void listPutsPlusNMoreOnTheFirstRowThatNoLongerFits() {
		// Five simulated networks on a 320 × 470 screen fill rows at 107.5, 207.5 and 307.5. The
		// row at 407.5 reads "+ 2 more", giving 4 labels.
		Visuzalizer visualizer = new Visuzalizer(320, 470, 1);
		visualizer.changeWifiState(WifiState.simulatedState(5, 100));
		visualizer.setListViewActive();
		waitFor(() -> drawnLabels(visualizer).size() == 4
				&& "+ 2 more".equals(drawnLabels(visualizer).get(407.5f)));
	}

	@Test
	public void losingTheShownNetworkGoesBackToFreeMovement() {
		// The visualizer is built without the activity, so the analyzer is initialised here.
		WifiAnalyzer.getInstance().init(RuntimeEnvironment.getApplication());
		Visuzalizer visualizer = new Visuzalizer(320, 470, 1);
		scan(network("00:00:00:00:00:01", "Strong", "[ESS]", -40),
				network("00:00:00:00:00:02", "Weak", "[ESS]", -80));
		visualizer.setListViewActive();
		waitFor(() -> drawnLabels(visualizer).toString().equals("{107.5=Strong, 207.5=Weak}"));
		// A tap at y = 100 picks the first row, Strong, and opens its single view.
		visualizer.ToggleViewOnTouch(100, 100);
		assertEquals(VisualizerState.SINGLE_VIEW, visualizer.getVisualizerState());

		// Losing the shown network sends the view back to free movement.
		scan(network("00:00:00:00:00:02", "Weak", "[ESS]", -80));
		waitFor(() -> visualizer.getVisualizerState() == VisualizerState.FREE_MOVEMENT);
	}

	@Test
	public void timeInRangeCountsMinutesFromAMinuteOn() {
		// Below 60 s only seconds are shown. From 60 s on, minutes and seconds are shown: 1125 -
		// 1000 = 125 s reads "2m 5s".
		Voice voice = new Voice(0.5f, 320, 470, 1);
		voice.setBeginTimeInSeconds(1000);
		voice.setCurrentTimeInSeconds(1059);
		assertEquals("59s", voice.getDelayedTime());
		voice.setCurrentTimeInSeconds(1060);
		assertEquals("1m 0s", voice.getDelayedTime());
		voice.setCurrentTimeInSeconds(1125);
		assertEquals("2m 5s", voice.getDelayedTime());
	}

	static List<String> trackedEvents() {
		List<String> events = new ArrayList<>();
		// Only the messages are kept, in the order they were logged.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracking")) events.add(item.msg);
		return events;
	}
}

/*
 * Tests the sound side through FmodAudioManager: its relative values easing towards a state, the
 * new-network effect, and pausing by audio focus and media buttons. What is played is read from
 * the FMOD lines that the shared setup records from System.out.
 */
package net.calrelor.wifiangels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import net.calrelor.wifiangels.analysis.WifiAnalyzer;
import net.calrelor.wifiangels.analysis.WifiState;
import net.calrelor.wifiangels.audio.FmodAudioManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

/** The soundscape, audio focus and the media buttons. */
public class AudioTest extends AppTest {

	@Test
	public void soundscapeEasesTowardsTheStateAndPlaysTheLandscapeThatHoldsIt() {
		Context app = RuntimeEnvironment.getApplication();
		WifiAnalyzer.getInstance().init(app);
		FmodAudioManager audio = FmodAudioManager.getInstance();
		audio.init(app);
		// Many one-unit ticks let the eased values settle close enough to the targets for the 0.01
		// tolerance. The targets are 20 of 30 networks and 200 of 210 intensity variation.
		audio.changeWifiState(WifiState.simulatedState(20, 200));
		for (int tick = 0; tick < 1500; tick++) {
			audio.tick(1);
		}
		assertEquals(20 / 30f, audio.getRelNon(), 0.01);
		assertEquals(200 / 210f, audio.getRelIv(), 0.01);
		// Canyon is the landscape that holds 20 networks at 200, as in the upload URL test.
		assertTrue(printed("FMOD stand-in: play music event:/Canyon"));
	}

	@Test
	public void aNewNetworkPlaysTheNewNetworkEffectAndALostOneDoesNot() {
		launchAfterIntro();
		scan(network("00:00:00:00:00:01", "Home", "[ESS]", -50));
		// The effects played so far are counted first, so only the change caused by the next scans
		// is checked.
		int effects = newNetworkEffects();
		scan(network("00:00:00:00:00:01", "Home", "[ESS]", -50),
				network("00:00:00:00:00:02", "Cafe", "[ESS]", -60));
		// Adding a network sets the flag and plays exactly one effect. Losing one clears the flag
		// and plays none.
		assertTrue(WifiAnalyzer.getInstance().getState().getNewNetworkFound());
		assertEquals(effects + 1, newNetworkEffects());
		scan(network("00:00:00:00:00:01", "Home", "[ESS]", -50));
		assertFalse(WifiAnalyzer.getInstance().getState().getNewNetworkFound());
		assertEquals(effects + 1, newNetworkEffects());
	}

	int newNetworkEffects() {
		// A limit of -1 keeps trailing empty pieces, so pieces minus one equals the number of
		// occurrences even when the text ends with one.
		return printed.toString().split("play effect event:/newNetwork", -1).length - 1;
	}

	@Test
	public void focusAndMediaButtonsPauseAndResumeTheSound() {
		launchAfterIntro();
		FmodAudioManager audio = FmodAudioManager.getInstance();
		ShadowAudioManager manager = shadowOf((AudioManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.AUDIO_SERVICE));
		// The focus listener is the one registered when the screen launched.
		AudioManager.OnAudioFocusChangeListener focus = manager.getLastAudioFocusRequest().listener;

		// a loss while paused by the user still gives the focus up
		mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
		// A user pause followed by a focus loss stays paused, and focus is given up with the audio
		// manager itself as the listener.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertTrue(audio.isPaused());
		assertEquals(audio, manager.getLastAbandonedAudioFocusListener());
		// Regaining focus resumes even after a user pause, and a duckable transient loss does not
		// pause.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertFalse(audio.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertFalse(audio.isPaused());

		mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertTrue(audio.isPaused());
		// Only key-down events act, so a play key-up changes nothing, while the headset hook
		// toggles.
		mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY);
		assertTrue(audio.isPaused());
		mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY);
		assertFalse(audio.isPaused());
		mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
		assertTrue(audio.isPaused());
		mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK);
		assertFalse(audio.isPaused());
	}

	static void mediaButton(int action, int key) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
		// The receiver runs on the main looper, so idling it lets the broadcast land before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

package net.calrelor.wifiangels;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Timer;
import java.util.concurrent.Callable;

import net.calrelor.wifiangels.activities.VisualizationActivity;
import net.calrelor.wifiangels.analysis.WifiAnalyzer;
import net.calrelor.wifiangels.analysis.WifiAnalyzerListener;
import net.calrelor.wifiangels.audio.FmodAudioManager;
import net.calrelor.wifiangels.host.AppHost;
import net.calrelor.wifiangels.host.PhoneRadio;
import net.calrelor.wifiangels.landscape.Landscapes;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

/** Helpers shared by the tests: the host's radio, the main looper and the FMOD stand-in's lines. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneRadio.class)
public abstract class AppTest {

	protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	protected int scans = 0;

	/**
	 * The app's singletons outlive a test; each test starts with new ones, as a new process would,
	 * and with the FMOD stand-in's lines recorded.
	 */
	@Before
	public void newProcess() throws Exception {
		for (Class<?> singleton : new Class<?>[] {WifiAnalyzer.class, FmodAudioManager.class,
				Landscapes.class}) {
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			Object old = instance.get(null);
			if (old instanceof WifiAnalyzer) {
				Field timer = singleton.getDeclaredField("scanTimer");
				timer.setAccessible(true);
				if (timer.get(old) != null) ((Timer) timer.get(old)).cancel();
			} else if (old instanceof FmodAudioManager) {
				((FmodAudioManager) old).stop();
			}
			instance.set(null, null);
		}
		final PrintStream original = System.out;
		System.setOut(new PrintStream(printed, true) {
			@Override
			public void println(String line) {
				super.println(line);
				original.println(line);
			}
		});
		WifiAnalyzer.getInstance().addListener(new WifiAnalyzerListener() {
			public void wifiAnalyzerDidUpdate(WifiAnalyzer analyzer) {
				scans++;
			}
		});
	}

	protected static <T extends Activity> T launch(Class<T> activity) {
		return Robolectric.buildActivity(activity).setup().windowFocusChanged(true).get();
	}

	/** Launches the screen as on any launch after the first, which showed the intro. */
	protected static VisualizationActivity launchAfterIntro() {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)
				.edit().putBoolean("FirstLaunch", true).commit();
		return launch(VisualizationActivity.class);
	}

	protected static void tap(Activity activity, float x, float y) {
		AppHost.tap(activity.getWindow().getDecorView(), x, y);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static ScanResult network(String bssid, String ssid, String capabilities, int level) {
		return ShadowScanResult.newInstance(ssid, bssid, capabilities, level, 2437);
	}

	protected static void setScanResults(ScanResult... networks) {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(networks));
	}

	/** Gives the radio these networks and waits until the analyzer has handled a scan. */
	protected void scan(ScanResult... networks) {
		setScanResults(networks);
		final int before = scans;
		WifiAnalyzer.getInstance().forceUpdate();
		waitFor(() -> scans > before);
	}

	/**
	 * Runs the main looper, its clock in step with the app's own threads, until the condition
	 * holds, 10 s at most.
	 */
	protected static void waitFor(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 500; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("condition not met within 10 s");
	}

	protected boolean printed(String line) {
		return printed.toString().contains(line);
	}

	protected static String html(int stringId) {
		return Html.fromHtml(RuntimeEnvironment.getApplication().getString(stringId)).toString();
	}

	protected static String text(TextView view) {
		return view.getText().toString();
	}
}

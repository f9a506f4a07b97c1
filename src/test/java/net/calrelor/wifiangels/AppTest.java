package net.calrelor.wifiangels;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.text.Html;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.Callable;

import net.calrelor.wifiangels.analysis.WifiAnalyzer;
import net.calrelor.wifiangels.analysis.WifiAnalyzerListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/** Helpers shared by the tests: the host's radio, the main looper and the FMOD stand-in's lines. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	protected int scans = 0;

	@Before
	public void recordPrintedLines() {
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
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return scans > before;
			}
		});
	}

	/** Runs the main looper and the app's own threads until the condition holds, 10 s at most. */
	protected static void waitFor(Callable<Boolean> condition) {
		try {
			for (int i = 0; i < 500; i++) {
				shadowOf(Looper.getMainLooper()).idle();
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

/*
 * The start: the host's part of running the app under Robolectric as a phone would. It gives the
 * phone's radio (PhoneRadio) the scans of a text file, and the phone an accelerometer,
 * taps on the window and time on the main looper; at the end it prints the visible texts and saves
 * a PNG of the window. It adds no app logic. Run by the README's start command only.
 */
package net.calrelor.wifiangels.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.calrelor.wifiangels.activities.DebugActivity;
import net.calrelor.wifiangels.activities.VisualizationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhoneRadio.class)
public class AppHost {

	/** One network a line: BSSID, SSID, capabilities, level in dBm, frequency in MHz. */
	static List<List<ScanResult>> readScans(String path) throws Exception {
		List<List<ScanResult>> scans = new ArrayList<>();
		List<ScanResult> scan = new ArrayList<>();
		for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty()) {
				if (!scan.isEmpty()) scans.add(scan);
				scan = new ArrayList<>();
				continue;
			}
			String[] f = line.split(",", -1);
			scan.add(ShadowScanResult.newInstance(f[1].trim(), f[0].trim(), f[2].trim(),
					Integer.parseInt(f[3].trim()), Integer.parseInt(f[4].trim())));
		}
		if (!scan.isEmpty() || scans.isEmpty()) scans.add(scan);
		return scans;
	}

	/** A tap on the window at x, y, as a finger makes it. */
	public static void tap(View window, float x, float y) {
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			System.out.println("Host: text: " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void run() throws Exception {
		PhoneRadio.scans = readScans(System.getProperty("scans", "stubs/scans.txt"));
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

		Class<? extends Activity> start = "debug".equals(System.getProperty("activity"))
				? DebugActivity.class : VisualizationActivity.class;
		ActivityController<? extends Activity> controller =
				Robolectric.buildActivity(start).setup().windowFocusChanged(true);
		View window = controller.get().getWindow().getDecorView();

		String taps = System.getProperty("taps", "").trim();
		String[] points = taps.isEmpty() ? new String[0] : taps.split("\\s+");
		int seconds = Integer.getInteger("seconds", 10);
		for (int second = 0; second < seconds; second++) {
			for (int i = 0; i < 10; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			if (second < points.length) {
				String[] xy = points[second].split(",");
				tap(window, Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				System.out.println("Host: tap at " + points[second]);
			}
		}

		printTexts(window);
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		String png = System.getProperty("png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Host: screen saved to " + png);
	}
}

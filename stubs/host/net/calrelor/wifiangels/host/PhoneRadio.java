/*
 * Stand-in for the phone's Wi-Fi radio, on Robolectric's WifiManager shadow: as on a phone, each
 * scan the app starts is answered with SCAN_RESULTS_AVAILABLE_ACTION, also when it finds no network
 * (Robolectric's own shadow answers only scans with networks). Given a file's scans, it answers with
 * the next one each time, the last one repeating; otherwise with the networks last set on it.
 */
package net.calrelor.wifiangels.host;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

@Implements(WifiManager.class)
public class PhoneRadio extends ShadowWifiManager {
	static List<List<ScanResult>> scans = new ArrayList<>();
	static int next = 0;

	@Implementation
	@Override
	protected boolean startScan() {
		if (!scans.isEmpty()) {
			setScanResults(scans.get(Math.min(next++, scans.size() - 1)));
		} else if (getScanResults() == null) {
			setScanResults(new ArrayList<ScanResult>());
		}
		new Handler(Looper.getMainLooper()).post(() -> RuntimeEnvironment.getApplication()
				.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)));
		return true;
	}
}

/*
 * Tests the Wi-Fi analysis by feeding scans through the shared scan helper and reading back the
 * analyzer's state, then the upload URL built from a simulated state, then the landscape lookup
 * loaded from the app's assets. The shared setup gives each test fresh singletons, so each test
 * initialises the analyzer or loads the landscapes itself.
 */
package net.calrelor.wifiangels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.calrelor.wifiangels.analysis.Network;
import net.calrelor.wifiangels.analysis.NetworkStrengthComparator;
import net.calrelor.wifiangels.analysis.WifiAnalyzer;
import net.calrelor.wifiangels.analysis.WifiState;
import net.calrelor.wifiangels.landscape.Landscape;
import net.calrelor.wifiangels.landscape.Landscapes;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The scan analysis, the upload URL and the landscapes they rest on. */
public class AnalyzerTest extends AppTest {

	/**
	 * Robolectric's application, used as the context for the analyzer and to reach the assets.
	 */
	final Context app = RuntimeEnvironment.getApplication();

	@Test
	public void eachScanBecomesNamedNetworksWithEncryptionStrengthAndVariance() {
		WifiAnalyzer analyzer = WifiAnalyzer.getInstance();
		analyzer.init(app);
		// The empty SSID must become "No Name". The two "Cafe" networks get "Cafe" and "Cafe (2)"
		// in either order, which is why the names are compared as a set.
		scan(network("aa:01", "", "[WEP]", -20),
				network("aa:02", "Cafe", "[WPA2-PSK-CCMP][WPA-PSK-TKIP]", -60),
				network("aa:03", "Cafe", "[WPA-PSK-TKIP]", -100),
				network("aa:04", "Open", "[ESS]", -90));
		Map<String, Network> networks = analyzer.getState().getNetworks();
		assertEquals(new HashSet<>(Arrays.asList("aa:01", "aa:02", "aa:03", "aa:04")), networks.keySet());
		assertEquals("No Name", networks.get("aa:01").getName());
		assertEquals(new HashSet<>(Arrays.asList("Cafe", "Cafe (2)")), new HashSet<>(Arrays.asList(
				networks.get("aa:02").getName(), networks.get("aa:03").getName())));
		// When both WPA2 and WPA are listed, WPA2 is reported, and "[ESS]" alone counts as no
		// encryption. Strength is 1 at -20 dBm, 0.5 at -60 dBm and 0 at both -100 and -90 dBm.
		String[] encryption = {"WEP", "WPA2", "WPA", "None"};
		float[] strength = {1, 0.5f, 0, 0};
		for (int i = 0; i < 4; i++) {
			Network network = networks.get("aa:0" + (i + 1));
			assertEquals(encryption[i], network.getEncryption());
			assertEquals(strength[i], network.getStrength(), 0.001);
		}
		// levels 20, 60, 100, 90: mean 67.5, squared deviations 3875 in all
		assertEquals(3875 / 4.0, analyzer.getState().getIntensityVariation(), 0.001);
		// The helper gives every network the frequency 2437 MHz, so the channels do not vary.
		assertEquals(0, analyzer.getState().getChannelVariation(), 0.001);
		// All four networks are new on the first scan, so the share of new networks is 1.
		assertEquals(1, analyzer.getState().getNetworkVariation(), 0.001);
		// 20 + 60 + 100 + 90 = 270, the sum of the levels without their sign.
		assertEquals(270, analyzer.getState().getTotalIntensity());

		// aa:04 stays and aa:05 is new, so there are 2 networks, one of them new (0.5). Both are
		// at -50, so the intensity variation is 0.
		scan(network("aa:04", "Open", "[ESS]", -50), network("aa:05", "New", "[ESS]", -50));
		assertEquals(2, analyzer.getState().getNumberOfNetworks());
		assertEquals(0.5, analyzer.getState().getNetworkVariation(), 0.001);
		assertEquals(0, analyzer.getState().getIntensityVariation(), 0.001);

		// A shuffled list of first-scan networks sorts strongest first: aa:01 (strength 1), then
		// aa:02 (0.5).
		List<Network> byStrength = new ArrayList<>(Arrays.asList(networks.get("aa:04"),
				networks.get("aa:02"), networks.get("aa:01"), networks.get("aa:03")));
		Collections.sort(byStrength, new NetworkStrengthComparator());
		assertEquals(Arrays.asList("aa:01", "aa:02"), Arrays.asList(byStrength.get(0).getBssid(),
				byStrength.get(1).getBssid()));
	}

	@Test
	public void uploadUrlCarriesTheStateAndItsLandscape() {
		WifiAnalyzer analyzer = WifiAnalyzer.getInstance();
		analyzer.init(app);
		// The URL shows the two arguments as numberOfNetworks=20 and intensityVariation=200.0.
		// That point lies in the Canyon landscape.
		WifiState state = WifiState.simulatedState(20, 200);
		state.setNetworkVariation(0.25);
		state.setTotalIntensity(900);
		state.setChannelVariation(4);
		String url = analyzer.createUrl(app, state);
		// Only the prefix is fixed because the device ID differs from run to run.
		assertTrue(url, url.startsWith("http://receiver.example/services/wifizer/receiver.php?deviceID="));
		assertTrue(url, url.contains("&landscape=Canyon&numberOfNetworks=20&networkVariation=0.25"
				+ "&totalIntensity=900&totalIntensityVariation=0.0&intensityVariation=200.0"
				+ "&channelVariation=4.0&latitude=-1.0&longitude=-1.0"));
	}

	@Test
	public void landscapeIsTheOneWhoseRangesHoldThePointWithBothBoundsIncluded() {
		Landscapes landscapes = Landscapes.getInstance();
		landscapes.setLandscapes(new LandscapeSettings(app.getAssets()).getLandscapes());
		// 2 and 3 networks at 104 fall in different landscapes, as do 104 and 105 at 3. Even (-1,
		// -1) yields a landscape, StoneForest.
		assertEquals("QuietSea", landscapes.determineLandscape(2, 104).getIdentifier());
		assertEquals("Tundra", landscapes.determineLandscape(3, 104).getIdentifier());
		assertEquals("StoneForest", landscapes.determineLandscape(3, 105).getIdentifier());
		assertEquals("StoneForest", landscapes.determineLandscape(-1, -1).getIdentifier());
	}

	@Test
	public void relativePositionInALandscapeStopsAtItsCaps() {
		Landscapes landscapes = Landscapes.getInstance();
		landscapes.setLandscapes(new LandscapeSettings(app.getAssets()).getLandscapes());
		// A straight scale from 21 to 30 fits these numbers: (25 - 21) / 9 = 4/9. Values below it
		// give 0, and values from 30 up give 1.
		Landscape open = landscapes.determineLandscape(25, 150);
		assertEquals(0, open.getRelativeNon(10), 0.001);
		assertEquals(4 / 9f, open.getRelativeNon(25), 0.001);
		assertEquals(1, open.getRelativeNon(30), 0.001);
		assertEquals(1, open.getRelativeNon(45), 0.001);
		assertEquals(0.5, open.getRelativeIv(157), 0.01);
		assertEquals(1, open.getRelativeIv(210), 0.001);
		assertEquals(1, open.getRelativeIv(5000), 0.001);
	}

	@Test
	public void malformedLandscapeSettingsGiveNull() {
		// Truncated XML makes the settings report null instead of throwing.
		assertNull(new LandscapeSettings(new ByteArrayInputStream("<landscape id=".getBytes()))
				.getLandscapes());
	}
}

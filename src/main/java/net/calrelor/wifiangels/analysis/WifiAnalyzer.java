/*
 * Runs a repeating Wi-Fi scan loop and turns each scan into a WifiState of derived metrics for
 * registered listeners. init sets up sensors, wifi lock and receiver once and schedules an
 * UpdateTask; that task starts a scan, and WifiReceiver handles the results, calls updateState,
 * notifies listeners and schedules the next UpdateTask with a delay chosen by whether
 * onSensorChanged last judged the device moving. After the first scan, sendWifiData starts
 * GetURLTask, which reports the state as a query URL and calls sendWifiData again five seconds
 * after each batch. getState can return a simulated state instead.
 */
package net.calrelor.wifiangels.analysis;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.calrelor.wifiangels.LandscapeSettings;
import net.calrelor.wifiangels.landscape.Landscape;
import net.calrelor.wifiangels.landscape.Landscapes;
import net.calrelor.wifiangels.main.Global;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Implements SensorEventListener so init can register this object directly for accelerometer
 * updates.
 */
public class WifiAnalyzer implements SensorEventListener {
	/**
	 * Created lazily by getInstance; GetURLTask writes its buffer through this field rather than
	 * the enclosing instance.
	 */
	private static WifiAnalyzer instance = null;
	/**
	 * The index in this list is the channel number: 2412 is at 1, 2484 at 14, 5180 at 17. Zeros
	 * pad the unused slots, so a frequency of 0 maps to 0.
	 */
	private static final ArrayList<Integer> channelsFrequency = new ArrayList<Integer>( Arrays.asList(0, 2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, 2484, 0, 0, 5180, 5200, 5220, 5240) );
	
	//sensors
	private SensorManager senSensorManager;
	private Sensor senAccelerometer;
	/**
	 * Previous accelerometer reading, compared with the next throttled sample to decide isMoving.
	 */
	private float last_x;
	private float last_y;
	private float last_z;
	
	//Wifi
	private WifiManager.WifiLock wifiLock;
	private WifiManager mainWifi;
	private WifiReceiver receiverWifi;
	private List<ScanResult> networks;
	/**
	 * Both are milliseconds since the epoch, stored as double. Start is set by UpdateTask and end
	 * by WifiReceiver after it schedules the next scan. End starts at 0, so the first logged
	 * interval spans the whole epoch.
	 */
	private double lastScanStartTime;
	private double lastScanEndTime;
	
	/**
	 * Pending next-scan timer; it is null while a scan is in flight, which forceUpdate relies on.
	 */
	private Timer scanTimer;
	/**
	 * URLs still to be sent; GetURLTask replaces it with the ones that failed.
	 */
	private ArrayList<String> urlBuffer;
	/**
	 * Makes WifiReceiver start the upload loop on the first result and no later one.
	 */
	private boolean firstScan;
	/**
	 * When true, WifiReceiver skips updateState and leaves state unchanged.
	 */
	private boolean manualControl;
	private boolean isMoving;
	private long lastSensorUpdate;
	
	private boolean isSimulationMode;
	private WifiState simulatedState;
	
	// Varience Stuff
	private final int NUMBER_OF_SAMPLES = 5;
	/**
	 * Ring buffer of the last NUMBER_OF_SAMPLES total intensities, written at sampleIndex, which
	 * wraps from 4 back to 0.
	 */
	private double[] totalIntensitySamples;
	private int sampleIndex;	
	
	/**
	 * Coordinates copied into each upload URL; they stay -1 until a caller assigns them.
	 */
	public double lat = -1; 
	public double lng = -1;
	
	//Used to return this as a paramater
	private WifiAnalyzer parent = this;
	
	/**
	 * Used to register and unregister the scan receiver and to build URLs; it is set by init, so
	 * init must run before any scan.
	 */
	private Context mContext = null;

	private ArrayList<WifiAnalyzerListener> listeners;
	/**
	 * Real state, updated in place by updateState so that the previous scan's networks are still
	 * there to compare against.
	 */
	private WifiState state;
	
	/**
	 * Returns the instance
	 * @return instance
	 */
	public static WifiAnalyzer getInstance() {
		// Created on first call; the constructor touches no Android services, so init(Context)
		// must follow before scanning.
		if( instance == null) 
			instance = new WifiAnalyzer();
		
		return instance;
	}
	 
	/**
	 * Returns the channel for the given frequency
	 * @param frequency
	 * @return
	 */
	public static int ChannelForFrequency( int frequency ) {
		// indexOf returns the table position, for example 2437 gives 6; a frequency not in the
		// table gives -1.
		return channelsFrequency.indexOf( frequency );
	}
	
	/**
	 * Constructor 
	 */
	public WifiAnalyzer() {
		listeners = new ArrayList<WifiAnalyzerListener>();
		state = new WifiState();
		mainWifi = null;
		urlBuffer = new ArrayList<String>();
		firstScan = true;
		manualControl = false;
		isMoving = false;
		lastSensorUpdate = 0;
		isSimulationMode = false;
		simulatedState = null;
		
        totalIntensitySamples = new double[NUMBER_OF_SAMPLES];
        sampleIndex = 0;
	}
	
	/**
	 * Returns whether the simulator mode is enabled
	 * @return true if this is the case, false if not
	 */
	public boolean isSimulationMode() {
		return isSimulationMode;
	}
	
	/**
	 * Starts / stops the simulation mode
	 * @param isSimulationMode whether or not to enable the simulation mode
	 */
	public void setSimulationMode( boolean isSimulationMode ) {
		this.isSimulationMode = isSimulationMode;
		// Listeners are called synchronously on the caller's thread so they can re-read getState.
		for (WifiAnalyzerListener listener : listeners) {
			listener.wifiAnalyzerDidUpdate(parent);
		}
	}

	/**
	 * Returns an unmodifiable list of the listeners
	 * @return
	 */
	List<WifiAnalyzerListener> getListeners() {
		return Collections.unmodifiableList(listeners);
	}
	
	/**
	 * Returns the last wifi state
	 * @return
	 */
	public WifiState getState() {
		// Simulation mode without a simulated state falls back to the real state.
		return ( (this.isSimulationMode && simulatedState != null) ? simulatedState : state);
	}
	
	/**
	 * Sets the simulated wifi state
	 * @param state the new wifi state
	 */
	public void setSimulatedState( WifiState state ) {
      	this.simulatedState = state;
		for (WifiAnalyzerListener listener : listeners) {
			listener.wifiAnalyzerDidUpdate(parent);
		}
	}
	
	public void addListener(WifiAnalyzerListener listener) {
		listeners.add(listener);
	}

	public void removeListener(WifiAnalyzerListener listener) {
		listeners.remove(listener);
	}
	
	/*
	 * Set up the wifiscanner
	 */
	public void init(Context context) {
		// Unregisters from the previous context before mContext is replaced, because it must go
		// through the context that registered it. It is registered only while a scan is in flight.
		if(receiverWifi != null) {
			try { mContext.unregisterReceiver(receiverWifi); } catch (IllegalArgumentException e) {}
		}

		mContext = context;
		
		// mainWifi doubles as the first-call flag: landscapes, accelerometer, wifi lock and
		// receiver are set up once.
		if( mainWifi == null ) {
			Landscapes.getInstance().setLandscapes( new LandscapeSettings( context.getAssets() ).getLandscapes() );

			//sensor manager
			senSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);	
			senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
			
			//Wifi manager
			mainWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiLock = mainWifi.createWifiLock("wifi_lock");
			wifiLock.acquire();
			receiverWifi = new WifiReceiver();
		}
		// Each call replaces any pending timer with one that scans immediately (delay 0).
		if (scanTimer != null) scanTimer.cancel();
		scanTimer = new Timer();
		scanTimer.schedule(new UpdateTask(), 0);
	}	
	
	public void sendWifiData() {
		// Appends the current state's URL and sends the whole buffer, so earlier failures are
		// retried together with the new report.
		if (Global.LOG_DATA_TO_SERVER) {
			urlBuffer.add(createUrl(mContext, state));
			new GetURLTask().execute(urlBuffer.toArray(new String[urlBuffer.size()]));
		}
	}
	
	/**
	 * Creates an URL with the scan data for the receiver service
	 * @param context Application context for unique device ID.
	 * @param state Object for all scan data.
	 * @return
	 */
	public String createUrl(Context context, WifiState state) {
		// The device ID is the URL-encoded MAC address from the current connection info; it stays
		// "unknown" only if UTF-8 encoding throws.
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		String deviceID = "unknown";
		try {
			deviceID = URLEncoder.encode(wm.getConnectionInfo().getMacAddress(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Timestamp in whole seconds since the epoch.
		Long tsLong = System.currentTimeMillis()/1000;
		String ts = tsLong.toString();
		// The landscape is chosen from the network count and the intensity variation truncated to
		// int.
		Landscape landscape = Landscapes.getInstance().determineLandscape( state.getNumberOfNetworks(), (int)state.getIntensityVariation() );	
		
		//Creates url		
		String url = "http://receiver.example/services/wifizer/receiver.php";
		url = url + ("?deviceID=" + deviceID);
		url = url + ("&timestamp=" + ts);
		url = url + ("&landscape=" + landscape.getIdentifier());
		url = url + ("&numberOfNetworks=" + state.getNumberOfNetworks());
		url = url + ("&networkVariation=" + state.getNetworkVariation());
		url = url + ("&totalIntensity=" + state.getTotalIntensity());
		url = url + ("&totalIntensityVariation=" + state.getTotalIntensityVariation());
		url = url + ("&intensityVariation=" + state.getIntensityVariation());
		url = url + ("&channelVariation=" + state.getChannelVariation());
		url = url + ("&latitude=" + lat);
		url = url + ("&longitude=" + lng);
	
		return url;
	}
	
	/**
	 * Forces a scan to happen if a scan is scheduled
	 */
	public void forceUpdate() {
		// Only reschedules when a timer is pending. While a scan is in flight, UpdateTask has set
		// scanTimer to null, so this does nothing. It is read once, as the timer thread may clear it.
		Timer timer = scanTimer;
		if (timer != null) {
			// Cancelling drops the pending delayed scan, and the new timer runs it at once.
			timer.cancel();
			scanTimer = new Timer();
			scanTimer.schedule(new UpdateTask(), 0);
		}
	}

	private void updateState(WifiState state) {
		// Compares the new result count with the previous map size before the state's networks are
		// replaced further down.
		if (networks.size() > state.getNumberOfNetworks())
			state.setNewNetworkFound(true);
		else
			state.setNewNetworkFound(false);
        // Per-network channel numbers and absolute levels, fed to the variance calculations below.
        double[] channels = new double[networks.size()];
        double[] intensities = new double[networks.size()];
        int intensity = 0;
        double networksFound = 0;
        // Keyed by BSSID; if a scan lists the same BSSID twice, the later result replaces the
        // earlier one.
        Map<String, Network> networkList = new HashMap<String, Network>(); 
        for (int n = 0; n < networks.size(); n++) {
        	ScanResult network = networks.get(n);
            // level is negative dBm, so intensity is a negative sum: -50 and -70 give -120, which
            // is stored later as 120.
            intensity += network.level;
            channels[n] = ChannelForFrequency(network.frequency);
            intensities[n] = Math.abs(network.level);
            // A network is found when the previous scan's networks (still in state) hold its BSSID.
            if(state.getNetworks() != null && state.getNetworks().containsKey(network.BSSID)) {
            	networksFound++;
            }
            
            // Clamped to [-90, -30] and then mapped linearly: -60 becomes (-60+90)/60 = 0.5, -95
            // becomes 0, and -20 becomes 1.
            int level = network.level;
            
            // Puts encryption in readable format
      		String encryption = "None";
      	  	// Order matters: a capability string with WPA2 also contains WPA, so WPA2 is tested
      	  	// first.
      	  	if (network.capabilities.contains("WEP")) {
      				encryption = "WEP";
      		} else if (network.capabilities.contains("WPA2")) {
      			encryption = "WPA2";
      		} else if (network.capabilities.contains("WPA")) {
      			encryption = "WPA"; 
      		} 
      	  	
      	  	// Make strength between 0 and 1
            // -30 is max signal strength, -90 is minimum signal strength
      	  	level = Math.min(Math.max(-90, level), -30);
    
      	  	// Add to list.
            networkList.put(network.BSSID,  new Network(network.BSSID, network.SSID, encryption, (level - -90.0f) / 60.0f ) );
        }   

		/* 
		 * Number networks that share the same name
		 */
		for (Map.Entry<String, Network> entry : networkList.entrySet()) {
			// For each name, every later match in iteration order gets its running count appended,
			// so three networks named Home become Home, Home (2) and Home (3). Which one keeps the
			// plain name follows HashMap order.
			int count = 0;
			for (Map.Entry<String, Network> entry2 : networkList.entrySet()) {
				if(entry.getValue().getName().equals(entry2.getValue().getName())) {
					count++;
					if (count > 1)
						entry2.getValue().setName( entry2.getValue().getName() + " (" + count + ")" );
				}
			}
		}
        
        // Set networks
        state.setNetworks(networkList);
        // networkVariation is the share of networks not seen in the last scan: 7 of 10 known gives
        // 1 - 0.7 = 0.3. An empty scan gives 0.0/0, which is NaN.
        if(networks != null)
        	state.setNetworkVariation(1 - (networksFound / networks.size()));
        
        //Varience Stuff
        int totalIntensity = Math.abs(intensity);
        state.setTotalIntensity(totalIntensity);
        // The current total overwrites the oldest slot of the ring buffer.
        totalIntensitySamples[sampleIndex] = totalIntensity;
        // A state holding -1 fills all five slots with the current total, so the first deviation
        // is 0. A newly constructed state holds 0 and goes straight to Statistics, with the
        // unwritten slots still 0.
        if(state.getTotalIntensityVariation() == -1) {
        	for(int i = 0; i < NUMBER_OF_SAMPLES; i++) {
        		totalIntensitySamples[i] = totalIntensity;
        	}
        	state.setTotalIntensityVariation(0);
        } else {
        	state.setTotalIntensityVariation( new Statistics(totalIntensitySamples).getStdDev() );
        }
        // Variance over absolute levels and over channel numbers; unknown frequencies contribute
        // channel -1.
        state.setIntensityVariation( new Statistics(intensities).getVariance() );
        state.setChannelVariation( new Statistics(channels).getVariance() );
        // Wraps after five scans, so the buffer keeps the five most recent totals.
        sampleIndex++;
        if(sampleIndex == NUMBER_OF_SAMPLES) sampleIndex = 0;
	}
	
	@Override
	/**
	 * Is triggered when the sensor values update
	 */
	public void onSensorChanged(SensorEvent sensorEvent) {
	    Sensor mySensor = sensorEvent.sensor;
	 
	    if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
	    	long curTime = System.currentTimeMillis();
	 
	    	// Samples are taken at most once per second. The first reading compares against zeros
	    	// over the time since the epoch, so it nearly always reads as not moving.
	    	if ((curTime - lastSensorUpdate) > 1000) {
	    		float x = sensorEvent.values[0];
	    		float y = sensorEvent.values[1];
	    		float z = sensorEvent.values[2];
		    	long diffTime = (curTime - lastSensorUpdate);
		    	lastSensorUpdate = curTime;
		    	
		    	// Moving when the change in x+y+z exceeds diffTime/10000: over 1000 ms a change of
		    	// 0.2 gives 0.2/1000*10000 = 2 > 1, so the device counts as moving.
		    	isMoving = ((Math.abs(x+y+z - last_x - last_y - last_z) / diffTime * 10000) > 1);
		    	
		    	last_x = x;
		    	last_y = y;
		    	last_z = z;
	    	}
	    }
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	    // accuracy changes are ignored
	}
	
	private class GetURLTask extends AsyncTask<String, Void, ArrayList<String>> {
		@Override
		protected ArrayList<String> doInBackground(String... urls) {
			// Each URL gets its own client and request. Any exception, including the one
			// BasicResponseHandler raises for status 300 or above, puts the URL in the failed
			// list.
			ArrayList<String> failedUrls = new ArrayList<String>();
			for(String url : urls) {
				try {
					HttpClient Client = new DefaultHttpClient(); 
				    HttpGet httpget = new HttpGet(url);
				    ResponseHandler<String> responseHandler = new BasicResponseHandler();
				    String _response = Client.execute(httpget, responseHandler);
				    Log.v("GET_URL_TASK", "Response: "+_response);
				} catch (Exception e) {
					failedUrls.add(url);
				}
			}
			return failedUrls;
		}

	    @Override
	    protected void onPostExecute(ArrayList<String> failedUrls) {
	    	for(String url : failedUrls) {
	    		Log.v("GET_URL_TASK", "fail:: "+url);
	    	}
	    	// Runs on the main thread, as onPostExecute does; the buffer becomes just the
	    	// failures.
	    	instance.urlBuffer = failedUrls;
	    	
			// After each batch the handler calls sendWifiData again in 5000 ms, so uploads repeat
			// every five seconds plus request time, each adding a fresh URL for the current state.
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					parent.sendWifiData();
				}
			}, 5000);
	    }
	}
	
	private class UpdateTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer thread; clearing the field marks the scan as in flight.
			scanTimer = null;
			lastScanStartTime = System.currentTimeMillis();
			// Turns Wi-Fi on if needed before scanning; the receiver is registered for this one
			// scan only.
			if(!mainWifi.isWifiEnabled()) {
				mainWifi.setWifiEnabled(true);
			}	
			mContext.registerReceiver(receiverWifi, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			mainWifi.startScan();
		}
	}
	
	private class WifiReceiver extends BroadcastReceiver {
		public void onReceive(Context c, Intent intent) {   
			// Broadcasts reach this receiver on the main thread, so listeners below are notified
			// there.
			networks = mainWifi.getScanResults();
			double scanTime = (System.currentTimeMillis() - lastScanStartTime) / 1000d;
			double scanInterval = (System.currentTimeMillis() - lastScanEndTime) / 1000d;
			Log.v("WIFI_ANALYZER", "Found "+networks.size()+" networks. Scan time: "+scanTime+". Scan interval: "+scanInterval);
			if(!manualControl) updateState(state);
			if(firstScan) {
				sendWifiData();
				firstScan = false;
			}
			for (WifiAnalyzerListener listener : listeners) {
				listener.wifiAnalyzerDidUpdate(parent);
			}
			// Unregistering before scheduling keeps one registration per scan, which init relies
			// on when it swaps contexts.
			mContext.unregisterReceiver(receiverWifi);
			scanTimer = new Timer();
			// The next delay is the interval for the current motion state minus this scan's
			// duration, floored at 0: with an interval of 10 s and a 3.5 s scan, the next scan
			// starts 6.5 s (6500 ms) later.
			float secondsTillNextScan = isMoving ? (float) Math.max(0, Global.SCAN_INTERVAL_WHILE_MOVING - scanTime) : (float) Math.max(0, Global.SCAN_INTERVAL_WHILE_STATIC - scanTime);
			scanTimer.schedule( new UpdateTask(), (long) (secondsTillNextScan * 1000));
			lastScanEndTime = System.currentTimeMillis();
		}
	}
}

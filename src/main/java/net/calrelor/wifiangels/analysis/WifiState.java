/*
 * Holds one scan's derived Wi-Fi metrics and its networks keyed by BSSID, filled in place by
 * WifiAnalyzer.updateState or built whole by simulatedState. Getters return the stored references,
 * so callers share the live network map. Metrics start at 0 and networks at null until set.
 */
package net.calrelor.wifiangels.analysis;

import java.util.HashMap;
import java.util.Map;

public class WifiState {
	private Map<String, Network> networks;
	private int totalIntensity;
	private double totalIntensityVariation;
	private double intensityVariation; 
	private double channelVariation;
	/**
	 * Share of current networks absent from the previous scan, from 0 (all seen before) to 1 (all
	 * new).
	 */
	private double networkVariation;
	private boolean newNetworkFound;

	public WifiState() {
		totalIntensity = 0;
		totalIntensityVariation = 0;
		intensityVariation = 0;
		channelVariation = 0;
		networkVariation = 0;
		newNetworkFound = false;
	}
	
	public void setNetworks(Map<String, Network> networks) {
		this.networks = networks;
	}
	
	public void setTotalIntensity(int totalIntensity) {
		this.totalIntensity = totalIntensity;
	}
	
	public void setTotalIntensityVariation(double totalIntensityVariation) {
		this.totalIntensityVariation = totalIntensityVariation;
	}
	
	public void setIntensityVariation(double intensityVariation) {
		this.intensityVariation = intensityVariation;
	}
	
	public void setChannelVariation(double channelVariation) {
		this.channelVariation = channelVariation;
	}
	
	public void setNetworkVariation(double networkVariation) {
		this.networkVariation = networkVariation;
	}
	
	public void setNewNetworkFound(boolean newNetworkFound) {
		this.newNetworkFound = newNetworkFound;
	}
	
	public Map<String, Network> getNetworks() {
		return networks;
	}
	
	public int getNumberOfNetworks() {
		// A state with no map yet counts as zero networks.
		return networks == null ? 0 : networks.size();
	}
	
	public int getTotalIntensity() {
		return totalIntensity;
	}
	
	public double getTotalIntensityVariation() {
		return totalIntensityVariation;
	}
	
	public double getIntensityVariation() {
		return intensityVariation;
	}
	
	public double getChannelVariation() {
		return channelVariation;
	}
	
	public double getNetworkVariation() {
		return networkVariation;
	}
	
	public boolean getNewNetworkFound() {
		return newNetworkFound;
	}

	/**
	 * Creates WifiStates for the slider
	 * @param numberOfNetworks the number of networks
	 * @param intensityVariance the intensity variance
	 * @return A new wifi state simulater
	 */
	public static WifiState simulatedState( int numberOfNetworks, double intensityVariance ) {
      	WifiState state = new WifiState();

      	// Update variance value
      	state.setIntensityVariation( intensityVariance );

      	// Create and set list of networks
      	Map<String, Network> networkList = new HashMap<String,Network>();
        // Names double as keys and BSSIDs. Strengths are random in [0, intensityVariance/200), so
        // a variance of 100 gives values below 0.5. Only the networks and the intensity variation
        // are set; the other metrics stay 0.
        for( int j = 0; j < numberOfNetworks; j++ ) {
      		networkList.put("Network "+j, new Network("Network "+j, "Network "+j, "None", (float) (Math.random() * intensityVariance / 200.0)));
      	}
        state.setNetworks(networkList);
        
	    return state;
	}
}

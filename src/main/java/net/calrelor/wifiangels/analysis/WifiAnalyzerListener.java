/*
 * Callback interface that WifiAnalyzer invokes after each scan or simulation change.
 */
package net.calrelor.wifiangels.analysis;

public interface WifiAnalyzerListener {
	public void wifiAnalyzerDidUpdate(WifiAnalyzer wifiAnalyzer);
}

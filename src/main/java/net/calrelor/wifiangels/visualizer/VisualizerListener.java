/*
 * Receives visualizer view-mode changes and periodic updates about the selected single voice.
 */
package net.calrelor.wifiangels.visualizer;

public interface VisualizerListener {
	void visualizerStateDidChange(VisualizerState state, Voice voice);
	void singleVoiceDidChange(Voice voice);
}

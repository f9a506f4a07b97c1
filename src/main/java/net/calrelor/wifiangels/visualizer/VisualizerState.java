/*
 * The three display modes the visualizer switches its voices between.
 */
package net.calrelor.wifiangels.visualizer;

public enum VisualizerState {
	FREE_MOVEMENT,
	LIST_VIEW,
	SINGLE_VIEW
}

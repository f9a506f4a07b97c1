/*
 * Shared integer limits for the analysis code, held as static constants.
 */
package net.calrelor.wifiangels.analysis;

public class Settings {
    public static final int MAX_NUMBER_OF_NETWORKS = 30;

    public static final int MAX_INTENSITY_VARIATION = 210;
}

/*
 * Holds app-wide constants (a logging switch, scan intervals, intensity bounds, font path, about
 * link, a ten-step colour palette) and a shared helper for random integers.
 */
package net.calrelor.wifiangels.main;

import java.util.Random;

public class Global {

	public static final boolean LOG_DATA_TO_SERVER = false;

    public static final String DROPBOX_APP_KEY    = "YOUR_DROPBOX_APP_KEY";
    public static final String DROPBOX_APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    public final static float SCAN_INTERVAL_WHILE_MOVING = 4;
	public final static float SCAN_INTERVAL_WHILE_STATIC = 10;

	public final static float MIN_INTENSITY = -90;
	public final static float MAX_INTENSITY = -30;

    public final static String DEFAULT_FONT = "fonts/Chevin-Light.otf";

    public final static String ABOUT_URL = "http://www.maker.example/about";

	public static final Color3B[] COLOR_PALETTE = 
		{
			new Color3B( 62, 97, 150), //Blue
			new Color3B( 62,133,150),
			new Color3B( 62,150,133),
			new Color3B( 62,150, 97),
			new Color3B( 62,150, 62), //Green
			new Color3B( 97,150, 62),
			new Color3B(133,150, 62),
			new Color3B(150,133, 62),
			new Color3B(150, 97, 62),
			new Color3B(150, 62, 62), //Red
		};

	/**
	 * Returns an integer in [min, max] with both ends inclusive, so random(0, 100) can yield 0 or
	 * 100. A new Random is created on each call. If max is less than min, the bound passed to
	 * nextInt is zero or negative and nextInt throws IllegalArgumentException.
	 */
	public static int random(int min, int max) {
		Random rand = new Random();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		return rand.nextInt((max - min) + 1) + min;
	}

}

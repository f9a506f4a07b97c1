package net.calrelor.wifiangels;

import android.app.Application;
import android.content.Context;
import android.util.Log;

/**
 * The application. Holds the context that every Voice loads its font through, and logs the
 * session start and the user's choices as tracking events.
 */
public class Wifizer extends Application {

	private static final String TRACKING_TAG = "Tracking";

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}

	public void initTracking() {
		Log.i(TRACKING_TAG, "Session started");
	}

	public void trackEvent(String event) {
		Log.i(TRACKING_TAG, event);
	}
}

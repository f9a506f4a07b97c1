/*
 * Stand-in for the crash reporting service's Android library, which no registry serves. It sends
 * nothing: start only logs that crash reporting would begin here.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {

	public static void start(Context context) {
		Log.i("Crashlytics", "Crash reporting stand-in started for " + context.getPackageName());
	}
}

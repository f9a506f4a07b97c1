/*
 * Stand-in for the Java side of the FMOD audio engine, which no registry serves. The engine itself
 * is the C stand-in in stubs/fmod; there is no audio device to open, so init only logs.
 */
package org.fmod;

import android.content.Context;
import android.util.Log;

public class FMODAudioDevice {

	public static void init(Context context) {
		Log.i("FMOD", "Audio device stand-in initialised");
	}
}

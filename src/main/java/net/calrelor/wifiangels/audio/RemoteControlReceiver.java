/*
 * Turns media button key-down events into calls on the FmodAudioManager singleton. Play resumes,
 * pause and stop both pause while keeping focus, and headset hook and play/pause toggle. Other
 * actions and keys are ignored.
 */
package net.calrelor.wifiangels.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

// this class handles media button event.

public class RemoteControlReceiver extends BroadcastReceiver {
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
      KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
      
      // Only ACTION_DOWN acts, so one press toggles once rather than on both press and release.
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        if (KeyEvent.KEYCODE_MEDIA_PLAY == event.getKeyCode()) {
          // "Play"
          FmodAudioManager.getInstance().resume();
        }
        else if (KeyEvent.KEYCODE_MEDIA_PAUSE == event.getKeyCode()) {
          // "Pause"
          FmodAudioManager.getInstance().pause(true);
        }
        else if (KeyEvent.KEYCODE_MEDIA_STOP == event.getKeyCode()) {
          // "Stop"
          FmodAudioManager.getInstance().pause(true);
        }
        else if (KeyEvent.KEYCODE_HEADSETHOOK == event.getKeyCode() ||
          KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == event.getKeyCode() ) {
          // "Headset Hook" and "Play/Pause"
          FmodAudioManager.getInstance().togglePause();
        } 
      }
    }
  }
}

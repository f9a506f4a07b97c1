/*
 * Drives FMOD background music and sound effects from Wi-Fi analysis on its own update thread.
 * WifiAnalyzer callbacks set a target point in 0..1 space (x is the network count, y is the
 * intensity variation). Each tick moves the current point a small step toward that target, maps it
 * back to absolute counts and picks a landscape. When the landscape type changes, tick swaps that
 * landscape's FMOD event, and it pushes parameters to that event and to "event:/background".
 * start() and resume() take audio focus and the media button receiver, and stop() and pause(false)
 * give them up. Only the tick thread turns the _paused flag into native pause and resume calls.
 * init() must run before start(), because start() uses the AudioManager that init() stores.
 */
package net.calrelor.wifiangels.audio;

import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import net.calrelor.wifiangels.analysis.Settings;
import net.calrelor.wifiangels.analysis.WifiAnalyzer;
import net.calrelor.wifiangels.analysis.WifiAnalyzerListener;
import net.calrelor.wifiangels.analysis.WifiState;
import net.calrelor.wifiangels.base.Updatable;
import net.calrelor.wifiangels.landscape.Landscape;
import net.calrelor.wifiangels.landscape.Landscapes;
import net.calrelor.wifiangels.math.Vector2f;

import org.fmod.FMODAudioDevice;

public class FmodAudioManager extends Updatable implements
    AudioManager.OnAudioFocusChangeListener, WifiAnalyzerListener {
  
  /**
   * Shared instance, also reached by RemoteControlReceiver through getInstance().
   */
  private static FmodAudioManager instance = null;
  
  private boolean 	_paused = false;
  /**
   * Pause state seen by the previous tick; comparing it with _paused makes the native pause-all
   * and resume-all calls run once per change, not every frame.
   */
  private boolean	_prevPause = false;
  private boolean 	_hasAudioFocus = false;
  
  private long		_lastFpsTime = 0;
  private int		_fps = 0;
  /**
   * Event started at the last landscape switch; it receives the per-tick parameters and is stopped
   * at the next switch.
   */
  private String	_prevFmodEvent = "";
  /**
   * Starts at -1, which no kLandscape constant uses, so the first tick with such a type counts as
   * a change and starts its event.
   */
  private int		_prevLandscapeId = -1;
  
  private float		_followSpeed = 2.0f;
  
  /**
   * Taken unchanged from WifiState and sent as the same value to both events.
   */
  private float 	_networkVariation = 0.0f;
  
  private float		_curNormNumbersOfNetwork;
  private float		_curNormIntensityVariation;
  
  private float		_normNumbersOfNetwork;
  private float		_normIntensityVariation;
  
  /**
   * Target in relative space, x = networks / MAX_NUMBER_OF_NETWORKS and y = intensity variation /
   * MAX_INTENSITY_VARIATION, each capped at 1; written only by changeWifiState.
   */
  Vector2f _target = new Vector2f(0.0f, 0.0f);
  /**
   * Point the sound actually follows; only tick moves it, and getRelNon and getRelIv return it.
   */
  Vector2f _pos = new Vector2f(0.0f, 0.0f);
  
  /**
   * Both set in init(); start, stop, pause and resume use them without a null check.
   */
  private AudioManager am = null;
  private ComponentName rcReceiver = null;
  
  
  WifiAnalyzer analyzer = null;
  
  public static FmodAudioManager getInstance() {
    if( instance == null)
      instance = new FmodAudioManager();
    
    return instance;
  }
  
  /**
   * Package-private, so other code gets the instance through getInstance(); the name labels the
   * update thread.
   */
  FmodAudioManager()
  {
    super("FmodAudioManager");
  }
  
  public boolean init(Context context)
  {
    // Stops a running update thread first so a repeated init does not run alongside an old loop;
    // the device and banks load before any native playback call. Returns true in every case.
    stop();
    
    FMODAudioDevice.init(context);
    
    loadBank("Master Bank.bank");
    loadBank("Master Bank.strings.bank");
    
    rcReceiver = new ComponentName(context, RemoteControlReceiver.class);
    
    am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    
    return true;
  }
  
  public void start() 
  {
    super.start();
    
    // If focus is denied, the thread still ticks but no listener is added and no background event
    // starts, so _target stays at the origin.
    int result = am.requestAudioFocus(this,
	    // Use the music stream.
	    AudioManager.STREAM_MUSIC,

	    // Request permanent focus.
	    AudioManager.AUDIOFOCUS_GAIN
    );
    
    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      _hasAudioFocus = true;
      
      am.registerMediaButtonEventReceiver(rcReceiver);
      
      // Listener and background event start together; the background event plays alongside
      // whichever landscape event tick starts.
      WifiAnalyzer.getInstance().addListener(this);
      // Start playback.
      playBackgroundMusic("event:/background");
      
    }
  }
  
  public synchronized void stop()
  {
    // Does nothing unless the thread is running, and gives up focus only when it is held, so a
    // second stop or a stop before start has no effect.
    if( isRunning() ) {
      super.stop();
      // start() adds the listener again.
      WifiAnalyzer.getInstance().removeListener(this);
      
      if (_hasAudioFocus) {
	am.unregisterMediaButtonEventReceiver(rcReceiver);
	am.abandonAudioFocus(this);
	_hasAudioFocus = false;
      }
    }
  }
  
  public synchronized void pause(boolean keepFocus)
  {
    // keepFocus true is a user pause that keeps focus and the media button receiver; false
    // gives both up, also when the sound is already paused.
    if( !_paused ) {
      Log.v("PLAYBACK", "Pause");
      // Only the flag changes here; the tick thread makes the native pause calls on its next
      // frame.
      _paused = true;
    }
    if( !keepFocus ) {
	am.unregisterMediaButtonEventReceiver(rcReceiver);
	am.abandonAudioFocus(this);
	_hasAudioFocus = false;
    }
  }
  
  public synchronized void resume() {

    if( _paused) {
      Log.v("PLAYBACK", "Resume");
      _paused = false;
      
      // Focus is requested again only if pause(false) gave it up; if the request is denied,
      // playback still resumes, just without focus or the media button receiver.
      if (!_hasAudioFocus) {
	int result = am.requestAudioFocus(this,
	// Use the music stream.
		AudioManager.STREAM_MUSIC,
		// Request permanent focus.
		AudioManager.AUDIOFOCUS_GAIN);
	if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
	  _hasAudioFocus = true;
	  am.registerMediaButtonEventReceiver(rcReceiver);
	}
      }
    }
  }

  public synchronized void togglePause()
  {
    // Toggling pauses with keepFocus true, the same as a user pause.
    if( _paused )
      resume();
    else
      pause(true);
  }
  
  public boolean isPaused()
  {
    return _paused;
  }
  
  // this function handles interruption in play back.
  public synchronized void onAudioFocusChange(int focusChange) {
    // Every gain kind resumes; transient and permanent loss both pause and release focus, and
    // other codes such as AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK change nothing.
    if (focusChange == AudioManager.AUDIOFOCUS_GAIN ||
	focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT ||
	focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE ||
	focusChange == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK ) {
      resume();
    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
      pause(false);
    } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
      pause(false);
    }
  }
  
  public void tick(double dt) 
  {
    // While paused, the native pause-all runs once on entry, update() still runs each frame and
    // the position stays frozen.
    if( _paused ) {
      if( !_prevPause ) {
        pauseAllBackgroundMusic();
        pauseAllEffects();
      }
    
      _prevPause = _paused;
      update();
      
      return;
    }
    else if( !_paused && _prevPause ) {
      // First unpaused tick after a pause resumes everything once and clears _prevPause.
      resumeAllBackgroundMusic();
      resumeAllEffects();
      
      _prevPause = _paused;
    }
    
    // move the current position slowly towards the target
    if( _target.distance(_pos) > 0.01)
    {
      // Fixed step of length 0.001 per tick, independent of dt; moving x from 0 to a target of 0.5
      // stops within 0.01 after about 490 ticks, roughly 8 s at 60 ticks a second.
      Vector2f step = _target.copy();
      step.sub(_pos);
      step.normalise();
      step.mult(0.001f);

      _pos.add(new Vector2f(step.x, step.y));
    }
    
    // Back to absolute counts, truncated; if the maximum were 20, x = 0.47 would give 9.
    int numberOfNetworks = Landscapes.relToAbsNon(_pos.x);
    int intensityVariation = Landscapes.relToAbsIv(_pos.y);
    
    float relNon;
    float relIv;
    Landscapes landscapes = Landscapes.getInstance();
    
    int landscapeType;
    String fmodEvent;
    
    // All landscape reads happen under the Landscapes monitor, and the event name is copied into a
    // new String.
    synchronized( landscapes) {
      Landscape landscape = landscapes.determineLandscape(numberOfNetworks, intensityVariation);
    
      landscapeType = landscape.getType();
      relNon  = landscape.getRelativeNon(numberOfNetworks);
      relIv = landscape.getRelativeIv(intensityVariation);
      fmodEvent = new String(landscape.getFmodEvent());
    }
    
    // when the landscape changes the fmod event.
    if( _prevLandscapeId != landscapeType) {
      // The event swaps only when the type changes: the old landscape event stops before the new
      // one starts.
      _prevLandscapeId = landscapeType;
      
      stopBackgroundMusic(_prevFmodEvent);
      playBackgroundMusic(fmodEvent);
      
      _prevFmodEvent = fmodEvent;
    }
    
    // The landscape event gets values scaled 0..1 within that landscape's own min..max, while the
    // background event below gets values scaled against the global maxima.
    setParameterForBackgroundMusic(_prevFmodEvent, "networkVariation", _networkVariation);
    setParameterForBackgroundMusic(_prevFmodEvent, "intensityVariation", relIv );
    setParameterForBackgroundMusic(_prevFmodEvent, "numberOfNetworks", relNon);
    
    setParameterForBackgroundMusic("event:/background", "networkVariation", _networkVariation);
    setParameterForBackgroundMusic("event:/background", "intensityVariation", (float)intensityVariation / Settings.MAX_INTENSITY_VARIATION);
    setParameterForBackgroundMusic("event:/background", "numberOfNetworks", (float)numberOfNetworks / Settings.MAX_NUMBER_OF_NETWORKS);
    
    // Native update runs once per tick, after all parameter changes.
    update();
  }
  
  public synchronized void setNetworkVariation(float value)
  {
    _networkVariation = value;
  }
  
  public synchronized void callAddNetworkEvent()
  {
    // play only when not paused
    if( !_paused ) {
      // Effect id returned by playEffect is not kept.
      playEffect("event:/newNetwork");
    }
  }
  
  public synchronized void changeWifiState(WifiState newState)
  {
    // Sets only the targets and the variation; tick moves _pos toward them. newState is read under
    // its own monitor.
    synchronized (newState) {
      if ( newState.getNewNetworkFound() && !_paused) {
        playEffect("event:/newNetwork"); 
      }
    
      setNetworkVariation((float) newState.getNetworkVariation());
      // Absolute values become 0..1, capped at 1; with a maximum of 20, 30 networks would give 1.0
      // and 5 would give 0.25.
      _target.x = Landscapes.absToRelNon(newState.getNumberOfNetworks());
      _target.y = Landscapes.absToRelIv((int) newState.getIntensityVariation());
    }
  }
  
  public synchronized float getRelNon()
  {
    return _pos.x;
  }
  
  public synchronized float getRelIv()
  {
    return _pos.y;
  }
  
  // @OVERRIDES WifiAnalyzerListener
  @Override
  synchronized public void wifiAnalyzerDidUpdate(WifiAnalyzer analyzer) {
    changeWifiState(analyzer.getState());
  }
  
  /**
   * Implemented in the native libraries loaded by the static block.
   */
  private native void loadBank(String bankName);

  private native void playBackgroundMusic(String musicName);
  private native void pauseBackgroundMusic(String musicName);
  private native void resumeBackgroundMusic(String musicName);
  private native void stopBackgroundMusic(String musicName);
  
  private native void pauseAllBackgroundMusic();
  private native void resumeAllBackgroundMusic();
  private native void stopAllBackgroundMusic();

  private native int playEffect(String effectName);
  private native void pauseEffect(int effectId);
  private native void resumeEffect(int effectId);
  private native void stopEffect(int effectId);

  private native void pauseAllEffects();
  private native void resumeAllEffects();
  private native void stopAllEffects();

  private native void setParameterForBackgroundMusic(
      String musicName, String param, float value);

  public synchronized native float [] getFftData();
  
  private native void update();
  
  // static initialization
  static {
    // Loaded in this order when the class is first initialised, before any native method can run.
    System.loadLibrary("fmod");
    System.loadLibrary("fmodstudio");
    System.loadLibrary("stlport_shared");
    System.loadLibrary("example");
  }
}

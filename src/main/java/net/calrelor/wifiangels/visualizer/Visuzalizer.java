/*
 * Drives the network visualisation. It listens to WifiAnalyzer and copies each new state's
 * networks. On every tick it matches networks to a fixed pool of Voice objects, feeds each voice
 * an averaged FFT band from FmodAudioManager, and moves the voices according to the current mode.
 * Voices move between _unusedVoices and _voices as networks appear and disappear. Those lists and
 * the incoming-state fields are shared with UI-side calls under voiceLock. Touch calls cycle
 * through free, list and single view. tick detects a mode change by comparing against the previous
 * mode, repositions the voices, and posts listener callbacks to the main looper.
 */
package net.calrelor.wifiangels.visualizer;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.calrelor.wifiangels.analysis.Network;
import net.calrelor.wifiangels.analysis.Settings;
import net.calrelor.wifiangels.analysis.WifiAnalyzer;
import net.calrelor.wifiangels.analysis.WifiAnalyzerListener;
import net.calrelor.wifiangels.analysis.WifiState;
import net.calrelor.wifiangels.audio.FmodAudioManager;
import net.calrelor.wifiangels.base.Updatable;
import net.calrelor.wifiangels.main.Global;
import net.calrelor.wifiangels.math.Vector2f;

public class Visuzalizer extends Updatable implements WifiAnalyzerListener {

	// Class for representing a collision with a voice
	public class Collision {
		private CollisionType _type;
		private Voice _voice;

		public Collision(CollisionType type, Voice voice) {
			_type = type;
			_voice = voice;
		}

		public Voice getVoice() {
			return _voice;
		}

		public CollisionType getCollisionType() {
			return _type;
		}
	}

	// Type of collision 
	public enum CollisionType {
		VOICE,
		NONE
	};

	/**
	 * Being static, this one lock is shared by every instance. It guards the voice lists,
	 * _networks and the new-state flag.
	 */
	private static final Object voiceLock = new Object();
	private ArrayList<VisualizerListener> _listeners = new ArrayList<VisualizerListener>();


	// last wifi-state update
	private boolean _hasNewWifiState = false;
	/**
	 * Set when a voice joins or leaves, so the next tick recomputes target positions even if the
	 * mode is unchanged. It is cleared at the end of each tick.
	 */
	private boolean _forceMoveIntoPosition = false;
	private int _numberOfNetworks = 0;

	private int _scrWidth = 0;
	private int _scrHeight = 0;

	/**
	 * Sized to MAX_NUMBER_OF_NETWORKS, with one averaged band per voice at the same index as the
	 * voice in the sorted _voices.
	 */
	private float[] _avgBands = null;
	private float[] _fftData = null;

	// List of unused voices (not yet initialized)
	private ArrayList<Voice> _unusedVoices = new ArrayList<Voice>();

	// List containing all initialized voices
	private ArrayList<Voice> _voices = new ArrayList<Voice>();

	// used in VisualizerState.SINGLE_VIEW
	Voice _singleVoice = null;

	/**
	 * changeWifiState replaces _networks with a fresh map. _prevNetworks keeps the map the last
	 * tick processed, and removals are found by comparing the two.
	 */
	private Map<String, Network> _networks = null;
	private Map<String, Network> _prevNetworks = null;
	private VisualizerState _visualizerState = VisualizerState.FREE_MOVEMENT;
	private VisualizerState _prevVisualizerState = VisualizerState.FREE_MOVEMENT;

	// pixel position for single voice view
	private Vector2f _singleVoicePos = new Vector2f(0,0);

	/**
	 * Wall-clock second of the last single-voice callback, used to send at most one per second.
	 */
	private long _lastUpdateInSec = 0;
	
	private float _pixelDensity = 1;

	public Visuzalizer(int scrWidth, int scrHeight, float pixelDensity) {

		super("Visualizer");

		_scrWidth = scrWidth;
		_scrHeight = scrHeight;
		_pixelDensity = pixelDensity;
		_singleVoicePos = new Vector2f(_scrWidth / 2, _scrHeight / 2);
		WifiAnalyzer.getInstance().addListener(this);

		_avgBands = new float[Settings.MAX_NUMBER_OF_NETWORKS];

		/*
		 * Create the maximum number of voices (30) and set them to inactive
		 */
		for (int i = 0; i < Settings.MAX_NUMBER_OF_NETWORKS; i++) {
			// Each pooled voice gets a random relative position from 0.00 to 1.00 in steps of
			// 0.01.
			_unusedVoices.add(new Voice(Global.random(0,100) / 100.0f, _scrWidth, _scrHeight, _pixelDensity));
		}

		super.start();
	}

	/**
	 * Linear scan over the active voices. Adding a network only when this returns false keeps
	 * BSSIDs unique within _voices.
	 */
	private boolean voicesContainsBssid(String bssid) {
		for (Voice voice : _voices) {
			if (voice.getBssid().equals(bssid)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Stops the updatable loop when the object is finalized.
		super.stop();
	}

	/*
	 * 
	 * 
	 * (non-Javadoc)
	 * 
	 * @see net.calrelor.wifiangels.base.Updatable#tick(double)
	 */
	@Override
	public void tick(double dt) {

		// Nothing to show until the first wifi state arrives, so the FFT snapshot and voice
		// updates wait for it.
		if (_networks == null) {
			return;
		}

		// Copying under the audio manager's monitor gives the rest of the tick a stable snapshot
		// of the FFT data.
		synchronized (FmodAudioManager.getInstance()) {
			float[] fftData = FmodAudioManager.getInstance().getFftData();
			_fftData = Arrays.copyOf(fftData, fftData.length);
		}


		// Cleared under the lock, so a state that arrives later in this tick waits for the next one.
		boolean hasNewWifiState = _hasNewWifiState;
		if (hasNewWifiState) {
			synchronized (voiceLock) {
				_hasNewWifiState = false;
				// Removed unused networks
				if (_prevNetworks != null) {
					// A key missing from the new map means that network left. Its voice is reset
					// and returned to the pool. The break right after removing index i stops the
					// scan, which is enough because each BSSID appears once in _voices.
					for (Map.Entry<String, Network> item : _prevNetworks.entrySet()) {
						if (!_networks.containsKey(item.getKey())) {
							for (int i = 0; i < _voices.size(); ++i) {
								Voice voice = _voices.get(i);
								if (voice.getBssid().equals(item.getValue().getBssid())) {
									// Leaving single view here keeps _singleVoice non-null while
									// SINGLE_VIEW is active; the comparison with it further down
									// throws otherwise.
									if (_visualizerState == VisualizerState.SINGLE_VIEW && voice.getBssid().equals(_singleVoice.getBssid())) {
										// reset single view, if active voice was removed
										_singleVoice = null;
										_visualizerState = VisualizerState.FREE_MOVEMENT;
									}
									_forceMoveIntoPosition = true;
									voice.reset();
									_unusedVoices.add(voice);
									_voices.remove(i);
									break;
								}
							}
						}
					}
				}

				// Add newly discovered networks
				for (Map.Entry<String, Network> item : _networks.entrySet()) {
					Network network = item.getValue();

					// Only the pool's size limits new voices; once it is empty, further networks
					// get no voice until one is released.
					if (_unusedVoices.size() > 0 && !voicesContainsBssid(network.getBssid())) {
						_forceMoveIntoPosition = true;
						Voice voice = _unusedVoices.get(0);
	
						voice.setRelativePosition(Global.random(0,100) / 100.0f);
						voice.setName(network.getName());
						voice.setIsMoreVoice(false);
						voice.setEncryption(network.getEncryption());
						voice.setBssid(network.getBssid());
						voice.setIntensity(network.getStrength());
						voice.setBeginTimeInSeconds( System.currentTimeMillis() / 1000 );
	
						// Initialize voice for all voice modes
						if (_visualizerState == VisualizerState.FREE_MOVEMENT || _visualizerState == VisualizerState.SINGLE_VIEW) {
							// Free and single modes start new voices at the screen centre. List
							// mode places a new voice below the current last row; for example,
							// with 3 voices and a density of 2, y = (300 + 100) * 2 = 800.
							voice.setPosition(_scrWidth / 2, _scrHeight / 2);
						} else if (_visualizerState == VisualizerState.LIST_VIEW) {
							voice.setPosition(((_scrWidth / 2.0f)-200) * _pixelDensity, (100f * _voices.size() + 100f) * _pixelDensity);
						}
	
						_voices.add(voice);
						_unusedVoices.remove(0);
					}
				}

				// Remembering the processed map lets the next new state be compared against it for
				// removals.
				_prevNetworks = _networks;
			}
		}

		/*
		 * preprocess FFT data, calculating average (BASIC)
		 * - cut off first 20 FFT values
		 * - Calculate avg intensity over all voices (30)
		 * - store one average intensity per network in _avgBands
		 */
		int samplesPerBand = (int)Math.floor((float)_fftData.length / _numberOfNetworks);
		int sumUp = 0;
		int band = 0;
		float avg = 0;
		for(int i = 20; i < _fftData.length; ++i) {

			avg += _fftData[i];

			sumUp++;
			if(sumUp >= samplesPerBand && band < _numberOfNetworks) {
				avg = avg / sumUp;

				_avgBands[band] = avg;
				band++;

				sumUp = 0;
				avg = 0;
			}
		}

		/*
		 * Update all frequency bands according to the number of existing networks (_numberOfVoices)
		 */
		synchronized (voiceLock) {
			/*
			 * Sort all voices by intensity in case a new voice appeared or the visualizer state changed
			 */
			if (_prevVisualizerState != _visualizerState || _forceMoveIntoPosition || hasNewWifiState) {
				// Intensity and name are refreshed from the latest networks before sorting, so the
				// strongest voice ends up first. That order decides both the list rows and which
				// band each voice receives.
				for (Voice voice : _voices) { 
					Network network = _networks.get(voice.getBssid());
					if (network != null) {
						voice.setIntensity(network.getStrength());
						voice.setName(network.getName());
					}
				}
				Collections.sort(_voices, new IntensityComparator());
			}

			// TODO: refactor
			boolean moreVoiceFound = false;
			for (int i=0; i < _voices.size(); ++i) {
				Voice voice = _voices.get(i);
				// if coming from another state, we need to calculate the new voice positions first
				if (_prevVisualizerState != _visualizerState || _forceMoveIntoPosition) {

					if (_visualizerState == VisualizerState.FREE_MOVEMENT) {
						voice.setIsMoreVoice(false); // Reset more voice indicator
						// fly back into random position
						voice.moveTo(
								voice.relPosToAbsPos(voice.getRelativePosition()), 2.0f);
						voice.setState(VisualizerState.FREE_MOVEMENT);
					} else if (_visualizerState == VisualizerState.LIST_VIEW) {
						// Row i sits at y = 100 * i + 100. The first row whose bottom would pass
						// the screen height becomes the "more" entry and carries the count of
						// itself and all voices after it. With a height of 750, row 6 (y = 700) is
						// flagged.
						float yPos = i*100 + 100f;
						if (!moreVoiceFound && yPos + 100f > _scrHeight) {
							moreVoiceFound = true;
							voice.setIsMoreVoice(true);
							voice.setNumberOfMoreVoices(_voices.size() - i);
						} else {
							voice.setIsMoreVoice(false);
						}
						voice.moveTo(new Vector2f(100f, yPos), 2.0f);
						voice.setState(VisualizerState.LIST_VIEW);
					} else if (_visualizerState == VisualizerState.SINGLE_VIEW) {
						if (voice.getBssid().equals(_singleVoice.getBssid())) {
							voice.setIsMoreVoice(false); // Reset more voice indicator
							voice.moveTo(new Vector2f(_singleVoicePos.x, _singleVoicePos.y), 2);
							voice.setState(VisualizerState.SINGLE_VIEW);
						} else {
							voice.setIsMoreVoice(false); // Reset more voice indicator
							// fly back into random position
							voice.moveTo(
									voice.relPosToAbsPos(voice.getRelativePosition()), 2.0f);
							voice.setState(VisualizerState.FREE_MOVEMENT);
						}
					}
				}

				voice.setCurrentTimeInSeconds( System.currentTimeMillis() / 1000 );
				// update voice with all its new values
				voice.update(dt, _avgBands[i]);
			}
		}

		// reset force flag
		_forceMoveIntoPosition = false;

		/*
		 * Notify listeners eventually
		 */
		if (_visualizerState != _prevVisualizerState) {
			// Posting to the main looper runs listeners on the UI thread, using the mode and
			// single voice captured at this moment; the listener list itself is passed by
			// reference.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new UpdateStateListenerPost(_listeners, _visualizerState, _singleVoice));
		}
		long curSec = System.currentTimeMillis() / 1000;
		// The check curSec - _lastUpdateInSec > 0 allows at most one single-voice update per
		// wall-clock second.
		if (_visualizerState == VisualizerState.SINGLE_VIEW && _singleVoice != null && curSec - _lastUpdateInSec > 0) {
			_lastUpdateInSec = curSec;
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new UpdateSingleVoiceListenerPost(_listeners, _singleVoice));
		}

		// Recording the mode only after all processing is done is what lets the next tick notice a
		// change.
		_prevVisualizerState = _visualizerState;
	}

	/**
	 * Takes only this object's monitor, not voiceLock, unlike the other mode setters.
	 */
	public synchronized void setVisualizerState(VisualizerState newState) {
		_visualizerState = newState;
	}

	/**
	 * Any mode other than free movement, including single view, switches to free movement.
	 */
	public synchronized void toggleListView() {
		synchronized (voiceLock) {
			if (_visualizerState == VisualizerState.FREE_MOVEMENT) {
				_visualizerState = VisualizerState.LIST_VIEW;
			} else {
				_visualizerState = VisualizerState.FREE_MOVEMENT;
			}
		}
	}

	public synchronized void setListViewActive() {
		synchronized (voiceLock) {
			_visualizerState = VisualizerState.LIST_VIEW;
		}
	}

	public synchronized void setFreeViewActive() {
		synchronized (voiceLock) {
			_visualizerState = VisualizerState.FREE_MOVEMENT;
		}
	}

	public synchronized VisualizerState getVisualizerState() {
		return _visualizerState;
	}

	public synchronized void setSingleViewVoicePosition( Vector2f pos ) {
		_singleVoicePos = pos;
	}

	/**
	 * Also asks the analyzer for a fresh update. In list view, a touch within 50 pixels above or
	 * below a row's y selects that voice, and x is ignored. For example, a voice at y = 300 is
	 * chosen by a touch at 320. The "more" row cannot be selected, and a miss returns to free
	 * movement. Free movement goes to list view, and single view goes back to free movement.
	 */
	public synchronized void ToggleViewOnTouch(final int x, final int y) {

		WifiAnalyzer.getInstance().forceUpdate();

		Log.d("Visualizer", "Touch location: {" + Float.toString(x) + ", " +  Float.toString(y) + "}");

		// Under voiceLock, as tick reorders _voices and reads the state with the single voice.
		synchronized (voiceLock) {
		if (_visualizerState == VisualizerState.LIST_VIEW) {
			// select the touched list entry, or fall back to free movement
			for (int i = 0; i < _voices.size(); ++i) {
				Voice voice = _voices.get(i);
				Log.d("Visualizer", "Voice: [" + voice.getBssid() + "] {" + Float.toString(voice.getPositionX()) + ", " + voice.getPositionY() + "}"); 
				if (!voice.getIsMoreVoice() && voice.getPositionY() + 50 > y && voice.getPositionY() - 50 < y) {
					_visualizerState = VisualizerState.SINGLE_VIEW;
					_singleVoice = voice;
					return;
				}
			}
			_visualizerState = VisualizerState.FREE_MOVEMENT;
		} else if (_visualizerState == VisualizerState.FREE_MOVEMENT) {
			_visualizerState = VisualizerState.LIST_VIEW;
		} else {
			_visualizerState = VisualizerState.FREE_MOVEMENT;
		}
		}

	}

	public synchronized void addListener(VisualizerListener listener) {
		_listeners.add(listener);
	}

	public synchronized void removeListener(VisualizerListener listener) {
		_listeners.remove(listener);
	}

	/**
	 * A null state, or one without networks, is ignored. Otherwise the count is capped; with a cap
	 * of 30, a state with 42 networks gives 30. The Clone() of each network goes into a new map,
	 * leaving the old map untouched for _prevNetworks.
	 */
	public synchronized void changeWifiState(WifiState nextState) {
		synchronized (voiceLock) {
			if(nextState == null || nextState.getNetworks() == null)
				return;

			_hasNewWifiState = true;
			_numberOfNetworks = Math.min(nextState.getNumberOfNetworks(), Settings.MAX_NUMBER_OF_NETWORKS);
			_networks = new HashMap<String, Network>();

			// copy networks of wifi state
			for (Map.Entry<String, Network> item : nextState.getNetworks().entrySet()) {
				_networks.put(item.getKey(), item.getValue().Clone());
			}
		}
	} 

	/**
	 * Drawing under voiceLock stops tick from adding, removing or reordering voices in the middle
	 * of the loop.
	 */
	public synchronized void draw(Canvas canvas) {
		synchronized (voiceLock) {
			for (Voice voice : _voices) {
				voice.draw(canvas);
			}
		}
	}

	/**
	 * Holds the values captured when it was posted, so listeners see the mode and voice from that
	 * tick even if they have changed by the time it runs.
	 */
	class UpdateStateListenerPost implements Runnable {
		VisualizerState _state;
		Voice _voice;
		ArrayList<VisualizerListener> _listeners;

		public UpdateStateListenerPost(ArrayList<VisualizerListener> listeners, VisualizerState state, Voice voice) {
			_state = state;
			_voice = voice;
			_listeners = listeners;
		}

		@Override
		public void run() {
			for (VisualizerListener listener : _listeners) {
				listener.visualizerStateDidChange(_state, _voice);
			}
		}
	}

	class UpdateSingleVoiceListenerPost implements Runnable {
		Voice _voice;
		ArrayList<VisualizerListener> _listeners;

		public UpdateSingleVoiceListenerPost(ArrayList<VisualizerListener> listeners, Voice voice) {
			_voice = voice;
			_listeners = listeners;
		}

		@Override
		public void run() {
			for (VisualizerListener listener : _listeners) {
				listener.singleVoiceDidChange(_voice);
			}
		}
	}

	/**
	 * Sorts voices by descending intensity. Intensities are scaled by 1000 and truncated, so
	 * values closer together than 0.001 can compare equal. For example, lhs 0.8 against rhs 0.5
	 * gives 500 - 800 = -300, which puts 0.8 first.
	 */
	public class IntensityComparator implements Comparator<Voice> {

		@Override
		public int compare(Voice lhs, Voice rhs) {
			return (int) (rhs.getIntensity() * 1000) - (int) (lhs.getIntensity() * 1000);
		}
	}

	@Override
	public void wifiAnalyzerDidUpdate(WifiAnalyzer analyzer) {
		// Forwards each analyzer update into changeWifiState, which only stores it; the voices
		// change on the next tick.
		Visuzalizer.this.changeWifiState(analyzer.getState());
	}

}

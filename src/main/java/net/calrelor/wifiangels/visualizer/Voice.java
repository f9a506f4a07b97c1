/*
 * Animates one network as a dot that drifts around the edge of a movement rectangle, sends out
 * expanding ripples and shows a label whose opacity fades. Each frame, update moves the dot along
 * the perimeter through relPosToAbsPos unless an eased moveTo is still running. It also turns
 * jumps in the incoming value into a speed kick and a ripple, removes finished ripples, and fires
 * ripples at random intervals; draw then renders what update computed. setIntensity picks the
 * palette colour that new ripples take, and the state decides whether the label fades in or out
 * during a moveTo.
 */
package net.calrelor.wifiangels.visualizer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Random;

import net.calrelor.wifiangels.Wifizer;
import net.calrelor.wifiangels.main.Color3B;
import net.calrelor.wifiangels.main.Global;
import net.calrelor.wifiangels.math.Vector2f;

public class Voice {

	float _intensity;
	float _realIntensity;
	/**
	 * _relativePos is a coordinate along the perimeter where each whole unit is one full lap; _vel
	 * is added to it per second of dt.
	 */
	float _vel, _relativePos, _textOpacity;
	float _val, _timer, _duration, _pixelDensity;
	float _movementWidth, _movementHeight, _moveToDuration, _moveToTimer;
	int _numberOfMoreVoices;
	
	long _beginTimeInSeconds, _curTimeInSeconds;
	
	VisualizerState _state;
	
	/**
	 * _beginPos and _changePos hold the start point and the offset (target minus start) of the
	 * current moveTo, which update eases between.
	 */
	Vector2f _absolutePos, _changePos, _beginPos;
	
	String _name, _bssid, _encryption;
	ArrayList<Ripple> _ripples;
	Paint _paint;
	Typeface _type;	
	Color3B _currentColor;
	
	boolean _canMakeRipples, _isMoreVoice;

	public Voice(float relPos, float movementWidth, float movementHeight, float pixelDensity){
		_state = VisualizerState.FREE_MOVEMENT;
		
		_currentColor = Global.COLOR_PALETTE[0];
		
		_vel = 0.0f;
		_textOpacity = 0.0f;
		_absolutePos = new Vector2f();
		_changePos = new Vector2f();
		_beginPos = new Vector2f();
		_movementWidth = 0.0f;
		_movementHeight = 0.0f;
		_name = "";
		_bssid = "";
		_encryption = "";
		_timer = 0.0f;
		_duration = 3.0f;
		_pixelDensity = 1.0f;
		_numberOfMoreVoices = 0;		
		_beginTimeInSeconds = 0;
		_curTimeInSeconds = 0;
		_canMakeRipples = false;
		_isMoreVoice = false;
		
		_movementWidth = movementWidth;
		_movementHeight = movementHeight;
		_pixelDensity = pixelDensity;

		_relativePos = relPos;

		_absolutePos = relPosToAbsPos(relPos);
		_beginPos = _absolutePos.copy();
		
		_moveToDuration = 0.0f;
		_moveToTimer = 0.0f;
		_val = 0.0f;
		
		_ripples = new ArrayList<Ripple>();
		_paint = new Paint();
		
		_type = Typeface.createFromAsset(Wifizer.getContext().getAssets(), Global.DEFAULT_FONT);
	}
	
	public void setName(String name){
		_name = name;
	}
	
	public void setBssid(String bssid){
		_bssid = bssid;
	}

	public void setEncryption(String encryption) {
		_encryption = encryption;		
	}
	
	public void setState(VisualizerState state) {
		_state = state;
	}
	
	public void setPosition(float x, float y){
		_absolutePos.x = x;
		_absolutePos.y = y;
	}
	
	public void setBeginTimeInSeconds(long sec){
		_beginTimeInSeconds = sec;
	}
	
	public void setCurrentTimeInSeconds(long sec){
		_curTimeInSeconds = sec;
	}
	
	public void setType(Typeface t){
		_type = t;
	}
	
	/**
	 * Splits the elapsed seconds into minutes and seconds once a minute has passed; for example
	 * 125 seconds gives "2m 5s".
	 */
	public String getDelayedTime(){
		long dif = _curTimeInSeconds - _beginTimeInSeconds;
		
		if(dif < 60){
			return Long.toString(dif) + "s";
		} else {
			return Long.toString((long)Math.floor(dif / 60.0)) + "m " + Long.toString(dif % 60) + "s";
		}
	}
	
	public void setRelativePosition(float val){
		_relativePos = val;
	}
	
	public float getPositionY(){
		return _absolutePos.y;
	}

	public float getPositionX() {
		return _absolutePos.x;
	}
	
	public float getRelativePosition(){
		return _relativePos;
	}
	
	public Vector2f getPosition(){
		return _absolutePos;
	}
	
	public String getBssid(){
		return _bssid;
	}
	
	public String getName(){
		return _name;
	}
	
	public String getEncryption(){
		return _encryption;
	}
	
	public float getIntensity() {
		return _realIntensity;
	}
	
	public void reset() {		
		_bssid = "";
		_name = "";
		_timer = 0.0f;
		_relativePos = 0.0f;
	
		_vel = 0.0f;
		_textOpacity = 0.0f;
		_absolutePos.set(0,0);
		_changePos.set(0,0);
		_beginPos.set(0,0);
		
		_moveToDuration = 0.0f;
		_moveToTimer = 0.0f;
		
		_canMakeRipples = false;
	}
	
	// Maps a position along the rectangle's perimeter (wrapped into 0..1) to screen coordinates
	public Vector2f relPosToAbsPos(double pos) {
		if(pos > 1) {
			pos -= Math.floor(pos);
		} else if (pos < 0){
		    double rest = Math.floor(pos);
		    pos -= rest;
		}

		Vector2f absPos = new Vector2f();

		if (pos < 0.25) {
			absPos.set(0, (float) (4 * pos * _movementHeight));
		} else if (pos < 0.5) {
			absPos.set((float) ((pos - 0.25) * 4 * _movementWidth),_movementHeight);
		} else if (pos < 0.75) {
			absPos.set(_movementWidth, (float) ((1.0 - (pos - 0.5)*4)*_movementHeight));
		} else if (pos <= 1) {
			absPos.set((float) ((1.0 - (pos - 0.75)*4)*_movementWidth), 0);
		}
		
		return absPos;
	}
	
    /**
     * Both bounds are inclusive, so random(50,100) returns 50 through 100.
     */
    public int random(int min, int max) {
    	Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }

	public void update(double dt, float val) {
		// Perimeter drift pauses while a moveTo is running (its timer is still below its duration)
		// so it does not fight the eased motion.
		if(_state == VisualizerState.FREE_MOVEMENT && _moveToTimer == _moveToDuration){
			_relativePos += _vel * dt;
			_absolutePos = relPosToAbsPos(_relativePos);		
		}
		
		// Speed decays by a fixed step per call and is held at zero, so a kick of 0.001 wears off
		// after 200 calls.
		_vel = Math.max(0.0f, _vel - 0.000005f);

		if (val > _val) {
			// Only a rise of more than 0.5 counts as a spike. It kicks the speed, makes a ripple
			// whose speed scales with the new value, and restarts the idle ripple timer. Otherwise
			// the stored level sinks by 0.005 per call.
			if (val - 0.5f > _val) {
				_vel = 0.001f;
				if(_canMakeRipples) {
					createRipple(val / 5.0f);
				}
				_timer = 0.0f;
			}
			_val = val;
		} else {
			_val -= 0.005;
		}

		// Walking backwards lets finished ripples be removed by index without skipping the next
		// one.
		for (int i = _ripples.size() - 1; i >= 0; i--) {
			Ripple ripple = _ripples.get(i);
			ripple.update(0.0f);
			if (ripple.getFinished()) {
				_ripples.remove(i);
			}
		}
		
		if(_moveToTimer < _moveToDuration){
			// The move and idle timers advance by a fixed 1/60 s per call rather than by dt.
			_moveToTimer += 0.016666668f;
			_moveToTimer = Math.min(_moveToTimer, _moveToDuration);
			
			// In FREE_MOVEMENT and SINGLE_VIEW a visible label fades from 1 to 0 over the move;
			// other states fade it in from 0 to 1.
			if(_state == VisualizerState.FREE_MOVEMENT || _state == VisualizerState.SINGLE_VIEW){
				if(_textOpacity > 0){
					_textOpacity = 1.0f - _moveToTimer / _moveToDuration;
				} else {
					_textOpacity = 0.0f;
				}
			} else {
				if(_textOpacity < 1){
					_textOpacity = _moveToTimer / _moveToDuration;
				} else {
					_textOpacity = 1.0f;
				}
			}
			_absolutePos.x = easeOutCubic(_moveToTimer, _beginPos.x, _changePos.x, _moveToDuration);
			_absolutePos.y = easeOutCubic(_moveToTimer, _beginPos.y, _changePos.y, _moveToDuration);
		} else {
			// Spike-driven ripples are allowed only once no move is pending; reset turns this off
			// again.
			_canMakeRipples = true;
			
			if(_state == VisualizerState.FREE_MOVEMENT || _state == VisualizerState.SINGLE_VIEW){
				_textOpacity = 0.0f;
			} else {
				_textOpacity = 1.0f;
			}
		}
		
		// Idle ripples fire after _duration seconds of frames, with speed 0.5 to 1.0, and the next
		// wait is drawn from 1 to 3 seconds.
		if (_timer > _duration) {
			createRipple(random(50,100)/100.0f);
			_timer = 0.0f;
			_duration = random(100,300) / 100.0f;
		} else {
			_timer += 0.016666668f;
		}
	}
	
	/**
	 * A target equal to the current position changes nothing, so a running move is not restarted.
	 */
	public void moveTo(Vector2f pos, float duration){
		if(pos.x != _absolutePos.x || pos.y != _absolutePos.y){
			_beginPos = _absolutePos.copy();			
			_changePos = pos.copy();
			_changePos.sub(_absolutePos);
			
			_moveToDuration = duration;
			_moveToTimer = 0.0f;
		}
	}
	
	public boolean getIsMoreVoice(){
		return _isMoreVoice;
	}
	
	public void setIsMoreVoice(boolean val){
		_isMoreVoice = val;
	}
	
	public void setNumberOfMoreVoices(int n){
		_numberOfMoreVoices = n;
	}
	
	public void setIntensity(float intensity) {
		_realIntensity = intensity;
		
		// The intensity is scaled to a palette index and clamped; with 5 colours, 0.5 gives index
		// 2 and 1.0 gives 5, clamped to 4.
		int i = (int) Math.floor(Global.COLOR_PALETTE.length * intensity);
		i = Math.max(0, Math.min(Global.COLOR_PALETTE.length - 1, i));
		
		_intensity = i;
		
		_currentColor = Global.COLOR_PALETTE[i];
	}
	
	public void createRipple(float speed){
		// New ripples are added only while at most 3 exist, so no more than 4 run at once. Speed
		// is clamped to 0.01 through 4, and each later ripple starts 10 alpha lower, from 255 down
		// to 225.
		if(_ripples.size() <= 3) {
			if(speed > 4.0f){
				speed = 4.0f;
			}
			
			float rippleSpeed = speed < 0.01f ? 0.01f : speed;
			_ripples.add(new Ripple(_absolutePos.x, _absolutePos.y, rippleSpeed, 255 - _ripples.size() * 10, _currentColor));
		}
	}

	public void draw(Canvas canvas) {
		// Dots below the movement area are not drawn, and neither are their ripples or label.
		if(_absolutePos.y > _movementHeight){
			return;
		}
		
		if(!_isMoreVoice){
			//Voice
			_paint.setColor(_currentColor.getColorForAlpha(100));
			canvas.drawCircle(_absolutePos.x, _absolutePos.y, (5 * _pixelDensity), _paint);
			
			//Ripples
			for (int i = _ripples.size() - 1; i >= 0; i--) {
				Ripple ripple = _ripples.get(i);
				ripple.draw(canvas, _pixelDensity);
			}
		}

		//Text
		if(_textOpacity != 0){
			Paint textPaint = new Paint();
			textPaint.setTypeface(_type);
			textPaint.setColor(Color.argb((int) (_textOpacity * 255), 0, 0, 0));
			textPaint.setTextSize(20 * _pixelDensity);
			
			if(_isMoreVoice){
				canvas.drawText("+ " + Integer.toString(_numberOfMoreVoices) + " more", _absolutePos.x + (15 * _pixelDensity), _absolutePos.y + (7.5f * _pixelDensity), textPaint);
			}else{
				canvas.drawText(_name, _absolutePos.x + (15 * _pixelDensity), _absolutePos.y + (7.5f * _pixelDensity), textPaint);
			}
		}
	}
	
	/**
	 * Uses t = time/duration - 1 and returns begin + change*(t^3 + 1). That gives begin at time 0,
	 * begin+change at the full duration, and 87.5% of the change at the halfway point.
	 */
	float easeOutCubic(float time, float begin, float change, float duration){
		return change*((time=time/duration-1)*time*time + 1) + begin;
	}
}

/*
 * Draws a map of landscapes: each landscape's number-of-networks range runs along x and its
 * intensity-variation range along y (growing upward), drawn as a rectangle outline. A circle marks
 * the audio manager's current relative position. When a wifi state has been set, the view also
 * shades the landscape that contains it and circles the state itself. With manual control on,
 * touches and drags turn the touched point into a simulated state in WifiAnalyzer and feed it back
 * through setCurrentWifiState. onDraw calls invalidate on itself, so the view repaints every
 * frame.
 */
package net.calrelor.wifiangels.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;

import net.calrelor.wifiangels.analysis.Settings;
import net.calrelor.wifiangels.analysis.WifiAnalyzer;
import net.calrelor.wifiangels.analysis.WifiState;
import net.calrelor.wifiangels.audio.FmodAudioManager;
import net.calrelor.wifiangels.landscape.Landscape;
import net.calrelor.wifiangels.landscape.Landscapes;

public class LandscapeView extends View implements View.OnTouchListener, View.OnDragListener {
	
	/**
	 * Set only in onSizeChanged and 0 before the first layout, so both the drawing and the touch
	 * mappings need a laid-out view.
	 */
	float _viewHeight;
	float _viewWidth;
	

	Paint paint = new Paint();
	
	/**
	 * Gates onTouch and onDrag; while false, touches pass through without being consumed.
	 */
	boolean _manualControl = false; // manual control for DEBUG purposes
	
	WifiState _currentWifiState = null;

	public LandscapeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.BLACK);
		setOnTouchListener(this);
		setOnDragListener(this);
	}

	/**
	 * invalidate() schedules a repaint so the new state shows on the next frame.
	 */
	public void setCurrentWifiState(WifiState s) {
		_currentWifiState = s;
		invalidate();
	}

	public void setManualControl(boolean b) {
		_manualControl = b;
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld){
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		_viewWidth = xNew;
		_viewHeight = yNew;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawRGB(255, 255, 255);

		if(Landscapes.getInstance().getLandscapes() != null) {

			// draw mapping grid
			for(Landscape l : Landscapes.getInstance().getLandscapes()) {
				
				// Clamping the max to the axis extent makes a range that reaches past the axis
				// stop at the view's edge instead of being drawn off-screen.
				float curMaxNon = Math.min(Settings.MAX_NUMBER_OF_NETWORKS, l.getNonRange().max);
				float curMaxIv  = Math.min(Settings.MAX_INTENSITY_VARIATION, l.getIvRange().max);

				float curMinNon = l.getNonRange().min;
				float curMinIv  = l.getIvRange().min;

				// convert into coordinate system of the view
				Rect r = new Rect();
				// x scales linearly with the network count, and y is flipped so that a variation
				// of 0 sits at the bottom edge. For example, with a width of 600 and a cap of 30
				// networks, a minimum of 10 gives left = 200.
				r.left = (int)(_viewWidth * curMinNon / Settings.MAX_NUMBER_OF_NETWORKS);
				r.bottom = (int)(_viewHeight - _viewHeight * curMinIv / Settings.MAX_INTENSITY_VARIATION);
				r.right = (int)(_viewWidth * curMaxNon / Settings.MAX_NUMBER_OF_NETWORKS);
				r.top = (int)(_viewHeight - _viewHeight * curMaxIv / Settings.MAX_INTENSITY_VARIATION);

				canvas.drawLine(r.left,  r.bottom, r.right, r.bottom, paint);
				canvas.drawLine(r.left,  r.bottom, r.left, r.top, paint);
				canvas.drawLine(r.left,  r.top, r.right, r.top, paint);
				canvas.drawLine(r.right, r.bottom, r.right, r.top, paint);
			}

			// draw current audio state
			float cx = _viewWidth * FmodAudioManager.getInstance().getRelNon();
			float cy = _viewHeight - _viewHeight * FmodAudioManager.getInstance().getRelIv();
			canvas.drawCircle(cx, cy, 15, paint);

			// highlight current landscape and show current state
			if(_currentWifiState != null) {

				// The intensity variation is truncated to int before the lookup, so 7.9 is looked
				// up as 7.
				Landscape l = Landscapes.getInstance().determineLandscape(
						_currentWifiState.getNumberOfNetworks(), 
						(int)_currentWifiState.getIntensityVariation());

				float curMaxNon = Math.min(Settings.MAX_NUMBER_OF_NETWORKS, l.getNonRange().max);
				float curMaxIv  = Math.min(Settings.MAX_INTENSITY_VARIATION, l.getIvRange().max);

				float curMinNon = l.getNonRange().min;
				float curMinIv  = l.getIvRange().min;

				// convert into coordinate system of the view
				Rect r = new Rect();
				r.left = (int)(_viewWidth * curMinNon / Settings.MAX_NUMBER_OF_NETWORKS);
				r.bottom = (int)(_viewHeight - _viewHeight * curMinIv / Settings.MAX_INTENSITY_VARIATION);
				r.right = (int)(_viewWidth * curMaxNon / Settings.MAX_NUMBER_OF_NETWORKS);
				r.top = (int)(_viewHeight - _viewHeight * curMaxIv / Settings.MAX_INTENSITY_VARIATION);

				// An alpha of 20 keeps the fill translucent, so the grid lines and circles stay
				// visible through it.
				Paint p = new Paint();
				p.setColor(Color.BLUE);
				p.setAlpha(20);
				canvas.drawRect(r, p);

				// draw current state circle
				float curNon = Landscapes.absToRelNon(_currentWifiState.getNumberOfNetworks());
				float curIv  = Landscapes.absToRelIv((int)_currentWifiState.getIntensityVariation());
				cx = _viewWidth * curNon;
				cy = _viewHeight - _viewHeight * curIv;
				canvas.drawCircle(cx, cy, 15, paint);
			}
		}

		// Invalidating inside onDraw queues the next frame, so the view redraws continuously even
		// when no new state arrives.
		invalidate();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if(!_manualControl)
			return false;

		// store touch location in wifi state
		int numberOfNetworks = (int)(event.getX() * Settings.MAX_NUMBER_OF_NETWORKS / _viewWidth);
		double intensityVariation = (_viewHeight - event.getY()) * Settings.MAX_INTENSITY_VARIATION / _viewHeight;

		WifiAnalyzer.getInstance().setSimulatedState(WifiState.simulatedState(
				numberOfNetworks, 
				intensityVariation));

		// Reads the state back from the analyzer rather than reusing the simulated object, so the
		// view shows whatever the analyzer actually holds.
		setCurrentWifiState(WifiAnalyzer.getInstance().getState());
		return true;
	}

	@Override
	public boolean onDrag(View v, DragEvent event) {

		// Uses the same mapping as onTouch. Returning true while manual control is on tells
		// Android this view accepts the drag events.
		if(!_manualControl)
			return false;

		// store touch location in wifi state
		int numberOfNetworks = (int)(event.getX() * Settings.MAX_NUMBER_OF_NETWORKS / _viewWidth);
		double intensityVariation = (_viewHeight - event.getY()) * Settings.MAX_INTENSITY_VARIATION / _viewHeight;

		WifiAnalyzer.getInstance().setSimulatedState(WifiState.simulatedState(
				numberOfNetworks, 
				intensityVariation));

		setCurrentWifiState(WifiAnalyzer.getInstance().getState());
		return true;
	}

}

package net.calrelor.wifiangels.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import net.calrelor.wifiangels.math.Vector2f;
import net.calrelor.wifiangels.visualizer.Visuzalizer;

/**
 * Draws the Visuzalizer and hands taps on to it. The visualizer is created with the view, from the
 * display's size and density, so it is there before the first layout.
 */
public class VisualizationView extends View {

	private Visuzalizer _visualizer;
	private ScrollView _scrollView = null;

	public VisualizationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		_visualizer = new Visuzalizer(metrics.widthPixels, metrics.heightPixels, metrics.density);
	}

	public Visuzalizer getVisualizer() {
		return _visualizer;
	}

	public void setScrollView(ScrollView scrollView) {
		_scrollView = scrollView;
	}

	public void resetView() {
		_visualizer.setFreeViewActive();
		_scrollView.scrollTo(0, 0);
	}

	public void setSingleVoicePosition(Vector2f pos) {
		_visualizer.setSingleViewVoicePosition(pos);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		_visualizer.draw(canvas);

		// Invalidating inside onDraw schedules the next frame, so the voices keep moving.
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			_visualizer.ToggleViewOnTouch((int) event.getX(), (int) event.getY());
		}
		return true;
	}
}

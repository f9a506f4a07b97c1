/*
 * A circle that grows and fades. Each update widens the radius by the current speed, slows that
 * speed by 0.001 and lowers opacity by one. The outline is then repainted at the current opacity
 * and the fill at a fifth of it. Once opacity reaches zero the ripple reports itself finished.
 */
package net.calrelor.wifiangels.visualizer;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

import net.calrelor.wifiangels.main.Color3B;

public class Ripple {
	
	Color3B _col;
	Paint _strokePaint;
	Paint _paint;

	boolean _finished;
	float _x;
	float _y;
	float _radius;
	float _speed;
	float _opacity;

	Ripple(float x, float y, float speed, float startOpacity, Color3B col) {
		_col = col;
		_x = x;
		_y = y;
		_finished = false;
		// The radius starts at 3 units and is multiplied by pixelDensity only when drawn.
		_radius = 3;
		_speed = speed;
		_opacity = startOpacity;
		
		_paint = new Paint();
		_strokePaint = new Paint();
		_strokePaint.setStyle(Paint.Style.STROKE);
		_strokePaint.setStrokeWidth(1.0f);
		_paint.setAntiAlias(true);

		_strokePaint.setColor(_col.getColorForAlpha((int)_opacity));
		// The fill alpha is a fifth of the outline alpha. With an opacity of 100, the outline gets
		// alpha 100 and the fill gets 20.
		_paint.setColor(_col.getColorForAlpha((int)(_opacity / 5)));
	}

	/**
	 * Returns an inclusive integer in [min, max], the same as Global.random.
	 */
	public int random(int min, int max) {
		Random rand = new Random();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		return rand.nextInt((max - min) + 1) + min;
	}

	public int randInt(int min, int max) {
		Random rand = new Random();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		return rand.nextInt((max - min) + 1) + min;
	}

	public void update(float dt) {
		_radius += _speed;
		_opacity -= 1.0f;
		_speed = (float) (_speed - 0.001);
		// Opacity is clamped at 0, so the fill and outline end fully transparent. A ripple started
		// at opacity 100 finishes on its 100th update.
		if(_opacity <= 0) {
			_opacity = 0;
			_finished = true;
		}
		
		_strokePaint.setColor(_col.getColorForAlpha((int)_opacity));
		_paint.setColor(_col.getColorForAlpha((int)(_opacity / 5)));

	}

	public boolean getFinished() {
		return _finished;
	}

	public void draw(Canvas canvas, float pixelDensity) {
		canvas.drawCircle(_x, _y, _radius * pixelDensity, _strokePaint);
		canvas.drawCircle(_x, _y, _radius * pixelDensity, _paint);
	}
}

/*
 * A mutable two-dimensional float vector whose arithmetic methods change it in place, so callers
 * use copy first when the old value must survive.
 */
package net.calrelor.wifiangels.math;

public class Vector2f {
	public float x;
	public float y;

	public Vector2f() {
		this(0.0f, 0.0f);
	}

	public Vector2f(float x, float y) {
		set(x, y);
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vector2f copy() {
		return new Vector2f(x, y);
	}

	public void add(Vector2f v) {
		x += v.x;
		y += v.y;
	}

	public void sub(Vector2f v) {
		x -= v.x;
		y -= v.y;
	}

	public void mult(float f) {
		x *= f;
		y *= f;
	}

	/**
	 * A zero vector has length 0, so both parts become NaN.
	 */
	public void normalise() {
		float length = (float) Math.sqrt(x * x + y * y);
		x /= length;
		y /= length;
	}

	public float distance(Vector2f v) {
		float dx = x - v.x;
		float dy = y - v.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}

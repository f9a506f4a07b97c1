package net.calrelor.wifiangels.main;

import android.graphics.Color;

public class Color3B {
	private int r;
	private int g;
	private int b;

	public Color3B(int r, int g, int b) {
		this.r = r;
		this.g = g;
		this.b = b;
	}

	/**
	 * Returns the Android colour int of this rgb with the given alpha (0..255).
	 */
	public int getColorForAlpha(int alpha) {
		return Color.argb(alpha, r, g, b);
	}
}

/*
 * Paints a one-pixel rounded outline as a Swing border, with insets derived from the radius so the
 * content clears the corners.
 */
package com.telralia.util;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * A Border painting a rounded rectangle with the given corner radius.
 */
public class RoundedBorder implements Border {

	private final int radius;

	public RoundedBorder(int radius) {
		this.radius = radius;
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// Insets are (top, left, bottom, right), so radius 8 gives top 9, left 9, bottom 10 and
		// right 8.
		return new Insets(radius + 1, radius + 1, radius + 2, radius);
	}

	@Override
	public boolean isBorderOpaque() {
		return true;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// The outline is drawn one pixel short of width and height so its right and bottom edges
		// stay inside the given area.
		g.drawRoundRect(x, y, width - 1, height - 1, radius, radius);
	}
}

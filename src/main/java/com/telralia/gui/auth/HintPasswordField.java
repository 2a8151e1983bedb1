package com.telralia.gui.auth;

import java.awt.Graphics;

import javax.swing.JPasswordField;

/**
 * A password field that shows a grey hint while it is empty and unfocused; getPassword() stays
 * empty while the hint shows.
 */
public class HintPasswordField extends JPasswordField {

	private final String hint;

	public HintPasswordField(String hint) {
		this.hint = hint;
		HintTextField.addHintListener(this);
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Drawn after the field paints, so it lies on top. There is no flag here, so only focus
		// and length decide when the hint shows.
		HintTextField.paintHint(this, g, hint);
	}
}

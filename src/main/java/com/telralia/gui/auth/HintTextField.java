package com.telralia.gui.auth;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

/**
 * A text field that shows a grey hint while it is empty and unfocused. The hint is only painted,
 * never put in the text, so getText() stays empty while it shows.
 */
public class HintTextField extends JTextField {

	private final String hint;
	/**
	 * Set again only when focus is lost. paintHint also checks focus and length, so a hidden flag
	 * only suppresses the hint.
	 */
	private boolean showingHint = true;

	public HintTextField(String hint) {
		this.hint = hint;
		addHintListener(this);
	}

	public void setShowingHint(boolean showing) {
		showingHint = showing;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Passing "" makes paintHint draw nothing.
		paintHint(this, g, showingHint ? hint : "");
	}

	/** Shows the hint again when the field loses focus empty, hides it while the field has focus. */
	static void addHintListener(JTextField field) {
		field.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				// Repaints so that the hint disappears as soon as the field gains focus.
				field.repaint();
			}

			public void focusLost(FocusEvent e) {
				if (field instanceof HintTextField) {
					((HintTextField) field).setShowingHint(field.getDocument().getLength() == 0);
				}
				field.repaint();
			}
		});
	}

	static void paintHint(JTextField field, Graphics g, String hint) {
		// Draws nothing for an empty hint, a focused field or a field with text.
		if (hint.isEmpty() || field.hasFocus() || field.getDocument().getLength() > 0) {
			return;
		}
		g.setColor(Color.GRAY);
		g.setFont(field.getFont());
		// The baseline sits one ascent below the top inset. For example, a top inset of 2 and an
		// ascent of 12 give y = 14.
		int y = field.getInsets().top + g.getFontMetrics().getAscent();
		g.drawString(hint, field.getInsets().left, y);
	}
}

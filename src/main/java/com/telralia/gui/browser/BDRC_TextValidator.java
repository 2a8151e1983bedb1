package com.telralia.gui.browser;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.text.JTextComponent;

/**
 * Keeps a text field a valid file name: characters a file name may not hold are refused as they
 * are typed, and removed when the field loses focus.
 */
public class BDRC_TextValidator implements KeyListener, FocusListener {

	private static final String INVALID_CHARS = "\\/:*?\"<>|";

	private static boolean isValidChar(char c) {
		// Control characters (below space) and DEL are refused along with the listed characters.
		return c >= ' ' && c != 127 && INVALID_CHARS.indexOf(c) < 0;
	}

	private static String removeInvalidChars(String text) {
		StringBuilder builder = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (isValidChar(c)) {
				builder.append(c);
			}
		}
		return builder.toString();
	}

	@Override
	public void keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		// Control keys such as backspace have a char below space and are let through, so editing
		// still works.
		if (c != KeyEvent.CHAR_UNDEFINED && c >= ' ' && !isValidChar(c)) {
			e.consume();
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Text that arrives without a keyTyped event, such as pasted text or setText, is only
		// cleaned here.
		if (e.getSource() instanceof JTextComponent) {
			JTextComponent field = (JTextComponent) e.getSource();
			String text = field.getText();
			String valid = removeInvalidChars(text);
			// Calls setText only when something was removed, so the caret and document events are
			// left alone otherwise.
			if (!valid.equals(text)) {
				field.setText(valid);
			}
		}
	}
}

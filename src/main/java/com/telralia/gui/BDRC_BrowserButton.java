/*
 * Builds an image-only button from the three-state icon set that BDRC_BrowserUtility.getIcons
 * loads for a name. A mouse listener swaps in the clicked icon on hover and press and restores the
 * active one on exit and release. A disabled button shows the inactive icon. Missing images leave
 * null icons.
 */
package com.telralia.gui;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Icon;
import javax.swing.JButton;

public class BDRC_BrowserButton extends JButton {
	private Icon[] icons;

	public BDRC_BrowserButton(String name) {
		icons = BDRC_BrowserUtility.getIcons(name);

		setIcon(icons[0]);
		setPressedIcon(icons[1]);
		setDisabledIcon(icons[2]);

		addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent event) {}

			@Override
			public void mouseEntered(MouseEvent event) {
				if (isEnabled())
					setIcon(icons[1]);
			}

			@Override
			public void mouseExited(MouseEvent event) {
				if (isEnabled())
					setIcon(icons[0]);
			}

			@Override
			public void mousePressed(MouseEvent event) {
				if (isEnabled())
					setIcon(icons[1]);
			}

			@Override
			public void mouseReleased(MouseEvent event) {
				if (isEnabled())
					setIcon(icons[0]);
			}

		});
	}

	/**
	 * Setting the icon here keeps the visible state in step when the button is re-enabled, since
	 * the mouse listener ignores events while it is disabled.
	 */
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		this.setIcon(isEnabled ? icons[0] : icons[2]);
	}
}

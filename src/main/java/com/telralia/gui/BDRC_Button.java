/*
 * Swing button whose look follows the mouse: the constructors fix its size, remove the border and
 * fill the background, and a mouse listener swaps colors and font on enter, exit, press and
 * release. All styling reads the shared static colors and fonts, so changing one affects every
 * instance at its next restyle.
 */
package com.telralia.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;

public class BDRC_Button extends JButton{

	/**
	 * Mutable and shared by every button; read each time a button restyles, not copied at
	 * construction.
	 */
	public static Color textDefaultColor = Color.black;
	public static Color textActiveColor = Color.white;
	public static Color buttonColor = Color.lightGray;
	public static Color buttonColor1 = Color.gray;
    /**
     * Sized from BDRC_BrowserUtility.fontSize once, when the class loads.
     */
    public static final Font labelFont = 
    		new Font(Font.SANS_SERIF, Font.BOLD, BDRC_BrowserUtility.fontSize);
    public static final Font textFont = 
    		new Font(Font.SANS_SERIF, Font.PLAIN, BDRC_BrowserUtility.fontSize);
    public static final Font italicTextFont = 
    		new Font(Font.SANS_SERIF, Font.ITALIC, BDRC_BrowserUtility.fontSize);
	
	private void setColorsFont(Color textColor, Color backgroundColor, Font font){
		setFont(font);
		setForeground(textColor);
		setBackground(backgroundColor);
	}
	
	private void setDefaultColorsFont(){
		setColorsFont(BDRC_Button.textDefaultColor, BDRC_Button.buttonColor, BDRC_Button.textFont);
	}
	
	public BDRC_Button(String name, Dimension dim){
		// The delegate applies the 100x30 default first, and dim then replaces it.
		this(name);
		BDRC_BrowserUtility.setSizes(this, dim);
	}

	
	public BDRC_Button(String name){
		
		super(name);
		BDRC_BrowserUtility.setSizes(this, new Dimension(100, 30));

		this.setBorder(null);
		this.setOpaque(true);
		this.setContentAreaFilled(true);
		setColorsFont(BDRC_Button.textDefaultColor, BDRC_Button.buttonColor, BDRC_Button.textFont);
		
		addMouseListener(new MouseListener(){

			@Override
			public void mouseClicked(MouseEvent event) {
			}

			@Override
			public void mouseEntered(MouseEvent event) {
				// Disabled buttons keep whatever look they already had, because each handler
				// returns before restyling.
				if (!isEnabled()) return;
				setColorsFont(BDRC_Button.textActiveColor, BDRC_Button.buttonColor1, BDRC_Button.italicTextFont);
				repaint();
			}

			@Override
			public void mouseExited(MouseEvent event) {
				if (!isEnabled()) return;
			    setDefaultColorsFont();
			    repaint();
			}

			@Override
			public void mousePressed(MouseEvent event) {
				if (!isEnabled()) return;
				setColorsFont(BDRC_Button.textActiveColor, BDRC_Button.buttonColor1, BDRC_Button.textFont);
				repaint();
			}

			@Override
			public void mouseReleased(MouseEvent event) {
				if (!isEnabled()) return;
				// Release restores the default look even while the pointer is still over the
				// button, so the hover style returns only on the next enter.
				setDefaultColorsFont();
				repaint();
			}
		});
	}
	
	@Override
	public void doClick(){
		// Gives programmatic clicks the hover look before firing; the default look comes back on a
		// later mouse exit or release.
		if (!isEnabled()) return;
		setColorsFont(BDRC_Button.textActiveColor, BDRC_Button.buttonColor1, BDRC_Button.italicTextFont);
		repaint();
		super.doClick();
	}

}

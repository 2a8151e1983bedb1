/*
 * Puts a browser internal frame inside a desktop pane in a top-level test window. The constructor
 * builds an add-style dialog state, a filter that delegates to it, a fresh state and a default
 * auth object, then places the internal frame at (20,20) on the desktop. Clicking the empty
 * desktop shows the internal frame again once it has been hidden.
 */
package com.telralia.gui.example;

import com.telralia.BDRC_DialogState;
import com.telralia.BDRC_State;
import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.gui.BDRC_ObjectFilter;
import com.telralia.gui.frame.BDRC_FileBrowserWithLoginAndProgressInternalFrame;
import com.telralia.model.AbstractBDRC_Object;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class BDRC_InternalFrameExample extends JFrame {
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Built on the event dispatch thread; closing the window exits the JVM.
				BDRC_InternalFrameExample testFrame = new BDRC_InternalFrameExample();
				testFrame.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						System.exit(0);
					}
				});
				testFrame.setVisible(true);
			}
		});
	}
	private BDRC_FileBrowserWithLoginAndProgressInternalFrame dialog = null;

	public BDRC_InternalFrameExample() {
		Dimension initSize = new Dimension(1200, 1200);
		super.setSize(initSize);
		// Minimum is 75% of 1200x1200, that is 900x900.
		super.setMinimumSize(new Dimension((int)(initSize.width*.75), (int)(initSize.height*.75)));
		setTitle("Test Window");

		BDRC_DialogState dialogState = BDRC_DialogState.makeBrowserDialogState("Browse BD Research Cloud");
		BDRC_ObjectFilter filter = new BDRC_ObjectFilter() {
			@Override
			public boolean accept(AbstractBDRC_Object file) {
				// The filter reads the dialogState local captured from the constructor, so it
				// follows that same dialog state.
				return dialogState.canSelect(file);
			}
		};

		BDRC_State bdrcState = new BDRC_State();
		BDRC_BrowserAuthInfo browserInfo = new BDRC_BrowserAuthInfo();
		// Kept in a field so the desktop's mouse listener can reach it later.
		dialog = new BDRC_FileBrowserWithLoginAndProgressInternalFrame(browserInfo, bdrcState, dialogState, filter);
		dialog.setLocation(20, 20);

		Container container = getContentPane();
		JDesktopPane desktop = new JDesktopPane();
		// Clicks on the desktop background, not on the internal frame, reach this listener.
		desktop.addMouseListener(makeMouseListener());
		desktop.add(dialog);
		desktop.setToolTipText("Click to show BDRC dialog");
		container.add(desktop);
	}

	private MouseListener makeMouseListener() {
		return new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only a click acts; if the frame is already visible nothing happens. The other
				// four mouse events are ignored.
				if (!dialog.isVisible()) dialog.setVisible(true);
			}
			public void mousePressed(MouseEvent e) {}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		};
	}
}

/*
 * Builds each browser frame a host can embed, and both example programs, on the event-dispatch
 * thread, then drives them the way a user would. A frame that needs a login is signed in by
 * filling its first plain text field and its password field and clicking "Sign In". Each must then
 * list the same two organizations and projects. In the examples, selecting a file must print one
 * line and make the progress panel visible. Frames are disposed at the end so no window outlives
 * the test.
 */
package com.telralia.gui;

import static com.telralia.gui.GuiTestSupport.button;
import static com.telralia.gui.GuiTestSupport.find;
import static com.telralia.gui.GuiTestSupport.onEdt;
import static com.telralia.gui.GuiTestSupport.rows;
import static com.telralia.gui.GuiTestSupport.select;
import static com.telralia.gui.GuiTestSupport.table;
import static com.telralia.gui.GuiTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralia.BDRC_API;
import com.telralia.BDRC_DialogState;
import com.telralia.BDRC_State;
import com.telralia.StandInTestBase;
import com.telralia.gui.example.BDRC_FileBrowserExample;
import com.telralia.gui.example.BDRC_InternalFrameExample;
import com.telralia.gui.frame.BDRC_FileBrowserInternalFrame;
import com.telralia.gui.frame.BDRC_FileBrowserWithLoginInternalFrame;
import com.telralia.gui.panel.BDRC_ProgressPanel;

import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/** The frames and panels a host embeds, and the two example programs built on them. */
class EmbeddedBrowsersTest extends StandInTestBase {

	/**
	 * One browser dialog state is shared: the frames get it and its canSelect check.
	 */
	private final BDRC_DialogState dState = BDRC_DialogState.makeBrowserDialogState("Browse");

	private static void signIn(Container root) {
		onEdt(() -> {
			// JPasswordField extends JTextField, so the filter leaves out the password field and
			// finds the user-name field.
			find(root, JTextField.class, f -> !(f instanceof JPasswordField)).setText("ada@example.com");
			find(root, JPasswordField.class, f -> true).setText("ada-pass");
			button(root, "Sign In").doClick();
			return null;
		});
	}

	private static List<String> organizations(Container root) {
		// The first combo box found is taken to be the organization selector, and its items are
		// read as strings in list order.
		JComboBox<?> box = find(root, JComboBox.class, c -> true);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < box.getItemCount(); i++) {
			names.add(box.getItemAt(i).toString());
		}
		return names;
	}

	/** Selecting a file prints its name, and the example's progress display shows. */
	private static void selectionShowsProgress(Container example, String project, String file) throws Exception {
		select(table(example, "Project"), project);
		select(table(example, "Files"), file);
		// The capture spans the click on the event-dispatch thread, and the output must be exactly
		// one line naming the file.
		String out = captureOut(() -> onEdt(() -> {
			button(example, "Select").doClick();
			return null;
		}));
		assertEquals("Select " + file + "\n", out);
		BDRC_ProgressPanel progress = find(example, BDRC_ProgressPanel.class, p -> true);
		// The progress panel can show after the click returns, so the test polls until it is
		// visible before it asserts.
		waitFor(progress::isVisible);
		assertTrue(progress.isVisible());
	}

	private static void dispose(JFrame frame) {
		onEdt(() -> {
			frame.dispose();
			return null;
		});
	}

	@Test
	void internalFramesShowTheSameOrganizationsAndProjects() {
		// This frame is built from an already signed-in setup, so it needs no login.
		BDRC_FileBrowserInternalFrame signedIn = onEdt(
				() -> new BDRC_FileBrowserInternalFrame(GuiTestSupport.signedIn(), dState, dState::canSelect));
		// The token is static and shared, so clearing it here makes the second frame sign in
		// through its own fields.
		BDRC_API.unsetBDRCToken();
		BDRC_FileBrowserWithLoginInternalFrame withLogin = onEdt(() -> new BDRC_FileBrowserWithLoginInternalFrame(
				new BDRC_BrowserAuthInfo(), new BDRC_State(), dState, dState::canSelect));
		signIn(withLogin);
		// The signed-in frame and the one that signed in itself must show identical organization
		// and project lists.
		for (Container frame : new Container[] { signedIn, withLogin }) {
			assertEquals(List.of("Northwind Lab", "Southside Core"), organizations(frame));
			assertEquals(List.of("Alpha Study", "Beta Imaging"), rows(table(frame, "Project")));
		}
	}

	@Test
	void internalFrameExampleSignsInBrowsesAndShowsProgress() throws Exception {
		BDRC_InternalFrameExample example = onEdt(BDRC_InternalFrameExample::new);
		signIn(example);
		assertEquals(List.of("Northwind Lab", "Southside Core"), organizations(example));
		selectionShowsProgress(example, "Alpha Study", "readme.txt");
		dispose(example);
	}

	@Test
	void fileBrowserExampleSignsInAndPrintsTheSelection() throws Exception {
		BDRC_FileBrowserExample example = onEdt(() -> new BDRC_FileBrowserExample(new BDRC_BrowserAuthInfo(),
				new BDRC_State(), dState, dState::canSelect));
		// The file-browser example prints "login true" once the sign-in succeeds, which is the
		// only output expected here.
		String login = captureOut(() -> signIn(example));
		assertEquals("login true\n", login);
		selectionShowsProgress(example, "Beta Imaging", "scan.tif");
		dispose(example);
	}
}

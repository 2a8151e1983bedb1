/*
 * Checks the sign-in dialogs and the browser frame with its login panel. The tests fill in the
 * e-mail and password fields and press buttons on the event thread. They then read back the
 * outcome: the dialog's ok flag and token, the lines printed to standard output, the failure text
 * in an editor pane, and, after a successful sign-in, whether the panel is visible and what the
 * organization list holds.
 */
package com.telralia.gui;

import static com.telralia.gui.GuiTestSupport.button;
import static com.telralia.gui.GuiTestSupport.find;
import static com.telralia.gui.GuiTestSupport.onEdt;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralia.BDRC_DialogState;
import com.telralia.BDRC_State;
import com.telralia.StandInTestBase;
import com.telralia.gui.auth.HintPasswordField;
import com.telralia.gui.auth.HintTextField;
import com.telralia.gui.auth.PortalLoginDialog;
import com.telralia.gui.auth.SimplePortalLoginDialog;
import com.telralia.gui.frame.BDRC_FileBrowserWithLogin;
import com.telralia.gui.panel.BDRC_LoginPanel;

import java.awt.Container;

import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

class LoginDialogsTest extends StandInTestBase {

	/**
	 * The user field is the first JTextField that is not a JPasswordField; JPasswordField extends
	 * JTextField, so a plain type match could pick the password box.
	 */
	private static void fill(Container root, String user, String password) {
		onEdt(() -> {
			find(root, JTextField.class, f -> !(f instanceof JPasswordField)).setText(user);
			find(root, JPasswordField.class, f -> true).setText(password);
			return null;
		});
	}

	private static void click(Container root, String text) {
		onEdt(() -> {
			button(root, text).doClick();
			return null;
		});
	}

	@Test
	void simpleDialogSignsInAtThePortalAndCancelCloses() {
		// The dialog is built but never shown; doClick on OK still runs its action, and a wrong
		// password leaves isOk false.
		SimplePortalLoginDialog dialog = onEdt(() -> new SimplePortalLoginDialog(true));
		fill(dialog, "ada@example.com", "nope");
		click(dialog, "OK");
		assertFalse(dialog.isOk());

		// A fresh dialog with the correct password sets isOk and puts a non-empty token into the
		// dialog's auth info.
		dialog = onEdt(() -> new SimplePortalLoginDialog(true));
		fill(dialog, "ada@example.com", "ada-pass");
		click(dialog, "OK");
		assertTrue(dialog.isOk());
		assertFalse(dialog.getAuthInfo().getJWT().isEmpty());

		// Made non-modal before setVisible so that the event-thread call returns instead of
		// blocking while the dialog shows; Cancel then hides it.
		SimplePortalLoginDialog cancelled = onEdt(() -> new SimplePortalLoginDialog(false));
		onEdt(() -> {
			cancelled.setModal(false);
			cancelled.setVisible(true);
			return null;
		});
		click(cancelled, "Cancel");
		assertFalse(cancelled.isShowing());
		assertFalse(cancelled.isOk());
	}

	@Test
	void loginPanelKeepsHintsOutAndShowsTheFailure() {
		// getText and getPassword both come back empty on a fresh dialog, so any hint drawn in the
		// fields is not returned as their content.
		PortalLoginDialog dialog = onEdt(PortalLoginDialog::new);
		HintTextField user = find(dialog, HintTextField.class, f -> true);
		assertEquals("", user.getText());
		assertEquals(0, find(dialog, HintPasswordField.class, f -> true).getPassword().length);

		fill(dialog, "ada@example.com", "wrong");
		// A wrong password prints one failure line. Whitespace in the pane's text is collapsed
		// before matching, because getText may break and indent the message.
		assertEquals("Login was not successful\n", captureOut(() -> click(dialog, "Sign In")));
		// find fails the test by itself when no pane holds the message, so its result is not kept;
		// the label lookup further down works the same way.
		find(dialog, JEditorPane.class,
				p -> p.getText().replaceAll("\\s+", " ").contains("Sign In Failed: incorrect email or password."));

		fill(dialog, "ada@example.com", "ada-pass");
		// The same dialog accepts a second attempt, and the successful one prints its own line.
		assertEquals("Login was successful\n", captureOut(() -> click(dialog, "Sign In")));
		onEdt(() -> {
			dialog.dispose();
			return null;
		});
	}

	@Test
	void browserWithLoginShowsTheUserAndOrganizationsAfterSignIn() {
		BDRC_DialogState dState = BDRC_DialogState.makeBrowserDialogState("Browse");
		// Built with empty auth info, so the login panel shows first. Signing in hides it, fills
		// the organization combo box with two entries and shows the user's e-mail in a label.
		BDRC_FileBrowserWithLogin frame = onEdt(() -> new BDRC_FileBrowserWithLogin(new BDRC_BrowserAuthInfo(),
				new BDRC_State(), dState, dState::canSelect));
		BDRC_LoginPanel loginPanel = find(frame, BDRC_LoginPanel.class, p -> true);
		assertTrue(loginPanel.isVisible());
		fill(frame, "ada@example.com", "ada-pass");
		click(frame, "Sign In");
		assertFalse(loginPanel.isVisible());
		JComboBox<?> orgs = find(frame, JComboBox.class, c -> true);
		assertEquals(2, orgs.getItemCount());
		assertEquals("Northwind Lab", orgs.getItemAt(0).toString());
		find(frame, JLabel.class, l -> "ada@example.com".equals(l.getText()));
		onEdt(() -> {
			frame.dispose();
			return null;
		});
	}
}

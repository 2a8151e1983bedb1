/*
 * Builds a Swing sign-in form with email and password fields, Sign In and Cancel buttons, an HTML
 * message area and optional web links, and reports the outcome to the supplied login interface.
 * The constructor creates both fields before initGUI, which makes the buttons, stacks every row in
 * one vertical box and only then attaches listeners. On Sign In the credentials go to an auth
 * utility. The shared auth info then receives the token and error details, the message pane shows
 * success or a fallback error text, and the login interface is told the result. Link visibility
 * and network-down text come from the dialog state only when the login interface is a file
 * browser; otherwise every link is shown.
 */
package com.telralia.gui.panel;

import com.telralia.BDRC_API;
import com.telralia.BDRC_DialogState;
import com.telralia.comms.BDRC_Response;
import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.gui.BDRC_BrowserUtility;
import com.telralia.gui.BDRC_FileBrowserWithLoginInterface;
import com.telralia.gui.BDRC_LoginInterface;
import com.telralia.gui.auth.BDRC_AuthUtility;
import com.telralia.gui.auth.HintPasswordField;
import com.telralia.gui.auth.HintTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class BDRC_LoginPanel extends JPanel implements HyperlinkListener {
	
	//private:  
	    
	private BDRC_BrowserAuthInfo authInfo;
	/**
	 * Receives doLogin and loginCancelled; the calls are guarded, so it may be null. It is also
	 * tested for the file-browser type to reach the dialog state.
	 */
	private BDRC_LoginInterface browser;

	//protected:
	protected JEditorPane messagePanel; 
	
	protected HintTextField usernameField;
	protected HintPasswordField passwordField;
	protected JButton submitButton;
	protected JButton cancelButton;
	protected String invalidInputMessage;
	
	public BDRC_LoginPanel(BDRC_BrowserAuthInfo auth, BDRC_LoginInterface b) {
		authInfo = auth;
		browser = b;

		usernameField = new HintTextField("Email");

		// load the username
		String user = "";
		if (user != null && !user.isEmpty()) {
			usernameField.setText(user);
			usernameField.setShowingHint(false);
		}

		String pw = "";
		passwordField = new HintPasswordField(pw);
		// Must run after both fields exist, because the user and password rows size and place
		// them.
		initGUI();
	}

	/**
	 * Static and not final, so a change affects only buttons made afterwards; makeButtons gives
	 * both buttons this width and a height of 30.
	 */
	public static int buttonWidth = 100;
	/**
	 * Inline style attribute spliced into every anchor tag this panel builds.
	 */
	public static final String linkCSS = "style = \"color:#156777\"";
	/**
	 * Inserted into the font tag that wraps plain error text.
	 */
	public static final String errorCSS = "style=\"color:red; text-align:center;\"";

	//-----------------------------------------------------------------------------------
	private void makeButtons() {
		submitButton = BDRC_BrowserUtility.createButton("Sign In", new Dimension(buttonWidth, 30));
		cancelButton = BDRC_BrowserUtility.createButton("Cancel", new Dimension(buttonWidth, 30));		
	}
	
	//-----------------------------------------------------------------------------------
	private BDRC_DialogState getDialogState() {
		// Returns null for any other interface type or a null browser, since instanceof is false
		// for null; callers treat null as "show everything".
		if (browser instanceof BDRC_FileBrowserWithLoginInterface) {
			return ((BDRC_FileBrowserWithLoginInterface)browser).getDialogState();
		}
		return null;
	}
	
	//-----------------------------------------------------------------------------------
	protected void initGUI() {

		makeButtons();

		Dimension yLargePadding = new Dimension(1, 15);	
		this.setFocusable(true);
		
		BDRC_DialogState dialogState = getDialogState();
		
		JLabel circleLabel = makeIconLabel();
		JLabel signInLabel = makeSignInLabel();
		JComponent userPanel = createUserPanel();
		JComponent passwordPanel = createPasswordPanel();
		
		// The forgot-password row is left out only when a dialog state exists and asks to hide it;
		// makeVBox skips the resulting null.
		JPanel forgetBox = ((dialogState != null) && !dialogState.showForgetPasswordLink()) ? null : makeForgetBox();

		JPanel buttonBox = createButtonBox();
		JComponent msgPanel = makeMessagePanel();

		JPanel linksBox = makeLinksBox();


		// add some blank areas for spacing
		Component box1 = Box.createRigidArea(yLargePadding);
		Component box2 = Box.createRigidArea(new Dimension(10, 10));
		Component box3 = Box.createRigidArea(new Dimension(10, 10));
		Component box4 = Box.createRigidArea(new Dimension(5, 5));

		// set the axis alignment
		circleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		signInLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		userPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		passwordPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		if (forgetBox != null) {
			forgetBox.setAlignmentX(Component.CENTER_ALIGNMENT);
		}
		buttonBox.setAlignmentX(Component.CENTER_ALIGNMENT);
		msgPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		linksBox.setAlignmentX(Component.CENTER_ALIGNMENT);

		// add everything in order
		add(makeVBox(circleLabel, box1, signInLabel, box2, userPanel, box3,
				passwordPanel, box4, forgetBox, buttonBox, msgPanel,
				Box.createVerticalGlue(), linksBox));

		// Listeners go on last, because they need the buttons and fields created above.
		attachListeners();

	}

	//-----------------------------------------------------------------------------------
	protected JLabel makeIconLabel() {
		Icon circle = BDRC_BrowserUtility.getBDRCIcon();
		JLabel circleLabel = new JLabel();
		circleLabel.setIcon(circle);
		// The version tooltip appears only in debug mode.
		if (BDRC_API.debug) {
			circleLabel.setToolTipText("BD Research Cloud (library version "+BDRC_API.getVersion() +")");
		}
		return circleLabel;
	}

	//-----------------------------------------------------------------------------------
	protected JLabel makeSignInLabel() {
		JLabel signInLabel = new JLabel("Sign in with your FlowJo Portal ID ");
		signInLabel.setFont(BDRC_BrowserUtility.SansSerif14);
		
		return signInLabel;
	}

	//-----------------------------------------------------------------------------------
	protected JComponent createUserPanel() {
		
		setFieldSize(usernameField);
	
		JPanel panel = makeHBox(usernameField);
		// Draws a 2-pixel black frame around the fixed-size field.
		panel.setBorder(BorderFactory.createLineBorder(Color.black, 2));
		return panel;
	}

	//-----------------------------------------------------------------------------------
	protected JComponent createPasswordPanel() {
		
		setFieldSize(passwordField);
		
		JPanel panel = makeHBox(passwordField);
		panel.setBorder(BorderFactory.createLineBorder(Color.black, 2));
		return panel;
	}

	//-----------------------------------------------------------------------------------
	protected JPanel makeForgetBox() {

		// The link targets the base web URL plus "/forgot-password" and is opened by
		// hyperlinkUpdate.
		String msg = "<a href=\""
				+ authInfo.getBDRC_Web_URL()
				+ "/forgot-password\" "
				+ linkCSS
				+ ">Forgot password?</a>";
		Component forgetLink = this.makeLink(msg);
		// Fixed 110x20 link; the horizontal glue before it pushes it to the right edge of the
		// 320-wide row.
		setSizes(new Dimension(110, 20), forgetLink);

		JPanel forgetBox = makeHBox(Box.createHorizontalGlue(),
				forgetLink);
		setSizes(new Dimension(320, 20), forgetBox);

		return forgetBox;
	}

	//-----------------------------------------------------------------------------------
	protected JPanel createButtonBox() {

		Dimension xLargePadding = new Dimension(40, 1);

		// The two 40-pixel rigid areas leave an 80-pixel gap between Cancel and Sign In.
		JPanel buttonBox = makeHBox(this.cancelButton,
				Box.createRigidArea(xLargePadding),
				Box.createRigidArea(xLargePadding),
				this.submitButton);
		return buttonBox;
	}

	//-----------------------------------------------------------------------------------
	protected JEditorPane makeMessagePanel() {
		String msg = " ";

		messagePanel = new JEditorPane("text/html", msg);

		// Makes the HTML text use the font set on the pane instead of the HTML default.
		messagePanel.putClientProperty("JEditorPane.honorDisplayProperties",
				Boolean.TRUE);
		messagePanel.setFont(BDRC_BrowserUtility.SansSerif14);
		// Messages may carry links, such as network-down HTML, and this panel opens them in
		// hyperlinkUpdate.
		messagePanel.addHyperlinkListener(this);
		messagePanel.setEditable(false);
		messagePanel.setOpaque(false);

		int padding = 5;
		messagePanel.setBorder(BorderFactory.createEmptyBorder(
				padding * 2, padding, padding, padding));

		return messagePanel;
	}

	//-----------------------------------------------------------------------------------
	protected JPanel makeLinksBox() {
		
		BDRC_DialogState dialogState = getDialogState();
		
		String msg1 = "<a href=\""
				+ authInfo.getBDRC_Web_URL()
				+ "\" "
				+ linkCSS
				+ ">Create Account</a>";
		
		// Null when hidden; setSizes then returns at once and makeHBox skips it.
		Component signup = ((dialogState != null) && !dialogState.showCreateAccountLink()) ? null : makeLink(msg1);

		setSizes(new Dimension(100, 20), signup);

		String msg2 = "<a href=\""
				+ authInfo.getBDRC_Web_URL()
				+ "/learn/flowjoportal\" "
				+ linkCSS
				+ " >Learn More</a>";
		Component learn = ((dialogState != null) && !dialogState.showLearnMoreLink()) ? null : makeLink(msg2);
		setSizes(new Dimension(90, 20), learn);

		// The glue pushes Create Account to the left and Learn More to the right within the fixed
		// 340 width.
		JPanel linksBox = makeHBox(signup, Box.createHorizontalGlue(),
				learn);
		setSizes(new Dimension(340, 20), linksBox);

		return linksBox;
	}

	// -----------------------------------------------------------
	// helper functions
	// -----------------------------------------------------------
	protected JPanel makeHBox(Component... components) {
		// Null components are skipped, so optional links and rows can be passed straight in.
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		for (Component c : components) {
			if (c != null)
				panel.add(c);
		}

		return panel;

	}

	//-----------------------------------------------------------------------------------
	protected JPanel makeVBox(Component... components) {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		for (Component c : components) {
			if (c != null)
				panel.add(c);
		}
		return panel;
	}

	//-----------------------------------------------------------------------------------
	protected void setFieldSize(JTextField field) {
		BDRC_LoginPanel.setSizes(new Dimension(320, 40), field);
		int padding = 10;
		field.setBorder(BorderFactory.createEmptyBorder(padding,
				padding, padding, padding));
		field.setFont(BDRC_BrowserUtility.SansSerif14);
	}

	// broad usefulness
	//-----------------------------------------------------------------------------------
	public static void setSizes(Dimension dim, Component... components) {
		for (Component c : components) {
			// Stops at the first null and leaves any later components unsized; every caller here
			// passes one component.
			if (c == null)
				return;// assume all are null or none are
			c.setSize(dim);
			c.setMaximumSize(dim);
			c.setMinimumSize(dim);
			c.setPreferredSize(dim);
		}
	}

	//-----------------------------------------------------------------------------------
	protected Component makeLink(String html) {
		// A non-editable HTML pane turns anchors into clickable links whose events reach this
		// panel.
		JEditorPane linkPane = new JEditorPane("text/html", html);

		linkPane.putClientProperty("JEditorPane.honorDisplayProperties",
				Boolean.TRUE);
		linkPane.setFont(BDRC_BrowserUtility.SansSerif12);
		linkPane.addHyperlinkListener(this);
		linkPane.setEditable(false);
		linkPane.setOpaque(false);

		return linkPane;
	}

	// do not save--reuse as needed	

	//-----------------------------------------------------------------------------------
	private String getPassword() {
		// Turns the field's char array into a String for the auth call.
		return new String(passwordField.getPassword());
	}

	//======================================================================================
	// ActionListeners
	//======================================================================================

	//-----------------------------------------------------------------------------------
	protected void attachListeners() {

		// create the listener
		submitButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// A new auth utility is made for each click and writes its results into the shared
				// auth info.
				BDRC_AuthUtility authUtil = new BDRC_AuthUtility(authInfo);
				// error code 400 means incorrect login info
				boolean ok = authUtil.submitLoginRequestToFlowJoPortal(
						usernameField.getText(), getPassword());
				String msg = " ";

				if (!ok) {

					// show message
					boolean isBadRequest = "400".equals(authInfo
							.getCloudErrorCode());
					msg = isBadRequest ? "Sign In Failed: incorrect email or password."
							: authInfo.getUserMessage();
					if ((msg == null) || msg.isEmpty()) {
						msg = authInfo.getCloudErrorMessage();
					}
					if ((msg == null) || msg.isEmpty()) {
						msg = authInfo.getCloudErrorCode();
					}
					if ((msg == null) || msg.isEmpty()) {
						msg = " ";
					}

					// When the code marks a disconnected network, a non-empty dialog-state
					// network-down text replaces the message; that text may already be HTML.
					if (BDRC_Response
							.isNetworkDisconnectedError(authInfo
									.getCloudErrorCode())) {
						String msg2 = getNetworkDownMessage();
						msg = msg2.isEmpty() ? msg : msg2; // text is HTML
					}
					// Plain non-blank text is wrapped in a red, centred font tag; text starting
					// with "<html>" and the blank fallback are left as they are.
					if (!msg.trim().isEmpty() && !msg.startsWith("<html>")) {
						msg = "<html><font " + errorCSS + "> " + msg
								+ "</font></html>";
					}
				} else {
					// A success clears errors left over from earlier failed attempts.
					authInfo.resetCloudErrorsAndUserMessages(); // reset any
																// errors
					msg = "Login successful";
				}

				messagePanel.setText(msg);
				// The token from the utility is stored whether or not the login succeeded.
				authInfo.setJWT(authUtil.getJWT());

				if (browser != null) {
					// Notified last, after the message and token are in place, so the receiver
					// sees the final state.
					browser.doLogin(ok);
				}
			}

		});

		cancelButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (browser != null) {
					browser.loginCancelled();
				}
			}

		});
		
		// The key listener calls submitButton.doClick, so the button listeners are attached first.
		attachKeyListener();
		
	}

	//-----------------------------------------------------------------------------------
	protected void updateMessage() {

		// Only a network-down error changes the message; in every other case the current text
		// stays.
		if (authInfo instanceof BDRC_BrowserAuthInfo) {
			// network error
			if (authInfo.isNetworkDownError()) {
				String msg = getNetworkDownMessage();
				// With no dialog-state message, the user message, if any, is shown instead.
				msg = (msg.isEmpty() && authInfo.getUserMessage() != null) ?authInfo.getUserMessage() : msg; 
				// Applies the same wrapping rule as the submit handler: plain text becomes red and
				// centred, while HTML and blank text stay as they are.
				if (!msg.trim().isEmpty() && !msg.startsWith("<html>")) {
					msg = "<html><font " + errorCSS + "> " + msg
							+ "</font></html>";
				}
				messagePanel.setText(msg); // text is HTML
			}

		}

	}
	//-----------------------------------------------------------------------------------
	private String getNetworkDownMessage() {
		//get it from the dialogState in the FileBrowser       
		if (browser instanceof BDRC_FileBrowserWithLoginInterface) {
			BDRC_FileBrowserWithLoginInterface b = (BDRC_FileBrowserWithLoginInterface) browser;
			
			// Null and empty both become "", so callers can test with isEmpty alone.
			String msg2 = b.getDialogState().getNetworkDownMessage();
			if ((msg2==null) || msg2.isEmpty()) {
				return "";
			}
			return msg2;			
		}
		return "";
	}
	//-----------------------------------------------------------------------------------
	protected void attachKeyListener() {

		KeyListener kl = new KeyListener() {

			public void keyPressed(KeyEvent e) {
				// Enter submits only when both fields are non-empty. It goes through doClick, so
				// it runs exactly the Sign In handler.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {

					boolean canEnter = (passwordField.getPassword().length > 0)
							&& !usernameField.getText().isEmpty();

					if (canEnter) {
						submitButton.doClick();
					} 
				}
			}

			public void keyReleased(KeyEvent e) {

			}

			public void keyTyped(KeyEvent e) {

			}
		};

		// Added to the panel and to both fields, so Enter works wherever the focus is.
		this.addKeyListener(kl);
		usernameField.addKeyListener(kl);
		passwordField.addKeyListener(kl);

	}

	//-----------------------------------------------------------------------------------
	public void hyperlinkUpdate(HyperlinkEvent e) {
		// Only clicks (ACTIVATED) open anything; hover events are ignored. The raw href text is
		// taken as the URI.
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			String theURL = e.getDescription();
			try {
				// links are web addresses, so open them in the browser
				Desktop.getDesktop().browse(new URI(theURL));
			} catch (IOException | URISyntaxException e1) {
				// A bad URI or a failed browser launch is only printed, and the form stays as it
				// is.
				e1.printStackTrace();
			}
		}

	}

}

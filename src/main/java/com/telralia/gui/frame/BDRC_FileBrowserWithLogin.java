package com.telralia.gui.frame;

import com.telralia.BDRC_API;
import com.telralia.BDRC_DialogState;
import com.telralia.BDRC_State;
import com.telralia.CloudAuthInfoInterface;
import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.gui.BDRC_BrowserUtility;
import com.telralia.gui.BDRC_FileBrowserWithLoginInterface;
import com.telralia.gui.BDRC_ObjectFilter;
import com.telralia.gui.panel.BDRC_LoginPanel;
import com.telralia.model.AbstractBDRC_Object;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Box;
import javax.swing.SwingUtilities;

/**
 * A BDRC_FileBrowser that adds a login panel if the user isn't logged in
 * See BDRC_FileBrowserWithLoginInterface for descriptions of the interface functions
 */
public class BDRC_FileBrowserWithLogin extends BDRC_FileBrowser  implements BDRC_FileBrowserWithLoginInterface {
	private BDRC_LoginPanel loginPanel;
	private BDRC_BrowserAuthInfo authInfo;
	private Box parentPanel;  // the top level panel
	
	/*
	 * A small UI to test the file browser functionality
	 */
	public static void main(String[] args) {
		// Swing components are built on the event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				BDRC_DialogState dialogState = BDRC_DialogState.makeBrowserDialogState("Browse BD Research Cloud");
				BDRC_ObjectFilter filter = new BDRC_ObjectFilter() {
					@Override
					public boolean accept(AbstractBDRC_Object file) {
						return dialogState.canSelect(file);
					}
				};
				BDRC_State bdrcState = new BDRC_State();
				BDRC_BrowserAuthInfo browserInfo = new BDRC_BrowserAuthInfo();
				final BDRC_FileBrowser browser;
				browser = new BDRC_FileBrowserWithLogin(browserInfo, bdrcState, dialogState, filter); 

				browser.addWindowListener(new WindowAdapter() {
					@Override
					public void windowClosing(WindowEvent e) {
						// Closing the test window ends the whole JVM.
						System.exit(0);
					}
				});
				browser.setVisible(true);
			}
		});
	}

	/**
	 * Create a new BDRC_FileBrowser.  Call this on the UI thread of your app.  There should
	 * only be one BDRC_State object for a given App.
	 * @param browserInfo populated with user info such as login token
	 * @param state the persistent app state
	 * @param dState the dialog state
	 * @param filter -- used to disable certain display entries
	 */
	public BDRC_FileBrowserWithLogin(BDRC_BrowserAuthInfo browserInfo, BDRC_State state, BDRC_DialogState dState, BDRC_ObjectFilter filter) {
		super(browserInfo, state, dState, filter);
		
	}

	@Override
	protected void initAPI(CloudAuthInfoInterface browserInfo, BDRC_State state, BDRC_DialogState dState, BDRC_ObjectFilter filter) {
		super.initAPI(browserInfo, state, dState, filter);
		// The cast requires callers to pass a BDRC_BrowserAuthInfo; the public constructor's
		// parameter type guarantees this. authInfo is set here because initGUI, which runs later,
		// reads it.
		authInfo = (BDRC_BrowserAuthInfo) browserInfo;
	}
	
	@Override
	protected void initGUI() {
		super.initGUI();
		// loginPanel must exist before makeVBox stacks it above browsingPanel, which
		// super.initGUI() has already created.
		loginPanel = new BDRC_LoginPanel(authInfo, this);
		// A null or empty JWT counts as logged out, so only the login panel shows until
		// doLogin(true) swaps the two panels.
		boolean isAuthed = authInfo.getJWT() != null && !authInfo.getJWT().isEmpty();
		browsingPanel.setVisible(isAuthed);
		loginPanel.setVisible(!isAuthed);
		parentPanel = BDRC_BrowserUtility.makeVBox(loginPanel, browsingPanel);
	}
	
	@Override
	protected void finishGUI() {
		// Only parentPanel is added, since it already holds both the login and browsing panels.
		addComponentsToGUI(parentPanel);
		browsingPanel.updateSelections();   // Now the list entries are ready to view
		// And set the BDRC icon
		setIconImage(BDRC_BrowserUtility.iconToImage(BDRC_BrowserUtility.getBDRCIcon()));
	}
	
	/**
	 * Called when the login panel is done.  On success, the browsing panel replaces the login panel.
	 * The BDRC_LoginPanel is responsible for getting username,password from user, and getting back a JWT
	 * @param success whether the login succeeded
	 */
	public void doLogin(boolean success) {
		if (success) {
			// Send the login request to the BDRC web URL
			BDRC_API api = new BDRC_API(authInfo, bdrcState);
			String url = authInfo.getBDRC_Web_URL();
			BDRC_API.RequestTypes type = BDRC_API.RequestTypes.login;
			api.executeGet(type, url);
			// The panels swap only after executeGet returns, so a slow login request delays the
			// switch.
			browsingPanel.setVisible(true);
			loginPanel.setVisible(false);
			// Now update the GUI
			bdrcState.fetchUserOrganizations(authInfo);
			browsingPanel.updateGUI();
			browsingPanel.updateSelections();
			
			repaint();
			
		} 
	}
	
	@Override
	public void loginCancelled() {
		// Nothing to do for this test
	}

}

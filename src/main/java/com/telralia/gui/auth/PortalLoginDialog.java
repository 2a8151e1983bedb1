/*
 * Modal, always-on-top dialog that hosts a BDRC_LoginPanel and also serves as that panel's
 * callback, so the panel reports results through doLogin and loginCancelled. The panel and
 * getAuthInfo share one authInfo instance.
 */
package com.telralia.gui.auth;

import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.gui.BDRC_BrowserUtility;
import com.telralia.gui.BDRC_LoginInterface;
import com.telralia.gui.panel.BDRC_LoginPanel;

import javax.swing.JDialog;

public class PortalLoginDialog extends JDialog implements BDRC_LoginInterface{

	private BDRC_BrowserAuthInfo authInfo = new BDRC_BrowserAuthInfo();
	/**
	 * Depends on authInfo being set first, which holds because field initializers run in textual
	 * order.
	 */
	private BDRC_LoginPanel loginPanel = new BDRC_LoginPanel(authInfo, this);
	
	public PortalLoginDialog(){
		
		add(loginPanel);
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setSize(640, 390);
		setTitle("Enter FlowJo Portal Credentials");
		setLocationByPlatform(true);
		setModal(true);
		setAlwaysOnTop(true);
		setIconImage(BDRC_BrowserUtility.iconToImage(BDRC_BrowserUtility.getBDRCIcon()));
	}
	
	 public BDRC_BrowserAuthInfo getAuthInfo(){	return authInfo;	}
	
	
	/**
	 * Standalone entry point that just opens the dialog.
	 */
	public static void main(String[] args) {

		PortalLoginDialog dialog = new PortalLoginDialog();
		dialog.setVisible(true);
	}

	@Override
	public void loginCancelled() {
		// Cancelling ends the whole JVM, not only this dialog.
		System.exit(0);
	}

	@Override
	public void doLogin(boolean success) {
		
		// Only prints the outcome to standard output and leaves the dialog unchanged.
		if(success)
			System.out.println("Login was successful");
		else
			System.out.println("Login was not successful");
	}

}

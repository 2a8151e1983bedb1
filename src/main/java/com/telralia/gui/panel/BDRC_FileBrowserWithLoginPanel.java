/*
 * Builds a vertically stacked Swing panel that shows either a login form or a file browser,
 * depending on whether a non-empty JWT can be found. The host interface is wrapped twice. An
 * anonymous auth info takes most of its settings from the host's auth info and writes JWT, error
 * and timeout changes both locally and to the host. An anonymous browser interface forwards calls
 * to the host, but it returns the wrapped auth info and, when a login succeeds, runs extra steps.
 * Both child panels receive the wrapper, so their auth lookups go through the wrapped auth info
 * instead of reaching the host directly.
 */
package com.telralia.gui.panel;

import com.telralia.BDRC_API;
import com.telralia.BDRC_DialogState;
import com.telralia.BDRC_HttpResult;
import com.telralia.BDRC_State;
import com.telralia.CloudAuthInfoInterface;
import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.gui.BDRC_FileBrowserWithLoginInterface;
import com.telralia.gui.BDRC_ObjectFilter;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_File;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.json.JSONObject;

/**
 * Panel containing BDRC API login and file browser GUI elements.
 *
 */
public class BDRC_FileBrowserWithLoginPanel extends JPanel {

	/**
	 * Shown only while no JWT is available; the two panels are kept in opposite visibility states.
	 */
	protected BDRC_LoginPanel 			loginPanel;
	
	/**
	 * Shown only while a non-empty JWT is available.
	 */
	protected BDRC_FileBrowserPanel 	browsingPanel;
	
	/**
	 * The host interface, which receives every callback the wrapper forwards.
	 */
	protected BDRC_FileBrowserWithLoginInterface 	browserInterface;
	
	/**
	 * The wrapped auth info built by getBDRC_BrowserAuthInfo; it is also what the wrapper's
	 * getAuthInfo returns.
	 */
	protected BDRC_BrowserAuthInfo 		authInfo;
	
	/**
	 * Create a <code>BDRC_FileBrowserWithLoginPanel</code> attached to the given Browser interface.
	 * @param browser - interface for this objects attribute/method requirements
	 */
    public BDRC_FileBrowserWithLoginPanel(BDRC_FileBrowserWithLoginInterface browser) {
        // Y_AXIS stacking puts the login panel above the browsing panel, in the order they are
        // added below.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        this.browserInterface = browser;
        
        // Set up the authInfo for the login panels as an interface to this context's authInfo
        this.authInfo = getBDRC_BrowserAuthInfo();
        
        CloudAuthInfoInterface bAuthInfo = this.browserInterface.getAuthInfo();
        if (bAuthInfo instanceof BDRC_BrowserAuthInfo) {
        		// copy the cloud error info from the browser's BDRC_BrowserAuthInfo
        	BDRC_BrowserAuthInfo browserAuthInfo = (BDRC_BrowserAuthInfo) bAuthInfo;
        	// Copies only the host's cloud error state, and only when the host's auth info is a
        	// BDRC_BrowserAuthInfo.
        	this.authInfo.setCloudErrorInfo(browserAuthInfo);
        }
        // First create the BDRC_FileBrowserInterface to encapsulate this authInfo
        BDRC_FileBrowserWithLoginInterface wrapper = getBDRC_FileBrowserWithLoginInterface();
        
        // Now create the panels
        this.browsingPanel = new BDRC_FileBrowserPanel(wrapper);
        // The login panel gets the wrapped auth info directly, plus the wrapper for its callbacks.
        this.loginPanel = new BDRC_LoginPanel(this.authInfo, wrapper);
        
        // Runs before any subclass constructor body, so an override of this method sees its own
        // fields still unset.
        setPanelVisibilities();
        
        add(this.loginPanel);
    	add(this.browsingPanel);

    }
    
    /**
     * Sets visibility of loginPanel and browsingPanel depending on whether a JWT is available.
     */
    public void setPanelVisibilities() {
        // An empty JWT counts as not logged in. getJWT can fall back to the host's JWT or the
        // static BDRC_API token.
        boolean isAuthed = this.authInfo.getJWT() != null && !this.authInfo.getJWT().isEmpty();
    	this.browsingPanel.setVisible(isAuthed);
    	this.loginPanel.setVisible(!isAuthed);

    }

    private BDRC_BrowserAuthInfo getBDRC_BrowserAuthInfo() {
    	return new BDRC_BrowserAuthInfo() {
    		
    		/**
    		 * Get the bdrc_token, falling back to the browser's JWT and then to the BDRC_API token.
    		 * @return String bdrc_token
    		 */
    		@Override
    		public String getJWT() {
    			// A non-empty cached value wins over every fallback.
    			if (!jwt.isEmpty()) {
    				return jwt;
    			}
    			String browserJwt = browserInterface.getAuthInfo().getJWT();
    			// Only a non-empty host JWT is cached, so later calls with an empty host JWT keep
    			// checking the fallbacks.
    			if (browserJwt != null && !browserJwt.isEmpty()) {
    				// cache the browser's JWT in this authInfo
    				jwt = browserJwt;
    				return browserJwt;
    			}
    			// The static API token is returned without being cached. If there is no token at
    			// all, the result is an empty string, never null.
    			return BDRC_API.hasBDRCToken() ? BDRC_API.getBDRC_Token() : "";
    		}
    		
    		/**
    		 * Set the bdrc_token used to authenticate to the backing BDRC API server
    		 */
    		@Override
    		public void setJWT(String newJwt) {
    			// Stores the JWT locally and, when the host's auth info is a BDRC_BrowserAuthInfo,
    			// also there, so both stay in step.
    			super.setJWT(newJwt);
    			if (browserInterface.getAuthInfo() instanceof BDRC_BrowserAuthInfo) {
    				((BDRC_BrowserAuthInfo) browserInterface.getAuthInfo()).setJWT(newJwt);
    			}
    		}
    		
    		// Read-only settings and connections come from the host's auth info instead of from
    		// local fields.
    		@Override
    		public int getConnectionTimeout() {
    			return browserInterface.getAuthInfo().getConnectionTimeout();
    		}
    		
    		@Override
    		public void requestExecuted(JSONObject requestObj, String response, long ms) {
    			browserInterface.getAuthInfo().requestExecuted(requestObj, response, ms);
    		}
    		
    		@Override
    		public HttpURLConnection getConnection(URL url) throws IOException {
    			return browserInterface.getAuthInfo().getConnection(url);
    		}
    		
    		@Override
    		public void resetCloudErrorsAndUserMessages() {
    			// Resets and error updates are applied to both this object and the host's auth
    			// info.
    			super.resetCloudErrorsAndUserMessages();
    			browserInterface.getAuthInfo().resetCloudErrorsAndUserMessages();
    		}
    		
    		@Override
    		public void setCloudErrorInfo(String errorCode, String errorMessage,
    									  String errorURL, String userMsg) {
    			super.setCloudErrorInfo(errorCode, errorMessage, errorURL, userMsg);
    			browserInterface.getAuthInfo().setCloudErrorInfo(errorCode, errorMessage, errorURL, userMsg);
    		}

    		@Override
    		public boolean canConnectToCloud() {
    			return browserInterface.getAuthInfo().canConnectToCloud();
    		}
    		
    		@Override
    		public boolean openLoginDialog() {
    			// Always reports true and opens nothing itself.
    			return true;
    		}
    		
    		@Override
    		public void setConnectionTimeout(int newTimeout) {
    			// Timeout writes go to both objects, but reads go to the host's value only.
    			super.setConnectionTimeout(newTimeout);
    			browserInterface.getAuthInfo().setConnectionTimeout(newTimeout);
    		}
    		
    		@Override
    		public int getMaxNumRetries() {
    			return browserInterface.getAuthInfo().getMaxNumRetries();
    		}
    		
    		@Override
    		public File getLocalDownloadFile(BDRC_File obj) {
    			return browserInterface.getAuthInfo().getLocalDownloadFile(obj);
    		}
    		
    		@Override
    		public String getBDRC_Web_URL() {
    			return browserInterface.getAuthInfo().getBDRC_Web_URL();
    		}
    		
    		@Override
    		public String getBDRC_API_URL() {
    			return browserInterface.getAuthInfo().getBDRC_API_URL();
    		}
    	};
    }
    
    private BDRC_FileBrowserWithLoginInterface getBDRC_FileBrowserWithLoginInterface() {
    	return new BDRC_FileBrowserWithLoginInterface() {
    		
    		@Override
    		public BDRC_DialogState getDialogState() {
    			return browserInterface.getDialogState();
    		}
    		
    		@Override
    		public BDRC_State getBDRC_State() {
    			return browserInterface.getBDRC_State();
    		}
    		
    		@Override
    		public BDRC_ObjectFilter getObjectFilter() {
    			return browserInterface.getObjectFilter();
    		}
    		
    		@Override
    		public String getDefaultFileName() {
    			return browserInterface.getDefaultFileName();
    		}

    		@Override
    		public CloudAuthInfoInterface getAuthInfo() {
    			// Returns the wrapped auth info, not the host's, so the child panels see the local
    			// JWT cache and fallbacks.
    			return authInfo;
    		}
    		
    		@Override
    		public void doAdd(List<AbstractBDRC_Object> objects) {
    			browserInterface.doAdd(objects);
    		}
    		
    		@Override
    		public void doOpen(AbstractBDRC_Object obj) {
    			browserInterface.doOpen(obj);
    		}
    		
    		@Override
    		public void doSave(AbstractBDRC_Object obj, String saveName) {
    			browserInterface.doSave(obj, saveName);
    		}
    		
    		@Override
    		public void doSelection(List<AbstractBDRC_Object> objects) {
    			browserInterface.doSelection(objects);
    		}
    		
    		@Override
    		public void doCancel() {
    			browserInterface.doCancel();
    		}
    		
    		/**
    		 * Executes a login call against the BDRC API in order to obtain a new bdrc_token, then
    		 * calls the same in the host dialog interface afterwards.
    		 */
    		@Override
    		public void doLogin(boolean success) {
    			
    			if (success) {
    				// The API is built from the host's auth info, while the URL comes from the
    				// wrapped auth info.
    				BDRC_API api = new BDRC_API(browserInterface.getAuthInfo(), browserInterface.getBDRC_State());
    				// the login request goes to the web URL of this panel's authInfo
    				String url = authInfo.getBDRC_Web_URL();
    				BDRC_HttpResult result = api.executeGet(BDRC_API.RequestTypes.login, url);
    				// The static token is cleared after the login request. Because of this, the
    				// check below rests on the host's JWT and not on the BDRC_API fallback.
    				BDRC_API.unsetBDRCToken();
    		    	String jwt = browserInterface.getAuthInfo().getJWT();
    		        // Same rule as setPanelVisibilities, but it reads the host's JWT. For example,
    		        // an empty host JWT keeps the login panel shown and refreshes its message.
    		        boolean isAuthed = jwt != null && !jwt.isEmpty();
    		    	browsingPanel.setVisible(isAuthed);
    		    	loginPanel.setVisible(!isAuthed);
    		    	if (isAuthed) {
        		        // Organizations are fetched before the browser GUI is refreshed, so
        		        // updateGUI and updateSelections run after the fetch.
        		        result = browserInterface.getBDRC_State().fetchUserOrganizations(authInfo);
    		        	// now update the gui
    		        	browsingPanel.updateGUI();
    		        	browsingPanel.updateSelections();
    		    	} else {
    		    		loginPanel.updateMessage();
    		    	}
    		    	repaint();
    			}
    			// The host is notified on both success and failure, and only after the local
    			// panels have been updated.
    			browserInterface.doLogin(success);
    		}
    		
    		@Override
    		public void loginCancelled() {
    			browserInterface.loginCancelled();
    		}
    		
    	};
    	
    }
    
    /**
     * Delegates to <code>BDRC_FileBrowserPanel.updateSelections()</code>.
     */
    public void updateSelections() {
    	this.browsingPanel.updateSelections();
    }
	
    /**
     * Delegates to <code>BDRC_FileBrowserPanel.adjust()</code>.
     */
    public void updateButtons() {
    	// Refreshes the browsing panel's buttons through its adjust method.
    	this.browsingPanel.adjust();
    }
}

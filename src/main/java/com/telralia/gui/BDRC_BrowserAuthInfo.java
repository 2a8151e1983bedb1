/*
 * Holds connection settings and the latest cloud error for a browser client, and tests whether the
 * cloud web address can be reached. setCloudErrorInfo stores errors, and its user messages pile up
 * as one string joined by "<br>" until resetCloudErrorsAndUserMessages clears them. While
 * checkConnectionSoft is true, canConnectToCloud reuses a cached result kept in static fields that
 * every instance shares; otherwise it probes on each call. An error code that counts as
 * network-disconnected clears that cached result. Download files are placed by bare file name, in
 * downloadFolder when one is set.
 */
package com.telralia.gui;

import com.telralia.BDRC_API;
import com.telralia.CloudAuthInfoInterface;
import com.telralia.comms.BDRC_Response;
import com.telralia.gui.auth.BDRC_AuthUtility;
import com.telralia.model.BDRC_File;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public class BDRC_BrowserAuthInfo implements CloudAuthInfoInterface {
	/**
	 * This token is only stored and returned here; nothing else in this class reads it.
	 */
	protected String jwt = "";

	public String getJWT() {
		return jwt;
	}

	public void setJWT(String jwt) {
		this.jwt = jwt;
	}

	/**
	 * When null, getLocalDownloadFile returns a relative path, which resolves against the process
	 * working directory.
	 */
	protected File downloadFolder = null;

	protected String cloudErrorCode = "";
	/**
	 * Unlike the code and the user message, these two start as null and only become "" after a
	 * reset.
	 */
	protected String cloudErrorMessage;
	protected String cloudErrorURL;
	protected String userMessage = "";

	public String getCloudErrorCode() {
		return cloudErrorCode;
	}

	public String getCloudErrorMessage() {
		return cloudErrorMessage;
	}

	public String getCloudErrorURL() {
		return cloudErrorURL;
	}

	public String getUserMessage() {
		return userMessage;
	}

	/**
	 * Null messages, and messages already present as a substring, are ignored. For example, ""
	 * plus "A" gives "A", then "B" gives "A<br>B", and a second "A" leaves it unchanged.
	 */
	public void appendToUserMessage(String message) {
		if (message == null || userMessage.contains(message))
			return;
		if (userMessage.length() > 0)
			userMessage += "<br>";
		userMessage += message;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	@Override
	public void requestExecuted(JSONObject requestObj, String response, long mS) {
	}

	@Override
	public HttpURLConnection getConnection(URL url) throws IOException {
		URLConnection urlConn = url.openConnection();
		urlConn.setRequestProperty("User-Agent", "BDRC_Browser 1.0");
		// The cast requires an http or https URL; any other scheme throws ClassCastException here.
		return (HttpURLConnection) urlConn;
	}

	@Override
	public void resetCloudErrorsAndUserMessages() {
		cloudErrorCode = "";
		cloudErrorMessage = "";
		cloudErrorURL = "";
		userMessage = "";
	}

	@Override
	public void setCloudErrorInfo(String errorCode, String errorMessage, String errorURL, String userMsg) {
		cloudErrorCode = errorCode;
		cloudErrorMessage = errorMessage;
		cloudErrorURL = errorURL;
		appendToUserMessage(userMsg);
		// Updates the static cache shared by all instances, so the next interval check probes
		// again instead of reusing an earlier success.
		if (BDRC_Response.isNetworkDisconnectedError(cloudErrorCode)) {
			lastCanConnectToCloud = false;
		}
	}

	/**
	 * Replaces the user message instead of appending to it, and leaves the connectivity cache
	 * untouched.
	 */
	public void setCloudErrorInfo(BDRC_BrowserAuthInfo authInfo) {
		cloudErrorCode = authInfo.cloudErrorCode;
		cloudErrorMessage = authInfo.cloudErrorMessage;
		cloudErrorURL = authInfo.cloudErrorURL;
		userMessage = authInfo.userMessage;
	}

	public static boolean checkConnectionSoft = true;

	@Override
	public boolean canConnectToCloud() {
		// The flag is static, so switching it changes the behaviour of every instance.
		return checkConnectionSoft ? canConnectToCloudInterval() : _canConnectToCloud();
	}

	/**
	 * Returns true only when connect() succeeds. Failures record error info, except a handshake
	 * failure where no trust manager gets installed, which returns false silently.
	 */
	protected boolean _canConnectToCloud() {
		boolean result = false;
		String urlstring = getBDRC_Web_URL();
		URLConnection urlConn = null;
		URL url = null;
		try {
			url = new URL(urlstring);
			urlConn = getConnection(url);
			urlConn.connect();
			result = true;
		} catch (SSLHandshakeException e) {
			if (BDRC_AuthUtility.installSSLTrustManager())
				return _canConnectToCloud();
		} catch (UnknownHostException | SocketException e) {
			setCloudErrorInfo("997", e.getMessage(), urlstring, "The URL for the server is no longer valid (Unknown Host).");
		} catch (Exception e) {
			setCloudErrorInfo("760", e.getMessage(), urlstring, e.getMessage());
			System.out.println(e.getMessage());
		}
		return result;
	}

	private static long lastCanConnectTime = -1;
	private static boolean lastCanConnectToCloud = false;
	/**
	 * 3 × 60000 = 180000 ms, so a success is trusted for three minutes.
	 */
	private static long canConnectDelta = 3 * 60000;

	// A successful check is reused until canConnectDelta ms have passed; a failed one is always retried.
	public boolean canConnectToCloudInterval() {
		boolean doConnection = true;
		if (lastCanConnectToCloud) {
			long delta = System.currentTimeMillis() - lastCanConnectTime;
			doConnection = delta > canConnectDelta;
		} 
		if (doConnection) {
			// The time is stamped before the probe, so the window counts from the start of the
			// attempt rather than its end.
			lastCanConnectTime = System.currentTimeMillis();
			lastCanConnectToCloud = _canConnectToCloud();
		}
		return lastCanConnectToCloud;
	}

	@Override
	public boolean openLoginDialog() {
		return false;
	}

	protected int connectionTimeout = 30000;

	@Override
	public void setConnectionTimeout(int newTimeout) {
		this.connectionTimeout = newTimeout;
	}

	@Override
	public int getMaxNumRetries() {
		return 3;
	}

	@Override
	public File getLocalDownloadFile(BDRC_File obj) {
		// Strips any directory part, so "a/b/c.fcs" becomes "c.fcs", placed in downloadFolder or
		// in the working directory.
		String name = new File(obj.getName()).getName();
		return downloadFolder == null ? new File(name) : new File(downloadFolder, name);
	}

	@Override
	public String getBDRC_Web_URL() {
		return BDRC_API.getDefaultBDRC_Web_URL();
	}

	@Override
	public String getBDRC_API_URL() {
		return BDRC_API.getDefaultBDRC_API_URL();
	}

	public void setDownloadFolder(File downloadFolder) {
		this.downloadFolder = downloadFolder;
	}

	public boolean isNetworkDownError() {
		return BDRC_Response.isNetworkDisconnectedError(cloudErrorCode);
	}

}

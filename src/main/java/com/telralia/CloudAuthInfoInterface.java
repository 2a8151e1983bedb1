package com.telralia;

import com.telralia.model.BDRC_File;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public interface CloudAuthInfoInterface {
	/**
	 * Token attached to API requests.
	 */
	public String getJWT();

	public boolean openLoginDialog();
	
	public String getBDRC_Web_URL();

	public String getBDRC_API_URL();
	
	/**
	 * Opens the connection used for each request URL, letting the implementation add
	 * authentication and settings.
	 */
	public HttpURLConnection getConnection(URL url) throws IOException;

	public boolean canConnectToCloud();
	
	public int getConnectionTimeout();

	public int getMaxNumRetries();

	public File getLocalDownloadFile(BDRC_File bdrcFile);
	
	public void setConnectionTimeout(int value);
	
	public void setCloudErrorInfo(String errorCode, 
								  String errorMessage, 
								  String errorURL, 
								  String userMsg);

	public void resetCloudErrorsAndUserMessages();

	/**
	 * Reports each completed request with its JSON request (type and URL), the response text and
	 * the elapsed time in milliseconds.
	 */
	public void requestExecuted(JSONObject requestObj, String response, long millis);
}

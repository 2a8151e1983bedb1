/*
 * Turns an HTTPS response from the cloud service into a BDRC_HttpResult and records error codes
 * and user-facing messages on the shared CloudAuthInfoInterface. handleNetworkResponse is the main
 * entry point: codes above 400 go to handleError, which reads the error body as JSON, and the
 * other codes go to per-code handlers that parse bodies and call checkForCloudError.
 * handleLoginNetworkResponse is a narrower login path that acts only on 200 and 401. The
 * connection and reader are kept in fields, so handle206 reads from the connection passed to the
 * latest handleNetworkResponse call, and every call on one instance shares them.
 */
package com.telralia.comms;

import com.telralia.BDRC_API;
import com.telralia.BDRC_HttpResult;
import com.telralia.CloudAuthInfoInterface;
import com.telralia.util.BDRC_Utility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network Response Handler for BDRC CloudProxy API 
 * 
 */
public class BDRC_ResponseHandler {
	/**
	 * Receives every error code, message and user message; resetCloudErrorsAndUserMessages clears
	 * it before a new set of errors is recorded.
	 */
	private CloudAuthInfoInterface authInfo = null;	
	private BufferedReader in = null;
	private HttpsURLConnection con = null;
	/**
	 * Set only when a 401 carried an expired or invalid token; it keeps the outcome of the last
	 * re-login attempt until another such 401 overwrites it.
	 */
	private boolean expiredTokenReauthenticated = false;
	
	public BDRC_ResponseHandler(CloudAuthInfoInterface authInfo){
		this.authInfo = authInfo;
	}
	
	/**
	 * Only 200 and 401 change the result: 200 marks success, and 401 replaces the result with the
	 * one handleError builds from the error body. Any other code, or an IOException while reading
	 * the code, returns the fresh result unchanged.
	 */
	public BDRC_HttpResult handleLoginNetworkResponse(HttpsURLConnection con,
			BDRC_API api) {
		BDRC_HttpResult result = new BDRC_HttpResult(api.requestType);

		try {
			switch (con.getResponseCode()) {
			case 200:
				result.success = true;
				break;
			case 401:
				result = handleError(con, api);
				break;
			default:
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return result;
	}
	
	

	/**
	 * Reads the whole error stream, parses it as JSON and stores it as responseJSON, with its
	 * "message" as errorMessage. The cloud error state is then replaced with this code and
	 * message, and the request is logged through requestExecuted. Any exception, such as a body
	 * that is not JSON, is printed, and the result built so far is returned.
	 */
	@SuppressWarnings("resource")
	private BDRC_HttpResult handleError(HttpsURLConnection con, BDRC_API api) {
		BDRC_HttpResult result = new BDRC_HttpResult(api.requestType);

		try {

			int responseCode = con.getResponseCode();

			
			BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getErrorStream()));
			String inputLine;
			String serverResponse = "";

			while ((inputLine = in.readLine()) != null) {
				// Lines are joined with no separator, which JSON parsing does not need.
				serverResponse += inputLine;
			}
			in.close();
			
			JSONObject responseObj = new JSONObject(serverResponse);

			result.responseJSON = responseObj;

			result.errorMessage = responseObj.optString("message");
			
			
			
			
			// Reset first so that errors from an earlier response do not remain beside this one.
			authInfo.resetCloudErrorsAndUserMessages();
			
			authInfo.setCloudErrorInfo(Integer.toString(responseCode), result.errorMessage, null, null);
			
			JSONObject reqObj = new JSONObject();
			reqObj.put("type", "BDRC Error");
			reqObj.put("url", con.getURL());
			// Tabs from the pretty printer become single spaces before the response is logged.
			String response = BDRC_Utility.prettyprintJson(responseObj).replaceAll("\t", " ");
			authInfo.requestExecuted(reqObj, response, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public boolean expiredTokenReauthenticated(){
		return this.expiredTokenReauthenticated;
	}
	
	/**
	 * Stores the connection in a field first, because handle206 reads the body from that field.
	 * Codes above 400 return early through handleError, and the rest go on to the per-code switch.
	 */
	public BDRC_HttpResult handleNetworkResponse(HttpsURLConnection con, BDRC_API api) {
		this.con = con;
		String serverResponse = "";
		BDRC_HttpResult result = new BDRC_HttpResult(api.requestType);
		
		try {
					
			int code = con.getResponseCode();// Throws IOException
			result.responseCode = code;
			if (code > 400) {
				result = handleError(con, api);
				// On a 401 whose body marks the token as expired or invalid, the stored token is
				// cleared and a new BDRC_API built from the same state may open the login dialog;
				// its answer is kept for expiredTokenReauthenticated().
				if(code == 401 && result.isExpiredOrInvalidToken()){
					//Token expired or invalid
					//Unset token and reauthenticate
					BDRC_API.unsetBDRCToken();
					
					//Open the login dialog if needed
					expiredTokenReauthenticated = new BDRC_API(this.authInfo, api.getBDRC_State()).openLoginDialogIfNeeded();		
				}
				return result;
			}
				
			// Codes outside 200 to 300 have their error body read first. For example, 400 is not
			// above 400 but is outside this range, so its body lands in serverResponse for
			// handle400. A 204 is inside the range, so no body is read.
			if (code < 200 || code > 300) {
				try{
					in = new BufferedReader(
					       new InputStreamReader(con.getErrorStream()));
					
					serverResponse = BDRC_Utility.bufferedReaderToString(in);
					
					in.close();	       								
				}
				catch(Exception e){
					e.printStackTrace();
				}
			}

			switch (code) {
				case 200:// HttpURLConnection.HTTP_OK:// OK
					// handle200 returns true, so a 200 marks the result as successful.
					result.success = handle200();
					break;
				// These codes leave the result as it is.
				case 204:// No Content
				case 403:// Forbidden
					break;
				case 206:// HttpURLConnection.HTTP_PARTIAL://OK
					// Read the response, cloud errors are handled
					// inline with response body
					handle206(api);
					break;
				case 301:// HttpURLConnection.HTTP_MOVED_PERM:// Moved
					// Permanently
					handle301();
					break;
				case 400:// HttpURLConnection.HTTP_BAD_REQUEST://Bad Request
					// Read the response, cloud errors are handled inline
					// with response body
					handle400(serverResponse);
					break;
				case 401:// Unauthorized
					handle401(serverResponse);
					break;
				case 404:// HttpURLConnection.HTTP_NOT_FOUND:// "Not Found"
					handle404(serverResponse);
					break;
				case 500: // HttpURLConnection.HTTP_INTERNAL_ERROR:
					handle500(); 
					break;
				case 503: // HttpURLConnection.HTTP_UNAVAILABLE://Service
					// Unavailable
					handle503();
					break;
				default:
					// Codes with no case, such as 202, are only logged and leave the result
					// unchanged.
					System.out.println("CloudResponseHandler has recieved an unfamiliar error code: \n\t"
									+ con.getResponseCode());
			}
		} catch(IOException ioe){

			// If the response code cannot be read, the IOException message becomes errorMessage.
			result.errorMessage = ioe.getMessage();
			
			System.out.println("BDRC_ResponseHandler.handleNetworkResponse: "
							+ ioe.getMessage());

		} 
		
		return result;		
	}
	
	protected boolean handle200(){/*Not Yet Implemented*/ return true;}

	// 301
	// Redirects are not followed
	private void handle301() {
	}

	// 400
	// "Bad Request"
	private void handle400(String serverResponse) {

		// An empty body, as when reading the error stream failed, leaves the error state
		// untouched.
		if(null == serverResponse || serverResponse.isEmpty())
			return;
		
		// check for Cloud error inside BODY
		try {
			JSONObject responseObj = new JSONObject(serverResponse);
			
			checkForCloudError(responseObj);

			if(responseObj.has("message"))
			{
				System.out.println("Network 400 error (Bad Request) - Northwind Portal message: \n" + responseObj.getString("message"));
			}


			// This credentials message is added for every 400 body that parses, after any messages
			// that checkForCloudError added.
			appendToUserMessage("Your username and/or password is incorrect. Please check your credentials and try again.");

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	// "Unauthorized"
	private void handle401(String serverResponse) {
		
		try {
			// A body that is not JSON is printed and otherwise ignored.
			JSONObject responseObj = new JSONObject(serverResponse);

			checkForCloudError(responseObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	// 404
	// Not Found
	private void handle404(String serverResponse) {
		// Adds a fixed HTML message naming code 404 to the user messages; the body is not
		// inspected.
		appendToUserMessage("A remote resource could not be found. Try again, or contact <a href=\"http://northwind.example/support\" \" +linkCSS+ \">Northwind Tech Support</a> for assistance. (code 404)");
	}

	// 500
	// "Internal Server Error"
	private void handle500() {
		// Adds the same kind of fixed message, naming code 500, and logs a console line.
		String msg = "A remote resource could not be found. Try again, or contact <a href=\"http://northwind.example/support\" \" +linkCSS+ \">Northwind Tech Support</a> for assistance. (code 500)";
		appendToUserMessage(msg);
		System.out.println("Northwind Portal has had an internal error (500)");
	}

	// 503
	// Service Unavailable
	private void handle503() {
		// Adds the same kind of fixed message, naming code 503, and logs a console line.
		String msg = "A remote resource could not be found. Try again, or contact <a href=\"http://northwind.example/support\" \" +linkCSS+ \">Northwind Tech Support</a> for assistance. (code 503)";
		appendToUserMessage(msg);
		System.out.println("Northwind Portal Service is currently unavailable (503 Error)");
	}

	// 206 Partial Content
	// Response for Valid Login but Email not verified ( Bad case)
	private void handle206(BDRC_API api) {
		JSONObject response;
		try {
			// Reads the normal input stream of the connection stored by handleNetworkResponse,
			// because a 206 body carries its cloud errors inline.
			this.in = new BufferedReader(
					new InputStreamReader(con.getInputStream()));
			//Read the response
			String inputLineResponse = BDRC_Utility.bufferedReaderToString(in);
			in.close();

			response = new JSONObject(inputLineResponse);
			checkForCloudError(response);
			if (response.has("result")) {
				JSONObject responseObj = response.getJSONObject("result");

				// Check if the response has "emailVerificationStatus"
				if (responseObj.has("emailVerificationStatus")
						&& responseObj.has("valid")) {
					String emailVerificationStatus = responseObj.getString("emailVerificationStatus");
					boolean valid = responseObj.getBoolean("valid");
					// Check if emailVerificationStatus != TRUE
					if (valid && ("true".compareToIgnoreCase(emailVerificationStatus)) != 0) {
						String linkCSS = "style = \"color:#156777\"";
						String msg = "You have not verified the email address associated with your <a href=\""
								+ api.getBDRC_Web_URL()
								+ "\" "
								+ linkCSS
								+ "> account</a>.<br/>Please verify your email in order to login.";
						appendToUserMessage(msg);
					}

				}

			}
		} catch (JSONException | IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * checkForCloudError adds the too-many-attempts notice only when failedLoginCount is above
	 * this value, so a count of 4 adds it and 3 does not.
	 */
	private final int maxFailedLogins = 3;
	
	/** Check for cloud error. */
	private void checkForCloudError(JSONObject responseObj) {
		// Without an "error" key nothing is reset or recorded, so the "errors" and "userMessages"
		// arrays are read only from a body that also has "error".
		if (!responseObj.has("error")) return;
		authInfo.resetCloudErrorsAndUserMessages();						
		try {
			//Object for <error> , <errors> JSON element
			Object errorObj = responseObj.has("error") ? responseObj.get("error") : null;
			// An object error records one entry: the code defaults to 0, the message to empty, and
			// a missing or null url to empty.
			if(errorObj instanceof JSONObject){
				JSONObject errorJSONObj = ((JSONObject)errorObj);
				// The "Invalid Credentials" key adds the credentials message even when its value
				// is null; the failed-login count is read only from a non-null object.
				boolean invalidCredentials = errorJSONObj.has("Invalid Credentials");
				if (invalidCredentials) {
					appendToUserMessage("Your username and/or password is incorrect. Please check your credentials and try again.");
			
					if(!errorJSONObj.isNull("Invalid Credentials") &&  errorJSONObj.getJSONObject("Invalid Credentials").has("failedLoginCount")){
						int failedLoginCount = errorJSONObj.getJSONObject("Invalid Credentials").getInt("failedLoginCount");
						if(failedLoginCount > maxFailedLogins){
							appendToUserMessage(" You have too many failed login attempts.");
						}
					}
					
				}
				
				int code = errorJSONObj.has("code") ? errorJSONObj.getInt("code") : 0;
				String msg = errorJSONObj.has("message") ? errorJSONObj.getString("message") : "";
					
				String url = errorJSONObj.has("url") && !errorJSONObj.isNull("url") ? errorJSONObj.getString("url") : "";
					
				authInfo.setCloudErrorInfo(Integer.toString(code), msg, url, null);
				
			}
			else if(errorObj instanceof String){
				//<error>claim(s) failed</error>
				String msg = (String)errorObj;
				
				// For a string error, a top-level "message" replaces the string, and "statusCode"
				// supplies the code, which defaults to 0.
				if(responseObj.has("message"))
					msg = responseObj.getString("message");
				
				int code = responseObj.has("statusCode") ? responseObj.getInt("statusCode") : 0;	
				
				authInfo.setCloudErrorInfo(Integer.toString(code), msg,  null, null);
			}
			
			Object errorsArrayObj = responseObj.has("errors") ? responseObj.get("errors") : null;
			if(errorsArrayObj instanceof JSONArray){			
				JSONArray errorsArr = ((JSONArray)errorsArrayObj);
				// Each element becomes its own setCloudErrorInfo call, so a two-element array
				// records two entries. An element that is not an object throws JSONException,
				// which stops all remaining processing.
				for(int i = 0 ; i < errorsArr.length(); i++){
					JSONObject errObj = errorsArr.getJSONObject(i);
					String code = errObj.has("errorCode") ? errObj.getString("errorCode") : "";
					String msg = errObj.has("errorText") ? errObj.getString("errorText") : "";
					String url = errObj.has("url") && !errObj.isNull("url") ? errObj.getString("url") : "";
					authInfo.setCloudErrorInfo(code, msg, url, null);
				}
			}
			
			Object userMessagesObj = responseObj.has("userMessages") ? responseObj.get("userMessages") : null;
			if(userMessagesObj instanceof JSONArray){			
				JSONArray userMessagesArr = ((JSONArray)userMessagesObj);
				for(int i = 0 ; i < userMessagesArr.length(); i++){
					JSONObject errObj = userMessagesArr.getJSONObject(i);
					String code = errObj.has("userMessageCode") ? errObj.getString("userMessageCode") : "";
					String msg = errObj.has("userMessageText") ? errObj.getString("userMessageText") : "";
					String url = errObj.has("url") && !errObj.isNull("url") ? errObj.getString("url") : "";
					// User messages go in the fourth argument with no error message, as in
					// appendToUserMessage.
					authInfo.setCloudErrorInfo(code, null, url, msg);
				}
			}		
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records msg as a user message only, leaving the code, error message and url null.
	 */
	private void appendToUserMessage(String msg) {
		authInfo.setCloudErrorInfo(null, null,  null ,msg);
	}
}

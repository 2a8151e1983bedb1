/*
 * Talks to a cloud REST service to log in and out, list organizations, projects, workflows,
 * folders and files, download files through presigned URLs, upload files and delete server
 * objects. Each submit or update method first sets the instance field requestType, then builds a
 * URL on the base URL from the auth info and calls one of the private HTTPS senders. Those senders
 * read requestType to pick headers, response handling and logging, so it must be set before every
 * send. The bearer token sits in a static field shared by every instance and is filled lazily from
 * the auth info or from a login response. Results travel as BDRC_HttpResult objects and are handed
 * to a BDRC_JSONResponseParser built with this instance.
 */
package com.telralia;

import com.telralia.comms.BDRC_ChunkedUploader;
import com.telralia.comms.BDRC_DownloadMonitorInterface;
import com.telralia.comms.BDRC_JSONResponseParser;
import com.telralia.comms.BDRC_Response;
import com.telralia.comms.BDRC_ResponseHandler;
import com.telralia.comms.BDRC_UploadMonitorInterface;
import com.telralia.gui.BDRC_BrowserAuthInfo;
import com.telralia.gui.auth.BDRC_AuthUtility;
import com.telralia.model.AbstractBDRC_Object;
import com.telralia.model.BDRC_File;
import com.telralia.model.BDRC_FileFolderHolder;
import com.telralia.model.BDRC_Folder;
import com.telralia.model.BDRC_ImageFile;
import com.telralia.model.BDRC_Organization;
import com.telralia.model.BDRC_Project;
import com.telralia.model.BDRC_Workflow;
import com.telralia.model.SimpleBDRC_File;
import com.telralia.util.BDRC_UriUtil;
import com.telralia.util.BDRC_Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the main BD Research Cloud (BDRC) API class. It makes connections to
 * the BDRC API for the various functions of logging in, logging out, fetching
 * organizations, projects and files, and uploading and downloading files.
 */
public class BDRC_API implements BDRC_Downloader {

	/**
	 * When true, doDownload prints the downloading file name before reading and the byte total and
	 * chunk count after.
	 */
	public static boolean debug = false;

	public final static boolean simulateUploadDownload = false;

	/**
	 * Cache for getVersion; an empty value means the version resource has not yet been read
	 * successfully.
	 */
	private static String version = "";

	/**
	 * Fallback API base used by getDefaultBDRC_API_URL when the system property bdrc.api.url is
	 * not set.
	 */
	private final static String BDRC_API_BASE_URL = "https://api.bdresearchcloud.com";

	/**
	 * Fallback web address used by getDefaultBDRC_Web_URL when the system property bdrc.web.url is
	 * not set.
	 */
	private final static String BDRC_WEB_URL = "https://bdresearchcloud.com";

	/**
	 * Supplies the JWT, connections, timeouts, base URLs and local download paths, and receives
	 * error details and a log entry for each executed request.
	 */
	private CloudAuthInfoInterface authInfo;
	
	/**
	 * Prints the version, then the license text once for each argument containing "license", so an
	 * argument such as "--license" prints it.
	 */
	public static void main(String[] args) {
		System.out.println(BDRC_API.getVersion());
		for (String arg : args) {
			if (arg.contains("license")) {
				System.out.println(BDRC_API.getLicenseInfo());
			}
		}
	}

	/**
	 * Fetch and return the BDRC API version as a <tt>String</tt>.
	 * 
	 * @return the version as a String, or "Unknown" if it cannot be read
	 */
	public static String getVersion() {
		// Only the first successful read touches the class path; later calls return the cached
		// value.
		if (BDRC_API.version.isEmpty()) {
			BufferedReader buffer = null;
			try {
				InputStream versionStream = BDRC_API.class.getClassLoader()
						.getResourceAsStream("bdrcVersion.txt");
				// A missing resource returns "Unknown" without caching it, so the next call looks
				// for the resource again.
				if (versionStream == null) {
					return "Unknown";
				}
				buffer = new BufferedReader(new InputStreamReader(versionStream));
				String line = buffer.readLine();
				// An empty or absent first line is cached as "Unknown", so the resource is not
				// read again.
				if (line == null || line.isEmpty()) {
					line = "Unknown";
				}
				BDRC_API.version = line;
			} catch (Exception e) {
				// After a read failure the field stays empty, so this call returns an empty string
				// and the next call retries.
				System.out.println("Did not read BDRC_API version");
			} finally {
				try {
					if (buffer != null) {
						buffer.close();
					}
				} catch (IOException e) {
				}
			}
		}
		return BDRC_API.version;
	}

	/**
	 * Read the license file for the BDRC API and return the contents as a
	 * <tt>String</tt>.
	 * 
	 * @return the contents of license.txt as a <tt>String</tt> with newlines
	 */
	public static String getLicenseInfo() {
		StringWriter writer = new StringWriter();
		BufferedReader buffer = null;
		try {
			InputStream licenseStream = BDRC_API.class.getClassLoader()
					.getResourceAsStream("license.txt");
			// A missing license.txt gives a null stream, the reader construction then throws, the
			// catch prints the trace, and the method returns an empty string.
			buffer = new BufferedReader(new InputStreamReader(licenseStream));
			String line = buffer.readLine();
			while (line != null) {
				// Every line, the last included, is followed by a newline, so a two-line file
				// yields "a\nb\n".
				writer.append(line).append("\n");
				line = buffer.readLine();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (buffer != null) {
					buffer.close();
				}
			} catch (IOException e) {
			}
		}
		return writer.toString();
	}

	/**
	 * Constants used to identify the various types of request sent to the BD
	 * Research Cloud API.
	 */
	public enum RequestTypes {
		/**
		 * The senders switch on these values to choose the response handler, whether the body is
		 * read, parsed as JSON or streamed to disk, and what gets logged.
		 */
		login, logout, SESSION, USER_PROFILE, ORG_PROJECTS, ORG_GROUPS, ORG_WORKFLOWS, ORG_FILES, ORG_USERS, WORKFLOW_FILES, WORKFLOW_FOLDERS, download, downloadFileContents, upload, PROJECT_FILES, PROJECT_FOLDERS, GET_FILE, FILES_DELETE, PROJECT_DELETE, WORKFLOW_DELETE, PROJECT_FILE_EXPLORER, getPresignedDownloadURL, getImagePresignedDownloadURL
	}

	/**
	 * Shared model of organizations; cleared on logout and searched by id throughout the update
	 * and download methods.
	 */
	protected BDRC_State bdrcState;

	/**
	 * Optional; every use in this class checks for null first, and a cancelled upload monitor
	 * stops uploadFile before any network work.
	 */
	protected BDRC_UploadMonitorInterface uploadMonitor;
	/**
	 * Optional; when set it receives the total chunk count, per-chunk progress, done signals and
	 * is polled for cancellation between reads.
	 */
	protected BDRC_DownloadMonitorInterface downloadsMonitor;

	/**
	 * Emptied at the start of fetchOrganizations and grown through addOrganization.
	 */
	private ArrayList<BDRC_Organization> organizationsList = new ArrayList<BDRC_Organization>();

	/**
	 * Read by every sender and by handleException when logging, so a caller must assign it before
	 * calling sendHttpsGET, sendHttpsPUT or sendHttpsDELETE.
	 */
	public RequestTypes requestType;

	/**
	 * Set by each organization, project, workflow and folder request to the organization it
	 * targets, and exposed through getCurrentOrganizationId.
	 */
	private String currentOrganizationId = "";

	/**
	 * The literal "unset" is the no-token marker; hasBDRCToken treats it, null and the empty
	 * string alike as no token.
	 */
	private static String BDRCJWT = "unset";

	/**
	 * Public constructor.
	 */
	public BDRC_API(CloudAuthInfoInterface authInfo, BDRC_State state) {
		// Neither argument is checked; a null authInfo or state fails on first use.
		this.authInfo = authInfo;
		this.bdrcState = state;
	}

	/**
	 * After this the next sender call reloads the token from authInfo before sending.
	 */
	public static void unsetBDRCToken() {
		BDRC_API.BDRCJWT = "unset";
	}

	public static String getBDRC_Token() {
		return BDRCJWT;
	}

	/**
	 * True only for a non-null, non-empty value other than the "unset" marker.
	 */
	public static boolean hasBDRCToken() {
		return (BDRCJWT != null && !"unset".equals(BDRCJWT) && !BDRCJWT.isEmpty());
	}

	public String getCurrentOrganizationId() {
		return currentOrganizationId;
	}

	public void addOrganization(BDRC_Organization org) {
		organizationsList.add(org);
	}

	public CloudAuthInfoInterface getCloudAuthInfo() {
		return this.authInfo;
	}

	/**
	 * Submit a request to BDRC to log in with the user's BDRC login
	 * credentials.
	 * 
	 * @return a BDRC_HttpResult object indicating success or failure and
	 *         error messages
	 */
	public BDRC_HttpResult submitLoginRequestToCloud() {
		// Set first because sendHttpsPUT uses the login value to choose the login response handler
		// and to read a token from the reply.
		requestType = RequestTypes.login;

		String jwt = authInfo.getJWT();
		// With no portal JWT, no request is sent; success simply reports what the login dialog
		// returned.
		if (jwt == null || jwt.isEmpty()) {
			// then open the login dialog and wait for input
			BDRC_HttpResult result = new BDRC_HttpResult(requestType);
			result.success = authInfo.openLoginDialog();
			return result;
		}

		// Otherwise send JWT to server
		JSONObject requestJSON = new JSONObject();
		try {
			// The reply handled in sendHttpsPUT is expected to hold data.attributes.token, which
			// becomes the shared bearer token.
			requestJSON.put("portal_jwt", authInfo.getJWT());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String url = getBDRC_API_URL() + "/login";
		return sendHttpsPUT(url, requestJSON.toString());
	}

	/**
	 * Submit a request to BDRC to log the user out.
	 * 
	 * @return a BDRC_HttpResult object indicating success or failure and
	 *         error messages
	 */
	public BDRC_HttpResult submitLogoutRequest() {
		this.requestType = BDRC_API.RequestTypes.logout;
		String url = getBDRC_API_URL() + "/logout";

		// Logout sends an empty JSON object as its body.
		BDRC_HttpResult result = sendHttpsPUT(url, "{}");
		// Local state is cleared only when the server accepted the logout; on failure the token,
		// JWT and organizations are kept.
		if (result.success) {
			BDRC_API.unsetBDRCToken();
			if (authInfo instanceof BDRC_BrowserAuthInfo) {
				((BDRC_BrowserAuthInfo) authInfo).setJWT(null);
			}
			bdrcState.clearAllOrgs();
		}
		return result;
	}

	/**
	 * Uses the same login path as the JWT login; the password is stripped from the logged copy of
	 * the request in sendHttpsPUT.
	 */
	public BDRC_HttpResult submitUserPassLoginRequestToCloud(String user,
			String pass) {
		this.requestType = BDRC_API.RequestTypes.login;
		String url = getBDRC_API_URL() + "/login";
		JSONObject requestJSON = new JSONObject();
		try {
			requestJSON.put("email", user);
			requestJSON.put("password", pass);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return sendHttpsPUT(url, requestJSON.toString());
	}

	/**
	 * An empty extra means the result carries no download file name.
	 */
	private BDRC_HttpResult sendHttpsPUT(String url, String msgBody) {
		return sendHttpsPUT(url, msgBody, "");
	}

	/**
	 * Writes msgBody as the request body, hands the connection to BDRC_ResponseHandler, then
	 * branches on requestType to read the reply. extra, when non-empty, becomes
	 * result.downloadingFileName.
	 */
	private BDRC_HttpResult sendHttpsPUT(String url, String msgBody,
			String extra) {
		// Encoding failures are only printed; the URL is then used as passed in.
		try {
			url = BDRC_UriUtil.checkEncodeUrl(url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Lazy token load: if authInfo has no JWT either, hasBDRCToken stays false and no
		// Authorization header is sent.
		if (!hasBDRCToken()) {
			BDRC_API.BDRCJWT = authInfo.getJWT();
		}

		BDRC_HttpResult result = new BDRC_HttpResult(requestType);
		// doDownload builds its temp file path from downloadingFileName, so this must be set
		// before the connection is opened.
		if (!extra.isEmpty()) {
			result.downloadingFileName = extra;
		}
		try {
			long startTime = System.currentTimeMillis();
			HttpsURLConnection con = (HttpsURLConnection) authInfo
					.getConnection(new URL(url));
			if (hasBDRCToken()) {
				con.setRequestProperty("Authorization",
						"Bearer " + BDRC_API.BDRCJWT);
			}
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Cache-Control", "no-cache");
			// The request goes out as an HTTP POST with a JSON body; only a connect timeout is set
			// here.
			con.setRequestMethod("POST");
			con.setConnectTimeout(authInfo.getConnectionTimeout());
			con.setDoOutput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Connection", "Keep-Alive");

			// The body is written after connect and the writer is closed before the response is
			// read.
			con.connect();
			OutputStreamWriter out = new OutputStreamWriter(
					con.getOutputStream());
			out.write(msgBody);
			out.flush();
			out.close();
			BDRC_ResponseHandler handler = new BDRC_ResponseHandler(authInfo);
			// The handler's result replaces the one built above, so later code works on the
			// handler's object.
			result = (this.requestType == RequestTypes.login) ? handler
					.handleLoginNetworkResponse(con, this) : handler
					.handleNetworkResponse(con, this);

			// Response bodies are read only for successful requests, and only for the three types
			// handled below.
			if (result.success) {
				JSONObject responseObj = new JSONObject();
				switch (this.requestType) {
				case login:
					// For login the token path is data.attributes.token; a reply of
					// {"data":{"attributes":{"token":"T"}}} stores T as the shared token.
					BufferedReader in = new BufferedReader(
							new InputStreamReader(con.getInputStream()));
					String payload = BDRC_Utility.bufferedReaderToString(in);
					in.close();

					try {
						responseObj = new JSONObject(payload);
						result.responseJSON = responseObj;
						JSONObject resultObj = responseObj.getJSONObject("data");
						String jwtStr = resultObj.getJSONObject("attributes")
								.getString("token");
						BDRC_API.BDRCJWT = jwtStr;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Streams the body into the temp folder under result.downloadingFileName.
				case download:
					doDownload(con, result);
					break;
				// Keeps the whole JSON; the presigned URL inside is picked out later by the
				// response parser.
				case getImagePresignedDownloadURL:
					in = new BufferedReader(new InputStreamReader(
							con.getInputStream()));
					payload = BDRC_Utility.bufferedReaderToString(in);
					in.close();

					try {
						responseObj = new JSONObject(payload);
						result.responseJSON = responseObj;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// For other types the body is not read, so responseObj stays an empty object and
				// the log shows {}.
				default:
					break;
				}

				try {
					// The request body is parsed back into JSON for the log; a non-JSON body
					// throws here and nothing is logged.
					JSONObject requestObj = new JSONObject(msgBody);
					requestObj.put("type", requestType.toString());
					requestObj.put("url", url);
					// The password never reaches requestExecuted.
					if (this.requestType == RequestTypes.login) {
						requestObj.remove("password");
					}
					String response = BDRC_Utility.prettyprintJson(responseObj)
							.replaceAll("\t", " ");
					authInfo.requestExecuted(requestObj, response,
							(System.currentTimeMillis() - startTime));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// timeToExecuteMs is only set when no exception reached the catches below.
			con.disconnect();
			result.timeToExecuteMs = (System.currentTimeMillis() - startTime);
		} catch (SSLHandshakeException e) {
			// For login, a handshake failure triggers a trust-manager install and the same request
			// is sent again when the install reports success.
			if (this.requestType == RequestTypes.login) {
				if (BDRC_AuthUtility.installSSLTrustManager()) {
					result = sendHttpsPUT(url, msgBody, extra); // try again
				}
			} else {
				// Other request types only record a user message, and the default result is
				// returned.
				appendToUserMessage("The FlowJo Portal server is not responding properly to HTTPS requests.");
				e.printStackTrace();
			}
		} catch (UnknownHostException | SocketException e) {
			// Both exceptions are reported as UNKNOWN_HOST with the same message.
			this.handleException(e, url, BDRC_Response.UNKNOWN_HOST,
					"The URL for the server is no longer valid (Unknown Host).",
					result);
		} catch (IOException ioe) {
			// Other I/O failures are reported as IO_EXCEPTION with an empty message.
			this.handleException(ioe, url, BDRC_Response.IO_EXCEPTION, "", result);
			System.out.println("IOException caught in BDRC_API.sendHttpsPUT(): "
					+ ioe.getMessage());
		}
		return result;
	}

	/**
	 * Public GET entry points allow one retry after reauthentication.
	 */
	protected BDRC_HttpResult sendHttpsGET(String url, String extra) {
		return sendHttpsGET(url, true, extra);
	}

	protected BDRC_HttpResult sendHttpsGET(String url) {
		return sendHttpsGET(url, "");
	}

	/**
	 * allowRetry guards the retry paths: every recursive call passes false, so one request is
	 * retried at most once per path.
	 */
	private BDRC_HttpResult sendHttpsGET(String url, boolean allowRetry,
			String extra) {
		try {
			url = BDRC_UriUtil.checkEncodeUrl(url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Same lazy token load as in sendHttpsPUT.
		if (!hasBDRCToken()) {
			BDRC_API.BDRCJWT = authInfo.getJWT();
		}

		BDRC_HttpResult result = new BDRC_HttpResult(requestType);
		if (!extra.isEmpty()) {
			result.downloadingFileName = extra;
		}
		try {
			long startTime = System.currentTimeMillis();
			HttpsURLConnection con = (HttpsURLConnection) authInfo
					.getConnection(new URL(url));
			// Download requests go to a presigned URL and are sent without the bearer header.
			if (this.requestType != RequestTypes.download && hasBDRCToken()) {
				con.setRequestProperty("Authorization", "Bearer "
						+ BDRC_API.BDRCJWT);
			}
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestMethod("GET");
			con.setConnectTimeout(authInfo.getConnectionTimeout());
			// Unlike the POST path, a read timeout equal to the connect timeout is also set.
			con.setReadTimeout(authInfo.getConnectionTimeout());
			con.setUseCaches(false);
			con.connect();

			BDRC_ResponseHandler handler = new BDRC_ResponseHandler(authInfo);
			// Download replies skip the response handler; success is set true here and doDownload
			// decides the final outcome.
			if (this.requestType != RequestTypes.download) {
				result = handler.handleNetworkResponse(con, this);
			} else {
				result.success = true;
			}
			if (result.success) {
				JSONObject responseObj = new JSONObject();
				switch (this.requestType) {
				case download:
					doDownload(con, result);
					break;
				// These types are parsed as UTF-8 JSON and logged inside getJSONResponse;
				// responseJSON is null if reading or parsing failed.
				case upload:
				case SESSION:
				case USER_PROFILE:
				case GET_FILE:
				case ORG_PROJECTS:
				case ORG_GROUPS:
				case ORG_WORKFLOWS:
				case ORG_FILES:
				case ORG_USERS:
				case PROJECT_FILES:
				case PROJECT_FOLDERS:
				case WORKFLOW_FILES:
				case WORKFLOW_FOLDERS:
				case PROJECT_FILE_EXPLORER:
					result.responseJSON = getJSONResponse(con, startTime);
					break;
				// Reads data.attributes.presignedUrl; a reply of
				// {"data":{"attributes":{"presignedUrl":"U"}}} sets presignedDownloadURL to U.
				case getPresignedDownloadURL:
					BufferedReader in = new BufferedReader(
							new InputStreamReader(con.getInputStream()));
					String payload = BDRC_Utility.bufferedReaderToString(in);
					in.close();
					try {
						responseObj = new JSONObject(payload);
						result.responseJSON = responseObj;
						result.presignedDownloadURL = responseObj.getJSONObject(
								"data").getJSONObject("attributes")
								.getString("presignedUrl");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				// Types not listed, such as the delete types, get no body reading on GET.
				default:
					break;
				}
			} else {
				// After a failure, the request is repeated once if the handler reports that an
				// expired token was renewed.
				if (allowRetry && handler.expiredTokenReauthenticated()) {
					result = sendHttpsGET(url, false, extra); // try again
				}
			}
		} catch (SSLHandshakeException e) {
			// Unlike the POST path, a handshake failure is retried for every request type, once,
			// after a successful trust-manager install.
			if (BDRC_AuthUtility.installSSLTrustManager()) {
				result = sendHttpsGET(url, false, extra); // try again
			} else {
				appendToUserMessage("The FlowJo Portal server is not responding properly to HTTPS requests.");
				e.printStackTrace();
			}
		} catch (UnknownHostException | SocketException e) {
			this.handleException(e, url, BDRC_Response.UNKNOWN_HOST,
					"The URL for the server is no longer valid (Unknown Host).",
					result);
		} catch (FileNotFoundException e) {
			// Caught before IOException because it is a subclass; HttpURLConnection throws it when
			// reading the body of a not-found response.
			this.handleException(e, url, BDRC_Response.FILE_NOT_FOUND, "File not found", result);
		} catch (IOException ioe) {
			this.handleException(ioe, url, BDRC_Response.IO_EXCEPTION, "", result);
			System.out.println("IOException caught in BDRC_API.sendHttpsGET(): "
					+ ioe.getMessage());
		}

		return result;
	}

	/**
	 * Marks the result failed with errCode and errMsg, reports the error to authInfo and logs a
	 * synthetic response with zero elapsed time.
	 */
	protected void handleException(Exception e, String url, int errCode,
			String errMsg, BDRC_HttpResult result) {
		result.success = false;
		result.responseCode = errCode;
		result.errorMessage = errMsg;
		// The code is passed as a string, for example 0 becomes "0".
		this.authInfo.setCloudErrorInfo("" + errCode, errMsg, url, errMsg);
		try {
			JSONObject reqObj = new JSONObject();
			// requestType must be non-null here or the log step throws outside the JSON catch.
			reqObj.put("type", this.requestType.toString());
			reqObj.put("url", url);
			JSONObject respObj = new JSONObject();
			respObj.put("exceptionMessage", e.getMessage());
			respObj.put("errorCode", "" + errCode);
			respObj.put("errorMessage", errMsg);
			String response = BDRC_Utility.prettyprintJson(respObj).replaceAll(
					"\t", " ");
			authInfo.requestExecuted(reqObj, response, 0);
		} catch (JSONException e1) {
		}
	}

	/**
	 * Unlike the other senders, the URL is used as given and the token is not loaded from authInfo
	 * first.
	 */
	private BDRC_HttpResult sendHttpsDELETE(String url) {
		boolean success = false;
		long startTime = System.currentTimeMillis();
		BDRC_HttpResult result = new BDRC_HttpResult(this.requestType);
		try {
			HttpsURLConnection con = (HttpsURLConnection) authInfo
					.getConnection(new URL(url));
			if (hasBDRCToken()) {
				con.setRequestProperty("Authorization", "Bearer "
						+ BDRC_API.BDRCJWT);
			}
			con.setRequestProperty("Content-Type", "application/json");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestMethod("DELETE");
			con.setConnectTimeout(authInfo.getConnectionTimeout());
			con.setUseCaches(false);
			con.connect();

			BDRC_ResponseHandler handler = new BDRC_ResponseHandler(authInfo);
			result = handler.handleNetworkResponse(con, this);
			// Saved for the log block after the catches, so any exception leaves it false and the
			// request is logged as FAIL.
			success = result.success;

			if (success) {
				JSONObject responseObj = new JSONObject();
				switch (this.requestType) {
				case FILES_DELETE:
				case PROJECT_DELETE:
				case WORKFLOW_DELETE:
					BufferedReader in = new BufferedReader(
							new InputStreamReader(con.getInputStream()));
					String payload = BDRC_Utility.bufferedReaderToString(in);
					in.close();

					try {
						responseObj = new JSONObject(payload);
						result.responseJSON = responseObj;
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		} catch (SSLHandshakeException e) {
			// Handshake failures here record only a user message; the result keeps its defaults.
			appendToUserMessage("The FlowJo Portal server is not responding properly to HTTPS requests.");
			e.printStackTrace();
		} catch (UnknownHostException | SocketException e) {
			this.handleException(e, url, BDRC_Response.UNKNOWN_HOST,
					"The URL for the server is no longer valid (Unknown Host).",
					result);
		} catch (IOException ioe) {
			this.handleException(ioe, url, BDRC_Response.IO_EXCEPTION, "", result);
			System.out.println("IOException caught in BDRC_API.sendHttpsPUT(): "
					+ ioe.getMessage());
		}
		// Runs on every path, including after exceptions, so each delete produces one log entry.
		try {
			JSONObject reqObj = new JSONObject();
			reqObj.put("type", this.requestType.toString());
			reqObj.put("url", url);
			JSONObject respObj = new JSONObject();
			respObj.put("response", success ? "OK" : "FAIL");
			String response = BDRC_Utility.prettyprintJson(respObj).replaceAll(
					"\t", " ");
			authInfo.requestExecuted(reqObj, response,
					(System.currentTimeMillis() - startTime));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads the whole body as UTF-8, parses it as a JSON object and logs it with the time since
	 * startTime.
	 */
	private JSONObject getJSONResponse(HttpsURLConnection con, long startTime) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
					con.getInputStream(), "UTF-8"));
			String payload = BDRC_Utility.bufferedReaderToString(in);
			in.close();

			JSONObject responseObj = new JSONObject(payload);
			try {
				JSONObject reqObj = new JSONObject();
				reqObj.put("type", this.requestType.toString());
				// The URL object itself is stored; JSONObject renders it through its string form.
				reqObj.put("url", con.getURL());
				String response = BDRC_Utility.prettyprintJson(responseObj)
						.replaceAll("\t", " ");
				authInfo.requestExecuted(reqObj, response,
						(System.currentTimeMillis() - startTime));
			} catch (JSONException e) {
			}

			return responseObj;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached on read or parse failure; callers test responseJSON for null before using it.
		return null;
	}

	@Override
	public boolean openLoginDialogIfNeeded() {
		// With a token already present no request is made and true is returned.
		boolean authed = BDRC_API.hasBDRCToken();
		if (!authed) {
			authed = submitLoginRequestToCloud().success;
		}
		return authed;
	}

	/**
	 * Each read fills at most this many bytes, so a 10,000-byte body takes at least three reads
	 * and at least three chunk callbacks.
	 */
	public static int DOWNLOAD_BUFFER_SIZE = 4096;

	/**
	 * Resolves both paths to canonical form and throws unless filePath lies strictly below folder;
	 * an empty folder means the working directory.
	 */
	private static void checkInsideFolder(String folder, String filePath)
			throws IOException {
		File base = new File(folder.isEmpty() ? "." : folder)
				.getCanonicalFile();
		File target = new File(filePath).getCanonicalFile();
		// Example: folder "/tmp/u/" with name "../x" resolves to "/tmp/x", which is outside
		// "/tmp/u", so the download is refused; a name resolving to the folder itself is refused
		// too.
		if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
			throw new IOException("Invalid download file name: " + filePath);
		}
	}
	
	/**
	 * Streams the connection body into a temp file, honours cancellation between reads, and
	 * records the outcome and file on result.
	 */
	private void doDownload(HttpsURLConnection con, BDRC_HttpResult result)
			throws IOException {
		long start = System.currentTimeMillis();
		// opens input stream from the HTTP connection
		InputStream inputStream = con.getInputStream();
		// opens an output stream to save into file
		String tempFolder = BDRC_Utility.getUserTempFolder();
		// The name is appended directly to the folder string, so no separator is inserted here.
		String tempFilePath = tempFolder + result.downloadingFileName;
		// Checked before the output stream is opened, so a rejected name creates no file; the
		// IOException reaches the caller's catch.
		checkInsideFolder(tempFolder, tempFilePath);
		FileOutputStream outputStream = new FileOutputStream(tempFilePath);
		int bytesRead = -1;
		byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
		boolean cancelled = false;
		boolean finished = false;
		try {
			int totalBytesRead = 0;
			int ct = 1;
			if (debug) System.out.println("BDRC_API.doDownload downloadingFileName=" + result.downloadingFileName);
			try {
				// Cancellation is tested after a read and before its write, so the chunk read when
				// cancel is seen is dropped.
				while ((bytesRead = inputStream.read(buffer)) != -1) {
					totalBytesRead += bytesRead;
					// check if cancelled:
					if (downloadsMonitor != null
							&& downloadsMonitor.isCancelled()) {
						cancelled = true;
						break;
					}
					outputStream.write(buffer, 0, bytesRead);
					// alert the GUI a file chunk was downloaded
					if (downloadsMonitor != null) {
						// ct counts chunks from 1 and the monitor receives that running index.
						downloadsMonitor.fileChunkDownloaded(ct);
					}
					ct++;
				}
				// Set only when the stream reaches its end without an exception.
				finished = true;
			} catch (IOException e) {
				this.handleException(e, con.getURL().toString(), BDRC_Response.DOWNLOAD_FAILED,
						"Download not successful", result);
			}
			if (debug) System.out.println("BDRC_API.doDownload totalBytesRead=" + totalBytesRead + " ct=" + (ct-1));
		} finally {
			// Both streams close on every path, including when the write or read throws.
			outputStream.close();
			inputStream.close();
		}

		// Cancelled downloads delete the partial file and report DOWNLOAD_CANCELLED.
		if (cancelled) {
			// remove the temp file
			File file = new File(tempFilePath);
			if (file.exists()) {
				file.delete();
			}
			result.responseCode = BDRC_Response.DOWNLOAD_CANCELLED;
			result.errorMessage = "Download operation cancelled";
			result.success = false;
		} else if (finished) {
			result.responseCode = con.getResponseCode();
			result.errorMessage = "Download successful";
			result.downloadedFile = new File(tempFilePath);
			result.success = true;
		}
		result.timeToExecuteMs = (System.currentTimeMillis() - start);
		try {
			JSONObject reqObj = new JSONObject();
			reqObj.put("type", this.requestType.toString());
			reqObj.put("url", con.getURL());
			JSONObject respObj = new JSONObject();
			respObj.put("downloadedFile", tempFilePath);
			respObj.put("response", result.success ? "OK" : "FAIL");
			String response = BDRC_Utility.prettyprintJson(respObj).replaceAll(
					"\t", " ");
			authInfo.requestExecuted(reqObj, response, result.timeToExecuteMs);
		} catch (JSONException e) {
		}
		// download done...
		if (downloadsMonitor != null) {
			// downloadsDone fires after each file, and downloadFiles fires it once more after its
			// loop.
			downloadsMonitor.downloadsDone();
		}
	}

	/**
	 * Fetch and return a <tt>List</tt> of the organizations available to this
	 * user. Rebuild the list from the BDRC Cloud if required.
	 * 
	 * @return a <tt>List</tt> of organizations
	 */
	public List<BDRC_Organization> fetchOrganizations() {
		// The list is always cleared, so an offline call returns an empty list rather than stale
		// organizations.
		organizationsList.clear();
		if (!authInfo.canConnectToCloud()) {
			return organizationsList;
		}
		submitSessionRequestToBDRC(); // updates organizationsList
		return organizationsList;
	}

	private BDRC_JSONResponseParser makeResponseParser(BDRC_HttpResult result) {
		return new BDRC_JSONResponseParser(this, result);
	}

	/**
	 * Ensures a token exists, then requests the session; the parser runs even when the request
	 * failed.
	 */
	private BDRC_HttpResult submitSessionRequestToBDRC() {
		openLoginDialogIfNeeded();

		requestType = RequestTypes.SESSION;
		String url = getBDRC_API_URL() + "/session";
		// Errors are reset before each request so that any recorded error belongs to this request.
		authInfo.resetCloudErrorsAndUserMessages();
		BDRC_HttpResult result = sendHttpsGET(url);
		makeResponseParser(result).parseSessionResponseJSON();
		return result;
	}

	/**
	 * Unlike the session request, no login is attempted first.
	 */
	public BDRC_HttpResult submitProfileRequest() {
		String url = getBDRC_API_URL() + "/profile";
		requestType = RequestTypes.USER_PROFILE;
		authInfo.resetCloudErrorsAndUserMessages();
		BDRC_HttpResult result = sendHttpsGET(url);
		makeResponseParser(result).parseProfileResponseJSON();
		return result;
	}

	/**
	 * Update the details of an organization in the BDRC Cloud The organization
	 * object is updated including Users, Projects and Workflows (but <b>not</b>
	 * their Folders and Files).
	 */
	public BDRC_Organization updateOrganization(String orgId) {
		// Returns null when offline or when the state does not know orgId; login is only attempted
		// once the organization is found.
		BDRC_Organization org = checkAuthAndGetOrganization(orgId);
		if (org == null) {
			return null;
		}
		// Children are cleared before refetching so that entries removed on the server disappear
		// locally.
		org.clearChildren();
		submitOrganizationsUsersRequest(orgId);
		// The users result does not count; only projects and workflows decide whether the
		// organization is marked loaded.
		boolean success = this.submitOrganizationsProjectsRequest(orgId).success;
		success &= this.submitOrganizationsWorkflowsRequest(orgId).success;
		if (success) {
			org.setLoaded();
		}
		return org;
	}

	/**
	 * Update the details of a project in the BDRC Cloud. The files and folders
	 * contained in the project are also updated.
	 */
	public BDRC_Project updateProject(BDRC_Organization org, String projId,
			boolean forceLoad) {
		// Returns null when the project is unknown; an already loaded project is returned
		// unchanged unless forceLoad is set.
		BDRC_Project project = org.findProjectWithId(projId);
		if (project == null) {
			return null;
		}
		if (forceLoad || !project.isLoaded()) {
			project.clearChildren();
			boolean success = submitProjectFilesRequest(org.getId(),
					project.getId(), 1).success;
			success &= submitProjectFoldersRequest(org.getId(),
					project.getId(), 1).success;
			// Fetches only the first file-explorer page at the root path, grouped by file name,
			// for checkUploadToProjectOrWorkflow.
			BDRC_HttpResult result = submitFileExplorerRequest(org.getId(),
					projId, "", true, false, false, 1, true);
			makeResponseParser(result).checkUploadToProjectOrWorkflow(
					org.getId(), projId, true);
			// File results for the project's workflows do not affect whether the project is marked
			// loaded.
			for (BDRC_Workflow wflow : project.getWorkflows()) {
				this.submitWorkflowFilesRequest(org.getId(),
						wflow.getGroupId(), wflow.getId(), 1);
			}
			if (success) {
				project.setLoaded();
			}
		}
		return project;
	}

	/**
	 * Update the details of a workflow in the BD Research Cloud. The files and
	 * folders contained in the workflow are also updated.
	 */
	public BDRC_Workflow updateWorkflow(BDRC_Organization org,
			String workflowId, boolean forceLoad) {
		// Same flow as updateProject, but the file-explorer call uses the workflow's group id,
		// giving a /groups/{group}/workflows/{id} URL.
		BDRC_Workflow workflow = org.findWorkflowWithId(workflowId);
		if (workflow == null) {
			return null;
		}
		if (forceLoad || !workflow.isLoaded()) {
			workflow.clearChildren();

			boolean success = submitWorkflowFoldersRequest(org.getId(),
					workflow.getGroupId(), workflowId, 1).success;
			success &= submitWorkflowFilesRequest(org.getId(),
					workflow.getGroupId(), workflowId, 1).success;
			BDRC_HttpResult result = submitFileExplorerRequest(
					workflow.getGroupId(), workflowId, "", false, false, false,
					1, true);
			makeResponseParser(result).checkUploadToProjectOrWorkflow(
					workflow.getGroupId(), workflowId, false);
			if (success) {
				workflow.setLoaded();
			}
		}
		return workflow;
	}

	/**
	 * parentId must name a project when isProject is true, or a workflow otherwise; the lookup
	 * result is used without a null check.
	 */
	public BDRC_Folder updateFolder(BDRC_Organization org, String parentId,
			String folderPath, boolean isProject, boolean forceLoad) {
		BDRC_FileFolderHolder parentObj = isProject ? org
				.findProjectWithId(parentId) : org.findWorkflowWithId(parentId);
		BDRC_Folder folder = parentObj.findFolderOnPath(folderPath);
		if (folder == null) {
			return null;
		}
		// A loaded folder is returned as is unless forceLoad is set.
		if (!forceLoad && folder.isLoaded()) {
			return folder;
		}
		folder.clearChildren();
		currentOrganizationId = org.getId();
		// fetch subFolders and files for this folder
		boolean success = false;
		// first fetch sub-folders, if any
		BDRC_HttpResult result = executeGet(RequestTypes.PROJECT_FOLDERS,
				folder.getFoldersURI());
		success = result.success;
		if (result.responseJSON != null) {
			try {
				// Each entry of the data array is handed to buildFoldersAndFiles with folder as
				// the parent, using a new parser per entry.
				JSONArray data = result.responseJSON.getJSONArray("data");
				for (int k = 0; k < data.length(); k++) {
					BDRC_JSONResponseParser handler = makeResponseParser(result);
					handler.buildFoldersAndFiles(data.getJSONObject(k), folder,
							org, parentId);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// next fetch files, if any
		result = executeGet(RequestTypes.PROJECT_FILES, folder.getFilesURI());
		// The folder counts as loaded only if both the sub-folder and the file requests succeeded.
		success &= result.success;
		if (result.responseJSON != null) {
			BDRC_JSONResponseParser responseParser = makeResponseParser(result);
			try {
				JSONArray data = result.responseJSON.getJSONArray("data");
				for (int k = 0; k < data.length(); k++) {
					BDRC_File childFile = responseParser.createFile(
							data.getJSONObject(k), org, parentId);
					// Entries the parser cannot turn into a file come back null and are skipped.
					if (childFile != null) {
						folder.addFile(childFile);
					}
				}
			} catch (JSONException e) {
			}
		}
		if (success) {
			folder.setLoaded();
		}
		return folder;
	}

	/**
	 * Returns null when offline or when the organization is not in the state; otherwise makes sure
	 * a token exists.
	 */
	private BDRC_Organization checkAuthAndGetOrganization(String orgId) {
		if (!authInfo.canConnectToCloud()) {
			return null;
		}
		BDRC_Organization org = bdrcState.findOrganization(orgId);
		if (org == null) {
			return null;
		}
		openLoginDialogIfNeeded();
		return org;
	}

	/**
	 * Builds /organizations/{orgId}/groups and parses the reply even when the request failed.
	 */
	public BDRC_HttpResult submitOrganizationsGroupsRequest(String orgId) {
		currentOrganizationId = orgId;
		String url = getBDRC_API_URL() + "/organizations/" + orgId + "/groups";
		requestType = RequestTypes.ORG_GROUPS;
		authInfo.resetCloudErrorsAndUserMessages();
		BDRC_HttpResult result = sendHttpsGET(url);
		makeResponseParser(result).parseOrgGroupsResponseJSON();
		return result;
	}

	/**
	 * Submit a request to the BDRC Cloud for the list of projects in an
	 * organization
	 */
	public BDRC_HttpResult submitOrganizationsProjectsRequest(String orgId) {
		currentOrganizationId = orgId;
		// Requests the detailed project list, for example /organizations/o1/projects?detail=true.
		String url = getBDRC_API_URL() + "/organizations/" + orgId
				+ "/projects?detail=true";
		requestType = RequestTypes.ORG_PROJECTS;
		authInfo.resetCloudErrorsAndUserMessages();
		BDRC_HttpResult result = sendHttpsGET(url);
		makeResponseParser(result).parseOrgProjectsResponseJSON();
		return result;
	}

	/**
	 * Submit a request to the BDRC Cloud for the list of users in an
	 * organization
	 */
	public BDRC_HttpResult submitOrganizationsUsersRequest(String orgId) {
		currentOrganizationId = orgId;
		// Builds /organizations/{orgId}/users and parses the reply even when the request failed.
		String url = getBDRC_API_URL() + "/organizations/" + orgId + "/users";
		requestType = RequestTypes.ORG_USERS;
		authInfo.resetCloudErrorsAndUserMessages();
		BDRC_HttpResult result = sendHttpsGET(url);
		makeResponseParser(result).parseOrgUsersResponseJSON();
		return result;
	}

	/**
	 * Submit a request to the BDRC Cloud for the list of workflows in an
	 * organization
	 */
	public BDRC_HttpResult submitOrganizationsWorkflowsRequest(String orgId) {
		currentOrganizationId = orgId;
		// Builds /organizations/{orgId}/workflows and parses the reply even when the request
		// failed.
		String url = getBDRC_API_URL() + "/organizations/" + orgId
				+ "/workflows";
		requestType = RequestTypes.ORG_WORKFLOWS;
		authInfo.resetCloudErrorsAndUserMessages();
		BDRC_HttpResult result = sendHttpsGET(url);
		makeResponseParser(result).parseOrgWorkflowsResponseJSON();
		return result;
	}

	public BDRC_HttpResult submitOrganizationFilesRequest(String orgId) {
		currentOrganizationId = orgId;
		this.requestType = RequestTypes.ORG_FILES;
		// explorer=false asks for the plain list; the empty argument to the parser means no
		// project id.
		String url = getBDRC_API_URL() + "/organizations/" + orgId
				+ "/files?explorer=false";
		authInfo.resetCloudErrorsAndUserMessages();
		BDRC_HttpResult result = sendHttpsGET(url);
		makeResponseParser(result).parseOrgFilesResponseJSON("");
		return result;
	}

	/**
	 * Submit a request to the BDRC Cloud for a presigned download URL for a
	 * file. Create a BDRC_HttpResult object with the returned URL, then call
	 * submitPresignedUrlRequest() on the result, to perform the actual
	 * download.
	 */
	public BDRC_HttpResult submitDownloadRequest(String objectId,
			String fileName) {
		// First step of a download: fetches a presigned URL; downloadFiles then calls
		// submitPresignedUrlRequest with it.
		this.requestType = RequestTypes.getPresignedDownloadURL;
		String url = getBDRC_API_URL() + "/files/" + objectId + "/download";
		long start = System.currentTimeMillis();
		authInfo.resetCloudErrorsAndUserMessages();
		// fileName travels as extra so the result carries downloadingFileName.
		BDRC_HttpResult result = sendHttpsGET(url, fileName);
		result.downloadingFileName = fileName;
		result.timeToExecuteMs = (System.currentTimeMillis() - start);
		try {
			JSONObject reqObj = new JSONObject();
			reqObj.put("type", this.requestType.toString());
			reqObj.put("url", url);
			reqObj.put("file", fileName);
			JSONObject respObj = new JSONObject();
			respObj.put("presignedDownloadURL", result.presignedDownloadURL);
			respObj.put("response", result.success ? "OK" : "FAIL");
			String response = BDRC_Utility.prettyprintJson(respObj).replaceAll(
					"\t", " ");
			authInfo.requestExecuted(reqObj, response, result.timeToExecuteMs);
		} catch (JSONException e) {
		}
		// Any failure is reported as NO_PRESIGNED_URL, replacing the code and message set by the
		// sender.
		if (!result.success) {
			result.responseCode = BDRC_Response.NO_PRESIGNED_URL;
			result.errorMessage = "Presigned URL was empty";
		}
		return result;
	}

	protected BDRC_HttpResult submitDownloadImagesRequest(String cvwId,
			int eventId, String fileName) {
		// Per-cvw cache of presigned URLs keyed by event index; an empty string marks an image
		// missing from the cvw file.
		Map<Integer, String> map = BDRC_State.getPresignedDownloadURLs(cvwId);
		if (map != null) {
			String url = map.get(eventId);
			if (url != null) {
				// A cached empty URL fails at once without a network call.
				if (url.isEmpty()) {
					// this image could not be found in the cvw file
					BDRC_HttpResult result = new BDRC_HttpResult(requestType);
					result.responseCode = BDRC_Response.NO_PRESIGNED_URL;
					result.errorMessage = "Image file not extracted from cvw file: "
							+ fileName;
					return result;
				} else {
					// launch the url download...
					return submitPresignedUrlRequest(url, fileName);
				}
			}
		}
		// if we get here, we need to call the endpoint to retrieve the
		// presigned URL for the eventId of the cvw file
		this.requestType = RequestTypes.getImagePresignedDownloadURL;
		// Reached when no map exists for cvwId or it has no entry for eventId.
		String url = getBDRC_API_URL() + "/files/" + cvwId
				+ "/cvw-output-file-urls";
		try {
			JSONObject json = new JSONObject();
			// The body holds one index, so eventId 7 sends {"event_indexes":[7]}.
			int[] eventIds = new int[1];
			eventIds[0] = eventId;
			JSONArray eventArray = new JSONArray(eventIds);
			json.put("event_indexes", eventArray);
			String msgBody = json.toString();
			long start = System.currentTimeMillis();
			// fileName travels as extra, so a following download writes the temp file under that
			// name.
			BDRC_HttpResult result = sendHttpsPUT(url, msgBody, fileName);
			result.timeToExecuteMs = (System.currentTimeMillis() - start);
			try {
				JSONObject reqObj = new JSONObject();
				reqObj.put("type", this.requestType.toString());
				reqObj.put("url", url);
				reqObj.put("file", fileName);
				JSONObject respObj = new JSONObject();
				respObj.put("response", result.success ? "OK" : "FAIL");
				String response = BDRC_Utility.prettyprintJson(respObj)
						.replaceAll("\t", " ");
				authInfo.requestExecuted(reqObj, response,
						result.timeToExecuteMs);
			} catch (JSONException e) {
			}
			// sendHttpsPUT stores only the JSON for this type, so the presigned URL read below
			// comes from this parse step.
			new BDRC_JSONResponseParser(this, result)
					.parseCVWPresignedDownloadURLResponseJSON(cvwId);
			result.downloadingFileName = fileName;
			if (result.success) {
				// The new URL is cached under eventId before the download starts, so later
				// requests for the same image skip this endpoint.
				map.put(eventId, result.presignedDownloadURL);
				return submitPresignedUrlRequest(result.presignedDownloadURL,
						result.downloadingFileName);
			}
		} catch (Exception e) {
		}
		// Reached on failure; the new result carries default fields and the current requestType.
		return new BDRC_HttpResult(requestType);
	}

	/**
	 * Requests presigned URLs for event indexes 0 to numEvents-1 in batches and passes each reply
	 * to the parser with listener.
	 */
	public BDRC_HttpResult submitAllImagesURLsRequest(String cvwId,
			int numEvents,
			BDRC_JSONResponseParser.PresignedURL_UpdateListener listener) {
		// call the endpoint to retrieve the presigned URLs for all eventIds of
		// the cvw file
		this.requestType = RequestTypes.getImagePresignedDownloadURL;
		String url = getBDRC_API_URL() + "/files/" + cvwId
				+ "/cvw-output-file-urls";
		try {
			// Batches of 50: numEvents 120 sends indexes 0-49, 50-99 and 100-119 in three
			// requests; numEvents 0 sends none.
			int numPerRequest = 50;
			for (int ct = 0; ct < numEvents; ct += numPerRequest) {
				List<Integer> evts = new ArrayList<Integer>();
				for (int i = ct; i < ct + numPerRequest && i < numEvents; i++) {
					evts.add(i);
				}
				JSONObject json = new JSONObject();
				JSONArray eventArray = new JSONArray(evts);
				json.put("event_indexes", eventArray);
				String msgBody = json.toString();
				BDRC_HttpResult result = sendHttpsPUT(url, msgBody, "");
				// Batch results are neither checked nor returned; the return value is always a
				// fresh result.
				new BDRC_JSONResponseParser(this, result, listener)
						.parseCVWPresignedDownloadURLResponseJSON(cvwId);
			}
		} catch (Exception e) {
		}
		// Any exception in a batch stops the remaining batches.
		return new BDRC_HttpResult(requestType);
	}

	/**
	 * Second step of a download: sets the download type and issues a GET, which streams the body
	 * to a temp file named fileName.
	 */
	public BDRC_HttpResult submitPresignedUrlRequest(String url, String fileName) {
		// Built before requestType changes, so the failure result carries the previous type.
		BDRC_HttpResult result = new BDRC_HttpResult(requestType);
		if (url != null && !url.isEmpty()) {
			try {
				// download using this url
				this.requestType = RequestTypes.download;
				authInfo.resetCloudErrorsAndUserMessages();
				return sendHttpsGET(url, fileName);
			} catch (Exception e) {
				result.responseCode = BDRC_Response.NO_PRESIGNED_URL;
				result.errorMessage = "Presigned URL was empty";
			}
		} else {
			result.responseCode = BDRC_Response.NO_PRESIGNED_URL;
			result.errorMessage = "Presigned URL was empty";
		}
		return result;
	}

	public BDRC_HttpResult submitGetImagePresignedDownloadURLRequest(
			String cvwId, int[] eventIds) {
		// Returns the raw POST result; no parsing or caching happens here.
		this.requestType = RequestTypes.getImagePresignedDownloadURL;
		String url = getBDRC_API_URL() + "/files/" + cvwId
				+ "/cvw-output-file-urls";
		try {
			JSONObject json = new JSONObject();
			JSONArray eventArray = new JSONArray(eventIds);
			json.put("event_indexes", eventArray);
			String msgBody = json.toString();
			return sendHttpsPUT(url, msgBody, "");
		} catch (Exception e) {
		}
		return new BDRC_HttpResult(requestType);
	}

	/**
	 * A NO_CONTENT reply counts as success even when the handler reported otherwise.
	 */
	public BDRC_HttpResult submitFileDeleteRequest(BDRC_File file) {
		this.requestType = RequestTypes.FILES_DELETE;
		String url = getBDRC_API_URL() + "/files/" + file.getId();
		BDRC_HttpResult result = sendHttpsDELETE(url);
		if (result.responseCode == BDRC_Response.NO_CONTENT) {
			result.success = true;
		}
		return result;
	}

	public BDRC_HttpResult submitProjectDeleteRequest(BDRC_Project project) {
		this.requestType = RequestTypes.PROJECT_DELETE;
		// Project deletes address the project through its group id.
		String url = getBDRC_API_URL() + "/groups/" + project.getGroupId()
				+ "/projects/" + project.getId();
		return sendHttpsDELETE(url);
	}

	public BDRC_HttpResult submitWorkflowDeleteRequest(BDRC_Workflow workflow) {
		this.requestType = RequestTypes.WORKFLOW_DELETE;
		// Workflow deletes address the workflow through its group id.
		String url = getBDRC_API_URL() + "/groups/" + workflow.getGroupId()
				+ "/workflows/" + workflow.getId();
		return sendHttpsDELETE(url);
	}

	/**
	 * Fetches one page of project uploads and parses it; later pages are fetched and parsed by the
	 * recursive call, and only the first page's result is returned.
	 */
	public BDRC_HttpResult submitProjectFilesRequest(String orgId,
			String projectId, int pageNum) {
		currentOrganizationId = orgId;
		requestType = RequestTypes.PROJECT_FILES;
		String url = getBDRC_API_URL() + "/organizations/" + orgId
				+ "/projects/" + projectId + "/uploads?page=" + pageNum;
		authInfo.resetCloudErrorsAndUserMessages();
		BDRC_HttpResult result = sendHttpsGET(url);
		makeResponseParser(result).parseOrgFilesResponseJSON(projectId);
		if (result.responseJSON == null) {
			return result;
		}
		// Example: meta.pagination {page:1,pageCount:3} requests page 2, which requests page 3;
		// optInt gives 0 for a missing key, so missing values stop the recursion.
		JSONObject obj = result.responseJSON.optJSONObject("meta");
		obj = (obj == null) ? null : obj.optJSONObject("pagination");
		if (obj != null)  {
			int pageCount = obj.optInt("pageCount");
			int page = obj.optInt("page");
			if (page < pageCount) {
				submitProjectFilesRequest(orgId, projectId,
						page + 1);
			}
		}
		return result;
	}

	public BDRC_HttpResult submitProjectFoldersRequest(String orgId,
			String projectId, int pageNum) {
		currentOrganizationId = orgId;
		requestType = RequestTypes.PROJECT_FOLDERS;
		String url = getBDRC_API_URL() + "/organizations/" + orgId
				+ "/projects/" + projectId + "/uploads?folders=true&page="
				+ pageNum;
		authInfo.resetCloudErrorsAndUserMessages();
		BDRC_HttpResult result = sendHttpsGET(url);
		// Unlike the files request, a reply without JSON returns before the parser runs.
		if (result.responseJSON == null) {
			return result;
		}
		makeResponseParser(result).parseOrgFoldersResponseJSON(projectId);
		JSONObject obj = result.responseJSON.optJSONObject("meta");
		obj = (obj == null) ? null : obj.optJSONObject("pagination");
		if (obj != null)  {
			int pageCount = obj.optInt("pageCount");
			int page = obj.optInt("page");
			if (page < pageCount) {
				// Later pages are chained through next, so callers can walk result.next for every
				// page.
				result.next = submitProjectFoldersRequest(orgId, projectId,
						page + 1);
			}
		}
		return result;
	}

	public BDRC_HttpResult submitWorkflowFilesRequest(String orgId,
			String groupId, String workflowId, int pageNum) {
		currentOrganizationId = orgId;
		requestType = RequestTypes.WORKFLOW_FILES;
		// Builds /groups/{groupId}/workflows/{workflowId}/files?page=N; the empty argument to the
		// parser means no project id.
		String url = getBDRC_API_URL() + "/groups/" + groupId + "/workflows/" + workflowId
				+ "/files?page=" + pageNum;
		authInfo.resetCloudErrorsAndUserMessages();
		BDRC_HttpResult result = sendHttpsGET(url);
		makeResponseParser(result).parseOrgFilesResponseJSON("");
		if (result.responseJSON == null) {
			return result;
		}
		JSONObject obj = result.responseJSON.optJSONObject("meta");
		obj = (obj == null) ? null : obj.optJSONObject("pagination");
		if (obj != null)  {
			int pageCount = obj.optInt("pageCount");
			int page = obj.optInt("page");
			if (page < pageCount) {
				result.next = submitWorkflowFilesRequest(orgId, groupId, workflowId,
						page + 1);
			}
		}
		return result;
	}

	public BDRC_HttpResult submitWorkflowFoldersRequest(String orgId,
			String groupId, String workflowId, int pageNum) {
		currentOrganizationId = orgId;
		requestType = RequestTypes.WORKFLOW_FOLDERS;
		// Workflow folders come from the file-explorer endpoint with folders=true.
		String url = getBDRC_API_URL() + "/groups/"  + groupId + "/workflows/" + workflowId
				+ "/file-explorer?folders=true&page=" + pageNum;
		authInfo.resetCloudErrorsAndUserMessages();
		BDRC_HttpResult result = sendHttpsGET(url);
		if (result.responseJSON == null) {
			return result;
		}
		makeResponseParser(result).parseWorkflowFoldersResponseJSON(workflowId);
		JSONObject obj = result.responseJSON.optJSONObject("meta");
		obj = (obj == null) ? null : obj.optJSONObject("pagination");
		if (obj != null)  {
			int pageCount = obj.optInt("pageCount");
			int page = obj.optInt("page");
			if (page < pageCount) {
				submitWorkflowFoldersRequest(orgId, groupId, workflowId,
						page + 1);
			}
		}
		return result;
	}

	/**
	 * Lists a project or workflow through its file-explorer endpoint, optionally at a path,
	 * including incomplete uploads, and optionally following all pages.
	 */
	public BDRC_HttpResult submitFileExplorerRequest(String orgOrGroupId,
			String projOrWflowId, String path, boolean isProject,
			boolean folders, boolean withIncomplete, int pageNum,
			boolean onePageOnly) {
		requestType = RequestTypes.PROJECT_FILE_EXPLORER;
		String url = this.getBDRC_API_URL();
		if (isProject) {
			url += "/organizations/" + orgOrGroupId + "/projects/" + projOrWflowId;
		} else {
			url += "/groups/" + orgOrGroupId + "/workflows/" + projOrWflowId;
		}
		url +=  "/file-explorer?";
		// folders chooses folders=true; otherwise entries are grouped by file name.
		String foldersStr = (folders) ? "folders=true" : "grouping=filename";
		String incomplete = (withIncomplete) ? "&with_incomplete=true" : "";
		String pathStr = path.isEmpty() ? "" : "&path=" + path;
		// Example: project o1/p1, path "a/b", no folders, with incomplete, page 2 gives
		// .../organizations/o1/projects/p1/file-explorer?grouping=filename&with_incomplete=true&path=a/b&page=2.
		url += foldersStr + incomplete + pathStr + "&page=" + pageNum;
		authInfo.resetCloudErrorsAndUserMessages();
		BDRC_HttpResult result = sendHttpsGET(url);
		// With onePageOnly the first page is returned even if more exist.
		if (onePageOnly || result.responseJSON == null) {
			return result;
		}
		JSONObject obj = result.responseJSON.optJSONObject("meta");
		obj = (obj == null) ? null : obj.optJSONObject("pagination");
		if (obj != null)  {
			int pageCount = obj.optInt("pageCount");
			int page = obj.optInt("page");
			if (page < pageCount) {
				// Later pages are chained through next; uploadFile walks this chain to collect
				// incomplete files.
				result.next = submitFileExplorerRequest(orgOrGroupId,
						projOrWflowId, path, isProject,
						folders, withIncomplete, page+1, false);
			}
		}
		return result;
	}

	/**
	 * Climbs the parent chain to the first project or workflow; without one, looks the parent id
	 * up in the organization, projects before workflows.
	 */
	public AbstractBDRC_Object findParentProjectOrWorkflow(BDRC_File file) {
		AbstractBDRC_Object fileParent = file.getParent();
		while (fileParent != null && !fileParent.isProject()
				&& !fileParent.isWorkflow()) {
			fileParent = fileParent.getParent();
		}
		if (fileParent == null) {
			BDRC_Organization org = bdrcState.findOrganization(
					file.getOrganizationId());
			if (org != null) {
				fileParent = org.findProjectWithId(file.getParentId());
				if (fileParent == null) {
					fileParent = org.findWorkflowWithId(file.getParentId());
				}
			}
		}
		return fileParent;
	}

	/**
	 * A null or empty URI returns an empty result without changing requestType or sending
	 * anything.
	 */
	public BDRC_HttpResult executeGet(RequestTypes reqType, String uri) {
		if (uri == null || uri.isEmpty()) {
			return new BDRC_HttpResult(reqType);
		}
		this.requestType = reqType;
		return sendHttpsGET(uri, "");
	}

	/**
	 * Download a <tt>List</tt> of files for a folder on a particular path.
	 * 
	 * @param folder
	 *            the folder object containing the files to download.
	 * @return a BDRC_Response object indicating the success of the download or
	 *         not.
	 */
	public BDRC_Response downloadFiles(BDRC_Folder folder) {
		// An unloaded folder is fetched first; its project-or-workflow parent is used without a
		// null check.
		if (!folder.isLoaded()) {
			BDRC_Organization org = bdrcState.findOrganization(folder.getOrganizationId());
			if (org != null) {
				AbstractBDRC_Object projOrWflow = folder
						.getProjectOrWorkflowParent();
				this.updateFolder(org, folder.getParentId(),
						folder.getFolderPath(), projOrWflow.isProject(), false);
			}
		}
		// A copy of the folder's files is passed on.
		return downloadFiles(new ArrayList<BDRC_File>(folder.getFiles()));
	}

	/**
	 * Download a <tt>List</tt> of files.
	 * 
	 * @param files
	 *            a <tt>List</tt> of BDRC_File objects, representing files to
	 *            be downloaded.
	 * @return a BDRC_Response object indicating the success of the download or
	 *         not.
	 */
	public BDRC_Response downloadFiles(List<BDRC_File> files) {
		// Offline calls return CANNOT_CONNECT_TO_CLOUD without contacting the monitor.
		if (!authInfo.canConnectToCloud()) {
			return new BDRC_Response(BDRC_Response.CANNOT_CONNECT_TO_CLOUD,
					"Cannot connect to BD Research Cloud at this time.");
		}
		openLoginDialogIfNeeded();

		// Starts as success; each file overwrites the fields, so the final response reflects the
		// last file processed.
		BDRC_Response response = new BDRC_Response(BDRC_Response.SUCCESS, "Download successful");
		long start = System.currentTimeMillis();
		if (downloadsMonitor != null) {
			// The monitor gets the total chunk count for all files before any download starts.
			downloadsMonitor.startDownloads(BDRC_Utility.getNumberOfDownloadChunks(files));
		}
		BDRC_HttpResult httpResult;
		boolean isCancelled = false;
		// The loop stops when the monitor reports cancellation, or through the break below when a
		// presigned URL cannot be obtained.
		for (int i = 0; i < files.size()
				&& (downloadsMonitor == null || !downloadsMonitor.isCancelled()); i++) {
			// iterate files from cloud and perform the download
			// unless a cloud download has failed or the User has cancelled the
			// operation
			BDRC_File bdrcFile = files.get(i);
			httpResult = this.submitDownloadRequest(bdrcFile.getId(),
					bdrcFile.getName());
			if (httpResult != null) {
				response.success = httpResult.success;
				response.responseCode = httpResult.responseCode;
				response.responseMsg = httpResult.errorMessage;
				if (!httpResult.success) {
					break;
				}
				httpResult = submitPresignedUrlRequest(
						httpResult.presignedDownloadURL,
						httpResult.downloadingFileName);
				// The cancel code comes from doDownload and decides the branches below.
				isCancelled = (httpResult.responseCode == BDRC_Response.DOWNLOAD_CANCELLED);
				// if success, httpResult contains the downloadedFile
				if (httpResult != null) {
					response.success = httpResult.success;
					response.responseCode = httpResult.responseCode;
					response.responseMsg = httpResult.errorMessage;
					File downloadedFile = httpResult.downloadedFile;
					// The temp file is moved only for a completed, non-cancelled download;
					// otherwise file stays null.
					File file = (!isCancelled && httpResult.success) ? moveFile(
							bdrcFile, downloadedFile) : null;
					if (file != null && file.exists()) {
						response.downloadedFiles.add(file);
					} else if (isCancelled) {
						response.responseCode = BDRC_Response.DOWNLOAD_CANCELLED;
						response.responseMsg = "Download operation cancelled";
					// success may still be false, so now check this
					} else if (file == null
							&& !BDRC_Response
									.isNetworkDisconnectedError(Integer.toString(response.responseCode))) {
						// Reached when no file resulted and the code is not a network-disconnect
						// code; network errors keep their own code and message.
						response.success = false;
						response.responseCode = BDRC_Response.DOWNLOAD_FAILED;
						response.responseMsg = "Download not successful";
					}
				}
			}
		}
		if (downloadsMonitor != null) {
			downloadsMonitor.downloadsDone();
		}
		// Measured over the whole batch, including the presigned URL lookups.
		response.timeToExecute = System.currentTimeMillis() - start;
		return response;
	}

	@Override
	public BDRC_Response downloadFile(BDRC_File file) {
		// Wraps one file in a list so the batch path handles login, progress and moving.
		List<BDRC_File> files = new ArrayList<BDRC_File>();
		files.add(file);
		return downloadFiles(files);
	}

	/**
	 * Returns null when offline; otherwise downloads one image extracted from a cvw file and moves
	 * it to its local place.
	 */
	public BDRC_HttpResult downloadImageFile(BDRC_ImageFile imageFile) {
		if (!authInfo.canConnectToCloud()) {
			return null;
		}
		// The image id is the event index, so a non-numeric id throws NumberFormatException to the
		// caller.
		int eventId = Integer.parseInt(imageFile.getId());
		long start = System.currentTimeMillis();

		BDRC_HttpResult result = submitDownloadImagesRequest(
				imageFile.getCvwFileId(), eventId, imageFile.getName());
		if (result.downloadedFile != null) {
			result.downloadedFile = moveFile(imageFile, result.downloadedFile);
			// A failed move turns the result into a failure even though the download itself
			// succeeded.
			result.success = (result.downloadedFile != null);
		}
		result.timeToExecuteMs = (System.currentTimeMillis() - start);
		return result;
	}

	/**
	 * Moves the temp file to the path authInfo chooses for bdrcFile and returns the new file, the
	 * unmoved file, or null.
	 */
	private File moveFile(BDRC_File bdrcFile, File downloadedFile) {
		// move the downloaded file to its final/cache location
		File destFile = authInfo.getLocalDownloadFile(bdrcFile);
		// Without a destination the file stays in the temp folder and that file is returned.
		if (downloadedFile == null || destFile == null) {
			// leave the downloaded file in the temp folder as it is
			return downloadedFile;
		}
		try {
			// overwrite
			destFile.getParentFile().mkdirs();
			// REPLACE_EXISTING overwrites an earlier copy at the destination.
			Files.move(downloadedFile.toPath(), destFile.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			return destFile;
		} catch (IOException e) {
			// A failed move records MOVE_FAILED, deletes the temp file and returns null.
			String msg1 = "Failed to move " + downloadedFile.getName() + " to "
					+ destFile.getAbsolutePath();
			String msg2 = "Temp file deleted " + downloadedFile.getAbsolutePath();
			this.authInfo.setCloudErrorInfo("" + BDRC_Response.MOVE_FAILED, msg2, "", msg1);
			// the move failed, so delete the temp file
			downloadedFile.delete();
			return null;
		}
	}

	/**
	 * Upload a file.
	 * 
	 * @param file
	 *            a File to upload to the BDRC Cloud.
	 * @param filepath
	 *            the path for the file to be uploaded. Essentially this is the
	 *            file's name, including the full folder path.
	 * @param parentObj
	 *            the parent project or workflow AbstractBDRC_Object containing
	 *            the file.
	 * @param retrieveAfterUpload
	 *            <code>true</code> if the method should retrieve and return a
	 *            File object representing the file as it now exists on the
	 *            cloud.
	 * @return a <tt>BDRC_Response</tt> object (typically containing a File
	 *         object if <tt>retrieveAfterUpload</tt> is <code>true</code>; this
	 *         will not be a copy of the original file, rather it will be
	 *         populated with details such as its id, parent,
	 *         latest_version_number etc. as they now exist on the cloud.
	 */
	@Override
	public BDRC_Response uploadFile(File file, String filepath,
			AbstractBDRC_Object parentObj, boolean retrieveAfterUpload) {
		// Public entry: takes ids and kind from parentObj and never caches the uploaded file.
		return uploadFile(file, filepath, parentObj.getGroupId(), parentObj.getOrganizationId(), parentObj.getId(), parentObj.isProject(),
				retrieveAfterUpload, false);
	}

	/**
	 * Uploads through BDRC_ChunkedUploader, optionally fetches the server's copy and caches it,
	 * and on cancel or I/O failure deletes the incomplete server file.
	 */
	private BDRC_Response uploadFile(File file, String filepath,
			String groupId, String orgId, String parentId, boolean parentIsProject,
			boolean retrieveAfterUpload, boolean cached) {
		// Caching needs the server's file record, so cached forces retrieval.
		retrieveAfterUpload |= cached;
		BDRC_Response response;
		// A cancelled monitor stops the upload before any network work and is told uploadDone with
		// the cancel response.
		if (uploadMonitor != null && uploadMonitor.isCancelled()) {
			System.out.println("Upload operation cancelled");
			response = new BDRC_Response(BDRC_Response.UPLOAD_CANCELLED, "Upload operation cancelled");
			uploadMonitor.uploadDone(response);
			return response;
		}

		if (!authInfo.canConnectToCloud()) {
			return new BDRC_Response(BDRC_Response.CANNOT_CONNECT_TO_CLOUD,
					"Cannot connect to BD Research Cloud at this time.");
		}

		if (file != null && file.exists()) {
			requestType = RequestTypes.upload;
			// Organizations are fetched at most once here; if still none, the upload is refused.
			if (bdrcState.getOrganizations().isEmpty()) {
				bdrcState.fetchOrganizations(authInfo);
			}
			if (bdrcState.getOrganizations().isEmpty()) {
				response = new BDRC_Response(BDRC_Response.COULD_NOT_FETCH_ORGANIZATIONS,
						"Unable to fetch user's organizations from BD Research Cloud");
				// For browser auth the last cloud error replaces the defaults: a code "401"
				// becomes 401, while a non-numeric or non-positive code leaves
				// COULD_NOT_FETCH_ORGANIZATIONS.
				if (this.getCloudAuthInfo() instanceof BDRC_BrowserAuthInfo) {
					BDRC_BrowserAuthInfo info = (BDRC_BrowserAuthInfo)this.getCloudAuthInfo();
					if (info.getCloudErrorCode() != null && !info.getCloudErrorCode().isEmpty()) {
						int code = -1;
						try {
							code = Integer.parseInt(info.getCloudErrorCode());
						} catch (NumberFormatException e) {
						}
						if (code > 0) {
							response.responseCode = code;
						}
						if (info.getCloudErrorMessage() != null
								&& !info.getCloudErrorMessage().isEmpty()) {
							response.responseMsg = info
									.getCloudErrorMessage();
						}
					}
				}
				return response;
			}

			String url = "";
			if (parentIsProject) {
				// Projects upload to /upload and workflows to /uploads, both under the group.
				url = getBDRC_API_URL() + "/groups/" + groupId + "/projects/" + parentId + "/upload";
			} else {
				url = getBDRC_API_URL() + "/groups/" + groupId + "/workflows/" + parentId + "/uploads";
			}
			// An existing file with the same name is overwritten.
			String onDuplicate = "overwrite";

			// The uploader receives this instance and the retry limit from authInfo.
			BDRC_ChunkedUploader uploader = new BDRC_ChunkedUploader(file,
					filepath, url, onDuplicate, authInfo.getMaxNumRetries(),
					orgId, parentId, parentIsProject, this);
			response = new BDRC_Response(uploader.doUpload());
			if (response.success) {
				// Placeholder with a null id; getMostRecentFileVersion looks the file up by name
				// under its parent.
				BDRC_File envoyFile = new SimpleBDRC_File(null, file.getName(), groupId, orgId, parentId, filepath);
				if (retrieveAfterUpload) {
					response.uploadedFile = getMostRecentFileVersion(envoyFile);
				}
				if (cached && response.uploadedFile != null) {
					// copy the uploaded file to cache
					File cacheFile = authInfo.getLocalDownloadFile(response.uploadedFile);
					// The cache copy is made only when no file exists yet at the cache path.
					cacheFile.getParentFile().mkdirs();
					try {
						if (!cacheFile.exists()) {
							Files.copy(file.toPath(), cacheFile.toPath());
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else if (response.responseCode == BDRC_Response.UPLOAD_CANCELLED
					|| response.responseCode == BDRC_Response.IO_EXCEPTION) {
				// cancelled or error:
				// delete the incomplete file objects on the server if it has
				// actually been uploaded
				int index = filepath.lastIndexOf("/");
				// Keeps the folder part of filepath: "a/b/c.fcs" gives "a/b"; "c.fcs" and "/c.fcs"
				// give "".
				filepath = (index > 0) ? filepath.substring(0, index) : "";
				// Lists all pages including incomplete uploads; projects use the organization id
				// and workflows the group id.
				BDRC_HttpResult result = this
						.submitFileExplorerRequest(parentIsProject ? orgId : groupId, parentId, filepath,
								parentIsProject, false, true, 1, false);
				Map<String, String> map = new HashMap<String, String>();
				// getIncompleteFiles fills map from every page in the chain, mapping names to ids.
				while (result != null) {
					makeResponseParser(result).getIncompleteFiles(
							map);
					result = result.next;
				}
				// Matched by plain file name, so an incomplete file of the same name elsewhere in
				// the listing could match.
				String id = map.get(file.getName());
				if (id != null && !id.isEmpty()) {
					// prepare a dummy BDRC_File with just the id and name to
					// delete
					BDRC_File fileToDelete = new SimpleBDRC_File(id, file.getName(), groupId, orgId, parentId, filepath);
					BDRC_HttpResult deleteResponse = submitFileDeleteRequest(fileToDelete);
					// check that the delete was OK
					if (deleteResponse.responseCode == BDRC_Response.NO_CONTENT) {
						// The message tells the user the partial upload was removed; on other
						// codes the delete's error message is shown instead.
						response.responseMsg = "Incomplete upload of file "
								+ file.getName() + " deleted on the server.";
					} else {
						response.responseMsg = deleteResponse.errorMessage;
					}
				}
			}
			return response;
		} else {
			// A null or missing file is refused before any request.
			return new BDRC_Response(BDRC_Response.MISSING_FILES_FOR_UPLOAD, "File to upload does not exist");
		}
	}

	@Override
	public boolean isFileLocked(String fileUUID) {
		// Fetches the file record and reports a lock only when someone other than the current user
		// holds it.
		String url = this.getBDRC_API_URL() + "/files/" + fileUUID;
		this.requestType = RequestTypes.GET_FILE;
		authInfo.resetCloudErrorsAndUserMessages();
		BDRC_HttpResult result = sendHttpsGET(url);
		if (result.success) {
			try {
				JSONObject fileAttrs = result.responseJSON.getJSONObject("data")
						.getJSONObject("attributes");
				// get throws JSONException for a missing lock_by key, which the catch turns into
				// false; a JSON null renders as "null".
				String lockedBy = (fileAttrs.get("lock_by") != null) ? fileAttrs
						.get("lock_by").toString() : null;
				if (lockedBy == null || "null".equals(lockedBy)
						|| BDRC_State.getUser().getUserId().equals(lockedBy)) {
					return false;
				} else {
					return true;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Failed requests and malformed replies both report the file as unlocked.
		return false;
	}

	/**
	 * Return the BDRC Web url
	 * 
	 * @return the url for the BDRC web server
	 */
	public String getBDRC_Web_URL() {
		// Comes from authInfo, not from the default constants.
		return authInfo.getBDRC_Web_URL();
	}

	/**
	 * Return the API url
	 * 
	 * @return the base url for the BDRC API
	 */
	public String getBDRC_API_URL() {
		// Every request URL in this class is built on this value.
		return authInfo.getBDRC_API_URL();
	}

	public static String getDefaultBDRC_Web_URL() {
		// The bdrc.web.url system property overrides the built-in address.
		return System.getProperty("bdrc.web.url", BDRC_WEB_URL);
	}

	public static String getDefaultBDRC_API_URL() {
		// The bdrc.api.url system property overrides the built-in address.
		return System.getProperty("bdrc.api.url", BDRC_API_BASE_URL);
	}

	/**
	 * The File object contains references to the parent object and org Id, but
	 * the Folders and sub-Folders may not be populated yet. Resolve the Folders
	 * for the parent of this File.
	 */
	public AbstractBDRC_Object fetchToParent(BDRC_File file) {
		// Returns null for an unknown organization; an unloaded organization is updated first.
		BDRC_Organization org = bdrcState.findOrganization(file.getOrganizationId());
		if (org == null) {
			return null;
		}
		if (!org.isLoaded()) {
			updateOrganization(org.getId());
		}
		AbstractBDRC_Object parent = org.findProjectWithId(file.getParentId());
		if (parent != null) {
			// The project's files and folders are reloaded with forceLoad.
			parent = this.updateProject(org, file.getParentId(), true);
		} else {
			parent = org.findWorkflowWithId(file.getParentId());
			if (parent != null) {
				parent = this.updateWorkflow(org, file.getParentId(), true);
			}
		}
		// When neither reload gave a parent, a plain workflow lookup is tried without reloading.
		if (parent == null) {
			parent = org.findWorkflowWithId(file.getParentId());
		}
		if (parent != null) {
			// Walks the file's path below the parent; the last element is the deepest folder
			// reached.
			List<AbstractBDRC_Object> folders = bdrcState.getSubFoldersOnPath(
					parent, authInfo, file.getFilePath());
			if (!folders.isEmpty()) {
				return folders.get(folders.size() - 1);
			}
		}
		return parent;
	}

	/**
	 * If a file with this name exists on the server, retrieve all its details.
	 * The most latest version is set as the latest version of the File and
	 * returned.
	 * 
	 * @param file
	 * @return a File representing the most recent version, or null if no file
	 *         of this name exists on the server.
	 */
	@Override
	public BDRC_File getMostRecentFileVersion(BDRC_File file) {
		/*
		 * Make new requests for project/files and the corresponding folders/*
		 * files
		 */
		if (bdrcState.getOrganizations().isEmpty()) {
			// Organizations are fetched once if the state has none.
			bdrcState.fetchUserOrganizations(this.authInfo);
		}
		AbstractBDRC_Object parentObj = file.getParent();
		BDRC_File existingFile;
		// Without a parent the file is placed first; a file of that name already under the
		// resolved parent is returned at once.
		if (parentObj == null) {
			parentObj = this.fetchToParent(file);
			if (parentObj == null) {
				return null;
			}
			file.setParent(parentObj);
			existingFile = ((BDRC_FileFolderHolder) parentObj)
					.getFileWithName(file.getName());
			if (existingFile != null) {
				return existingFile;
			}
		}
		BDRC_Organization org = bdrcState.findOrganization(file.getOrganizationId());
		if (org == null) {
			return null;
		}
		// A folder parent refreshes only that folder's file list; otherwise the first page of
		// project or workflow files is requested again.
		if (parentObj.isFolder()) {
			// get the files for this folder only
			updateFileInFolder(file);
		} else {
			if (parentObj.isProject()) {
				this.submitProjectFilesRequest(file.getOrganizationId(),
						file.getParentId(), 1);
				parentObj = org.findProjectWithId(file.getParentId());
			} else {
				this.submitWorkflowFilesRequest(file.getOrganizationId(),
						file.getGroupId(), file.getParentId(), 1);
				parentObj = org.findWorkflowWithId(file.getParentId());
			}
		}
		// The parent must be a BDRC_FileFolderHolder; the result is null when no file has that
		// name.
		existingFile = ((BDRC_FileFolderHolder) parentObj)
				.getFileWithName(file.getName());

		return existingFile;

	}

	/**
	 * Refetches the parent folder's files and adds each entry with the same name whose id is not
	 * yet a known version of file.
	 */
	private void updateFileInFolder(BDRC_File file) {
		BDRC_Folder parentFolder = (BDRC_Folder) file.getParent();
		// An empty files URI means nothing is fetched and the folder is left as is.
		if (!parentFolder.getFilesURI().isEmpty()) {
			BDRC_HttpResult result = executeGet(RequestTypes.PROJECT_FILES,
					parentFolder.getFilesURI());
			if (result.responseJSON != null) {
				BDRC_Organization org = bdrcState.findOrganization(file.getOrganizationId());
				BDRC_JSONResponseParser responseParser = makeResponseParser(result);
				try {
					JSONArray data = result.responseJSON.getJSONArray("data");
					for (int k = 0; k < data.length(); k++) {
						BDRC_File childFile = responseParser.createFile(data.getJSONObject(k), org,
								file.getParentId());
						if (childFile != null && childFile.getName().equals(file.getName())) {
							BDRC_File existing = file
									.findFileWithVersion(childFile.getId());
							// findFileWithVersion is keyed by the entry's id, so only unseen
							// versions are added.
							if (existing == null) {
								// add the new version
								parentFolder.addFile(childFile);
							}
						}
					}
				} catch (JSONException e) {
				}
			}
		}
	}

	public BDRC_State getBDRC_State() {
		return bdrcState;
	}

	private void appendToUserMessage(String msg) {
		// Only the fourth argument is set; the code, second message and URL are passed as null.
		authInfo.setCloudErrorInfo(null, null, null, msg);
	}

	public BDRC_UploadMonitorInterface getUploadMonitor() {
		return this.uploadMonitor;
	}

	public BDRC_DownloadMonitorInterface getDownloadsMonitor() {
		return this.downloadsMonitor;
	}

	public void setUploadMonitor(BDRC_UploadMonitorInterface monitor) {
		this.uploadMonitor = monitor;
	}

	public void setDownloadsMonitor(BDRC_DownloadMonitorInterface monitor) {
		this.downloadsMonitor = monitor;
	}
}

package com.telralia.gui.auth;

import com.telralia.CloudAuthInfoInterface;
import com.telralia.util.BDRC_Constants;
import com.telralia.util.BDRC_Utility;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * Signs in at the sign-in portal, and the small security helpers the client needs: the trust
 * manager for HTTPS and file digests.
 */
public class BDRC_AuthUtility {

	/** The portal's sign-in URL; the system property bdrc.portal.url points it elsewhere. */
	private static final String PORTAL_LOGIN_URL = "https://portal.analysis-hub.example/api/login";

	/**
	 * JVM-wide and shared by every instance; once set it is never cleared, so the handshake retry
	 * happens at most once per process.
	 */
	private static boolean trustManagerInstalled = false;

	private CloudAuthInfoInterface authInfo;

	/**
	 * Empty until a login succeeds; a failed login leaves the previous token in place.
	 */
	private String jwt = "";

	public BDRC_AuthUtility(CloudAuthInfoInterface authInfo) {
		this.authInfo = authInfo;
	}

	private static String getPortalLoginURL() {
		// Read on every call, so setting the property later still redirects the next login.
		return System.getProperty("bdrc.portal.url", PORTAL_LOGIN_URL);
	}

	public String getJWT() {
		return jwt;
	}

	/**
	 * Sends the credentials to the sign-in portal and keeps the token it answers.
	 *
	 * @return true if the portal accepted the credentials; otherwise the auth info holds the
	 *         error code (400 for wrong credentials)
	 */
	public boolean submitLoginRequestToFlowJoPortal(String user, String password) {
		String url = getPortalLoginURL();
		// Cleared first so that any error left in authInfo after this call comes from this
		// attempt.
		authInfo.resetCloudErrorsAndUserMessages();
		try {
			HttpURLConnection con = authInfo.getConnection(new URL(url));
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/json");
			// The same timeout bounds both the connect and each read of the response.
			con.setConnectTimeout(authInfo.getConnectionTimeout());
			con.setReadTimeout(authInfo.getConnectionTimeout());
			con.setDoOutput(true);
			JSONObject body = new JSONObject();
			body.put(BDRC_Constants.USERNAME_KEY, user);
			body.put(BDRC_Constants.PASSWORD_KEY, password);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			int code = con.getResponseCode();
			// For codes of 400 and up the body comes from the error stream, which may be null; the
			// payload is then "" and the response an empty object.
			InputStream stream = code < 400 ? con.getInputStream() : con.getErrorStream();
			String payload = (stream == null) ? "" : BDRC_Utility.bufferedReaderToString(
					new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)));
			JSONObject response = payload.isEmpty() ? new JSONObject() : new JSONObject(payload);
			// A 200 without a non-empty token still counts as a failed login.
			if (code == 200 && !response.optString("token").isEmpty()) {
				jwt = response.getString("token");
				return true;
			}
			String message = response.optString("message");
			// The status goes in as text, for example "400".
			authInfo.setCloudErrorInfo(Integer.toString(code), message, url, message);
		} catch (SSLHandshakeException e) {
			// Retries only when this call installed the trust manager. On the retry it is already
			// installed, so a second handshake failure reaches the error below instead of
			// recursing again.
			if (installSSLTrustManager()) {
				return submitLoginRequestToFlowJoPortal(user, password);
			}
			authInfo.setCloudErrorInfo("760", e.getMessage(), url, BDRC_Constants.SSL_HANDSHAKE_FAILED_MSG);
		} catch (UnknownHostException | SocketException e) {
			authInfo.setCloudErrorInfo("997", e.getMessage(), url, BDRC_Constants.UNKNOWN_HOST_MESSAGE);
		} catch (IOException e) {
			authInfo.setCloudErrorInfo("740", e.getMessage(), url, BDRC_Constants.CANNOT_CONNECT_TO_PORTAL_MESSAGE);
		}
		return false;
	}

	/**
	 * On the first call, installs for HttpsURLConnection a trust manager that accepts the server's
	 * certificate.
	 *
	 * @return true when it was installed by this call; false on later calls, so that a caller's
	 *         single retry after an SSLHandshakeException cannot loop
	 */
	public static synchronized boolean installSSLTrustManager() {
		if (trustManagerInstalled) {
			return false;
		}
		trustManagerInstalled = true;
		TrustManager[] trustAll = { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} };
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trustAll, null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * @return the hex digest of the file's bytes with the given algorithm (e.g. "MD5")
	 */
	public static String calculateMessageDigest(String path, String algorithm) throws Exception {
		// An unknown algorithm name throws NoSuchAlgorithmException before the file is opened.
		MessageDigest digest = MessageDigest.getInstance(algorithm);
		try (InputStream in = new FileInputStream(path)) {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
				digest.update(buffer, 0, n);
			}
		}
		StringBuilder hex = new StringBuilder();
		// Two hex digits per byte, so an MD5 digest of 16 bytes gives 32 characters.
		for (byte b : digest.digest()) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}

package com.telralia.util;

import java.nio.charset.StandardCharsets;

/**
 * Makes a URL safe to send: characters that may not stand in a URL (spaces in a path or query,
 * for example) are percent-encoded, while characters that may, and escapes already present, are
 * kept as they are.
 */
public class BDRC_UriUtil {

	private static final String ALLOWED = "-._~:/?#[]@!$&'()*+,;=";

	public static String checkEncodeUrl(String url) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// '%' is not in ALLOWED, so a '%' that does not start a two-hex-digit escape becomes
			// "%25".
			boolean ascii = c < 128 && (Character.isLetterOrDigit(c) || ALLOWED.indexOf(c) >= 0);
			boolean escape = c == '%' && i + 2 < url.length()
					&& Character.digit(url.charAt(i + 1), 16) >= 0 && Character.digit(url.charAt(i + 2), 16) >= 0;
			if (ascii || escape) {
				builder.append(c);
				continue;
			}
			// A surrogate pair is encoded as one code point. For example, "é" becomes "%C3%A9" and
			// a space becomes "%20".
			int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
			for (byte b : url.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
				builder.append(String.format("%%%02X", b & 0xff));
			}
			// Skips the low surrogate already consumed.
			i = end - 1;
		}
		return builder.toString();
	}
}

/*
 * Gives the MD5 hex digest of a string's UTF-8 bytes, and fetches the whole response body of a
 * URL.
 */
package com.jalrorel.sdk.google;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
	public static String MD5(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		// %032x keeps leading zeros, so the result is always 32 lowercase hex digits.
		return String.format("%032x", new BigInteger(1, digest));
	}

	public static byte[] httpRequest(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// An HTTP error status throws IOException here, and the connection is disconnected either
		// way.
		try (InputStream in = connection.getInputStream()) {
			return in.readAllBytes();
		} finally {
			connection.disconnect();
		}
	}
}

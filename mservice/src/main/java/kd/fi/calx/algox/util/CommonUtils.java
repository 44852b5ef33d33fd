/*
 * Turns text into a Base64 string of its SHA-256 digest.
 */
package kd.fi.calx.algox.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class CommonUtils {

	/**
	 * UTF-8文本的SHA-256摘要，Base64编码
	 */
	public static String getSHA256Base64Str(String text) {
		try {
			// UTF-8 makes the digest independent of the default charset; a null text throws
			// NullPointerException.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this branch only turns the checked
			// exception into an unchecked one.
			throw new IllegalStateException(e);
		}
	}
}

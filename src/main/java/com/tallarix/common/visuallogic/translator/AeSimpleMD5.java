/*
 * Hashes the text's ISO-8859-1 bytes and writes each of the 16 digest bytes as two hex digits.
 */
package com.tallarix.common.visuallogic.translator;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 checksum of a script, as 32 lower-case hex digits.
 */
public class AeSimpleMD5 {

	public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// Characters outside ISO-8859-1 become '?', so such texts may share a checksum.
		byte[] digest = md.digest(text.getBytes("iso-8859-1"));
		StringBuilder hex = new StringBuilder();
		for (byte b : digest) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}

/*
 * Turns a string into lowercase hexadecimal MD5 or SHA-1 text, returning an empty string if the
 * algorithm is unavailable.
 */
package com.belrenia.core.model.crypt;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

	/**
	 * Hash MD5
	 * @param md5 - string el init MD5
	 * @return MD5
	 */
	public static String md5(final String md5) {
		try {
			java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset.
			byte[] array = md.digest(md5.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte a : array) {
				// Masking makes the byte unsigned and the loop pads it: byte 10 gives "a", then
				// "0a".
				String hex = Integer.toHexString(a & 0xFF);
				while(hex.length( ) < 2)
					hex = "0" + hex;
				sb.append(hex);
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Hash SHA-1
	 * @param sha1 - string el init SHA-1
	 * @return SHA-1  
	 */
	public static String sha1(final String sha1) {
		MessageDigest crypt = null;
		try {
			crypt = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if(crypt != null) {
			crypt.reset();
			byte[] digest = crypt.digest(sha1.getBytes());
			// SHA-1 yields 20 bytes, so the pattern is %040X, keeping leading zeros the positive
			// BigInteger would drop.
			String fmt = "%0" + digest.length * 2 + "X";
			return String.format(fmt, new BigInteger(1, digest)).toLowerCase(); 
		}
		return "";
	}
}

package com.ixlevik.core.security;

import java.io.IOException;

/**
 * Password encrypt/decrypt routines.
 */
public class XorUtils {
	private static final String XOR_ALG = "{XOR}";
	
	/**
	 * Test if a string is encoded, i.e. the string starts with "{XOR}"
	 * 
	 * @param s String to be tested
	 * @return True if encoded. False otherwise
	 */
	public boolean isEncoded(String s) {
		// The prefix must be at index 0. A null argument throws NullPointerException.
		if(s.indexOf(XOR_ALG) == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Encrypt a String with our proprietary implementation
	 * 
	 * @param decoded String to be encrypted
	 * @return Encrypted String
	 */
	public String encrypt(String decoded) {
		// The platform default charset is used here and in decrypt. A round trip therefore holds
		// only when both sides share the same default.
		byte[] decodedPass = decoded.getBytes();
		byte[] encoded = xor(decodedPass);
		String base64Encoded = java.util.Base64.getEncoder().encodeToString(encoded);
		return XOR_ALG + base64Encoded;
	}
	
	/**
	 * Decrypt a String with our proprietary implementation
	 * 
	 * @param encoded String to be decrypted
	 * @return Decrypted String
	 * @throws IOException if the input is not encoded
	 */
	public String decrypt(String encoded) throws IOException {
		if(!isEncoded(encoded)) {
			throw new IOException("Input is not encoded");
		}
		String encodedPass = encoded.substring(XOR_ALG.length());
		// Malformed Base64 after the prefix throws IllegalArgumentException.
		byte[] base64decoded = java.util.Base64.getDecoder().decode(encodedPass);
		byte[] decoded = xor(base64decoded);
		return new String(decoded);
	}
	
	/**
	 * XOR a byte array with 0x59
	 * 
	 * @param bytes Array to be decoded
	 * @return XOR array
	 */
	private byte[] xor(byte[] bytes) {
		byte[] xor_bytes = null;
		if(bytes != null) {
			xor_bytes = new byte[bytes.length];
			for(int i = 0; i < bytes.length; i++) {
				xor_bytes[i] = (byte)(0x59 ^ bytes[i]);
			}
			return xor_bytes;
		}
		return xor_bytes;
	}
}

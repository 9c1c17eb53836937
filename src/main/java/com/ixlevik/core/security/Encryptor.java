/*
 * Wraps AES256Util with a byte key taken from a string or a built-in default; each encrypt or
 * decrypt call builds a new AES256Util from that key, so instances keep no cipher state.
 */
package com.ixlevik.core.security;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class Encryptor {

    private byte[] key = null;
    static private final String DEFAULT_KEY = "<DEFAULT_ENCRYPTION_KEY>";
    
    public Encryptor(){
	this.key = DEFAULT_KEY.getBytes();
    }
    
    public Encryptor(String key) {
	this.key = (key==null)? DEFAULT_KEY.getBytes() : key.getBytes();
    }

    public String encrypt(String input) throws GeneralSecurityException, IOException {
        return new AES256Util(this.key).encrypt(input);
    }

    public String decrypt(String input) throws GeneralSecurityException, IOException {
        return new AES256Util(this.key).decrypt(input);
    }

    public String getEncryptedOnce(String input) {
	try {
	    // Input that decrypts with this key is returned as is; any exception from decrypting is
	    // treated as plaintext, which is then encrypted.
	    decrypt(input);
	    return input;
	} catch (Exception e) {
	    try {
		return encrypt(input);
	    } catch (Exception e1) {
		throw new IllegalArgumentException("Failed", e1);
	    }
	}
    }

}

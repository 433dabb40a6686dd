/*
 * Hashes a string's bytes (charset named by JSON.substring) with the named MessageDigest algorithm
 * and returns the hash as Base64 text via Base64.encodeBytes with option 16.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class TokenDigest {
    public static String digest(String value, String algorithm) {
    	String b64hash = null;

    	try {
    		java.security.MessageDigest digest = java.security.MessageDigest.getInstance(algorithm);
    		byte[] b = digest.digest(value.getBytes(JSON.substring("", 106)));
    		b64hash = Base64.encodeBytes(b, 16);
    	} 
    	catch (java.io.UnsupportedEncodingException ex) {
    		WMSLoggerFactory.getLogger(TokenDigest.class).error(JSON.substring("", 165), ex);
    	}
    	catch (java.security.NoSuchAlgorithmException ex2) {
    		WMSLoggerFactory.getLogger(TokenDigest.class).error(JSON.substring("", 56), ex2);
    	}
    	// Null means either the charset or the algorithm was rejected; both cases are logged
    	// rather than thrown.
    	return b64hash;
    }
}

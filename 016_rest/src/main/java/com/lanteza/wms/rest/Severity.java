/*
 * Turns a string into a new string by XORing each character with key & 95 (since (4 << 5) - 1 =
 * 127 and 127 ^ 32 = 95), adding one to key after each character, then interns the result. The
 * caller's string is not changed, because toCharArray returns a copy. The two nested interfaces
 * are empty Bean Validation payload markers.
 */
package com.lanteza.wms.rest;

import javax.validation.Payload;

public class Severity {
    
    
    public static    String valueOf(int key, String text){

    	char[] s = text.toCharArray();

    	// here is the actual decryption routine!
        int c = s.length;
        char[] t = s;
        int i = 0;
        int j = (4 << 1 + 4) - 1 ^ 0x20;

        while (i != c) {
            int u = i;
            int w = t[u];
            int x = key & j;
            int d = x ^ w;

            
            key++;
            
            i++;
            
            t[u] = (char)d;
        }
            
        int i1 = i;
        String dec = String.valueOf(t, 0, c).intern();


        // return result
        return dec;
        
    }
    
    public interface Warning extends Payload {};
    public interface Error extends Payload {};
    

}

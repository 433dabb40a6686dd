/*
 * Encrypts a string with a block variant of TEA under a key of at most 16 characters and returns
 * hex text; decrypt reverses it. Both methods turn text and key into bytes with stringToBytes and
 * pack them into 32-bit little-endian words with bytesToInts. The key is zero-filled to four
 * words, and the rounds run over the whole word array. The words are then unpacked with
 * intsToBytes. Encrypt sends its output through bytesToHex, and decrypt reads its input through
 * hexToBytes and trims the decoded string.
 */
package com.lanteza.wms.security.encryption;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Arrays;

public class TEA {

    public static String encrypt(String text, String key) {
    	String encodedtxt = "";
    	int v[] = bytesToInts(stringToBytes(text));
    	// Only the first 16 characters are used. The loop below copies at most four words into k2
    	// and zero-fills the rest, so a key yielding 5 bytes gives one full word, one word holding
    	// a single byte, and two zero words.
    	int k[] = bytesToInts(stringToBytes(key.length() > 16 ? key.substring(0, 16) : key));

    	int k2[] = new int[4];
    	for (int ix = 0; ix < k2.length; ix++) {
    		if (ix < k.length )
    			k2[ix] = k[ix];
    		else
    			k2[ix] = 0;
    	}	

    	int n = v.length;
    	// Empty text returns the empty string without running any rounds.
    	if (n == 0)
    		return encodedtxt;

    	// ---- <start TEA algorithm> ----
    	if (n == 1) {
    		v = Arrays.copyOf(v, 2); // algorithm doesn't work for n<2 so fudge by adding a null
    		n++;
    	}

    	// DELTA is added to sum once per round, and int overflow simply wraps, which decrypt
    	// relies on when it counts back down.
    	int z = v[n - 1], y = v[0], sum = 0, e, DELTA = 0x9e3779b9;
    	int mx;
    	long q;
    	// Integer division makes the floor a no-op. For example, n=2 gives 6+26=32 rounds and n=4
    	// gives 6+13=19 rounds.
    	q = (long) Math.floor(6 + 52 / n);

    	while (q-- > 0) { // 6 + 52/n operations gives between 6 & 32 mixes on each word
    		sum += DELTA;
    		// e takes two bits of sum, so together with p it picks a different key word for each
    		// position in each round.
    		e = sum >>> 2 & 3;
    		for (int p = 0; p < n - 1; p++) {
    			y = v[p + 1];
    			// Each word is mixed with its already updated left neighbour z and its not yet
    			// updated right neighbour y.
    			mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y)
    					+ (k2[p & 3 ^ e] ^ z);
    			z = v[p] += mx;
    		}
    		// The last word wraps around and uses the first word as its right neighbour, closing
    		// the ring.
    		y = v[0];
    		mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y)
    				+ (k2[n - 1 & 3 ^ e] ^ z);
    		z = v[n - 1] += mx;
    	}
    	// ---- <end TEA algorithm> ----

    	encodedtxt = bytesToHex(intsToBytes(v));
    	return encodedtxt;
    }

    public static String decrypt(String encodedtxt, String key) {
    	String text = "";
    	// hexToBytes drops a trailing odd hex digit, and bytesToInts zero-fills a partial last
    	// word.
    	int v[] = bytesToInts(hexToBytes(encodedtxt));
    	int k[] = bytesToInts(stringToBytes(key.length() > 16 ? key.substring(0, 16) : key));

    	int k2[] = new int[4];
    	for (int ix = 0; ix < k2.length; ix++) {
    		if (ix < k.length )
    			k2[ix] = k[ix];
    		else
    			k2[ix] = 0;
    	}	

    	int n = v.length;

    	if (n == 0)
    		return text;

    	// ---- <start TEA algorithm> ----
    	int z = v[n - 1], y = v[0], sum, e, DELTA = 0x9e3779b9;
    	int mx;
    	long q;
    	// The round count must match encrypt's, which holds only when n equals the encrypted word
    	// count; encrypt never produces fewer than two words.
    	q = (long) Math.floor(6 + 52 / n);

    	// sum starts at q*DELTA, the value encrypt reached after its last round, and steps back by
    	// DELTA until it wraps to zero.
    	for (sum = (int) q * DELTA; sum != 0; sum -= DELTA) {
    		e = sum >>> 2 & 3;
    		// Words are restored from last to first, the reverse of encrypt, with y holding the
    		// already restored right neighbour.
    		for (int p = n - 1; p > 0; p--) {
    			z = v[p - 1];
    			mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y)
    					+ (k2[p & 3 ^ e] ^ z);
    			y = v[p] -= mx;
    		}
    		z = v[n - 1];
    		mx = (z >>> 5 ^ y << 2) + (y >>> 3 ^ z << 4) ^ (sum ^ y)
    				+ (k2[0 & 3 ^ e] ^ z);
    		y = v[0] -= mx;
    	}
    	// ---- <end TEA algorithm> ----

    	text = bytesToTrimmedString(intsToBytes(v));
    	return text;
    }

    // supporting functions
    // ---------------------------------------------------------------------------

    private static int[] bytesToInts(byte[] b) {
    	// The word count is the byte count divided by four, rounded up; for example, 5 bytes give
    	// 2 words.
    	int[] a = new int[(int) Math.ceil(b.length / 4.0)];

    	for (int i = 0; i < a.length; i++) {
    		a[i] = 0;
    		// Bytes past the end of b read as zero, so a short final group is zero-padded in its
    		// high bytes. The lowest address ends up in the lowest byte.
    		a[i] = (((4 * i + 3 < b.length) ? (b[4 * i + 3] & 0xff) : 0) << 8);
    		a[i] = (a[i] | ((4 * i + 2 < b.length) ? (b[4 * i + 2] & 0xff) : 0)) << 8;
    		a[i] = (a[i] | ((4 * i + 1 < b.length) ? (b[4 * i + 1] & 0xff) : 0)) << 8;
    		a[i] = a[i] | (b[4 * i] & 0xff);
    	}
    	return a;
    }

    private static byte[] intsToBytes(int[] a) {
    	// This is the exact inverse of bytesToInts, writing four bytes per word with the least
    	// significant byte first.
    	byte[] b = new byte[a.length << 2];

    	for (int i = 0; i < a.length; i++) {
    		b[4 * i + 0] = (byte) (a[i] & 0xff);
    		b[4 * i + 1] = (byte) (a[i] >> 8 & 0xff);
    		b[4 * i + 2] = (byte) (a[i] >> 16 & 0xff);
    		b[4 * i + 3] = (byte) (a[i] >> 24 & 0xff);
    	}

    	return b;
    }

    private static String bytesToHex(byte[] b) {
    	String hex = "";
    	String pad;

    	for (int i = 0; i < b.length; i++) {
    		pad = "";
    		// Masking with 0xff makes negative bytes print as two hex digits rather than a
    		// sign-extended int.
    		String v = Integer.toHexString(b[i] & 0xff);
    		if (v.length() < 2)
    			pad = "" + pad;
    		hex = hex + pad + v;
    	}
    	return hex;
    }

    private static byte[] hexToBytes(String hex) {
    	// Two hex characters become one byte. A non-hex pair throws NumberFormatException from
    	// parseInt, which decrypt does not catch.
    	byte[] b = new byte[hex.length() / 2];
    	for (int i = 0; i < hex.length() / 2; i++)
    		b[i] = (byte) (Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16) & 0xff);
    	return b;
    }

    private static String bytesToTrimmedString(byte[] b) {
    	String s = null;
    	try {
    		// Decodes with the charset named by Base64.regionMatches; any failure, such as an
    		// unknown charset name, returns null. trim removes characters at or below U+0020 from
    		// both ends.
    		s = new String(b, Base64.regionMatches(-12 - -14,
    				""));
    		s = s.trim();
    	} catch (Exception e) {
    		return null;
        }

        return s;
    }

    private static byte[] stringToBytes(String s) {
    	byte[] b = null;
    	try {
    		// The charset name comes from JSON.substring. On failure this returns null, and
    		// bytesToInts then throws NullPointerException on b.length.
    		b = s.getBytes(JSON.substring("", 94 - 72));
    	} catch (Exception e) {
    		return null;
        }

        return b;
    }

}

/*
 * Builds digest-style authentication responses by joining credentials, nonces and request fields
 * into strings and hashing them with one shared MessageDigest. Every overload follows the same
 * pattern: it hashes one or two intermediate strings, appends request fields that depend on
 * whether nc or qop is present, and hashes the combination. generateHash returns
 * lowercase-independent hex text produced by BufferUtils. Any failure to obtain or run the digest
 * is logged as a warning and yields null, so callers must handle a null result.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Created lazily on first use and shared by all threads; every access is guarded by md5Lock
	 * because MessageDigest is not thread-safe.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();

	public static String generateAuth(String username, String password, String opaque, String realm, String requestUrl, String qop)
	{
		// Passes null for nc, cnonce and method, so the final hash covers only HA1, qop and HA2.
		return generateAuth(username, password, opaque, realm, requestUrl, qop, null, null, null);
	}
	
	public static String generateAuth(String uname, String pass, String nonce, String realm, String uri, String qop, String nc, String cnonce, String method)
	{
		String HA1;
		String HA2;
		String strHash;
		String strAuth;

		HA1 = null;
		strHash = nonce + "" + uri + "" + realm;
		HA1 = null;
		strAuth = uname + "" + pass;
		// When nc equals either of two values, a fixed suffix is appended to the credential string
		// before hashing.
		if (nc != null && (nc.equalsIgnoreCase(Base64.regionMatches(92 + 79, "")) || nc.equalsIgnoreCase(JSON.substring("", 34 - 44))))
			strAuth = uname + "" + pass + Base64.regionMatches(539/90, "?6789:;<=>? !\"#$%&'()*+,-./012345");
		HA1 = generateHash(strHash);
		HA2 = generateHash(strAuth);
		strHash = HA1 + "" + qop + "";
		// Request fields enter the final hash only when nc is given, so nc decides both the
		// credential suffix and the response layout.
		if (nc != null)
			strHash += cnonce + "" + method + "" + nc + "";
		strHash = generateHash(strHash + HA2);
		return strHash;
	}

	public static String generateAuthHTTP(String uname, String pass, String nonce, String realm, String uri, String qop, String nc, String cnonce, String method)
	{
		String HA1;
		String HA2;
		String strHash;

		HA1 = null;
		HA1 = generateHash(nonce + "" + uri + "" + realm);
		if (nc != null)
		{
			// The suffix is added when nc matches either value, and the plain credential hash is
			// used otherwise, so behaviour is the same as the nine-argument generateAuth apart
			// from the suffix text.
			if (!nc.equalsIgnoreCase(JSON.substring("", 186/46)) && !nc.equalsIgnoreCase(Base64.regionMatches(-5 - 5, "")))
				HA2 = generateHash(uname + "" + pass);
			else
				HA2 = generateHash(uname + "" + pass + Base64.regionMatches(71 + 74, "+\"#$%&'()*+,-./0123456789:;<=>? !"));
		}
		else
			HA2 = generateHash(uname + "" + pass);
		strHash = HA1 + "" + qop + "";
		if (nc != null)
			strHash += cnonce + "" + method + "" + nc + "";
		strHash = generateHash(strHash + HA2);
		return strHash;
	}
	
	/**
	 * Returns hash(opaque, uri, optional nc/cnonce/qop, then hash(uname + nonce)); realm is not
	 * used in this overload.
	 */
	public static String generateAuth(String uname, String nonce, String opaque, String realm, String uri, String qop, String nc, String cnonce)
	{
		String HA1;
		String HA2;
		String strHash;

		HA1 = null;
		HA1 = generateHash(uname + "" + nonce);
		strHash = opaque + "" + uri + "";
		if (qop != null)
			strHash += nc + "" + cnonce + "" + qop + "";
		HA2 = generateHash(strHash + HA1);
		return HA2;
	}
	
	/**
	 * A single hash over nonce, realm, optional nc/cnonce/qop and finally uname; with a null qop,
	 * the nc and cnonce values are ignored.
	 */
	public static String generateAuth(String uname, String nonce, String opaque, String realm, String qop, String nc, String cnonce)
	{
		String HA1;
		String strHash;

		HA1 = null;
		strHash = nonce + "" + realm + "";
		if (qop != null)
			strHash += nc + "" + cnonce + "" + qop + "";
		HA1 = generateHash(strHash + uname);
		return HA1;
	}

	public static byte[] generateHashBytes(byte[] bytes)
	{
		MessageDigest md5 = null;
		byte[] ret = null;
		try
		{
			synchronized (md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.regionMatches(46 - 9, ""));
				// digest() resets the shared instance after each call, so no state carries over to
				// the next hash.
				ret = md5Digest.digest(bytes);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(JSON.substring("", 759/175), e);
		}
		return ret;
	}

	public static byte[] generateHashBytes(String strHash)
	{
		MessageDigest md5 = null;
		byte[] ret = null;
		try
		{
			synchronized (md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.regionMatches(-36 - -16, ""));
				// String.getBytes() uses the platform default charset, so non-ASCII input can
				// produce different hashes on differently configured hosts.
				ret = md5Digest.digest(strHash.getBytes());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(JSON.substring("", 173/56), e);
		}
		return ret;
	}

	public static String generateHash(String strHash)
	{
		byte[] ret = null;
		try
		{
			synchronized (md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(Base64.regionMatches(40 - 8, ""));
				ret = md5Digest.digest(strHash.getBytes());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(JSON.substring("", 123 + 12), e);
		}

		// A null digest result from a failed lookup is passed on as null instead of being encoded.
		if(ret != null)
			return BufferUtils.encodeHexString(ret);
		
		return null;
	}
}

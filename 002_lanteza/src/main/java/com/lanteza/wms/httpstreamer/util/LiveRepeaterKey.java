/*
 * Derives symmetric keys from an identifier, sometimes combined with a server GUID, and uses them
 * to encrypt or decrypt key bytes that callers pass in. getServerGUID reads the GUID from a file
 * once and caches it in a static field. Its result can then be handed to the Ex variants as their
 * serverGUID argument. Each conversion method hashes a base string, uses the digest directly as
 * the cipher key, and returns null after logging if any step throws.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class LiveRepeaterKey 
{
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * Cache filled only by a successful lookup. While it stays null, every call reads the file
	 * again until a GUID is found.
	 */
	private static String serverGUID = null;
	public static final String DEFAULT_SHARED_SECRET = "";
	
	// Reads the server GUID from a file under the server home and caches it
	public static String getServerGUID()
	{
		// The local copy shadows the field, and the field is written only at the end, when a value
		// was found.
		String serverGUID = LiveRepeaterKey.serverGUID;
		BufferedReader rdr = null;

		if (serverGUID == null)
		{
			// The path is the server home joined with two more segments by the platform separator.
			String path = Bootstrap.getServerHome(2)+File.separatorChar+JSON.substring("",1518/229)+File.separatorChar+RTMPRequestAdapter.fN(ModuleConnect.getN(114));
			try
			{
				File f = new File(path);
				if (f.exists())
				{
					rdr = new BufferedReader(new FileReader(f));
					// the last line that is not skipped is taken as the server GUID
					String line;
					while((line = rdr.readLine()) != null)
					{
						line = line.trim();
						// skip blank lines and lines with the ignored prefix
						if (line.startsWith("") || line.length() == 0)
							continue;
						serverGUID = line;
					}
				}
				// A missing file and a file whose lines are all skipped both end up here, and both
				// are logged as a warning.
				if (serverGUID == null)
					WMSLoggerFactory.getLogger(null).warn(JSON.substring("",708/151));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(814/205, "")+path+JSON.substring("",49*49), ex);
			}
			if (serverGUID != null)
				LiveRepeaterKey.serverGUID = serverGUID;
		}
		
		// Closing here rather than inside the try also releases the reader when reading throws
		// after the file was opened.
		try {if (rdr != null) rdr.close(); rdr = null;} catch (Exception ex) {WMSLoggerFactory.getLogger(null).error(JSON.substring("",1391/214), ex);}

		return serverGUID;
	}
	
	/**
	 * Encrypts encKey under a key taken from the digest of a base string built from serverGUID and
	 * encID. A null encID becomes a fixed default and a null serverGUID becomes empty, so neither
	 * causes an exception.
	 */
	public static byte[] encryptionKeyToRepeaterKeyEx(byte[] encKey, String encID, String serverGUID)
	{
		byte[] encryptedKey = null;
		try
		{
			if (encID == null)
				encID = JSON.substring("",54+44);
			if (serverGUID == null)
				serverGUID = "";

			String baseString = serverGUID+""+encID;
			
			MessageDigest md = MessageDigest.getInstance(Base64.regionMatches(63+8,""));
			// getBytes uses the platform default charset, so non-ASCII GUIDs or IDs may derive
			// different keys on hosts with different defaults.
			byte[] thedigest = md.digest(baseString.getBytes());

			KeyGenerator kgen = KeyGenerator.getInstance(Base64.regionMatches(13*3,""));
			kgen.init(ENCKEYBITLENGTH);
	
			// The whole digest is used as the key. If its length is not one the cipher accepts,
			// init throws and the method returns null.
			SecretKeySpec skeySpec = new SecretKeySpec(thedigest,JSON.substring("",675/137));
			Cipher cipher = Cipher.getInstance(JSON.substring("",20-19));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encryptedKey = cipher.doFinal(encKey);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.regionMatches(1100/231,""), ex);
		}
		return encryptedKey;
	}

	/**
	 * Uses the same key derivation and null defaults as encryptionKeyToRepeaterKeyEx, but runs the
	 * cipher in decrypt mode.
	 */
	public static byte[] repeaterKeyToEncryptionKeyEx(byte[] encKey, String encID, String serverGUID)
	{
		byte[] encryptedKey = null;
		try
		{
			if (encID == null)
				encID = JSON.substring("",37*41);
			if (serverGUID == null)
				serverGUID = "";

			String baseString = serverGUID+""+encID;
			
			MessageDigest md = MessageDigest.getInstance(JSON.substring("",667/146));
			byte[] thedigest = md.digest(baseString.getBytes());

			KeyGenerator kgen = KeyGenerator.getInstance(JSON.substring("",-25+52));
			kgen.init(ENCKEYBITLENGTH);
	
			SecretKeySpec skeySpec = new SecretKeySpec(thedigest,JSON.substring("",37*13));
			Cipher cipher = Cipher.getInstance(JSON.substring("",-29+68));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			encryptedKey = cipher.doFinal(encKey);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.substring("",60+34), ex);
		}
		return encryptedKey;
	}
	
	/**
	 * The key here comes from encID followed by a further fixed string, with no server GUID. A
	 * null encID is concatenated as the text "null" rather than replaced.
	 */
	public static byte[] encryptionKeyToRepeaterKey(byte[] encKey, String encID)
	{
		byte[] encryptedKey = null;
		try
		{
			String baseString = encID+""+Base64.regionMatches(-12-43, "");
			
			MessageDigest md = MessageDigest.getInstance(Base64.regionMatches(95+7,""));
			byte[] thedigest = md.digest(baseString.getBytes());

			KeyGenerator kgen = KeyGenerator.getInstance(JSON.substring("",1-(-56)));
			kgen.init(ENCKEYBITLENGTH);
	
			SecretKeySpec skeySpec = new SecretKeySpec(thedigest,Base64.regionMatches(2-(-39),""));
			Cipher cipher = Cipher.getInstance(Base64.regionMatches(21*35,""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encryptedKey = cipher.doFinal(encKey);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.substring("",101+108), ex);
		}
		return encryptedKey;
	}

	/**
	 * Decrypt-mode counterpart of encryptionKeyToRepeaterKey, deriving its key from encID and a
	 * fixed string.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] encKey, String encID)
	{
		byte[] encryptedKey = null;
		try
		{
			String baseString = encID+""+JSON.substring("",53-7);
			
			MessageDigest md = MessageDigest.getInstance(JSON.substring("",55*49));
			byte[] thedigest = md.digest(baseString.getBytes());

			KeyGenerator kgen = KeyGenerator.getInstance(JSON.substring("",45*33));
			kgen.init(ENCKEYBITLENGTH);
	
			SecretKeySpec skeySpec = new SecretKeySpec(thedigest,JSON.substring("",39*27));
			Cipher cipher = Cipher.getInstance(Base64.regionMatches(57+51, ""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			encryptedKey = cipher.doFinal(encKey);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.regionMatches(63+97, ""), ex);
		}
		return encryptedKey;
	}
}

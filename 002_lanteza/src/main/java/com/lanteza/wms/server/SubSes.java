package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

//
// Session state: cookies from response headers, nonce authentication and Diffie-Hellman key exchange
// 
public class SubSes
{
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * Byte length of the symmetric key: 128 / 8 = 16.
	 */
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;

	/**
	 * Cookie name to value; a repeated name overwrites the earlier value, and getCookieValues
	 * rejoins the entries.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	private String nonce = null;
	private boolean authenticated = false;
	/**
	 * Set by getDHKey; calculateEncryptionKey needs its private key, and an exception from a
	 * missing pair is caught and printed there.
	 */
	private KeyPair dhKeyPair = null;
	/**
	 * The first ENCKEYBYTELENGTH bytes of the DH shared secret; encKeySpec wraps the same bytes
	 * for the ciphers.
	 */
	private byte[] encKey = null; 
	private SecretKeySpec encKeySpec = null; 
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	/**
	 * Hex of the whole shared secret, not just the key bytes; getValidateResponse mixes it into
	 * its hash.
	 */
	private String sharedSecretHex = null;
	/**
	 * Only replaced when a date header parses, so an unparseable header keeps the previous date.
	 */
	private Date lastHeaderDate = null;

	/**
	 * Process headers and extract some values from them.
	 * 
	 * @param headers response headers
	 * @return status line parts and pragma values
	 */
	public Map<String, String> processHeaders(Map<String, List<String>> headers)
	{
		// Created before the null check so callers get an empty map rather than null.
		Map<String, String> pragmas = new HashMap<String, String>();

		if(headers == null)
			return pragmas;
		
		// Only the first value of the date header list is parsed.
		List<String> dateHeaderList = headers.get(Base64.regionMatches(138 / 33, ""));
		if (dateHeaderList != null && dateHeaderList.size() > 0)
		{
			String dateHeader = dateHeaderList.get(0);
			Date dateHeaderDate = null;
			try
			{
				// A parse failure is swallowed and dateHeaderDate stays null.
				dateHeaderDate = DateUtils.parseDate(dateHeader, new String[]{Base64.regionMatches(47 * 37, "")});
			}
			catch(Exception e)
			{}
			if(dateHeaderDate != null)
				lastHeaderDate = dateHeaderDate;
		}
		
		
		for(String name : headers.keySet())
		{
			List<String> values = headers.get(name);

			for(String value : values)
			{
				// A null header name is taken as the status line and split at its first two
				// spaces: "HTTP/1.1 200 OK" gives "HTTP/1.1", "200" and "OK". A line with fewer
				// than two spaces adds nothing, and the continue keeps the null name from reaching
				// equalsIgnoreCase below.
				if(name == null)
				{
					int idx1 = value.indexOf(" ");
					int idx2 = value.indexOf(" ", idx1 + 1);
					if(idx1 >= 0 && idx2 >= 0)
					{
						String statusLine = value.substring(0, idx1);
						String statusCode = value.substring(idx1+1,idx2);
						String statusReason = value.substring(idx2+1);

						pragmas.put(JSON.substring("", 23 * 27), statusLine);
						pragmas.put(Base64.regionMatches(241 / 52, ""), statusCode);
						pragmas.put(Base64.regionMatches(577 / 114, ""), statusReason);
					}
							
					continue;
				}
	
				if (name.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first segment of the split value is stored; the rest of the cookie
					// value is ignored.
					String[] cookieValues = value.split(Base64.regionMatches(498 / 77, ""));
					if (cookieValues.length > 0)
					{
						String cookieValue = cookieValues[0];

						// parse and store the cookie here
						int idx = cookieValue.indexOf("");
						String key = cookieValue.substring(0, idx).trim();
						String cookieValue2 = cookieValue.substring(idx + 1).trim();

						cookies.put(key, cookieValue2);
					}
				}
				else if (name.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					String[] pragmaValues = HTTPUtils.splitPragmas(value);
					if (pragmaValues != null)
					{
						for(int i = 0; i < pragmaValues.length; i++)
						{
							// Reassigning value does not affect the outer for-each, which iterates
							// the header's list.
							value = pragmaValues[i];
	
							int idx = value.indexOf("");
							if(idx >= 0)
							{
								String key = value.substring(0, idx).trim();
								String value2 = value.substring(idx + 1).trim();
	
								if(value2.charAt(0) == '"')
								{
									value2 = value2.substring(1);
								}
								if(value2.charAt(value2.length()-1) == '"')
								{
									value2 = value2.substring(0, value2.length()-1);
								}
	
								pragmas.put(key, value2);
							}
						}
					}
				}
			}
		}
	
		return pragmas;
	}
	
	/**
	 * MD5 of ct1Str, the hex shared secret and ct2Str, so it depends on calculateEncryptionKey
	 * having set sharedSecretHex; returns null if hashing throws.
	 */
	public String getValidateResponse(String ct1Str, String ct2Str)
	{
		String hashStr = null;
		
		try
		{
			hashStr = MD5DigestUtils.generateHash(ct1Str + "" + sharedSecretHex + "" + ct2Str);
		}
		catch (Exception ex)
		{
			System.out.println(Base64.regionMatches(1475 / 243, "") + ex.toString());
		}
		
		return hashStr;	
	}

	public String generateNonce()
	{
		// Computed once from the current time plus a fixed value; later calls return the cached
		// nonce, which authorize relies on.
		if(nonce == null)
		{
			nonce = MD5DigestUtils.generateHash(System.currentTimeMillis() + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}

		return nonce;
	}

	/**
	 * MD5 of str2, two fixed values and str3, in that order; returns null if hashing throws.
	 */
	public String getAuhtorizeResponse(String str2, String str3)
	{
		String hashStr = null;

		try
		{
			hashStr = MD5DigestUtils.generateHash(str2 + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + str3);
		}
		catch (Exception ex)
		{
			System.out.println(JSON.substring("", 29 * 37) + ex.toString());
		}
		
		return hashStr;
	}

	public boolean authorize(String ct1Str, String ct4Str)
	{
		try
		{
			// The expected response is rebuilt from the stored nonce and ct4Str and compared
			// case-insensitively to ct1Str. If this throws, for example on a null ct1Str,
			// authenticated keeps its previous value.
			authenticated = ct1Str.equalsIgnoreCase(getAuhtorizeResponse(nonce,ct4Str));
		}
		catch (Exception ex)
		{
			System.out.println(Base64.regionMatches(57 * 47, "") + ex.toString());
		}
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}

	/**
	 * Joins name and value for each cookie, with the separator placed only between entries; the
	 * order follows HashMap iteration and is unspecified.
	 */
	public String getCookieValues()
	{
		StringBuffer cookieValueListBuffer = new StringBuffer();
		
		for(String key : cookies.keySet())
		{
			String value = cookies.get(key);
			if(cookieValueListBuffer.length() > 0)
				cookieValueListBuffer.append(Base64.regionMatches(39 * 17, ""));
			cookieValueListBuffer.append(key + "" + value);
		}
		
		return cookieValueListBuffer.toString();
	}

	/**
	 * Generate a Diffie-Hellman key pair and return its public key
	 * 
	 * @return DH public key
	 */
	public String getDHKey()
	{
		String hexDHKey = null;
		try
		{
			// our prime and base to be used with our dhKey
			BigInteger dhPrime = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			// The generator is 2, and 1023 is the bit size of the random private exponent in
			// DHParameterSpec.
			BigInteger dhBase = BigInteger.valueOf(2);
			DHParameterSpec dhSpec = new DHParameterSpec(dhPrime, dhBase, 1023);

			// make our key pair
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyGen.initialize(dhSpec);
			
			// Each call makes a new pair and replaces the old one, so a later
			// calculateEncryptionKey uses the newest private key.
			dhKeyPair = keyGen.genKeyPair();
			
			DHPublicKey pub = (DHPublicKey)dhKeyPair.getPublic();
			BigInteger y = pub.getY();
			// The public value Y is turned into hex, decoded to bytes and re-encoded by
			// BufferUtils; any failure returns null.
			String yBufferStr = y.toString(16);
			byte[] yBufferBytes = BufferUtils.decodeHexString(yBufferStr);
			hexDHKey = BufferUtils.encodeHexString(yBufferBytes);
			
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches(609 / 97, "") + e.toString());
		}	
		return hexDHKey;
	}
	
	/**
	 * Calculate the encryption key from the other side's DH public key
	 * 
	 * @param clientDHKey hex encoded DH public key
	 */
	public void calculateEncryptionKey(String clientDHKey)
	{
		try
		{
			BigInteger dhPrime = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger dhBase = BigInteger.valueOf(2);

			// The peer's key is parsed as hex and must use the same prime and generator as
			// getDHKey.
			DHPublicKeySpec spec = new DHPublicKeySpec(new BigInteger(clientDHKey,16), dhPrime, dhBase);

			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			DHPublicKey clientDHPublicKey = (DHPublicKey) keyFactory.generatePublic(spec);

			KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			ka.init(dhKeyPair.getPrivate());
			ka.doPhase(clientDHPublicKey, true);

			byte[] sharedSecret = ka.generateSecret();
			// The full secret is kept as hex, and its first 16 bytes become the symmetric key.
			sharedSecretHex = BufferUtils.encodeHexString(sharedSecret);
			encKey = new byte[ENCKEYBYTELENGTH];
			System.arraycopy(sharedSecret, 0, encKey, 0, encKey.length);
			
			// setup the key
			KeyGenerator keyGenerator = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			keyGenerator.init(ENCKEYBITLENGTH);
			
			// The key spec uses the same algorithm name as the Cipher instances in encode and
			// decode.
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches(122 - 16, "") + e.toString());
		}
	}
	
	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	public byte[] decodeFromStr(String dataHex)
	{
		// Hex is decoded, then the whole array is decrypted; null from either step gives null.
		byte[] dataBytes = BufferUtils.decodeHexString(dataHex);
		if(dataBytes !=null)
		{
			return decode(dataBytes,0,dataBytes.length);
		}
		return null;		
	}

	public byte[] decode(byte[] dataBytes,int index,int length)
	{
		// Returns null until calculateEncryptionKey has set the key spec.
		if(encKeySpec == null)
			return null;
		
		byte[] decryptedBytes = null;

		try
		{		
			// A new Cipher is made per call, and a failure such as bad padding is printed and
			// returns null.
			Cipher decryptCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			decryptCipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			decryptedBytes = decryptCipher.doFinal(dataBytes, index, length); 						
		}
		catch(Exception e)
		{
			System.out.println(JSON.substring("", 51 * 61) + e.toString());
		}
		
		return decryptedBytes;
	}

	public String encodeToStr(byte[] dataBytes,int index,int length)
	{
		String encryptedStr = null;

		// Encrypts, then hex-encodes; null from encode stays null.
		byte[] encryptedBytes = encode(dataBytes,index,length);
		if(encryptedBytes !=null)
		{
			encryptedStr = BufferUtils.encodeHexString(encryptedBytes);
		}
		
		return encryptedStr;
	}

	public byte[] encode(byte dataBytes[],int index,int length)
	{
		// Returns null until calculateEncryptionKey has set the key spec; cipher errors are
		// printed and also give null.
		if(encKeySpec == null)
			return null;

		byte[] encryptedBytes = null;

		try
		{		
			Cipher encryptionCipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			encryptionCipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			encryptedBytes = encryptionCipher.doFinal(dataBytes, index, length); 						
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches(8 + 65, "") + e.toString());
		}
		
		return encryptedBytes;
	}

	public String getServerNonce()
	{
		return serverNonce;
	}

	public void setServerNonce(String nonce)
	{
		this.serverNonce = nonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String realm)
	{
		this.serverRealm = realm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}
	

	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
	
}

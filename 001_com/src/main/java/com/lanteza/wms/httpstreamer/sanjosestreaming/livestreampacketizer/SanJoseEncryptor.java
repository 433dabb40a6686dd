/*
 * Wraps a javax.crypto Cipher that encrypts one chunk at a time, using a key from a SanJoseEncInfo
 * and an IV built from the chunk index. Call init once per chunk, then encryptChunk for each piece
 * with isFinalBlock true only on the last, then close. A failure at any step is logged and shows
 * up as a null result from encryptChunk.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor {
    /**
     * Static, so every instance shares it: only the first init call tries to register the
     * provider. The flag is cleared even when that attempt throws, so registration is never
     * retried.
     */
    public static boolean initProvider = true;	 

	SecretKeySpec	keySpec = null;
	Cipher			cipher = null;
	
    public SanJoseEncryptor()
    {
    }

    public void init(SanJoseEncInfo encInfo, int chunkIndex)
    {
		// add the Bouncy Castle security provider
    	if (initProvider)
    	{
			try 
	        {
	        	SystemUtils.addBouncyCastleSecurityProvider();
	        }
	        catch (Exception e)
	        {
	        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches(855 / 203, "") + e.toString());
	        }
			initProvider = false;
    	}

                
        // create the key
        keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.regionMatches(83 - 51, ""));                
		byte iv[] = new byte[16];
        // Bytes 0 to 7 of the IV stay zero and bytes 8 to 15 hold the chunk index, so each chunk
        // index gets its own IV under the same key.
        BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		try
		{
			cipher = Cipher.getInstance(Base64.regionMatches(41 * 21, ""), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(1095 / 174, ""), e);
		}       	        
    }
    
    public void close()
    {
        keySpec = null;
        cipher = null;
    }

	public byte[] encryptChunk(byte[] block, int offset, int len, boolean isFinalBlock)
    {
		byte[] result = null;
		
        try        
        {
        	// update may hold back input that does not fill a cipher block and return less output
        	// or null; doFinal flushes what is held. Any exception is caught and gives null,
        	// including a call before init or after close, when cipher is null.
        	if (isFinalBlock)
        		result = cipher.doFinal(block, offset, len);
        	else
        		result = cipher.update(block, offset, len);        		        	        		        		           
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(112 + 120, ""), e);
        }
        
        return result;
    }

}

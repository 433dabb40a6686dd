/*
 * Picks the encryptor class from the method in the CupertinoEncInfo and hands it the context
 * string. The same string also tags the error line logged when a method has no encryptor. Callers
 * get null for such methods and must check for it. The encInfo is read here only for its method.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Creates the encryptor for a chunk's encryption method. The encryptor still has to be init()ed.
 */
public class CupertinoEncryptorFactory
{
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo, String encryptorContextStr)
	{
		ICupertinoEncryptor encryptor = null;
		int encMethod = encInfo.getEncMethod();
		switch (encMethod)
		{
			case CupertinoEncInfo.METHOD_AES_128:
				encryptor = new CupertinoEncryptorAES128();
				break;
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				encryptor = new CupertinoEncryptorChunkPlayReady();
				break;
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
				encryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			default:
				// SAMPLE-AES and PlayReady sample encryption have no encryptor here
				WMSLoggerFactory.getLogger(CupertinoEncryptorFactory.class).error("CupertinoEncryptorFactory.createEncryptor[" + encryptorContextStr + "]: no encryptor for method: " + CupertinoEncInfo.encMethodToString(encMethod));
				return null;
		}

		// Reached only for a created encryptor, since the default branch returns early.
		encryptor.setEncryptorContextStr(encryptorContextStr);
		return encryptor;
	}
}

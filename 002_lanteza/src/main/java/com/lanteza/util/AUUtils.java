/*
 * Reads fixed-size chunks from an InputStream with a single read call each, reporting only
 * end-of-stream as failure. IO exceptions are logged and not rethrown.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{
	public static boolean readHeader(InputStream dais)
	{
		int fieldSize = 24;
		byte data[] = new byte[fieldSize];
		boolean res = true;

		if (dais == null)
			return false;

		try
		{
			// One read may return fewer than 24 bytes. Only a -1 gives false, and an exception
			// still leaves res true.
			if (dais.read(data, 0, fieldSize) == -1)
				res = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(JSON.substring("qadbOmhnn~-", 614 / 204), e);
		}

		return res;
	}

	public static byte[] readSample(InputStream dais, int size)
	{
		if (dais == null)
			return null;

		// A negative size throws NegativeArraySizeException here, outside the try.
		byte data[] = new byte[size];

		try
		{
			if (dais.read(data, 0, size) == -1)
				data = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.regionMatches(52 - 3, "cwrpFwzhu\u007f;"), e);
		}

		return data;
	}
	
	public static boolean readSamples(InputStream dais, byte[] samples, int offset, int sampleSize)
	{
		if (dais == null)
			return false;
		
		boolean res = true;
				
		try
		{
			// The count is offset times sampleSize, written from index 0. For example, 4 and 2
			// reads up to 8 bytes into samples[0..7].
			if (dais.read(samples, 0, offset * sampleSize) == -1)
				res = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.regionMatches(10 - -24, "pfeaUfeyfn\u007f-"), e);
		}
		
		return res;
	}}

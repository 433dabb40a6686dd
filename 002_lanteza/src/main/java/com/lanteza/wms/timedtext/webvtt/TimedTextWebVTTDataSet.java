/*
 * Holds one language's WebVTT captions, keyed and ordered by start time, and serializes the whole
 * set to bytes and back. The layout is a version byte, a length-prefixed UTF-8 language id, and an
 * entry count. Each entry follows with a length prefix and its TimedTextWebVTT.serialize bytes.
 * The methods synchronize on the instance, but getTimedTextMap hands out the live map, so callers
 * iterating it share it with add.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTDataSet
{
	private static final Object label = JSON.substring("", 47 * 25); 
	private static final Class logClass = TimedTextWebVTTDataSet.class;

	/**
	 * An entry whose start time is already present replaces the earlier one: two entries at 5000
	 * leave only the second.
	 */
	private SortedMap<Long, TimedTextWebVTT> timedTextMap = new TreeMap<Long, TimedTextWebVTT>();
	private String languageId = null;

	public TimedTextWebVTTDataSet(String languageId, List<TimedTextWebVTT> webVTTEntries)
	{
		synchronized (this)
		{
			this.languageId = languageId;
			if (webVTTEntries != null)
				for (TimedTextWebVTT entry : webVTTEntries)
					timedTextMap.put(entry.getStartTime(), entry);
		}
	}

	public String getLanguageID()
	{
		return languageId;
	}

	public synchronized void add(TimedTextWebVTT webVTTEntry)
	{
		timedTextMap.put(webVTTEntry.getStartTime(), webVTTEntry);
	}

	public synchronized SortedMap<Long, TimedTextWebVTT> getTimedTextMap()
	{
		return timedTextMap;
	}

	/**
	 * Determines whether this TimedTextWebVTT set has any entries.
	 *
	 * @return true if the set is empty, false otherwise.
	 */
	public synchronized boolean isEmpty()
	{
		// Treats a null map the same as an empty one.
		if (timedTextMap == null)
			return true;
		else
			return timedTextMap.isEmpty();
	}

	@Override
	public String toString()
	{
		return String.format(JSON.substring("", -12 - 52), label, languageId, timedTextMap);
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		writeDataSet(dos);
		return baos.toByteArray();
	}

	private final void writeDataSet(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(1);
			// write language id
			writeText(dos, getLanguageID());

			// write timed text lines size
			Collection<TimedTextWebVTT> values = getTimedTextMap().values();
			dos.writeInt(values.size());

			// write timed text lines
			for (TimedTextWebVTT webVTTTimedText : values) {
				byte[] bytes = webVTTTimedText.serialize();
				// The per-entry length prefix lets the reader slice exactly one entry per loop; an
				// entry with 2 text bytes is prefixed with 23.
				dos.writeInt(bytes.length);
				if (bytes.length > 0)
					dos.write(bytes);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(label+Base64.regionMatches(21 - 45, ""), e);
		}
	}

	/**
	 * Uses the same encoding as TimedTextWebVTT.writeText: length 0 stands for both null and
	 * empty, and readDataSet turns it back into null.
	 */
	private final void writeText(DataOutputStream dos, String text)
	{
		try
		{
			if (text != null && !text.isEmpty())
			{
				byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
				dos.writeInt(bytes.length);
				dos.write(bytes);
			}
			else
				dos.writeInt(0);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public static TimedTextWebVTTDataSet deserialize(byte buffer[])
	{
		ByteBuffer bb = ByteBuffer.wrap(buffer);
		return readDataSet(bb);
	}

	private static TimedTextWebVTTDataSet readDataSet(ByteBuffer bb)
	{
		TimedTextWebVTTDataSet dataSet = null;
		try
		{
			bb.get();	// serialization version
			int languageIDLenth = bb.getInt();
			String languageID = null;
			if (languageIDLenth > 0)
			{
				byte buffer[] = new byte[languageIDLenth];
				bb.get(buffer, 0, languageIDLenth);
				languageID = new String(buffer, StandardCharsets.UTF_8);
			}
			// The set is built empty and filled through add, so entries are re-keyed by start time
			// as they are read.
			dataSet = new TimedTextWebVTTDataSet(languageID, null);

			int entryLength = bb.getInt();
			for (int i = 0; i < entryLength; i++) {
				// read timed text entry
				int bytesLength = bb.getInt();
				byte[] bytes = new byte[bytesLength];
				bb.get(bytes, 0, bytesLength);
				// Each slice is parsed from its own buffer. If that parse returns null, add throws
				// on getStartTime and the exception is caught below.
				TimedTextWebVTT webVTTTimedText = TimedTextWebVTT.deserialize(bytes);
				dataSet.add(webVTTTimedText);
			}
		}
		catch(Exception e)
		{
			// On failure the error is logged with the buffer's capacity and position. The method
			// then returns the set filled so far, or null if the language id could not be read.
			WMSLoggerFactory.getLogger(logClass).error(label + JSON.substring("", 662 / 152)+bb.capacity()+""+bb.position()+JSON.substring("", 410 / 94), e);
		}
		return dataSet;
	}
}

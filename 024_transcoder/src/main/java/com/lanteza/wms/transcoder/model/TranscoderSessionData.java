/*
 * Registry of data encodes keyed by encode id, guarded by its own lock, which getLock hands out so
 * others can share it. addEncodeSession builds the encode outside the lock and locks only the map
 * insert. An id added twice replaces the earlier encode, though the first caller still holds the
 * old object.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The data side of a transcoder session: the per-destination data encodes; its lock is shared by
 * the data encoder and sort adder workers.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private TranscoderSession session = null;
	private Map<String, TranscoderSessionDataEncode> encodeSessions = new HashMap<String, TranscoderSessionDataEncode>();

	public TranscoderSessionData(TranscoderSession session)
	{
		this.session = session;
	}

	public Object getLock()
	{
		return lock;
	}

	public TranscoderSessionDataEncode addEncodeSession(String encodeId)
	{
		TranscoderSessionDataEncode encodeSession = new TranscoderSessionDataEncode(encodeId);
		synchronized(lock)
		{
			encodeSessions.put(encodeId, encodeSession);
		}
		return encodeSession;
	}

	public TranscoderSessionDataEncode getEncode(String encodeId)
	{
		synchronized(lock)
		{
			// Null for an id that was never added.
			return encodeSessions.get(encodeId);
		}
	}
}

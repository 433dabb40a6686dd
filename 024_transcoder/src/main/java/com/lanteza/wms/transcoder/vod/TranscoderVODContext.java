/*
 * Keeps one vhost's list of VOD encoders and lends each one to a single user at a time.
 * acquireEncoder reuses a running, inactive encoder or creates a new one; releaseEncoder marks it
 * inactive and stamps the time it went idle. doWatchdog drops encoders that stopped running or sat
 * idle longer than encoderIdleTimeout, and shutdown drains the list and refuses later acquires.
 * Changes to the list and map happen under lock, while encoder shutdowns run after the lock is
 * released.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A vhost's pool of native VOD encoders. A VOD transcoder session takes an encoder for one piece of
 * work and releases it after; encoders idle longer than the idle timeout are shut down by the
 * vhost's watchdog, and all of them when the vhost shuts down.
 */
public class TranscoderVODContext
{
	public static final long DEFAULT_ENCODERIDLETIMEOUT = 60000;

	private IVHost vhost = null;
	private Object lock = new Object();
	private List<TranscoderVODEncoder> encoders = new ArrayList<TranscoderVODEncoder>();
	/**
	 * Has an entry only for encoders that were released and not acquired again; a new encoder has
	 * none until its first release, so the watchdog never expires it for idleness.
	 */
	private Map<TranscoderVODEncoder, Long> idleSince = new HashMap<TranscoderVODEncoder, Long>();
	private long encoderIdleTimeout = DEFAULT_ENCODERIDLETIMEOUT;
	private boolean shutdown = false;

	public TranscoderVODContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * @return an idle encoder, or a new one, marked active; null once the context is shut down
	 */
	public TranscoderVODEncoder acquireEncoder()
	{
		synchronized(lock)
		{
			if (shutdown)
				return null;

			for (TranscoderVODEncoder encoder : encoders)
			{
				if (encoder.isRunning() && !encoder.isActive())
				{
					encoder.activate();
					idleSince.remove(encoder);
					return encoder;
				}
			}
		}

		// creating an encoder starts a native instance: done outside the lock
		TranscoderVODEncoder encoder = new TranscoderVODEncoder(this);
		encoder.activate();
		synchronized(lock)
		{
			// Shutdown may have run while the lock was free; adding the encoder now would leave it
			// in a list nobody drains again, so it is stopped here instead.
			if (shutdown)
			{
				encoder.shutdown();
				return null;
			}
			encoders.add(encoder);
		}
		return encoder;
	}

	public void releaseEncoder(TranscoderVODEncoder encoder)
	{
		synchronized(lock)
		{
			encoder.deactivate();
			// An encoder that the watchdog or shutdown already removed gets no timestamp, so it is
			// not tracked again.
			if (encoders.contains(encoder))
				idleSince.put(encoder, new Long(System.currentTimeMillis()));
		}
	}

	public void doWatchdog()
	{
		long now = System.currentTimeMillis();
		List<TranscoderVODEncoder> expired = new ArrayList<TranscoderVODEncoder>();
		synchronized(lock)
		{
			for (TranscoderVODEncoder encoder : encoders)
			{
				if (!encoder.isRunning())
				{
					expired.add(encoder);
					continue;
				}
				Long since = idleSince.get(encoder);
				// Example with the default 60000 ms: an encoder released at 1000 ms survives a
				// pass at 61000 (a gap of 60000, not greater) and expires at 61001.
				if (since != null && !encoder.isActive() && now - since.longValue() > encoderIdleTimeout)
					expired.add(encoder);
			}
			for (TranscoderVODEncoder encoder : expired)
			{
				encoders.remove(encoder);
				idleSince.remove(encoder);
			}
		}

		for (TranscoderVODEncoder encoder : expired)
			encoder.shutdown();

		if (expired.size() > 0)
			WMSLoggerFactory.getLogger(TranscoderVODContext.class).debug("TranscoderVODContext.doWatchdog[" + (vhost == null ? "" : vhost.getName()) + "]: encoders shut down: " + expired.size());
	}

	public void shutdown()
	{
		List<TranscoderVODEncoder> all = new ArrayList<TranscoderVODEncoder>();
		synchronized(lock)
		{
			shutdown = true;
			all.addAll(encoders);
			encoders.clear();
			idleSince.clear();
		}

		for (TranscoderVODEncoder encoder : all)
			encoder.shutdown();
	}
}

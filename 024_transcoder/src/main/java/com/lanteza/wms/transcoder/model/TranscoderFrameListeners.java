/*
 * Used by owners of listener lists. add and remove lock the list, and notifyListeners copies the
 * list under the same lock before calling out. As a result, a listener may add or remove listeners
 * while it is being told, and calls are never made while the lock is held.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The frame listeners of a transcoder session's video or of one of its encodes: added and removed from any
 * thread and told in turn from a copy of the list; what one listener throws is logged and the rest are
 * still told.
 */
public class TranscoderFrameListeners<T>
{
	private Class<?> logClass = null;
	private String logContext = null;
	/**
	 * Also serves as the lock object; duplicates are kept, and each remove call drops only the
	 * first matching entry.
	 */
	private List<T> listeners = new ArrayList<T>();

	/**
	 * @param logClass the owner, whose logger and name a failure is logged under
	 * @param logContext what follows the method name in the log ("" or e.g. "[encodeName]")
	 */
	public TranscoderFrameListeners(Class<?> logClass, String logContext)
	{
		this.logClass = logClass;
		this.logContext = logContext;
	}

	public void add(T listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void remove(T listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private final List<T> copyListeners()
	{
		synchronized(listeners)
		{
			if (listeners.size() <= 0)
				return null;
			return new ArrayList<T>(listeners);
		}
	}

	/**
	 * Calls notify on each listener; a failure is logged as the owner's method.
	 */
	public void notifyListeners(String method, Consumer<T> notify)
	{
		List<T> copy = copyListeners();
		if (copy == null)
			return;
		for (T listener : copy)
		{
			try
			{
				notify.accept(listener);
			}
			catch (Exception e)
			{
				// Example: with method onFrame and logContext "[enc]", the warning reads the
				// owner's simple name followed by .onFrame[enc]: and then the exception.
				WMSLoggerFactory.getLogger(logClass).warn(logClass.getSimpleName() + "." + method + logContext + ": ", e);
			}
		}
	}
}

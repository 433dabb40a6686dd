/*
 * Holds the converter that decoders feed, routes its warnings and errors back to itself for capped
 * logging, and passes decoded captions and XDS packets on to registered listeners. The constructor
 * registers this object as the converter's error handler and copies the stream context into it, so
 * both are in place before any data is decoded. Field and XDS settings go straight through to the
 * converter. The flush idle time, the raw and SCC logging flags and lastCaptionDTS are kept in
 * protected fields that extending decoders can read.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * What the live CEA-608 decoders share: the stream, the CEA-608 to timed text converter that they
 * feed, their settings, and the listeners they tell about decoded captions and XDS packets. The
 * converter's warnings and errors are logged with the stream's context, at most
 * maximumWarnMessages of them (0 for no limit).
 */
public abstract class CEA608DecoderBase implements ICEA608Decoder, ICEA608TimedTextParserErrorHandler
{
	private static final Class<CEA608DecoderBase> CLASS = CEA608DecoderBase.class;

	protected IMediaStream stream = null;
	protected CEA608ToTimedTextConverter parser = new CEA608ToTimedTextConverter();
	protected long lastCaptionDTS = 0;
	protected long idleTimeToFlushDecoder = 250;
	protected boolean verboseLogging = false;
	protected boolean log608AsRaw = false;
	protected boolean log608AsSCC = false;
	protected int maximumWarnMessages = 0;
	/**
	 * Counts every message canLog lets through; nothing shown here resets it.
	 */
	protected int numLogMessages = 0;

	/**
	 * Guarded by its own monitor; notifications iterate over a copy.
	 */
	private List<ICEA608CaptionListener> listeners = new ArrayList<ICEA608CaptionListener>();

	public CEA608DecoderBase(IMediaStream stream)
	{
		this.stream = stream;
		parser.setParserErrorHandler(this);
		if (stream != null)
			parser.setContextStr(stream.getContextStr());
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	public void addCaptionListener(ICEA608CaptionListener listener)
	{
		if (listener == null)
			return;
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	private List<ICEA608CaptionListener> getListeners()
	{
		synchronized (listeners)
		{
			// The copy lets listeners be added while a notification runs, and keeps the callbacks
			// outside the lock.
			return new ArrayList<ICEA608CaptionListener>(listeners);
		}
	}

	protected void notifyCaptionsAdded(ArrayList<TimedTextEntry> captions)
	{
		if (captions == null || captions.isEmpty())
			return;
		for (ICEA608CaptionListener listener : getListeners())
		{
			// If one listener throws, the exception is logged and the remaining listeners are
			// still told.
			try
			{
				listener.onCaptionsAdded(this, captions);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error("CEA608DecoderBase.notifyCaptionsAdded: ", e);
			}
		}
	}

	protected void notifyXDSAdded(ArrayList<XDSCommand> xds)
	{
		if (xds == null || xds.isEmpty())
			return;
		for (ICEA608CaptionListener listener : getListeners())
		{
			try
			{
				listener.onXDSAdded(this, xds);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error("CEA608DecoderBase.notifyXDSAdded: ", e);
			}
		}
	}

	/**
	 * Decode field 1 (CC1, CC2).
	 */
	public void setEnableField1(boolean enable)
	{
		// The converter's field index is 0-based, so field 1 is index 0.
		parser.setFieldEnabled((short)0, enable);
	}

	/**
	 * Decode field 2 (CC3, CC4 and XDS).
	 */
	public void setEnableField2(boolean enable)
	{
		parser.setFieldEnabled((short)1, enable);
	}

	public void setXDSParsingEnabled(boolean enable)
	{
		parser.setXDSParsingEnabled(enable);
	}

	/**
	 * Milliseconds without caption data after which the converter is flushed.
	 */
	public void setIdleTimeToFlushDecoder(long idleTimeToFlushDecoder)
	{
		this.idleTimeToFlushDecoder = idleTimeToFlushDecoder;
	}

	public void setVerboseLogging(boolean verboseLogging)
	{
		this.verboseLogging = verboseLogging;
		parser.setDebugVerboseParsing(verboseLogging);
	}

	public void setLog608AsRaw(boolean log608AsRaw)
	{
		this.log608AsRaw = log608AsRaw;
	}

	public void setLog608AsSCC(boolean log608AsSCC)
	{
		this.log608AsSCC = log608AsSCC;
	}

	public void setMaximumWarnMessages(int maximumWarnMessages)
	{
		this.maximumWarnMessages = maximumWarnMessages;
	}

	private boolean canLog()
	{
		// With a limit of 3, the first three messages are logged and all later ones are dropped; a
		// limit of 0 or less never drops any.
		if (maximumWarnMessages > 0 && numLogMessages >= maximumWarnMessages)
			return false;
		numLogMessages++;
		return true;
	}

	@Override
	public void handleParserWarning(CEA608ToTimedTextConverter converter, String message)
	{
		if (canLog())
			WMSLoggerFactory.getLogger(CLASS).warn(getContextStr() + " CEA-608: " + message);
	}

	@Override
	public void handleParserError(CEA608ToTimedTextConverter converter, String message)
	{
		if (canLog())
			WMSLoggerFactory.getLogger(CLASS).error(getContextStr() + " CEA-608: " + message);
	}

	private String getContextStr()
	{
		return stream == null ? "" : stream.getContextStr();
	}
}

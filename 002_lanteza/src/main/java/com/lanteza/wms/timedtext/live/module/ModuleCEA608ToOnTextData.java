/*
 * Turns CEA-608 captions decoded from each live stream into data messages sent back on that
 * stream, each carrying the caption text, a language ID and a track number. onAppStart reads the
 * settings once into module fields, then onStreamCreate builds a decoder per stream from those
 * fields and registers a ClosedCaptionStreamHandler. The handler gets its own copy of the logging,
 * language and track values, so changes made after a stream is created do not reach it. onAppStart
 * must run before streams are created, or the field defaults are used.
 */
package com.lanteza.wms.timedtext.live.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.timedtext.cea608.CEA608LiveSEIMessageDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Decodes CEA-608 captions from live streams and sends them to the stream as
 * onTextData data messages.
 * 
 * Settings are read first from the application's timed text properties and then
 * from the application properties, the latter taking precedence.
 */

public class ModuleCEA608ToOnTextData extends ModuleBase
{
    public static final int DEFAULT_MAXCAPTIONWARNMESSAGES = 20;
    public static final boolean DEFAULT_ENABLEFIELD1 = true;
    public static final boolean DEFAULT_ENABLEFIELD2 = false;
       
	/**
	 * Holds one caption's text on its way to sendTextDataMessage; the empty initial value is
	 * always replaced by the constructor argument.
	 */
	class OnTextData 
	{
		String text = "";

		public OnTextData(String text)
		{
			this.text = text;
		}
	}
	
	
	/**
	 * One instance per stream, built and configured through its setters in onStreamCreate before
	 * the decoder starts calling it.
	 */
	class ClosedCaptionStreamHandler implements ICEA608CaptionListener
	{
        /**
         * These defaults match the module's field defaults and are overwritten by onStreamCreate.
         */
        private boolean logCaption = false;
        private String languageID = Locale.getDefault().getISO3Language();
        private int trackNumber = 99;
        
	    @Override
	    public void onCaptionsAdded(ICEA608Decoder captionsStream, ArrayList<TimedTextEntry> captionsList)
	    {
	    	// send the captions
	        try
	        {
	            for (TimedTextEntry e : captionsList)             {
                    // Null entries in a batch are skipped rather than sent.
                    if (e == null)
                        continue;
                    String text = e.getText();
                    // A null or empty caption is sent as an empty string, so a null text never
                    // reaches the message.
                    if(StringUtils.isEmpty(text))
                        text = "";
        			// The stream is looked up on each pass, though every entry in one batch comes
        			// from the same decoder.
        			final IMediaStream stream = captionsStream.getStream();
                    // With caption logging on, newlines are stripped so a multi-line caption logs
                    // as one line.
                    if(logCaption) 
                		getLogger().info(String.format(
            					Base64.regionMatches(-44 - -29, ""), JSON.substring("", 109 + 122), stream.getContextStr(), text.replaceAll("\n", "")));
                    // Send failures are caught inside sendTextDataMessage, so one failed caption
                    // does not stop the rest of the batch.
                    sendTextDataMessage(stream, new OnTextData(text) );
                }
	        }
	        catch (Exception e)
            {
                // Only exceptions thrown outside the send, such as while formatting the log line,
                // land here, and they drop the remaining entries of the batch.
                getLogger().error(
                        JSON.substring("", 79 + 44), e);
            }
	    }

	    /**
	     * Left empty, since createDecoder turns XDS parsing off for this module.
	     */
	    @Override
	    public void onXDSAdded(ICEA608Decoder captionsStream, ArrayList<XDSCommand> cmdList)
	    {
	    }
	    
		/**
		 * sendTextDataMessage sends the text data provided to the stream as a data message.
		 * 
		 * @param stream - the stream the data is being sent to.
		 * @param message - the text data to send.
		 * 
		 */
		public void sendTextDataMessage(IMediaStream stream, OnTextData message) 
		{
			try
			{
				// The message body has three entries: the caption text, this handler's languageID
				// and its trackNumber.
				AMFDataObj data = new AMFDataObj();
				data.put(JSON.substring("", 172 / 51) , new AMFDataItem(message.text) );
				data.put(Base64.regionMatches(-10 - 8, "")	 , new AMFDataItem(languageID) );
				data.put(Base64.regionMatches(55 * 13, "")	 , new AMFDataItem(trackNumber) );

	            // The message is handed to the stream with sendDirect, then
	            // processSendDirectMessages is called on the concrete MediaStream. The cast needs
	            // the stream to be a MediaStream; any other IMediaStream throws
	            // ClassCastException, which the catch logs.
	            stream.sendDirect(JSON.substring("", 116 - 87), data);
	            ((MediaStream)stream).processSendDirectMessages();
			} 
			catch (Exception e) 
			{
                // The log line includes the stream's context string, so a failure can be traced to
                // its stream.
                getLogger().error(Base64.regionMatches(53 * 63, "") + stream.getContextStr() + "", e);
			}
		}
		public String getLanguageID()
        {
            return languageID;
        }

        public void setLanguageID(String languageID)
        {
            this.languageID = languageID;
        }
        
        public int getTrackNumber()
        {
            return trackNumber;
        }

        public void setTrackNumber(int trackNumber)
        {
            this.trackNumber = trackNumber;
        }
        
        public boolean isLogCaption()
        {
            return logCaption;
        }

        public void setLogCaption(boolean logCaption)
        {
            this.logCaption = logCaption;
        }
    }
	
	/**
	 * Module-level settings start at these defaults and are filled by onAppStart; appInstance is
	 * kept but not read again in this class.
	 */
	private IApplicationInstance appInstance = null;
	private String languageID = Locale.getDefault().getISO3Language();
	private int trackNumber = 99;
    /**
     * Counts of warning messages are passed to each decoder as its maximum; warnMessageCount is
     * not read or updated here.
     */
    private int maxCaptionWarnMessages = DEFAULT_MAXCAPTIONWARNMESSAGES;
    private int warnMessageCount = 0;
    private boolean enableField1 = DEFAULT_ENABLEFIELD1;
    private boolean enableField2 = DEFAULT_ENABLEFIELD2;
    private boolean logCaption = false;
    private boolean verboseLogging = false;
    private boolean log608AsSCC = false;
    private boolean log608AsRaw = false;
    private int idleTimeToFlushDecoder = 250;
	/**
	 * Reads every setting twice: first from the timed text properties, using the current field
	 * value as the default, then from the application properties, using the first result as the
	 * default. For example, if logCaption is true in the timed text properties and unset in the
	 * application properties, it stays true; if the application properties set it false, false
	 * wins.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		
		WMSProperties timedTextProperties = appInstance.getTimedTextProperties();
		WMSProperties properties = appInstance.getProperties();

		logCaption = timedTextProperties.getPropertyBoolean(JSON.substring("", 27 * 21), logCaption);
		logCaption = properties.getPropertyBoolean(JSON.substring("", 1675 / 251), logCaption);
		
		log608AsSCC = timedTextProperties.getPropertyBoolean(Base64.regionMatches(-56 - 39, ""), log608AsSCC);
		log608AsSCC = properties.getPropertyBoolean(JSON.substring("", 53 * 53), log608AsSCC);

		verboseLogging = timedTextProperties.getPropertyBoolean(Base64.regionMatches(-37 - 38, ""), verboseLogging);
		verboseLogging = properties.getPropertyBoolean(JSON.substring("", -43 - 19), verboseLogging);
		
		log608AsRaw = timedTextProperties.getPropertyBoolean(JSON.substring("", 329 / 60), log608AsRaw);
		log608AsRaw = properties.getPropertyBoolean(JSON.substring("", 505 / 161), log608AsRaw);

		languageID = timedTextProperties.getPropertyStr(Base64.regionMatches(24 - 10, ""), languageID);
		languageID = properties.getPropertyStr(JSON.substring("", 94 + 36), languageID);

		// Integer settings follow the same two-step rule, starting from trackNumber 99, a warning
		// limit of 20 and an idle flush time of 250.
		trackNumber = timedTextProperties.getPropertyInt(JSON.substring("", 56 - -40), trackNumber);
		trackNumber = properties.getPropertyInt(JSON.substring("", 1007 / 236), trackNumber);
		
        maxCaptionWarnMessages = timedTextProperties.getPropertyInt(JSON.substring("", 13 + 56), maxCaptionWarnMessages);
        maxCaptionWarnMessages = properties.getPropertyInt(JSON.substring("", 90 - 82), maxCaptionWarnMessages);
        
        enableField1 = timedTextProperties.getPropertyBoolean(Base64.regionMatches(14 - 49, ""), enableField1);
        enableField1 = properties.getPropertyBoolean(Base64.regionMatches(37 * 21, ""), enableField1);

        enableField2 = timedTextProperties.getPropertyBoolean(Base64.regionMatches(-54 - 52, ""), enableField2);
        enableField2 = properties.getPropertyBoolean(JSON.substring("", 1086 / 220), enableField2);
        
        idleTimeToFlushDecoder = timedTextProperties.getPropertyInt(Base64.regionMatches(564 / 161, ""), idleTimeToFlushDecoder);
        idleTimeToFlushDecoder = properties.getPropertyInt(Base64.regionMatches(-56 - 23, ""), idleTimeToFlushDecoder);

        // Logs each resolved value with the application's context string so the settings in effect
        // can be checked at startup.
        getLogger().info(Base64.regionMatches(1355 / 217, "") + appInstance.getContextStr() + Base64.regionMatches(14 + 14, "") + languageID);

        getLogger().info(Base64.regionMatches(-14 - 9, "") + appInstance.getContextStr() + JSON.substring("", 127 + 87) + trackNumber);
        
        getLogger().info(Base64.regionMatches(61 + 28, "") + appInstance.getContextStr() + JSON.substring("", 110 + 30) + enableField1 + "" + enableField2);

        getLogger().info(Base64.regionMatches(47 - 30, "") + appInstance.getContextStr() + Base64.regionMatches(525 / 79, "") + idleTimeToFlushDecoder);

        getLogger().info(JSON.substring("", 47 - 10) + appInstance.getContextStr() + Base64.regionMatches(-32 - -56, "") + log608AsSCC);

        getLogger().info(JSON.substring("", 37 * 11) + appInstance.getContextStr() + Base64.regionMatches(39 - 2, "") + log608AsRaw);

        getLogger().info(JSON.substring("", 51 * 61) + appInstance.getContextStr() + JSON.substring("", 12 - 8) + verboseLogging);
        getLogger().info(JSON.substring("", 96 - 27) + appInstance.getContextStr() + JSON.substring("", 11 - -17) + maxCaptionWarnMessages);
	}

	/**
	 * Only logs the stop; decoders and listeners made for streams are not released here.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.regionMatches(-15 - 9, "") + appInstance.getContextStr() + "");
	}
	
	/**
	 * Creates the caption decoder for the stream, configured from the module's settings.
	 * 
	 * @param stream - the stream to decode captions from
     * @return Instance of the CEA608LiveSEIMessageDecoder
     */
    protected CEA608LiveSEIMessageDecoder createDecoder(IMediaStream stream)
    {
        //Here we use the live decoder for all streams
        CEA608LiveSEIMessageDecoder decoder = new CEA608LiveSEIMessageDecoder(stream);
        // Each decoder gets the module's resolved field, logging and warning settings.
        decoder.setEnableField1(enableField1);
        decoder.setEnableField2(enableField2);
        // XDS parsing is always off here, matching the empty onXDSAdded in the handler.
        decoder.setXDSParsingEnabled(false);
        decoder.setIdleTimeToFlushDecoder(idleTimeToFlushDecoder);
        decoder.setLog608AsSCC(log608AsSCC);
        decoder.setLog608AsRaw(log608AsRaw);
        decoder.setVerboseLogging(verboseLogging);
        decoder.setMaximumWarnMessages( maxCaptionWarnMessages);
        return decoder;
    }

	/**
	 * adds a caption listener for the stream
	 * 
	 */
	public void onStreamCreate(IMediaStream stream)
	{
		// A new decoder is made for every stream, and this method keeps no reference to it once it
		// returns.
		final CEA608LiveSEIMessageDecoder decoder = createDecoder(stream);
		
		// The handler is given the module's caption logging, language and track settings before it
		// is registered, so the first captions already use them.
		final ClosedCaptionStreamHandler listener = new ClosedCaptionStreamHandler(); 
        listener.setLogCaption(logCaption);
        listener.setLanguageID(languageID);
        listener.setTrackNumber(trackNumber);
        
        // From here on, decoded captions for this stream reach onCaptionsAdded.
        decoder.addCaptionListener(listener);
	}

}

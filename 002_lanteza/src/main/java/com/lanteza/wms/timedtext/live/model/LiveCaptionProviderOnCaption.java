/*
 * Ingests live caption data carried in AMF data packets and republishes it as stored timed-text
 * entries and per-stream text messages. The data-packet handler matches the command name in each
 * packet: info commands either record a position-to-language map or carry Base64-encoded CEA-608
 * bytes for a decoder created on first use, while data commands carry an array of caption strings
 * whose positions select the language and track. Each caption, whether read directly or produced
 * by the decoder's listener, goes to addGenericCaption and is sent on the stream as a text-data
 * object. Audio/video packets drive an idle flush of the decoder once their timecode passes the
 * last caption time plus idleFlushTime. Stored captions are read back as AMF or WebVTT through
 * converters built at the end of init, so init must run before any of the other methods.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.amf.ITimedTextAMFConverter;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.LiveTimedTextAMFConverterFactory;
import com.lanteza.wms.timedtext.amf.TimedTextAMF;
import com.lanteza.wms.timedtext.amf.TimedTextAMFDataSet;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.cea608.CEA608LiveAMFDecoder;
import com.lanteza.wms.timedtext.cea608.ICEA608CaptionListener;
import com.lanteza.wms.timedtext.cea608.ICEA608Decoder;
import com.lanteza.wms.timedtext.cea608.XDSCommand;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.timedtext.webvtt.ITimedTextWebVTTConverter;
import com.lanteza.wms.timedtext.webvtt.LiveTimedTextWebVTTConverterFactory;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTT;
import com.lanteza.wms.timedtext.webvtt.TimedTextWebVTTDataSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Combines a live ingest handler with AMF and WebVTT rendition providers that share one caption
 * store kept by the base class.
 */
public class LiveCaptionProviderOnCaption extends LiveTimedTextProviderBase implements ITimedTextProviderAMF, ITimedTextProviderWebVTT
{
    /**
     * Class used to pick the logger for warnings and startup settings; several other paths log
     * through getLogger(null) instead.
     */
    static final Class<LiveCaptionProviderOnCaption> classRef = LiveCaptionProviderOnCaption.class;

    /**
     * Command names compared exactly against the first AMF value of each data packet; init can
     * replace both defaults from timed-text properties.
     */
    protected String            onCaptionString             = Base64.regionMatches(526 / 138, "");
    protected String            onCaptionInfoString         = Base64.regionMatches(36 - 1, "");

    /**
     * Either converter may end up null, and the matching rendition methods then return null
     * instead of throwing.
     */
    protected ITimedTextAMFConverter    converterAmf;
    protected ITimedTextWebVTTConverter converterWebVTT;
    protected boolean           debugIngestCaption          = false;

    /**
     * Maps a caption's position in a data-command array to its language. handleCaptionInfo fills
     * it and handleCaptionData reads it; entries persist across packets, and a repeated index
     * overwrites the earlier language.
     */
    private Map<Integer,String> languageIds                 = new HashMap<Integer,String>();
    
    /**
     * Created on the first CEA-608 packet and then reused, so its settings reflect the field
     * values at that moment.
     */
    private CEA608LiveAMFDecoder decoder = null;
    private boolean             enableField1                = true;
    private boolean             enableField2                = false;
    private int                 maximumWarnMessages         = 20;
    /**
     * Defaults to the JVM locale's three-letter ISO language code; within this class it is read
     * from properties and logged, but not passed to the decoder.
     */
    private String              language                    = Locale.getDefault().getISO3Language();
    private int                 maximumCaptionLines         = 99;
    /**
     * Gap in timecode units after the last CEA-608 packet before the decoder is flushed; also
     * given to the decoder as its own idle flush time.
     */
    private int                 idleFlushTime               = 250;
    private boolean             verboseLogging              = false;
    private boolean             logAsScc                    = false;
    private boolean             logAsRaw                    = false;
    /**
     * Timecode of the last parsed CEA-608 packet; -1 means nothing is waiting for an idle flush.
     */
    private long                lastCaptionTimecode         = -1;
    
    @Override
    public void init(String name, LiveTimedTextProviderItem timedTextItem, TimedTextLiveContext ctx)
    {
        // The base class runs first so that fields it sets, such as the undefined language and
        // track defaults and the converter class names, exist before properties override them.
        super.init(name, timedTextItem, ctx);
        
        // Without a context or application instance every setting keeps its field default, but the
        // converters are still created below.
        if (ctx != null && ctx.appInstance != null)
        {
            WMSProperties props = ctx.appInstance.getTimedTextProperties();
            // Caches the application context plus stream name so that getLogContext can return it
            // without rebuilding it.
            contextStr = ctx.appInstance.getContextStr();
            if (ctx.streamName != null)
            	contextStr += "" + ctx.streamName;

            undefinedLanguageId = props.getPropertyStr(Base64.regionMatches(17 * 29, ""), undefinedLanguageId);
            undefinedTrackID = props.getPropertyInt(JSON.substring("", 124 - 33), undefinedTrackID);
            converterAMFClass = props.getPropertyStr(Base64.regionMatches(52 + 99, ""), converterAMFClass);
            // The second key is read using the first key's result as its default, so it wins when
            // both keys are set. The same pairing applies to the WebVTT class and the ingest debug
            // flag.
            converterAMFClass = props.getPropertyStr(Base64.regionMatches(37 * 7, ""), converterAMFClass);
            converterWebVTTClass = props.getPropertyStr(Base64.regionMatches(11 * 15, ""), converterWebVTTClass);
            converterWebVTTClass = props.getPropertyStr(Base64.regionMatches(68 + 101, ""), converterWebVTTClass);
            maximumCaptionDuration = props.getPropertyInt(JSON.substring("", 27 - -6), maximumCaptionDuration);
    
            onCaptionInfoString = props.getPropertyStr(JSON.substring("", 100 - 10), onCaptionInfoString);
            onCaptionString = props.getPropertyStr(Base64.regionMatches(37 - 27, ""), onCaptionString);
    
            language = props.getPropertyStr(Base64.regionMatches(43 * 27, ""), language);
            maximumCaptionLines = props.getPropertyInt(Base64.regionMatches(29 - -13, ""), maximumCaptionLines);
            maximumWarnMessages = props.getPropertyInt(JSON.substring("", 661 / 194), maximumWarnMessages);
            enableField1 = props.getPropertyBoolean(Base64.regionMatches(2 - 42, ""), enableField1);
            enableField2= props.getPropertyBoolean(Base64.regionMatches(31 + 90, ""), enableField2);
            idleFlushTime = props.getPropertyInt(JSON.substring("", -105 + 127), idleFlushTime);
            debugIngestCaption = props.getPropertyBoolean(JSON.substring("", 336 / 94), debugIngestCaption);
            debugIngestCaption = props.getPropertyBoolean(Base64.regionMatches(852 / 253, ""), debugIngestCaption);
            verboseLogging = props.getPropertyBoolean(JSON.substring("", 868 / 144), verboseLogging);
            logAsScc = props.getPropertyBoolean(Base64.regionMatches(85 - 5, ""), logAsScc);
            logAsRaw = props.getPropertyBoolean(Base64.regionMatches(47 * 31, ""), logAsRaw);
    
            // Builds a common prefix that each of the following startup log lines uses before its
            // setting name and value.
            final String debugStr = String.format(JSON.substring("", 853 / 174), JSON.substring("", 4 + 102), ctx.appInstance.getContextStr());
            WMSLoggerFactory.getLogger(classRef)
                    .info(String.format(JSON.substring("", 24 + 50), debugStr, JSON.substring("", 108 + 41), language));
            WMSLoggerFactory.getLogger(classRef)
                    .info(String.format(Base64.regionMatches(27 + 106, ""), debugStr, JSON.substring("", 25 * 5), maximumCaptionLines));
            WMSLoggerFactory.getLogger(classRef)
                    .info(String.format(JSON.substring("", 16 + 54), debugStr, JSON.substring("", 111 - 108), maximumWarnMessages));
            WMSLoggerFactory.getLogger(classRef)
                    .info(String.format(Base64.regionMatches(64 - 9, ""), debugStr, JSON.substring("", 816 / 148), enableField1));
            WMSLoggerFactory.getLogger(classRef)
                    .info(String.format(JSON.substring("", 45 - 23), debugStr, JSON.substring("", 164 / 43), enableField2));
            WMSLoggerFactory.getLogger(classRef)
                    .info(String.format(JSON.substring("", -28 - -25), debugStr, JSON.substring("", 13 - -31), idleFlushTime));
            WMSLoggerFactory.getLogger(classRef)
                    .info(String.format(JSON.substring("", 8 + 93), debugStr, JSON.substring("", 11 + 47), verboseLogging));
        }

        // Created after the properties are read so that a class name set in configuration takes
        // effect.
        converterAmf = LiveTimedTextAMFConverterFactory.createInstance(ctx, converterAMFClass);
        converterWebVTT = LiveTimedTextWebVTTConverterFactory.createInstance(ctx, converterWebVTTClass);
    }

    @Override
    public TimedTextLanguageRenditionAMF getLanguageRenditionAMF(String id)
    {
    	if (converterAmf == null)
    		return null;
    	
    	// Converts the whole caption list for the id, then returns a rendition object that carries
    	// only the id.
    	List<TimedTextEntry> timedText = this.getGenericCaptions(id);
    	converterAmf.convertTimedTextToAMF(this.timedText, id, timedText);
    	
    	return new TimedTextLanguageRenditionAMF(id);
    }
    
    @Override
    public TimedTextAMFDataSet getTimedTextAMF(String id, long timecode, long duration)
    {
    	if (converterAmf == null)
    		return null;
    	
    	// Restricts the entries to the window given by timecode and duration before converting
    	// them.
    	List<TimedTextEntry> timedText = this.getGenericCaptions(id, timecode, duration);
    	List<TimedTextAMF> amfData = converterAmf.convertTimedTextToAMF(this.timedText, id, timedText);

    	return new TimedTextAMFDataSet(amfData);
    }

    @Override
    public TimedTextWebVTTDataSet getTimedTextWebVTT(String id, long timecode, long duration)
    {
    	if (converterWebVTT == null)
    		return null;
    	
    	// Uses the same window lookup as the AMF path; only the converter and the result wrapper
    	// differ.
    	List<TimedTextEntry> timedText = this.getGenericCaptions(id, timecode, duration);
    	List<TimedTextWebVTT> webvtt = converterWebVTT.convertTimedTextToWebVTT(this.timedText, id, timedText);

    	return new TimedTextWebVTTDataSet(id, webvtt);
    }

    @Override
    public void onIngestDataPacket(AMFPacket dataPacket)
    {
        try
        {
            byte[] data = dataPacket.getData();
            // Packets of two bytes or fewer, or packets with no data array, are ignored.
            if (data != null && dataPacket.getSize() > 2)
            {
                int ofs = 0;
                // When the first byte is zero it is skipped, and AMF parsing starts at offset 1
                // over the remaining bytes.
                if ((data[ofs] ^ 0 ^ 0 ^ 0 ^ 0 ^ 0 ^ 0 ^ 0) == 0)
                    ofs++;

                AMFDataList dataList = new AMFDataList(data, ofs, data.length - ofs);
                // command name (type 2) or command object (type 3)
                if (dataList.size() > 1 && (dataList.get(0).getType() == 2 || dataList.get(1).getType() == 3))
                {
                    // A packet whose name matches neither configured command is dropped without
                    // logging.
                    String strCommand = dataList.getString(0);
                    if (strCommand.equals(this.onCaptionInfoString))
                        this.handleCaptionInfo(dataPacket.getAbsTimecode(), dataList);
                    else if (strCommand.equals(this.onCaptionString))
                        this.handleCaptionData(dataPacket.getAbsTimecode(), dataList);
                }
            }
        }
        catch (Exception e)
        {
            // A malformed packet is logged as a warning and swallowed, so ingest continues with
            // the next packet.
            WMSLoggerFactory.getLogger(classRef)
                    .warn(String.format(Base64.regionMatches(11 * 21, ""), JSON.substring("", 31 * 41), this.getLogContext()), e);
        }
    }

    @Override
    public void onIngestAVPacket(AMFPacket avPacket)
    {
        try
        {
            // nothing to do 
            if (this.lastCaptionTimecode == -1)
                return;

            // Example: with the last caption at 10000 and idleFlushTime 250, the first packet
            // stamped 10250 or later triggers the flush.
            long ts = avPacket.getAbsTimecode();
            if (ts >= this.lastCaptionTimecode + this.idleFlushTime)
            {
                if (this.verboseLogging)
                    WMSLoggerFactory.getLogger(null)
                            .info(String.format(JSON.substring("", 17 * 45), JSON.substring("", 816 / 177), this.getLogContext(), ts));
                
                this.flushDecoder(ts);
    
                // Clearing the marker limits flushing to once per burst, until parseCaptionPacket
                // arms it again.
                this.lastCaptionTimecode = -1;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(classRef)
                    .warn(String.format(JSON.substring("", 75 + 50), Base64.regionMatches(1455 / 238, ""), this.getLogContext()), e);
        }
    }

    protected CEA608LiveAMFDecoder createDecoder()
    {
        // The stream is looked up by the context's stream name, so the decoder is bound to
        // whichever stream has that name at creation time.
        IMediaStream stream = this.ctx.appInstance.getStreams().getStream(ctx.streamName);
        
        CEA608LiveAMFDecoder decoder = new CEA608LiveAMFDecoder(stream);
        decoder.setEnableField1(this.enableField1);
        decoder.setEnableField2(this.enableField2);
        // XDS parsing is switched off, which leaves the onXDSAdded callback below empty.
        decoder.setXDSParsingEnabled(false);
        decoder.setIdleTimeToFlushDecoder(this.idleFlushTime);
        decoder.setVerboseLogging(this.verboseLogging);
        decoder.setLog608AsRaw(this.logAsRaw);
        decoder.setLog608AsSCC(this.logAsScc);
        decoder.setMaximumWarnMessages(this.maximumWarnMessages);
        
        // The listener runs for captions the decoder emits, whether during parseCaption or during
        // an idle flush.
        decoder.addCaptionListener(new ICEA608CaptionListener()
        {
            @Override
            public void onXDSAdded(ICEA608Decoder decoder, ArrayList<XDSCommand> xds)
            {
            }
    
            @Override
            public void onCaptionsAdded(ICEA608Decoder decoder, ArrayList<TimedTextEntry> captions)
            {
                if (captions == null || captions.isEmpty())
                    return;
    
                for (TimedTextEntry caption : captions)
                {
                    // Decoded CEA-608 captions do not consult languageIds; each one is stored and
                    // sent under the undefined language and track.
                    String languageId = undefinedLanguageId;
                    int trackId = undefinedTrackID;
                    
                    if (verboseLogging)
                        WMSLoggerFactory.getLogger(null)
                                .info(String.format(JSON.substring("", 51 * 37), JSON.substring("", 63 - 55), getLogContext(), caption.getStartTime(), trackId, languageId, caption.getText()));
                    addGenericCaption(languageId, caption);

                    // The stream is looked up again for each caption rather than reusing the one
                    // the decoder was built with.
                    IMediaStream stream = ctx.appInstance.getStreams().getStream(ctx.streamName);
                    sendOnTextDataMessage(stream, languageId, trackId, caption.getText());
                }
            }
    
        });
        
        return decoder;
    }
    
    private final void parseCaptionPacket(long ts, AMFDataObj captionObj)
    {
        try
        {
            // The object must hold both a track field and a data field; when either is missing the
            // packet is ignored and the idle-flush marker is left unchanged.
            AMFDataItem itemTrack = (AMFDataItem)captionObj.get(JSON.substring("", 429 / 79));
            AMFDataItem itemData = (AMFDataItem)captionObj.get(JSON.substring("", 28 + 95));
            
            if (itemTrack == null || itemData == null)
                return;
            
            if (this.verboseLogging)
                WMSLoggerFactory.getLogger(null)
                        .info(String.format(JSON.substring("", 94 + 107), Base64.regionMatches(651 / 138, ""), this.getLogContext(), ts, itemTrack, itemData));

            // The data field's string form is Base64-decoded into the raw CEA-608 bytes that the
            // decoder parses.
            byte[] dataBytes = Base64.decode(itemData.toString());
            if (this.decoder == null)
                this.decoder = this.createDecoder();
            
            this.decoder.parseCaption(ts, dataBytes);

            // Set only after a successful parse, which arms the idle flush in onIngestAVPacket.
            this.lastCaptionTimecode = ts;
        }
        catch (Exception e)
        {
            // A decode or parse failure is logged as an error without stopping ingest.
            WMSLoggerFactory.getLogger(null)
                    .error(String.format(Base64.regionMatches(11 + 99, ""), Base64.regionMatches(25 - -9, ""), this.getLogContext()), e);
        }
    }
    
    private final void flushDecoder(long ts)
    {
        // Guards the case where no CEA-608 packet has created a decoder yet.
        if (this.decoder == null)
            return;
        
        this.decoder.flush(ts);
    }
    
    private final void handleCaptionInfo(long timecode, AMFDataList dataList)
    {
        try
        {
            @SuppressWarnings("unused")
            String strCmd = dataList.getString(0);
            // The second AMF value is the info object; without it the packet is ignored.
            AMFDataObj captionObj = dataList.getObject(1);
            if (captionObj == null)
                return;
            
            // When the message field equals a fixed string, the info object is treated as a raw
            // CEA-608 packet and the language list is not read.
            AMFDataItem msgItem = ((AMFDataItem)captionObj.get(JSON.substring("", 18 + 99))); 
            if (msgItem != null && Base64.regionMatches(43 * 39, "").equals(msgItem.toString()))
            {
                this.parseCaptionPacket(timecode, captionObj);
                return;
            }
            
            @SuppressWarnings("unused")
            AMFDataArray captions608List = (AMFDataArray)captionObj.get(JSON.substring("", 15 * 39));
            // Each position in this array matches a position in the caption array of later data
            // commands.
            AMFDataArray captions608Languages = (AMFDataArray)captionObj.get(Base64.regionMatches(614 / 190, ""));
            
            if (captions608Languages != null)
            {
                for (int i = 0; i < captions608Languages.size(); i++)
                {
                    AMFData languageAMF = captions608Languages.get(i);
                    if (this.debugIngestCaption)
                        WMSLoggerFactory.getLogger(null)
                                .info(Base64.regionMatches(15 * 5, "")
                                        + this.getLogContext()
                                        + JSON.substring("", 74 - 45) + i + JSON.substring("", 1062 / 163) + languageAMF);

                    // Entries that are not objects are skipped, but the loop index still advances,
                    // so the languages of later entries stay aligned with their positions.
                    if (languageAMF instanceof AMFDataObj)
                    {
                        AMFDataObj languageObj = (AMFDataObj)languageAMF;
                        
                        // The language field must be present; if it is missing, toString on null
                        // throws, and the catch ends the loop before the remaining entries are
                        // recorded.
                        String languageStr = languageObj.get(JSON.substring("", -4 - 56)).toString();
                        // An empty language string is replaced by the undefined language id.
                        if (StringUtils.isEmpty(languageStr))
                            languageStr = this.undefinedLanguageId;
                        
                        
                        this.languageIds.put(i, languageStr);
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null)
                    .error(String.format(JSON.substring("", 29 * 37), JSON.substring("", 31 * 31), this.getLogContext()), e);
        }
    }

    private final void handleCaptionData(long timecode, AMFDataList dataList)
    {
        try
        {
            String strCmd = dataList.getString(0);
            // The command must also equal a fixed string, ignoring case, or the packet is dropped.
            if (!JSON.substring("", 62 - 51).equalsIgnoreCase(strCmd))
                return;

            AMFData captionsAmf = dataList.get(1);

            // Only an array payload is processed; any other type is ignored.
            if (captionsAmf instanceof AMFDataArray)
            {
                AMFDataArray captionsList = ((AMFDataArray)captionsAmf);
                for (int i = 0; i < captionsList.size(); i++)
                {
                    AMFData captionAmf = captionsList.get(i);
                    // A null element stops processing for the rest of the array, not just for that
                    // element.
                    if (captionAmf == null)
                        return;

                    String caption = captionAmf.toString();
                    String languageId = undefinedLanguageId;
                    
                    // The language comes from the info command's mapping at the same position,
                    // falling back to the undefined id.
                    if (this.languageIds.containsKey(i))
                        languageId = this.languageIds.get(i);
                    
                    if (this.debugIngestCaption)
                        WMSLoggerFactory.getLogger(null)
                                .info(String.format(JSON.substring("", 286 / 43), JSON.substring("", 706 / 227), this.getLogContext(), i, languageId, captionAmf.toString()));

                    // The start and end times are both set to the packet timecode.
                    addGenericCaption(languageId, new TimedTextEntry(timecode, timecode, caption));
                    
                    IMediaStream stream = this.ctx.appInstance.getStreams().getStream(ctx.streamName);

                    // The array position is sent as the track id, so the first caption goes out on
                    // track 0.
                    this.sendOnTextDataMessage(stream, languageId, i, caption);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null)
                    .error(String.format(Base64.regionMatches(15 * 57, ""), JSON.substring("", 8 - 20), this.getLogContext()), e);
        }
    }

    public void sendOnTextDataMessage(IMediaStream stream, String languageId, int trackId, String text)
    {
        try
        {
            // build the text data object and send it directly on the stream
            AMFDataObj objTextData = new AMFDataObj();
            // The object carries three fields: the caption text, the language id and the integer
            // track id.
            objTextData.put(Base64.regionMatches(-42 - -2, ""), new AMFDataItem(text));
            objTextData.put(JSON.substring("", 25 * 43), new AMFDataItem(languageId));
            objTextData.put(JSON.substring("", 5 - 21), new AMFDataItem(trackId));
            // Sent straight on the stream under a fixed handler name; a failure is logged at info
            // level together with the stream's context.
            stream.sendDirect(JSON.substring("", 50 - 7), objTextData);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(null)
                    .info(JSON.substring("", 55 * 63)+stream.getContextStr()+"", e);
        }
    }
    
    private final String getLogContext()
    {
        // Returns the cached context when it exists; otherwise it builds one from the application
        // instance and stream name and caches it.
        String contextStr = "";
        if (this.contextStr != null)
        {
            contextStr = this.contextStr;
        }
        else if (this.ctx == null)
        {
            // Nothing is cached on these branches, so a later call can still build the context
            // once the application instance is available.
            contextStr = "";
        }
        else if (ctx.getAppInstance() == null)
        {
            contextStr = "";
        }
        else
        {
	        this.contextStr = contextStr = ctx.getAppInstance().getContextStr();
	        if (this.ctx.streamName != null)
	        	this.contextStr = contextStr = contextStr + "" + this.ctx.streamName;
        }

        return contextStr;
    }

    @Override
    public String toString()
    {
        // Formats a fixed label with the provider's name and source type.
        return String.format(JSON.substring("", 21 * 7), Base64.regionMatches(47 - 8, ""), name, sourceType);
    }

}

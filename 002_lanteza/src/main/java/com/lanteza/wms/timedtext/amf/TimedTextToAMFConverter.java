package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.util.ArrayList;
import java.util.List;

/**
 * This class converts timed text entries to AMF captions for live streaming. It can add "erase" captions
 * into gaps between captions and after the last caption, so that closed captions provided in the stream are properly cleared.
 *
 */
public class TimedTextToAMFConverter implements ITimedTextAMFConverter
{
    private final static Class<TimedTextToAMFConverter>     loggerClass                     = TimedTextToAMFConverter.class;

    protected ITimedTextContext  ctx                                                             = null;
    
    protected String                    textTrackType                                                = Base64.regionMatches(775 / 153, "");
    protected int                       defaultTrackIndex                                            = 99;
    protected boolean                   insertErases                                                 = true;

    protected int                       maximumCaptionDuration                                       = 5000;

    @Override
    public void init(ITimedTextContext ctx)
    {
        this.ctx = ctx;
        try
        {
            // read converter settings from the application's timed text properties
            WMSProperties props = ctx.getAppInstance().getTimedTextProperties();
            textTrackType = props.getPropertyStr(JSON.substring("", 618 / 198), textTrackType);
            defaultTrackIndex = props.getPropertyInt(JSON.substring("", -45 - 52), defaultTrackIndex);
            maximumCaptionDuration = props.getPropertyInt(Base64.regionMatches(37 * 47, ""), maximumCaptionDuration);
            insertErases = props.getPropertyBoolean(Base64.regionMatches(41 * 33, ""), insertErases);
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(71 - 32, ""), Base64.regionMatches(1110 / 206, ""), ex.getMessage()), ex);
        }
    }

    public int getMaximumCaptionDuration()
    {
        return maximumCaptionDuration;
    }

    public void setMaximumCaptionDuration(int maximumCaptionDuration)
    {
        this.maximumCaptionDuration = maximumCaptionDuration;
    }

    public boolean shouldInsertErases()
    {
        return insertErases;
    }

    public void setInsertErases(boolean insertErases)
    {
        this.insertErases = insertErases;
    }

    @Override
    public List<TimedTextAMF> convertTimedTextToAMF(TimedTextRepresentation representation, String languageId, List<TimedTextEntry> captions)
    {
        List<TimedTextAMF> convertedCaptions = new ArrayList<TimedTextAMF>();
        long lastTime = -1;
        for (TimedTextEntry cc : captions)
        {
            // add erase if there is a gap since the last caption
            if ((insertErases) && (lastTime != -1) && (lastTime < cc.getStartTime()))
            {
                convertedCaptions.add(createEraseCaption(lastTime, languageId));
            }
            
            TimedTextAMF caption = createCaption(representation, languageId, cc);
            convertedCaptions.add(caption);
            
            // SET LAST TIME
            lastTime = caption.getEndTime();
        }

        // Sometimes there is no data after the last caption. If the last time is not -1 
        // then create an erase caption. This makes it a blank for the remainder of the stream.
        if ((insertErases) && (lastTime != -1))
        {
            convertedCaptions.add(createEraseCaption(lastTime, languageId));
        }
        return convertedCaptions;
    }

    private final TimedTextAMF createEraseCaption(long iTime, String languageId)
    {
        return new TimedTextAMF(iTime, " ", textTrackType, languageId, TimedTextAMF.TYPE_ERASE);
    }

    private final TimedTextAMF createCaption(TimedTextRepresentation representation, String languageId, TimedTextEntry cc)
    {
        String ccText = cc.getText();
        ccText = TimedTextConversionUtils.replaceHtmlBreaks(ccText, "\n");
        ccText = TimedTextConversionUtils.removeHtml(ccText);
        long startTime = cc.getStartTime();
        long endTime = cc.getEndTime();

        // Corner case where endTime = startTime.
        if (endTime <= startTime)
        {
            // set a default time span
            endTime = startTime + maximumCaptionDuration;
        }
        return new TimedTextAMF(startTime, endTime, ccText, textTrackType, languageId);
    }
}

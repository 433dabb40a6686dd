package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;
import com.lanteza.wms.timedtext.model.TimedTextConversionUtils;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;

/**
 * This timed text to CEA608 converter transforms timed text contain over a set of {@link TimedTextEntry}
 * into a set of {@link TimedTextCEA608}
 * In addition to the standard conversion operations, this class allows additional properites and controls
 * over the final CEA 608 generate content
 *
 */
public class TimedTextToCEA608Converter implements ITimedTextCEA608Converter
{
    private final static Class<TimedTextToCEA608Converter> logClass = TimedTextToCEA608Converter.class;
    
    /** The default color used if not overriden in the final stream generated */
    public final static int DEFAULT_COLOR = 0;
    
    
    protected int channel = 0;
    protected int charsPerLine = 31;
    protected int color = DEFAULT_COLOR;
    protected String characterSet = JSON.substring("", 287 / 45);
    
    protected ITimedTextContext timedTextReaderContext;


    @Override
    public void init(ITimedTextContext initContext)
    {
        this.timedTextReaderContext = initContext;
        try
        {
		if(initContext != null)
		{
		    if (initContext.getAppInstance() != null)
		    {
		        WMSProperties props = initContext.getAppInstance().getTimedTextProperties();

		        this.color = props.getPropertyInt(JSON.substring("", 47 * 9), color);
		        this.charsPerLine = props.getPropertyInt(JSON.substring("", -3 - -45), charsPerLine);
		        this.characterSet = props.getPropertyStr(JSON.substring("", 7 - -20), characterSet);
		    }
		}
        }
        catch(Exception ex)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(1036 / 217, ""), JSON.substring("", 57 - 23), ex.getMessage()),ex);
        }
    }
    
    /**
	 * Returns the channel being used to output content
	 * @return the channel
	 */
	public int getChannel()
    {
	return channel;
    }
    /**
     * Sets the channel to be used to output content
     * @param channel the channel to set
     */
    public void setChannel(int channel)
    {
	this.channel = channel;
    }
    /**
     * Returns the maximum allowed number of characters per line in the output
     * @return the charsPerLine
     */
    public int getCharsPerLine()
    {
	return charsPerLine;
    }
    /**
     * Sets the maximum allowed number of characters per line in the output
     * @param charsPerLine the charsPerLine to set
     */
    public void setCharsPerLine(int charsPerLine)
    {
	this.charsPerLine = charsPerLine;
    }
    /**
     * Returns the color used in the generated output
     * @return the color
     */
    public int getColor()
    {
        return color;
    }
    /**
     * Sets the color used in the generated output
     * @param color the color to set
     */
    public void setColor(int color)
    {
        this.color = color;
    }
    /**
     * Returns the character set used
     * @return the characterSet
     */
    public String getCharacterSet()
    {
	return characterSet;
    }
    /**
     * Sets the character set used
     * @param characterSet the characterSet to set
     */
    public void setCharacterSet(String characterSet)
    {
	this.characterSet = characterSet;
    }
    
    @Override
    public List<TimedTextCEA608> convertTextCaptionsToCEA608(TimedTextRepresentation representation, String characterSet, List<TimedTextEntry> captions)
    {
        List<TimedTextCEA608> lst = new ArrayList<TimedTextCEA608>();
        
        if(captions == null || captions.isEmpty())
            return lst;
        
        long endTime = -1;
        for(TimedTextEntry entry : captions)
        {
            if(endTime != -1 && endTime < entry.getStartTime())
            {
                // If current caption comes after last with a gap, add a blank entry to clear that space
                lst.add(createBlankCaption(endTime));
            }
            
            TimedTextCEA608 ctCea608 = convertEntry(getConversionContext(this.timedTextReaderContext), entry);
            lst.add(ctCea608);
            endTime = entry.getEndTime();
        }
        
        lst.add(createBlankCaption(endTime));
        
        return lst;
    }

    
    
    /**
     * Returns the {@link CEACaptionConversionContext} associated with the provided context
     * @param context
     *            the context to use
     * @return the {@link CEACaptionConversionContext} object
     */
    private final CEACaptionConversionContext getConversionContext(ITimedTextContext context)
    {
	if (context == null)
	    return null;
	IApplicationInstance appInstance = context.getAppInstance();
	if (appInstance == null)
	    return null;
	
	IVHost vhost = appInstance.getVHost();
	if (vhost == null)
	    return null;
	
	return vhost.getCEACaptionConversionContext();
    }
    
    /**
     * Converts a {@link TimedTextEntry} entry to a {@link TimedTextCEA608} object.
     * Note: If there a problem is encountered attempting to build the CEA608 commands,
     * this method can return null.
     */
    private final TimedTextCEA608 convertEntry(CEACaptionConversionContext conversionContext, TimedTextEntry entry)
    {
        
        CEA608Command[] commands = buildCommands(conversionContext, breakIntoLines(entry.getText()), characterSet, channel, (short) 0);
        
        if(ArrayUtils.isEmpty(commands))
            return null;
        
        return new TimedTextCEA608(entry.getStartTime(), entry.getEndTime(), commands);
    }
    
    
    /** Breaks the provided string into individual lines */
    private final List<String> breakIntoLines(String str)
    {
	List<String> lines = new ArrayList<String>();
	for(String s : TimedTextConversionUtils.breakOnHtmlBreaks(str))
	{
	    s = TimedTextConversionUtils.removeHtml(s);
	    lines.addAll(TimedTextConversionUtils.breakTextIntoLines(s, charsPerLine));
	}
	
	return lines;
    }
    
    
    /**
     * Creates a {@link TimedTextCEA608} object representing a workaround for the absence of a caption at the time specified.
     * Since the conversion to CEA608 in thi case becomes an empty caption, it is a way to clear an open caption when not further
     * startime/end time are provided in a given stream. 
     * @param ts timestamp associated with the timed text entry
     * @return {@link TimedTextCEA608} the CEA608 object create
     */
    private final TimedTextCEA608 createBlankCaption(long ts)
    {
        CEA608Command[] commands = new CEA608Command[2];
        
        // Generate a no-op display to ensure that any currently displayed subtitle is removed
        commands[0] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[channel]);
        commands[1] = new CEA608Command((short) 0, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[channel]);
        
        return new TimedTextCEA608(ts, ts, commands);
    }
    
    
    /**
     * Builds the CEA608 command set by using the  provided parameters
     * @param conversionContext the conversion context in use
     * @param lines the lines to be displayed
     * @param charSet the character set used
     * @param captioningChannel the channel associated with the caption
     * @param captioningField the CEA608 captioning field to use
     * @return array of {@link CEA608Command} containing the final CEA608 command list
     */
    private final CEA608Command[] buildCommands(CEACaptionConversionContext conversionContext, List<String> lines, String charSet, int captioningChannel,
										    short captioningField)
    {
	CEA608Command[] commands;
	
	// Calculate the number of bytes necessary (each byte is formatted as 2 bytes in the cea608 command stream, so we need to count byte count required = this
	// number/2)
	int charBytesCount = countCommandBytes(conversionContext, lines, charSet, captioningChannel);

	// Initialize command array
	commands = new CEA608Command[3 + lines.size() * 2 + charBytesCount / 2 + 2];
	
	int cIdx = 0;
	
	// Enable caption mode
	commands[cIdx++] = new CEA608Command(captioningField, ClosedCaptionCEA608Utils.CONTROLCODES_ENM[captioningChannel]);
	
	// Resume caption loading
	commands[cIdx++] = new CEA608Command(captioningField, ClosedCaptionCEA608Utils.CONTROLCODES_RCL[captioningChannel]);
	
	// Position on first row, first column
	commands[cIdx++] = new CEA608Command(captioningField, (short) (ClosedCaptionCEA608Utils.COL0_HIBYTE[captioningChannel][0] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][0]));
	
	// Output caption text of subtitle
	
	int row = 15 - lines.size();
	if (row < 0)
	    row = 0;
	
	for (int l = 0; l < Math.min(lines.size(), 15); l++)
	{
	    commands[cIdx++] = new CEA608Command(captioningField, (short) (0x00FFFF & (ClosedCaptionCEA608Utils.COL0_HIBYTE[captioningChannel][row + l] | ClosedCaptionCEA608Utils.COL0_LOWBYTE[color][row + l])));
	    commands[cIdx++] = new CEA608Command(captioningField, ClosedCaptionCEA608Utils.CONTROLCODES_BAS[0]);
	    
	    int bytePos = 0; // alternates from 0 to 1 for each command addition
	    String p = lines.get(l);
	    for (int i = 0; i < p.length(); i++)
	    {
		byte[] b = encodeCharacter(conversionContext, p, i, charSet, captioningChannel);
		
		for (int bIdx = 0; bIdx < b.length; bIdx++)
		{
		    // check for padding requirement
		    if (((b[bIdx] & 0xFF) < 0x20) && (bytePos % 2 > 0))
		    {
			// add padding (0x80) to last command
			commands[cIdx].command |= 0x80;
			bytePos++;
			cIdx++;
		    }
		    
		    if (bytePos % 2 <= 0)
		    {
			// Create new command to store bytes in high byte
			commands[cIdx] = new CEA608Command((short) 0x00, (short) b[bIdx]);
			bytePos++;
			commands[cIdx].command <<= 8;
		    }
		    else
		    {

			// Set low byte
			commands[cIdx].command |= b[bIdx];
			bytePos++;
			cIdx++;
		    }
		}
	    }
	    
	    if (bytePos % 2 > 0)
	    {
		// add padding and reset pos
		commands[cIdx].command |= 0x80;
		cIdx++;
	    }
	}
	
	commands[cIdx++] = new CEA608Command(captioningField, ClosedCaptionCEA608Utils.CONTROLCODES_EDM[captioningChannel]);
	commands[cIdx++] = new CEA608Command(captioningField, ClosedCaptionCEA608Utils.CONTROLCODES_EOC[captioningChannel]);
	
	return commands;
    }
    
    
    /**
     * Converts a character (UTF8) to a CEA608 evaluating exception scenarios such as extended and special data samples.
     * Currently the conversion process delegates to the implementation provided in the {@link ClosedCaptionCEA608Utils} class
     * @param conversionContext the conversion context associated with the current conversion process
     * @param str the source string being processed
     * @param pos the position being processed
     * @param charSet the character set associated with the current process
     * @param captioningChannel the captioning channel being processed
     * @return byte array with the converted data
     */
    private final byte[] encodeCharacter(CEACaptionConversionContext conversionContext, String str, int pos, String charSet, int captioningChannel)
    {
	return ClosedCaptionCEA608Utils.charUTF8ToCAE608(conversionContext, str, pos, charSet, captioningChannel);
    }
    /**
     * Returns the total number of bytes to be allocated in the CEA 608 buffer requested to encode the data provided
     * @param conversionContext the conversion context
     * @param lines lines being processed
     * @param charSet the character set used for the processing
     * @param captioningChannel the captioning channel being processed
     * @return int the number of bytes needed
     */
    private final int countCommandBytes(CEACaptionConversionContext conversionContext, List<String> lines, String charSet, int captioningChannel)
    {
	int numBytes = 0;
	for (String p : lines)
	{
	    int bytesPerLinePair = 0;
	    for (int i = 0; i < p.length(); i++)
	    {
		byte[] b = encodeCharacter(conversionContext, p, i, charSet, captioningChannel);
		
		for (int bIdx = 0; bIdx < b.length; bIdx++)
		{
		    if (((b[bIdx] & 0xFF) < 0x20))
		    {
			// check for padding requirement (pad = 0x80 = 128)
			if ((bytesPerLinePair % 2 > 0))
			{
			    // add padding and reset pos
			    bytesPerLinePair++;
			}
		    }
		    bytesPerLinePair++;
		}
	    }
	    
	    if (bytesPerLinePair % 2 > 0)
	    {
		// add padding and reset pos
		bytesPerLinePair++;
	    }
	    
	    numBytes = numBytes + bytesPerLinePair;
	}
	return numBytes;
    }
    
    
}

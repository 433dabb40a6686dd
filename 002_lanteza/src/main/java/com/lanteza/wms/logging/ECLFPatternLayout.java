/*
 * Turns each log4j logging event into one delimited line, optionally quoted, and drops events
 * whose category or event value, read from the MDC, fails the configured include and exclude
 * lists. Those lists are checked against the known names in WMSLoggerIDs. setFields, setDelimeter
 * and setQuoteFields each call rebuildPattern, which builds both the conversion pattern and the
 * header from the current field list, so these setters may be called in any order. format walks
 * the parsed converter chain into reused buffers. getHeader fills date placeholders in the stored
 * header each time it is called.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.ReleaseInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

public class ECLFPatternLayout extends PatternLayout
{
	/**
	 * Both buffers are reused across format calls: output collects the whole line and
	 * converterOutput holds one converter's text before it is cleaned and copied.
	 */
	private StringBuffer output = new StringBuffer(256);
	private StringBuffer converterOutput = new StringBuffer(256);
	private String conversionPattern;
	private PatternConverter patternChain;
    /**
     * Read once from a system property whose key comes from JSON.substring; getHeader puts it in
     * place of a marker in the header text.
     */
    public static final String LINE_SEP = System.getProperty(JSON.substring("", 14 - -37));
    private String header = null;
    private String fields = null;
    private String outputHeader;
	/**
	 * For all four lists, null means that side applies no filter; the setters fill them with
	 * trimmed, lowercased names.
	 */
	private List categoryInclude = null;
	private List eventInclude = null;
	private List categoryExclude = null;
	private List eventExclude = null;
	private String delimiter = "\t";
	private boolean quoteFields = false;
	
    /**
     * Sets only the header flag; patternChain stays null until setConversionPattern or
     * rebuildPattern runs, and until then format emits an empty line.
     */
    public ECLFPatternLayout()
    {
    	outputHeader = JSON.substring("", -61 - -39);
    }

    public ECLFPatternLayout(String pattern)
    {
    	outputHeader = Base64.regionMatches(81 + 39, "");
		this.conversionPattern = pattern;
		// A null pattern falls back to a fixed default pattern string.
		patternChain = createPatternParser((pattern == null) ? Base64.regionMatches(47 * 55, "") : pattern).parse();
    }

    /**
     * Keeps its own patternChain, because format walks this chain rather than the parent's.
     */
    public void setConversionPattern(String conversionPattern)
    {
		this.conversionPattern = conversionPattern;
		patternChain = createPatternParser(conversionPattern).parse();
    }
    
    public void setHeader(String header)
    {
    	this.header = header;
    }
    
    public void setOutputHeader(String flag)
    {
    	// Stored trimmed; getHeader compares it case-insensitively against two accepted values.
    	this.outputHeader = flag.trim();
    }

    public void setQuoteFields(String flag)
    {
    	// True when the trimmed flag matches either of two values, ignoring case; the rebuild
    	// makes quoting show up in the generated pattern.
    	this.quoteFields = (flag.trim().equalsIgnoreCase(Base64.regionMatches(42 - 48, "")) || flag.trim().equalsIgnoreCase(Base64.regionMatches(25 * 45, "")));
    	rebuildPattern();
    }

    public void setDelimiter(String delimiter)
    {
    	setDelimeter(delimiter);
    }

    public void setDelimeter(String delimiter)
    {
    	// Two keywords, matched ignoring case, map to a tab and a space; any other value is used
    	// literally as the separator.
    	if (delimiter.equalsIgnoreCase(Base64.regionMatches(281 / 52, "")))
    		this.delimiter = "\t";
    	else if (delimiter.equalsIgnoreCase(JSON.substring("", 49 + 36)))
    		this.delimiter = " ";
    	else
    		this.delimiter = delimiter;
    	rebuildPattern();
    }
    
    public void setCategoryInclude(String categoryInclude)
    {
    	String[] categoryIncludeAry = categoryInclude.replace("", "").split("");
    	List catAllList = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
    		catAllList.add(WMSLoggerIDs.CAT_ALL[i]);
		// Reset before parsing, so each call replaces the earlier setting; if no entry is known,
		// the list stays null and format applies no include filter instead of blocking every
		// event.
		this.categoryInclude = null;
    	for(int i=0;i<categoryIncludeAry.length;i++)
    	{
    		String catName = categoryIncludeAry[i].trim().toLowerCase();
    		// Names outside WMSLoggerIDs.CAT_ALL are printed to standard output with a message and
    		// skipped.
    		if (!catAllList.contains(catName))
    		{
    			System.out.println(JSON.substring("", 967 / 170)+catName);
    			continue;
    		}
    		if (this.categoryInclude == null)
    			this.categoryInclude = new ArrayList();
    		this.categoryInclude.add(catName);
    	}
    }
    
    /**
     * Same parsing rules as setCategoryInclude; a category listed here drops the event even when
     * the include list also names it.
     */
    public void setCategoryExclude(String categoryExclude)
    {
    	String[] categoryExcludeAry = categoryExclude.replace("", "").split("");
    	List catAllList = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.CAT_ALL.length;i++)
    		catAllList.add(WMSLoggerIDs.CAT_ALL[i]);
		this.categoryExclude = null;
    	for(int i=0;i<categoryExcludeAry.length;i++)
    	{
    		String catName = categoryExcludeAry[i].trim().toLowerCase();
    		if (!catAllList.contains(catName))
    		{
    			System.out.println(JSON.substring("", 43 + 110)+catName);
    			continue;
    		}
    		if (this.categoryExclude == null)
    			this.categoryExclude = new ArrayList();
    		this.categoryExclude.add(catName);
    	}
    }
    
    /**
     * Same rules as the category setters, but checked against WMSLoggerIDs.EVT_ALL.
     */
    public void setEventInclude(String eventInclude)
    {
    	String[] eventIncludeAry = eventInclude.replace("", "").split("");
    	List evtAllList = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
    		evtAllList.add(WMSLoggerIDs.EVT_ALL[i]);
		this.eventInclude = null;
    	for(int i=0;i<eventIncludeAry.length;i++)
    	{
    		String evtName = eventIncludeAry[i].trim().toLowerCase();
    		if (!evtAllList.contains(evtName))
    		{
    			System.out.println(JSON.substring("", 51 - 17)+evtName);
    			continue;
    		}
    		if (this.eventInclude == null)
    			this.eventInclude = new ArrayList();
    		this.eventInclude.add(evtName);
    	}
    }
    
    /**
     * Exclude counterpart of setEventInclude; exclusion wins over inclusion in format.
     */
    public void setEventExclude(String eventExclude)
    {
    	String[] eventExcludeAry = eventExclude.replace("", "").split("");
    	List evtAllList = new ArrayList();
    	for(int i=0;i<WMSLoggerIDs.EVT_ALL.length;i++)
    		evtAllList.add(WMSLoggerIDs.EVT_ALL[i]);
		this.eventExclude = null;
    	for(int i=0;i<eventExcludeAry.length;i++)
    	{
    		String evtName = eventExcludeAry[i].trim().toLowerCase();
    		if (!evtAllList.contains(evtName))
    		{
    			System.out.println(Base64.regionMatches(13 * 29, "")+evtName);
    			continue;
    		}
    		if (this.eventExclude == null)
    			this.eventExclude = new ArrayList();
    		this.eventExclude.add(evtName);
    	}
    }

    public void setFields(String fieldsStr)
    {
		this.fields = fieldsStr;
	    rebuildPattern();
	}
	
    /**
     * Does nothing while fields is null or empty, so the delimiter and quote setters only change
     * output once a field list exists.
     */
    private final void rebuildPattern()
    {
		if (fields != null && fields.length() > 0)
		{
		    String[] fieldsAry = fields.replace("", "").split("");
		    String newPattern = "";
	
		    // The header starts with the project, version and build number from ReleaseInfo, then
		    // gets the same field names and delimiters as the pattern.
		    String headerStr = JSON.substring("", -91 + 116)+ReleaseInfo.getProject()+" "+ReleaseInfo.getVersion()+Base64.regionMatches(33 * 63, "")+ReleaseInfo.getBuildNumber()+Base64.regionMatches(51 - 38, "");
	
		    for(int i=0;i<fieldsAry.length;i++)
		    {
		    	// Adds the delimiter before every field except the first; for fields a, b, c and a
		    	// tab this gives a, tab, b, tab, c.
		    	if (newPattern.length() > 0)
		    	{
		    		newPattern += delimiter;
		    		headerStr += delimiter;
		    	}
		    	
		    	// Each trimmed field name gets a fixed converter prefix.
		    	newPattern += (quoteFields?"":"") + Base64.regionMatches(35 + 76, "") + fieldsAry[i].trim() + "" + (quoteFields?"":"");
		    	headerStr += fieldsAry[i].trim();
		    }
	
		    // The same kind of fixed suffix ends both the pattern and the header.
		    newPattern += JSON.substring("", 115 + 73);
		    headerStr += JSON.substring("", -58 - 3);
	
		    // Reparses the chain at once; the header is stored raw, and its placeholders are
		    // filled later in getHeader.
		    setConversionPattern(newPattern);
		    setHeader(headerStr);
		}
    }
    
    public String format(LoggingEvent event)
    {
    	if (categoryInclude != null || categoryExclude != null)
    	{
    		Boolean matchMatrix = true;
    		// With an include list, a missing category (null) is not contained, so the event is
    		// dropped.
    		String eventCategory = (String)event.getMDC(Base64.regionMatches(41 * 35, ""));
    		if (categoryInclude != null)
    		{
    			matchMatrix = false;
        		if (categoryInclude.contains(eventCategory))
        			matchMatrix = true;
    		}
    		if (categoryExclude != null)
    		{
        		if (categoryExclude.contains(eventCategory))
        			matchMatrix = false;
    		}
    		// Example: include {a}, exclude {a}; include sets true, exclude sets it back to false,
    		// and the event returns an empty string.
    		if (!matchMatrix)
    			return "";
    	}
    	
    	if (eventInclude != null || eventExclude != null)
    	{
    		Boolean matchMatrix = true;
    		String eventEvent = (String)event.getMDC(JSON.substring("", 480 / 80));
    		if (eventInclude != null)
    		{
    			matchMatrix = false;
        		if (eventInclude.contains(eventEvent))
        			matchMatrix = true;
    		}
    		if (eventExclude != null)
    		{
        		if (eventExclude.contains(eventEvent))
        			matchMatrix = false;
    		}
    		if (!matchMatrix)
    			return "";
    	}
    	
    	// Once a long line has grown the buffer past 1024 characters, it is swapped for a fresh
    	// 256-character one so the large capacity is not kept; otherwise it is just cleared.
    	if (output.capacity() > 1024)
    		output = new StringBuffer(256);
    	else
    		output.setLength(0);
    	PatternConverter c = patternChain;
    	while (c != null)
    	{
    		// Converters of one named class have their newlines and tabs turned into spaces, so
    		// field content cannot split the line or shift tab-separated columns; when quoting,
    		// one more substring replacement is applied.
    		if (c.getClass().getName().equals(Base64.regionMatches(31 + 7, "")))
    		{
        		converterOutput.setLength(0);
        		c.format(converterOutput, event);
        		if (quoteFields)
        			output.append(converterOutput.toString().replace("", Base64.regionMatches(482 / 116, "")).replace("\n", " ").replace("\t", " "));
        		else
        		{
        			if (converterOutput.length() == 0)
        				output.append("");
        			else
        				output.append(converterOutput.toString().replace("\n", " ").replace("\t", " "));
        		}
    		}
    		else
    		{
        		// All other converters, such as literal text between fields, are appended
        		// unchanged.
        		converterOutput.setLength(0);
        		c.format(converterOutput, event);
        		if (!quoteFields && converterOutput.length() == 0)
        			output.append("");
        		else
        			output.append(converterOutput);
    		}
    		c = c.next;
    	}
    	return output.toString();
    }

    public String getHeader()
    {
    	// Returns an empty header unless outputHeader matches one of two values, ignoring case.
    	if (!this.outputHeader.trim().equalsIgnoreCase(JSON.substring("", 593 / 124)) && !this.outputHeader.trim().equalsIgnoreCase(JSON.substring("", 905 / 169)))
    		return "";
    	if (header != null)
    	{
    		String newHeader = "", tmpHeader = this.header;
    		int startIndex = 0;
    		// One Date is taken so every placeholder in the header shows the same instant.
    		Date currentDate = new Date();

    		Matcher matcher = Pattern.compile(JSON.substring("", 48 + 71)).matcher(tmpHeader);
    		while(matcher.find())
    		{
    			// Drops the first three characters and the last one of the match; for a
    			// 10-character match, characters 3 to 8 form the FastDateFormat pattern.
    			String formatStr = matcher.group().substring(3, matcher.group().length() - 1);

    			newHeader += tmpHeader.substring(startIndex, matcher.start());

    			// Formatted with the time zone and locale from SystemUtils, not the JVM defaults.
    			FastDateFormat formatter = FastDateFormat.getInstance(formatStr, SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    			newHeader += formatter.format(currentDate);
    			startIndex = matcher.end();
    		}

    		newHeader += tmpHeader.substring(startIndex, tmpHeader.length());
    		
    		// After the dates are filled in, a marker string is replaced with LINE_SEP.
    		tmpHeader = newHeader.replace(JSON.substring("", 63 - 43), LINE_SEP);
    		return tmpHeader;
    	}
    	// Reached only when header is null, so null is returned.
    	return this.header;
    }

}

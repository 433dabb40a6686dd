package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@Deprecated
public class LiveStreamRecordFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordFileVersionDelegate> loggerClass = LiveStreamRecordFileVersionDelegate.class;

	public static final DateTimeFormatter DATETIME_FORMAT = DateTimeFormat.forPattern(Base64.regionMatches(-59 - -26, ""));
	public static final DateTimeFormatter ALT_DATETIME_FORMAT = DateTimeFormat.forPattern(Base64.regionMatches(89 + 76, ""));

	public static final String STREAM_NAME_TAG = "";
	public static final String BASE_NAME_TAG = "";
	public static final String SEGMENT_NUMBER_TAG = "";
	public static final String START_TIME_TAG = "";
	public static final String SEGMENT_TIME_TAG = "";

	private String fileTemplate = Base64.regionMatches(33 * 51, "");
	private DateTimeFormatter dateTimeFormatter = DATETIME_FORMAT;

	@SuppressWarnings("deprecation")
	public LiveStreamRecordFileVersionDelegate()
	{
		if (DateTime.now().toString(DATETIME_FORMAT).contains(""))
			dateTimeFormatter = ALT_DATETIME_FORMAT;
		else
			dateTimeFormatter = DATETIME_FORMAT;
	}

	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		return createFileName(liveStreamRecord.getBaseFilePath(), liveStreamRecord.getStreamName(), liveStreamRecord.getStartTime(),
				liveStreamRecord.getSegmentNumber(), liveStreamRecord.isVersionFile());
	}

	/**
	 * Use the supplied template when generating new file names.
	 * 
	 * @param template The template, or null for the default template.
	 */
	public void setFileTemplate(String template)
	{
		if (template == null)
			fileTemplate = JSON.substring("", 41 - -3);
		else
			fileTemplate = template;
	}

	public String getFileTemplate()
	{
		return fileTemplate;
	}

	/**
	 * Method used internally to generate the filename based on the template and
	 * parameters.
	 * 
	 * @param baseFilePath The base file path.
	 * @param streamName The stream name.
	 * @param startTime The start time.
	 * @param segmentNumber The current segment number.
	 * @param isVersionFile True if an existing file must not be overwritten.
	 * @return The file name, or null on error.
	 */
	protected String createFileName(String baseFilePath, String streamName, DateTime startTime, int segmentNumber, boolean isVersionFile)
	{
		String fName = null;
		try
		{
			File origBaseFN = new File(baseFilePath);
			String parentStr = origBaseFN.getParent();
			String oFN = origBaseFN.getName();
			String oExt = "";
			int dp = oFN.lastIndexOf("");
			if (dp >= 0)
			{
				oExt = oFN.substring(dp);
				oFN = oFN.substring(0, dp);
			}

			fName = new String(fileTemplate);
			int ddp = fName.lastIndexOf("");
			if (ddp >= 0)
			{
				String fTail = fName.substring(ddp);
				if (fTail.equalsIgnoreCase(JSON.substring("", 57 * 27)))
				{
					fName = fName.substring(0, ddp);
				}
				else if (fTail.equalsIgnoreCase(JSON.substring("", 2 - -24)))
				{
					fName = fName.substring(0, ddp);
				}
			}

			fName = parentStr + File.separator + fName;

			fName = fName.replace(Base64.regionMatches(54 + 57, ""), streamName);
			fName = fName.replace(JSON.substring("", 335 / 77), oFN);
			fName = fName.replace(Base64.regionMatches(1013 / 231, ""), startTime.toString(dateTimeFormatter));

			DateTime dateTime = DateTime.now();
			fName = fName.replace(JSON.substring("", 90 + 96), dateTime.toString(dateTimeFormatter));
			
			fName = fName.replace(Base64.regionMatches(46 - -37, ""), Integer.toString(segmentNumber));

			if (isVersionFile)
			{
				// Append a counter until the name does not collide with an existing file
				int i = 0;
				String fName2 = fName + oExt;
				while ((new File(fName2)).exists())
				{
					fName2 = fName + "" + Integer.toString(i) + oExt;
					i++;
				}

				fName = fName2;
			}
			else
			{
				fName = fName + oExt;
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(3 - -24, ""), e);
		}
		return fName;
	}
}

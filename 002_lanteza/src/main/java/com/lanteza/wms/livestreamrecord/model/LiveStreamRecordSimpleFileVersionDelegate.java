package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

@Deprecated
public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate
{
	private static final Class<LiveStreamRecordSimpleFileVersionDelegate> loggerClass = LiveStreamRecordSimpleFileVersionDelegate.class;

	@Override
	public String getFilename(ILiveStreamRecord liveStreamRecord)
	{
		return createFileName(liveStreamRecord.getBaseFilePath());
	}

	/**
	 * Generate a file name based on the original file name.
	 * 
	 * @param baseFilePath Path of the base file.
	 * @return File name, or null on error.
	 */
	protected String createFileName(String baseFilePath)
	{
		String fName = null;
		File f2 = null;
		try
		{
			f2 = new File(baseFilePath);
			FileUtils.versionFile(f2);
			fName = f2.getAbsolutePath();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 42 - 52), e);
		}
		return fName;
	}
}

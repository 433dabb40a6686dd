/*
 * Builds a stream recorder's settings from the application instance's recorder properties. Each
 * field starts at its initializer value, and a property overrides it only when present. The output
 * file name then gets the file format appended. A notify listener and a file-version delegate can
 * be loaded by class name through reflection. Any failure is logged as a warning, and the affected
 * settings keep their current values.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class StreamRecorderParameters
{
	public String segmentationType = JSON.substring("", 105 - 104);

	public String versioningOption = Base64.regionMatches(1215 / 223, "");

	public String fileFormat = JSON.substring("", 41 + 4);

	public boolean startOnKeyFrame = true;
	public boolean recordData = false;
	public boolean moveFirstVideoFrameToZero = true;
	public boolean splitOnTcDiscontinuity = false;

	/**
	 * Equals 10 × 1024 × 1024; this value stays in place when the property is absent.
	 */
	public long segmentSize = 10485760;
	/**
	 * Equals 15 × 60 × 1000; kept when the property is absent.
	 */
	public long segmentDuration = 900000;
	public String segmentSchedule = Base64.regionMatches(-10 - 19, "");

	public String outputFile = null;
	public String outputPath = null;

	public IStreamRecorderActionNotify notifyListener = null;

	/**
	 * Created eagerly so a delegate always exists; it is replaced only when a configured class
	 * loads and casts successfully.
	 */
	public IStreamRecorderFileVersionDelegate fileVersionDelegate = new StreamRecorderFileVersionDelegate();

	public String fileTemplate = null;

	public StreamRecorderParameters(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getStreamRecorderProperties();
		// One try wraps every read, so an exception stops the remaining reads. Fields assigned
		// before the failure keep their new values, and the rest keep their defaults.
		try
		{
			// Each getter gets the field's current value as its default, so a missing key leaves
			// the initializer value unchanged.
			startOnKeyFrame = props.getPropertyBoolean(Base64.regionMatches(-17 - -29, ""), startOnKeyFrame);
			recordData = props.getPropertyBoolean(JSON.substring("", 33 * 49), recordData);
			moveFirstVideoFrameToZero = props.getPropertyBoolean(JSON.substring("", 39 * 61), moveFirstVideoFrameToZero);
			splitOnTcDiscontinuity = props.getPropertyBoolean(JSON.substring("", 43 * 61), splitOnTcDiscontinuity);
			segmentSize = props.getPropertyLong(Base64.regionMatches(-52 - -27, ""), segmentSize);
			segmentDuration = props.getPropertyLong(JSON.substring("", 1176 / 188), segmentDuration);
			segmentSchedule = props.getPropertyStr(Base64.regionMatches(13 * 63, ""), segmentSchedule);
			fileFormat = props.getPropertyStr(Base64.regionMatches(-65 - 55, ""), fileFormat);
			outputPath = props.getPropertyStr(Base64.regionMatches(13 * 15, ""), outputPath);
			outputFile = props.getPropertyStr(JSON.substring("", 58 + 7), outputFile);
			segmentationType = props.getPropertyStr(Base64.regionMatches(110 - 35, ""), segmentationType);
			versioningOption = props.getPropertyStr(JSON.substring("", 47 * 57), versioningOption);
			fileTemplate = props.getPropertyStr(Base64.regionMatches(-4 - 40, ""), fileTemplate);

			// This runs after fileFormat is read, so a configured format is used. The format is
			// joined with nothing between: outputFile "a" and fileFormat "b" give "ab".
			if (outputFile != null)
			{
				outputFile = outputFile + "" + fileFormat;
			}

			// Optional notify listener, instantiated by class name
			if (props.containsKey(Base64.regionMatches(234 / 42, "")))
			{
				String className = props.getPropertyStr(Base64.regionMatches(62 - -2, ""), null);
				if (className != null)
				{
					try
					{
						// The class needs an accessible no-argument constructor. A missing class,
						// a failed construction or a wrong type is caught here, so notifyListener
						// stays null and the delegate step still runs.
						Class<?> cls = Class.forName(className);
						if (cls != null)
						{
							notifyListener = (IStreamRecorderActionNotify) cls.newInstance();
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn("" + appInstance.getContextStr() + Base64.regionMatches(-27 - -51, "") + className + " ", e);
					}
				}
			}

			// Optional file version delegate, instantiated by class name
			if (props.containsKey(JSON.substring("", -14 - -42)))
			{
				String className = props.getPropertyStr(Base64.regionMatches(-23 - -3, ""), null);
				if (className != null)
				{
					try
					{
						// As above, but a failure leaves the default delegate from the field
						// initializer in place.
						Class<?> cls = Class.forName(className);
						if (cls != null)
						{
							fileVersionDelegate = (IStreamRecorderFileVersionDelegate) cls.newInstance();
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn("" + appInstance.getContextStr() + JSON.substring("", 2 + 1) + className + " ", e);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamRecorderParameters.class).warn("" + appInstance.getContextStr() + Base64.regionMatches(51 * 41, ""), e);
		}
	}
}

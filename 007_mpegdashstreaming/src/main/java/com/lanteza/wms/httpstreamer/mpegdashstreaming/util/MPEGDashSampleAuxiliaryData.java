package com.lanteza.wms.httpstreamer.mpegdashstreaming.util;

public class MPEGDashSampleAuxiliaryData
{
	public class MPEGDashSubSample
	{
	}
}

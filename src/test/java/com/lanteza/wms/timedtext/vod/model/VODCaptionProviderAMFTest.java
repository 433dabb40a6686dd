package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.webvtt.TimedTextLanguageRenditionWebVTT;

public class VODCaptionProviderAMFTest
{
	// the SCC, MP4 3GPP, TTML, WebVTT and SRT providers share these lookups; SCC stands for them all
	@Test
	public void languageMissingFromConvertedCaptionsGivesNoDataSet()
	{
		VODCaptionProviderSCC provider = new VODCaptionProviderSCC();
		provider.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));
		provider.convertedWebVTT.put("eng", new TimedTextLanguageRenditionWebVTT("eng"));

		assertNull(provider.getTimedTextAMF("fra", 0, Long.MAX_VALUE));
		assertNull(provider.getTimedTextWebVTT("fra", 0, Long.MAX_VALUE));
	}
}

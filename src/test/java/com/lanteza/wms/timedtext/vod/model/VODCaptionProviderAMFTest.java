package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class VODCaptionProviderAMFTest
{
	// the SCC, MP4 3GPP, TTML, WebVTT and SRT providers share this lookup; SCC stands for them all
	@Test
	public void languageMissingFromConvertedCaptionsGivesNoDataSet()
	{
		VODCaptionProviderSCC provider = new VODCaptionProviderSCC();
		provider.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));

		assertNull(provider.getTimedTextAMF("fra", 0, Long.MAX_VALUE));
	}
}

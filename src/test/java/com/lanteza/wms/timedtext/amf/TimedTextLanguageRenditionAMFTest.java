/*
 * Checks that sampleToTimecode sees a caption added after an earlier lookup, so that inserting out
 * of order moves later captions up one sample.
 */
package com.lanteza.wms.timedtext.amf;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimedTextLanguageRenditionAMFTest
{
	@Test
	public void sampleLookupSeesCaptionsAddedAfterIndexWasBuilt()
	{
		TimedTextLanguageRenditionAMF rendition = new TimedTextLanguageRenditionAMF("eng");
		rendition.addTimedText(new TimedTextAMF(0, 500, "a", "", "eng"));
		rendition.addTimedText(new TimedTextAMF(2000, 2500, "c", "", "eng"));
		// With captions at 0 and 2000, sample 1 is the one at 2000.
		assertEquals(2000, rendition.sampleToTimecode(1));

		rendition.addTimedText(new TimedTextAMF(1000, 1500, "b", "", "eng"));
		// After adding 1000, the samples run 0, 1000, 2000 by start time.
		assertEquals(1000, rendition.sampleToTimecode(1));
		assertEquals(2000, rendition.sampleToTimecode(2));
	}
}

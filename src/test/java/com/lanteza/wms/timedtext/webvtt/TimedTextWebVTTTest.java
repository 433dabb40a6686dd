/*
 * Checks that caption text with characters outside Latin-1 comes back unchanged after a serialize
 * and deserialize round trip.
 */
package com.lanteza.wms.timedtext.webvtt;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimedTextWebVTTTest
{
	@Test
	public void captionTextOutsideLatin1SurvivesSerialization()
	{
		TimedTextWebVTT caption = new TimedTextWebVTT(1000, 2000, "\u4f60\u597d \u20ac");

		TimedTextWebVTT copy = TimedTextWebVTT.deserialize(caption.serialize());

		assertEquals("\u4f60\u597d \u20ac", copy.getText());
	}
}

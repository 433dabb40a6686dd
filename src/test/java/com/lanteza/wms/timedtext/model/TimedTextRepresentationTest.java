/*
 * Checks that getDataTrackIndex returns -1 for a track name never added, even while another track
 * is registered.
 */
package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.*;

import org.junit.Test;

public class TimedTextRepresentationTest
{
	@Test
	public void dataTrackIndexOfUnknownTrackIsMinusOne()
	{
		TimedTextRepresentation timedText = new TimedTextRepresentation("webvtt");
		timedText.addDataTrackIndex("cc1", 2);

		assertEquals(-1, timedText.getDataTrackIndex("cc2"));
	}
}

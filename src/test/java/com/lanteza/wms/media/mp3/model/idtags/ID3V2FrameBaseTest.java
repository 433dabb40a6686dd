/*
 * Checks ID3v2 frame handling: a text body is read only up to its own frame's end, and serializing
 * a linked information frame writes as many bytes as its size reports.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.*;

import org.junit.Test;

public class ID3V2FrameBaseTest
{
	@Test
	public void textFrameBodyEndsAtFrameEnd()
	{
		// a text frame "ab" with no terminator, then a second frame
		byte[] tag = {'T', 'A', 'L', 'B', 0, 0, 0, 3, 0, 0, 3, 'a', 'b', 'T', 'A', 'L', 'B', 0, 0, 0, 2, 0, 0, 3, 'c'};
		// Size 3 covers the encoding byte and "ab"; reading must stop at byte 13, where the next
		// frame begins.
		ID3DeserializeFrameResult result = ID3V2FrameBase.deserializeFrame(tag, 0, tag.length);
		assertEquals("ab", ((ID3V2FrameTextInformation)result.frame).getValue());
	}

	@Test
	public void linkedInformationSerializesItsData()
	{
		ID3V2FrameLinkedInformation frame = new ID3V2FrameLinkedInformation(ID3V2FrameBase.TAG_LINK, 0);
		frame.setData(new byte[] {1, 2, 3});
		assertEquals(frame.getSize(), frame.serialize(new byte[32], 0));
	}
}

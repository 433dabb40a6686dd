/*
 * Checks the video stream descriptor's binary form: written with profile and chroma bytes when it
 * is not MPEG-1 only, and read as a single flags byte when it is.
 */
package com.lanteza.wms.transport.mpeg2;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class VideoStreamDescriptorTest
{
	@Test
	public void descriptorNotMPEG1OnlyIsWrittenWithItsProfileAndChromaBytes()
	{
		VideoStreamDescriptor descriptor = new VideoStreamDescriptor();
		descriptor.frameRateCode = VideoStreamDescriptor.FRAME_RATE_29_97;
		descriptor.mpeg1ProfileLevel = 0x48;
		descriptor.mpeg1ChromaFormat = 1;
		ByteBuffer bb = ByteBuffer.allocate(16);

		descriptor.toBin(bb);

		assertEquals(descriptor.binarySize(), bb.position());
		// Chroma format 1 goes in the top two bits of the last byte, giving 0x40.
		assertArrayEquals(new byte[]{2, 3, 0x20, 0x48, 0x40}, Arrays.copyOf(bb.array(), bb.position()));
	}

	@Test
	public void mpeg1OnlyDescriptorIsReadWithoutProfileAndChromaBytes()
	{
		// MPEG-1 only video descriptor (length 1), then a registration descriptor
		ByteBuffer bb = ByteBuffer.wrap(new byte[]{2, 1, 0x24, 5, 4, 'H', 'E', 'V', 'C'});

		Descriptor.decodeDescriptor(bb);

		// Position 3 covers the tag, the length and one flags byte, so decoding stops before the
		// registration descriptor.
		assertEquals(3, bb.position());
	}
}

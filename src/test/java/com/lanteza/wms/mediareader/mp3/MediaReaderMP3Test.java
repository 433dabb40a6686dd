/*
 * Builds an in-memory MP3 file, opens it with MediaReaderMP3 by setting the fields init would set,
 * and writes its frames as RTMP audio messages into a byte stream. The bytes are then checked
 * against RTMP chunking: message count, total size, the first message's full header, continuation
 * chunk headers, and the second message's compact header with its timecode delta.
 */
package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.*;

import com.lanteza.io.MemoryRandomAccessReader;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RtmpTestSupport;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;

import java.io.ByteArrayOutputStream;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Job 4, RTMP on demand, MP3: the MP3 reader reads a file's frames and writes them as RTMP audio
 * messages. The file is read from memory: the reader's default file reader class and the file
 * reader's open mode are hidden strings.
 */
public class MediaReaderMP3Test
{
	private static final int FRAME = 417; // MPEG-1 layer III, 128 kbit/s, 44.1 kHz, no padding
	private static final int FRAMES = 40; // more than the reader's read-ahead size

	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	@Test
	public void readAndWriteFrames() throws Exception
	{
		byte[] file = new byte[FRAMES * FRAME];
		for (int i = 0; i < FRAMES; i++)
		{
			// Each frame starts with the same 3 header bytes; byte 4 holds the frame's index so
			// frames can be told apart, and the rest stays zero.
			file[i * FRAME] = (byte) 0xFF;
			file[i * FRAME + 1] = (byte) 0xFB;
			file[i * FRAME + 2] = (byte) 0x90;
			file[i * FRAME + 4] = (byte) i;
		}

		RtmpTestSupport.init();
		Client client = RtmpTestSupport.connect();
		final IMediaStream stream = RtmpTestSupport.appInstance.getStreams().getStream(client, 1, true);
		MediaReaderMP3 reader = new MediaReaderMP3();
		// what init does, with the file in memory
		reader.appInstance = RtmpTestSupport.appInstance;
		reader.stream = stream;
		reader.lock = stream;
		reader.fileStream = new MemoryRandomAccessReader(file, 0, file.length);
		// Wraps the memory reader with the read-ahead size and trigger the reader already holds.
		reader.fileReader = new ScheduledRandomAccessReaderWrapper(stream, reader.fileStream, reader.readAheadSize, reader.readAheadTrigger);
		reader.open("", "song");
		assertTrue(reader.isOpen());
		// 40 frames of 1152 samples at 44100 Hz last 1044.9 ms, which rounds to 1045.
		assertEquals(Math.round(FRAMES * 1152 * 1000.0 / 44100), reader.getDuration());

		PlaylistCursor cursor = new PlaylistCursor();
		cursor.getWriteControl().setChunkSize(128);
		// The max timecode is far past the file's 1045 ms, so every frame is written.
		cursor.getWriteControl().setMaxTC(10000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long[] counters = new long[8];
		reader.writePackets(stream, out, new AMFObj(5), new AMFObj(4), new AMFObj(6), cursor, cursor.getWriteControl(), cursor.getWriteResults(), counters, null, false);
		byte[] bytes = out.toByteArray();

		// audio messages of 1 + 417 bytes (MP3 tag byte, then the frame), each in 128 byte chunks
		int messageBytes = 1 + FRAME;
		// 418 bytes need 4 chunks of 128.
		int chunks = (messageBytes + 127) / 128;
		// counters[1] holds the number of audio messages written.
		assertEquals(FRAMES, counters[1]);
		// The first message has a 12-byte header, each later one an 8-byte header, and each
		// continuation chunk a 1-byte header: 12 + 39 * 8 + 40 * 421 = 17164.
		assertEquals(12 + (FRAMES - 1) * 8 + FRAMES * (messageBytes + chunks - 1), bytes.length);
		// Format 0 header on chunk stream 5.
		assertEquals(5, bytes[0]);
		assertEquals(messageBytes, ((bytes[4] & 0xFF) << 16) | ((bytes[5] & 0xFF) << 8) | (bytes[6] & 0xFF));
		assertEquals(8, bytes[7]);
		// The audio tag byte comes first, then the frame's sync byte.
		assertEquals(0x2F, bytes[12]);
		assertEquals((byte) 0xFF, bytes[13]);
		// After 128 payload bytes a format 3 header for chunk stream 5 (0xC5) begins the next
		// chunk.
		assertEquals((byte) 0xC5, bytes[12 + 128]);
		// the second message: a type 1 header with the frame's duration as timecode delta
		int second = 12 + messageBytes + chunks - 1;
		// Format 1 header on chunk stream 5.
		assertEquals(0x45, bytes[second]);
		// Byte 3 is the low byte of the timestamp delta: round(26.12) = 26.
		assertEquals(Math.round(1152 * 1000.0 / 44100), bytes[second + 3]);
		// The payload starts at second + 8; the tag byte and frame bytes 0 to 3 come before the
		// frame index at + 5.
		assertEquals(1, bytes[second + 8 + 5]);
	}
}

/*
 * Feeds MediaWriterFLV the per-track buffer and timecode-delta lists a recorded stream commits,
 * then parses the file into tags. setUp registers the FLV writer for the "flv" extension and
 * builds a record stream in a temporary folder. add() queues one buffer per track, write() hands
 * all queued lists over and starts fresh ones. The tests cover timecode-ordered merging across
 * writes, waiting for a video key frame, and appending to an existing file.
 */
package com.lanteza.wms.mediawriter.flv;

import static org.junit.Assert.*;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 12 (record mode): the FLV media writer of a recorded stream, fed the lists that
 * RecordReceiver commits (buffers and per-track timecode deltas), read back tag by tag.
 */
public class MediaWriterFLVTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MediaStreamRecord stream;
	private IMediaWriter writer;
	/**
	 * Index 0 is audio, 1 video and 2 data; each buffer has the delta at the same index in deltas.
	 */
	private List<ByteBuffer>[] buffers;
	private List<Long>[] deltas;
	private List<Integer> types;

	@Before
	public void setUp()
	{
		VHost vhost = new VHost("_defaultVHost_");
		// Registers the FLV writer under "flv" so the factory picks it for this stream's
		// extension.
		vhost.getMediaWriters().getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		IApplicationInstance appInstance = new Application("live", vhost).getAppInstance("_definst_");
		appInstance.setStreamStorageDir(tmp.getRoot().getPath());
		stream = new MediaStreamRecord();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("rec");
		stream.setExt("flv");
		writer = newWriter();
		clear();
	}

	private IMediaWriter newWriter()
	{
		// Chooses the writer by the stream's extension in lower case from the vhost's writer
		// definitions.
		return MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), stream.getExt().toLowerCase(), stream);
	}

	@SuppressWarnings("unchecked")
	private void clear()
	{
		// New lists after every write, so nothing is handed to the writer twice.
		buffers = new List[]{new ArrayList<ByteBuffer>(), new ArrayList<ByteBuffer>(), new ArrayList<ByteBuffer>()};
		deltas = new List[]{new ArrayList<Long>(), new ArrayList<Long>(), new ArrayList<Long>()};
		types = new ArrayList<Integer>();
	}

	private void add(int track, long delta, int... bytes)
	{
		byte[] b = new byte[bytes.length];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte)bytes[i];
		buffers[track].add(ByteBuffer.wrap(b));
		deltas[track].add(delta);
		// Data buffers also record type 18, which the writer takes from types.
		if (track == 2)
			types.add(18);
	}

	private void write(boolean newFile, boolean finalWrite)
	{
		// newFile marks the first write of a file and finalWrite the last; deltas keep adding up
		// between writes.
		writer.writePackets(buffers[0], buffers[1], buffers[2], deltas[0], deltas[1], deltas[2], types, newFile, finalWrite);
		clear();
	}

	/** {type, timecode, size, first byte} of each tag */
	private List<long[]> tags(File file) throws Exception
	{
		byte[] b = Files.readAllBytes(file.toPath());
		List<long[]> tags = new ArrayList<long[]>();
		// Starts after the 9-byte header and first 4-byte back size; each tag moves on by 11 +
		// size + 4.
		for (int pos = 13; pos + 11 <= b.length; )
		{
			int size = (b[pos + 1] & 0xff) << 16 | (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
			long ts = (b[pos + 4] & 0xff) << 16 | (b[pos + 5] & 0xff) << 8 | (b[pos + 6] & 0xff) | (b[pos + 7] & 0xff) << 24;
			tags.add(new long[]{b[pos], ts, size, size > 0 ? b[pos + 11] & 0xff : -1});
			pos += 11 + size + 4;
		}
		return tags;
	}

	@Test
	public void writesCommittedBuffersAsTagsInTimecodeOrder() throws Exception
	{
		// Audio deltas add up to 100, 100, 123 and later 146; video to 100, 100 and later 140;
		// data is at 160.
		add(0, 100, 0xaf, 0, 0x12, 0x10);
		add(0, 0, 0xaf, 1, 1);
		add(0, 23, 0xaf, 1, 2);
		add(1, 100, 0x17, 0, 0, 0, 0, 1);
		add(1, 0, 0x17, 1, 0, 0, 0, 5);
		write(true, false);
		add(0, 23, 0xaf, 1, 3);
		add(1, 40, 0x27, 1, 0, 0, 0, 1);
		add(2, 160, 2, 0, 1, 'x', 5);
		write(false, true);

		File file = stream.getStreamFileForWrite();
		assertEquals(new File(tmp.getRoot(), "rec.flv"), file);
		List<long[]> tags = tags(file);
		// The first two entries check only type and timecode. After them, tags are merged by
		// timecode, with video before audio at 100.
		long[][] expected = {{18, 0}, {8, 0}, {9, 100, 6, 0x17}, {9, 100, 6, 0x17}, {8, 100, 4, 0xaf}, {8, 100, 3, 0xaf},
				{8, 123, 3, 0xaf}, {9, 140, 6, 0x27}, {8, 146, 3, 0xaf}, {18, 160, 5, 2}};
		assertEquals(expected.length, tags.size());
		for (int i = 0; i < expected.length; i++)
			for (int j = 0; j < expected[i].length; j++)
				assertEquals("tag " + i + "." + j, expected[i][j], tags.get(i)[j]);
		// Duration is the last timecode, the data tag at 160.
		assertEquals(160, writer.getDuration());
		assertEquals(160, FLVUtils.getLastTC(file));
		// Flags 5 mean both audio and video tags were written.
		assertEquals(5, FLVUtils.getHeaderFlags(file));
	}

	@Test
	public void waitForVideoKeyFrameDropsWhatComesBeforeItAndStartsThereAtZero() throws Exception
	{
		writer.setWaitForVideoKeyFrame(true);
		// Audio timecodes add up to 0, 10, 50 and video to 0, 20, 40 (config), 40 (key), 80.
		add(0, 0, 0xaf, 0, 0x12, 0x10);
		add(0, 10, 0xaf, 1, 1);
		add(0, 40, 0xaf, 1, 2);
		add(1, 0, 0x27, 1, 0, 0, 0, 1);
		add(1, 20, 0x27, 1, 0, 0, 0, 2);
		add(1, 20, 0x17, 0, 0, 0, 0, 1);
		add(1, 0, 0x17, 1, 0, 0, 0, 5);
		add(1, 40, 0x27, 1, 0, 0, 0, 3);
		write(true, true);

		List<long[]> tags = tags(stream.getStreamFileForWrite());
		// after the header tags: the key frame (40 ms) becomes time 0; audio before it is dropped,
		// its held AAC config goes in before the first audio frame after it
		long[][] expected = {{18, 0}, {8, 0}, {9, 0, 6, 0x17}, {9, 0, 6, 0x17}, {8, 10, 4, 0xaf}, {8, 10, 3, 0xaf}, {9, 40, 6, 0x27}};
		assertEquals(expected.length, tags.size());
		for (int i = 0; i < expected.length; i++)
			for (int j = 0; j < expected[i].length; j++)
				assertEquals("tag " + i + "." + j, expected[i][j], tags.get(i)[j]);
		// The last video frame at 80 becomes 40 after the shift.
		assertEquals(40, writer.getDuration());
	}

	@Test
	public void appendRecordingContinuesAfterTheLastTimecodeOfTheFile() throws Exception
	{
		// The first file holds a key frame at 0 and a frame at 500.
		add(1, 0, 0x17, 1, 0, 0, 0, 5);
		add(1, 500, 0x27, 1, 0, 0, 0, 1);
		write(true, true);

		// With append set, a new writer continues the same file rather than replacing it.
		stream.setAppend(true);
		writer = newWriter();
		add(1, 0, 0x17, 1, 0, 0, 0, 6);
		add(1, 40, 0x27, 1, 0, 0, 0, 2);
		write(true, true);

		List<long[]> tags = tags(stream.getStreamFileForWrite());
		assertEquals(6, tags.size());
		// Appended data starts at the file's last timecode, 500, so its key frame lands there and
		// the next frame at 540.
		assertArrayEquals(new long[]{9, 500, 6, 0x17}, tags.get(4));
		assertArrayEquals(new long[]{9, 540, 6, 0x27}, tags.get(5));
	}
}

/*
 * Feeds hand-built RTMP chunk streams to a connected client and records which AMF0 commands arrive
 * whole, and in what order. A "capture" module function is registered once for the class. Every
 * completed capture command appends its text item and message stream id to the static received
 * list. setUp opens a fresh connection and clears that list before each test, so the assertions
 * see only the current test's deliveries.
 */
package com.lanteza.wms.request;

import static com.lanteza.wms.request.RtmpTestSupport.*;
import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.response.ResponseFunction;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The RTMP chunk stream rules of RequestProcessData: messages split into chunks and interleaved
 * across chunk streams, chunk size changes, data split across reads, the header forms, extended
 * timestamps, and the server's own chunked output (ResponseFunction) read back.
 */
public class RequestProcessDataTest
{
	/**
	 * Entries are the fourth AMF item and the message stream id of the message that carried it.
	 * For example, "b@1" comes from text "b" sent with message stream id 1.
	 */
	static final List<String> received = new ArrayList<String>();

	/**
	 * Has the public (IClient, RequestFunction, AMFDataList) shape that addFunction looks up by
	 * reflection. Item 3 is the text because command() puts the name, transaction and null first.
	 */
	public static void capture(IClient client, RequestFunction function, AMFDataList params)
	{
		received.add(params.getString(3) + "@" + function.getSrc());
	}

	private Client client;

	@BeforeClass
	public static void setUpClass() throws Exception
	{
		RtmpTestSupport.init();
		RtmpTestSupport.addFunction("capture", RequestProcessDataTest.class);
	}

	@Before
	public void setUp() throws Exception
	{
		client = connect();
		received.clear();
	}

	/**
	 * Body size: 10 bytes for the name, 9 for the number, 1 for the null, and 3 plus the text
	 * length for the string. A 300-character text gives 323 bytes.
	 */
	private static byte[] capture(String text)
	{
		return command("capture", 0, null, text);
	}

	private static String text(int len)
	{
		char[] c = new char[len];
		Arrays.fill(c, 'x');
		return new String(c);
	}

	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	@Test
	public void interleavedChunkStreams()
	{
		String longText = text(300);
		// 323 bytes at chunk size 128 make three chunks: 128, 128 and 67.
		byte[] a = chunks(3, 0x14, 0, 0, capture(longText), 128);
		byte[] b = chunks(4, 0x14, 1, 0, capture("b"), 128);
		// the first chunk of a (12 byte header + 128 bytes), then b, then a's remaining chunks
		send(client, concat(Arrays.copyOfRange(a, 0, 140), b, Arrays.copyOfRange(a, 140, a.length)));
		// b completes first, so it is delivered before a, even though a started earlier; a is
		// reassembled on its own chunk stream 3.
		assertEquals(Arrays.asList("b@1", longText + "@0"), received);
	}

	@Test
	public void setChunkSize()
	{
		String longText = text(1000);
		// A Set Chunk Size message (type 1) on control chunk stream 2 sets 0x00001000 = 4096. The
		// 1023-byte command that follows is a single chunk with no type 3 headers, so it only
		// parses if the new size applies to the very next message.
		send(client, concat(chunks(2, 0x01, 0, 0, new byte[] { 0, 0, 0x10, 0 }, 128), chunks(3, 0x14, 0, 0, capture(longText), 4096)));
		assertEquals(4096, client.getReceiveChunkSize());
		assertEquals(Arrays.asList(longText + "@0"), received);
	}

	@Test
	public void messageSplitAcrossReads()
	{
		String longText = text(200);
		byte[] a = chunks(3, 0x14, 0, 0, capture(longText), 128);
		// Cuts first inside the 12-byte header and then inside the first chunk's body; nothing may
		// be delivered until the last part arrives.
		send(client, Arrays.copyOfRange(a, 0, 5));
		send(client, Arrays.copyOfRange(a, 5, 100));
		assertTrue(received.isEmpty());
		send(client, Arrays.copyOfRange(a, 100, a.length));
		assertEquals(Arrays.asList(longText + "@0"), received);
	}

	@Test
	public void headerForms()
	{
		// Three-letter texts give every body the same length (26 bytes), which the type 2 header
		// depends on because it carries no length.
		byte[] first = capture("one");
		byte[] second = capture("two");
		byte[] third = capture("six");
		// The type 1 and type 2 headers reuse chunk stream 70 and so inherit message stream id 2
		// from its type 0 header. The last message carries its own id, 3, on chunk stream 321.
		byte[] msgs = concat(
				// two byte chunk stream id (64 + 6), type 0 header
				new byte[] { 0x00, 6 }, new byte[] { 0, 0, 0, 0, 0, (byte) first.length, 0x14, 2, 0, 0, 0 }, first,
				// type 1 header: delta, length and type
				new byte[] { 0x40, 6, 0, 0, 10, 0, 0, (byte) second.length, 0x14 }, second,
				// type 2 header: delta only, length as before
				new byte[] { (byte) 0x80, 6, 0, 0, 10 }, third,
				// three byte chunk stream id (64 + 0x0101) with a type 0 header
				new byte[] { 0x01, 1, 1 }, new byte[] { 0, 0, 0, 0, 0, (byte) first.length, 0x14, 3, 0, 0, 0 }, first);
		send(client, msgs);
		// Messages are delivered in the order sent, each tagged with the stream id its chunk
		// stream carried.
		assertEquals(Arrays.asList("one@2", "two@2", "six@2", "one@3"), received);
	}

	@Test
	public void extendedTimestamp()
	{
		send(client, chunks(3, 0x14, 0, 0, command("createStream", 2, null), 128));
		send(client, chunks(8, 0x14, 1, 0, command("publish", 3, null, "ext1", "live"), 128));
		byte[] video = new byte[200];
		// Sets the FLV video tag's first byte to keyframe, AVC; the remaining bytes stay zero.
		video[0] = 0x17;
		// type 0 header with timestamp 0xFFFFFF, extended timestamp 0x01000005 after it and after the type 3 header
		byte[] msg = concat(new byte[] { 6, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 0, (byte) 200, 9, 1, 0, 0, 0, 1, 0, 0, 5 }, Arrays.copyOfRange(video, 0, 128),
				new byte[] { (byte) 0xC6, 1, 0, 0, 5 }, Arrays.copyOfRange(video, 128, 200));
		// The 200-byte video message (type 9, stream id 1) splits at the default chunk size into
		// 128 and 72 bytes. The second part follows a 0xC6 header, which is format 3 on chunk
		// stream 6.
		send(client, msg);
		// The stream must report the full 32-bit extended value, not the 0xFFFFFF marker.
		assertEquals(0x01000005L, appInstance.getStreams().getStream("ext1").getVideoTC());
	}

	@Test
	public void serverChunkingReadBack()
	{
		// a command the server writes in 128 byte chunks reads back whole
		String longText = text(300);
		ResponseFunction response = new ResponseFunction(client);
		response.createDefaultMessage("capture", 0);
		response.addBody(new AMFDataItem(longText));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		response.write(out, 128);
		byte[] bytes = out.toByteArray();
		// The total is a 12-byte type 0 header, a 323-byte body, and two one-byte type 3 headers
		// before body bytes 128 and 256: 337 bytes.
		assertEquals(12 + (10 + 9 + 1 + 303) + 2, bytes.length);
		// 0xC3 is format 3 on chunk stream 3, placed right after the first 128 body bytes.
		assertEquals((byte) 0xC3, bytes[12 + 128]);
		send(client, bytes);
		// The server's message carried stream id 0, so the entry ends in "@0".
		assertEquals(Arrays.asList(longText + "@0"), received);
	}
}

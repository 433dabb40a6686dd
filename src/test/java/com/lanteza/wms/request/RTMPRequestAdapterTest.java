/*
 * Drives one publisher and one player through the server that RtmpTestSupport builds, and checks
 * both the bytes sent back and the resulting stream state. The handshake check comes first because
 * connect() leaves C1 and the server's S0 S1 S2 in static fields, and a second connect overwrites
 * them. It recomputes both signatures with HMAC-SHA256. Commands are then sent as chunked AMF0
 * messages through send(), which returns only what the server wrote during that one call.
 */
package com.lanteza.wms.request;

import static com.lanteza.wms.request.RtmpTestSupport.*;
import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 3, RTMP live: handshake, createStream, publish and play as an RTMP client sends them,
 * through RTMPRequestAdapter.service behind the licence checks. (The publisher's audio and video
 * stop at LiveReceiver's licence check.)
 */
public class RTMPRequestAdapterTest
{
	/**
	 * Appended to the 36-byte ASCII prefix below to form the full server key; only the first 36
	 * bytes sign S1, while the whole key derives S2's signing key.
	 */
	private static final byte[] KEY_TAIL = BufferUtils.decodeHexString("F0EEC24A8068BEE82E00D0D1029E7E576EEC5D2D29806FAB93B8E636CFEB31AE");

	@BeforeClass
	public static void setUp() throws Exception
	{
		RtmpTestSupport.init();
	}

	/**
	 * Returns the 32-byte HMAC-SHA256 of data[off, off + len) under key.
	 */
	private static byte[] hmac(byte[] key, byte[] data, int off, int len) throws Exception
	{
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key, "HmacSHA256"));
		mac.update(data, off, len);
		return mac.doFinal();
	}

	/**
	 * Finds the digest offset in a 1536-byte handshake block starting at off: the sum of its bytes
	 * 8 to 11, modulo 728, plus 12. The offset therefore lies between 12 and 739, and the 32
	 * digest bytes always fit. For example, bytes 1, 2, 3 and 4 give 10 % 728 + 12 = 22.
	 */
	private static int digestPos(byte[] b, int off)
	{
		return ((b[off + 8] & 0xFF) + (b[off + 9] & 0xFF) + (b[off + 10] & 0xFF) + (b[off + 11] & 0xFF)) % 728 + 12;
	}

	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	@Test
	public void handshakePublishAndPlay() throws Exception
	{
		Client publisher = connect();

		// S0 3, S1 signed with the server key (digest scheme 0), S2 signed with a key made from C1's digest
		byte[] s = lastS0S1S2;
		assertEquals(1 + 1536 + 1536, s.length);
		assertEquals(3, s[0]);
		byte[] serverKey = concat("Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);
		// S1 starts at index 1, after the one-byte S0, so its offset bytes are s[9..12].
		int pos = digestPos(s, 1);
		byte[] s1 = Arrays.copyOfRange(s, 1, 1537);
		// The S1 digest covers S1 with its own 32 digest bytes cut out, leaving 1504 bytes.
		byte[] s1Rest = concat(Arrays.copyOfRange(s1, 0, pos), Arrays.copyOfRange(s1, pos + 32, 1536));
		assertArrayEquals(hmac(Arrays.copyOf(serverKey, 36), s1Rest, 0, s1Rest.length), Arrays.copyOfRange(s1, pos, pos + 32));
		byte[] c1 = lastC1;
		int cpos = digestPos(c1, 0);
		// The S2 key is the HMAC, under the full server key, of the 32 digest bytes at C1's digest
		// offset.
		byte[] signKey = hmac(serverKey, c1, cpos, 32);
		// S2 occupies s[1537..3072]; its last 32 bytes must equal the HMAC of its first 1504.
		assertArrayEquals(hmac(signKey, s, 1537, 1504), Arrays.copyOfRange(s, 1537 + 1504, 1537 + 1536));

		// createStream: _result on chunk stream 3, transaction 2, null, stream id 1
		byte[] reply = send(publisher, chunks(3, 0x14, 0, 0, command("createStream", 2, null), 128));
		// Parsing the body from byte 12 to the end assumes that the reply is one message with a
		// 12-byte type 0 header. Byte 0 is format 0 on chunk stream 3, and byte 7 is the message
		// type.
		assertEquals(0x03, reply[0]);
		assertEquals(0x14, reply[7]);
		AMFDataList result = new AMFDataList(Arrays.copyOfRange(reply, 12, reply.length));
		// AMF items are the name, the transaction id, null, and the new stream id.
		assertEquals(2.0, (Double) result.get(1).getValue(), 0);
		assertEquals(1.0, (Double) result.get(3).getValue(), 0);

		// publish: the stream takes the name; its onStatus follows on message stream 1
		send(publisher, chunks(8, 0x14, 1, 0, command("publish", 3, null, "live1", "live"), 128));
		IMediaStream published = appInstance.getStreams().getStream("live1");
		assertNotNull(published);
		assertSame(publisher, published.getClient());
		// The reply to publish is discarded; the onStatus is read from what the idle tick (an
		// empty send) returns.
		byte[] status = send(publisher, new byte[0]);
		assertEquals(0x14, status[7]);
		// Bytes 8 to 11 of the type 0 header hold the message stream id, which must be 1 here.
		assertEquals(1, BufferUtils.byteArrayToInt(status, 8, 4, true));

		// play on a second connection
		Client player = connect();
		send(player, chunks(3, 0x14, 0, 0, command("createStream", 2, null), 128));
		send(player, chunks(8, 0x14, 1, 0, command("play", 3, null, "live1"), 128));
		// The lookup uses stream id 1 without reading the player's createStream reply.
		IMediaStream playStream = appInstance.getStreams().getStream(player, 1);
		assertEquals("live1", playStream.getName());
		assertTrue(playStream.isPlaying());
	}
}

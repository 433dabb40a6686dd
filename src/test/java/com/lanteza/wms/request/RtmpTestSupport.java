/*
 * Shared RTMP fixture: one vhost and one application instance in static fields, built once by init
 * and removed by shutdown. connect opens a client, runs the handshake, binds the client to the
 * application, and sends C2. send wraps client bytes in a request for RTMPRequestAdapter.service
 * and concatenates every buffer written back. chunks, command, writeInt and concat build the wire
 * bytes. Because the state is static, every test class that calls init shares one vhost until one
 * of them calls shutdown.
 */
package com.lanteza.wms.request;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.mina.common.ByteBuffer;

/**
 * An RTMP server behind its licence checks: a vhost in a temporary home (its configuration files
 * have hidden names; its output stream class, a hidden name too, is set) with the live stream
 * type and an application instance with ModuleCore's methods, fed with bytes through
 * RTMPRequestAdapter.service as ServerHandler feeds it after its licence check. ModuleConnect.connect (hidden strings, licence)
 * and ModuleUtils.addModuleToApp (hidden return type name) are replaced by what they do on success.
 */
public class RtmpTestSupport
{
	public static final String VHOST = "rtmpTestVHost";
	public static VHost vhost;
	public static IApplicationInstance appInstance;
	/** C1 and S0 S1 S2 of the last connect. */
	public static byte[] lastC1;
	public static byte[] lastS0S1S2;
	private static File home;

	public static synchronized void init() throws Exception
	{
		// A non-null vhost marks the fixture as built, so repeated init calls from several classes
		// do nothing.
		if (vhost != null)
			return;
		Server.getInstance().getClientIdGenerator().init(Server.getInstance().getProperties());
		vhost = (VHost) VHostSingleton.getInstance(VHOST, true);
		home = Files.createTempDirectory("rtmptest").toFile();
		// The home path is passed with a trailing separator.
		VHostSingleton.init(VHOST, home.getPath() + File.separator);
		vhost.setByteArrayOutputStreamBaseClassPath(FasterByteArrayOutputStream.class.getName());
		// Registers the "live" stream type that connect sets on every client, naming its publish
		// and play classes.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay"));
		appInstance = new Application("live", vhost).getAppInstance("_definst_");
		// Only these four commands go to ModuleCore; any other command needs its own addFunction
		// call.
		for (String name : new String[] { "createStream", "publish", "play", "deleteStream" })
			addFunction(name, ModuleCore.class);
	}

	/** Stops and removes the vhost, deletes its home. */
	public static synchronized void shutdown()
	{
		if (vhost == null)
			return;
		// Clearing the fields lets a later init build a fresh vhost in a new temporary directory.
		VHostSingleton.shutdown(VHOST);
		vhost = null;
		appInstance = null;
		delete(home);
	}

	/**
	 * Depth-first, because a directory must be empty before File.delete can remove it. listFiles
	 * returns null for a plain file, which ends the recursion, and the result of delete is
	 * ignored.
	 */
	private static void delete(File file)
	{
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		file.delete();
	}

	public static void addFunction(String name, Class<?> c) throws Exception
	{
		// getMethod finds only a public method with exactly this parameter list and throws
		// NoSuchMethodException otherwise. The ModuleFunction is registered under the same name.
		appInstance.getModFunctions().add(name, new ModuleFunction(c, c.getMethod(name, IClient.class, RequestFunction.class, AMFDataList.class), name, null));
	}

	/** A new RTMP connection: its client, after the handshake and the connect. */
	public static Client connect() throws Exception
	{
		// A type 1 request with client id -1 and no body opens the connection; the response
		// carries the id the vhost gave the client.
		RtmpResponseMessage resp = new RtmpResponseMessage(VHOST);
		RTMPRequestAdapter.service(request(-1, 1, null), resp);
		Client client = (Client) vhost.getClient(resp.getClientId());
		// C0 is version byte 3, followed by a 1536-byte C1 copied from RequestConnectHandshake's
		// client block.
		byte[] c0c1 = new byte[1537];
		c0c1[0] = 3;
		System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, c0c1, 1, 1536);
		byte[] s0s1s2 = send(client, c0c1);
		// Kept so that a test can verify the handshake signatures after connect returns.
		lastC1 = java.util.Arrays.copyOfRange(c0c1, 1, 1537);
		lastS0S1S2 = s0s1s2;
		// The application, the connected flag and the stream type are set directly, before C2, so
		// that later commands on this client go to appInstance's functions.
		client.init(appInstance);
		client.setIsConnected(true);
		client.setStreamType("live");
		// Builds C2 from the server's S0 S1 S2; whatever the server sends back is ignored.
		send(client, RequestConnectHandshake.generateClientHandshake(s0s1s2, 1));
		return client;
	}

	private static RtmpRequestMessage request(int clientId, int type, byte[] data)
	{
		// A null data leaves the body and content length unset, as for the opening request.
		RtmpSessionInfo info = new RtmpSessionInfo(false, "127.0.0.1");
		info.setProtocol(1);
		RtmpRequestMessage req = new RtmpRequestMessage(info, VHOST, 1, false);
		req.setType(type);
		req.setClientId(clientId);
		req.setVHost(vhost);
		if (data != null)
		{
			// The capacity is at least 1 even for an empty array, while the content length still
			// records 0. flip then makes the written bytes readable from position 0.
			ByteBuffer bb = ByteBuffer.allocate(Math.max(1, data.length), false);
			bb.put(data);
			bb.flip();
			req.setBody(bb);
			req.setContentLength(data.length);
		}
		return req;
	}

	/** Bytes from the client (type 2), or an idle tick (empty); returns the bytes sent back. */
	public static byte[] send(Client client, byte[] data)
	{
		RtmpResponseMessage resp = new RtmpResponseMessage(VHOST);
		// An empty array becomes type 3, the idle tick; any other data is type 2.
		RTMPRequestAdapter.service(request(client.getClientId(), data.length == 0 ? 3 : 2, data), resp);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each buffer is read from its position to its limit, which consumes it.
		for (ByteBuffer b : resp.getBodyList())
		{
			byte[] x = new byte[b.remaining()];
			b.get(x);
			out.write(x, 0, x.length);
		}
		return out.toByteArray();
	}

	/** An RTMP message in chunks: a type 0 header on chunk stream csid (2..63), type 3 headers after. */
	public static byte[] chunks(int csid, int type, int streamId, long timecode, byte[] body, int chunkSize)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A one-byte basic header with format bits 00, which only works for csid 2 to 63.
		o.write(csid);
		// Timestamp and length are three-byte big-endian values, so only the low 24 bits of
		// timecode are written, and no extended timestamp is added.
		writeInt(o, timecode, 3);
		writeInt(o, body.length, 3);
		o.write(type);
		// The message stream id is written low byte first, unlike the other header fields.
		for (int i = 0; i < 4; i++)
			o.write(streamId >> (8 * i));
		// Each chunk after the first gets a one-byte type 3 header. For csid 3, a 300-byte body at
		// size 128 becomes 128 bytes, 0xC3, 128 bytes, 0xC3, 44 bytes. An empty body writes the
		// header only.
		for (int i = 0; i < body.length; i += chunkSize)
		{
			if (i > 0)
				o.write(0xC0 | csid);
			o.write(body, i, Math.min(chunkSize, body.length - i));
		}
		return o.toByteArray();
	}

	public static void writeInt(ByteArrayOutputStream o, long v, int len)
	{
		// Writes the len low bytes of v, most significant first; higher bytes are dropped.
		for (int i = len - 1; i >= 0; i--)
			o.write((int) (v >> (8 * i)));
	}

	/** An AMF0 command: strings, numbers and nulls. */
	public static byte[] command(Object... values)
	{
		// null becomes an AMF null and a String an AMF string. Any other value must be a Number
		// and is sent as an AMF number; anything else throws ClassCastException.
		AMFDataList list = new AMFDataList();
		for (Object v : values)
			list.add(v == null ? new AMFDataItem() : v instanceof String ? new AMFDataItem((String) v) : new AMFDataItem(((Number) v).doubleValue()));
		return list.serialize();
	}

	public static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (byte[] p : parts)
			o.write(p, 0, p.length);
		return o.toByteArray();
	}
}

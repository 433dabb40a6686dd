/*
 * Drives one outbound RTMP connection through the client side of the handshake and then its
 * ongoing traffic, with each call to service handling one received message. The connection's
 * handshake value holds the state. At 0 the C0/C1 packet is sent. At 1 received bytes are gathered
 * until the server's S0, S1 and S2 reply is complete, and C2 is answered. At 2 incoming data is
 * parsed and acknowledged. Calls that get past the handshake steps then flush queued response
 * functions and any attached publisher's media to the same output stream, and update the byte
 * counters.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionAdapter
{
	// -- service ----
	public static void service(INetConnection netConnection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			int handshake = netConnection.getHandshake();
			if (handshake == 0)
			{
				OutputStream os = response.getOutputStream();
				// 1537 bytes is the one-byte version marker 0x03 followed by a 1536-byte C1 block
				// copied from a prebuilt client handshake.
				byte[] outputBuff = new byte[1537];
				outputBuff[0] = 0x03;
				IServer iserver = Server.getInstance();
				if (((Server)iserver).debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(JSON.substring("", 30 + 71)+iserver.isInitiateWOWZConnections());
				// When the server is set to initiate WOWZ connections, the alternate handshake
				// block is sent instead of the plain one.
				if (iserver.isInitiateWOWZConnections())
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, outputBuff, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				else
					System.arraycopy(RequestConnectHandshake.clientHandshakeRTMPFLASH10, 0, outputBuff, 1, RequestConnectHandshake.clientHandshakeRTMPFLASH10.length);
				os.write(outputBuff);
		    	// Moving to state 1 makes the next call expect the server's handshake reply;
		    	// nothing else is written on this call.
		    	netConnection.setHandshake(1);
		    	return;
			}
		    
			// Read the content
			int size = request.getContentLength();
			int offset = request.getHeaderLength();
			ByteBuffer buf = request.getBody();
			
		    ((NetConnection)netConnection).incrementTotalInBytes(size);

			byte[] readBytes = null;

	    	if (handshake == 1)
	    	{
	    		if (size == 0)
	    		    return;
	    		
	    		// Handshake data can arrive split across messages, so readPayload puts any bytes
	    		// saved on earlier calls in front of the new ones.
	    		readBytes = readPayload(netConnection,buf,offset,size);
	    		
	    		int length = readBytes.length;
	    		// 3073 is 1 (S0) + 1536 (S1) + 1536 (S2). A shorter buffer is saved as left-over
	    		// data and extended on the next call. For example, 2000 bytes now and 1073 later
	    		// gives exactly 3073 on the second call.
	    		if(length < 3073)
	    		{
					netConnection.setLeftOverData(readBytes, 0, readBytes.length);
	    			return;
	    		}
	    		
				OutputStream os = response.getOutputStream();
	    		
				// The version is read starting just after the S0 byte. A value of 1 or more
				// switches the connection and its output stream to protocol 4 with a new WOWZ
				// session before C2 is written.
				int wowzServerVersion = WOWZUtils.getWOWZServerVersion(readBytes, 1);
				if (((Server)Server.getInstance()).debugWOWZProtocol)
					WMSLoggerFactory.getLogger(RequestConnectHandshake.class).info(Base64.regionMatches(-19 - 52, "")+wowzServerVersion);
				if (wowzServerVersion >= 1)
				{
	 				WOWZSession wowzSession = new WOWZSession(wowzServerVersion,0);
	 				netConnection.setProtocol(4);
	 				netConnection.setWowzSession(wowzSession);
		    		IFasterByteArrayOutputStream.setProtocol(os, 4);
		    		IFasterByteArrayOutputStream.setWOWZSession(os, wowzSession);
					os.write(RequestConnectHandshake.generateWOWZClientHandshake(readBytes, 1));
	    		}
	    		else
	    		{
					// Write C2 based on S0 and S1
					os.write(RequestConnectHandshake.generateClientHandshake(readBytes, 1));
	    		}
				
	    		// Handshake complete
	    		netConnection.setHandshake(2);
				// Zeroing size keeps the handshake bytes away from the message parser below, while
				// the write step still runs on this call.
				size = 0;
				
				// The handshake callback, if one is set, is told once the handshake completes,
				// with null request and params.
				INetConnectionCallResult result = netConnection.getHandshakeResult();
				if (result != null)
					result.onResult(netConnection, null, null);
			}

			if (size > 0)
			{
				netConnection.setLastValidateTime(System.currentTimeMillis());
				
				List results = new ArrayList();
				// Results collected here are only counted; a non-empty list is logged as an error.
				NetConnectionProcessData.processNextRequest(netConnection, buf, offset, size, results);
				
				if (results.size()>0)
				{
					WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(Base64.regionMatches(53 * 5, "")+results.size());
				}
			    
				// These checks run only when data arrived, so ping timeouts and idle pings are
				// evaluated on received traffic.
				netConnection.packetComplete();
	        	netConnection.checkPingTimeout();
	        	netConnection.checkLastIdlePing();
				
		        long bytes = netConnection.getTotalInBytes();
		        long nextConfirmBytes = netConnection.getNextConfirmBytesReceived();
		        // Once the total passes the next confirm threshold, the threshold is advanced and
		        // an acknowledgement is queued. The packet is a 12-byte chunk header on chunk
		        // stream 2, with body length 4 and type 3, followed by the big-endian byte count.
		        // For example, 70000 bytes becomes 00 01 11 70.
		        if (bytes > nextConfirmBytes)
		        {
		        	netConnection.incrementNextConfirmBytesReceived();

		    	    // acknowledgement (message type 3) of the bytes received so far
		    	    byte[] outputBuff = {0x02, 0, 0, 0, 0, 0, 4, 0x03, 0, 0, 0, 0,
		    	    	(byte)(bytes >> 24), (byte)(bytes >> 16), (byte)(bytes >> 8), (byte)bytes};
		    	    ResponseFunction resp = new ResponseFunction(netConnection);
		    	    resp.addBytes(outputBuff);
		    	    netConnection.getRespFunctions().add(resp);
		        }
		        
		        netConnection.setLastValidateTime(System.currentTimeMillis());
			}

			// Write data
			int totalBytesWritten = 0;
		    size = 0;

		    OutputStream os = response.getOutputStream();
		    // The stream is re-tagged with the connection's protocol and WOWZ session on every
		    // call, since the handshake may have changed them.
		    IFasterByteArrayOutputStream.setProtocol(os, netConnection.getProtocol());
		    IFasterByteArrayOutputStream.setWOWZSession(os, netConnection.getWowzSession());
			ResponseFunctions respFunctions = netConnection.getRespFunctions();
			if (respFunctions.isPending())
				size = respFunctions.output(os, netConnection.getSendChunkSize());
			totalBytesWritten +=size;

			INetConnectionPublisher publisher = netConnection.getPublishHandler();
			if (publisher != null)
			{
				// timecode is a scratch array handed to the publisher; this method does not read
				// it.
				long[] timecode = new long[8];
				size = publisher.play(netConnection,os,timecode);
				totalBytesWritten +=size;
				((NetConnection)netConnection).incrementMediaOutBytes(size, 1);
			}
			((NetConnection)netConnection).incrementTotalOutBytes(totalBytesWritten);
		}
		catch (Exception e)
		{
			// Any exception is logged and swallowed. State changed before the failure, such as the
			// handshake value or byte counters, stays as it is.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(JSON.substring("", 166 / 48),e);
		}
	}
	
	/**
	 * Returns the saved left-over bytes followed by size bytes of the body starting at offset, and
	 * clears the saved data so it is used only once. The buffer is released after reading, so
	 * callers must not touch buf afterwards.
	 */
	private static byte[] readPayload(INetConnection netConnection, ByteBuffer buf, int offset, int size)
	{
		byte[] readBytes = null;
		byte[] leftOver = netConnection.getLeftOverData();
		netConnection.clearLeftOverData();
		if (leftOver != null)
		{
			readBytes = new byte[leftOver.length+size];
			System.arraycopy(leftOver, 0, readBytes, 0, leftOver.length);
			buf.position(offset);
			buf.get(readBytes, leftOver.length, size);
		}
		else
		{
			readBytes = new byte[size];
			buf.position(offset);
			buf.get(readBytes);
		}
		buf.release();

		return readBytes;
	}
}

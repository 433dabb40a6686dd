/*
 * Gathers static helpers for three jobs. The first measures a stored stream's duration and average
 * bitrate with a media reader chosen by file extension from the virtual host's reader list. The
 * second writes one media packet to an output stream, either through a WOWZ session or as RTMP
 * chunks. The third loads stream definitions from an XML file into a StreamList. The packet
 * writers keep per-chunk-stream state in the caller's AMFObj (new flag, last timecode, last source
 * id) and reuse the caller's rtmpHeader scratch buffer, so calls for one chunk stream must come in
 * send order. Failures in the main work are caught, logged and turned into a default result (0,
 * the bytes counted so far, or false).
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;
import com.lanteza.wms.vhost.VHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields; all mutable state comes in through the parameters.
 */
public class StreamUtils
{
	
	/**
	 * Returns the stream's duration in seconds, taken from a media reader matched to the stream's
	 * extension. getDuration is divided by 1000, so 90500 gives 90.5. The result is 0 when no
	 * reader matches or reading fails.
	 */
	public static double getStreamLength(IMediaStream stream) 
	{
        double streamLength = 0;
        IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        String streamName = stream.getName();
		
		try
		{
	        IVHost vhost = appInstance.getVHost();
	        String ext = stream.getExt();
	        // A null reader, meaning nothing matched the extension, leaves the result at 0.
	        IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), ext);	
			if (mediaReader != null)
			{
		        String streamFolderPath = appInstance.getStreamStoragePath();
		        // The reader is opened on the stream object itself, with the application's storage
		        // folder as the base path.
		        mediaReader.init(appInstance, stream, ext, streamFolderPath, stream.getName());
		        streamLength = (double)mediaReader.getDuration()/(double)1000;
		        mediaReader.close();
			}
		}
		catch (Exception e)
		{
			// The log line carries the application instance and the stream name, and the returned
			// value stays 0.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(896 / 162, "")+appInstance+""+streamName+JSON.substring("", -39 - 38), e);
		}
        return streamLength;
	}
	
	/**
	 * Returns the average bitrate in bits per second as file length times 8 over duration in
	 * seconds. For example, 1,000,000 bytes over 8.0 seconds gives 1,000,000.
	 */
	public static double getStreamBitrate(IMediaStream stream) 
	{
		double streamBitrate = 0;
        IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        String streamName = stream.getName();
		
		try
		{
	        IVHost vhost = appInstance.getVHost();
	        String ext = stream.getExt();
	        IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), ext);	
			if (mediaReader != null)
			{
		        String streamFolderPath = appInstance.getStreamStoragePath();
		        mediaReader.init(appInstance, stream, ext, streamFolderPath, stream.getName());
				
				double streamLength = (double)mediaReader.getDuration()/(double)1000;
				long fileSize = mediaReader.getLength();
				// A zero duration would make the double division give Infinity or NaN, so the
				// bitrate stays 0 instead.
				if (streamLength != 0)
					streamBitrate = (fileSize*8.0)/streamLength;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.substring("", 55 * 31)+appInstance+""+streamName+JSON.substring("", -3 - 25), e);
		}
		return streamBitrate;
	}

	/**
	 * Does the same measurement as getStreamLength(IMediaStream) but starts from a bare name. Any
	 * extension in the name is split off by decodeStreamExtension, with BASE_STREAM_EXT passed as
	 * the default.
	 */
	public static double getStreamLength(IApplicationInstance appInstance, String streamName) 
	{
		double streamLength = 0;
		
		String ext = MediaStream.BASE_STREAM_EXT;
		String streamParams = "";
		// The code takes element 0 as the name and element 1 as the extension that the reader
		// factory is keyed on.
		String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, ext);
		streamName = streamInfo[0];
		ext = streamInfo[1];
		
		boolean urlExtension = streamName.indexOf(JSON.substring("", -14 - 15)) >= 0;
		int index = streamName.indexOf("");
		if (!urlExtension && index >= 0)
		{
			streamParams = streamName.substring(index + 1);
			streamName = streamName.substring(0, index);
		}
		
		
		String format = null;
		try
		{
	        IVHost vhost = appInstance.getVHost();
	        IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), ext);	
			if (mediaReader != null)
			{
				//Create an empty Wowza media stream and pass it to the reader
				MediaStreamMap streams = appInstance.getStreams();
		        IMediaStream fakeStream = new MediaStreamDisconnected();
		        fakeStream.init(streams, 0, new WMSProperties());
		        fakeStream.setName(streamName, format, ext, streamParams, 0, -1, 1);
				
		        String streamFolderPath = appInstance.getStreamStoragePath();
		        mediaReader.init(appInstance, fakeStream, ext, streamFolderPath, streamName);
		
		        // Same millisecond-to-second division as the other overload, and the result stays
		        // 0 when no reader is found.
		        streamLength = (double)mediaReader.getDuration()/(double)1000;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(2 + 31, "")+appInstance+""+streamName+JSON.substring("", 102 - 74), e);
		}
        return streamLength;
	}
	
	/**
	 * Computes the bitrate from a bare name. Name and extension are decoded as in
	 * getStreamLength(IApplicationInstance, String), and the rate is computed as in
	 * getStreamBitrate(IMediaStream).
	 */
	public static double getStreamBitrate(IApplicationInstance appInstance, String streamName) 
	{
		double streamBitrate = 0;

		String ext = MediaStream.BASE_STREAM_EXT;
		String streamParams = "";
		String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName, ext);
		streamName = streamInfo[0];
		ext = streamInfo[1];
		
		boolean urlExtension = streamName.indexOf(Base64.regionMatches(21 * 55, "")) >= 0;
		int index = streamName.indexOf("");
		if (!urlExtension && index >= 0)
		{
			streamParams = streamName.substring(index + 1);
			streamName = streamName.substring(0, index);
		}
		
		
		String format = null;
		try
		{
	        IVHost vhost = appInstance.getVHost();
	        IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, vhost.getMediaReaders(), ext);	
			if (mediaReader != null)
			{
				//Create an empty Wowza media stream and pass it to the reader
				MediaStreamMap streams = appInstance.getStreams();
		        IMediaStream fakeStream = new MediaStreamDisconnected();
		        fakeStream.init(streams, 0, new WMSProperties());
		        fakeStream.setName(streamName, format, ext, streamParams, 0, -1, 1);

		        String streamFolderPath = appInstance.getStreamStoragePath();
		        mediaReader.init(appInstance, fakeStream, ext, streamFolderPath, streamName);
				
				double streamLength = (double)mediaReader.getDuration()/(double)1000;
				long fileSize = mediaReader.getLength();
				if (streamLength != 0)
					streamBitrate = (fileSize*8.0)/streamLength;
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.substring("", 1001 / 204)+appInstance+""+streamName+JSON.substring("", 43 * 27), e);
		}
		return streamBitrate;
	}

    /**
     * Writes one message whose header fields arrive pre-split: index 0 is the type, 1 the payload
     * size and 2 the timecode. Returns the number of bytes written. Unlike packetOutput, the
     * timecode is written as given, with no delta against the previous packet.
     */
    static public int directOutput(byte[] data, int[] headerFields, boolean forceSendAbsTimecode, int src, OutputStream os, AMFObj packetInfo, byte[] rtmpHeader, int chunkSize)
	{
		int length = 0;
		try
		{
			// Masking makes the value unsigned 32-bit, so an int of -1 becomes 4294967295 rather
			// than a negative long.
			long timecode = ((long)headerFields[2]) & 0xffffffffL;
			int size = headerFields[1];
			int type = headerFields[0];
			int protocol = IFasterByteArrayOutputStream.getProtocol(os);
			int cId = packetInfo.getId();
			boolean packetIsNew = packetInfo.isNew();
			// An absolute timecode is forced on the first packet of the chunk stream or when the
			// caller asks for it. The new flag is cleared at once, so only the first call sees it.
			boolean sendAbsTimecode = packetIsNew | forceSendAbsTimecode;
			boolean doExtendedTimeout = false;
			packetInfo.setNew(false);
			
			// Protocol 4 hands framing to the WOWZ session (start, header, payload, stop), and the
			// byte counts of all four are summed.
			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);
				WOWZHeader header = new WOWZHeader();
				header.cid = cId;
				header.timecode = timecode;
				header.isTimecodeAbs = sendAbsTimecode;
				header.size = size;
				header.type = type;
				header.src = src;
				header.updateFlags();

				packetInfo.setSize(size);
				packetInfo.setType(type);
				packetInfo.setTimecode(timecode);
				packetInfo.setLastSentAbsTimecode(packetIsNew);
				packetInfo.setSrc(src);

				length += wowzSession.sendStart(os);	
				length += wowzSession.writeHeader(os, header);			
				if (size > 0)
				{
					os.write(data, 0, size);
					length += size;
				}				
				length += wowzSession.sendStop(os);
			}
			else
			{
				// rtmpHeader is laid out as an RTMP chunk header. Byte 0 is the basic header, 1-3
				// the timestamp, 4-6 the payload length, 7 the message type and 8-11 the message
				// stream id. It is 8 bytes without the id and 12 with it.
				int headerLength = 0;
				rtmpHeader[0] = (byte)(0xff & cId);
				// Timecodes of 0xffffff and above do not fit 24 bits, so the field is set to
				// 0xffffff and the full value follows as an extended timestamp. For example,
				// 0x01000000 writes ff ff ff here and 01 00 00 00 after the header.
				if (timecode >= 0xffffff)
				{
					rtmpHeader[1] = (byte)0xff;
					rtmpHeader[2] = (byte)0xff;
					rtmpHeader[3] = (byte)0xff;
					doExtendedTimeout = true;
				}
				else
				{
					rtmpHeader[1] = (byte)(0xff & (timecode >> 16));
					rtmpHeader[2] = (byte)(0xff & (timecode >> 8));
					rtmpHeader[3] = (byte)(0xff & (timecode));
				}
				// The payload length is 24-bit big-endian, so only sizes below 16777216 are
				// represented fully.
				rtmpHeader[4] = (byte)(0xff & (size >> 16));
				rtmpHeader[5] = (byte)(0xff & (size >> 8));
				rtmpHeader[6] = (byte)(0xff & (size));
				rtmpHeader[7] = (byte)(type);

				headerLength += 8;

				packetInfo.setSize(size);
				packetInfo.setType(type);
				packetInfo.setTimecode(timecode);

				// The message stream id is written little-endian, and only with an absolute
				// timecode or when the source differs from the one last recorded. Otherwise the
				// 8-byte form reuses the previous id.
				if (sendAbsTimecode || packetInfo.getSrc() != src)
				{
					rtmpHeader[8] = (byte)(0xff & src);
					rtmpHeader[9] = (byte)(0xff & (src >> 8));
					rtmpHeader[10] = (byte)(0xff & (src >> 16));
					rtmpHeader[11] = (byte)(0xff & (src >> 24));
					headerLength += 4;
					packetInfo.setSrc(src);
				}

				// Chunk stream ids of 64 and up use the two-byte basic header, whose second byte
				// carries cId - 64. For example, cId 100 in the short form writes 0x40 0x24.
				// Because the id has moved out of rtmpHeader[0], only header bytes 1 to
				// headerLength-1 follow.
				if (cId >= 64)
				{
					byte[] outByte = new byte[2];

					if (headerLength < 12)
						outByte[0] = (byte)(64);
					outByte[1] = (byte)((cId - 64) & 0xff);
					os.write(outByte, 0, 2);
					os.write(rtmpHeader, 1, headerLength - 1);
					length += headerLength + 1;
				}
				else
				{
					// Setting bit 0x40 marks the 8-byte header as format 1 (no stream id); the
					// 12-byte header stays format 0.
					if (headerLength < 12)
						rtmpHeader[0] |= (byte)(64);
					os.write(rtmpHeader, 0, headerLength);
					length += headerLength;
				}

				// The extended timestamp goes right after the message header, reusing rtmpHeader
				// as scratch now that the header has been written.
				if (doExtendedTimeout)
				{
					rtmpHeader[0] = (byte)(0xff & (timecode >> 24));
					rtmpHeader[1] = (byte)(0xff & (timecode >> 16));
					rtmpHeader[2] = (byte)(0xff & (timecode >> 8));
					rtmpHeader[3] = (byte)(0xff & (timecode));
					os.write(rtmpHeader, 0, 4);
					length += 4;
				}
				
				// The payload is split into chunkSize pieces, and each piece after the first gets
				// a format-3 header (0xC0 with the id) plus the extended timestamp again if one is
				// used. For example, size 300, chunkSize 128 and cId 5 give 128 bytes, 0xC5, 128
				// bytes, 0xC5, 44 bytes, adding 302 to length.
				if (size > 0)
				{
					int packetsize = size;
			 		int sizeSent = 0;
			 		int offset = 0;
			 		
			 		do
			 		{
			 			if (sizeSent > 0)
			 			{
			 				if (cId >= 64)
			 				{
			 					rtmpHeader[0] = (byte)(64 | 128);
			 					rtmpHeader[1] = (byte)((cId - 64) & 0xff);
			 					os.write(rtmpHeader, 0, 2);
			 					length += 2;
			 				}
			 				else
			 				{
			 					rtmpHeader[0] = (byte)(0xff & cId | 0xc0);
			 					os.write(rtmpHeader, 0, 1);
			 					length += 1;
			 				}
			 				
			 				if (doExtendedTimeout)
			 				{
			 					rtmpHeader[0] = (byte)(0xff & (timecode >> 24));
			 					rtmpHeader[1] = (byte)(0xff & (timecode >> 16));
			 					rtmpHeader[2] = (byte)(0xff & (timecode >> 8));
			 					rtmpHeader[3] = (byte)(0xff & (timecode));
			 					os.write(rtmpHeader, 0, 4);
			 					length += 4;
			 				}
			 			}
			 			
			 			// The last piece is trimmed to what remains, so sizeSent lands exactly on
			 			// packetsize and the loop ends.
			 			int writeSize = chunkSize;
			 			if (writeSize > packetsize - sizeSent)
			 				writeSize = packetsize - sizeSent;
			 			
			 			os.write(data, offset, writeSize);
			 			length += writeSize;
			 			sizeSent += writeSize;
			 			offset += writeSize;
			 		}
			 		while(sizeSent != packetsize);
				}
			}
		}
		catch (Exception e)
		{
			// On failure, the bytes already counted are still returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(-31 - -52, ""), e);
		}
		return length;
	}

	/**
	 * Calls the full form with useRef true, so the write-reference path is used whenever os
	 * supports it.
	 */
	static public int packetOutput(OutputStream os, IMediaStream mediaStream, AMFPacket amfPacket, long timecode, AMFObj packetInfo, byte[] rtmpHeader, int chunkSize) {
		return packetOutput(os, mediaStream, amfPacket, timecode, packetInfo, rtmpHeader, chunkSize, true);
	}
	
	/**
	 * Writes an AMFPacket and returns the bytes written, taking the source id from the stream and
	 * the size and type from the packet. The timecode goes out as a delta from the last absolute
	 * timecode in packetInfo, unless the packet is new or time went backwards. With useRef and an
	 * os implementing IFasterByteArrayWriteReference, every write goes through write(..., true).
	 */
	static public int packetOutput(OutputStream os, IMediaStream mediaStream, AMFPacket amfPacket, long timecode, AMFObj packetInfo, byte[] rtmpHeader, int chunkSize, boolean useRef)
	{
		int length = 0;
		try
		{
			byte[] data = amfPacket.getData();
			int protocol = IFasterByteArrayOutputStream.getProtocol(os);
			int cId = packetInfo.getId();
			int src = mediaStream.getSrc();
			// A null data array counts as an empty payload, so only the header is written.
			int size = data != null ? data.length : 0;
			int type = amfPacket.getType();
			boolean sendAbsTimecode = false;
			boolean doExtendedTimeout = false; 

			IFasterByteArrayWriteReference baWriteRef = null;
			if(useRef && os instanceof IFasterByteArrayWriteReference)
				baWriteRef = (IFasterByteArrayWriteReference)os;
			
			sendAbsTimecode = packetInfo.isNew();
			// a timecode that goes backwards is sent as absolute
			if (!sendAbsTimecode)
				sendAbsTimecode = timecode < packetInfo.getAbsTimecode();
			
			// With a last absolute value of 1000, a new timecode of 1040 gives a delta of 40,
			// while 900 is sent as absolute 900. Either way, the new value becomes the baseline
			// for the next call.
			long absTimecode = sendAbsTimecode ? timecode : timecode - packetInfo.getAbsTimecode();
			packetInfo.setAbsTimecodeLong(timecode);
			
			timecode = absTimecode & 0xffffffL;
			if (timecode == 0xffffffL)
				timecode = 0;
			
			packetInfo.setNew(false);

			if (protocol == 4)
			{
				WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(os);
				WOWZHeader header = new WOWZHeader();
				header.cid = cId;
				header.timecode = absTimecode;
				header.isTimecodeAbs = sendAbsTimecode;
				header.size = size;
				header.type = type;
				header.src = src;
				header.updateFlags();
				
				packetInfo.setSize(size);
				packetInfo.setType(type);
				// packetInfo keeps the delta, or 0 when the timecode went out absolute.
				packetInfo.setTimecode(sendAbsTimecode ? 0L : absTimecode);
				packetInfo.setLastSentAbsTimecode(sendAbsTimecode);
				packetInfo.setSrc(src);

				length += wowzSession.sendStart(os);
				length += wowzSession.writeHeader(os, header);	
				if (size > 0)
				{
					if(baWriteRef!=null)
						baWriteRef.write(data, 0, size, true);
					else
						os.write(data, 0, size);
					length += size;
				}
				
				length += wowzSession.sendStop(os);
			}
			else
			{
				int headerLength = 0;
				rtmpHeader[0] = (byte)(0xff & cId);
				
				// The extended-timestamp test uses the value actually sent (delta or absolute);
				// the layout is the same as in directOutput.
				if (absTimecode >= 0x00ffffff)
				{
					rtmpHeader[1] = (byte)0xff;
					rtmpHeader[2] = (byte)0xff;
					rtmpHeader[3] = (byte)0xff;
					doExtendedTimeout = true;
				}
				else
				{
					rtmpHeader[1] = (byte)(0xff & (timecode >> 16));
					rtmpHeader[2] = (byte)(0xff & (timecode >> 8));
					rtmpHeader[3] = (byte)(0xff & (timecode));
				}
				rtmpHeader[4] = (byte)(0xff & (size >> 16));
				rtmpHeader[5] = (byte)(0xff & (size >> 8));
				rtmpHeader[6] = (byte)(0xff & (size));
				rtmpHeader[7] = (byte)(type);

				headerLength += 8;

				packetInfo.setSize(size);
				packetInfo.setType(type);
				packetInfo.setTimecode(sendAbsTimecode ? 0L : absTimecode);

				if (sendAbsTimecode || packetInfo.getSrc() != src)
				{
					rtmpHeader[8] = (byte)(0xff & src);
					rtmpHeader[9] = (byte)(0xff & (src >> 8));
					rtmpHeader[10] = (byte)(0xff & (src >> 16));
					rtmpHeader[11] = (byte)(0xff & (src >> 24));
					headerLength += 4;
					packetInfo.setSrc(src);
				}
				packetInfo.setLastSentAbsTimecode(sendAbsTimecode);

				if (cId >= 64)
				{
					// When cId - 64 is 255 or less, the id fits the two-byte basic header. Larger
					// ids use three bytes: a first byte with id bits 1, then the low and high
					// bytes of cId - 64. For example, cId 400 gives 336 = 0x150, written as 0x41
					// 0x50 0x01 in the short form.
					int idSize = cId-64 > 255 ? 3 : 2;
					byte[] outByte = new byte[idSize];

					if (headerLength < 12)
						outByte[0] = (byte)(64+(idSize-2));
					outByte[1] = (byte)(0xff & cId-64);
					if (idSize == 3)
						outByte[2] = (byte)(0xff & (cId-64)>>8);
					// The reference writer gets a separate array holding only these bytes, while
					// rtmpHeader itself is rewritten below for the extended timestamp and
					// continuation headers.
					if(baWriteRef!=null) {
						baWriteRef.write(outByte, 0, idSize, true);
						byte[] rtmpHeaderSmall = new byte[headerLength-1];
						System.arraycopy(rtmpHeader,1,rtmpHeaderSmall,0,rtmpHeaderSmall.length);
						baWriteRef.write(rtmpHeaderSmall, 0, rtmpHeaderSmall.length, true);
					}
					else
					{
						os.write(outByte, 0, idSize);
						os.write(rtmpHeader, 1, headerLength - 1);
					}

					// The count is the id bytes plus the header, less the byte 0 that was not
					// sent.
					length += headerLength + idSize - 1;
				}
				else
				{
					if (headerLength < 12)
						rtmpHeader[0] |= (byte)(64);
					if(baWriteRef!=null) 
					{
						byte[] rtmpHeaderSmall = new byte[headerLength];
						System.arraycopy(rtmpHeader,0,rtmpHeaderSmall,0,rtmpHeaderSmall.length);
						baWriteRef.write(rtmpHeaderSmall, 0, rtmpHeaderSmall.length, true);
					}
					else
					{
						os.write(rtmpHeader, 0, headerLength);
					}
					length += headerLength;
				}

				if (doExtendedTimeout)
				{
					rtmpHeader[0] = (byte)(0xff & (absTimecode >> 24));
					rtmpHeader[1] = (byte)(0xff & (absTimecode >> 16));
					rtmpHeader[2] = (byte)(0xff & (absTimecode >> 8));
					rtmpHeader[3] = (byte)(0xff & (absTimecode));
					if(baWriteRef!=null)
					{
						byte[] rtmpHeaderSmall = new byte[4];
						System.arraycopy(rtmpHeader,0,rtmpHeaderSmall,0,rtmpHeaderSmall.length);
						baWriteRef.write(rtmpHeaderSmall, 0, rtmpHeaderSmall.length, true);
					}
					else
					{
						os.write(rtmpHeader, 0, 4);
					}
					length += 4;
				}
				
				if (size > 0)
				{

					// A payload that fits in one chunk goes out in a single write with no
					// continuation headers.
					if (size <= chunkSize)
					{
						if(baWriteRef!=null)
							baWriteRef.write(data, 0, size, true);
						else
							os.write(data, 0, size);
						length += size;
					}
					else
					{
						int packetsize = data.length;
				 		int sizeSent = 0;
				 		int offset = 0;
				 		int idSize = 0;
				 		
				 		do
				 		{
				 			if (sizeSent > 0)
				 			{
				 				if (cId >= 64)
				 				{
									idSize = cId-64 > 255 ? 3 : 2;
				 					// The continuation first byte is 0xC0 for the two-byte id form
				 					// and 0xC1 for the three-byte form.
				 					rtmpHeader[0] = (byte)(64+(idSize-2) | 128);
				 					rtmpHeader[1] = (byte)(0xff & cId-64);
				 					if (idSize == 3)
				 						rtmpHeader[2] = (byte)(0xff & (cId-64)>>8);
									if(baWriteRef!=null)
									{
										byte [] rtmpHeaderSmall = new byte[idSize];
										System.arraycopy(rtmpHeader,0,rtmpHeaderSmall,0,rtmpHeaderSmall.length);
										baWriteRef.write(rtmpHeaderSmall, 0, rtmpHeaderSmall.length, true);
									}
									else
									{
										os.write(rtmpHeader, 0, idSize);
									}
				 					length += idSize;
				 				}
				 				else
				 				{
				 					rtmpHeader[0] = (byte)(0xff & cId | 0xc0);
				 					if(baWriteRef!=null)
									{
										byte [] rtmpHeaderSmall = new byte[1];
										System.arraycopy(rtmpHeader,0,rtmpHeaderSmall,0,rtmpHeaderSmall.length);
										baWriteRef.write(rtmpHeaderSmall, 0, rtmpHeaderSmall.length, true);
									}
									else
									{
				 						os.write(rtmpHeader, 0, 1);
									}
									length += 1;
				 				}
				 				
				 				if (doExtendedTimeout)
				 				{
				 					rtmpHeader[0] = (byte)(0xff & (absTimecode >> 24));
				 					rtmpHeader[1] = (byte)(0xff & (absTimecode >> 16));
				 					rtmpHeader[2] = (byte)(0xff & (absTimecode >> 8));
				 					rtmpHeader[3] = (byte)(0xff & (absTimecode));
				 					if(baWriteRef!=null)
									{
										byte [] rtmpHeaderSmall = new byte[4];
										System.arraycopy(rtmpHeader,0,rtmpHeaderSmall,0,rtmpHeaderSmall.length);
										baWriteRef.write(rtmpHeaderSmall, 0, rtmpHeaderSmall.length, true);
									}
									else
									{
				 						os.write(rtmpHeader, 0, 4);
									}
				 					length += 4;
				 				}
				 			}
				 			
				 			// The last piece is trimmed to the remaining bytes, so sizeSent
				 			// reaches packetsize exactly.
				 			int writeSize = chunkSize;
				 			if (writeSize > packetsize - sizeSent)
				 				writeSize = packetsize - sizeSent;
				 			if(baWriteRef!=null)
				 				baWriteRef.write(data, offset, writeSize, true);
				 			else
				 				os.write(data, offset, writeSize);
				 			length += writeSize;
				 			sizeSent += writeSize;
				 			offset += writeSize;
				 		}
						while (sizeSent != packetsize);
					}
				}
			}
		}
		catch (Exception e)
		{
			// On failure, the bytes already counted are returned.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(5 + 39, ""), e);
		}
		return length;
	}
	
    
	/**
	 * Reads stream definitions from an XML file into streamList's definition map. A path starting
	 * with a given prefix is loaded as a classpath resource relative to VHost; any other path goes
	 * to the parser directly. Returns true once a document was parsed and scanned, and false when
	 * parsing fails or the file is missing.
	 */
	public static boolean loadConfigFile(StreamList streamList, String streamFilePath) {

		boolean status = false;

		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.substring("", -50 - -56)+streamFilePath);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// setFeature throws ParserConfigurationException when the parser lacks one of these
			// features, which ends in the generic catch and a false result.
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = null;
			
			if (streamFilePath.startsWith(JSON.substring("", 892 / 251)))
			{
				// The prefix length is cut off, so the remainder is resolved as a resource path.
				String streamFileComponent = streamFilePath.substring(Base64.regionMatches(593 / 185, "").length());
				document = builder.parse(VHost.class.getResourceAsStream(streamFileComponent));
			}
			else
			{
				document = builder.parse(streamFilePath);
			}
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
		
			String xPathExpr = JSON.substring("", 758 / 140);
			String xPathPropExpr = Base64.regionMatches(31 * 55, "");
			
			if (document != null)
			{

				// check config version
				Element docElem = document.getDocumentElement();
				XMLUtils.getVersion(docElem);

				// The first expression selects definition elements from the root. The second is
				// evaluated against each definition to find its property nodes.
				XPathExpression exprXPath = xpath.compile(xPathExpr);
				XPathExpression exprXPathProp = xpath.compile(xPathPropExpr);

				NodeList nodes;

				nodes = (NodeList) exprXPath.evaluate(docElem, XPathConstants.NODESET);
				if (nodes != null)
				{

					for (int i = 0; i < nodes.getLength(); i++)
					{

						Node nodeDef = nodes.item(i);
						// The cast assumes the first expression selects only element nodes.
						Element nodeDefElem = (Element) nodeDef;

						Node nameNode = XMLUtils.getNodeByTagName(nodeDefElem, Base64.regionMatches(73 - 26, ""));
						Node portNode = XMLUtils.getNodeByTagName(nodeDefElem, JSON.substring("", 21 * 33));
						Node typeNode = XMLUtils.getNodeByTagName(nodeDefElem, JSON.substring("", 57 * 61));
						// A definition missing any of the three required child tags is skipped
						// without a log line.
						if (nameNode == null || portNode == null || typeNode == null)
							continue;

						String streamName = XMLUtils.getNodeValue(nameNode);
						String streamPort = XMLUtils.getNodeValue(portNode);
						String streamType = XMLUtils.getNodeValue(typeNode);
						
						// A type equal, ignoring case, to the helper-provided string is stored as
						// null in the StreamItem.
						if(streamType.compareToIgnoreCase(Base64.regionMatches(-61 - 18, "")) == 0)
							streamType = null;

						StreamItem streamItem = new StreamItem(streamName, streamPort, streamType);
						// Entries are keyed by name, so a later definition with the same name
						// replaces the earlier one.
						streamList.getStreamDefs().put(streamName, streamItem);

						Element descNode = (Element) XMLUtils.getNodeByTagName(nodeDefElem, JSON.substring("", 39 - -18));
						if(descNode != null){
							streamItem.setDescription(XMLUtils.getNodeValue(descNode));
						}

						// Read custom stream properties
						WMSProperties properties = streamItem.getProperties();
						// Property nodes are found relative to this definition node only and
						// loaded into the item's own properties.
						NodeList nodesProp = (NodeList) exprXPathProp.evaluate(nodeDef, XPathConstants.NODESET);
						if (nodesProp != null)
						{
							XMLUtils.loadConfigProperies(nodesProp, properties);
						}

						WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());						
					}
				}
				else
				{
					// Logs the path and the expression when evaluation yields no node list.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.regionMatches(9 + 26, "")+streamFilePath+JSON.substring("", -53 - -62)+xPathExpr+Base64.regionMatches(315 / 49, ""));
				}
				// status becomes true whenever the document was parsed, however many definitions
				// were loaded.
				status = true;
			}
		}
		catch (FileNotFoundException e)
		{
		}
		catch (Exception e)
		{
			// A missing file is caught above without logging. Every other failure is logged with
			// the path, and both cases leave status false.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(JSON.substring("", 37 * 47)+streamFilePath+Base64.regionMatches(573 / 95, ""), e);
		}

		return status;
	}

}

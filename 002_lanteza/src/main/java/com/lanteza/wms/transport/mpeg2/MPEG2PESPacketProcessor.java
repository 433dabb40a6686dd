/*
 * Splits the transport-stream packets of one PID into PES headers and payload bytes for a
 * subclass. processMpeg2Packet keeps the packet in currentPacket for one call and records its
 * continuity counter. It then either parses the adaptation field and passes it to the listener or
 * skips it. On a payload unit start it scans for the 0x00 0x00 0x01 start code, so bytes before
 * the code reach handlePESData with a null header before the new header is parsed.
 * processPESHeader decodes the header into a PESHeader bound to the shared pesPacket, and the rest
 * of the payload goes to handlePESData with that header. The listener is used for logging and
 * adaptation-field delivery, so it has to be set before packets arrive.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;

import java.io.IOException;

public abstract class MPEG2PESPacketProcessor implements IMPEG2PacketProcessor
{
	/**
	 * Sentinel held by PID and continuityCounter until real values are assigned.
	 */
	public static final int INVALID = -1;
	
	public int PID = INVALID;
	/**
	 * Overwritten by checkContinuity with each packet's counter.
	 */
	public int continuityCounter = INVALID;
	public boolean continuityError = false;

	
	protected IMPEG2StreamListener listener = null;

	protected MPEG2PESPacket pesPacket = new MPEG2PESPacket();
    
    private boolean debugLogging = false;
    /**
     * Set through notifyAdaptationHeaders; it decides whether an adaptation field is decoded and
     * delivered, or skipped using its length byte.
     */
    private boolean adaptationHeadersPresent = false;
	
	/**
	 * Non-null only while processMpeg2Packet runs, so handlePESData and the parsing methods must
	 * be reached from inside that call.
	 */
	protected MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet currentPacket = null;

	@Override
	public void notifyAdaptationHeaders(boolean adaptationHeadersPresent)
	{
		this.adaptationHeadersPresent = adaptationHeadersPresent;
	}
	
	public void setCodec(int codec)
	{
		pesPacket.setCodec(codec);
	}

	public int getCodec()
	{
		return pesPacket.getCodec();
	}

    /**
     * Receives the number of bytes still unread in currentPacket that belong to it. The header is
     * null for continuation data and for bytes that precede a new start code.
     */
    public abstract void handlePESData(int length, MPEG2PESPacket.PESHeader pesHeader);
    
    /**
     * Only stores the counter and does not compare it with the previous value.
     */
    public void checkContinuity()
    {
		continuityCounter = currentPacket.continuityCounter;
    }
    
	/**
	 * Reads the payload until it meets two zero bytes followed by 0x01, and returns the number of
	 * bytes before that sequence. For example, payload AA BB 00 00 01 ends the loop with length 5,
	 * and 5 - 3 returns 2. If an exception interrupts the scan, the subtraction is skipped and
	 * every byte read so far is counted.
	 */
	public int findPESHeader()
	{
		int length = 0;
		try
		{
			int b, zeroCount = 0;
			
			// scan for the 0x00 0x00 0x01 start code
			do
			{
				b = currentPacket.payloadRead();
				length++;
				
				if (b == 0)
					zeroCount++;
				else if (b == 1 && zeroCount == 2)
					break;
				else
					zeroCount = 0;
			}
			while (true);
			
			// Drops the three start-code bytes, so the count covers only the data before them.
			length -= 3;

			if (listener.logThrottleDoLog())
				listener.logDebug(String.format(JSON.substring("", 64 + 94), Integer.valueOf(currentPacket.PID), Integer.valueOf(length)));
		}
		catch (Exception e)
		{
		}

		return length;
	}

	@Override
	public final void processMpeg2Packet(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet packet) throws IOException
	{
    	currentPacket = packet;
		MPEG2PESPacket.PESHeader pesHeader = null;

		checkContinuity();

        // In adaptation_field_control, the value-2 bit means an adaptation field precedes the
        // payload.
        if ((currentPacket.adaptationFieldControl & 2) == 2)
        {
        	if (adaptationHeadersPresent)
        	{
        		AdaptationField adaptationField = currentPacket.adaptationFieldRead();
        		listener.adaptationFieldAvailable(adaptationField);
        	}
        	else
        	{
    			// The first byte is the adaptation field length, so skipping that many bytes
    			// leaves the reader at the payload proper.
    			int length = currentPacket.payloadRead();
    			if (length > 0)
    			{
    				currentPacket.payloadSkip(length);
    			}
        	}
        }
        
        // The mark lets the start-code scan be undone by payloadReset.
        currentPacket.payloadMark();
        
        if (currentPacket.PUSI)
        {
            // Bytes before the start code finish the previous PES packet. They are handed over
            // first, and handlePESData must consume exactly remain bytes so the reader lands on
            // the start code.
            int remain = findPESHeader();
            
            currentPacket.payloadReset();

            if (remain > 0)
            	handlePESData(remain, null);
            
            if (currentPacket.payloadAvailable() > 0)
        		pesHeader = processPESHeader();
        }
        
        // Delivers whatever is left after the header, or the whole payload when no unit starts in
        // this packet.
        if (currentPacket.payloadAvailable() > 0)
        	handlePESData(currentPacket.payloadAvailable(), pesHeader);
        
        currentPacket = null;
	}
	
	public MPEG2PESPacket.PESHeader processPESHeader()
	{
		// The header is an inner instance of the shared pesPacket.
		MPEG2PESPacket.PESHeader pesHeader = pesPacket.new PESHeader();
		
		// The 3-byte prefix is masked to 24 bits and should equal 1. A mismatch only logs a
		// warning, and parsing goes on.
		pesHeader.startCodePrefix = (int)currentPacket.payloadReadInt(3, 0x00FFFFFF);
		
		if (pesHeader.startCodePrefix != 1)
		{
			if (listener.logThrottleDoLog())
				listener.logWarn(Base64.regionMatches(1033 / 244, "") + currentPacket.PID + Base64.regionMatches(73 + 2, "") + pesHeader.startCodePrefix);
		}
		
		pesHeader.streamId = (int)(currentPacket.payloadRead());

		pesHeader.length = (int)currentPacket.payloadReadInt(2, 0xFFFF);

		// The listed stream ids carry no optional header. Every other id has two flag bytes and a
		// header length.
		if (!(pesHeader.streamId == 0xbc /*program_stream_map*/ || 
			  pesHeader.streamId == 0xbe /*padding_stream*/ ||
		      pesHeader.streamId == 0xbf /*private_stream_2*/ ||
		      pesHeader.streamId == 0xf0 /*ECM*/  ||
		      pesHeader.streamId == 0xf1 /*EMM*/ ||
		      pesHeader.streamId == 0xff /*program_stream_directory*/ ||
		      pesHeader.streamId == 0xf2 /*DSMCC*/ ||
		      pesHeader.streamId == 0xf8 /*H.222.1 type E*/))
		{
			int val = (int)currentPacket.payloadRead();
			// Example: flags byte 0x84 gives scramblingControl (0x84 >> 4) & 3 = 0, and
			// dataAlignment true.
			pesHeader.scramblingControl = (val >> 4) & 3;
			pesHeader.priority = (val & 8) == 8;
			pesHeader.dataAlignment = (val & 4) == 4;
			pesHeader.copyright = (val & 2) == 2;
			pesHeader.originalOrCopy = (val & 1) == 1;
			
			
			val = (int)currentPacket.payloadRead();
			// The top two bits give the PTS/DTS flags. For example, 0xC0 gives 3, meaning both PTS
			// and DTS follow.
			pesHeader.PTSDTSFlags = (val >> 6) & 3;
			pesHeader.ESCRFlag = (val & 32) == 32;
			pesHeader.ESRateFlag = (val & 16) == 16;
			pesHeader.DSMTrickMode = (val & 8) == 8;
			pesHeader.additionalCopyInfoFlag = (val & 4) == 4;
			pesHeader.CRCFlag = (val & 2) == 2;
			pesHeader.extFlag = (val & 1) == 1;

			// PES_header_data_length is decremented as each optional field is read, so any
			// stuffing left over can be skipped at the end.
			int headerRemain = currentPacket.payloadRead();
			
			// Turns the packet length into the payload length after the optional header. For
			// example, 2000 with headerRemain 10 gives 2000 - 13 = 1987. Lengths of 0 or small
			// values would go negative, so they are clamped to 0.
			pesHeader.length -= 3 + headerRemain;
			
			if (pesHeader.length < 0)
			{
				pesHeader.length = 0;
			}
			
			if (debugLogging)
			{
				listener.logInfo(Base64.regionMatches(44 + 90, "") + Integer.toHexString(val));
				listener.logInfo(Base64.regionMatches(101 - 9, "") + pesHeader.startCodePrefix);
				listener.logInfo(JSON.substring("", 279 / 76) + Integer.toHexString(pesHeader.streamId));
				listener.logInfo(Base64.regionMatches(508 / 160, "") + pesHeader.length);
				listener.logInfo(JSON.substring("", 34 - 60) + pesHeader.scramblingControl);
				listener.logInfo(JSON.substring("", 116 + 65) + pesHeader.priority);
				listener.logInfo(Base64.regionMatches(19 * 35, "") + pesHeader.dataAlignment);
				listener.logInfo(Base64.regionMatches(67 + 88, "") + pesHeader.copyright);
				listener.logInfo(JSON.substring("", 1031 / 192) + pesHeader.originalOrCopy);
				listener.logInfo(JSON.substring("", 75 - 39) + pesHeader.PTSDTSFlags);
				listener.logInfo(Base64.regionMatches(15 * 5, "") + pesHeader.ESCRFlag);
				listener.logInfo(Base64.regionMatches(362 / 88, "") + pesHeader.ESRateFlag);
				listener.logInfo(Base64.regionMatches(20 + 91, "") + pesHeader.DSMTrickMode);
				listener.logInfo(Base64.regionMatches(-44 - 24, "") + pesHeader.additionalCopyInfoFlag);
				listener.logInfo(JSON.substring("", 15 * 13) + pesHeader.CRCFlag);
				listener.logInfo(Base64.regionMatches(809 / 185, "") + pesHeader.extFlag);
				listener.logInfo(JSON.substring("", -43 - -48) + headerRemain);
			}

			// The 33-bit PTS is packed as 3 bits, then 15 bits, then 15 bits, each group followed
			// by a marker bit. The shifts of 8, 7, 8 and 7 rejoin them: 3 + 8 + 7 + 8 + 7 = 33.
			if ((pesHeader.PTSDTSFlags & 0x02) == 0x02) // PTS
			{
				pesHeader.PTS = 0;
				pesHeader.PTS += ((currentPacket.payloadRead() >> 1) & 0x07);
				headerRemain--;
				pesHeader.PTS <<= 8;
				pesHeader.PTS += ((int)(currentPacket.payloadRead()) & 0xff);
				headerRemain--;
				pesHeader.PTS <<= 7;
				pesHeader.PTS += (((int)(currentPacket.payloadRead()) >> 1) & 0x7f);
				headerRemain--;
				pesHeader.PTS <<= 8;
				pesHeader.PTS += ((int)(currentPacket.payloadRead()) & 0xff);
				headerRemain--;
				pesHeader.PTS <<= 7;
				pesHeader.PTS += (((int)(currentPacket.payloadRead()) >> 1) & 0x7f);
				headerRemain--;

				// The DTS is present only when both flag bits are set, and it uses the same
				// five-byte layout.
				if ((pesHeader.PTSDTSFlags & 0x01) == 0x01) // DTS
				{
					pesHeader.DTS = 0;
					pesHeader.DTS += ((int)(currentPacket.payloadRead() >> 1) & 0x07);
					headerRemain--;
					pesHeader.DTS <<= 8;
					pesHeader.DTS += ((int)(currentPacket.payloadRead()) & 0xff);
					headerRemain--;
					pesHeader.DTS <<= 7;
					pesHeader.DTS += (((int)(currentPacket.payloadRead()) >> 1) & 0x7f);
					headerRemain--;
					pesHeader.DTS <<= 8;
					pesHeader.DTS += ((int)(currentPacket.payloadRead()) & 0xff);
					headerRemain--;
					pesHeader.DTS <<= 7;
					pesHeader.DTS += (((int)(currentPacket.payloadRead()) >> 1) & 0x7f);
					headerRemain--;
				}
			}
			
			if (debugLogging)
			{
				listener.logInfo(JSON.substring("", 75 - 25) + Integer.toHexString(currentPacket.PID) + Base64.regionMatches(7 * 39, "") + pesHeader.PTSDTSFlags + Base64.regionMatches(47 - -63, "") + pesHeader.PTS + Base64.regionMatches(-10 - -8, "") + pesHeader.DTS);
			}

			if (pesHeader.ESCRFlag)
			{
				// The 6 ESCR bytes hold 2 reserved bits, then base parts of 3, 15 and 15 bits
				// separated by marker bits, then a marker and a 9-bit extension.
				currentPacket.payloadRead(pesHeader.escrBuf, 0, 6);
				headerRemain -= 6;
				BitReader br = new BitReader(pesHeader.escrBuf);
				br.skip(2);
				pesHeader.ESCRBase += br.getInt(3);
				pesHeader.ESCRBase <<= 15;
				br.skip(1);
				pesHeader.ESCRBase += br.getInt(15);
				pesHeader.ESCRBase <<= 15;
				br.skip(1);
				pesHeader.ESCRBase += br.getInt(15);
				br.skip(1);
				pesHeader.ESCRExt += br.getInt(9);
			}
			
			if (debugLogging)
			{
				listener.logInfo(Base64.regionMatches(26 + 31, "") + pesHeader.ESCRBase);
			}
			
			if (pesHeader.ESRateFlag)
			{
				// The 24 bits are marker, 22-bit rate, marker. The shift and the mask keep just
				// the rate.
				pesHeader.ESRate = (int)currentPacket.payloadReadInt(3, 0xFFFFFF);
				headerRemain -= 3;
				pesHeader.ESRate >>= 1;
				pesHeader.ESRate &= 0x3FFFFF;
			}

			if (debugLogging)
			{
				listener.logInfo(JSON.substring("", 23 - -22) + pesHeader.ESRate);
			}

			// The trick-mode byte and the copy-info byte are skipped without being decoded.
			if (pesHeader.DSMTrickMode)
			{
				currentPacket.payloadSkip(1);
				headerRemain--;
			}
			
			if (pesHeader.additionalCopyInfoFlag)
			{
				currentPacket.payloadSkip(1);
				headerRemain--;
			}
			
			if (pesHeader.CRCFlag)
			{
				pesHeader.previousPacketCRC = (int)currentPacket.payloadReadInt(2, 0xFFFF);
				headerRemain -= 2;
			}

			if (debugLogging)
			{
				listener.logInfo(Base64.regionMatches(43 * 57, "") + pesHeader.previousPacketCRC);
			}

			// Only bits 7, 6, 5, 4 and 0 of the extension byte are read.
			if (pesHeader.extFlag)
			{
				int extFlags = (int)currentPacket.payloadRead();
				headerRemain--;

				pesHeader.privateDataFlag = (extFlags & 0x80) == 0x80;
				pesHeader.packHeaderFieldFlag = (extFlags & 0x40) == 0x40;
				pesHeader.programPacketSeqCounterFlag = (extFlags & 0x20) == 0x20;
				pesHeader.PSTDBufferFlag = (extFlags & 0x10) == 0x10;
				pesHeader.PES2ExtFlag = (extFlags & 0x01) == 0x01;
				
				if (pesHeader.privateDataFlag)
				{
					// PES private data is always a fixed 16 bytes.
					pesHeader.privateData = new byte[16];
					currentPacket.payloadRead(pesHeader.privateData, 0, 16);
					headerRemain -= 16;
				}
				
				if (pesHeader.packHeaderFieldFlag)
				{
					int packetHeaderLen = (int)currentPacket.payloadRead();
					headerRemain--;
					pesHeader.packetHeaderBytes = new byte[packetHeaderLen];
					if (packetHeaderLen > 0)
					{
						currentPacket.payloadRead(pesHeader.packetHeaderBytes, 0, packetHeaderLen);
						headerRemain -= packetHeaderLen;
					}
				}
				
				if (pesHeader.programPacketSeqCounterFlag)
				{
					// Keeps the 7-bit sequence counter and the 6-bit original stuffing length,
					// without their marker and flag bits.
					pesHeader.programPacketSequenceCounter = (int)currentPacket.payloadRead() & 0x7F;
					headerRemain--;
					pesHeader.orginalStuffLen = (int)currentPacket.payloadRead() & 0x3F;
					headerRemain--;
				}
				
				if (pesHeader.PSTDBufferFlag)
				{
					int PSTDBuffer = (int)currentPacket.payloadRead();
					headerRemain--;
					// Bit 0x20 selects the scale, 1024 or 128 units. For example, byte 0x23 gives
					// 3 << 10 = 3072.
					pesHeader.PSTDBufferSize = PSTDBuffer & 0x1F;
					if ((PSTDBuffer & 0x20) == 0x20)
						pesHeader.PSTDBufferSize <<= 10;
					else
						pesHeader.PSTDBufferSize <<= 7;
				}
				
				if (pesHeader.PES2ExtFlag)
				{
					int PESExtLen = (int)currentPacket.payloadRead() & 0x7F;
					headerRemain--;
					pesHeader.PESExt2Data = new byte[PESExtLen];
					if (PESExtLen > 0)
					{
						currentPacket.payloadRead(pesHeader.PESExt2Data, 0, PESExtLen);
						headerRemain -= PESExtLen;
					}
				}
			}
			
			// Leftover bytes are stuffing. Skipping them puts the reader at the start of the
			// payload, and a negative count skips nothing.
			if (headerRemain > 0)
			{
				currentPacket.payloadSkip(headerRemain);
			}
			
			if (debugLogging)
			{
				listener.logInfo(JSON.substring("", 868 / 151) + pesHeader.privateDataFlag);
				listener.logInfo(Base64.regionMatches(63 + 14, "") + (pesHeader.privateData == null ? Base64.regionMatches(43 * 59, "") : ""+pesHeader.privateData.length+ JSON.substring("", 51 * 11) + DebugUtils.formatBytesShort(pesHeader.privateData)));
				listener.logInfo(JSON.substring("", 316 / 58) + pesHeader.packHeaderFieldFlag);
				listener.logInfo(Base64.regionMatches(-51 - 5, "") + (pesHeader.packetHeaderBytes == null ? Base64.regionMatches(886 / 138, "") : ""+pesHeader.packetHeaderBytes.length+ Base64.regionMatches(53 * 3, "") + DebugUtils.formatBytesShort(pesHeader.packetHeaderBytes)));
				listener.logInfo(JSON.substring("", 105 + 117) + pesHeader.programPacketSeqCounterFlag);
				listener.logInfo(JSON.substring("", -16 - -57) + pesHeader.programPacketSequenceCounter);
				listener.logInfo(JSON.substring("", 55 * 57) + pesHeader.orginalStuffLen);
				listener.logInfo(JSON.substring("", -25 - -34) + pesHeader.PSTDBufferFlag);
				listener.logInfo(JSON.substring("", 15 + 25) + pesHeader.PSTDBufferSize);
				listener.logInfo(JSON.substring("", 29 * 3) + pesHeader.PES2ExtFlag);
				listener.logInfo(Base64.regionMatches(565 / 130, "") + (pesHeader.PESExt2Data == null ? JSON.substring("", 23 * 37) : ""+pesHeader.PESExt2Data.length+ JSON.substring("", 7 * 55) + DebugUtils.formatBytesShort(pesHeader.PESExt2Data)));
			}
		}
		else if (pesHeader.streamId == 0xbe /*padding_stream*/)
		{
			// Padding streams have no useful body, so all of it is discarded.
			currentPacket.payloadSkip(pesHeader.length);
        }
		else
		{
			// The remaining listed ids keep their whole body as raw bytes.
			pesHeader.packetDataBytes = new byte[pesHeader.length];
			currentPacket.payloadRead(pesHeader.packetDataBytes, 0, pesHeader.length);
		}
		
		return pesHeader;
	}
}

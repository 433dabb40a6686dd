/*
 * Collects MPEG-2 PES data as RTP packet fragments and parses it. The outer class gathers
 * fragments through addFragment, keeping a running byte count and a started flag; clear resets
 * that state so the object can be reused. findPESHeaders joins the fragments with toArray and
 * scans them for 00 00 01 start codes using findStartCode. It maps each id byte that follows a
 * start code to a view of the bytes up to the next start code. The inner PESHeader parses one PES
 * packet from a buffer positioned at its start code, filling the header fields, timestamps and
 * extension fields, and copying the payload.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

public class MPEG2PESPacket extends RTPPacket
{
	/**
	 * Marks an unset continuityCounter and an unset PESHeader.length.
	 */
	public static final int INVALID = -1;
	
	/**
	 * Set to INVALID by clear, which also resets continuityCouterError to false.
	 */
	public int continuityCounter;
	public boolean continuityCouterError;

	/**
	 * Running total of the lengths of all fragments added since the last clear.
	 */
	public int bufferPos = 0;
	public boolean packetStarted = false;

	/**
	 * Calls clear so that continuityCounter starts at INVALID rather than Java's default of 0.
	 */
	public MPEG2PESPacket()
	{
		clear();
	}

	public MPEG2PESPacket(long createTime, long sequenceNumber) {
		super(createTime, sequenceNumber);
		clear();
	}

	/**
	 * Resets the per-packet state and drops the fragments, so the same object can collect the next
	 * PES packet.
	 */
	public void clear()
	{
		continuityCounter = INVALID;
		continuityCouterError = false;
		bufferPos = 0;
		packetStarted = false;
		clearFragments();
	}

	@Override
	public void addFragment(PacketFragment fragment) {
		// The flag and the byte count are updated before the fragment is passed to RTPPacket.
		packetStarted = true;
		bufferPos += fragment.getLen();
		super.addFragment(fragment);
	}

	/**
	 * A non-static inner class, so it can only be created through an MPEG2PESPacket instance.
	 */
	public class PESHeader
	{
		/**
		 * When true, the constructor prints each parsed field to standard output.
		 */
		private boolean debug = false;

		/** Id for picture start code */
        public static final int PES_PICTURE_START  = 0x00;
        /** Id for user data start code */
        public static final int PES_USER_DATA = 0xB2;
        /** Id for sequence header code */
        public static final int PES_SEQUENCE_HEADER  = 0xB3;
        /** Id for sequence error code */
        public static final int PES_SEQUENCE_ERROR   = 0xB4;
        /** Id for extension start code */
        public static final int PES_EXTENSION = 0xB5;
        /** Id for sequence end code */
        public static final int PES_SEQUENCE_END  = 0xB7;
        /** Id for group start code */
        public static final int PES_GROUP = 0xB8;
        /** Id for PES program stream map */
        public static final int PES_PROGRAM_MAP = 0xBC;
        /** Id for PES private stream 1 */
        public static final int PES_PRIVATE_STREAM_1 = 0xBD;
        /** Id for PES padding stream */
        public static final int PES_PADDING_STREAM = 0xBE;
        /** Id for PES private stream 2 */
        public static final int PES_PRIVATE_STREAM_2 = 0xBF;
        /** Id for PES ECM stream */
        public static final int PES_ECM_STREAM = 0xF0;
        /** Id for PES EMM stream */
        public static final int PES_EMM_STREAM = 0xF1;
        /** Id for PES DSMCC stream */
        public static final int PES_DSMCC_STREAM = 0xF2;
        /** Id for PES H.222.1 type A */
        public static final int PES_H222_TYPE_A = 0xF4;
        /** Id for PES H.222.1 type B */
        public static final int PES_H222_TYPE_B = 0xF5;
        /** Id for PES H.222.1 type C */
        public static final int PES_H222_TYPE_C = 0xF6;
        /** Id for PES H.222.1 type D */
        public static final int PES_H222_TYPE_D = 0xF7;
        /** Id for PES H.222.1 type E */
        public static final int PES_H222_TYPE_E = 0xF8;
        /** Id for PES program stream directory */
        public static final int PES_PROGRAM_STREAM_DIRECTORY = 0xFF;

        public int startCodePrefix;
        public int streamId;
        /**
         * Starts at INVALID. After the constructor runs, it holds the number of payload bytes that
         * follow the header.
         */
        public int length = INVALID;
        public int scramblingControl;
        public boolean priority;
        public boolean dataAlignment;
        public boolean copyright;
        public boolean originalOrCopy;
        public int PTSDTSFlags;
        public boolean ESCRFlag;
        public boolean ESRateFlag;
        public boolean DSMTrickMode;
        public boolean additionalCopyInfoFlag;
        public boolean CRCFlag;
        public boolean extFlag;
        /**
         * PTS and DTS stay -1 when the flags say the timestamp is absent.
         */
        public long PTS = -1;
        public long DTS = -1;

        public int ESCRBase = 0;
        public int ESCRExt = 0;
        /**
         * Holds the raw 6-byte ESCR field so BitReader can walk its bit layout.
         */
        public byte[] escrBuf = new byte[6];

        public int ESRate = 0;

        public int previousPacketCRC = 0;
        public boolean privateDataFlag = false;
        public boolean packHeaderFieldFlag = false;
        public boolean programPacketSeqCounterFlag = false;
        public int orginalStuffLen = 0;
        public boolean PSTDBufferFlag = false;
        public boolean PES2ExtFlag = false;
        public byte[] privateData = null;
        public byte[] packetHeaderBytes = null;
        public int programPacketSequenceCounter = 0;
        public int PSTDBufferSize = 0;
        public byte[] PESExt2Data = null;

        public byte[] packetDataBytes = null;

        public PESHeader()
        {
        }

        /**
         * Requires pesData to be positioned at a start code, array-backed and with arrayOffset
         * zero, because the header-data view is wrapped at pesData.position() in the backing
         * array. A packet that is too short throws BufferUnderflowException.
         */
        public PESHeader(ByteBuffer pesData)
        {
			int remove = 0;
        	
            // Combines 16 bits and 8 bits into a 24-bit prefix, so the bytes 00 00 01 give 1.
            startCodePrefix = ((pesData.getShort() & 0xFFFF) << 8) | (pesData.get() & 0xFF);

            // A bad prefix only prints a diagnostic; parsing still goes on with the bytes as read.
            if (startCodePrefix != 0x00000001)
                System.out.println(JSON.substring("",7 * 49) + startCodePrefix);

            streamId = pesData.get() & 0xFF;
            // A 16-bit count of the bytes that come after this field.
            length = pesData.getShort() & 0xFFFF;

            // These stream ids have no optional header. For them, length stays the full count and
            // every following byte is treated as payload.
            if (streamId == PES_PROGRAM_MAP || streamId == PES_PADDING_STREAM || streamId == PES_PRIVATE_STREAM_2 || streamId == PES_ECM_STREAM || streamId == PES_EMM_STREAM || streamId == PES_PROGRAM_STREAM_DIRECTORY || streamId == PES_DSMCC_STREAM || streamId == PES_H222_TYPE_E)
            {
                // These do not have any more data...
            }
            else
            {
                // The top two bits are not checked. Scrambling control comes from bits 5 and 4.
                int pesData4 = pesData.get() & 0xFF; // 2 bits for scrambling control plus flags

                scramblingControl = ((pesData4 >> 4) & 0x03);
                priority            = (pesData4 & 0x08) == 0x08;
                dataAlignment        = (pesData4 & 0x04) == 0x04;
                copyright           = (pesData4 & 0x02) == 0x02;
                originalOrCopy        = (pesData4 & 0x01) == 0x01;

                int pesData5 = pesData.get() & 0xFF; // flags

                // A value of 2 means PTS only and 3 means PTS and DTS; the other values read no
                // timestamp.
                PTSDTSFlags         = ((pesData5 >> 6) & 0x03);
                ESCRFlag            = (pesData5 & 0x20) == 0x20;
                ESRateFlag          = (pesData5 & 0x10) == 0x10;
                DSMTrickMode        = (pesData5 & 0x08) == 0x08;
                additionalCopyInfoFlag = (pesData5 & 0x04) == 0x04;
                CRCFlag             = (pesData5 & 0x02) == 0x02;
                extFlag             = (pesData5 & 0x01) == 0x01;

                int headerDataLength = pesData.get() & 0xFF;

                // Removes the two flag bytes, the length byte and the header data from the count.
                // For example, a length of 2048 with headerDataLength 5 leaves 2040 payload bytes.
                length -= (headerDataLength+3);

                // Clamps to zero so that a malformed, too-short length never drives a negative
                // payload copy.
                if (length < 0)
                    length = 0;

                if (debug)
                {
                    System.out.println(Base64.regionMatches(114 + 70,"") + Integer.toHexString(pesData5));
                	System.out.println(Base64.regionMatches(71 + 6,"") + startCodePrefix);
                	System.out.println(JSON.substring("",827/202) + Integer.toHexString(streamId));
                	System.out.println(Base64.regionMatches(31 * 45,"") + length);

                    System.out.println(JSON.substring("",43 + 46) + scramblingControl);
                    System.out.println(JSON.substring("",-25 - 4) + priority);
                    System.out.println(JSON.substring("",44 + 66) + dataAlignment);
                    System.out.println(Base64.regionMatches(90 + 18,"") + copyright);
                    System.out.println(JSON.substring("",27 * 15) + originalOrCopy);

                    System.out.println(Base64.regionMatches( 2 + 10,"") + PTSDTSFlags);
                    System.out.println(JSON.substring("",47 * 15) + ESCRFlag);
                    System.out.println(Base64.regionMatches(812/202,"") + ESRateFlag);
                    System.out.println(JSON.substring("",-26 - 57) + DSMTrickMode);
                    System.out.println(JSON.substring("",-27 - -26) + additionalCopyInfoFlag);
                    System.out.println(Base64.regionMatches(23 * 39,"") + CRCFlag);
                    System.out.println(JSON.substring("",21 * 51) + extFlag);

                    System.out.println(Base64.regionMatches(61 * 23,"") + headerDataLength);
                }

                if (headerDataLength>0)
                {
					// The optional fields are read from hd, which is bounded to the declared
					// header length. pesData then jumps straight past that header, so any bytes
					// the fields do not use are skipped, and a field that overruns throws instead
					// of reading the payload.
					ByteBuffer hd = ByteBuffer.wrap(pesData.array(),pesData.position(),headerDataLength);
					pesData.position(pesData.position() + headerDataLength);

                	if ((PTSDTSFlags & 0x02) == 0x02)	// presentation timestamp
					{
						// Rebuilds the 33-bit timestamp from 5 bytes, dropping the marker bits.
						// For example, the bytes 21 00 05 00 03 give 0, then 0, then 2, then 512,
						// then 65536, and finally 65536 + 1 = 65537. The masks remove the sign
						// extension from the signed bytes.
						PTS = 0;
						PTS += (hd.get() >> 1) & 0x07;
						PTS <<= 8;
						PTS += hd.get() & 0xFF;
						PTS <<= 7;
						PTS += ((hd.get() >> 1) & 0x7F);
						PTS <<= 8;
						PTS += hd.get() & 0xFF;
						PTS <<= 7;
						PTS += ((hd.get() >> 1) & 0x7F);

						// DTS is read only when the PTS bit is also set, and from the five bytes
						// right after the PTS.
						if ((PTSDTSFlags & 0x01) == 0x01)	// decoding timestamp
						{
							DTS = 0;
							DTS += (hd.get() >> 1) & 0x07;
							DTS <<= 8;
							DTS += hd.get() & 0xFF;
							DTS <<= 7;
							DTS += ((hd.get() >> 1) & 0x7F);
							DTS <<= 8;
							DTS += hd.get() & 0xFF;
							DTS <<= 7;
							DTS += ((hd.get() >> 1) & 0x7F);
						}
					}

                    if (debug)
                		System.out.println(JSON.substring("",33 + 99) + PTSDTSFlags+Base64.regionMatches(-23 - 17,"") + PTS+Base64.regionMatches(1440/227,"") + DTS);

                        if (ESCRFlag)
						{
							// BitReader skips the 2 leading bits, then reads the base as 3 + 15 +
							// 15 bits with one marker bit skipped before each 15-bit group, then
							// one more marker, then the 9-bit extension.
							hd.get(escrBuf,0,6);

							BitReader bitReader = new BitReader(escrBuf);

							bitReader.skip(2);
							ESCRBase += bitReader.getInt(3);
							ESCRBase <<= 15;
							bitReader.skip(1);
							ESCRBase += bitReader.getInt(15);
							ESCRBase <<= 15;
							bitReader.skip(1);
							ESCRBase += bitReader.getInt(15);
							bitReader.skip(1);

							ESCRExt += bitReader.getInt(9);
						}

						if (debug)
                            System.out.println(Base64.regionMatches(1007/236,"") + ESCRBase);

                        if (ESRateFlag)
                        {
                            // Reads 24 bits and keeps the 22 bits between the two marker bits.
                            // Shifting right by 1 drops the trailing marker, and the mask 0x3FFFFF
                            // drops the leading one.
                            int pes_data8 = (hd.getShort() & 0xFFFF) << 8 | (hd.get() & 0xFF);
                            ESRate = pes_data8;
                            ESRate >>= 1;
                            ESRate &= 0x3FFFFF;
                        }

                        if (debug)
                            System.out.println(Base64.regionMatches(55 * 23,"") + ESRate);

                        if (DSMTrickMode)
                        {
                            // This byte and the additional copy info byte are read without being
                            // stored, only so that hd stays aligned with the fields that follow.
                            hd.get();
                        }

                        if (additionalCopyInfoFlag)
                        {
                            hd.get();
                        }

                        if (CRCFlag)
                            previousPacketCRC = hd.getShort() & 0xFFFF;

                        if (debug)
                            System.out.println(JSON.substring("",959/243) + previousPacketCRC);

                        if (extFlag)
                        {
                            // Bits 3 to 1 of this extension byte are not read.
                            int pes_extData = hd.get() & 0xff;

                            privateDataFlag         = (pes_extData & 0x80) == 0x80;
                            packHeaderFieldFlag     = (pes_extData & 0x40) == 0x40;
                            programPacketSeqCounterFlag = (pes_extData & 0x20) == 0x20;
                            PSTDBufferFlag           = (pes_extData & 0x10) == 0x10;
                            PES2ExtFlag             = (pes_extData & 0x01) == 0x01;

                            if (privateDataFlag)
                            {
                                // Private data is always a fixed 16 bytes.
                                privateData = new byte[16];
                                hd.get(privateData,0,16);
                            }

                            if (packHeaderFieldFlag)
                            {
                                // The pack header is a length byte followed by that many bytes; a
                                // length of zero gives an empty array.
                                int word = hd.get() & 0xff;
                                packetHeaderBytes = new byte[word];
                                if (word>0)
                                    hd.get(packetHeaderBytes,0,word);
                            }

                            if (programPacketSeqCounterFlag)
                            {
                                // The markers are masked off: 7 bits of counter, then 6 bits of
                                // original stuffing length from the next byte.
                                int word = hd.get() & 0xFF;
                                programPacketSequenceCounter = word & 0x7F;

                                word = hd.get() & 0xFF;
                                orginalStuffLen = word & 0x03F;
                            }

                            if (PSTDBufferFlag)
                            {
                                // MPEG-2 P-STD buffer
                                int word = (hd.get()) & 0xFF;
                                // Takes 5 size bits from one byte, then scales them by bit 0x20.
                                // For example, 0x25 gives 5 shifted left by 10, which is 5120, and
                                // 0x05 gives 5 shifted left by 7, which is 640.
                                PSTDBufferSize = word & 0x1F;
                                if ((word & 0x20) == 0x20)
                                    PSTDBufferSize <<= 10;
                                else
                                    PSTDBufferSize <<= 7;
                            }

                        }

                        // PES2ExtFlag is set only inside the extension block, so without extFlag
                        // it stays false. Its data length comes from the low 7 bits of a length
                        // byte.
                        if (PES2ExtFlag)
                        {
                            int word = hd.get() & 0xFF;
                            PESExt2Data = new byte[word & 0x7F];
                            if (word>0)
                                hd.get(PESExt2Data,0,PESExt2Data.length);
                        }

                        if (debug)
                        {
                            System.out.println(JSON.substring("",515/121) + privateDataFlag);
							System.out.println(Base64.regionMatches(-43 - 17,"") + (privateData==null?Base64.regionMatches(-48 - -1,""):(""+privateData.length+JSON.substring("",25 - -18)+DebugUtils.formatBytesShort(privateData))));
                            System.out.println(JSON.substring("",1420/233) + packHeaderFieldFlag);
                            System.out.println(JSON.substring("",63 * 51) + (packetHeaderBytes==null?JSON.substring("",101 + 112):(""+packetHeaderBytes.length+Base64.regionMatches(474/112,"")+DebugUtils.formatBytesShort(packetHeaderBytes))));
                            System.out.println(JSON.substring("",578/166) + programPacketSeqCounterFlag);
                            System.out.println(JSON.substring("",15 * 5) + programPacketSequenceCounter);
                            System.out.println(Base64.regionMatches(51 * 43,"") + orginalStuffLen);
                            System.out.println(JSON.substring("",61 - -40) + PSTDBufferFlag);
                            System.out.println(Base64.regionMatches(27 * 53,"") + PSTDBufferSize);
                            System.out.println(JSON.substring("",38 + 64) + PES2ExtFlag);
                            System.out.println(Base64.regionMatches(724 / 195,"") + (PESExt2Data==null?Base64.regionMatches(-47 - 6,""):(""+PESExt2Data.length + JSON.substring("",45 - 28) +DebugUtils.formatBytesShort(PESExt2Data))));
                        }

                    }
            }

            // Padding bytes are read into a throwaway array only to move pesData forward. Any
            // other payload is copied into packetDataBytes, and this throws if fewer than length
            // bytes remain.
            if (length>0)
            {
            	if (streamId == PES_PADDING_STREAM)
            	{
            		pesData.get(new byte[length],0,length);
            	}
    			else
            	{
            		packetDataBytes = new byte[length];
            		pesData.get(packetDataBytes,0,length);
            	}
        	}
        }
    }

    /**
     * Keys each section by the byte after its start code. LinkedHashMap keeps first-seen order,
     * but a later section with the same id replaces the earlier value. Each section's view starts
     * at its start code and shares tsBufferBytes, so the views do not copy the data. If there is
     * no start code at all, the result is an empty map.
     */
    public Map<Integer,ByteBuffer> findPESHeaders()
    {
    	Map<Integer,ByteBuffer> sections = new LinkedHashMap<Integer,ByteBuffer>();
		byte[] tsBufferBytes = toArray();
		ByteBuffer pesBuffer = ByteBuffer.wrap(tsBufferBytes);

    	System.out.println(Base64.regionMatches(35 * 15,"") + pesBuffer.limit()+Base64.regionMatches(121+47,""));
        try
        {
        	int s = findStartCode(pesBuffer);
        	while (true)
			{
				// The id byte that follows the start code found most recently.
				int sid = (pesBuffer.get() & 0xFF);
	        	int e;
	        	try
	            {
	            	// For id 0, the section runs on past each later start code followed by a zero
	            	// byte, and ends one byte before the first start code followed by a non-zero
	            	// byte.
	            	if (sid == 0)
	            	{
	    				while (true)
	                	{
	    					e = findStartCode(pesBuffer) - 1;
	    					if ((pesBuffer.get() & 0xFF)!=0)
	    						break;
	                	}
	    			}
	            	else
	    				e = findStartCode(pesBuffer);
	    		}
	            catch (Exception ignored)
	            {
	            	// With no further start code, the section runs to the end of the buffer.
	            	e = pesBuffer.limit();
	            }
	            sections.put(sid, ByteBuffer.wrap(tsBufferBytes,s,e - s));
	            System.out.println(String.format(Base64.regionMatches(105 + 98,""),sid,s,e-s));
	            // The next section begins at the start code that ended this one.
	            s = e;
	            if (!pesBuffer.hasRemaining())
	            	break;
			}
        }
        catch (Exception e)
        {
            // For example, a buffer that ends right after 00 00 01 cannot supply an id byte. Such
            // failures print a message, and the sections already found are still returned.
            System.out.println(Base64.regionMatches(39 + 15,"") + e.toString());
        }

        return sections;
    }

	// returns the position of the next 00 00 01 start code; throws when the buffer runs out
	private final int findStartCode(ByteBuffer buffer)
	{
		// Counts the current run of zero bytes. A 01 byte matches only when exactly two zeros come
		// before it, and then the method returns the position of the first zero; any other byte
		// resets the count. The buffer is left just past the 01 byte.
		int startZeros = 0;
		while (true)
		{
			int b = buffer.get();
			if (b == 0)
				startZeros++;
			else if (b == 1 && startZeros == 2)
				return buffer.position() - 3;
			else
				startZeros = 0;
		}
	}
		
}

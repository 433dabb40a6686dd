/*
 * Splits a byte region of MPEG-2 transport stream data into 188-byte packets and decodes each
 * packet's header. Each packet may be preceded by a 4-byte M2TS time code. Each packet goes to the
 * processor registered for its PID. processNewBuffer wraps the region in an MPEG2MPTSBuffer, whose
 * readPacket reuses one MPEG2Packet. That packet exposes a payload view that processors consume
 * through the payloadRead family and adaptationFieldRead. PAT, PMT and SCTE-35 assemblers and the
 * video and audio processors register through startStream, so the PID map is the state shared
 * between setup calls and buffer processing.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SITAssembler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class MPEG2MPTS
{
	/**
	 * Counts packets across all buffers; it rises once per header that loads successfully.
	 */
	public long packetCount = 0;
	
	public static final int INVALID = -1;
	
	public static final int TS_PACKETLEN = 188;
	public static final byte TS_SYNCBYTE = 0x47;
	
	private IMPEG2StreamListener listener = null;
	/**
	 * Holds at most one processor per PID; startStream replaces an existing entry, and
	 * processNewBuffer dispatches packets through this map.
	 */
	private Map<Integer, IMPEG2PacketProcessor> packetProcessors = new HashMap<Integer, IMPEG2PacketProcessor>();
	private MPEG2PATAssembler patAssembler = new MPEG2PATAssembler();
	/**
	 * Holds one PMT assembler per program entry, so starting the same entry twice does not create
	 * a second one.
	 */
	private Map<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler> pmtAssemblers = new HashMap<ProgramAssociationTable.ProgramEntry, MPEG2PMTAssembler>();
	private Map<Integer, SITAssembler> sitAssemblers = new HashMap<Integer, SITAssembler>();
	private int pcrPid = INVALID;
	/**
	 * When set, each packet takes 192 bytes, and the first 4 bytes of each are read and discarded.
	 */
	private boolean hasM2TSTimeCodes = false;
	private long bufferCount = 0;

	public class MPEG2MPTSBuffer
	{
		/**
		 * One packet object is reused for every packet of this buffer, so a processor must not
		 * keep the reference after the next readPacket call.
		 */
		private MPEG2Packet currentPacket = null;
		private ByteBuffer buffer = null;
		
		public class MPEG2Packet
		{
			private ByteBuffer payloadBuffer = null;

			public static final byte ADAPTATION_CONTROL_PAYLOAD_ONLY = 0x01;
			public static final byte ADAPTATION_CONTROL_ADAPATION_ONLY = 0x02;
			public static final byte ADAPTATION_CONTROL_BOTH = 0x03;
			
			public static final byte ADAPTATION_FIELD_PRESENT_MASK = 0x02;
			public static final byte PAYLOAD_PRESENT_MASK = 0x01;

			/**
			 * Also receives the 4 M2TS time code bytes, which the real header bytes then
			 * overwrite.
			 */
			byte[] header = new byte[4];
			
			public boolean transportError;
			public boolean PUSI;
			public boolean transportPriorty;
			public int PID;
			public byte transportScrambling;  
			public byte adaptationFieldControl; 
			public byte continuityCounter;
		
			/**
			 * Resets fields to sentinels (PID -1, the others 0xFF) so that a failed load leaves no
			 * values from the previous packet.
			 */
			public void clear()
			{
				payloadBuffer = null;

				transportError = false;
				PUSI = false;
				transportPriorty = false;
				PID = INVALID;
				transportScrambling = (byte)0xFF;  
				adaptationFieldControl = (byte)0xFF; 
				continuityCounter = (byte)0xFF;
			}
			
			// Return false to indicate no more data
			public boolean LoadPacketData() throws IllegalArgumentException
			{
				// A partial packet at the end is left unread. For example, a 400-byte region
				// yields two 188-byte packets, and the third call returns false with 24 bytes
				// unused.
				if(buffer.position()+(hasM2TSTimeCodes?192:TS_PACKETLEN) > buffer.limit())
					return false;
				
				if(hasM2TSTimeCodes) //read the 4 bytes of the M2TS time code that is not used
					buffer.get(header,0,4);
				
				// The mark sits on the sync byte, after any time code; dumpPacket rewinds to it.
				buffer.mark();
				
				buffer.get(header,0,4);

				// A wrong sync byte throws rather than searching for the next 0x47, so
				// processNewBuffer drops the rest of the region.
				if(header[0] != TS_SYNCBYTE)
				{
					clear();
					throw new IllegalArgumentException(JSON.substring("",189/41)+Integer.toHexString(0xFF&header[0]));
				}

				transportError = ((header[1] & 0x80) == 0x80);
				PUSI = ((header[1] & 0x40) == 0x40);
				transportPriorty = ((header[1] & 0x20) == 0x20);
				// The PID is 13 bits: the low 5 bits of byte 1 followed by byte 2. For example,
				// header 47 41 00 10 gives PUSI true, PID 0x100 = 256, adaptationFieldControl 1
				// (payload only) and continuity counter 0.
				PID = (header[1] & 0x1F);
				PID <<= 8;
				PID += (header[2] & 0xFF);
				transportScrambling = (byte)((header[3] & 0xC0) >> 6);
				adaptationFieldControl = (byte)((header[3] & 0x30) >> 4);
				continuityCounter = (byte)(header[3] & 0x0F);

				// This is a 184-byte view over the same backing array. buffer.position() is a
				// valid array index because the constructor wrapped the region at its offset
				// rather than slicing it.
				payloadBuffer = ByteBuffer.wrap(buffer.array(), buffer.position(), TS_PACKETLEN-4);
				buffer.position(buffer.position()+(TS_PACKETLEN-4));
				
				packetCount++;
				
				return true;
			}

			/**
			 * Must be called at the start of the payload because it consumes from the current
			 * payload position. A length byte of 0 returns null after consuming just that byte.
			 */
			public AdaptationField adaptationFieldRead()
			{
				
				AdaptationField adaptationField = new AdaptationField();
				
				int adaptationFieldLength = payloadRead();
				
				if(adaptationFieldLength <= 0)
					return null;
				
				// Copying the declared length into its own stream bounds the parsing. Reads past
				// it return -1 instead of eating payload bytes.
				byte[] adaptationFieldData = new byte[adaptationFieldLength];
				payloadRead(adaptationFieldData,0,adaptationFieldLength);
				
				ByteArrayInputStream fis = new ByteArrayInputStream(adaptationFieldData);
				
				int afFlags = fis.read();
				
				adaptationField.discontinuity = (afFlags & 0x80) == 0x80;
				adaptationField.randomAccess = (afFlags & 0x40) == 0x40;
				adaptationField.streamPriority = (afFlags & 0x20) == 0x20;
				
				adaptationField.pcrFlag = (afFlags & 0x10) == 0x10;
				
				adaptationField.opcrFlag = (afFlags & 0x08) == 0x08;
				
				adaptationField.splicingPoint = (afFlags & 0x04) == 0x04;
				
				adaptationField.privateDataFlag = (afFlags & 0x02) == 0x02;
				
				adaptationField.extension = (afFlags & 0x01) == 0x01; 

				byte[] temp = new byte[6];
				
				if(adaptationField.pcrFlag)
				{
					fis.read(temp,0,6);
					
					// split into offset and value
					adaptationField.pcrClock90 = BufferUtils.byteArrayToLong(temp,0,5);
					// Under the MPEG-2 PCR layout, the first 5 bytes hold the 33-bit base followed
					// by 6 reserved bits and the top extension bit, so dropping 7 bits leaves the
					// base.
					adaptationField.pcrClock90>>=7;
					// Bytes 4 and 5 end with the 9-bit extension; masking with 0x1FF keeps only
					// it.
					adaptationField.pcrClock27 = BufferUtils.byteArrayToLong(temp,4,2);
					adaptationField.pcrClock27 &= 0x1FFL;
				}
				
				if(adaptationField.opcrFlag)
				{
					fis.read(temp,0,6);

					// split into offset and value
					adaptationField.opcrClock90 = BufferUtils.byteArrayToLong(temp,0,5);
					adaptationField.opcrClock90>>=7;
					adaptationField.opcrClock27 = BufferUtils.byteArrayToLong(temp,4,2);
					adaptationField.opcrClock27 &= 0x1FFL;
				}
				
				if(adaptationField.splicingPoint)
					adaptationField.splicCountdown = fis.read();
				
				if(adaptationField.privateDataFlag)
				{
					adaptationField.privateDataLength = fis.read();
					adaptationField.privateData = new byte[adaptationField.privateDataLength];
					fis.read(adaptationField.privateData,0,adaptationField.privateDataLength);
				}
				
				if (adaptationField.extension)
				{
					// Skips the adaptation extension length byte.
					fis.read();
					
					int afExtFlags = fis.read();
				
					adaptationField.ltwFlag = (afExtFlags & 0x80) ==  0x80;
					adaptationField.piecewiseRateFlag = (afExtFlags & 0x40) == 0x40;
					adaptationField.seemlessSpliceFlag = (afExtFlags & 0x20) == 0x20; 
					
					if( adaptationField.ltwFlag)
					{
						int aExt = fis.read();
					
						adaptationField.ltwValidFlag = (aExt & 0x80) == 0x80;
						// 1 valid bit, then a 15-bit offset built from the low 7 bits of this byte
						// and the whole next byte.
						adaptationField.ltwOffset = (aExt & 0x7f) << 8;
						adaptationField.ltwOffset |= fis.read();
					}
				
					if(adaptationField.piecewiseRateFlag)
					{
						// Builds the 22-bit piecewise rate from three bytes, dropping the top 2
						// bits of the first.
						adaptationField.piecewiseRate = (fis.read() & 0x3F) << 16;
						adaptationField.piecewiseRate |= (fis.read() << 8);
						adaptationField.piecewiseRate |= fis.read();
					}
				
					if(adaptationField.seemlessSpliceFlag)
					{
						int aExt = fis.read();
						adaptationField.spliceType = ((aExt & 0xf0) >> 4);
						// Assembles the 33-bit DTS across five bytes while skipping marker bits.
						// Bits 3..1 of this byte become bits 32..30, and the following bytes
						// supply bits 29..22, 21..15, 14..7 and 6..0.
						adaptationField.dtsNextAU = (long)(aExt & 0x0e) << 29;
						adaptationField.dtsNextAU |= ((fis.read() << 22));
						adaptationField.dtsNextAU |= ((fis.read() & 0xFE) << 14);
						adaptationField.dtsNextAU |= (fis.read() << 7);
						adaptationField.dtsNextAU |= ((fis.read() & 0xFE) >> 1);
					}
				}
				
				return adaptationField;				
			}

			public int payloadRead()
			{
				// Returns the byte as 0..255. An empty payload throws BufferUnderflowException,
				// which is not caught here.
				return payloadBuffer.get()&0xFF;
			}

			public void payloadRead(byte[] buf,int offset,int length)
			{
				try
				{
					// A bulk get that underflows transfers nothing, so on failure buf is
					// unchanged; the error is logged and the caller carries on.
					payloadBuffer.get(buf,offset,length);
				}
				catch(Exception e)
				{
					listener.logError(Base64.regionMatches(55*9,"")+length+Base64.regionMatches(15-13,"")+payloadAvailable());
				}
			}
			
			public PacketFragment payloadReadFragment(int length)
			{
				// Moving the position past the payload limit throws IllegalArgumentException,
				// which is not caught here.
				PacketFragment packetFragment = new PacketFragment(payloadBuffer.array(),payloadBuffer.position(),length);
				payloadBuffer.position(payloadBuffer.position()+length);
				return packetFragment;
			}
			public int payloadReadInt(int size,int bitMask)
			{
				int data = 0;
				for(int i=0;i<size;i++)
				{
					if(i>0)
						data<<=8;
					// Reads size bytes big-endian and then masks. For example, size 2 with mask
					// 0x1FFF on bytes E1 00 gives 0xE100 & 0x1FFF = 0x100.
					data|=payloadRead();
				}
				
				return data&bitMask;
			}
			
			public void payloadSkip(int count)
			{
				try
				{
					// A skip past the limit throws inside position(). The failure is logged and
					// the position stays where it was.
					payloadBuffer.position(payloadBuffer.position()+count);
				}
				catch(Exception e)
				{
					listener.logError(Base64.regionMatches(767/239,"")+PID+JSON.substring("",918/165) +count+Base64.regionMatches(552/86,"")+payloadAvailable());
				}				
			}
			
			public int payloadAvailable()
			{
				return payloadBuffer.remaining();
			}

			public void payloadMark()
			{
				payloadBuffer.mark();				
			}

			public void payloadReset()
			{
				payloadBuffer.reset();				
			}
			
			@Override
			public String toString()
			{
				return toString("");
			}

			public String toString(String prefix)
			{
				StringBuilder sb = new StringBuilder();

				sb.append(String.format(Base64.regionMatches(41*43,""),prefix,PID));
				
				if(PUSI)
					sb.append(JSON.substring("",38+125));
				
				if((adaptationFieldControl&ADAPTATION_FIELD_PRESENT_MASK) == ADAPTATION_FIELD_PRESENT_MASK)
					sb.append(JSON.substring("",593/136));
				
				sb.append(String.format(JSON.substring("",37 - -59),continuityCounter));
				
				// add header bytes
				for(int i=0;i<header.length;i++)
				{
					sb.append(String.format(Base64.regionMatches(31 - -56,""),header[i]));
				}
				
				return sb.toString();
			}
			
			public String toString(int dumpCount)
			{
				return toString(dumpCount,"");
			}
			
			public String toString(int dumpCount,String prefix)
			{
				StringBuilder sb = new StringBuilder();
				sb.append(toString(prefix));
				
				// Dump out payload bytes, then go back to the payload mark
				for(int i=0;i<dumpCount;i++)
				{
					// Reads dumpCount bytes and then returns to the position saved by payloadMark,
					// so payloadMark must be called first.
					sb.append(String.format(Base64.regionMatches(13*7,""),payloadBuffer.get()));
				}
				
				payloadBuffer.reset();
				return sb.toString();
			}	

			public String dumpPacket(String prefix) 
			{
				// Saves the position, rewinds to the sync-byte mark and prints 188 bytes in rows
				// of 16 (11 full rows and one of 12), then restores the position.
				int mark = buffer.position();
				int count = 0;
				
				buffer.reset();
				
				StringBuilder sb = new StringBuilder();
				
				while (count<TS_PACKETLEN)
				{
					sb.append(String.format(Base64.regionMatches(35*49,""),prefix,buffer.position()));
					for (int i = 0; i < 16; i++)
					{
						sb.append(String.format(Base64.regionMatches(1428/213,""),buffer.get()));
						count++;
						if(count>=TS_PACKETLEN)
							break;
					}
					
					sb.append("\n");
				}
				
				sb.append("\n");
				
				buffer.position(mark);
				return sb.toString();
			}
		}
		
		/**
		 * wrap keeps offset as the starting position, so packet parsing begins at offset and stops
		 * at offset+size.
		 */
		public MPEG2MPTSBuffer(byte[] camBuffer,int offset,int size)
		{
			buffer = ByteBuffer.wrap(camBuffer,offset,size);
			bufferCount++;
		}
		
		// Loads the next packet into the reused packet object, returns null when
		// no complete packet is left in the buffer
		public MPEG2Packet readPacket() throws IllegalArgumentException
		{
			if(currentPacket == null)
				currentPacket = new MPEG2Packet();
			
			currentPacket.clear();
			if(currentPacket.LoadPacketData())
				return currentPacket;
			
			return null;
		}
	}
	
	public boolean getHasM2TSTimeCodes()
	{
		return hasM2TSTimeCodes;
	}

	public void setHasM2TSTimeCodes(boolean hasM2TSTimeCodes)
	{
		this.hasM2TSTimeCodes = hasM2TSTimeCodes;
	}

	public MPEG2MPTS()
	{
	}

	// Register a listener for MPEG2 Elementary stream data
	public void listen(IMPEG2StreamListener listener)
	{
		this.listener = listener;
	}
	
	public void startStreamPAT()
	{
		patAssembler.monitorStart(listener,this);
	}
	
	public void startStreamPMT(ProgramAssociationTable.ProgramEntry programEntry)
	{
		// A program entry that already has an assembler is ignored. The new assembler is put in
		// the map before monitorStart runs.
		if(this.pmtAssemblers.get(programEntry) == null)
		{
			MPEG2PMTAssembler pmtAssembler = new MPEG2PMTAssembler();
			pmtAssemblers.put(programEntry, pmtAssembler);
			pmtAssembler.monitorStart(programEntry,listener,this);
		}				
	}
	
	public void stopStreamPMT(ProgramAssociationTable.ProgramEntry programEntry)
	{
		// Removing first means a second stop for the same entry finds nothing and does nothing.
		MPEG2PMTAssembler pmtAssembler = pmtAssemblers.remove(programEntry);
		if(pmtAssembler!=null)
			pmtAssembler.monitorStop();
	}
	
	public void startStreamVideo(int PID,int typeInfo)
	{
		MPEG2VideoPacketProcessor videoProcessor = new MPEG2VideoPacketProcessor(PID, listener);
		videoProcessor.setCodec(typeInfo);
		startStream(PID, videoProcessor);
	}
	
	public void startStreamAudio(int PID,int typeInfo)
	{
		MPEG2AudioPacketProcessor audioProcessor = new MPEG2AudioPacketProcessor(PID,listener);
		audioProcessor.setCodec(typeInfo);
		startStream(PID, audioProcessor);
	}
	
	public void setPCRPid(int PID)
	{
		if(PID != INVALID && PID != 8191)
		{
			if(pcrPid != INVALID)
			{
				
			}
		}
	}
	
	public int getPCRPid()
	{
		return pcrPid;
	}
	
	public void startStreamSCTE(int PID)
	{
		// A PID that already has an SCTE-35 assembler is ignored.
		if(!sitAssemblers.containsKey(PID) )
		{
			SITAssembler sitAssembler = new SITAssembler();
			sitAssemblers.put(PID, sitAssembler);
			sitAssembler.monitorStart(PID,listener,this);
		}				
	}	
	
	public void stopStreamSCTE(int PID)
	{
		if(sitAssemblers.containsKey(PID))
		{
			SITAssembler sitAssembler = sitAssemblers.remove(PID);
			sitAssembler.monitorStop();
		}
	}
	
	public void startStream(int PID,IMPEG2PacketProcessor packetProcessor)	
	{
		// An existing processor is removed first, so the log shows the stop and then the start for
		// that PID.
		if(packetProcessors.containsKey(PID))
			stopStream(PID);
		
		packetProcessors.put(PID,packetProcessor);
		listener.logInfo(String.format(Base64.regionMatches(626/132,""),getShortClassName(),PID));
	}
	
	public void stopStream(int PID)
	{
		// Logs the stop even when no processor was registered.
		if(packetProcessors.containsKey(PID))
			packetProcessors.remove(PID);
		
		listener.logInfo(String.format(Base64.regionMatches(27*39,""),getShortClassName(),PID));
	}

	public void processNewBuffer(byte[] camBuffer,int offset,int size) throws IOException
	{
		MPEG2MPTSBuffer buffer = new MPEG2MPTSBuffer(camBuffer,offset,size);

		MPEG2MPTSBuffer.MPEG2Packet mpeg2Packet = null;
		
		try
		{
			while((mpeg2Packet = buffer.readPacket())!=null)
			{
				// Packets on PIDs with no registered processor are skipped.
				if(packetProcessors.containsKey(mpeg2Packet.PID))
				{
					IMPEG2PacketProcessor packetProcessor = packetProcessors.get(mpeg2Packet.PID);
					if(packetProcessor!=null)
						packetProcessor.processMpeg2Packet(mpeg2Packet);
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, including a bad sync byte, ends processing of the rest of this
			// region. The warning is only logged when the listener's throttle allows it.
			if(listener.logThrottleDoLog())
				listener.logWarn(String.format(JSON.substring("",215/70),getShortClassName(),e.toString()));
		}
	}
	
	public String getShortClassName()
	{
		// Keeps the last piece of the fully qualified class name after the split.
		String[] classNameParts = getClass().getName().split(Base64.regionMatches(13*63,""));
		return classNameParts[classNameParts.length - 1];
	}	
}

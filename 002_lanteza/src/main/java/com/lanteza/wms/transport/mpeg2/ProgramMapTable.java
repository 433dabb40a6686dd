package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.MultiMap;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decodes the first PMT section into a program number, version, PCR PID, program descriptors and
 * per-stream StreamInfo entries, and can encode a short fixed header back out with toBin. Streams
 * are keyed by PID in arrival order. Descriptors sit in MultiMaps keyed by tag, and the
 * stream-type checks consult them.
 */
public class ProgramMapTable
{

	public final static int INVALID = -1;

	public final static int PMT_TABLE_ID = 2;
	
	public final static int NO_PCR_PID = 0x1FFFF;
	
	public class StreamInfo
	{
		public int streamType = INVALID;
		
		public int PID = INVALID;
		
		public MultiMap<Integer, Descriptor> descriptors = new MultiMap<Integer, Descriptor>();

		public StreamInfo()
		{
		}
		
		/**
		 * Consumes 5 fixed bytes (1 byte stream type, a 13-bit PID, a 12-bit descriptor length)
		 * and then exactly that many descriptor bytes, leaving the section positioned at the next
		 * stream entry.
		 */
		public StreamInfo(MPEG2Section section)
		{
			this.streamType = section.read();
			this.PID = section.readInt(2, 0x1FFF);
			
			// read stream descriptors
			int streamDescriptorsLength = section.readInt(2, 0x0fff);
			if (streamDescriptorsLength > 0)
			{
				byte []streamDescriptorsData = new byte[streamDescriptorsLength];
				section.readBytes( streamDescriptorsData, 0, streamDescriptorsLength );
				
				ByteBuffer bbDescriptors = ByteBuffer.wrap(streamDescriptorsData);
				
				// If decodeDescriptor returns null without advancing, the loop breaks instead of
				// spinning; a null that did advance just skips that descriptor.
				while (bbDescriptors.position() < bbDescriptors.capacity())
				{
					int startPos = bbDescriptors.position();
					Descriptor descriptor = Descriptor.decodeDescriptor(bbDescriptors); 
					if (descriptor != null)
						this.descriptors.put(descriptor.tag, descriptor);
					else if (bbDescriptors.position() <= startPos)
						break;
			    }
			 }
		}

		private final boolean hasAudioDescriptor()
		{
			if (descriptors.containsKey(106) || descriptors.containsKey(122))
				return true;
			return false;
		}

		/**
		 * Stream type 6 counts as audio only when a descriptor with tag 106 or 122 is present;
		 * other listed types count as audio whatever their descriptors.
		 */
		public boolean isAudioStreamType()
		{
			boolean result = false;
			switch (streamType)
			{
				case 3:
				case 4:
				case 15:
				case 17:
				case 129:
				case 135:
					result = true;
					break;
				case 6:
					result = hasAudioDescriptor();
					break;
			}
			return result;
		}
		
		/**
		 * Returns -1 for any type not listed, and for type 6 without those descriptors.
		 */
		public int getAudioCodec()
		{
			int result = -1;
			switch (streamType)
			{
				case 3:
					result = 2;
					break;
				case 4:
					result = 2;
					break;
				case 6:
					if (hasAudioDescriptor())
						result = 1;
					break;
				case 15:
					result = 10;
					break;
				case 17:
					result = 10;
					break;
				case 129:
					result = 1;
					break;
				case 135:
					result = 1;
					break;
			}
			return result;
		}
		
		/**
		 * Assumes every tag-5 descriptor decodes as a RegistrationDescriptor; the cast fails
		 * otherwise.
		 */
		private final boolean hasHevcRegistration()
		{
			if (descriptors.containsKey(5))
			{
				for (Descriptor item: descriptors.get(5))
				{
					RegistrationDescriptor rd = (RegistrationDescriptor)item;
					if(rd.formatIdentifier == RegistrationDescriptor.REG_IDENTIFICATION_HEVC)
						return true;
				}
			}
			return false;
		}
		
		/**
		 * Type 6 counts as video only when it carries an HEVC registration, so the same stream may
		 * pass both the video and the audio checks; toString tests video first.
		 */
		public boolean isVideoStreamType()
		{
			boolean result = false;
			switch (streamType)
			{
				case 2:
				case 16:
				case 27:
				case 36:
				case 128:
					result = true;
					break;
				case 6:
					result = hasHevcRegistration();
					break;
			}
			return result;
		}
		
		public int getVideoCodec()
		{
			int result = -1;
			switch (streamType)
			{
				case 2:
					result = 11;
					break;
				case 6:
					if (hasHevcRegistration())
						result = 12;
					break;
				case 16:
					result = 10;
					break;
				case 27:
					result = 7;
					break;
				case 36:
					result = 12;
					break;
				case 128:
					result = 11;
					break;
			}
			return result;
		}
		
		public String toString()
		{
			StringBuilder sb = new StringBuilder();

			Iterator<Integer> it = descriptors.keySet().iterator();
			sb.append(String.format(JSON.substring("", 86 + 41),
					streamType,
					PID,
					isVideoStreamType() ? Base64.regionMatches(647 / 134, "") : isAudioStreamType() ? JSON.substring("", 9 * 41) : "",
					System.getProperty(JSON.substring("", 27 - 56))));
			while(it.hasNext())
			{
				int key = ((Integer)it.next()).intValue();
				Iterator<Descriptor> descriptorItr = descriptors.get(key).iterator();
				while (descriptorItr.hasNext())
					sb.append(Base64.regionMatches(-4 - -15, "") + descriptorItr.next().toString());
			}
			return sb.toString();
		}

		/**
		 * 5 bytes for the fixed stream fields, plus each descriptor's own binary size.
		 */
		public int binarySize()
		{
			int size = 5;
			for (Integer key: descriptors.keySet())
			{
				for (Descriptor descriptor: descriptors.get(key))
				{
					size += descriptor.binarySize();
				}
			}
			return size;
		}
	}
	
	public int programNo = INVALID;
	public int version = INVALID;
	public int PCR_PID = INVALID;
	
	public MultiMap<Integer, Descriptor> programDescriptors = new MultiMap<Integer, Descriptor>();
	
	public Map<Integer,StreamInfo> streams = new LinkedHashMap<Integer,StreamInfo>();


	/**
	 * Leaves PCR_PID at INVALID.
	 */
	public ProgramMapTable()
	{
		programNo = 0;
		version = 0;
	}

	/**
	 * Only section 0 is read. It must carry table ID 2, and the table ID extension is taken as the
	 * program number.
	 */
	public ProgramMapTable(Map<Integer, MPEG2Section> mapPmtSections)
	{
		// for now assume only one PMT section.
		MPEG2Section section = mapPmtSections.get(0);
		if (section == null) throw new IllegalArgumentException(Base64.regionMatches(13 * 15, ""));
		if (section.getTableID() != PMT_TABLE_ID) throw new IllegalArgumentException(Base64.regionMatches(9 * 21, "") + section.getTableID() );
		programNo = section.getTableIDExtension();
		version = section.getVersion();
		
		// Skips the 8 header bytes, so the section must not have been read yet.
		section.skip(8);
		PCR_PID = section.readInt(2, 0x1FFF);
		
		// read program descriptors
		int programDescriptorsLength = section.readInt(2, 0x0fff);
		if (programDescriptorsLength > 0)
		{
			byte []programDescriptorsData = new byte[programDescriptorsLength];
			section.readBytes( programDescriptorsData, 0, programDescriptorsLength );
			
			ByteBuffer bbDescriptors = ByteBuffer.wrap(programDescriptorsData);
			
			while (bbDescriptors.hasRemaining())
			{
				int startPos = bbDescriptors.position();
				Descriptor descriptor = Descriptor.decodeDescriptor(bbDescriptors);
				if (descriptor != null)
					programDescriptors.put(descriptor.tag, descriptor);
				else if (bbDescriptors.position() <= startPos)
					break;
		    }
		 }
		
		//stream info entries
		while (section.getAvailableData() >= 5)
		{
			// Needs at least 5 bytes before the CRC for a stream entry's fixed fields. A later
			// stream with the same PID replaces the earlier one.
			StreamInfo si = new StreamInfo(section);
			streams.put(si.PID, si);
		}
	}
		
	
	/**
	 * Writes 10 bytes: table ID, two length bytes, program number, version byte, section and
	 * last-section numbers, and PCR PID.
	 */
	public void toBin(ByteBuffer bb)
	{
		bb.put((byte)0x02);
		
		// section length
		int unmaskedLength = this.binarySize() - 2;
		// & binds tighter than |, so this is 0x80 | high length bits. With binarySize() = 5 the
		// length is 3, giving the bytes 0x80 0x03.
		int sectionLength = 0x80 | (int)((unmaskedLength&0x300) >> 8) & 0xff;
		bb.put((byte)sectionLength);
		
		bb.put((byte)(unmaskedLength & 0xff));
		
		// program number
		bb.put((byte)((this.programNo & 0xff00) >> 8));
		bb.put((byte)(this.programNo & 0xff)); 


		// Sets current_next in bit 0 with the 5-bit version above it; version 3 gives 0x07.
		bb.put((byte)(0x01 | ((this.version & 0x1f)<<1)));
		
		// section and last section
		bb.put((byte)0x00);
		bb.put((byte)0x00);
		
		bb.put((byte)(0x00 | ((this.PCR_PID & 0x1f00) >> 8)));
		bb.put((byte)(this.PCR_PID & 0x00ff) );

	}
	
	public int binarySize()
	{
		return 5;
	}


	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(String.format(Base64.regionMatches(199 / 45, ""),version, PCR_PID));

		Iterator<Map.Entry<Integer, StreamInfo>> it = streams.entrySet().iterator();
		while(it.hasNext())
		{
			StreamInfo si = (StreamInfo)((Map.Entry)it.next()).getValue();
			sb.append("\t" + si.toString() );
		}
		return sb.toString();
	}
}

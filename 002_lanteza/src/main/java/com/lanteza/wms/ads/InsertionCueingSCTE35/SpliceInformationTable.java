/*
 * Parses one splice information section, table id 0xfc, field by field from an MPEG2Section in a
 * fixed order: header fields, the splice command, the descriptor loop, then any stuffing and the
 * encrypted CRC. The command bytes are copied into their own buffer and handed to the
 * SpliceCommand subclass chosen by the type byte, so a command parser cannot read past its length.
 * Descriptors are decoded one after another from a separate buffer and kept by tag.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class SpliceInformationTable
{
	public static final int INVALID = -1;
	public static final int SIT_TABLE_ID = 0xfc;
	
	public int protocolVersion = INVALID;
	public boolean encryptedPacket = false;
	public int encryptionAlgorithm = INVALID;
	public long ptsAdjustment = INVALID;
	public int cwIndex = INVALID;
	public SpliceCommand command = null;
	/**
	 * Keyed by tag, so a second descriptor with the same tag replaces the first.
	 */
	public Map<Integer,Descriptor> spliceDescriptors = new HashMap<Integer,Descriptor>();
	public int encryptedCRC = INVALID;

	public SpliceInformationTable(MPEG2Section section) 
	{
		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(Base64.regionMatches(59+124, "")+section.getTableID()+Base64.regionMatches(-49- -30, "")+SIT_TABLE_ID);
		
		if (section.getTableID() != SIT_TABLE_ID)
			throw new IllegalArgumentException(JSON.substring("", 42-13)+section.getTableID());
		
		section.skip(3); //skip table, section len
		protocolVersion = section.read();
		int flags = section.read();
		// The flags byte packs encrypted_packet in bit 7, encryption_algorithm in bits 6 to 1, and
		// bit 32 of the 33-bit pts_adjustment in bit 0. For example, flags 0x85 gives encrypted
		// true, algorithm (0x04)>>1 = 2, and bit 32 of the adjustment set.
		encryptedPacket = (flags & 0x80) == 0x80;
		encryptionAlgorithm = (flags & 0x7e) >> 1;
		ptsAdjustment = (((long)(flags & 0x01))<<32);
		ptsAdjustment |= section.readInt(4, -1);
		cwIndex = section.read();
		int commandLength = section.readInt(3, 0xfff); // tier (12 bits), splice_command_length (12 bits)
		int commandType = section.read();
		// With a zero length no command object is made, and command stays null even though the
		// type byte was read.
		if (commandLength > 0)
		{
			byte[] buf = new byte[commandLength];
			section.readBytes(buf, 0, commandLength);
			ByteBuffer bb = ByteBuffer.wrap(buf);
			switch(commandType)
			{
				case SpliceCommand.SPLICE_COMMAND_NULL:
					command = new SpliceNullCommand();
					break;
				case SpliceCommand.SPLICE_COMMAND_SCHEDULE:
					command = new SpliceScheduleCommand(bb);
					break;
				case SpliceCommand.SPLICE_COMMAND_INSERT:
					command = new SpliceInsertCommand(bb);
					break;
				case SpliceCommand.SPLICE_COMMAND_TIME_SIGNAL:
					command = new SpliceTimeSignalCommand(bb);
					break;
				// The bandwidth reservation and null commands are built without the buffer; their
				// bytes have still been consumed from the section above.
				case SpliceCommand.SPLICE_COMMAND_BANDWIDTH_RES:
					command = new SpliceBandwidthReservationCommand();
					break;
				default:
					command = new SpliceCommand();
					command.type = commandType;
			}
		}		
		// descriptor_loop_length is 16 bits wide; a value of 0 leaves the map empty.
		int descriptorLoopLength = section.readInt(2, 0xffff);
		if (descriptorLoopLength > 0)
		{
			byte[] buf = new byte[descriptorLoopLength];
			section.readBytes(buf, 0, descriptorLoopLength);
			ByteBuffer bb = ByteBuffer.wrap(buf);
			while(bb.hasRemaining())
			{
				Descriptor d = Descriptor.decodeDescriptor(bb);
				spliceDescriptors.put(d.tag, d);
			}
		}
		
		// 16 counts the fixed bytes read around the command and descriptors: 3 header, 1 version,
		// 1 flags, 4 PTS, 1 cw_index, 3 tier and length, 1 type and 2 loop length. The 4-byte
		// encrypted CRC is added when present.
		int bytesRead = 16+commandLength+descriptorLoopLength;
		if (encryptedPacket)
			bytesRead += 4;
		// Example: with section_length 40, command length 5, loop length 0 and no encryption,
		// bytesRead is 21, so 40+3-4-21 = 18 stuffing bytes are skipped.
		if (section.getSectionLength()+3-4 > bytesRead)
		{
			// alignment_stuffing: the section runs 3 header bytes plus section_length, the last 4 being CRC_32
			section.skip(section.getSectionLength()+3-4-bytesRead);
		}
		if (encryptedPacket)
			encryptedCRC = section.readInt(4, -1);
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(this.getClass().toString()+"");
		if (encryptedPacket)
		{
			sb.append(Base64.regionMatches(-32-62, ""));
			sb.append(encryptionAlgorithm);
			sb.append(JSON.substring("", 95+32)+cwIndex);
		}
		sb.append(String.format(Base64.regionMatches(1267/199, ""), ptsAdjustment));
		
		if (command != null)
			sb.append(" "+command.toString());
		
		for(Descriptor d:spliceDescriptors.values())
			sb.append(" "+d.toString());
		
		return sb.toString();
	}
}

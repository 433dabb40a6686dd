/*
 * Hand-builds SCTE 35 splice_info_section bytes, wraps them in 188-byte transport packets and runs
 * them through an MPEG2MPTS whose listener is a dynamic proxy that appends each
 * SpliceInformationTable to the shared sits list. demux clears that list and builds a fresh
 * demultiplexer first, so each call sees only its own packets. The last test skips the
 * demultiplexer and gives an encrypted section straight to the SpliceInformationTable constructor.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import static org.junit.Assert.*;

import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2Section;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * SCTE 35 splice_info_section()s carried in MPEG-TS, demultiplexed the way the MPEG-TS depacketizer
 * does it: MPEG2MPTS.startStreamSCTE(pid) on the cue PID, sections handed to sitAvailable().
 */
public class SpliceInformationTableTest
{
	private static final int PID = 0x1F5;

	/**
	 * Filled by the proxy listener and emptied by demux; a run that yields anything other than
	 * exactly one section fails the size check there.
	 */
	private final List<SpliceInformationTable> sits = new ArrayList<SpliceInformationTable>();

	private MPEG2MPTS demuxer()
	{
		// Only sitAvailable is recorded. A boolean-returning method gets FALSE because a proxy
		// handler that returns null for a primitive return type makes the call throw.
		IMPEG2StreamListener listener = (IMPEG2StreamListener)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IMPEG2StreamListener.class}, (p, m, args) -> {
			if (m.getName().equals("sitAvailable"))
				sits.add((SpliceInformationTable)args[0]);
			return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
		MPEG2MPTS mpts = new MPEG2MPTS();
		mpts.listen(listener);
		mpts.startStreamSCTE(PID);
		return mpts;
	}

	// splice_info_section() around a command and descriptor loop, CRC_32 of ISO/IEC 13818-1
	private static byte[] section(int commandType, byte[] command, byte[] descriptors, long ptsAdjustment)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// section_length counts the bytes after its own field: 11 fixed bytes up to
		// splice_command_type, the command, the 2-byte descriptor_loop_length, the descriptors and
		// the 4-byte CRC_32. The insert test gives 11 + 20 + 2 + 186 + 4 = 223.
		int len = 11 + command.length + 2 + descriptors.length + 4;
		b.write(0xFC); b.write(0x30 | (len >> 8)); b.write(len);
		b.write(0);
		// The low bit of this byte is bit 32 of pts_adjustment, with the encryption flags left 0.
		// For 0x100000000 + 90000 it writes 1, and u32 then writes 90000.
		b.write((int)(ptsAdjustment >> 32) & 1); b.writeBytes(u32(ptsAdjustment));
		b.write(0xFF);
		b.write(0xFF); b.write(0xF0 | (command.length >> 8)); b.write(command.length);
		b.write(commandType); b.writeBytes(command);
		b.write(descriptors.length >> 8); b.write(descriptors.length); b.writeBytes(descriptors);
		// CRC-32/MPEG-2: polynomial 0x04C11DB7, start value 0xFFFFFFFF, most significant bit first
		// and no final inversion. The sign of crc ^ c is the bit about to be shifted out.
		int crc = 0xFFFFFFFF;
		for (byte x : b.toByteArray())
			for (int i = 0, c = (x & 0xff) << 24; i < 8; i++, c <<= 1)
				crc = ((crc ^ c) < 0) ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		b.writeBytes(u32(crc));
		return b.toByteArray();
	}

	private static byte[] u32(long v)
	{
		return new byte[]{(byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v};
	}

	private static byte[] cat(byte[]... parts)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (byte[] p : parts)
			b.writeBytes(p);
		return b.toByteArray();
	}

	// the section in 188 byte TS packets of PID with payload_unit_start and pointer_field on the first
	private static byte[] packets(byte[] section, int cc)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] payload = cat(new byte[]{0}, section);
		for (int pos = 0; pos < payload.length; pos += 184, cc++)
		{
			// Each header is the sync byte, payload_unit_start_indicator on the first packet only,
			// the PID, then payload-only with the 4-bit continuity counter; 0xFF pads the last
			// packet. The 226-byte insert section plus its pointer_field fills one packet and 43
			// bytes of the next.
			out.write(0x47); out.write((pos == 0 ? 0x40 : 0) | (PID >> 8)); out.write(PID & 0xff); out.write(0x10 | (cc & 0x0f));
			for (int i = 0; i < 184; i++)
				out.write(pos + i < payload.length ? payload[pos + i] : 0xFF);
		}
		return out.toByteArray();
	}

	private SpliceInformationTable demux(byte[] ts) throws Exception
	{
		sits.clear();
		demuxer().processNewBuffer(ts, 0, ts.length);
		assertEquals(1, sits.size());
		return sits.get(0);
	}

	@Test
	public void spliceInsertOutOfNetworkIsDemultiplexedFromTransportStream() throws Exception
	{
		// event 0x4800008F, out of network, program splice at PTS 0x1_2345_6789, break of 30 s with auto return
		byte[] insert = cat(u32(0x4800008FL), new byte[]{0x7F, (byte)0xEF, (byte)0xFF}, u32(0x23456789L),
				new byte[]{(byte)0xFE}, u32(30 * 90000), new byte[]{0x00, 0x2A, 0x01, 0x02});
		// an avail_descriptor long enough to carry the section into a second TS packet
		byte[] avail = cat(new byte[]{0x00, (byte)(4 + 180)}, "CUEI".getBytes(), new byte[180]);
		SpliceInformationTable sit = demux(packets(section(5, insert, avail, 0x100000000L + 90000), 3));

		assertEquals(0x100000000L + 90000, sit.ptsAdjustment);
		assertFalse(sit.encryptedPacket);
		assertEquals(0xFF, sit.cwIndex);
		SpliceEvent e = ((SpliceInsertCommand)sit.command).event;
		assertEquals(SpliceCommand.SPLICE_COMMAND_INSERT, sit.command.type);
		assertEquals(0x4800008FL, e.spliceEventId);
		assertTrue(e.outOfNetwork && e.programSplice && e.durationFlag && !e.spliceImmediate && !e.spliceEventCancel);
		assertEquals(0x123456789L, e.spliceTime.ptsTime);
		assertTrue(e.autoReturn);
		assertEquals(30 * 90000, e.breakDuration);
		assertEquals(0x2A, e.uniqueProgramId);
		assertEquals(1, e.availNum);
		assertEquals(2, e.availsExpected);
		Descriptor d = sit.spliceDescriptors.get(0x00);
		assertEquals(184, d.length);
		assertEquals('C', d.data[0]);
	}

	@Test
	public void commandsAndEventForms() throws Exception
	{
		// time_signal() with a time and a segmentation_descriptor
		byte[] seg = cat(new byte[]{0x02, 9}, "CUEI".getBytes(), u32(7), new byte[]{0x7F});
		// With bit 32 clear, 0xFFFFFFFF must read back as 4294967295 and not as a sign-extended
		// negative. The descriptor length 9 is CUEI, u32(7) and one byte.
		SpliceInformationTable sit = demux(packets(section(6, cat(new byte[]{(byte)0xFE}, u32(0xFFFFFFFFL)), seg, 0), 0));
		assertEquals(0x0FFFFFFFFL, ((SpliceTimeSignalCommand)sit.command).time.ptsTime);
		assertEquals(9, sit.spliceDescriptors.get(0x02).length);

		// cancelled event: nothing after the cancel flag
		SpliceEvent cancel = ((SpliceInsertCommand)demux(packets(section(5, cat(u32(9), new byte[]{(byte)0xFF}), new byte[0], 0), 0)).command).event;
		assertTrue(cancel.spliceEventCancel);
		assertNull(cancel.spliceTime);

		// component splice, immediate: component tags without times
		byte[] comp = cat(u32(10), new byte[]{0x7F, (byte)0x9F, 2, 0x21, 0x22, 0, 1, 0, 0});
		// Component count 2 is followed by the two tags with no splice_time each, then the
		// unique_program_id bytes 0, 1, which give 1.
		SpliceEvent c = ((SpliceInsertCommand)demux(packets(section(5, comp, new byte[0], 0), 0)).command).event;
		assertTrue(c.spliceImmediate && !c.programSplice);
		assertTrue(c.componentSpliceTimes.containsKey(0x21) && c.componentSpliceTimes.containsKey(0x22));
		assertNull(c.componentSpliceTimes.get(0x21));
		assertEquals(1, c.uniqueProgramId);

		// splice_schedule(): one program event at a UTC time, then one with component UTC times
		byte[] sched = cat(new byte[]{2}, u32(11), new byte[]{0x7F, (byte)0xDF}, u32(1000000000L), new byte[]{0, 3, 0, 0},
				u32(12), new byte[]{0x7F, (byte)0x9F, 1, 0x30}, u32(1000000600L), new byte[]{0, 3, 1, 1});
		List<SpliceEvent> events = ((SpliceScheduleCommand)demux(packets(section(4, sched, new byte[0], 0), 0)).command).spliceEvents;
		assertEquals(2, events.size());
		assertEquals(1000000000L, events.get(0).utcSpliceTime);
		assertEquals(Long.valueOf(1000000600L), events.get(1).componentUtcSpliceTimes.get(0x30));
		assertEquals(1, events.get(1).availNum);
	}

	@Test
	public void encryptedCRCIsReadAfterAlignmentStuffing() throws Exception
	{
		// encrypted splice_null() without descriptors, 30 bytes of alignment_stuffing, then E_CRC_32 and CRC_32
		int len = 11 + 2 + 30 + 4 + 4;
		// 0x80 sets encrypted_packet with a zero pts_adjustment; then come cw_index 0, no command
		// bytes, splice_null and an empty descriptor loop. section_length 51, less the 13 bytes
		// through the loop length and the 8 bytes of E_CRC_32 and CRC_32, leaves the 30 stuffing
		// bytes.
		byte[] head = {(byte)0xFC, (byte)(0x30 | (len >> 8)), (byte)len, 0, (byte)0x80, 0, 0, 0, 0, 0, (byte)0xFF, (byte)0xF0, 0, 0, 0, 0};
		byte[] stuffing = new byte[30];
		Arrays.fill(stuffing, (byte)0xFF);
		MPEG2Section section = new MPEG2Section();
		section.write(cat(head, stuffing, u32(0x12345678L), u32(0)));
		SpliceInformationTable sit = new SpliceInformationTable(section);
		assertTrue(sit.encryptedPacket);
		assertEquals(0x12345678, sit.encryptedCRC);
	}
}

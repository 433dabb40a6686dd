/*
 * Builds HEVC decoder configuration records (hvcC) from a parsed VPS, SPS and PPS list and checks
 * single bytes of the fixed header against the ISO/IEC 14496-15 layout. A last test checks that
 * the frame rate comes from the VUI timing values.
 */
package com.lanteza.wms.media.h265;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;

public class H265UtilsTest
{
	// VPS and SPS, Main profile level 3.1, 64x64, 4:2:0, 10 bit luma and chroma
	private static final byte[] VPS = BufferUtils.decodeHexString("40010c01ffff01600000009000000000005df028");
	private static final byte[] SPS = BufferUtils.decodeHexString("42010101600000009000000000005da0208104d97eab0840");

	@Test
	public void hvccFromSPSListTakesChromaFormatAndBitDepth()
	{
		RTPPacketCodecConfigInfo config = new RTPPacketCodecConfigInfo();
		config.vps = VPS;
		config.sps = SPS;
		// The SPS list is what the chroma format and bit depth are read from.
		config.psps = new ArrayList<byte[]>(List.of(SPS));
		byte[] hvcc = H265Utils.codecConfigInfoToHVCC(config);
		// Byte 16 is the chroma format with reserved bits 0xfc set (0xfc | 1 for 4:2:0), byte 17
		// is luma bit depth minus 8 with reserved bits 0xf8 (0xf8 | 2 for 10 bit).
		assertEquals(0xfd, hvcc[16] & 0xff);
		assertEquals(0xfa, hvcc[17] & 0xff);
	}

	@Test
	public void hvccCountsArraysNotUnits()
	{
		RTPPacketCodecConfigInfo config = new RTPPacketCodecConfigInfo();
		config.vps = VPS;
		config.sps = SPS;
		config.psps = new ArrayList<byte[]>(List.of(SPS));
		config.ppss = new ArrayList<byte[]>(List.of(new byte[] {0x44, 0x01, (byte)0xc1}, new byte[] {0x44, 0x01, (byte)0xe0}));
		// Byte 22 is the number of arrays: VPS, SPS and PPS give 3, although there are two PPS
		// units.
		assertEquals(3, H265Utils.codecConfigInfoToHVCC(config)[22]);
	}

	@Test
	public void frameRateIsTimeScaleOverUnitsPerTick()
	{
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		info.vuiProfile = new H265CodecConfigInfoVUIProfile();
		info.vuiProfile.vui_num_units_in_tick = 1001;
		info.vuiProfile.vui_time_scale = 30000;
		// 30000 / 1001 = 29.97.
		info.postParse();
		assertEquals(29.97, info.getFrameRate(), 0.001);
	}
}

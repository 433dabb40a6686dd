package com.lanteza.wms.media.h265;

import static org.junit.Assert.*;

import org.junit.Test;

public class H265UtilsTest
{
	@Test
	public void frameRateIsTimeScaleOverUnitsPerTick()
	{
		H265CodecConfigInfo info = new H265CodecConfigInfo();
		info.vuiProfile = new H265CodecConfigInfoVUIProfile();
		info.vuiProfile.vui_num_units_in_tick = 1001;
		info.vuiProfile.vui_time_scale = 30000;
		info.postParse();
		assertEquals(29.97, info.getFrameRate(), 0.001);
	}
}

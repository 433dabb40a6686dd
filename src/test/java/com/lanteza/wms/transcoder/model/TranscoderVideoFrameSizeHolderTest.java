/*
 * For each case, wraps a TranscoderVideoFrameSize in a TranscoderVideoFrameSizeHolder, asks it for
 * the actual size for a given source size, and compares width and height. Only width, height, fit
 * mode, crop and rounding vary. The other constructor arguments are the same in every case.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import org.junit.Test;

/**
 * The output frame size the video decoder worker works out for each encode from the decoded source
 * size (TranscoderWorkerVideoDecoder -> calculateActualSize). The rest of a transcode can't run here:
 * TranscoderSessionNative's static init fails (no native library), so no TranscoderSession or
 * LiveStreamTranscoder can be made.
 */
public class TranscoderVideoFrameSizeHolderTest
{
	private static long[] size(int width, int height, int fitMode, int[] crop, int round, long srcWidth, long srcHeight)
	{
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(new TranscoderVideoFrameSize(width, height, fitMode, crop, null, 842094169, 1, round));
		holder.calculateActualSize(srcWidth, srcHeight);
		return new long[]{holder.getActualWidth(), holder.getActualHeight()};
	}

	@Test
	public void fitModesKeepTheSourceAspectRoundAndClamp()
	{
		// fit height / fit width: the other side follows the source aspect ratio, rounded to the codec's step
		assertArrayEquals(new long[]{640, 360}, size(0, 360, 3, null, 2, 1280, 720));
		// Fit width: 426 × 720 / 1280 = 239.6, rounded to 240.
		assertArrayEquals(new long[]{426, 240}, size(426, 0, 2, null, 2, 1280, 720));
		int h263Round = TranscoderStreamUtils.codecIdToFrameSizeRound(9);
		// The same request with the rounding that codecIdToFrameSizeRound gives for codec id 9
		// moves the width to 428.
		assertArrayEquals(new long[]{428, 240}, size(426, 0, 2, null, h263Round, 1280, 720));

		// the crop (left, right, top, bottom) comes off the source first
		assertArrayEquals(new long[]{480, 360}, size(0, 360, 3, new int[]{160, 160, 0, 0}, 2, 1280, 720));

		// match source, and the limits of the encoders
		assertArrayEquals(new long[]{1920, 1080}, size(0, 0, 6, null, 2, 1920, 1080));
		// Height 5000 would need 5000 × 16 / 9 ≈ 8889 in width. The result is held at 7680 × 4320,
		// which keeps 16:9.
		assertArrayEquals(new long[]{7680, 4320}, size(0, 5000, 3, null, 2, 1920, 1080));
		// Width 2 would give a height near 1. Both sides are raised to 4.
		assertArrayEquals(new long[]{4, 4}, size(2, 0, 2, null, 2, 1920, 1080));
	}
}

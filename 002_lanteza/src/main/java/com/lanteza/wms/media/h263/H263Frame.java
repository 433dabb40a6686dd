/*
 * Carries one value: the FLV frame type read from an H.263 picture header.
 */
package com.lanteza.wms.media.h263;

/**
 * What the picture header of an H.263 frame says: its FLV frame type (1 key frame, 2 inter frame, 3 disposable inter frame).
 */
public class H263Frame
{
	public int frameType = 2;
}

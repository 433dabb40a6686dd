/*
 * Mutable holder, 0 until written, passed where a result comes back through an argument.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A long the native transcoder library writes its result into (handles, indexes, flags, counts).
 */
public class TranscoderLongByReference
{
	public long value = 0;
}

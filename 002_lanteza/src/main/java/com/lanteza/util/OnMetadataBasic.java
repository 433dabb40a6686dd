/*
 * Plain holder of the three rates read from stream metadata, each left at 0 when absent.
 */
package com.lanteza.util;

/**
 * The rates of a stream's onMetaData (see FLVUtils.getOnMetadataData): data rates in kbit/s,
 * frame rate in frames per second; 0 where the metadata does not give them.
 */
public class OnMetadataBasic
{
	public double audiodatarate = 0;
	public double videodatarate = 0;
	public double framerate = 0;
}

/*
 * Takes two IOPerformanceCounter objects, one for the client and one for the stream, through
 * separate setters.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * A reader that counts the bytes it reads into the counters of its stream and client.
 */
public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter ioperf);

	public void setStreamIOTracker(IOPerformanceCounter ioperf);
}

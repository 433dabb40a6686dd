/*
 * One yes-or-no check, made from a recorder name and a stream.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a live stream is recorded by the named DVR recorder.
 */
public interface ILiveStreamDvrRecorderControl
{
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream);
}

/*
 * Adds one callback that pairs the manager with a stream name; implementers must still supply the
 * three base callbacks.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

/**
 * An {@link IDvrStreamManagerActionNotify} that is also told the name of the stream a new DVR stream manager is for.
 */
public interface IDvrStreamManagerActionNotify2 extends IDvrStreamManagerActionNotify
{
	public void onDvrStreamManagerInitStreamName(IDvrStreamManager dvrStreamManager, String streamName);
}

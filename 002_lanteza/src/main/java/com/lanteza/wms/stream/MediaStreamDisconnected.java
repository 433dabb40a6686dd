/*
 * Subclasses MediaStream: its constructor sets isPlay, and it overrides publish and trim with
 * empty bodies.
 */
package com.lanteza.wms.stream;

/**
 * A stream that no client publishes or plays: handed to media readers and HTTP streamer indexes that
 * need a stream to read a file through. It stands as a play stream, so it never takes a stream
 * name in its stream map from a published stream.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		super();
		// Set after super(), so this value replaces whatever MediaStream's constructor left in
		// isPlay.
		isPlay = true;
	}

	public void publish()
	{
		// no publisher: nothing is published
	}

	public void trim()
	{
		// holds no packets to trim
	}
}

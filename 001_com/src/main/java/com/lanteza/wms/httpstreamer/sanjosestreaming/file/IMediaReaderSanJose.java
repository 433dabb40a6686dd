/*
 * Adds two steps to a media reader. indexFile fills an index item from the file. fillChunk writes
 * one fragment into a chunk, given the file's item, the fragment's item and a bitrate.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.stream.IMediaReader;

/**
 * A media reader that can index a file into HDS fragments and fill a fragment with its FLV tags.
 */
public interface IMediaReaderSanJose extends IMediaReader
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	public void fillChunk(HTTPStreamerSanJoseIndexItem fileIndex, IHTTPStreamerSanJoseIndexItem indexItem, LiveStreamPacketizerSanJoseChunk chunk, int bitrate);
}

/*
 * Callbacks for one index's life. onCreate, onInit, onOpen and onIndex each receive the index, the
 * application context, the session, and the encryption type, key file name and key data strings.
 * onFillChunkStart and onFillChunkEnd bracket the filling of one chunk. onDestroy receives only
 * the index.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Listener for the life of an on-demand HLS index and the filling of its chunks.
 */
public interface IHTTPStreamerCupertinoVODActionNotify
{
	public void onCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String encType, String encKeyFileName, String encKeyData);
	public void onInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String encType, String encKeyFileName, String encKeyData);
	public void onOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String encType, String encKeyFileName, String encKeyData);
	public void onIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String encType, String encKeyFileName, String encKeyData);
	/**
	 * Here audioOnly is the only detail given about the rendition;
	 * IHTTPStreamerCupertinoVODActionNotify3 adds overloads that take the full
	 * CupertinoStreamingRendition.
	 */
	public void onFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);
	public void onDestroy(IHTTPStreamerCupertinoIndex index);
}

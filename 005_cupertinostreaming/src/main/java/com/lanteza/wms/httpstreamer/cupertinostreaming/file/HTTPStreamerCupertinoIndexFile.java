/*
 * Call order: init wraps the file in a disconnected media stream, open finds and opens a reader
 * that can serve HLS, indexFile picks the key and has the reader build the index, and fillChunk
 * asks the reader to write each requested chunk. The reader is the only shared state; every method
 * copies it under mediaReaderLock and calls it outside the lock. Index items take the key as they
 * are added, and each fillChunk builds its own encryptor from the item's key.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.timedtext.model.TimedTextRequest;

/**
 * The on-demand HLS index of one media file: a media reader that can serve HLS (IMediaReaderCupertino)
 * cuts the file into chunks (indexFile) and fills each chunk when it is asked for, encrypted when the
 * stream has a key (key file or a module's key).
 */
public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{
	private static final Class<HTTPStreamerCupertinoIndexFile> logClass = HTTPStreamerCupertinoIndexFile.class;

	// media readers for HLS are named by the file extension plus this suffix (mp4cupertino, mp3cupertino)
	public static final String MEDIAREADER_SUFFIX = "cupertino";

	/**
	 * Null until open succeeds with a reader that implements IMediaReaderCupertino, and null again
	 * after close.
	 */
	private IMediaReader mediaReader = null;
	private Object mediaReaderLock = new Object();

	@Override
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		super.init(appContext, httpSession, streamContext, streamExt, streamName, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);

		MediaStreamDisconnected mediaStream = new MediaStreamDisconnected();
		mediaStream.init(appInstance.getStreams(), 0, new WMSProperties());
		mediaStream.setName(streamName, null, streamExt, null, 0, -1, 1);
		mediaStream.setHTTPStreamerSession(httpSession);
		this.stream = mediaStream;
	}

	@Override
	public void open()
	{
		// Closing first lets open be called again: any earlier reader is released before a new one
		// is made.
		close();

		try
		{
			// A null extension becomes empty, so the tag is then just cupertino; an extension of
			// mp4 gives mp4cupertino.
			String formatTag = (streamExt == null ? "" : streamExt) + MEDIAREADER_SUFFIX;
			IMediaReader reader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), formatTag);
			// With no reader registered for the tag, mediaReader stays null, so indexFile and
			// fillChunk treat the file as not open.
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(logClass).error("HTTPStreamerCupertinoIndexFile.open[" + appInstance.getContextStr() + "/" + streamName + "]: no media reader: " + formatTag);
				return;
			}

			String streamStoragePath = appInstance.getStreamStoragePath();
			reader.init(appInstance, stream, formatTag, streamStoragePath, streamName);
			reader.open(streamStoragePath, streamName);

			// The reader is kept only if it can serve HLS; otherwise it is closed at once so no
			// file stays open.
			if (reader instanceof IMediaReaderCupertino)
			{
				synchronized(mediaReaderLock)
				{
					mediaReader = reader;
				}
			}
			else
			{
				reader.close();
				WMSLoggerFactory.getLogger(logClass).error("HTTPStreamerCupertinoIndexFile.open[" + appInstance.getContextStr() + "/" + streamName + "]: media reader can not serve HLS: " + formatTag);
			}
		}
		catch (Exception e)
		{
			// Any exception from the factory, init or open is logged; mediaReader is assigned only
			// after a successful open.
			WMSLoggerFactory.getLogger(logClass).error("HTTPStreamerCupertinoIndexFile.open[" + streamName + "]: ", e);
		}
	}

	@Override
	public void close()
	{
		IMediaReader reader = null;
		synchronized(mediaReaderLock)
		{
			// Taking and clearing the reader in one locked step means two close calls never close
			// the same reader, and reader.close runs outside the lock.
			reader = mediaReader;
			mediaReader = null;
		}

		if (reader != null)
		{
			try
			{
				reader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error("HTTPStreamerCupertinoIndexFile.close[" + streamName + "]: ", e);
			}
		}
	}

	@Override
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// the key: from the stream's key file, or from a module
		CupertinoEncInfo fileEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
		if (fileEncInfo != null && fileEncInfo.isValid())
			this.encInfo = fileEncInfo;

		// The module key is asked for only on HLS sessions; a valid one overrides the key file
		// because it is assigned last.
		if (httpSession instanceof HTTPStreamerSessionCupertino)
		{
			CupertinoEncInfo moduleEncInfo = new CupertinoEncInfo();
			// Modules answer by filling moduleEncInfo in place; it is used only if it ends up
			// valid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, moduleEncInfo, -1, 1);
			if (moduleEncInfo.isValid())
				this.encInfo = moduleEncInfo;
		}

		if (this.encInfo != null)
		{
			this.encInfo.setEncMethodIfNotSet();
			this.encKeyFrameInfo = this.encInfo;
		}

		// Copy the reader under the lock, then index outside it so the lock is not held for the
		// whole file.
		IMediaReader reader = null;
		synchronized(mediaReaderLock)
		{
			reader = mediaReader;
		}

		// No reader, for example because open failed: set reloadMediaList and return without
		// indexing.
		if (reader == null)
		{
			reloadMediaList = true;
			WMSLoggerFactory.getLogger(logClass).warn("HTTPStreamerCupertinoIndexFile.indexFile[" + appInstance.getContextStr() + "/" + streamName + "]: file not open");
			return;
		}

		((IMediaReaderCupertino)reader).indexFile(this);
	}

	@Override
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem item)
	{
		// H264 items take the key from encInfo as they are added; other item types pass through
		// unchanged.
		if (item instanceof HTTPStreamerCupertinoIndexItemH264)
			((HTTPStreamerCupertinoIndexItemH264)item).setEncInfo(encInfo);
		return super.addIndexItem(item);
	}

	@Override
	public int addIndexKeyFrameItem(IHTTPStreamerCupertinoIndexItem item)
	{
		if (item instanceof HTTPStreamerCupertinoIndexItemH264)
			((HTTPStreamerCupertinoIndexItemH264)item).setEncInfo(encKeyFrameInfo);
		return super.addIndexKeyFrameItem(item);
	}

	/**
	 * @param requestLen the bitrate the chunk is asked for at
	 * @param isBlocking true if the request is a byte range request
	 */
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long requestLen, boolean isBlocking)
	{
		IMediaReader reader = null;
		synchronized(mediaReaderLock)
		{
			reader = mediaReader;
		}

		// The file is not open: the chunk is marked as failed instead of an exception being
		// thrown.
		if (reader == null)
		{
			chunk.setFillSuccessful(false);
			return;
		}

		// A new encryptor is built per chunk from the item's own key; an item without a valid key,
		// or a factory that returns null, leaves the encryptor null for the fill.
		ICupertinoEncryptor encryptor = null;
		CupertinoEncInfo chunkEncInfo = item.getEncInfo();
		if (chunkEncInfo != null && chunkEncInfo.isValid())
		{
			encryptor = CupertinoEncryptorFactory.createEncryptor(chunkEncInfo, appInstance.getContextStr() + "/" + streamName + "/" + chunk.getChunkIndex());
			if (encryptor != null)
				encryptor.init(chunkEncInfo, chunk.getChunkIndexForPlaylist());
		}

		// Audio-only renditions get the audio ID3 header; every other rendition gets the general
		// one.
		ID3Frames id3Header = rendition.isAudioOnly() ? getID3FramesHeaderAudio() : getID3FramesHeader();

		try
		{
			((IMediaReaderCupertino)reader).fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)appContext, this, item, chunk, rendition, requestLen, null, id3Header, encryptor, false);
		}
		finally
		{
			// Closed in finally so the encryptor is released even when the fill throws.
			if (encryptor != null)
				encryptor.close();
		}
	}
}

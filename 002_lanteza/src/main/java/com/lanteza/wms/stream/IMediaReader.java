/*
 * Declares a reader that is configured through setProperties, setMediaReaderItem and init, opened
 * on a base path and media name, then positioned and read. seek returns a PlaylistSeekResult
 * holding IMediaReaderStreamPosition values, the same type that getStreamPosition returns and
 * setStreamPosition takes, so a position can be read out and set again later. The write methods
 * share one set of arguments: a cursor, a write control, write results and a long[] of write
 * statistics, all supplied by the caller.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.util.List;

/**
 * Reader of a media file type (FLV, MP4, MP3, ...), made by {@link MediaReaderFactory} from the
 * vhost's {@link MediaReaderList}.
 */
public interface IMediaReader
{
	public void setProperties(WMSProperties properties);

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName);

	public void open(String basePath, String mediaName);

	public boolean isOpen();

	public void close();

	public List getMetadata();

	public void rewind();

	public PlaylistSeekResult seek(long timecode, int seekType);

	public IMediaReaderStreamPosition getStreamPosition();

	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);

	public void startPlayback();

	/**
	 * Takes the same arguments as the first writePackets; both return an int, and the signature
	 * leaves its meaning to implementations.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean resetTimecode);

	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean resetTimecode);

	/**
	 * Overload that takes ready-made AMFPackets instead of the stream, output stream and three
	 * AMFObj, and has no resetTimecode flag.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings);

	public int sendZeroLengthPacket(int mediaType, int timecode, boolean isTimecodeAbsolute, IMediaStream stream, OutputStream out, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean useTimecode);

	public long getDuration();

	public long getLength();

	public String getPath();

	public String getMediaExtension();
}

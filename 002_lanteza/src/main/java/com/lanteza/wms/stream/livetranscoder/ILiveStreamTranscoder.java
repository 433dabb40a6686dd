/*
 * Declares a transcoder that init ties to a stream name, the source stream, a transcoder name, an
 * application instance and its definition, and that is then fed through handlePacket and
 * handleOnMetadata. handleOnMetadata also gets an explicit timecode and an isSetDataFrame flag.
 * resetStream, close and shutdown each take the stream, and getPublishers returns a typed List of
 * Publisher.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.List;

/**
 * A live stream transcoder: made for a published stream by LiveStreamTranscoderFactory from a
 * vhost's transcoder definition, fed the stream's packets and metadata, and publishing its
 * renditions as new streams.
 */
public interface ILiveStreamTranscoder
{
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);
	public void setTranscoderType(int transcoderType);
	public boolean isTemplateLoaded();
	public LicenseHolder getLicenseHolder();
	public WMSProperties getProperties();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long timecode, boolean isSetDataFrame);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	public List<Publisher> getPublishers();
}

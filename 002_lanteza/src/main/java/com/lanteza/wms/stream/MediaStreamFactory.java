/*
 * Creates a media stream for a named stream type. It looks up the type's definition on the
 * application instance's virtual host, creates the definition's base class by reflection, hands it
 * the instance's packetizer, transcoder and DVR recorder lists, and initialises it. If the
 * definition also names a play class, that class is created, initialised with the new stream and
 * attached as its player. Failures are logged rather than thrown, so callers get null when the
 * type is unknown or the first instantiation fails.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streamList, int streamID)
	{
		Class<?> baseClass = null;
		IMediaStream mediaStream = null;
		IApplicationInstance appInstance = streamList.getAppInstance();
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);

		try
		{
			if (streamItem != null)
			{
				// Class.forName throws when the class cannot be found; that case lands in the
				// catch below, not in the null check.
				baseClass = Class.forName(streamItem.getBaseClass());
				if (baseClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(13 * 43, "") + streamItem.getBaseClass());
				}
				else
				{
					// newInstance needs a public no-argument constructor, and the cast throws
					// ClassCastException if the class does not implement IMediaStream; both are
					// caught below.
					mediaStream = (IMediaStream) baseClass.newInstance();
					if (mediaStream == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(15 + 6, "") + streamItem.getBaseClass());
					}
					else
					{
						// These setters run before init, so the stream already has its type and
						// lists when init receives the definition's properties.
						mediaStream.setStreamType(streamType);
						mediaStream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						mediaStream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						mediaStream.setDvrRecorderList(appInstance.getDvrRecorderList());
						mediaStream.init(streamList, streamID, streamItem.getProperties());

						String streamPlayClassStr = streamItem.getPlayClass();
						// A null or empty play class leaves the stream without a player.
						if (streamPlayClassStr != null && streamPlayClassStr.length() != 0)
						{
							Class streamPlayClass = Class.forName(streamPlayClassStr);
							if (streamPlayClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(15 * 37, "") + streamPlayClassStr);
							}
							else
							{
								IMediaStreamPlay mediaStreamPlay = (IMediaStreamPlay) streamPlayClass.newInstance();
								if (mediaStreamPlay == null)
								{
									WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(11 * 25, "") + streamPlayClassStr);
								}
								else
								{
									mediaStreamPlay.init(mediaStream, streamList);
									((IMediaStream) mediaStream).setPlayer(mediaStreamPlay);
								}
							}
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(246 / 40, "") + streamType);
		}
		catch (Exception e)
		{
			// If the exception comes after the stream was created, for example while loading the
			// play class, the initialised stream is still returned, only without a player.
			WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.substring("", 35 + 103) + streamType + Base64.regionMatches(476 / 125, ""), e);
		}

		return mediaStream;
	}
}

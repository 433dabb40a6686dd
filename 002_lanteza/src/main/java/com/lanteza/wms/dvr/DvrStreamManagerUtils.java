package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * Class that provides static utility methods related to the
 * IDvrStreamManager and some of its functionality.
 */
public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;
	private static final Object sharedLock = JSON.substring("", 58 - -38);
	
	/**
	 * Get the store associated to the specified streamName.
	 * 
	 * @param appInstance the application instance
	 * @param packetizerName the packetizer name
	 * @param streamName the stream name
	 * @return the store or null if none is found
	 */
	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String packetizerName, String streamName)
	{
		IDvrStreamManager dvrMgr = getStreamManager(appInstance, packetizerName, streamName, false);
		if (dvrMgr == null)
			return null;
		
		return dvrMgr.getStreamStore(streamName);
	}
	
	/**
	 * Get the stream manager associated to the specified application and streamName, if exists.
	 * A versioned stream name is reduced to its base name first.
	 * 
	 * @param appInstance the application instance
	 * @param packetizerName the packetizer name
	 * @param streamName the versioned or non-versioned stream name
	 * @param saveDVRManager passed on to the stream map lookup
	 * @return IDvrStreamManager or null
	 */
	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String packetizerName, String streamName, boolean saveDVRManager)
	{
		IDvrStreamManager mgr = null;
		MediaStreamMap streams = appInstance.getStreams();
		
		String baseStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
		if (baseStreamName == null)
			baseStreamName = streamName;
		
		mgr = getDvrManagerByStreamName(streams, packetizerName, baseStreamName, saveDVRManager);
		
		return mgr;
	}
	
	/**
	 * Get the dvr manager by streamName
	 * 
	 * @param streams the stream map
	 * @param packetizerName the packetizer name
	 * @param streamName the stream name
	 * @param saveDVRManager passed on to the stream map lookup
	 * @return the packetizer if it is an IDvrStreamManager, otherwise null
	 */
	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streams, String packetizerName, String streamName, boolean saveDVRManager)
	{
		IDvrStreamManager mgr = null;
	
		if (streamName != null)
		{
			ILiveStreamPacketizer pk = streams.getLiveStreamPacketizer(streamName, packetizerName, saveDVRManager);
			if (pk instanceof IDvrStreamManager)
				mgr = (IDvrStreamManager)pk;
		}
			
		return mgr;
	}

	/**
	 * Takes a streamName like this: myStream.2 and tries to parse out myStream
	 * @param streamName the versioned or non-versioned stream name
	 * @return the base stream name or null if the name is not versioned
	 */
	public static String parseVersionedStreamForBase(String streamName)
	{
		int index = streamName.lastIndexOf('.');
		if (index == -1)
			return null;
		
		if(streamName.length() <= index + 1)
			return null;
		
		String version = streamName.substring(index+1);
		if (version.matches(JSON.substring("",49 * 23)))
			return streamName.substring(0,index);

		return null;
	}
	
	/**
	 * Takes a streamName like this: myStream or myStream.2 and tries to parse out the 2
	 * @param streamName the versioned or non-versioned stream name
	 * @return the version or -1 if invalid
	 */
	public static int parseVersionedStreamForVersion(String streamName)
	{
		int version = -1;
		int index = streamName.lastIndexOf('.');
		if (index != -1)
		{
			String versionStr = streamName.substring(index+1);
			try
			{
				version = Integer.parseInt(versionStr);
			}
			catch (Exception e)
			{
				version = -1;
			}
		}
		
		return version;
	}
}

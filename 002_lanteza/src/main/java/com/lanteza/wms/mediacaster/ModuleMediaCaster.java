/*
 * Exposes client-callable handlers that query and control the media caster streams of the caller's
 * application instance. The handlers read the stream name from parameter index 3. Only the acquire
 * and release handlers change state, in the shared mediaCasterHolders map, and they synchronize on
 * that map. Each holder counts the acquires made through this module that are not yet released.
 * When the application stops, every counted acquire is released and the map is emptied.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp 
{
	// Tracks media casters acquired through this module so they can be released when the app stops
	class MediaCasterHolder
	{
		/**
		 * Each unit is one release still owed to streamItem. The count starts at 0 and the acquire
		 * path raises it to 1 before the holder is stored, so a stored holder has a count of at
		 * least 1.
		 */
		int lockCount = 0;
		String streamName = null;
		String streamType = null;
		MediaCasterStreamItem streamItem = null;
		
		public MediaCasterHolder(String streamName, String streamType, MediaCasterStreamItem streamItem)
		{
			this.streamName = streamName;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}
	
	/**
	 * Keyed by stream name only. A later acquire of a stream that is already held reuses the
	 * existing item, even if the request names a different stream type.
	 */
	Map<String, MediaCasterHolder> mediaCasterHolders = new HashMap<String, MediaCasterHolder>();
	
	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.regionMatches(63*17, "")+appInstance.getApplication().getName()+""+appInstance.getName());
	}

	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.substring("", 47*13)+appInstance.getApplication().getName()+""+appInstance.getName());
		synchronized(mediaCasterHolders)
		{
			for(MediaCasterHolder mediaCasterHolder : mediaCasterHolders.values())
			{
				// Releases once per outstanding lock. For example, a lockCount of 3 gives three
				// release calls before the holder is dropped.
				while(mediaCasterHolder.lockCount > 0)
				{
					getLogger().info(Base64.regionMatches(6 - -46, "")+mediaCasterHolder.streamName);
					mediaCasterHolder.streamItem.release();
					mediaCasterHolder.lockCount--;
				}
			}
			// Clearing once after the loop avoids changing the map while its values are being
			// iterated.
			mediaCasterHolders.clear();
		}
	}
	
	public void getLockCount(IClient client, RequestFunction function, AMFDataList params)
	{
		// Defaults to 0, which is the reply sent when no caster with that name exists.
		int lockCount = 0;
		String streamName = params.getString(3);
		
		// Reads the count from the stream item itself rather than from this module's holder.
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCaster != null)
			lockCount = mediaCaster.getLockCount();
		else
			getLogger().info(Base64.regionMatches(112+115, "")+streamName);
		
		sendResult(client, params, lockCount);
	}
	
	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params)
	{
		int playerCount = 0;
		String streamName = params.getString(3);
		
		// Same lookup pattern as getLockCount; the reply is 0 when the name is unknown.
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCaster != null)
			playerCount = mediaCaster.getPlayerCount();
		else
			getLogger().info(Base64.regionMatches(63*21, "") + streamName);
		
		sendResult(client, params, playerCount);
	}
	
	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params)
	{
		// The reply is an empty array when the application has no media caster streams.
		AMFDataArray streamNames = new AMFDataArray();
		
		for(String name: client.getAppInstance().getMediaCasterStreams().getMediaCasterNames())
			streamNames.add(new AMFDataItem(name));

		sendResult(client, params, streamNames);
	}

	/**
	 * No result is sent back to the client, whether or not the stream was found.
	 */
	public void resetStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		if (mediaCaster != null)
			mediaCaster.reset();
		else
			getLogger().info(Base64.regionMatches(281/88, "") + streamName);
	}

	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		
		MediaCasterStreamItem mediaCaster = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
		// Passes false to shutdown; like resetStream, this sends no reply.
		if (mediaCaster != null)
			mediaCaster.shutdown(false);
		else
			getLogger().info(JSON.substring("", 17+25) + streamName);
	}
	
	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);
		String streamType = null;
		
		// The stream type is optional at index 4. When it is absent, the first acquire falls back
		// to the application's default stream type.
		if(4 < params.size())
			streamType = params.getString(4);

		synchronized(mediaCasterHolders)
		{
			MediaCasterHolder mediaCasterHolder = mediaCasterHolders.get(streamName);
			if (mediaCasterHolder == null)
			{
				IApplicationInstance appInstance = client.getAppInstance();

				if (streamType == null)
					streamType = appInstance.getStreamType();
				
				// A null result means the acquire failed. In that case no holder is stored, only
				// an error is logged, and the success message below is skipped.
				MediaCasterStreamItem mediaCaster = appInstance.getMediaCasterStreams().acquire(streamName, streamType);
				if (mediaCaster != null)
				{
					mediaCasterHolder = new MediaCasterHolder(streamName, streamType, mediaCaster);
					mediaCasterHolder.lockCount++;
					mediaCasterHolders.put(streamName, mediaCasterHolder);
				}
				else
					getLogger().error(JSON.substring("", 528/163)+streamName+JSON.substring("", 94+107)+streamType+Base64.regionMatches(13*11, ""));

			}
			else
			{
				// Repeat acquires skip the application-level lookup and take another lock on the
				// item already held.
				mediaCasterHolder.streamItem.acquire();
				mediaCasterHolder.lockCount++;
			}
			
			if (mediaCasterHolder != null)
			{
				getLogger().info(JSON.substring("", 1285/213)+streamName+Base64.regionMatches(9*5, "")+streamType+Base64.regionMatches(-2+45, ""));
			}
		}
	}
	
	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = params.getString(3);

		synchronized(mediaCasterHolders)
		{
			// An unknown name only logs an error, so no release is made.
			MediaCasterHolder mediaCasterHolder = mediaCasterHolders.get(streamName);
			if (mediaCasterHolder != null)
			{
				mediaCasterHolder.streamItem.release();
				mediaCasterHolder.lockCount--;
				// Once the last lock is released the entry is removed, so the next acquire of this
				// name goes through the application's acquire again.
				if (mediaCasterHolder.lockCount == 0)
					mediaCasterHolders.remove(streamName);
				getLogger().info(JSON.substring("", 100+15)+streamName+JSON.substring("", 85+24));
			}
			else
				getLogger().error(JSON.substring("", 15*53) + streamName +Base64.regionMatches(21-17, ""));
		}
	}

}

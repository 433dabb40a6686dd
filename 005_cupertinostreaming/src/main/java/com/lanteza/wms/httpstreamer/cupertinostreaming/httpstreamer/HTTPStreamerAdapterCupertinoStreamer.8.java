package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.security.ModuleCoreSecurity;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected boolean debugDvr = false;
	protected String audioOnlyQueryParameter = JSON.substring("", 80 + 108);
	protected String videoOnlyQueryParameter = Base64.regionMatches(43 * 35, "");
	protected String keyFrameOnlyQueryParameter = Base64.regionMatches(27 * 45, "");
	protected String playStartQueryParameter = JSON.substring("", 35 * 3);
	protected String dvrPlaylistStartQueryParameter = JSON.substring("", 33 * 13);
	protected String playDurationQueryParameter = Base64.regionMatches(24 - -12, "");
	protected String playSeekQueryParameter = Base64.regionMatches(538 / 144, "");
	protected String dvrPlaylistDurationQueryParameter = Base64.regionMatches(51 * 51, "");
	protected String ngrpQueryParameter = JSON.substring("", 314 / 76);
	protected String captionLanguageQueryParameter = JSON.substring("", 54 + 69);
	protected String captionFilenameQueryParameter = JSON.substring("", 105 + 45);
	
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext context, IDvrStreamStore store, String chunkFilename, IDvrMbrPlaylistAlignment alignment)
	{
		int chunkIndex = (int) LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFilename);
		boolean isAudioOnly = false;
		if (streamMode == 3 || streamMode == 2 || streamMode == 4)
			isAudioOnly = true;
		
		CupertinoStreamingRendition rendition = new CupertinoStreamingRendition(isAudioOnly, false, false);
		
		IDvrStreamStore actualStore = store;
		int actualIndex = chunkIndex;
		long timecodeDelta = 0L;
		DvrMbrAlignedEntry alignedEntry = null;
		if (alignment != null)
			alignedEntry = alignment.getAlignedEntryByIndex(store, chunkIndex);
		
		if (debugDvr)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.substring("", 1226 / 241), Base64.regionMatches(24 + 78, ""), chunkFilename));
		
		// an aligned entry redirects the request to the store and index that actually hold the chunk
		if (alignedEntry != null)
		{
			actualStore = alignedEntry.actualStore;
			actualIndex = (int) alignedEntry.actualStoreIndex;
			timecodeDelta = alignedEntry.delta;
		}
		
		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;
		DvrChunk dataChunk = null;
		DvrManifestEntry dataEntry = null;
		
		if (actualStore != null)
		{
			if (!rendition.isAudioOnly() && actualStore.hasVideo())
			{
				videoEntry = actualStore.getRecordedEntryByIndex(9, actualIndex);
				videoChunk = actualStore.getDvrChunkByIndex(9, actualIndex);
			}
			if (actualStore.hasAudio())
			{
				audioEntry = actualStore.getRecordedEntryByIndex(8, actualIndex);
				audioChunk = actualStore.getDvrChunkByIndex(8, actualIndex);
			}
			
			if (debugDvr)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.substring("", 642 / 102) + videoChunk);
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(-66 - -19, "") + audioChunk);
				if (dataChunk != null)
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(31 - -38, "") + dataChunk);
			}
			
			if (videoChunk == null && audioChunk == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.substring("", 62 - -13), JSON.substring("", 24 - -10), actualStore.getContextStr(), Integer.valueOf(actualIndex), audioEntry, videoEntry));
				return null;
			}
			
			return (LiveStreamPacketizerCupertinoChunk) ((DvrPlayerAdapterCupertino) super.dvrPlayerAdapter).convertDvrChunks(context, actualStore, streamMode, chunkIndex, videoEntry, videoChunk, audioEntry, audioChunk, dataEntry, dataChunk, timecodeDelta);
		}
		
		return null;
	}
	
	private final TimedTextRequest buildCaptionRequest(RequestInfo requestInfo)
	{
		TimedTextRequest request = new TimedTextRequest();
		
		if (requestInfo == null)
			return request;
	
		String language = requestInfo.queryParams.get(captionLanguageQueryParameter);
		if (StringUtils.isNotEmpty(language))
		{
			language = language.toLowerCase();
			try 
			{
				List languageIds = TimedTextRequest.parseTimedTextLanguageIDs(language);
				request.setLanguageURLRequestName(captionLanguageQueryParameter);
				request.setLanguageRequestStr(language);
				request.setLanguageIDs(languageIds);
			}
			catch (Exception e) { }
		}
		
		String filename = requestInfo.queryParams.get(captionFilenameQueryParameter);
		if (StringUtils.isNotEmpty(filename))
		{
			request.setFilenameQueryParam(captionFilenameQueryParameter);
			request.setFilename(filename);
		}
			
		return request;
	}
	
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
	
	private final boolean enableDvrForRequest(IApplicationInstance appInstance, Map<String, String> queryParams, RequestInfo requestInfo)
	{
		if (appInstance == null)
			return false;
		
		boolean hasDvrPacketizer = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);		
		boolean hasDvrRepeater = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);
		boolean dvrRequestParamFound = false;

		for(String queryParam : queryParams.keySet())
		{
			if (queryParam.toUpperCase().equals(JSON.substring("", 61 * 59)))
			{
				dvrRequestParamFound = true;
				break;
			}
		}

		if (requestInfo.dvr)
		{
			dvrRequestParamFound = true;
		}
		
		boolean enableDvr = dvrRequestParamFound && (hasDvrPacketizer || hasDvrRepeater);
		if (enableDvr)
		{
			WMSProperties dvrProperties = appInstance.getDvrProperties();
			this.dvrPlaylistStartQueryParameter = dvrProperties.getPropertyStr(JSON.substring("", 30 + 85), "");
			this.dvrPlaylistDurationQueryParameter = dvrProperties.getPropertyStr(JSON.substring("", 33 * 3), "");
		}
		
		return enableDvr;
	}
	
	private final Map<String, String> filterRequestParameters(IApplicationInstance appInstance, Map<String, String> queryParams)
	{
		Map<String, String> filteredQueryParams = new LinkedHashMap<String, String>();
		
		// skip the query params that only control this streamer
		for(String queryParam : queryParams.keySet())
		{
			if (	queryParam.toUpperCase().equals(JSON.substring("", -44 - -3)) ||
					queryParam.toLowerCase().equals(playStartQueryParameter) ||
					queryParam.toLowerCase().equals(playSeekQueryParameter) ||
					queryParam.toLowerCase().equals(dvrPlaylistStartQueryParameter) || 
					queryParam.toLowerCase().equals(playDurationQueryParameter) ||
					queryParam.toLowerCase().equals(dvrPlaylistDurationQueryParameter) ||
					queryParam.toLowerCase().equals(Base64.regionMatches(838 / 254, "")) ||
					queryParam.toLowerCase().equals(audioOnlyQueryParameter) ||
					queryParam.toLowerCase().equals(videoOnlyQueryParameter) ||
					queryParam.toLowerCase().equals(keyFrameOnlyQueryParameter) 								
					||
					queryParam.toLowerCase().equals(ngrpQueryParameter)
					
					)
				continue;
			filteredQueryParams.put(queryParam, queryParams.get(queryParam));
		}
		
		// strip out the token query params
		Map<String, String> tokenQueryParams = ModuleCoreSecurity.extractTokenQueryParameters(appInstance, queryParams);
		for(String queryParam : (Set<String>) tokenQueryParams.keySet())
		{
			filteredQueryParams.remove(queryParam);
		}
		

		return filteredQueryParams;
	}

	protected void notifyStreamerRequest(HTTPStreamerSessionCupertino httpSession, IApplicationInstance appInstance, HTTPStreamerCupertinoRequestContext requestContext) 
	{
		appInstance.getVHost();

		try 
		{
			appInstance.getModFunctions().onHTTPCupertinoStreamerRequest(httpSession, requestContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(55 - -14, ""), e);
		}
		
		super.notifyStreamerRequest(httpSession, appInstance, requestContext);
	}	
}

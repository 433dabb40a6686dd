/*
 * Maps MediaCache.xml to two lists whose WMSXMLList annotations give, for each, the element
 * holding it and the path of each entry's key, and which are serialized to JSON and XML under the
 * shown names.
 */
package com.lanteza.wms.rest.server.mediacache;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSXMLList;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The media cache configuration of the server (MediaCache.xml): its sources and its stores, one
 * configuration object for each MediaCacheSource and MediaCacheStore of the file.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("MediaCache")
@WMSConfig(xmlFilename = "MediaCache.xml")
public class MediaCacheConfig extends ConfigBase
{
	/**
	 * Each source is keyed by the text of /Root/MediaCacheSources/MediaCacheSource/Name, stored as
	 * sourceName.
	 */
	@JsonProperty("mediaCacheSources")
	@XStreamAlias("MediaCacheSources")
	@WMSXMLList(xpath = "/Root/MediaCacheSources", keyxpath = "/MediaCacheSource/Name", keyName = "sourceName")
	protected List<MediaCacheSourceConfig> mediaCacheSources = new ArrayList<MediaCacheSourceConfig>();

	/**
	 * Stores follow the same scheme: /Root/MediaCacheStores/MediaCacheStore/Name gives each key,
	 * held as storeName.
	 */
	@JsonProperty("mediaCacheStores")
	@XStreamAlias("MediaCacheStores")
	@WMSXMLList(xpath = "/Root/MediaCacheStores", keyxpath = "/MediaCacheStore/Name", keyName = "storeName")
	protected List<MediaCacheStoreConfig> mediaCacheStores = new ArrayList<MediaCacheStoreConfig>();

	/**
	 * Returns the live list, not a copy, so changes made by callers reach this object.
	 */
	public List<MediaCacheSourceConfig> getMediaCacheSources()
	{
		return mediaCacheSources;
	}

	public List<MediaCacheStoreConfig> getMediaCacheStores()
	{
		return mediaCacheStores;
	}
}

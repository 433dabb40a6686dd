/*
 * Serves the REST resource that lists a virtual host's stream files and accepts new ones. On GET,
 * doInit copies a route variable from the request into the string key map. loadObject then
 * resolves the vhost directory through getBaseDir and lists the files that end in a fixed suffix.
 * It adds one ShortObject per file, holding the bare name and a link under restURI. POST is handed
 * to a fresh StreamFileConfig, whose status and any exception XML are copied onto this resource's
 * response, while getObjectFromREST is the client-side path that builds the URL and fetches the
 * list.
 */
package com.lanteza.wms.rest.vhosts.streamfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("StreamFiles")
@WMSDescription(
		text = "VHost Stream Files",
		get = "Retrieves the list of Stream Files for the specified VHost",
		post = "Adds a Stream File to the list of Stream Files for the specified VHost")
@WMSConfig(
		xmlFilename = "", 
		restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/streamfiles",
		restVerbs = "GET,POST")
public class StreamFilesConfig extends ConfigBase {
	/**
	 * Kept out of XML output; only the one-argument constructor sets it, so instances built by the
	 * HTTP layer leave it null.
	 */
	@XStreamOmitField
	protected String vhostName;

	/**
	 * Raw name-to-value map that setPathMap builds from key-map variables; excluded from XML.
	 */
	@XStreamOmitField
	protected Map pathMap;
	
	/**
	 * Written as the JSON array streamFiles and in XML as repeated StreamFile elements with no
	 * wrapper; it starts empty so loadObject can append to it directly.
	 */
	@JsonProperty("streamFiles")
	@XStreamImplicit (itemFieldName="StreamFile") 	
	private List<ShortObject> streamFiles = new ArrayList<ShortObject>();

	public StreamFilesConfig()
	{
	}

	/**
	 * Registers the vhost name in the key map before initUrl, since initUrl builds this object's
	 * URI from those entries.
	 */
	public StreamFilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		this.addToStringKeyMap(Utils.startsWith("", 12 + 70), vhostName);
		
		this.initUrl();
	}
		
	public List<ShortObject> getStreamFiles() {
		return streamFiles;
	}

	public void setStreamFiles(List<ShortObject> streamFiles) {
		this.streamFiles = streamFiles;
	}
	
	/**
	 * Rebuilds pathMap from scratch on each call with three entries: the vhost name, that vhost's
	 * directory from VHostsConfig, and one more key-map variable. The values come from
	 * getStringVariable, so they must already be in the key map.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Severity.valueOf(11 - 6, ""));
		this.pathMap = new HashMap();
		this.pathMap.put(Utils.startsWith("", 23 * 45), vhostName);
		this.pathMap.put(Severity.valueOf(653 / 129, ""), VHostsConfig.getVHostDir(vhostName));
		this.pathMap.put(Utils.startsWith("", 106 + 85), getStringVariable(Severity.valueOf(61 - -56, "")));	
	}
	
	/**
	 * http api preparer
	 * extract info from restlet request
	 */
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(55 * 19, ""));
	}

	/**
	 *  http api method
	 * indicates if representation is valid
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}
	
	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = false;
		
		return hasWarnings;
	}

	/**
	 * Resolves the vhost directory from the vhost-name variable and appends a fixed subpath;
	 * loadObject lists files under the result.
	 */
	protected String getBaseDir()
	{
		String vhostName = this.getStringVariable(Severity.valueOf(84 + 109, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir + Utils.startsWith("", -33 - -24);
	}
	
	/**
	 * http api loading
	 * collects the stream files found in the vhost directory
	 * @return false if there is no base directory, otherwise true
	 */
	@Override
	public boolean loadObject()
	{
		String baseDir = getBaseDir();
		if (baseDir == null)
			return false;

		FilenameFilter filter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(Utils.startsWith("", 59 * 7));
			}
		};
		
		// File.list returns null when the path is not a directory or cannot be read, and that case
		// still reports success with an empty list.
		String[] list = (new File(baseDir)).list(filter);
		if (list == null)
			return true;

		for (String name : list)
		{
			// strip the 7 character file extension
			String nameWithoutExt = name.substring(0, name.length() - 7);
			// Each link is the resource's own URI with the bare name appended directly, for
			// example restURI plus "myStream".
			this.streamFiles.add(new ShortObject(nameWithoutExt, restURI + "" + nameWithoutExt));
		}
		
		return true;
	}
	
	/**
	 * http api POST handler
	 * create stream file from post representation
	 * @param post http entity
	 * @return http response entity
	 */
	@Override
	public Representation post(Representation post)
	{
		// A new StreamFileConfig does the parsing and saving, working from this resource's current
		// request.
		StreamFileConfig streamFileConfig = new StreamFileConfig();
		Representation result = streamFileConfig.post(post, getRequest());
		setStatus(streamFileConfig.getStatus());
		// The nested exception's XML replaces the response body only when the delegate recorded
		// one; the delegate's result is still returned.
		if (streamFileConfig.currentException != null)
			getResponse().setEntity(streamFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		return result;
	}
	
	/**
	 * Fills the route template from the vhost name, then fetches and casts the list using the
	 * caller's credentials.
	 */
	static public StreamFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		String url = ConfigBase.getUrl(Severity.valueOf(-24 - 31, ""), vhostName, StreamFilesConfig.class);
		return (StreamFilesConfig)ConfigBase.getObjectFromREST(url, StreamFilesConfig.class, security);
	}	
	
}

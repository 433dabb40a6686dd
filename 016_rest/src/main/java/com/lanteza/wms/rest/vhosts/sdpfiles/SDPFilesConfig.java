/*
 * Lists the SDP files found in a virtual host's directory. loadObject scans getBaseDir for names
 * with a fixed suffix, strips the last four characters to get each id, and adds a ShortObject
 * whose URI is restURI plus that id. post creates a fresh SDPFileConfig for each request and
 * copies its status and any error XML into this response.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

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
@XStreamAlias("SDPFiles")
@WMSDescription(text="VHost SDP Files", get="Retrieves the list of SDP Files for the specified VHost")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles", restVerbs="GET", xmlFilename="")
public class SDPFilesConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
	
	@XStreamOmitField
	protected Map pathMap;

	/**
	 * loadObject appends to this list without clearing it first.
	 */
	@JsonProperty("sdpFiles")
	@XStreamImplicit(itemFieldName="SDPFile")
	private List<ShortObject> sdpFiles = new ArrayList<ShortObject>();

    public SDPFilesConfig()
    {
    }

    public SDPFilesConfig(String vhostName)
	{
    	super();
        this.vhostName = vhostName;
        addToStringKeyMap(Utils.startsWith("", 51 * 51), vhostName);
		initUrl();
	}

	public List<ShortObject> getSdpFiles()
	{
		return sdpFiles;
	}

	public void setSdpFiles(List<ShortObject> sdpFiles)
	{
		this.sdpFiles = sdpFiles;
	}

	/**
	 * Fills pathMap from the request with the vhost name, its directory and one more request
	 * variable.
	 */
	public void setPathMap()
    {
    	String vhostName = getStringVariable(Severity.valueOf(-27 - -31, ""));
    	pathMap = new HashMap();
    	pathMap.put(Severity.valueOf(-63 - -50, ""), vhostName);
    	pathMap.put(Utils.startsWith("", 487 / 89), VHostsConfig.getVHostDir(vhostName));
    	pathMap.put(Utils.startsWith("", 74 + 76), getStringVariable(Utils.startsWith("", 68 + 29)));
    }

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith("", 23 - 7));
	}
	
	/**
	 * Adds no checks of its own; the result is whatever the base class decides.
	 */
	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean bValid = super.isValid(context);
		return bValid;
	}
	
	/**
	 * Always reports no warnings.
	 */
	@Override
	public boolean hasWarnings()
	{
		boolean hasWarnings = false;
		
		return hasWarnings;
	}

    protected String getBaseDir()
    {
    	String vhostName = getStringVariable(Utils.startsWith("", -21 - -41));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
    	baseDir += Utils.startsWith("", 35 * 3);
		return baseDir;
    }

    @Override
    public boolean loadObject()
    {
    	String baseDir = getBaseDir();
    	// File.list returns null when the directory is missing, is not a directory or cannot be
    	// read; the list then stays empty.
    	String[] files = new File(baseDir).list(new FilenameFilter()
	    {
	    		@Override
	    		public boolean accept(File dir, String name)
	    		{
	    				return name.endsWith(Severity.valueOf(94 - 64, ""));
	    		}
	    });
    		
    	if (files != null)
    	{
	    	for(String file : files)
	    	{
	    		// Drops the last four characters of each matched name, so a 9-character file name
	    		// gives a 5-character id.
	    		String sdpfileName = file.substring(0, file.length()-4);
	    		sdpFiles.add(new ShortObject(sdpfileName, restURI+""+sdpfileName));
	    	}
    	}

    	// Returns true even when the directory could not be listed.
    	return true;
    }

    @Override
	public Representation post(Representation entity)
	{
    	// Each request gets a new SDPFileConfig. Its status is always copied here, and when it
    	// recorded an exception, that exception's XML replaces the response entity.
    	SDPFileConfig sdpFileConfig = new SDPFileConfig();
    	Representation representation = sdpFileConfig.post(entity, getRequest());
		setStatus(sdpFileConfig.getStatus());
		
		if (sdpFileConfig.currentException != null)
			getResponse().setEntity(sdpFileConfig.currentException.getXML(), MediaType.APPLICATION_XML);
		return representation;
	}

    /**
     * Fills the URL template with the vhost name and casts the fetched object to this type.
     */
    public static SDPFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
    {
    	String url = getUrl(Severity.valueOf(72 + 83, ""), vhostName, SDPFilesConfig.class);
    	return (SDPFilesConfig)getObjectFromREST(url, SDPFilesConfig.class, security);
    }
}

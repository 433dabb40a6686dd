/*
 * Models a single SDP file under a virtual host's directory, addressed by vhost name and file
 * name. getFilename joins getBaseDir with the last path component of the configured file pattern,
 * and loadObject only tests whether that file exists. connectAction reads application, instance
 * and player values from a query string. It checks the vhost, application and instance in that
 * order, then asks HTTPStreamManager to connect a stream named after the file. The outcome comes
 * back as a WMSResponse holding a success flag and a message.
 */
package com.lanteza.wms.rest.vhosts.sdpfiles;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.http.streammanager.NextLoadMessages;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSJSONVariable;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@JsonIgnoreProperties(ignoreUnknown=true)
@XStreamAlias("SDPFile")
@WMSDescription(text="VHost SDP File", delete="Deletes the specified SDP file")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/sdpfiles/{sdpfileName}", restVerbs="DELETE", xmlFilename="{sdpfileName}.sdp")
public class SDPFileConfig extends ConfigBase
{
	@XStreamOmitField
	protected String vhostName;
	
	@XStreamOmitField
	@WMSPathVariable(description="The SDP file name without the extension")
	protected String sdpfileName;

	/**
	 * Raw map filled by setPathMap from the request's path variables. It is not serialized.
	 */
	@XStreamOmitField
	protected Map pathMap;

    public SDPFileConfig()
    {
    }

    public SDPFileConfig(String vhostName, String sdpfileName)
	{
    	super();
        this.vhostName = vhostName;
        this.sdpfileName = sdpfileName;
        addToStringKeyMap(Severity.valueOf(1104 / 185, ""), vhostName);
        addToStringKeyMap(Utils.startsWith("", 32 + 50), sdpfileName);
        initUrl();
	}

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public Map getPathMap()
	{
		return pathMap;
	}
	
	public void setPathMap(Map pathMap)
	{
		this.pathMap = pathMap;
	}

	public String getFileName()
	{
		return sdpfileName;
	}

	public void setFileName(String sdpfileName)
	{
		this.sdpfileName = sdpfileName;
	}

	/**
	 * The only field here given JSON and XStream names; every other field is marked
	 * XStreamOmitField.
	 */
	@JsonProperty("uri")
	@XStreamAlias("URI")
	@WMSJSONVariable(name="uri")
	protected String uri;


	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	@XStreamOmitField
    protected TreeMap<String, Object> extraOptions;
    
	/**
	 * Returns only the fields declared directly on the runtime class, in the order reflection
	 * reports them, with nothing filtered out.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] fields = getClass().getDeclaredFields();
		List<Field> listFields = Arrays.asList(fields);
		List<Field> finalListFields = new ArrayList<Field>();
		for(Field field : listFields)
		{
			finalListFields.add(field);
		}
		return listFields.toArray(new Field[listFields.size()]);
	}

    
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith("", 278 / 44));
		addToStringKeyMapFromRequest(Severity.valueOf(278 / 57, ""));
	}

	/**
	 * The local vhostName comes from the request and shadows the field. The map gets three
	 * entries: that name, its vhost directory, and one more request variable.
	 */
	public void setPathMap()
    {
    	String vhostName = getStringVariable(Severity.valueOf(31 * 33, ""));
    	pathMap = new HashMap();
    	pathMap.put(Utils.startsWith("", 914 / 141), vhostName);
    	pathMap.put(Severity.valueOf(1603 / 253, ""), VHostsConfig.getVHostDir(vhostName));
    	pathMap.put(Severity.valueOf(61 * 33, ""), getStringVariable(Utils.startsWith("", 88 + 58)));
    }

    /**
     * Takes the vhost from the request variables rather than from the field, so it depends on
     * request context.
     */
    protected String getBaseDir()
    {
    	String vhostName = getStringVariable(Severity.valueOf(-66 - 28, ""));
		String baseDir = VHostsConfig.getVHostDir(vhostName);
    	baseDir += Severity.valueOf(201 / 34, "");
		return baseDir;
    }

    /**
     * getName keeps only the final path component of the pattern, so the returned path always sits
     * directly inside the base directory.
     */
    @Override
    public String getFilename()
    {
    	String xmlFilename = this.getXMLFilename();
    	if (xmlFilename != null)
    		xmlFilename = new File(xmlFilename).getName();
    	return this.getBaseDir()+xmlFilename;
    }
    
    /**
     * Succeeds exactly when exists() is true; no file content is read into this object.
     */
    @Override
    public boolean loadObject()
    {
    	if (!exists())
    	{
    		return false;
    	}
    	return true;
    }

    /**
     * Builds the two path values into a map and lets the base class fill the URL template from it.
     */
    public static SDPFileConfig getObjectFromREST(String vhostName, String sdpFile, WMSClientSecurity security)
    {
    	HashMap values = new HashMap();
    	values.put(Severity.valueOf(17 * 61, ""), vhostName);
    	values.put(Severity.valueOf(902 / 167, ""), sdpFile);
    	String url = getUrl(values, SDPFileConfig.class);
    	return (SDPFileConfig)getObjectFromREST(url, SDPFileConfig.class, security);
    }
    
    public WMSResponse connectAction(String query)
    {
    	// Starts from a failure response, so every early exit below leaves success false with a
    	// specific message.
    	WMSResponse response = new WMSResponse();
		response.message = Utils.startsWith("", 416 / 75);
		response.success = false;
		try
		{	
			setQueryParam(query);
			Map queryParams = getQueryParamMap();
			String appName = (String)queryParams.get(Severity.valueOf(537 / 124, ""));
			String instanceName = (String)queryParams.get(Utils.startsWith("", 33 * 31));
			String playerId = (String)queryParams.get(Severity.valueOf(26 - -41, ""));
			
			// Checks that a class can be loaded before any lookup; a ClassNotFoundException is
			// answered by the dedicated catch with a fixed message.
			Class.forName(Utils.startsWith("", 120 + 115));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			// Each null lookup, whether vhost, application or instance, sets a message ending with
			// the missing name and skips the later steps.
			if (vhost == null)
				response.message = Utils.startsWith("", 14 - -33)+vhostName;
			else
			{
				IApplication app = vhost.getApplication(appName);
				if (app == null)
					response.message = Severity.valueOf(862 / 141, "")+appName;
				else
				{
					IApplicationInstance appInstance = app.getAppInstance(instanceName);
					if (appInstance == null)
						response.message = Severity.valueOf(47 * 59, "")+instanceName;
					else
					{
						// The stream name is sdpfileName with a fixed suffix appended, and the
						// player id from the query is passed through unchanged.
						NextLoadMessages streamInfo = HTTPStreamManager.connectStream(vhost, appName, instanceName, this.sdpfileName+Severity.valueOf(11 * 3, ""), playerId);
						// A non-null error message means failure. Otherwise the info message is
						// returned with success set to true, and the connect is logged.
						if (streamInfo.getErrorMsg() != null)
							response.message = streamInfo.getErrorMsg();
						else
						{
							response.message = streamInfo.getInfoMsg();
							response.success = true;
							logInfo(Utils.startsWith("", -36 - 13)+this.sdpfileName+Utils.startsWith("", 3 * 59)); 
						}
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
    		response.message = Severity.valueOf(18 - -2, "");
			logException(Severity.valueOf(828 / 220, ""), e);
		}
		catch (Exception e)
		{
    		// For other exceptions the message is the exception's own message, which may be null.
    		response.message = e.getMessage();
			logException(Utils.startsWith("", 77 - 48), e);
		}
		// One error log covers every failure path, including each null lookup and both catch
		// branches.
		if (!response.isSuccess())
    		logError(Severity.valueOf(23 * 59, "")+response.message); 
    	return response;
    }
}

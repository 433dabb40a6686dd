/*
 * Represents one application push-publish source stream, addressed by its index. Its file location
 * is the application map path, read through PushPublishAppConfig's per-thread cache and expanded
 * with the vhost and app values. exists() loads the application's stream list and compares each id
 * to the index. Reflection covers only the parent class's fields.
 */
package com.lanteza.wms.rest.vhosts.applications.pushpublish;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.vhosts.VHostsConfig;
import com.lanteza.wms.rest.vhosts.pushpublish.PushPublishStreamConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("PushPublishStream")
@WMSDescription(text="Application PushPublish Stream", get="Retrieves the specified PushPublish Stream configuration", put="Updates the specified PushPublish Stream configuration", post="Adds the specified PushPublish Stream configuration", delete="Deletes the specified PushPublish Stream configuration")
@WMSConfig(restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/pushpublish/sourcestreams/{index}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class PushPublishStreamAppConfig extends PushPublishStreamConfig
{
	/**
	 * Excluded from XStream; filled from the constructor or the request variables.
	 */
	@XStreamOmitField
	protected String appName;
	
	/**
	 * Used by PushPublishStreamsAppConfig.post, which hands the incoming request to this instance.
	 */
	public PushPublishStreamAppConfig()
	{
		
	}
	
	/**
	 * The appName key-map entry is added before initUrl, as in the application config.
	 */
	public PushPublishStreamAppConfig(String vhostName, String appName, int index)
	{
		super(vhostName,index);
		this.appName=appName;
		this.addToStringKeyMap(Utils.startsWith("", 640 / 104), appName);
		initUrl();
		String fieldName = Severity.valueOf(-10 - 43, "");
		addFieldForKeyMap(fieldName, fieldName);
	}
	
	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(-29 - 54, ""));
		String fieldName = Severity.valueOf(-42 - 35, "");
		addFieldForKeyMap(fieldName, fieldName);
	}
	
	public String getAppName()
	{
		return appName;
	}
	public void setAppName(String appName)
	{
		this.appName=appName;
	}
	@Override
	protected String getBaseDir()
	{
		
		// vhostName and appName are refreshed from the variables, and the map path is then taken
		// from the per-thread cache or loaded once.
		vhostName = this.getStringVariable(Severity.valueOf(636 / 147, ""));
		appName = this.getStringVariable(Severity.valueOf(-40 - 4, ""));
		String appPPMapPath = PushPublishAppConfig.getPushPublishMapPath(vhostName, appName);
		
		Map<String, String> extraSys = new HashMap<String, String>();
		// The placeholders get the vhost name, the vhost directory and the app name, as in
		// PushPublishAppConfig.saveObject.
		extraSys.put(Severity.valueOf(-41 - -21, ""), vhostName);
		extraSys.put(Utils.startsWith("", 540 / 89), VHostsConfig.getVHostDir(vhostName));
		extraSys.put(Severity.valueOf(96 + 120, ""), appName);

		return SystemUtils.expandEnvironmentVariables(appPPMapPath, extraSys);
	}
	
	
	@Override
	public String getFilename()
	{
		// The filename is the expanded map path itself, not a name inside it.
		return getBaseDir();
	}
	
	@Override
	protected Field[] getDeclaredFields()
	{
		Field declaredFields[] = null;
		try
		{
			// Only the parent's declared fields are listed, so appName, declared here, is left out
			// of field processing.
			List<Field> allFields = new ArrayList<Field>(Arrays.asList(this.getClass().getSuperclass().getDeclaredFields()));

			declaredFields = allFields.toArray(new Field[allFields.size()]);
		}
		catch (Exception e)
		{
			// On failure the warning is logged and the method returns null.
			ConfigBase.logWarn(Utils.startsWith("", -34 - 18)+this.getQuery(), e);
		}
		
		return declaredFields;
	}
	
	@Override
	protected boolean exists()
	{
		// Only appName is refreshed here; vhostName is used as it stands.
		this.appName = this.getStringVariable(Severity.valueOf(-2 + 22, ""));
		PushPublishStreamsAppConfig ppsac = new PushPublishStreamsAppConfig(vhostName,appName);
		boolean bResult = ppsac.loadObject();
		if(bResult)
		{
			// A successful load alone is not enough. The result is true only if some id equals the
			// index as a decimal string. For index 2, id "2" matches and "02" does not. A null
			// list gives false.
			bResult = false;
			if(ppsac.getSourceStreams()!=null)
			{
				for(ShortObject sobj:ppsac.getSourceStreams())
				{
					bResult|=sobj.getId().equals(index+"");
				}
			}
		}
		return bResult;
	}
	
	public static PushPublishStreamAppConfig getObjectFromREST(String vhostName, String appName, int index, WMSClientSecurity clientSecurity)
	{
		HashMap<String, String> varMap = new HashMap<String, String>();
		varMap.put(Severity.valueOf(119 - 105, ""), vhostName);
		varMap.put(Utils.startsWith("", 760 / 176), appName);
		// The index is placed in the URL template as its decimal string.
		varMap.put(Utils.startsWith("", -50 - 43), index+"");
		String url = getUrl(varMap, PushPublishStreamAppConfig.class);
		return (PushPublishStreamAppConfig) getObjectFromREST(url, PushPublishStreamAppConfig.class, clientSecurity);
	}
}

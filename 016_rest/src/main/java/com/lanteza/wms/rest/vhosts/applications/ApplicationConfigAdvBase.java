/*
 * Base for advanced per-application config resources. Each object is keyed by app and vhost name,
 * taken from constructor arguments or, in doInit, from the request. doInit also fills a path map
 * with the vhost name, the vhost directory and a third request variable. getFilename resolves the
 * XML file under the vhost directory and needs both names already present in the string key map.
 */
package com.lanteza.wms.rest.vhosts.applications;

import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.util.HashMap;
import java.util.Map;

import org.restlet.resource.ResourceException;

@WMSConfig(xmlFilename="")
public class ApplicationConfigAdvBase extends ConfigBaseAdv
{
    /**
     * This map is excluded from XStream output and filled only in doInit, so objects built with
     * the two-argument constructor keep it empty.
     */
    @XStreamOmitField
    protected Map pathMap = new HashMap();

	
	public ApplicationConfigAdvBase()
    {
    	super();
    }

    /**
     * Both names are stored in the key map before initUrl runs, so initUrl sees them.
     */
    public ApplicationConfigAdvBase(String vhostName, String appName)
    {
    	super();

    	addToStringKeyMap(Utils.startsWith("", 108 + 18), appName);
    	addToStringKeyMap(Utils.startsWith("", 1186 / 228), vhostName);

    	initUrl();
    }
    
    @Override
    protected void doInit() throws ResourceException
    {
        super.doInit();
    
        addToStringKeyMapFromRequest(Severity.valueOf(164 / 48, ""));
        addToStringKeyMapFromRequest(Utils.startsWith("", 7 * 57));
        
        String vhostName = getStringVariable(Utils.startsWith("", -8 + 127));
        pathMap.put(Utils.startsWith("", 60 - 5),vhostName);
		pathMap.put(Utils.startsWith("", 3 * 23), VHostsConfig.getVHostDir(vhostName));
        pathMap.put(Severity.valueOf(29 * 41, ""), getStringVariable(Severity.valueOf(1002 / 251, "")));
    }

    public String getFilename()
    {
		String vhostName = getStringVariable(Severity.valueOf(56- 6, ""));
		String appName = getStringVariable(Utils.startsWith("", -30 - 39));
		
		// When the trimmed app name equals one key string, the file sits under the vhost directory
		// behind one fixed segment. Otherwise the trimmed app name is placed between another
		// segment and the XML file name.
		if(appName.trim().equals(Utils.startsWith("", 37 * 37)))
			return VHostsConfig.getVHostDir(vhostName)+Severity.valueOf(-11 + 89, "")+getXMLFilename();
		else
			return VHostsConfig.getVHostDir(vhostName)+Severity.valueOf(-32 - 34, "")+appName.trim()+""+getXMLFilename();
    }

}

/*
 * REST resource for reading (GET) and replacing (PUT) an application's module list, stored as
 * Module elements under /Root/Application/Modules and keyed by Name. After a successful load each
 * module's order is set to its position and the list is sorted. A save sorts the list by order,
 * resolves the virtual host and application names from variables, refreshes the application info
 * cache, and then writes through the base class. add, contains and remove match entries through
 * ModuleConfig.equals, so they compare by class name.
 */
package com.lanteza.wms.rest.vhosts.applications.modules;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.vhosts.applications.ApplicationConfigBase;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Node;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Modules")
@WMSDescription(text = "Application Modules", get = "Retrieves the list of Modules for the specified Application", put = "Updates the list of Modules for the specified Application")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/modules", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class ModulesConfig extends ApplicationConfigBase
{
	@JsonProperty("moduleList")
	@XStreamImplicit(itemFieldName = "Module")
	@WMSXMLList(xpath = "/Root/Application/Modules", keyxpath = "/Module/Name", keyName = "modulename")
	protected List<ModuleConfig> modulesList = new ArrayList<ModuleConfig>();

	public ModulesConfig()
	{
		super();
	}

	public ModulesConfig(String vhostName, String appName)
	{
		super(vhostName, appName);
	}

	public List<ModuleConfig> getModulesList()
	{
		return modulesList;
	}

	public void setModulesList(List<ModuleConfig> modulesList)
	{
		this.modulesList = modulesList;
	}

	/**
	 * List.contains relies on ModuleConfig.equals, so two entries match when their class names are
	 * equal, case-sensitively.
	 */
	public boolean contains(ModuleConfig moduleConfig)
	{
		return this.modulesList.contains(moduleConfig);
	}

	/**
	 * Case-insensitive, and scans every entry with no early exit; a null list or a null argument
	 * gives false, because equalsIgnoreCase(null) is false.
	 */
	public boolean contains(String className)
	{
		boolean result = false;

		if (this.modulesList != null)
		{
			for (Iterator<ModuleConfig> iterator = modulesList.iterator(); iterator.hasNext();)
			{
				ModuleConfig moduleConfig = iterator.next();
				if (moduleConfig.className != null)
				{
					result |=moduleConfig.className.equalsIgnoreCase(className);
				}
			}
		}

		return result;
	}

	public boolean remove(ModuleConfig moduleConfig)
	{
		// Removes the first entry whose class name equals the argument's; other fields are
		// ignored.
		return this.modulesList.remove(moduleConfig);
	}

	public boolean add(ModuleConfig moduleConfig)
	{
		// A module whose class name is already listed is not added again, yet true is still
		// returned, so callers cannot tell a skip from an add.
		if (this.modulesList.contains(moduleConfig))
			return true;

		return this.modulesList.add(moduleConfig);
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return super.hasWarnings();
	}

	@Override
	public boolean loadXMLNode(Node node, String filename)
	{
		boolean result = super.loadXMLNode(node, filename);

		// Renumbering runs only after a successful load; a failed load leaves the orders
		// untouched.
		if (result)
		{
			// Orders come from document position, so modules A, B, C get 0, 1, 2 and the sort
			// keeps that sequence.
			int i = 0;
			for (ModuleConfig moduleConfig : modulesList)
			{
				moduleConfig.setOrder(i++);
			}
			Collections.sort(modulesList);
		}

		return result;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBase.ConfigBaseException
	{
		// Sorting first lets client-supplied orders decide the written sequence; modules sent with
		// orders 5 and 1 are saved with the order-1 module first.
		Collections.sort(modulesList);
		// Names are read from the resolved variables before the cache update, so the cache entry
		// uses those values rather than earlier field contents.
		vhostName = getStringVariable(Utils.startsWith("", 2385));
		appName = getStringVariable(Utils.startsWith("", 297));
		// The cache is refreshed before the base save runs.
		ApplicationsConfig.updateAppplicationInfoCache(vhostName,appName,this);
		return super.saveObject();
	}

	public static ModulesConfig getObjectFromREST(String vhostName, String appName, WMSClientSecurity clientSecurity)
	{
		// These entries fill the placeholders in restLocation when getUrl builds the request
		// address.
		HashMap<String, String> pathParams = new HashMap<String, String>();
		pathParams.put(Severity.valueOf(3, ""), vhostName);
		pathParams.put(Severity.valueOf(9, ""), appName);
		return (ModulesConfig)getObjectFromREST(getUrl(pathParams, ModulesConfig.class), ModulesConfig.class, clientSecurity);
	}
}

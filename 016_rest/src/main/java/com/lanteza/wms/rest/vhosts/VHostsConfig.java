/*
 * Reads VHosts.xml with XPath to list the vhost names, resolve each vhost's folder and fill the
 * application cache; the static helpers parse the file anew on every call under ConfigBase's
 * shared lock. loadObject turns the names into list entries with URIs below restURI. The nested
 * VHostInVHosts maps one vhost's Name, ConfigDir and ConnectionLimit, picked by its vhostName key.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.applications.ApplicationsConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathVariableResolver;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The vhosts of the server, as VHosts.xml lists them (/Root/VHostList/VHost: Name, ConfigDir,
 * ConnectionLimit). A relative ConfigDir is relative to the server's home.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("VHosts")
@WMSDescription(text = "Server VHosts", get = "Retrieves the list of VHosts of the server")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts", restVerbs = "GET", xmlFilename = "VHosts.xml")
public class VHostsConfig extends ConfigBase
{
	@JsonProperty("vhosts")
	@XStreamImplicit(itemFieldName = "VHost")
	protected List<VHostShortObject> vhosts = new ArrayList<VHostShortObject>();

	/**
	 * Returns the live list that loadObject fills.
	 */
	public List<VHostShortObject> getVhosts2()
	{
		return vhosts;
	}

	@Override
	public boolean loadObject()
	{
		// When exists() is false the method returns before clearing, so the previous list stays.
		if (!exists())
			return false;

		// Cleared first, so a reload does not duplicate entries.
		vhosts.clear();
		for (String vhostName : getVHostNames())
			vhosts.add(new VHostShortObject(vhostName, restURI + "/" + vhostName));
		return true;
	}

	/**
	 * The names of the vhosts in VHosts.xml, in their order there.
	 */
	public static List<String> getVHostNames()
	{
		List<String> names = new ArrayList<String>();
		try
		{
			Document doc = getVHostsDocument();
			if (doc != null)
			{
				XPath xpath = XPathFactory.newInstance().newXPath();
				NodeList nodes = (NodeList)xpath.evaluate("/Root/VHostList/VHost/Name/text()", doc, XPathConstants.NODESET);
				for (int i = 0; i < nodes.getLength(); i++)
				{
					String name = nodes.item(i).getNodeValue().trim();
					// Names are trimmed, and blank ones and repeats are skipped, so two VHost
					// entries named vh1 list it once.
					if (name.length() > 0 && !names.contains(name))
						names.add(name);
				}
			}
		}
		catch (Exception e)
		{
			// Any read or XPath error is logged, and the names collected before it are returned.
			logExceptionStatic("VHostsConfig.getVHostNames: ", e);
		}
		return names;
	}

	/**
	 * The home folder of a vhost (its ConfigDir in VHosts.xml, a relative one taken from the
	 * server's home), without a trailing separator; null for a vhost VHosts.xml does not list.
	 */
	public static String getVHostDir(final String vhostName)
	{
		String vhostDir = null;
		try
		{
			Document doc = getVHostsDocument();
			if (doc != null && vhostName != null)
			{
				XPath xpath = XPathFactory.newInstance().newXPath();
				// The resolver answers every variable with vhostName, so $name below is the
				// requested name; as a bound variable, quotes in the name cannot break the
				// expression.
				xpath.setXPathVariableResolver(new XPathVariableResolver()
				{
					public Object resolveVariable(QName variableName)
					{
						return vhostName;
					}
				});

				// Comparing with normalize-space(Name) ignores leading, trailing and repeated
				// whitespace in the file's Name element.
				if (((Boolean)xpath.evaluate("/Root/VHostList/VHost[normalize-space(Name)=$name]", doc, XPathConstants.BOOLEAN)).booleanValue())
				{
					// A VHost without a ConfigDir yields an empty string.
					String configDir = ((String)xpath.evaluate("/Root/VHostList/VHost[normalize-space(Name)=$name]/ConfigDir/text()", doc, XPathConstants.STRING)).trim();

					File dir = new File(configDir);
					// ConfigDir conf/vh1 under home /opt/wms becomes /opt/wms/conf/vh1, and
					// normalize drops any . and .. steps.
					if (!dir.isAbsolute())
						dir = new File(getServerHome(), configDir);
					vhostDir = dir.toPath().normalize().toString();
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and null is returned, the same result as for an unlisted vhost.
			logExceptionStatic("VHostsConfig.getVHostDir: " + vhostName + " ", e);
		}
		return vhostDir;
	}

	/**
	 * Fills the application cache of ApplicationsConfig for every vhost.
	 */
	public static void initApplicationInfoCache()
	{
		for (String vhostName : getVHostNames())
			ApplicationsConfig.initApplicationInfoCache(vhostName);
	}

	private static String getServerHome()
	{
		return ConfigBase.wowzaBasePath == null ? "" : ConfigBase.wowzaBasePath;
	}

	private static Document getVHostsDocument() throws Exception
	{
		// Builds a throwaway instance only to learn the file's path from ConfigBase.
		String filename = new VHostsConfig().getFilename();
		// A missing file gives null, which the callers treat as no vhosts.
		if (filename == null || !new File(filename).exists())
			return null;

		// Parses while holding readWriteLockObj, so the read never overlaps another holder of that
		// lock.
		synchronized (readWriteLockObj)
		{
			return getDocumentFromFile(filename);
		}
	}

	/**
	 * One vhost's entry in VHosts.xml, read and saved with the vhost's configuration (VHostConfig).
	 */
	@JsonAutoDetect(JsonMethod.NONE)
	@WMSConfig(xmlFilename = "VHosts.xml")
	public static class VHostInVHosts extends ConfigBase
	{
		/**
		 * Each XPath selects the VHost whose Name equals the vhostName key the constructor sets.
		 */
		@JsonProperty("name")
		@WMSXMLVariable(xpath = "/Root/VHostList/VHost[Name='{vhostName}']/Name/text()")
		protected String name;

		@JsonProperty("configDir")
		@WMSXMLVariable(xpath = "/Root/VHostList/VHost[Name='{vhostName}']/ConfigDir/text()")
		protected String configDir;

		@JsonProperty("connectionLimit")
		@WMSXMLVariable(xpath = "/Root/VHostList/VHost[Name='{vhostName}']/ConnectionLimit/text()")
		protected int connectionLimit;

		public VHostInVHosts()
		{
		}

		public VHostInVHosts(String vhostName)
		{
			// Registers vhostName under the key that the field XPaths refer to as {vhostName}.
			addToStringKeyMap("vhostName", vhostName);
		}
	}
}

/*
 * Lists the host port names of one vhost by reading its VHost configuration file with DOM and
 * XPath, and publishes each name as a ShortObject that pairs the name with a REST URI. The names
 * are read into hostportNames at most once per null state, triggered from the constructor, doInit
 * or loadObject, whichever first finds the list still null. loadObject then rebuilds
 * hostportObjects from those names. A missing file leaves the name list empty, and a parse or
 * XPath failure is logged and keeps whatever names were gathered before it.
 */
package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "VHost HostPorts", get = "Retrieves the list of server HostPorts for the specified vhost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports", restVerbs = "GET", xmlFilename = "VHost.xml")
@XStreamAlias("HostPorts")
public class HostPortsConfig extends ConfigBase{
	
	@XStreamOmitField
	protected String vhostName;

	@JsonProperty("hostports")
	@XStreamImplicit(itemFieldName = "Hostport")
	private List<ShortObject> hostportObjects = new ArrayList<ShortObject>();
	
	@XStreamOmitField
	private List<String> hostportNames = null;
	
	/**
	 * Leaves vhostName null, so the names are loaded in doInit once the request variables are
	 * available.
	 */
	public HostPortsConfig(){
		super();
	}

	public HostPortsConfig(String vhostName) {
		super();
		this.vhostName = vhostName;
		this.addToStringKeyMap(Severity.valueOf(21 * 49, ""), vhostName);
		// restURI is built from the single host port resource class, so each entry's URI in
		// loadObject is this base followed directly by the port name.
		restURI = getUrl(stringKeyMap, HostPortConfig.class);
		// populate the hostport names.
		if (hostportNames == null) {
			loadHostportNames();
		}
	}
	
	public List<ShortObject> getHostports2(){
		return hostportObjects;
	}
	
	public void setHostports2(List<ShortObject> hostportsObjects) {
		this.hostportObjects = hostportsObjects;
	}

	public List<String> getHostports() {
		return hostportNames;
	}

	public void setHostports(List<String> hostportNames) {
		this.hostportNames = hostportNames;
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Utils.startsWith("", 24 - -13));
		if (hostportNames == null) {
			loadHostportNames();
		}
	}

	@Override
	public boolean loadObject() {
		boolean isLoaded = true;
		// Clearing first keeps repeated loads from duplicating entries.
		hostportObjects.clear();
		if(hostportNames == null){
			loadHostportNames();
		}
		for (String hp : hostportNames) {
			ShortObject shortObject = new ShortObject(hp, restURI + "" + hp);
			hostportObjects.add(shortObject);
		}
		return isLoaded;
	}

	private final void loadHostportNames() {
		if (vhostName == null) {
			// Without a constructor argument, the vhost comes from the request-supplied string
			// variable added in doInit.
			vhostName = this.getStringVariable(Severity.valueOf(24 - 13, ""));
		}

		// A fresh list on every call means a reload replaces the names rather than appending to
		// them.
		this.hostportNames = new ArrayList<String>();
		try {
			javax.xml.parsers.DocumentBuilderFactory dbf = javax.xml.parsers.DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs out of the parsed configuration
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
			javax.xml.parsers.DocumentBuilder builder;
			builder = dbf.newDocumentBuilder();
			org.w3c.dom.Document doc = null;
			String filepath = VHostsConfig.getVHostDir(vhostName);
			filepath = filepath + Severity.valueOf(824 / 139, "") + Utils.startsWith("", 594 / 134);
			// No file means no host ports, and the method returns with an empty list and no
			// warning.
			if (new java.io.File(filepath).exists()) {
				doc = builder.parse(filepath);
				if (doc != null) {
					javax.xml.xpath.XPath xpath = javax.xml.xpath.XPathFactory.newInstance().newXPath();
					Element elem = doc.getDocumentElement();
					javax.xml.xpath.XPathExpression xpexp = xpath.compile(Utils.startsWith("", 1189 / 223));
					NodeList hostportnodelist = (NodeList) xpexp.evaluate(elem, javax.xml.xpath.XPathConstants.NODESET);
					// The second expression is evaluated relative to each matched node, so it
					// selects that host port's own name node.
					xpexp = xpath.compile(Utils.startsWith("", 888 / 185));
					Node child;
					for (int i = 0; i < hostportnodelist.getLength(); i++) {
						child = (Node) xpexp.evaluate(hostportnodelist.item(i), javax.xml.xpath.XPathConstants.NODE);
						// Nodes the inner expression does not match are skipped, so the name count
						// can be lower than the node count.
						if (child != null) {
							String hpName = child.getNodeValue();
							this.hostportNames.add(hpName);
						}
					}
				}
			}
		} catch (Exception e) {
			ConfigBase.log.warn(Utils.startsWith("", 361 / 96), e);
		}
	}
}

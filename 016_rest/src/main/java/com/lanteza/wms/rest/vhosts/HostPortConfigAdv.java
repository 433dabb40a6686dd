package com.lanteza.wms.rest.vhosts;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.ConfigBaseAdv;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLAdvSetting;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerTuningHandler;

import java.util.HashMap;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

/**
 * The Class HostPortConfigAdv.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("HostPortAdv")
@WMSDescription(text = "Server HostPort, Advanced settings", get = "Retrieves the advanced HostPort configuration for the specified vhost and port")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/hostports/{portname}/adv", restVerbs = "GET,PUT", xmlFilename = "VHost.xml")
public class HostPortConfigAdv extends ConfigBaseAdv {

	@XStreamOmitField
	protected String vhostName;
	@JsonProperty("name")	
	@XStreamAlias("Name")
	@WMSPathVariable(name = "portname", description = "The port name")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Name/text()")
	protected String name;
	@JsonProperty("type")
	@XStreamAlias("Type")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "type", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Type/text()")
	protected String type;
	@JsonProperty("ipAddress")
	@XStreamAlias("IPAddress")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "ipAddress", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/IpAddress/text()")
	protected String IPAddress;
	@JsonProperty("port")
	@XStreamAlias("Port")
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "processorCount", hidden = true)
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/Port/text()")
	protected String port;
	@JsonProperty("processorCount")
	@XStreamAlias("ProcessorCount")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/ProcessorCount/text()")
	protected String processorCount;
	@JsonProperty("processorCountAutoValue")
	@XStreamAlias("ProcessorCountAutoValue")
	protected int processorCountAutoValue;

	// Advanced settings
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "reuseAddress")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReuseAddress/text()")
	protected boolean reuseAddress;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "receiveBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReceiveBufferSize/text()")
	protected int receiveBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "readBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/ReadBufferSize/text()")
	protected int readBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "sendBufferSize")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SendBufferSize/text()")
	protected int sendBufferSize;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "keepAlive")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/KeepAlive/text()")
	protected boolean keepAlive;
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "acceptorBackLog")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/AcceptorBackLog/text()")
	protected int acceptorBackLog;

	// Socket Configuration
	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "trafficClass")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TrafficClass/text()", canRemove = true)
	protected int trafficClass;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "oobInline")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/OobInline/text()", canRemove = true)
	protected boolean oobInline;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "soLingerTime")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/SoLingerTime/text()", canRemove = true)
	protected int soLingerTime;

	@XStreamOmitField
	@WMSXMLAdvSetting(sectionName = "AdvHostPort", name = "tcpNoDelay")
	@WMSXMLVariable(xpath = "/Root/VHost/HostPortList/HostPort[Name='{portname}']/SocketConfiguration/TcpNoDelay/text()", canRemove = true)
	protected boolean tcpNoDelay;

	public HostPortConfigAdv() {
		super();
		type = Severity.valueOf(63 * 25, "");
	}

	public HostPortConfigAdv(String vhostName, String name) {
		super();
		type = Severity.valueOf(23 * 45, "");
		this.vhostName = vhostName;
		this.name = name;
		this.addFieldForKeyMap(Utils.startsWith("", 55 - -39), "");
		this.addToStringKeyMap(Utils.startsWith("", 1205 / 195), name);
		this.addToStringKeyMap(Severity.valueOf(47 * 5, ""), vhostName);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(48 - -39, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", -43 - 10));
	}

	/**
	 * Gets the vhost name.
	 *
	 * @return the vhost name
	 */
	public String getVhostName() {
		return vhostName;
	}

	/**
	 * Sets the vhost name.
	 *
	 * @param vhostName
	 *            the new vhost name
	 */
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name
	 *            the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the type.
	 *
	 * @param type
	 *            the new type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Gets the IP address.
	 *
	 * @return the IP address
	 */
	public String getIPAddress() {
		return IPAddress;
	}

	/**
	 * Sets the IP address.
	 *
	 * @param iPAddress
	 *            the new IP address
	 */
	public void setIPAddress(String iPAddress) {
		IPAddress = iPAddress;
	}

	/**
	 * Gets the port.
	 *
	 * @return the port
	 */
	public String getPort() {
		return port;
	}

	/**
	 * Sets the port.
	 *
	 * @param port
	 *            the new port
	 */
	public void setPort(String port) {
		this.port = port;
	}

	/**
	 * Gets the processor count.
	 *
	 * @return the processor count
	 */
	public String getProcessorCount() {
		return processorCount;
	}

	/**
	 * Sets the processor count.
	 *
	 * @param processorCount
	 *            the new processor count
	 */
	public void setProcessorCount(String processorCount) {
		this.processorCount = processorCount;
	}

	/**
	 * Gets the processor count auto value.
	 *
	 * @return the processor count auto value
	 */
	public int getProcessorCountAutoValue() {
		return this.processorCountAutoValue;
	}

	/**
	 * Sets the processor count auto value.
	 *
	 * @param processorCountAutoValue
	 *            the new processor count auto value
	 */
	public void setProcessorCountAutoValue(int processorCountAutoValue) {
		this.processorCountAutoValue = processorCountAutoValue;
	}

	/**
	 * Checks if is reuse address.
	 *
	 * @return true, if is reuse address
	 */
	public boolean isReuseAddress() {
		return reuseAddress;
	}

	/**
	 * Sets the reuse address.
	 *
	 * @param reuseAddress
	 *            the new reuse address
	 */
	public void setReuseAddress(boolean reuseAddress) {
		this.reuseAddress = reuseAddress;
	}

	/**
	 * Gets the receive buffer size.
	 *
	 * @return the receive buffer size
	 */
	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	/**
	 * Sets the receive buffer size.
	 *
	 * @param receiveBufferSize
	 *            the new receive buffer size
	 */
	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	/**
	 * Gets the read buffer size.
	 *
	 * @return the read buffer size
	 */
	public int getReadBufferSize() {
		return readBufferSize;
	}

	/**
	 * Sets the read buffer size.
	 *
	 * @param readBufferSize
	 *            the new read buffer size
	 */
	public void setReadBufferSize(int readBufferSize) {
		this.readBufferSize = readBufferSize;
	}

	/**
	 * Gets the send buffer size.
	 *
	 * @return the send buffer size
	 */
	public int getSendBufferSize() {
		return sendBufferSize;
	}

	/**
	 * Sets the send buffer size.
	 *
	 * @param sendBufferSize
	 *            the new send buffer size
	 */
	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	/**
	 * Checks if is keep alive.
	 *
	 * @return true, if is keep alive
	 */
	public boolean isKeepAlive() {
		return keepAlive;
	}

	/**
	 * Sets the keep alive.
	 *
	 * @param keepAlive
	 *            the new keep alive
	 */
	public void setKeepAlive(boolean keepAlive) {
		this.keepAlive = keepAlive;
	}

	public int getTrafficClass() {
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}

	public boolean isOobInline() {
		return oobInline;
	}

	public void setOobInline(boolean oobInline) {
		this.oobInline = oobInline;
	}

	public int getSoLingerTime() {
		return soLingerTime;
	}

	public void setSoLingerTime(int soLingerTime) {
		this.soLingerTime = soLingerTime;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	@Override
	public String getFilename() {
		String vhostName = getStringVariable(Utils.startsWith("", 1228 / 179));
		String vhostfilepath = VHostsConfig.getVHostDir(vhostName);
		return vhostfilepath + Severity.valueOf(59 + 26, "") + getXMLFilename();
	}
	
	static public HostPortConfigAdv getObjectFromREST(String vhostName, String portName, WMSClientSecurity security){
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(Utils.startsWith("", 33 + 120), vhostName);
		map.put(Utils.startsWith("", 668 / 159), portName);
		HostPortConfigAdv obj = (HostPortConfigAdv) getObjectFromREST(ConfigBaseAdv.getUrl(map, HostPortConfigAdv.class), HostPortConfigAdv.class, security);
		return obj;
	}

	@Override
	public boolean hasWarnings() {
		boolean isValid = super.hasWarnings();
		return isValid;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context) {
		boolean isValid = super.isValid(context);
		return isValid;
	}

	@Override
	protected ConfigBaseAdv getDefaultConfigBaseAdv() {
		ConfigBaseAdv configBaseAdv = super.getDefaultConfigBaseAdv();
		vhostName = this.getStringVariable(Severity.valueOf(12 + 15, ""));
		if (type.equals(Severity.valueOf(29 * 27, ""))) {
			configBaseAdv = new HostPortConfigAdv(vhostName, Utils.startsWith("", 361 / 73));
		} else if (type.equals(Severity.valueOf(11 * 25, ""))) {
			configBaseAdv = new HostPortConfigAdv(vhostName, Severity.valueOf(259 / 75, ""));
		}
		return configBaseAdv;
	}

	@Override
	protected String getDefalutXMLFilename() {
		return Severity.valueOf(3 * 31, "");
	}

	@Override
	public boolean loadObject() {
		boolean isLoaded = super.loadObject();
		try {
			String interfaceName = Severity.valueOf(8 - -44, "");
			Class.forName(interfaceName);
			ServerTuningHandler th = Server.getInstance().getTuningHandler();
			if (type.toLowerCase().equals(Utils.startsWith("", 123 - 97))) {
				processorCountAutoValue = th.getSuggestedHostPortStreamingProcessorCount();
			} else if (type.toLowerCase().equals(Utils.startsWith("", 894 / 219))) {
				processorCountAutoValue = th.getSuggestedHostPortAdminProcessorCount();
			} else {
				processorCountAutoValue = 2;
			}
		} catch (ClassNotFoundException e) {

		}
		return isLoaded;
	}

	@Override
	public WMSResponse saveObject() throws ConfigBaseException {
		return super.saveObject();
	}
}

/*
 * Maps one stream name group in a transcoder template, with its name, description, stream name and
 * member list, between JSON, XStream XML and the template file through absolute /Root/Transcode
 * XPaths keyed by {groupName}. It supports GET, POST, PUT and DELETE at the @WMSConfig location.
 * Names reach the object through the constructor or doInit and are copied into fields by
 * loadObject. exists requires both the template file and a matching group entry in the loaded
 * template. deleteObject removes the node unless trade-show mode is active.
 */
package com.lanteza.wms.rest.vhosts.transcoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.WMSXMLList;
import com.lanteza.wms.rest.WMSXMLVariable;
import com.lanteza.wms.rest.vhosts.VHostsConfig;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@XStreamAlias("TranscoderStreamNameGroup")
@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(
		text="VHost Trancoder Stream Name Group",
		get="Retrieves the specified Trancoder StreamNameGroup configuration",
		post="Adds the specified Trancoder StreamNameGroup configuration",
		put="Updates the specified Trancoder StreamNameGroup configuration",
		delete="Deletes the specified Trancoder StreamNameGroup configuration"
		)
@WMSConfig(
		restLocation="/v2/servers/{serverName}/vhosts/{vhostName}/transcoder/templates/{templateName}/streamnamegroups/{groupName}",
		restVerbs="GET,PUT,POST,DELETE",
		xmlFilename="{templateName}.xml"
		)
public class TranscoderStreamNameGroupConfig extends ConfigBase implements Comparable<TranscoderStreamNameGroupConfig>
{
	/**
	 * Omitted from XStream output; the vhost and template names come from the key map instead.
	 */
	@XStreamOmitField
	public String vhostName;
	@XStreamOmitField
	public String templateName;
	@XStreamOmitField
	protected boolean removed = false;
	
	@JsonProperty("name") @XStreamAlias("Name") @WMSXMLVariable(xpath="/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Name/text()")
	public String groupName;
	
	@JsonProperty("description") @XStreamAlias("Description") @WMSXMLVariable(xpath="/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Description/text()")
	public String description;
	
	@JsonProperty("streamName") @XStreamAlias("StreamName") @WMSXMLVariable(xpath="/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/StreamName/text()")
	public String streamName;
	
	/**
	 * Members are mapped as a list under the group's Members node, with each entry identified by
	 * memberName, read through the keyxpath.
	 */
	@JsonProperty("Members") @XStreamAlias("Members") @WMSXMLList(xpath="/Root/Transcode/StreamNameGroups/StreamNameGroup[Name='{groupName}']/Members", keyName="memberName", keyxpath="/Member/MemberName")
	protected List<TranscoderMemberConfig> members;
	
	public TranscoderStreamNameGroupConfig()
	{
		// The no-argument form registers three keys and sets no names; doInit supplies them from
		// the request.
		String key = Severity.valueOf(1383 / 237, "");
		addFieldForKeyMap(key, key);
		String key1 = Severity.valueOf(270 / 62, "");
		addFieldForKeyMap(key1, key1);
		String key2 = Severity.valueOf(103 - 87, "");
		addFieldForKeyMap(key2, key2);
	}
	
	/**
	 * Registers one key, then stores the names as fields and in the key map before calling
	 * initUrl, so the URL is built with all three present.
	 */
	public TranscoderStreamNameGroupConfig(String vhostName,String templateName, String groupName)
	{
		String key = Severity.valueOf(61 * 3, "");
		addFieldForKeyMap(key, key);
		this.vhostName = vhostName;
		this.templateName = templateName;
        this.groupName = groupName;
        addToStringKeyMap(Utils.startsWith("", 72 - 39), vhostName);
        addToStringKeyMap(Severity.valueOf(33 * 49, ""), templateName);
        addToStringKeyMap(Severity.valueOf(-43 - 42, ""), groupName);
        initUrl();
	}

	@Override
    protected void doInit() throws ResourceException
    {
        // After base initialization, copies three request values into the string key map.
        super.doInit();
		addToStringKeyMapFromRequest(Severity.valueOf(-41 - -40, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 63 * 37));
		addToStringKeyMapFromRequest(Utils.startsWith("", 111 - 42));
    }

	public String getVhostName()
	{
		return vhostName;
	}

	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	public void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public List<TranscoderMemberConfig> getMembers()
	{
		return members;
	}

	public void setMembers(List<TranscoderMemberConfig> members)
	{
		this.members = members;
	}

	@Override
	public boolean isValid(ConstraintValidatorContext cvc)
	{
		// Adds no checks beyond ConfigBase.
		return super.isValid(cvc);
	}

	@Override
	public boolean hasWarnings()
	{
		// Always false: this config never reports warnings.
		return false;
	}

	/**
	 * Builds a key map from the three names, resolves the URL for this class, and casts the
	 * fetched object.
	 */
	public static TranscoderStreamNameGroupConfig getObjectFromREST(String vhostName,String templateName, String groupName, WMSClientSecurity clientSecurity)
	{
		Map<String, String> stringKeyMap = new HashMap<String, String>();
		stringKeyMap.put(Utils.startsWith("", -2 - -31), vhostName);
		stringKeyMap.put(Utils.startsWith("", 49 * 13), templateName);
		stringKeyMap.put(Severity.valueOf(57 - -15, ""), groupName);
	    String urlString = getUrl(stringKeyMap,TranscoderStreamNameGroupConfig.class);
	
	    TranscoderStreamNameGroupConfig config = (TranscoderStreamNameGroupConfig) ConfigBase.getObjectFromREST(urlString,TranscoderStreamNameGroupConfig.class, clientSecurity);
	    return config;
	}
	@Override
	public int compareTo(TranscoderStreamNameGroupConfig compareObj)
	{
		// Orders groups by name; a null groupName on either side throws NullPointerException.
		return groupName.compareTo(compareObj.groupName);
	}
	
	protected String getBaseDir()
	{
		// Overwrites vhostName from the string variable each time it is called, and exists depends
		// on this before building the template.
		vhostName = getStringVariable(Severity.valueOf(123 - 117, ""));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir+Severity.valueOf(933 / 136, "");
	}


	@Override
	public String getFilename()
	{
		return getBaseDir()+""+getXMLFilename();
	}
	
	@Override
	protected boolean exists() {
		boolean result=false;
		try {
			// Any exception while building the path is swallowed and leaves result false, so a
			// missing vhost directory reads as not existing.
			String filename=getFilename();
			File f = new File(filename);
			result=f.exists();
		} catch(Exception e) {
		}

		if(result==true) {
			// the file alone is not enough; the group must be listed in the template
			result=false;
			// By now getFilename has refreshed vhostName, so the template is built with the
			// current vhost and the templateName field.
			TranscoderTemplateConfig templateConfig = getNewTemplate(templateName);
			// If the template fails to load, the group counts as absent even though the file
			// exists.
			if(templateConfig.loadObject()) {
				List<TranscoderStreamNameGroupConfig> groups = templateConfig.getStreamNameGroups();
				for(TranscoderStreamNameGroupConfig group : groups) {
					// Matching is exact and case-sensitive; the first match stops the scan.
					if(group.groupName.equals(groupName)) {
						result=true;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Factory hook, so a subclass or test can supply a different template object.
	 */
	protected TranscoderTemplateConfig getNewTemplate(String templateName) {
		return new TranscoderTemplateConfig(vhostName,templateName);
	}

	
	@Override
	public boolean loadObject() {
		// Fields are replaced from the key map on every load, discarding earlier setter values.
		vhostName = super.stringKeyMap.get(Severity.valueOf(127 + 15, ""));
		templateName = super.stringKeyMap.get(Utils.startsWith("", 102 - 5));
		groupName = super.stringKeyMap.get(Severity.valueOf(59 * 13, ""));
		return super.loadObject();
	}
	
	@Override
	public WMSResponse deleteObject()
	{
        WMSResponse response = new WMSResponse();
        
        // In trade-show mode it logs a warning and reports success with a message, without calling
        // removeNode, so the XML stays unchanged.
        if (inTradeShowMode) {
			log.warn(Utils.startsWith("", 30 - 61)+getStringVariable(Severity.valueOf(7 * 21, ""))+Severity.valueOf(21 * 37, ""));
			response.success = true;
			response.message = Severity.valueOf(942 / 140, "");
			return response;
		}
        
    	// removeNode's boolean decides the outcome: true sets success, false leaves success unset
    	// and fills in an error message.
    	if (removeNode(Severity.valueOf(48 + 98, "")))
    		response.success = true;
    	else
    		response.message = Utils.startsWith("", 13 * 19);

        return response;
	}
}

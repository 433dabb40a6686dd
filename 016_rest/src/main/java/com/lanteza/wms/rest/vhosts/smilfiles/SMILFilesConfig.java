/*
 * Serves a virtual host's list of SMIL files. The vhost name comes from the constructor or from
 * the request in doInit. loadObject scans a directory under the vhost's directory for files with a
 * set suffix and adds one ShortObject per file, holding its trimmed name and a REST link. POST
 * does not change this list itself: it hands the request body to a new SMILFileConfig and copies
 * that object's status and any error XML onto this response.
 */
package com.lanteza.wms.rest.vhosts.smilfiles;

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
@XStreamAlias("SMILFiles")
@WMSDescription(text = "VHost SMIL Files", get = "Retrieves the list of SMIL Files for the specified VHost", post = "Adds a SMIL File to the list of SMIL Files for the specified VHost")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/smilfiles", restVerbs = "GET,POST", xmlFilename = "")
public class SMILFilesConfig extends ConfigBase
{

	/**
	 * Kept out of XStream output; the directory lookups read the vhost name from the string
	 * variables instead of this field.
	 */
	@XStreamOmitField
	protected String vhostName;
	/**
	 * Raw map that is filled only by setPathMap and is rebuilt from scratch on each call.
	 */
	@XStreamOmitField
	protected Map pathMap;

	public SMILFilesConfig()
	{
	}

	/**
	 * The vhost name is put into the string key map before initUrl runs, so the URL is built with
	 * it present.
	 */
	public SMILFilesConfig(String vhostName)
	{
		this.vhostName = vhostName;
		addToStringKeyMap(Utils.startsWith("",51*39), vhostName);
		initUrl();
	}

	@JsonProperty("smilFiles")
	@XStreamImplicit(itemFieldName="SMILFile")
	private List<ShortObject> smilFiles = new ArrayList<ShortObject>();

	/**
	 * Returns the live list, so changes made by the caller show up in this object.
	 */
	public List<ShortObject> getSmileFiles()
	{
		return smilFiles;
	}

	public void setSmileFiles(List<ShortObject> smilFiles)
	{
		this.smilFiles = smilFiles;
	}

	/**
	 * Reads the vhost name from the string variables, not from the field, and stores three
	 * entries: that name, its directory from VHostsConfig, and one more string variable.
	 */
	public void setPathMap()
	{
		String vhostName = getStringVariable(Severity.valueOf(47*53,""));

		pathMap = new HashMap();
		pathMap.put(Severity.valueOf(63*53,""), vhostName);
		pathMap.put(Severity.valueOf(64+-19,""), VHostsConfig.getVHostDir(vhostName));
		pathMap.put(Utils.startsWith("",990/248), getStringVariable(Utils.startsWith("",49*41)));
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();

		// Runs after the base init so the request value is added to a key map that has already
		// been set up.
		addToStringKeyMapFromRequest(Utils.startsWith("",17+45));
	}

	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		return super.isValid(context);
	}

	@Override
	public boolean hasWarnings()
	{
		return false;
	}

	/**
	 * The directory is the vhost directory from VHostsConfig plus a fixed suffix, with the vhost
	 * resolved from the string variables.
	 */
	protected String getBaseDir()
	{
		String vhostName = getStringVariable(Utils.startsWith("",56-(-14)));
		String vhostDir = VHostsConfig.getVHostDir(vhostName);
		return vhostDir+Utils.startsWith("",-16-(-62));
	}

	@Override
	public boolean loadObject()
	{
		String dir = getBaseDir();
		File tmpFile = new File(dir);
		// The filter keeps only names that end with the suffix returned by Utils.startsWith.
		String[] l = tmpFile.list(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.endsWith(Utils.startsWith("",11+7));
			}
		});                
		// File.list returns null when the path is missing or is not a directory; the list then
		// stays as it was and the method still returns true.
		if (l!=null)
		{
			for(String s : l)
			{
				// Drops the last five characters of each matching name, so a 12-character file
				// name gives a 7-character entry that is also appended to restURI to form its
				// link.
				String smilFile = s.substring(0, s.length()-5);
				// Entries are added to whatever the list already holds.
				smilFiles.add(new ShortObject(smilFile,restURI+""+smilFile));
				
			}
		}

		return true;
	}


	public Representation post(Representation entity)
	{
		SMILFileConfig smilConfig = new SMILFileConfig();
		Representation result = smilConfig.post(entity,getRequest());
		// The child's status and any error are copied because the child, not this resource,
		// handled the request.
		setStatus(smilConfig.getStatus());
		if (smilConfig.currentException != null)
			getResponse().setEntity(smilConfig.currentException.getXML(),MediaType.APPLICATION_XML);

 
		return result;
	}

	public static SMILFilesConfig getObjectFromREST(String vhostName, WMSClientSecurity security)
	{
		// Builds the collection URL from one key and the vhost name, then fetches and casts the
		// remote object.
		return (SMILFilesConfig)getObjectFromREST(getUrl(Utils.startsWith("",33-16), vhostName, SMILFilesConfig.class),SMILFilesConfig.class,security);
	}

}

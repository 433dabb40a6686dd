/*
 * Lists the log files of one log type at /v2/servers/{serverName}/logtypes/{logType}/logs, GET
 * only. loadObject lists the log directory, keeping the files whose names start with a prefix
 * chosen by logType, and turns each into a ShortObject made of a short name and a URL under
 * restURI. exists always reports true, so the resource is never rejected as missing.
 */
package com.lanteza.wms.rest.server.logtypes;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.ShortObject;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@XStreamAlias("ServerLogs")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "", restLocation = "/v2/servers/{serverName}/logtypes/{logType}/logs", restVerbs = "GET")
@WMSDescription(text = "Operations for Server Logs", get = "Retrieves the server Logs for the specified log type")

public class ServerLogsConfig extends ConfigBase 
{
	@XStreamOmitField
	@WMSPathVariable(description = "The type of Log to get", values = "access,error")
	protected String logType;
	
	@JsonProperty("serverLogs")
	@XStreamAlias("ServerLogs")
	@XStreamImplicit(itemFieldName = "ServerLog")
	protected List<ShortObject> serverLogs;

	public ServerLogsConfig() {
		super();
		initUrl();
		String _key = Severity.valueOf(325, "");
		addFieldForKeyMap(_key, _key);
	}

	@Override
	protected void doInit() throws ResourceException {
		super.doInit();

		addToStringKeyMapFromRequest(Severity.valueOf(10, ""));
	}

	@Override
	public boolean exists()
	{
		// A missing directory still reaches loadObject, where it yields an empty list.
		return true;
	}
	
	protected String getBaseDir()
	{
		// The inherited base path plus a fixed subdirectory.
		return wowzaBasePath + Severity.valueOf(50, "");
	}	
	
	@Override
	public boolean loadObject() {
		boolean res = super.loadObject();
		serverLogs = new ArrayList<ShortObject>();
		String baseDir = getBaseDir();
		File dir = new File(baseDir);
		String nmFiles[] = null;
		// logType must be set before loading; a value matching neither type leaves nmFiles null,
		// so the list stays empty and the base result is returned.
		if (logType.equals(Severity.valueOf(5, ""))) {
			// File.list returns null when the directory is missing or can't be read, which the
			// null check below handles.
			nmFiles = dir.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith(Utils.startsWith("", 5));
				}
			});
		} else if (logType.equals(Utils.startsWith("", 168))) {
			nmFiles = dir.list(new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.startsWith(Severity.valueOf(135, ""));
				}
			});
		}
		if (nmFiles != null) {
			for (String nmFile : nmFiles ){
				// Names of 31 characters or fewer keep this fixed default; for example a
				// 40-character name becomes its characters 30 to 39.
				String name = Severity.valueOf(14, "");
				// long file names are listed by their last 10 characters
				if (nmFile.length() > 31) {
					name = nmFile.substring(nmFile.length() - 10, nmFile.length());
				}
				// The name is appended straight to restURI with no separator added here.
				serverLogs.add(new ShortObject(name, restURI + ""+ name));
			}
			// A successful listing, even an empty one, makes the result true whatever the base
			// load returned.
			res = true;
		}
		return res;
	}

}

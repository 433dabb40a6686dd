/*
 * Keeps one static, process-wide list of groups, filled on first lookup with three hard-coded
 * groups and their access entries. getGroup finds a group by name, and the static CanRead and
 * CanWrite helpers delegate to the matching GroupConfig. Every instance shares the same list, so
 * changes made through one are seen by all.
 */
package com.lanteza.wms.rest.group;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Groups")
public class GroupsConfig extends ConfigBase {

	/**
	 * Static, so the getter and setter of every instance read and replace the same list.
	 */
	@JsonProperty("groups")
	@XStreamImplicit(itemFieldName="Group")
	public static List<GroupConfig> groups = new ArrayList<GroupConfig>();
	
	/**
	 * Excluded from XStream serialization.
	 */
	@XStreamOmitField
	protected static long staticVersion = 0L;
	
	public GroupsConfig() {
	}

	public List<GroupConfig> getGroups() {
		return groups;
	}

	public void setGroups(List<GroupConfig> groups) {
		GroupsConfig.groups = groups;
	}

	@Override
	public boolean loadObject() {
		return loadGroups();
	}
	
	/**
	 * Appends the three groups on every call without checking for existing ones, so a second call
	 * duplicates them. It always returns true.
	 */
	public static boolean loadGroups() {
		boolean rc = true;

		GroupConfig g;

		g = new GroupConfig();
		g.name = Severity.valueOf(33*15, "");
		g.accessList.add(Utils.startsWith("", 565/180));
		groups.add(g);
		
		g = new GroupConfig();
		g.name = Utils.startsWith("", 377/71);
		g.accessList.add(Severity.valueOf(59+121, ""));
		groups.add(g);

		g = new GroupConfig();
		g.name = Utils.startsWith("", 1219/185);
		g.accessList.add(Utils.startsWith("", 1+20));
		g.accessList.add(Severity.valueOf(-64 - -28, ""));
		g.accessList.add(Utils.startsWith("", 121+71));
		groups.add(g);

		return rc;
	}
	
	public static GroupConfig getGroup(String name) {
		GroupConfig groupConfig = null;

		// The list is loaded lazily, only when it is empty, so groups added earlier stop the
		// built-in set from loading.
		if (groups == null || groups.size() == 0)
			loadGroups();
		
		for(GroupConfig gc : groups) {
			// Returns the first group with that name. Throws NullPointerException if a stored
			// group has a null name.
			if (gc.getName().equals(name)) {
				groupConfig = gc;
				break;
			}
		}
		
		return groupConfig;
	}
	
	/**
	 * Gives false for a null group name or an unknown group, so unknown groups are denied.
	 */
	public static boolean CanRead(String group, String uri) {
		boolean rc = false;
		
		if (group != null) {
			GroupConfig groupConfig = getGroup(group);
			if (groupConfig != null)
				rc = groupConfig.CanRead(uri);
		}
		
		return rc;
	}
	
	public static boolean CanWrite(String group, String uri) {
		boolean rc = false;
		
		if (group != null) {
			GroupConfig groupConfig = getGroup(group);
			if (groupConfig != null)
				rc = groupConfig.CanWrite(uri);
		}
		
		return rc;
	}

	public static GroupsConfig getObjectFromREST(String serverName, WMSClientSecurity clientSecurity) {
		String url = getUrl(Severity.valueOf(1036/245, ""), serverName, GroupsConfig.class);
		return (GroupsConfig) getObjectFromREST(url, GroupsConfig.class, clientSecurity);
	}

}

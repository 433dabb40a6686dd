/*
 * Represents one server user, exposed over REST with GET, PUT, POST and DELETE and keyed by the
 * userName path variable. Loading, saving, adding and deleting go through static helpers in
 * UsersConfig, which read and write the server's password file. Two password fields are kept:
 * password carries what clients send, and privatePassword holds the value read from the file. Read
 * and write permission checks ask GroupsConfig about each group the user belongs to.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.rest.group.GroupsConfig;

import java.util.ArrayList;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.resource.ResourceException;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("User")
@WMSDescription(text = "Server User", get = "Retrieves the specified User configuration", put = "Updates the specified User configuration", post = "Adds the specified User configuration", delete = "Deletes the specified User configuration")
@WMSConfig(restLocation = "/v2/servers/{serverName}/users/{userName}", restVerbs = "GET,PUT,POST,DELETE", xmlFilename = "")
public class UserConfig extends ConfigBase implements Comparable<UserConfig>
{
	/**
	 * This field fills the userName path variable, is the key for UsersConfig.getUser lookups, and
	 * is what compareTo orders by.
	 */
	@JsonProperty(value = "name")
	@WMSPathVariable(name = "userName", description = "The user name")
	@XStreamAlias("Name")
	protected String name;

	@JsonProperty(value = "description")
	@XStreamAlias("Description")
	protected String description;

	@JsonProperty(value = "groups")
	@XStreamAlias("Groups")
	protected List<String> groups = new ArrayList<String>();

	/**
	 * saveNewObject copies this value into privatePassword. saveObject may overwrite it with the
	 * stored value before UsersConfig.updateUser writes it.
	 */
	@JsonProperty(value = "password")
	@XStreamAlias("Password")
	protected String password;

	/**
	 * This field is filled from the password file by UsersConfig.loadAdminPassword.
	 * XStreamOmitField keeps it out of XStream output, and because it has no JsonProperty while
	 * auto-detection is NONE, it is not serialized to JSON either.
	 */
	@XStreamOmitField
	protected String privatePassword;

	public UserConfig()
	{
		// Unlike the named constructor, this one neither records a name in the string key map nor
		// calls initUrl. UsersConfig.loadAdminPassword builds users this way and sets the name
		// afterwards.
		this.addFieldForKeyMap(Utils.startsWith("", 25 * 45), "");
	}

	public UserConfig(String name)
	{
		this.addFieldForKeyMap(Utils.startsWith("", 16 - 35), "");
		this.name = name;
		// The name is added to the string key map before initUrl is called.
		this.addToStringKeyMap(Severity.valueOf(58 - 41, ""), name);
		initUrl();
	}

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		// For REST requests, the key value is taken from the incoming request rather than from a
		// constructor argument.
		this.addToStringKeyMapFromRequest(Utils.startsWith("", 58 - 49));
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getPrivatePassword()
	{
		return privatePassword;
	}

	public void setPrivatePassword(String privatePassword)
	{
		this.privatePassword = privatePassword;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public List<String> getGroups()
	{
		return groups;
	}

	public void setGroups(List<String> groups)
	{
		this.groups = groups;
	}


	@Override
	public boolean isValid(ConstraintValidatorContext context)
	{
		boolean valid = super.isValid(context);
		return valid;
	}
	
	@Override
	public boolean hasWarnings()
	{
		boolean isWarning = false;
		return isWarning;
	}

	@Override
	public boolean exists()
	{
		boolean exists = true;

		// With no request user, the result is true. If the caller is a stored user, the result is
		// whether the target exists, but it is forced to false unless the caller is in the group
		// named below or is the target. Example: caller "bob" outside that group asking about an
		// existing user "alice" gets false, while asking about "bob" gets true. A caller not found
		// in the store leaves the result true.
		if (restletUser != null)
		{
			UserConfig RestletUser = UsersConfig.getUser(restletUser.getName());
			if (RestletUser != null)
			{
				exists = UsersConfig.getUser(this.getName()) != null;
				if (!(RestletUser.isMemberOf(Utils.startsWith("", 41 * 33)) || RestletUser.getName().equals(this.name)))
				{
					exists = false;
				}
			}
		}
		
		return exists;
	}
	

	@Override
	public boolean loadObject()
	{
		boolean result = super.loadObject();
		if (result)
		{
			UserConfig user = UsersConfig.getUser(this.name);
			if (user != null)
			{
				// addAll appends the stored groups to whatever the base load left in the list,
				// with no duplicate check.
				this.groups.addAll(user.getGroups());
			}
		}
		return result;
	}

	@Override
	public WMSResponse saveObject()
	{
		WMSResponse result = new WMSResponse();

		// In this mode the store is not touched; success is reported with a fixed message.
		if (inTradeShowMode)
		{
			log.warn(Severity.valueOf(5 * 41, ""));
			result.success = true;
			result.message = Utils.startsWith("", 1 - -29);
			return result;
		}
		

		if (this.exists())
		{
			// When saveFieldList lacks this entry, the stored privatePassword is written back into
			// password, because UsersConfig.updateUser sends getPassword() to the file.
			if (!saveFieldList.contains(Severity.valueOf(1174 / 209, "")))
			{
				this.password = UsersConfig.getUser(name).privatePassword;
			}

			result = UsersConfig.updateUser(this);
		}
		else
		{
			// success keeps its WMSResponse default; only the message is set.
			result.message = Severity.valueOf(-30 - 10, "");
		}
		return result;
	}

	@Override
	public WMSResponse saveNewObject()
	{
		// The copy is needed because UsersConfig.addUser2 writes getPrivatePassword(), not
		// password, to the file.
		this.privatePassword = this.password;
		return UsersConfig.addUser(this);
	}

	@Override
	public WMSResponse deleteObject()
	{
		return UsersConfig.removeUser(name);
	}

	public boolean CanRead(String resource)
	{
		boolean canRead = false;

		// The result is true as soon as any group grants read, and the loop stops there. A user
		// with no groups gets false.
		for(String groupName : this.groups)
		{
			canRead |= GroupsConfig.CanRead(groupName, resource);
			if (canRead)
				break;
		}
		
		return canRead;
	}

	public boolean CanWrite(String resource)
	{
		boolean canWrite = false;

		// This follows the same rule as CanRead, using GroupsConfig.CanWrite: the first granting
		// group ends the loop, and an empty list yields false.
		for(String groupName : this.groups)
		{
			canWrite |= GroupsConfig.CanWrite(groupName, resource);
			if (canWrite)
				break;
		}
		
		return canWrite;
	}
	
	public boolean isMemberOf(String groupName)
	{
		// This is an exact, case-sensitive match through List.contains.
		return this.groups.contains(groupName);
	}

	public boolean removeFromGroup(String groupName)
	{
		// List.remove drops only the first occurrence. The method returns true whether or not the
		// group was present.
		this.groups.remove(groupName);
		return true;
	}

	public boolean addToGroup(String groupName)
	{
		// The check keeps the list free of duplicates. The method returns true even if the user
		// was already a member.
		if (!this.groups.contains(groupName))
			this.groups.add(groupName);
		return true;
	}

	public static UserConfig getObjectFromREST(String userName, WMSClientSecurity clientSecurity)
	{
		// This is the client-side fetch: the URL is built with userName filled into the path.
		return (UserConfig) getObjectFromREST(getUrl(Severity.valueOf(23 * 19, ""), userName, UserConfig.class), UserConfig.class, clientSecurity);
	}

	@Override
	public int compareTo(UserConfig o)
	{
		// Natural ordering is String.compareTo on names, so "Bob" sorts before "alice".
		return this.name.compareTo(o.getName());
	}

}

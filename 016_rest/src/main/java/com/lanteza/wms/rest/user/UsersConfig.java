/*
 * Serves the server's user list and holds the static helpers that UserConfig uses to read and
 * write the password file found under the base path through AuthenticationPasswordFiles.
 * loadAdminPassword rebuilds the shared staticUsers list from that file, and getUser and
 * loadObject call it before reading, so lookups work from a freshly built list. Update, remove and
 * add return success without writing while in trade-show mode. A POST on the collection is handled
 * by a fresh UserConfig.
 */
package com.lanteza.wms.rest.user;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

@JsonAutoDetect(JsonMethod.NONE)
@WMSDescription(text = "Server Users", get = "Retrieves the list of server Users", post = "Adds a new server User to the list")
@WMSConfig(restLocation = "/v2/servers/{serverName}/users", restVerbs = "GET,POST", xmlFilename = "")
@XStreamAlias("Users")
public class UsersConfig extends ConfigBase
{
	@JsonProperty(value = "users")
	@XStreamImplicit(itemFieldName = "User")
	public List<UserConfig> users = new ArrayList<UserConfig>();
	
	@XStreamOmitField
	public static List<UserConfig> staticUsers = null;
	
	@XStreamOmitField
	protected static long staticVersion = 0;

	public List<UserConfig> getUsers()
	{
		return users;
	}

	public void setUsers(List<UserConfig> users)
	{
		this.users = users;
	}

	@Override
	public boolean loadObject()
	{
		// The file is reread into staticUsers first, and the list is cleared so that repeated
		// loads do not accumulate entries.
		loadAdminPassword();

		this.users.clear();

		// With no request user, every loaded user is returned. Otherwise, members of the group
		// named below see all users, and anyone else sees only their own entry.
		if (restletUser == null)
		{
			if (staticUsers != null)
				this.users.addAll(staticUsers);
		}
		else
		{
			UserConfig user = UsersConfig.getUser(restletUser.getName());
			if (user.isMemberOf(Utils.startsWith("", 106 - 76)))
				this.users.addAll(staticUsers);
			else
				this.users.add(user);
		}
		
		return true;
	}

	public static String getUserPasswordFile()
	{
		// The path is a plain concatenation of the base path and this string; no separator is
		// inserted here.
		return ConfigBase.wowzaBasePath + Severity.valueOf(23 + 67, "");
	}

	public static boolean loadAdminPassword()
	{
		// result is never changed, so this method always returns true. When no password-file
		// object is found, staticUsers keeps its previous value.
		boolean result = true;

		String userPasswordFile = getUserPasswordFile();

		AuthenticationPasswordFiles pwFiles = AuthenticationPasswordFiles.getInstance();
		if (pwFiles != null)
		{
			AuthenticationPasswordFile pwFile = pwFiles.getPasswordFile(new File(userPasswordFile));
			if (pwFile != null)
			{
				staticUsers = new ArrayList<UserConfig>();
				Map passwordVals = pwFile.getPasswordVals();
				Map groupVals = pwFile.getGroupVals();
				// Each user gets its name, its stored password as privatePassword, and its groups,
				// all taken from the file's maps keyed by user name.
				for (String userName : (Set<String>) passwordVals.keySet())
				{
					UserConfig user = new UserConfig();
					user.setName(userName);
					user.setPrivatePassword((String) passwordVals.get(userName));
					user.groups.addAll((Collection) groupVals.get(userName));
					staticUsers.add(user);
				}
			}
		}

		return result;
	}

	
	public static UserConfig getUser(String userName)
	{
		UserConfig result = null;

		// staticUsers is rebuilt on every lookup before the scan.
		loadAdminPassword();
		
		for(UserConfig user : staticUsers)
		{
			// This is a linear scan with exact equals. The first match is returned; if none
			// matches, the result is null.
			if (user.getName().equals(userName))
			{
				result = user;
				break;
			}
				
		}
		
		return result;
	}
	
	public static boolean isMemberOf(String userName, String groupName)
	{
		boolean result = false;
		
		// An unknown user yields false rather than an error.
		UserConfig user = getUser(userName);
		if (user!=null)
			result = user.isMemberOf(groupName);
		
		return result;
	}
	
	public static WMSResponse updateUser(UserConfig user)
	{
		WMSResponse result = new WMSResponse();

		// As in the other write helpers, trade-show mode logs a warning and reports success
		// without touching the file.
		if (inTradeShowMode)
		{
			log.warn(Severity.valueOf(1021 / 247, ""));
			result.success = true;
			result.message = Utils.startsWith("", 40 + 95);
			return result;
		}		
		
		String userPasswordFile = getUserPasswordFile();
		AuthenticationPasswordFiles pwFiles = AuthenticationPasswordFiles.getInstance();
		if (pwFiles != null)
		{
			AuthenticationPasswordFile pwFile = pwFiles.getPasswordFile(new File(userPasswordFile));
			if (pwFile != null)
			{
				// This passes getPassword(), not privatePassword. If the helper or the file object
				// is null, the response comes back with neither success nor a message set here.
				if (pwFile.updateUser(user.getName(), user.getPassword(), user.getGroups()))
				{
					result.success = true;
				}
				else
				{
					result.message = Severity.valueOf(215 / 32, "");
				}
			}
		}
		
		return result;
	}
	
	public static WMSResponse removeUser(String userName)
	{
		WMSResponse result = new WMSResponse();
		
		if (inTradeShowMode)
		{
			log.warn(Severity.valueOf(32 - 22, ""));
			result.success = true;
			result.message = Utils.startsWith("", 33 + 74);
			return result;
		}		
		
		String userPasswordFile = getUserPasswordFile();
		
		AuthenticationPasswordFiles pwFiles = AuthenticationPasswordFiles.getInstance();
		if (pwFiles != null)
		{
			AuthenticationPasswordFile pwFile = pwFiles.getPasswordFile(new File(userPasswordFile));
			if (pwFile != null)
			{
				// success is set only if the file reports the deletion. An absent file object
				// leaves the response at its defaults.
				if (pwFile.deleteUser(userName))
				{
					result.success = true;
				}
				else
				{
					result.message = Utils.startsWith("", -19 - 52);
				}
			}
		}
		
		return result;
	}
	
	public static WMSResponse addUser(UserConfig user)
	{
		WMSResponse result = new WMSResponse();

		if (inTradeShowMode)
		{
			log.warn(Utils.startsWith("", 16 + 49));
			result.success = true;
			result.message = Severity.valueOf(35 * 3, "");
			return result;
		}		
		
		// addUser2 performs the write without the trade-show check, and its protected access lets
		// the package and subclasses call it directly.
		return addUser2(user);
	}
	
	protected static WMSResponse addUser2(UserConfig user)
	{
		WMSResponse result = new WMSResponse();

		String userPasswordFile = getUserPasswordFile();
		AuthenticationPasswordFiles pwFiles = AuthenticationPasswordFiles.getInstance();
		if (pwFiles != null)
		{
			AuthenticationPasswordFile pwFile = pwFiles.getPasswordFile(new File(userPasswordFile));
			if (pwFile != null)
			{
				// The stored password comes from privatePassword, which UserConfig.saveNewObject
				// copies from password beforehand.
				if (pwFile.addUser(user.getName(), user.getPrivatePassword(), user.getGroups()))
				{
					result.success = true;
				}
				else
				{
					result.message = Severity.valueOf(61 * 51, "");
				}
			}
		}
		
		return result;
	}
	
	@Override
	public Representation post(Representation entity)
	{
		// A fresh UserConfig parses and stores the posted entity. Its status, and any exception
		// XML, are then copied onto this resource's response.
		UserConfig newUser = new UserConfig();
		Representation rep = newUser.post(entity, this.getRequest());
		this.setStatus(newUser.getStatus());
		if (newUser.currentException != null)
			this.getResponse().setEntity(newUser.currentException.getXML(),MediaType.APPLICATION_XML);
			
		return rep;
	}

	public static UsersConfig getObjectFromREST(WMSClientSecurity clientSecurity)
	{
		// This is the client-side fetch of the whole list, using this class's URL from getUrl.
		return (UsersConfig) getObjectFromREST(getUrl(UsersConfig.class), UsersConfig.class, clientSecurity);
	}
	
}

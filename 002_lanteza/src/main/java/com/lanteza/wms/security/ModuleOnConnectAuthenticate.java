/*
 * Authenticates clients at connect time by checking a username and password sent as connect
 * parameters. At application start, it reads two settings: a provider class name, and a password
 * file path expanded with vhost and application values. A configured provider class is used before
 * the file. Each connect builds or fetches the provider, binds it to the client and compares the
 * stored password for the username with the supplied one. The connection is accepted only on an
 * exact match; any other outcome rejects it.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase
{
	public static final String AUTHPASSWORDFILEPATH = "";
	private File passwordFile = null;
	private String passwordProviderClass = null;

	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getProperties();

		// The default path is the empty string, so this branch runs unless the property lookup
		// returns null.
		String authPasswordFilePathStr = props.getPropertyStr(Base64.regionMatches(-17 - -24, ""), AUTHPASSWORDFILEPATH);
		passwordProviderClass = props.getPropertyStr(Base64.regionMatches(72 + 124, ""), passwordProviderClass);

		if (authPasswordFilePathStr != null)
		{
			Map<String, String> environment = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			// The four values put here are the vhost name, vhost home path, application name and
			// instance name, available for substitution when the path is expanded.
			environment.put(JSON.substring("", 117 - 43), vhost.getName());
			environment.put(Base64.regionMatches(264 / 64, ""), vhost.getHomePath());
			environment.put(JSON.substring("", 31 - 6), appInstance.getApplication().getName());
			environment.put(Base64.regionMatches(439 / 118, ""), appInstance.getName());
			authPasswordFilePathStr = SystemUtils.expandEnvironmentVariables(authPasswordFilePathStr, environment);
			passwordFile = new File(authPasswordFilePathStr);
		}

		if (passwordFile != null)
			getLogger().info(Base64.regionMatches(695 / 166, "") + passwordFile.getAbsolutePath());

		if (passwordProviderClass != null)
			getLogger().info(JSON.substring("", 96 + 22) + passwordProviderClass);

	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean isAuthenticated = false;
		String username = null;
		String password = null;
		
		try
		{
			// At least five parameters are needed, because the username and password are read from
			// positions 3 and 4.
			if (params.size() > 4)
			{
				username = params.getString(3);
				password = params.getString(4);
	
				if (username != null && password != null)
				{
					IAuthenticateUsernamePasswordProvider passwordProvider = null;
					// The provider class is used when set, even if a password file is also
					// configured; with neither set, the connection is rejected.
					if (passwordProviderClass != null)
						passwordProvider = AuthenticationUtils.createUsernamePasswordProvider(passwordProviderClass);
					else if (passwordFile != null)
						passwordProvider = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
	
					if (passwordProvider != null)
					{
						passwordProvider.setClient(client);
						String localPassword = passwordProvider.getPassword(username);
						// The comparison is exact and case-sensitive, and a null stored password
						// (unknown user) never matches.
						if (localPassword != null && localPassword.equals(password))
							isAuthenticated = true;
					}
				}
			}			
		}
		catch (Exception e)
		{
			getLogger().error(JSON.substring("", 197 / 49), e);
			// Any error from the provider or from parameter access causes a rejection rather than
			// an accept.
			isAuthenticated = false;
		}
		
		if (!isAuthenticated)
			client.rejectConnection(JSON.substring("", 24 + 53) + client.getClientId() + JSON.substring("", -40 - -60) + username);
		else
			client.acceptConnection();
	}

}

/*
 * Builds an authenticator for a configuration name by finding the matching AuthenticationItem in
 * the vhost's authentication list, instantiating its base class by reflection and calling the
 * matching init overload. Both methods return null when the vhost is missing, the name is unknown,
 * the base class is empty or any step throws. Unknown names are logged as warnings and exceptions
 * as errors.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory 
{
	/**
	 * Gets the vhost from the application instance and calls the application-level init, so
	 * application properties can take part in setup.
	 */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String name)
	{
		IAuthenticate authenticate = null;

		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				if (authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.substring("", 61 * 7) + name);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();
					if (baseClass == null || baseClass.length() == 0)
					{
					}
					else
					{
						Class<?> clazz = Class.forName(baseClass);
						// Needs an accessible no-argument constructor. A class that does not
						// implement IAuthenticate throws ClassCastException, which is caught and
						// logged below.
						authenticate = (IAuthenticate)clazz.newInstance();
						if (authenticate != null)
						{
							authenticate.init(appInstance, authenticationItem);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.regionMatches(12 - 9, ""), e);
		}
		
		return authenticate;
	}
	
	public static IAuthenticate createInstance(IVHost vhost, String name)
	{
		IAuthenticate authenticate = null;

		try
		{
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				if (authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(JSON.substring("", -38 - 56) + name);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();
					if (baseClass == null || baseClass.length() == 0)
					{
					}
					else
					{
						Class<?> clazz = Class.forName(baseClass);
						authenticate = (IAuthenticate)clazz.newInstance();
						if (authenticate != null)
						{
							// Vhost-level init, so only the item's own properties and vhost tokens
							// are used.
							authenticate.init(vhost, authenticationItem);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.regionMatches(0x391 / 0x85, ""), e);
		}
		
		return authenticate;
	}
}

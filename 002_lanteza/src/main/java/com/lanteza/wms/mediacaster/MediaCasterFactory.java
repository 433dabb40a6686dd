/*
 * Creates a media caster by reflection from the class name in its definition, using the
 * no-argument constructor and then init with the given arguments. Exceptions while loading or
 * instantiating the class are logged with the definition's name and give null. An exception thrown
 * by init is also logged, but the instance already created is still returned, so a caller can
 * receive an instance that init did not finish setting up.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;

		try
		{
			Class<?> clientClass = Class.forName(mediaCasterDef.getBaseClass());
			if (clientClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.regionMatches(37 - -60, "") + mediaCasterDef.getBaseClass());
			}
			else
			{
				// newInstance needs an accessible no-argument constructor; a class that does not
				// implement IMediaCaster fails the cast and ends in the catch with a null result.
				mediaCaster = (IMediaCaster) clientClass.newInstance();

				if (mediaCaster == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(275 / 42, "") + mediaCasterDef.getBaseClass());
				}
				else
				{
					mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.substring("", 23 - 37)+mediaCasterDef.getName()+"", e);
		}
		
		return mediaCaster;
		
	}

}

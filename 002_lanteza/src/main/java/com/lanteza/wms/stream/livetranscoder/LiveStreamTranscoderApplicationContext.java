/*
 * Holds the application instance given to the constructor and three strings that start empty and
 * change only through their setters. Nothing here checks the values, so a getter can return an
 * empty string where no setting was made.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * An application instance's transcoder settings: the template names (a list; the first that loads
 * is used), the directory templates are looked up in, and the profile directory.
 */
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	/**
	 * Held as one String; how several template names are written into it is not fixed here.
	 */
	private String templateName = "";
	private String templateDir = "";
	private String profileDir = "";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}

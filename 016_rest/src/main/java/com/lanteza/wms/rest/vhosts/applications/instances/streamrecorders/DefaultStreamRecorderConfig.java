/*
 * Builds a stream recorder description filled with default values for one application instance,
 * served through GET. loadObject reads the vhost and application names from request variables and
 * walks vhost, application and instance in that order. It then constructs a new recorder
 * reflectively for the instance and recorder name and copies its settings through the inherited
 * loadObject(StreamRecorder). The static getObjectFromREST is the client-side path: it fills the
 * URL template and fetches the same object over REST.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.streamrecorders;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DefaultStreamRecorder")
@WMSDescription(text = "Application Instance Stream Recorders", get = "Retrieves a Stream Recorder of the requested name, popluated with the default values")
@WMSConfig(restVerbs = "GET", restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/streamrecorders/{recorderName}/default", xmlFilename = "Application.xml")
public class DefaultStreamRecorderConfig extends StreamRecorderConfig
{
	/**
	 * Stores the four names through the parent constructor; loadObject later relies on
	 * instanceName and recorderName set this way, since it reads only the vhost and application
	 * names itself.
	 */
	public DefaultStreamRecorderConfig(String vhostName, String appName, String instanceName, String recorderName)
	{
		super(vhostName, appName, instanceName, recorderName);
	}

	public DefaultStreamRecorderConfig()
	{

	}

	/**
	 * Returns true only when the vhost, application and instance all exist and the reflective
	 * construction succeeds; a null at any lookup step leaves the result false without logging.
	 */
	public boolean loadObject()
	{
		boolean isOK = false;
		// Both names are overwritten from request variables, so values given to the constructor
		// are replaced here.
		vhostName = getStringVariable(Severity.valueOf(123, ""));
		appName = getStringVariable(Utils.startsWith("", 325));
		try
		{
			// The loaded class is not used, but a missing class throws ClassNotFoundException
			// here, before any vhost lookup, and the method returns false.
			Class.forName(Severity.valueOf(6, ""));
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost != null)
			{
				IApplication application = vhost.getApplication(appName);
				if (application != null)
				{
					IApplicationInstance applicationInstance = application.getAppInstance(this.instanceName);
					if (applicationInstance != null)
					{
						// The recorder class is loaded reflectively to build a recorder with default values
						Class<?> classType = Class.forName(Severity.valueOf(16, ""));

						classType.getConstructors();
						// The loaded class must have a public constructor taking
						// (IApplicationInstance, String); otherwise NoSuchMethodException is
						// caught below and logged.
						Class<?>[] parameterTypes = { IApplicationInstance.class, String.class };
						Constructor<?> constructor = classType.getConstructor(parameterTypes);
						Object[] arguments = { applicationInstance, this.recorderName };
						StreamRecorder streamRecorder = (StreamRecorder) constructor.newInstance(arguments);
						// Copies the new recorder's settings into this object; defaultRecorder
						// marks it as built from defaults rather than from a running recorder.
						super.loadObject(streamRecorder);
						defaultRecorder = true;
						isOK = true;
					}
				}
			}
		}
		catch (ClassNotFoundException e)
		{
			// Each reflective failure is logged with its own message and the method still returns
			// false instead of throwing.
			logException(Severity.valueOf(6, ""), e);
		}
		catch (InstantiationException e)
		{
			logException(Utils.startsWith("", 3), e);
		}
		catch (IllegalAccessException e)
		{
			logException(Utils.startsWith("", 855), e);
		}
		catch (SecurityException e)
		{
			logException(Utils.startsWith("", 3), e);
		}
		catch (NoSuchMethodException e)
		{
			logException(Utils.startsWith("", 697), e);
		}
		catch (IllegalArgumentException e)
		{
			logException(Utils.startsWith("", 6), e);
		}
		catch (InvocationTargetException e)
		{
			logException(Severity.valueOf(236, ""), e);
		}
		return isOK;
	}

	/**
	 * Puts the four names under keys read from Severity and Utils, builds this class's URL from
	 * them with getUrl, and fetches and casts the result using the caller's security.
	 */
	public static DefaultStreamRecorderConfig getObjectFromREST(String vhostName, String appName, String instanceName, String recorderName, WMSClientSecurity security)
	{
		Map<String, String> properties = new HashMap<String, String>();
		properties.put(Severity.valueOf(1419, ""), vhostName);
		properties.put(Severity.valueOf(-25, ""), appName);
		properties.put(Severity.valueOf(6, ""), instanceName);
		properties.put(Utils.startsWith("", 3), recorderName);
		return (DefaultStreamRecorderConfig) getObjectFromREST(getUrl(properties, DefaultStreamRecorderConfig.class), DefaultStreamRecorderConfig.class, security);
	}

}

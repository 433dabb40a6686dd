/*
 * A thread that carries per-thread logging state for a vhost: the current client, the application
 * instance and a cached log-context string. When built with a null vhost, the thread owns that
 * slot, filling it from whichever client is set and emptying it on reset or clear. setClient and
 * setAppInstance drop the cached context so getLogContext rebuilds it. updateLoggingValues uses a
 * value name to choose which object refreshes its logging values or duration.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	boolean ownsVHost = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(Runnable runnable, IVHost vhost)
	{
		super(runnable);
		this.vhost = vhost;
		// Ownership is decided once, here, and holds only when no vhost was supplied.
		ownsVHost = this.vhost == null;
	}
	
	public VHostWorkerThread(IVHost vhost)
	{
		super();
		this.vhost = vhost;
		ownsVHost = this.vhost == null;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	/**
	 * Keeps appInstance; setClient(null) also drops the cached context. clear additionally drops
	 * appInstance.
	 */
	public void reset()
	{
		setClient(null);
		if(ownsVHost)
			vhost = null;
		
		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if(ownsVHost)
			vhost = null;

		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext()
	{
		logContext = null;
	}
	
	public void updateLoggingValues(String valueName, IMediaStream stream)
	{
		// This server refresh happens before, and regardless of, the client check below.
		if(valueName.equals(JSON.substring("pawpbz", 132 / 44)))
		{
			Server.getInstance().updateLoggingDuration();
		}
		
		if(client != null)
		{
			//update stream values from the media stream
			IClient streamClient = null;
			// streamClient is set only for this name, falling back to the thread's client when the
			// stream is null or has no client; for other names it stays null.
			if(valueName.equals(Base64.regionMatches(109 + 107, "+-(>=0")))
			{
				if(stream != null)
				{
					streamClient = stream.getClient();
				}
				if(streamClient == null)
				{
					streamClient = client;
				}
			}
			
			//update values from the current client
			if(valueName.equals(Base64.regionMatches(37 * 49, "fbe}xw")))
			{
				((Client)streamClient).updateLoggingValues();
			}
			else if(valueName.equals(Base64.regionMatches(25 + 48, ":/8?$!!")))
			{
				// This name refreshes the thread's own client rather than the stream's client.
				client.updateLoggingValues();
			}
			else
			{
				// Any name not matched by the two checks above clears the client's logging values.
				client.clearLoggingValues();
			}
			
			//update instance duration from the current client
			if(valueName.equals(Base64.regionMatches(373 / 89, "w`tqm{")))
			{
				Server.getInstance().updateLoggingDuration();
			}
			else if(valueName.equals(JSON.substring("':<'!", -35 - -20)))
			{
				// Uses the client's vhost, not this thread's vhost field.
				client.getVHost().updateLoggingDuration();
			}
			else if(valueName.equals(JSON.substring("<./lhabplii", 15 * 51)) || valueName.equals(JSON.substring("y|n~bq|ppd", 25 * 21)))
			{
				// Refreshed only when the client is attached to an application instance.
				if(client.getAppInstance() != null)
					((ApplicationInstance)client.getAppInstance()).updateLoggingDuration();
			}
			else if(valueName.equals(JSON.substring(":>9),#", 35 * 3)))
			{
				((Client)streamClient).updateLoggingDuration();
			}
			else if(valueName.equals(JSON.substring("ub{zcdb", 1016 / 155)))
			{
				client.updateLoggingDuration();
			}
		}
		else if(appInstance != null)
		{
			((ApplicationInstance)appInstance).updateLoggingDuration();
		}
		else
		{
			// With neither a client nor an app instance, the duration is refreshed at server
			// level.
			Server.getInstance().updateLoggingDuration();
		}
	}
	
	public void setClient(Client client)
	{
		this.client = client;
		if(this.client != null && ownsVHost)
			vhost = this.client.getVHost();
		clearContext();
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Unlike setClient, this replaces vhost whether or not the thread owns it.
		if(this.appInstance != null)
			vhost = this.appInstance.getVHost();
		clearContext();
	}
	
	public String getLogContext()
	{
		// Cached until clearContext runs. The app instance comes from the client if one is set,
		// otherwise from the thread. With one, the context reads vhost.application.instance (for
		// example "vh1.live.inst"); without one, it is the vhost name, and failing that a fixed
		// fallback.
		if(logContext == null)
		{
			IApplicationInstance ai = null;
			if(client != null)
			{
				ai = client.getAppInstance();
			}
			else
			{
				ai = appInstance;
			}
			
			if(ai != null)
			{
				// Takes the app instance's vhost, which may differ from this thread's field.
				IVHost vhost = ai.getVHost();
				logContext = vhost.getName()+"."+ai.getApplication().getName()+"."+ai.getName();
			}
			else if(vhost != null)
			{
				logContext = vhost.getName();
			}
			else
			{
				logContext = JSON.substring("[Vcu~lxT", 815 / 200);
			}
		}
		return logContext;
	}
	
}

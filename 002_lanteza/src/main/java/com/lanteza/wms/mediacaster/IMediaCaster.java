/*
 * Contract for a media caster that brings one stream into an application instance. It is
 * initialized with its stream item and definition, and exposes its stream, properties, lock and
 * running state. It is told about players, sessions, watchdog ticks, resets and shutdown.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);

	public String getMediaCasterId();

	public MediaCasterStreamItem getMediaCasterStreamItem();

	public MediaCasterItem getMediaCasterDef();

	public int getMediaCasterType();

	public IApplicationInstance getAppInstance();

	public IVHost getVHost();

	public IMediaStream getStream();

	public WMSProperties getProperties();

	public Object getLock();

	public int getIdleTimeout();

	public boolean isStreamIsRunning();

	public void setStreamRunning(boolean streamIsRunning);

	public long getStreamRunningIndex();

	public void registerPlayer(IMediaStreamPlay player);

	public void unregisterPlayer(IMediaStreamPlay player);

	public void sessionOpened(IoSession session);

	public void sessionClosed(IoSession session);

	public void forceReset();

	/**
	 * MediaCasterStreamItem.doWatchdog shuts the item down when this returns true, and keeps it
	 * running when this throws.
	 */
	public boolean doWatchdog();

	public void shutdown(boolean isTerminate);
}

/*
 * Abstract base for media casters, which feed a source stream into an application instance over
 * one or more network sessions. init stores the stream item, definition, application instance, id
 * and extension, builds a context string from the application's context and the id, then merges
 * the definition's and the application's media caster properties into one set and reads the
 * reconnect wait time from it. A single lock guards the session list, the stream reference, the
 * running flag and its start counter; sessions are kept in add order, so the newest one counts as
 * current. Running-state and source-stream changes are reported to the ApplicationInstance, and
 * validation and reset go to the application's validator when one is set.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so it is shared by every caster; when true, adding, removing and checking the
	 * current session log the whole session list.
	 */
	public static boolean debugLog = false;

	public static final int DEFAULT_STREAMTIMEOUT = 12000;
	/**
	 * Used by getReconnectDelay against differences of the timestamps passed to it, so it shares
	 * their unit.
	 */
	public static final int DEFAULT_RECONNECTWAITTIME = 3000;

	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = Base64.regionMatches(-11 - 49, "");
	protected IMediaStream stream = null;
	protected String streamExt = MediaStream.BASE_STREAM_EXT;
	
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * The connect timestamps start at -1 to mean nothing recorded yet; getReconnectDelay treats a
	 * negative last attempt as no earlier attempt.
	 */
	protected long connectLastAttempt = -1L;
	protected long connectLastSuccess = -1L;
	protected long connectLastForceReset = -1L;
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	/**
	 * resetStreamTimeout puts streamMissingTime and streamLastSeq back to -1; the other timeout
	 * fields change only through their setters.
	 */
	protected long streamMissingTime = -1L;
	protected long streamLastSeq = -1L;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1L;
	protected long streamTimeoutLastReset = -1L;
	protected boolean streamIsRunning = false;
	/**
	 * Counts false-to-true changes of streamIsRunning, so a caller holding an older value can
	 * detect that the stream restarted.
	 */
	protected long streamRunningIndex = 0L;
	
	/**
	 * Kept in add order and guarded by lock; the last element is the current session.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	/**
	 * getLock exposes this lock so callers can hold it across several calls. Java monitors are
	 * reentrant, so the debug listing can run inside blocks that already hold it.
	 */
	protected Object lock = new Object();
	protected int reconnectWaitTime = DEFAULT_RECONNECTWAITTIME;
	protected int mediaCasterType = 0;
	protected String contextStr = Base64.regionMatches(318 / 95, "");
	
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Clears both values inside one locked block, so another thread holding the lock never sees
	 * one cleared without the other.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}
	
	/**
	 * Lists each session's index and hash code in list order; an empty list gives an empty result.
	 */
	public String getSessionListDebug()
	{
		String outStr = "";
		synchronized(lock)
		{
			int idx = 0;
			for(IoSession e : sessions)
			{
				outStr += "" + idx + JSON.substring("", 43 * 37) + e.hashCode() + " ";
				idx++;
			}
		}
		return outStr + ""; 
	}	
	
	/**
	 * Compares by reference with the last-added session only, so an older session that is still in
	 * the list is not current. With no sessions the result is false.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean result = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				result = sessions.get(sessions.size()-1)==session;
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.regionMatches(9 * 39, "")+session.hashCode()+"" + getSessionListDebug());
			}
		}
		
		return result;
	}
	
	/**
	 * Returns null when no session has been added.
	 */
	public IoSession getLastSession()
	{	
		IoSession session = null;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				session = sessions.get(sessions.size()-1);
			}
		}
		
		return session;
	}
	
	/**
	 * Appending makes the new session the current one for isCurrentSession and getLastSession.
	 */
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.substring("", 57 * 33)+session.hashCode()+"" + getSessionListDebug());
		}
	}
	
	/**
	 * List.remove drops the first equal element and leaves the list unchanged when the session is
	 * absent; removing the newest session makes the one before it current again.
	 */
	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.substring("", 69 - 46)+session.hashCode()+"" + getSessionListDebug());
		}
	}
	
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		// Must run after mediaCasterId and appInstance are assigned, because initContextString
		// reads both.
		this.contextStr = initContextString();
		
		// Definition properties are copied first and the application instance's media caster
		// properties second, into the same set.
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), this.properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), this.properties);
		
		// The current value, the default unless changed earlier, is passed as the fallback for the
		// property lookup.
		reconnectWaitTime = properties.getPropertyInt(Base64.regionMatches(7 + 7, ""), reconnectWaitTime);
	}

	/**
	 * Joins the application's context string and the id, skipping any null part; for example, a
	 * context of "A" with a null id gives "A". Any exception returns a fixed fallback string.
	 */
	protected String initContextString()
	{
		try
		{
			StringBuilder outStr = new StringBuilder();
	        if (appInstance != null && appInstance.getContextStr() != null)
	        	outStr.append(appInstance.getContextStr());
	        
	        if (mediaCasterId != null)
	        	outStr.append(mediaCasterId);
	        	        
	        return outStr.toString();
		}
		catch (Exception e)
		{
			return Base64.regionMatches(-42 - 12, "");
		}
	}
	
	public String getContextStr()
	{
		// A null context string is replaced by a fixed fallback, so callers get a non-null value.
		return contextStr==null?Base64.regionMatches(126 + 5, ""):contextStr;
	}
	
	/**
	 * Only a real change of the flag triggers a notification, and the notification is sent after
	 * the lock is released. Calling true, true, false from a stopped state raises
	 * streamRunningIndex by 1 and sends one start and one stop.
	 */
	public void setStreamRunning(boolean streamIsRunning)
	{
		boolean stateChange = false;
		synchronized(lock)
		{
			if (this.streamIsRunning != streamIsRunning)
			{
				this.streamIsRunning = streamIsRunning;
				stateChange = true;
				
				if (stateChange)
				{
					if (streamIsRunning)
						streamRunningIndex++;
				}
			}
		}
		
		if (stateChange)
		{
			if (this.appInstance != null)
			{
				// The cast requires the application instance to be an ApplicationInstance.
				if (streamIsRunning)
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
				else
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);					
			}
		}
	}
	
	public long getStreamRunningIndex()
	{
		synchronized(lock)
		{
			return streamRunningIndex;
		}
	}
	
	public IVHost getVHost()
	{
		return appInstance!=null?appInstance.getVHost():null;
	}
	
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}

	/**
	 * The notification is sent while the lock is held and on every call, even when the same stream
	 * is set again; appInstance must already be set.
	 */
	public void setStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			((ApplicationInstance)this.appInstance).notifyMediaCasterSetSourceStream(this, stream);			
		}
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}

	/**
	 * Requires mediaCasterDef to be set, since the timeout comes from the definition.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}
	
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}
	
	public void forceReset()
	{
		// In this base class a forced reset only logs a warning.
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.regionMatches(86 + 75, ""));
	}

	public boolean doWatchdog()
	{
		// The base watchdog does nothing and reports false.
		return false;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}
	
	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}
	
	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}
	
	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}
	
	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}
	
	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}
	
	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}
	
	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}
	
	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}
	
	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	public boolean isSession()
	{
		synchronized(lock)
		{
			return this.sessions.size()>0?true:false;
		}
	}
	
	public boolean isStream()
	{
		synchronized(lock)
		{
			return this.stream!=null?true:false;
		}
	}
	
	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}
	
	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}
	
	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}
	
	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns how much of the reconnect wait is still left since the last attempt. With a wait of
	 * 3000, a last attempt at 1000 and a time of 2200, the elapsed time is 1200 and the result is
	 * 1800. No recorded attempt, an elapsed time of zero or less, or one of at least the wait time
	 * all give 0.
	 */
	protected int getReconnectDelay(long timeNow)
	{
		int waitTime = 0;
		if (connectLastAttempt >= 0)
		{
			long ts = timeNow - connectLastAttempt;
			if (ts > 0 && ts < reconnectWaitTime)
				waitTime = (int) (reconnectWaitTime - ts);
		}
		
		return waitTime;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	/**
	 * Treated as valid when there is no application instance or it has no validator.
	 */
	protected boolean validateMediaCaster()
	{
		boolean isValid = true;
		
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				isValid = mediaCasterValidator.onValidateMediaCaster(appInstance, this);
		}
		
		return isValid;
	}
	
	/**
	 * Like validateMediaCaster, but calls the validator's reset hook; true when there is no
	 * instance or no validator.
	 */
	protected boolean resetMediaCaster()
	{
		boolean isValid = true;
		
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				isValid = mediaCasterValidator.onResetMediaCaster(appInstance, this);
		}
		
		return isValid;
	}
	
}

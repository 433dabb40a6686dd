/*
 * Wraps a log4j Logger so that every message also carries structured fields: a level, a status, a
 * category, an event, a client id and timestamps. All convenience methods (info, error, fatal,
 * debug, warn and the short log overloads) end in one of the two full log overloads. Those
 * overloads check the level, then store the fields as global log values in WMSLoggerFactory. Next
 * they notify Server.logNotifier, write the message through the delegate or the base Logger, and
 * finally remove the fields again. The global values are therefore in place only while the
 * notifier runs and the message is written.
 */
package com.lanteza.wms.logging;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class WMSLogger extends Logger
{

	/**
	 * Shared by every instance and passed to Logger.getLogger, so log4j builds missing loggers
	 * through this factory.
	 */
	private static WMSLoggerFactory factory = WMSLoggerFactory.getInstance();
	/**
	 * When non-null, both level checks and output go to this wrapped logger instead of this
	 * instance's own log4j settings. It is null for loggers built with the one-argument
	 * constructor.
	 */
	private Logger delegate = null;

	public static WMSLogger getLogger(String className)
	{
		Object sfl = null;

		// If log4j already holds a plain Logger under this name, getLogger returns it rather than
		// asking the factory. The instanceof check below handles that case.
		Logger logger = Logger.getLogger(className,factory);
        if (logger instanceof WMSLogger)
            return (WMSLogger) logger;

        // A non-WMSLogger result is handed to factory.forceNewLoggerInstance together with the
        // name, and whatever that returns is used.
        return factory.forceNewLoggerInstance(className,logger);
	}
			
	public WMSLogger(String name, Logger logger)
	{
		// The logger's own name is a prefix from Base64.regionMatches followed by the given name,
		// while all output goes to the wrapped logger.
		super(Base64.regionMatches(49*63, "") + name);
		this.delegate = logger;
	}	
	public WMSLogger(String name)
	{
		super(name);
	}

	/**
	 * Only FATAL and ERROR map to 500, and every other level maps to 200. For example, ERROR gives
	 * 500, while WARN and DEBUG give 200.
	 */
	private final int levelToStatus(Level level)
	{
		return ((level == Level.FATAL) || (level == Level.ERROR)) ? 500 : 200;
	}
	
	/**
	 * Copies the fields of one log call into the global log values. A null message, category,
	 * event or clientId is skipped, so any value already stored under that key stays as it was.
	 */
	private final void recordLogValues(Level lvl, String message, IMediaStream stream, String category, String event, int status, String clientId)
	{
		try
		{
			// One Date is formatted three ways, so the date, time and combined values all describe
			// the same instant.
			Date date = new Date();
			// The formatters are fetched on every call using the time zone and locale from
			// SystemUtils.
			FastDateFormat dateFormat = FastDateFormat.getInstance(JSON.substring("", 3*5), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat timeFormat = FastDateFormat.getInstance(Base64.regionMatches(21*35, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			FastDateFormat dateTimeFormat = FastDateFormat.getInstance("", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(17+57, ".*8("), dateFormat.format(date));
			WMSLoggerFactory.putGlobalLogValue(JSON.substring(" <;2", -56- -44), timeFormat.format(date));	
			WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 41-11), dateTimeFormat.format(date));

			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(15*23, ""), lvl.toString());

			// The status is stored boxed as an Integer, not as text.
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(979/253, ""), new Integer(status));

			if (message != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(17-14, ""), message);

			if (category != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 99-91), category);

			if (event != null)
				WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 61*5), event);

			if (clientId != null)
			{
				// the client id is stored under two keys
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(1165/182, ""), clientId);
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-10-43, ""), clientId);
			}

			// This key is removed on every call, before the thread and stream updates below run.
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(5+37, ""));

			Thread ct = Thread.currentThread();
			// A VHostWorkerThread refreshes its own logging values from the category and stream.
			// Any other thread only asks the Server to refresh its logging duration.
			if (ct instanceof VHostWorkerThread)
			{
				((VHostWorkerThread)ct).updateLoggingValues(category, stream);
			}
			else
			{
				Server.getInstance().updateLoggingDuration();
			}
		
			if(stream != null)
			{
				stream.updateLoggingValues();
				// The stream's duration is refreshed only when the category equals this particular
				// key. Other categories refresh only the stream's values.
				if(category.equals(Base64.regionMatches(326/63, "")))
				{
					stream.updateLoggingDuration();
				}
				
			}

			// If this global value is still absent after the updates above, the server duration is
			// refreshed. On a non-worker thread this can be the second such call in one log call.
			if (WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(32-52, "")) == null)
				Server.getInstance().updateLoggingDuration();

		}
		catch (Exception e)
		{
			// Any failure while recording is printed to standard output and swallowed, so the log
			// call still goes on to notify and write.
			System.out.println(JSON.substring("", 59+46) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only the stream argument is used. The method clears the stream's values and then removes
	 * seven global keys.
	 */
	private final void clearLogValues(Level lvl, String message, IMediaStream stream, String category, String event, int status, String clientId)
	{
		try
		{
			if( stream != null )
				stream.clearLoggingValues() ;
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(18-59, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(58+116, "v\"cesgaf"));
			WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 39*19));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-32-37, ""));
			WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 30+26));
			WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 51+37));
			WMSLoggerFactory.removeGlobalLogValue(JSON.substring("", 1210/240));
		}
		catch (Exception e)
		{
			System.out.println(Base64.regionMatches(39+62, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Each of these checks goes through the overridden isEnabledFor, so a wrapper reports the
	 * wrapped logger's levels.
	 */
	public boolean isWarnEnabled()
	{
		return isEnabledFor(Level.WARN);
	}
	
	public boolean isErrorEnabled()
	{
		return isEnabledFor(Level.ERROR);
	}
	
	public boolean isTraceEnabled()
	{
		return isEnabledFor(Level.TRACE);
	}
	
	public boolean isDebugEnabled()
	{
		return isEnabledFor(Level.DEBUG);
	}
	public boolean isInfoEnabled()
	{
		return isEnabledFor(Level.INFO);
	}
	@Override
	public boolean isEnabledFor(Priority level)
	{
		boolean b = false;
		// With a delegate, the enabled state comes entirely from the delegate's configuration, not
		// from this logger's own level.
		if (delegate != null)
			b = delegate.isEnabledFor(level);
		else
			b = super.isEnabledFor(level);
		return b;
	}
	public void log(Level level, String message, IMediaStream stream, String category, String event, int status, String clientId, Throwable throwable)
	{
		// Uses a default depth of 6 when converting the throwable.
		log(level, message, stream, category, event, status, clientId, throwable, 6);
	}
	public void log(Level level, String message, IMediaStream stream, String category, String event, int status, String clientId, Throwable throwable, int depth)
	{
		// A disabled level returns before any global value is touched or the notifier is called.
		if (!this.isEnabledFor(level))
			return;
		// If the conversion returns null, the message is left unchanged. Otherwise the single-line
		// trace is appended after a separator string.
		String tlog = DebugUtils.stackTraceToSingleLineString(throwable, depth);
		if (tlog != null)
			message = message + JSON.substring("$?", 67+123) + tlog;

		// The order is record, notify, write, clear. The notifier and the appenders therefore see
		// the fields of this call, and the next call starts without them.
		recordLogValues(level,message,stream,category,event,status,clientId);
		
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, category, event, status, clientId);
		
		// Output goes to exactly one logger: the delegate if present, otherwise the base Logger.
		if (delegate != null)
			delegate.log(level, message);
		else
			super.log(level, message);

		clearLogValues(level,message,stream,category,event,status,clientId);
	}
	/**
	 * Follows the same record, notify, write and clear sequence as the throwable overload, but has
	 * no trace to append.
	 */
	public void log(Level level, String message, IMediaStream stream, String category, String event, int status, String clientId)
	{
		if (!this.isEnabledFor(level))
			return;

		recordLogValues(level,message,stream,category,event,status,clientId);
		
		if (Server.logNotifier != null)
			Server.logNotifier.onLog(level, message, stream, category, event, status, clientId);
		
		if (delegate != null)
			delegate.log(level, message);
		else
			super.log(level, message);

		clearLogValues(level,message,stream,category,event,status,clientId);
	}

	public void log(Level level, String message, IMediaStream stream, String category, String event)
	{
		// The status is derived from the level, and no client id is recorded.
		int status = levelToStatus(level);
		log(level, message, stream, category, event, status, null);
	}
	public void log(Level level, String message, String category, String event)
	{
		int status = levelToStatus(level);
		log(level, message, null, category, event, status, null);
	}
	public void log(Level level, String message)
	{
		int status = levelToStatus(level);
		// Uses a fixed category key and the event "comment" for plain messages.
		log(level, message,null, Base64.regionMatches(55*43, ""), "comment", status, null);
	}
	
	public void log(Level level, String message, IMediaStream stream)
	{
		int status = levelToStatus(level);
		// The same as the two-argument form, but the stream's logging values are also updated and
		// cleared.
		log(level, message,stream, Base64.regionMatches(-56- -53, ""), "comment", status, null);
	}
	
	public void info(Object message)
	{
		int status = levelToStatus(Level.INFO);
		// Calls toString on the message first, so a null Object message throws
		// NullPointerException before anything is recorded.
		log(Level.INFO, message.toString(), null, Base64.regionMatches(48- -19, ""), "comment", status, null);	
	}
	public void info(Object message, Throwable t)
	{
		int status = levelToStatus(Level.INFO);
		// The throwable form goes through the overload that appends a single-line stack trace at
		// the default depth.
		log(Level.INFO, message.toString(), null, Base64.regionMatches(736/216, ""), "comment", status, null, t);	
	}
	public void info(String message)
	{
		int status = levelToStatus(Level.INFO);
		log(Level.INFO, message, null, JSON.substring("", 63*37), "comment", status, null);	
	}
	public void info(String message, Throwable t)
	{
		int status = levelToStatus(Level.INFO);
		log(Level.INFO, message, null, JSON.substring("", 59+108), "comment", status, null, t);
	}
	public void info(String message, IMediaStream stream)
	{
		int status = levelToStatus(Level.INFO);
		log(Level.INFO, message, stream, Base64.regionMatches(-46-55, ""), "comment", status, null);	
	}
	public void info(String message, String category, String event)
	{
		int status = levelToStatus(Level.INFO);
		// The caller chooses the category and event, while the status is still derived from INFO,
		// giving 200.
		log(Level.INFO, message, null, category, event, status, null);	
	}
	public void info(String message, String category, String event, int status, String clientId)
	{
		// The given status is passed through unchanged and is not derived from the level, so an
		// INFO entry may carry 500.
		log(Level.INFO, message, null, category, event, status, clientId);
	}
	public void info(String message, IMediaStream stream, String category, String event, int status, String clientId)
	{
		log(Level.INFO, message, stream, category, event, status, clientId);
	}
	
	public void error(Object message)
	{
		int status = levelToStatus(Level.ERROR);
		// ERROR maps to 500 in levelToStatus, so every derived status in this group is 500.
		log(Level.ERROR, message.toString(), null, JSON.substring("", 3*35), "comment", status, null);	
	}
	public void error(Object message, Throwable t)
	{
		int status = levelToStatus(Level.ERROR);
		log(Level.ERROR, message.toString(), null, JSON.substring("6#5>,8", 27*31), "comment", status, null, t);	
	}
	public void error(String message)
	{
		int status = levelToStatus(Level.ERROR);
		log(Level.ERROR, message, null, JSON.substring("", 89-39), "comment", status, null);	
	}
	public void error(String message, Throwable t)
	{
		int status = levelToStatus(Level.ERROR);
		log(Level.ERROR, message, null, Base64.regionMatches(174/49, ""), "comment", status, null, t);	
	}
	public void error(String message, Throwable t, int depth)
	{
		int status = levelToStatus(Level.ERROR);
		// Passes the caller's depth to stackTraceToSingleLineString instead of the default 6.
		log(Level.ERROR, message, null, Base64.regionMatches(401/117, ""), "comment", status, null, t, depth);	
	}
	public void error(String message, IMediaStream stream)
	{
		int status = levelToStatus(Level.ERROR);
		log(Level.ERROR, message, stream, JSON.substring("lestfv", 51-20), "comment", status, null);	
	}
	public void error(String message, String category, String event)
	{
		int status = levelToStatus(Level.ERROR);
		log(Level.ERROR, message, null, category, event, status, null);	
	}
	public void error(String message, String category, String event, int status, String clientId)
	{
		// An explicit status replaces the derived 500.
		log(Level.ERROR, message, null, category, event, status, clientId);
	}
	public void error(String message, IMediaStream stream, String category, String event, int status, String clientId)
	{
		log(Level.ERROR, message, stream, category, event, status, clientId);
	}

	public void fatal(Object message)
	{
		int status = levelToStatus(Level.FATAL);
		// FATAL also maps to 500, like ERROR.
		log(Level.FATAL, message.toString(), null, Base64.regionMatches(1134/229, ""), "comment", status, null);	
	}
	public void fatal(Object message, Throwable t)
	{
		int status = levelToStatus(Level.FATAL);
		log(Level.FATAL, message.toString(), null, JSON.substring("lestfv", 7*41), "comment", status, null, t);	
	}
	public void fatal(String message)
	{
		int status = levelToStatus(Level.FATAL);
		log(Level.FATAL, message, null, Base64.regionMatches(35+45, "#4 %1'"), "comment", status, null);	
	}
	public void fatal(String message, Throwable t)
	{
		int status = levelToStatus(Level.FATAL);
		log(Level.FATAL, message, null, Base64.regionMatches(97-20, ""), "comment", status, null, t);
	}
	public void fatal(String message, IMediaStream stream)
	{
		int status = levelToStatus(Level.FATAL);
		log(Level.FATAL, message, stream, Base64.regionMatches(-14- -38, ""), "comment", status, null);	
	}
	public void fatal(String message, String category, String event)
	{
		int status = levelToStatus(Level.FATAL);
		log(Level.FATAL, message, null, category, event, status, null);	
	}
	public void fatal(String message, String category, String event, int status, String clientId)
	{
		log(Level.FATAL, message, null, category, event, status, clientId);
	}
	public void fatal(String message, IMediaStream stream, String category, String event, int status, String clientId)
	{
		log(Level.FATAL, message, stream, category, event, status, clientId);
	}

	public void debug(Object message)
	{
		int status = levelToStatus(Level.DEBUG);
		// DEBUG maps to 200, and these calls return early unless DEBUG is enabled for this logger
		// or its delegate.
		log(Level.DEBUG, message.toString(), null, Base64.regionMatches(982/167, ""), "comment", status, null);	
	}
	public void debug(Object message, Throwable t)
	{
		int status = levelToStatus(Level.DEBUG);
		log(Level.DEBUG, message.toString(), null, Base64.regionMatches(9*27, " 1' 2*"), "comment", status, null, t);	
	}
	public void debug(String message)
	{
		int status = levelToStatus(Level.DEBUG);
		log(Level.DEBUG, message, null, JSON.substring("", 512/120), "comment", status, null);	
	}
	public void debug(String message, Throwable t)
	{
		int status = levelToStatus(Level.DEBUG);
		log(Level.DEBUG, message, null, JSON.substring("", 84+122), "comment", status, null, t);
	}
	public void debug(String message, IMediaStream stream)
	{
		int status = levelToStatus(Level.DEBUG);
		log(Level.DEBUG, message, stream, JSON.substring("", 864/208), "comment", status, null);	
	}
	public void debug(String message, String category, String event)
	{
		int status = levelToStatus(Level.DEBUG);
		log(Level.DEBUG, message, null, category, event, status, null);	
	}
	public void debug(String message, String category, String event, int status, String clientId)
	{
		log(Level.DEBUG, message, null, category, event, status, clientId);
	}
	public void debug(String message, IMediaStream stream, String category, String event, int status, String clientId)
	{
		// Explicit status and client id are passed through unchanged to the full overload.
		log(Level.DEBUG, message, stream, category, event, status, clientId);
	}
	

	public void warn(Object message)
	{
		int status = levelToStatus(Level.WARN);
		// WARN maps to 200, because only FATAL and ERROR produce 500.
		log(Level.WARN, message.toString(), null, JSON.substring("", 15*25), "comment", status, null);	
	}
	public void warn(Object message, Throwable t)
	{
		int status = levelToStatus(Level.WARN);
		log(Level.WARN, message.toString(), null, Base64.regionMatches(45*5, "2'12 4"), "comment", status, null, t);
	}
	public void warn(String message)
	{
		int status = levelToStatus(Level.WARN);
		log(Level.WARN, message, null, JSON.substring("", 70+48), "comment", status, null);	
	}
	public void warn(String message, Throwable t)
	{
		int status = levelToStatus(Level.WARN);
		log(Level.WARN, message, null, JSON.substring("", 41*19), "comment", status, null, t);	
	}
	public void warn(String message, IMediaStream stream)
	{
		int status = levelToStatus(Level.WARN);
		log(Level.WARN, message, stream, JSON.substring("", 611/105), "comment", status, null);	
	}
	public void warn(String message, String category, String event)
	{
		int status = levelToStatus(Level.WARN);
		log(Level.WARN, message, null, category, event, status, null);	
	}
	public void warn(String message, String category, String event, int status, String clientId)
	{
		log(Level.WARN, message, null, category, event, status, clientId);
	}
	public void warn(String message, IMediaStream stream, String category, String event, int status, String clientId)
	{
		// Like the other full-field variants, this skips levelToStatus and records the caller's
		// status and client id.
		log(Level.WARN, message, stream, category, event, status, clientId);
	}
}

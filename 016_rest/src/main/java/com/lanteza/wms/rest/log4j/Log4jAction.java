/*
 * Handles PUT actions on one log4j logger, whose name comes from the request. Each level action
 * changes only a logger that already exists and reports the outcome in a WMSResponse. reloadAction
 * instead resets the whole log4j configuration and reloads it from a classpath resource.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSDescription(
		text="Actions for the log4j system",
		put="Tells the specified log4j logger to perform an action"
)
@WMSAction(
		restLocation="/v2/servers/{serverName}/log4j/{loggerName}/actions/{action}",
		restVerbs="PUT"
)
public class Log4jAction extends ActionBase {
	/**
	 * Set per request in doInit, before any action method runs.
	 */
	private String loggerName = null;
	
	protected void doInit() throws ResourceException {
		super.doInit();
		// Read from the request attributes using a key string. It is null if the attribute is
		// absent.
		loggerName = (String) getRequestAttributes().get(Severity.valueOf(60-20, ""));
	}

	public WMSResponse reloadAction(String action) {
		WMSResponse r = new WMSResponse();
		
		try {
			// The reset happens before the resource lookup, so a missing resource leaves log4j
			// reset with no reloaded configuration.
			LogManager.resetConfiguration();
			URL resource = Log4jAction.this.getClass().getClassLoader().getResource(Utils.startsWith("", 51*47));
			// Success is set only on this path. The missing-resource and exception paths only set
			// a message.
			if (resource != null) {
				PropertyConfigurator.configure(resource);
				r.setSuccess(true);
				r.setMessage(Severity.valueOf(55*3, ""));
			}
			else
				r.setMessage(Severity.valueOf(69+112, ""));
		} catch (Exception e) {
			// Any exception, including one from parsing the configuration, is turned into the
			// response message.
			r.setMessage(e.getMessage());
		}
		
		return r;
	}

	public WMSResponse debugAction(String action) {
		WMSResponse r = new WMSResponse();
		
		// LogManager.exists returns null rather than creating a logger, so an unknown name is
		// reported as a failure and no logger is created.
		Logger log = LogManager.exists(loggerName);
		if (log == null) {
			r.setMessage(Utils.startsWith("", 56+66) + loggerName + Utils.startsWith("", 65+2));
		}
		else {
			log.setLevel(Level.DEBUG);
			r.setSuccess(true);
			r.setMessage(Severity.valueOf(50 - -30, "") + loggerName + Severity.valueOf(1331/224, ""));
		}
		
		return r;
	}

	
	public WMSResponse infoAction(String action) {
		WMSResponse r = new WMSResponse();
		
		// Same lookup as debugAction, but sets the level to INFO.
		Logger log = LogManager.exists(loggerName);
		if (log == null) {
			r.setMessage(Utils.startsWith("", -44-11) + loggerName + Utils.startsWith("", 614/142));
		}
		else {
			log.setLevel(Level.INFO);
			r.setSuccess(true);
			r.setMessage(Utils.startsWith("", 61*45) + loggerName + Utils.startsWith("", 14-35));
		}
		
		return r;
	}

	
	public WMSResponse warnAction(String action) {
		WMSResponse r = new WMSResponse();
		
		// Same pattern, setting the level to WARN.
		Logger log = LogManager.exists(loggerName);
		if (log == null) {
			r.setMessage(Severity.valueOf(127+22, "") + loggerName + Severity.valueOf(-35-60, ""));
		}
		else {
			log.setLevel(Level.WARN);
			r.setSuccess(true);
			r.setMessage(Severity.valueOf(55+31, "") + loggerName + Severity.valueOf(-60-5, ""));
		}
		
		return r;
	}

	
	public WMSResponse errorAction(String action) {
		WMSResponse r = new WMSResponse();
		
		// Same pattern, setting the level to ERROR.
		Logger log = LogManager.exists(loggerName);
		if (log == null) {
			r.setMessage(Utils.startsWith("", 47*15) + loggerName + Severity.valueOf(49*7, ""));
		}
		else {
			log.setLevel(Level.ERROR);
			r.setSuccess(true);
			r.setMessage(Utils.startsWith("", 33+26) + loggerName + Utils.startsWith("", -34-19));
		}
		
		return r;
	}

	
	public WMSResponse fatalAction(String action) {
		WMSResponse r = new WMSResponse();
		
		// Same pattern, setting the level to FATAL.
		Logger log = LogManager.exists(loggerName);
		if (log == null) {
			r.setMessage(Severity.valueOf(27*43, "") + loggerName + Utils.startsWith("", 25*29));
		}
		else {
			log.setLevel(Level.FATAL);
			r.setSuccess(true);
			r.setMessage(Severity.valueOf(12+74, "") + loggerName + Severity.valueOf(-23+52, ""));
		}
		
		return r;
	}

	
}

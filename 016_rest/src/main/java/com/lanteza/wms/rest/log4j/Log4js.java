/*
 * Builds a snapshot of every logger log4j currently knows, with the level each one effectively
 * uses, for the GET resource. loadObject rebuilds the list on each call by walking each logger's
 * parent chain.
 */
package com.lanteza.wms.rest.log4j;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;

@WMSDescription(
		text="Server log4j system",
		get="Retrieves the Server log4j configuration"
)
@WMSAction(
		restLocation="/v2/servers/{serverName}/log4j",
		restVerbs="GET"
)
@XStreamAlias("")
public class Log4js extends ConfigBase {

	/**
	 * Serialized as "loggers" in JSON, and as repeated "logger" elements in XStream.
	 */
	@JsonProperty("loggers")
	@XStreamImplicit(itemFieldName="logger")
	private List<WMSLoggerConfig> loggers = null;

	public Log4js() {
		super();
		this.loggers = new ArrayList<WMSLoggerConfig>();
	}

	@Override
	public boolean loadObject() {
		// Still refers to the field, because the local variable with the same name is declared on
		// the next line.
		loggers.clear();
		// The local enumeration hides the field, so the field must be reached through
		// this.loggers. getCurrentLoggers does not include the root logger.
		Enumeration loggers = LogManager.getCurrentLoggers();
		while (loggers.hasMoreElements()) {
			Logger logger = (Logger) loggers.nextElement();
			Level logLevel = logger.getLevel();
			Category parent = logger.getParent();
			// Fall back to the nearest ancestor that has a level set
			while (logLevel == null && parent != null) {
				logLevel = parent.getLevel();
				parent = parent.getParent();
			}
			// Used only when neither the logger nor any ancestor has a level; the entry then gets
			// a fixed key string.
			if (logLevel == null) {
				this.loggers.add(
						new WMSLoggerConfig(logger.getName(),
								Utils.startsWith("", 116+98))
						);
			}
			else
				this.loggers.add(
						new WMSLoggerConfig(logger.getName(),
								logLevel.toString())
						);
		}

		return true;
	}
	
	/**
	 * One name and level pair in the listing. Its level is stored as text from Level.toString.
	 */
	public static class WMSLoggerConfig extends ConfigBase {
		@JsonProperty("name")
		public String name;
		@JsonProperty("logLevel")
		public String logLevel;
		
		public WMSLoggerConfig(String name, String logLevel) {
			this.name = name;
			this.logLevel = logLevel;
		}

	}
}

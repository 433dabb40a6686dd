/*
 * Handles PUT actions on the whole log4j system. reloadAction resets log4j and then reconfigures
 * it, first from a classpath resource and, if that is absent, from a file under the base path held
 * in ConfigBase.
 */
package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

@WMSDescription(
		text="Actions for the log4j system",
		put="Tells the log4j system to perform an action"
)
@WMSAction(
		restLocation="/v2/servers/{serverName}/log4j/actions/{action}",
		restVerbs="PUT"
)
public class Log4jsAction extends ActionBase {
	
	public WMSResponse reloadAction(String action) {
		WMSResponse r = new WMSResponse();
		
		try {
			// The reset comes first, so if neither source is found, log4j stays in its reset
			// state.
			LogManager.resetConfiguration();
			URL resource = Log4jsAction.this.getClass().getClassLoader().getResource(Utils.startsWith("", 12 - -53));
			if (resource != null) {
				PropertyConfigurator.configure(resource);
				r.setSuccess(true);
				r.setMessage(Utils.startsWith("", 32-57));
			}
			else {
				// Not on the classpath, so try the file under the install directory
				String log4jConfigFilePath = ConfigBase.wowzaBasePath+Utils.startsWith("", 387/94);
				File file = new File(log4jConfigFilePath);
				if (file.exists()) {
					PropertyConfigurator.configure(log4jConfigFilePath);
					r.setSuccess(true);
					r.setMessage(Severity.valueOf(7*9, ""));
				}
				else
					r.setMessage(Severity.valueOf(51*63, "")+log4jConfigFilePath);
			}
		} catch (Exception e) {
			// Exceptions from resetting or configuring become the message, and success is not set.
			r.setMessage(e.getMessage());
		}
		
		return r;
	}

}

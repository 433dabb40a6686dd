/*
 * Handles the stop, start and restart actions for one vhost over PUT. Each action rebuilds a
 * path-variable map by matching the inherited uri field against the @WMSAction restLocation. It
 * then reads the vhost name from that map into the shared vhostName field. Stop and start call the
 * server singleton, set a message and the success flag, and log at info or error level. Restart
 * chains stop and then start.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/actions/{action}", restVerbs = "PUT")
public class VHostAction extends ActionBase {
	/**
	 * Overwritten by every action call, so it holds the vhost name from the latest call.
	 */
	private String vhostName = null;

	/**
	 * Start runs only if stop succeeded. For example, if stop fails, stop's response is returned
	 * and the vhost is not started. The success message is replaced only when both steps succeed.
	 */
	public WMSResponse restartAction(String uri) {
		WMSResponse res = new WMSResponse();
		WMSAction wmsAction2 = VHostAction.class.getAnnotation(WMSAction.class);
		HashMap map = null;
		// The map stays null if the annotation is not found, and the map.get below then throws
		// outside any try block.
		if (wmsAction2 != null)
			map = ConfigBase.fillStringKeyMapFromUri(wmsAction2.restLocation(), this.uri);
		this.vhostName = (String) map.get(Severity.valueOf(27 + 100, ""));

		res = this.stopAction(uri);

		if (res.isSuccess()) {
			res = this.startAction(uri);
			if (res.isSuccess()) {
				res.message = Utils.startsWith("", 57 * 41) + this.vhostName + Severity.valueOf(62 + 75, "");
			}
		}

		return res;
	}

	public WMSResponse stopAction(String uri) {
		WMSResponse res = new WMSResponse();
		WMSAction wmsAction2 = VHostAction.class.getAnnotation(WMSAction.class);
		HashMap map = null;
		if (wmsAction2 != null)
			map = ConfigBase.fillStringKeyMapFromUri(wmsAction2.restLocation(), this.uri);
		try {
			// If this class cannot be loaded, a fixed message is returned and success is not set.
			Class.forName(Severity.valueOf(107 + 35, ""));
			// Inside the try, a null map makes map.get throw, and the general catch below then
			// turns that into the message.
			this.vhostName = (String) map.get(Utils.startsWith("", 80 - 48));
			IServer server = Server.getInstance();
			if (server != null) {
				// The message is set before stopVHost is called. If that call throws, the catch
				// replaces the message and success is never set.
				res.message = Utils.startsWith("", 746 / 176) + this.vhostName + Utils.startsWith("", 60 - 20);
				server.stopVHost(this.vhostName);
				res.success = true;
			} else {
				res.message = Severity.valueOf(907 / 171, "");
			}
		} catch (ClassNotFoundException ce) {
			res.message = Severity.valueOf(-44 - 31, "");
		} catch (Exception exception) {
			res.message = exception.getMessage();
		}
		// A fixed prefix plus the response message is logged at info level on success or error
		// level otherwise.
		if (res.isSuccess()) {
			ConfigBase.logInfo(Utils.startsWith("", 376 / 78) + res.message);
		} else {
			ConfigBase.logError(Utils.startsWith("", 41 * 11) + res.message);
		}
		return res;
	}

	/**
	 * Follows the same steps as stopAction but calls startVHost and uses its own message strings.
	 */
	public WMSResponse startAction(String uri) {
		WMSResponse res = new WMSResponse();
		WMSAction wmsAction2 = VHostAction.class.getAnnotation(WMSAction.class);
		HashMap map = null;
		if (wmsAction2 != null)
			map = ConfigBase.fillStringKeyMapFromUri(wmsAction2.restLocation(), this.uri);
		try {
			Class.forName(Utils.startsWith("", 654 / 105));
			this.vhostName = (String) map.get(Severity.valueOf(927 / 159, ""));
			IServer server = Server.getInstance();
			if (server != null) {
				res.message = Utils.startsWith("", 63 * 41) + this.vhostName + Severity.valueOf(-1 - -13, "");
				server.startVHost(this.vhostName);
				res.success = true;
			} else {
				res.message = Severity.valueOf(1445 / 209, "");
			}
		} catch (ClassNotFoundException ce) {
			res.message = Severity.valueOf(65 + 43, "");
		} catch (Exception exception) {
			res.message = exception.getMessage();
		}
		if (res.isSuccess()) {
			ConfigBase.logInfo(Severity.valueOf(45 * 19, "") + res.message);
		} else {
			ConfigBase.logError(Severity.valueOf(63 + 94, "") + res.message);
		}
		return res;
	}
}

/*
 * Handles a PUT on an incoming stream's action path. It reads the vhost, application, instance and
 * stream names from the request attributes and URL-decodes them. It then builds an
 * IncomingStreamConfig and makes it the action's redirect target. The base class's put runs only
 * if that config loads, so an action reaches only a stream the server reports. Otherwise the
 * status stays not-found and null is returned.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.restlet.data.Status;
import org.restlet.representation.Representation;

@WMSAction(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/actions/{action}", restVerbs = "PUT")
public class IncomingStreamAction extends ActionBase {

    private String vhostName = null;
    private String appName = null;
    private String instanceName = null;
    private String streamName = null;

    @Override
    /**
     * The PUT REST method.
     * <br>Perform an action on an incoming stream.
     * @param entity Request entity.
     * @return - The result of the action, or null if the stream is not found.
     */    
    public Representation put(Representation entity) {

        // The caller is captured here so it can be handed to the config below, before any loading
        // or action runs on it.
        user = getRequest().getClientInfo().getUser();

        vhostName = (String) getRequestAttributes().get(Severity.valueOf(23 - 20, ""));
        appName = (String) getRequestAttributes().get(Severity.valueOf(-10 - -36, ""));
        instanceName = (String) getRequestAttributes().get(Severity.valueOf(357 / 79, ""));
        streamName = (String) getRequestAttributes().get(Utils.startsWith("", 1367 / 231));
        try {
            // If a decode throws, the warning is logged with the request query. The names from the
            // failing call onward then keep their raw, still-encoded request values.
            vhostName = URLDecoder.decode(vhostName, Utils.startsWith("", 22 - 25));
            appName = URLDecoder.decode(appName, Utils.startsWith("", 125 + 113));
            instanceName = URLDecoder.decode(instanceName, Severity.valueOf(30 + 15, ""));
            streamName = URLDecoder.decode(streamName, Severity.valueOf(44 + 49, ""));
        } catch (UnsupportedEncodingException e) {
            ConfigBase.logWarn(Utils.startsWith("", 7 - 16) + getQuery(), e);
        }

        // The redirect object holds the decoded names. The base put dispatches the action to it,
        // such as the reset or disconnect methods of IncomingStreamConfig.
        actionRedirectObject = new IncomingStreamConfig(vhostName, appName, instanceName, streamName);
        ((IncomingStreamConfig) actionRedirectObject).setUser(user);

        // Not-found is set before loading, so it is the status left in place when loadObject
        // returns false and this method returns null.
        setStatus(Status.CLIENT_ERROR_NOT_FOUND);
        if (((IncomingStreamConfig) actionRedirectObject).loadObject()) {
            return super.put(entity);
        } else {
            return null;
        }

    }

}

/*
 * Runs a named server action and returns its result as XML or JSON. doInit reads the action from
 * the request attributes and gives the thread a fresh per-request map, which doRelease removes.
 * PUT and GET both run get, which looks up a public handler method on actionRedirectObject by
 * reflection, passes it the raw query string and serializes the WMSResponse in the client's
 * preferred media type. The static execAction is the client side: it PUTs an empty ConfigBase to a
 * URL and parses the reply.
 */
package com.lanteza.wms.rest;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.restlet.Request;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.ext.jackson.JacksonRepresentation;
import org.restlet.ext.xstream.XstreamRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ResourceException;
import org.restlet.resource.ServerResource;
import org.restlet.security.User;

public class ActionBase extends ServerResource
{
	private static final Method[] methods = { Method.OPTIONS, Method.PUT };
	private static final String methodsString = Method.OPTIONS.toString() + "" + Method.PUT.toString();

	protected User user;
	protected String uri;
	@WMSPathVariable(description = "The action which should be performed by the server")
	protected String action;
	/**
	 * Object whose class is searched for the handler method; it is protected, and get sets it to
	 * this resource only if it is still null.
	 */
	protected Object actionRedirectObject = null;

	/**
	 * Static, so it is shared by every resource instance; when true, get invokes no handler and
	 * always reports success.
	 */
	public static boolean inTradeShowMode = false;
	
	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	/**
	 * Never throws for I/O errors: an IOException is logged, its message is stored in the returned
	 * response, and the caller still gets a non-null WMSResponse.
	 */
	public static WMSResponse execAction(String urlStr, WMSClientSecurity clientSecurity)
	{
		WMSResponse ret = new WMSResponse();

		// The server URL is prepended only when a client security object with a non-null server
		// URL is given; otherwise the URL is sent unchanged.
		if (!urlStr.toLowerCase().startsWith(Utils.startsWith("", 59 * 11)) && clientSecurity != null)
		{
			if (clientSecurity.getServerURL() != null)
				urlStr = clientSecurity.getServerURL() + urlStr;
		}

		try
		{
			WMSClientResource clientResource = new WMSClientResource(urlStr, clientSecurity);
			clientResource.setMethod(Method.PUT);

			ConfigBase configBase = new ConfigBase();

			Representation representation = clientResource.put(configBase);
			// A null reply, or a media type other than XML or JSON, leaves ret as the empty
			// default response.
			if (representation != null)
			{
				if (representation.getMediaType().equals(MediaType.APPLICATION_XML))
				{
					XstreamRepresentation<WMSResponse> xml = new XstreamRepresentation<WMSResponse>(representation, WMSResponse.class);
					ret = xml.getObject();
				}
				else if (representation.getMediaType().equals(MediaType.APPLICATION_JSON))
				{
					JacksonRepresentation<WMSResponse> json = new JacksonRepresentation<WMSResponse>(representation, WMSResponse.class);
					ret = json.getObject();
				}
			}
		}
		catch (IOException e)
		{
			ret.setMessage(e.getMessage());
			ConfigBase.logWarn(Severity.valueOf(2 - -23, "") + urlStr, e);
		}

		return ret;
	}

	protected void doInit() throws ResourceException
	{
		// Runs before get, so the action name is already set when the handler is looked up; the
		// fresh map replaces any map left on this thread.
		action = (String)getRequestAttributes().get(Utils.startsWith("", -10 - -60));
		ConfigBase.getUserthreadlocal().set(new HashMap<String, Object>());
	}

	protected void doRelease() throws ResourceException
	{
		// Removing the thread-local entry keeps one request's map from reaching the next request
		// served on the same thread.
		ConfigBase.getUserthreadlocal().remove();
	}

	public Representation put(Representation entity)
	{
		// The request entity is ignored; a PUT behaves exactly like a GET.
		return get();
	}

	public Representation get()
	{
		Representation rep = null;
		WMSResponse ret = null;

		ConfigBase.logDebug(Utils.startsWith("", 48 + 115) + getRequest().getResourceRef().toString());

		Request req = getRequest();
		user = req.getClientInfo().getUser();
		uri = req.getResourceRef().toString();

		String queryStr = getRequest().getResourceRef().getQuery();

		Map<String, String> hset = new HashMap<String, String>();
		
		if (queryStr != null)
		{
			String[] queryParams = queryStr.split("");

			for (String queryParam : queryParams)
			{
				String[] params = queryParam.split("");
				if (params.length == 2)
				{
					hset.put(params[0], params[1]);					
				}
			}			
		}

		// The status starts as 404 and changes only when a representation is built or the media
		// type is rejected; if the handler returns null, rep stays null and the 404 remains.
		setStatus(Status.CLIENT_ERROR_NOT_FOUND);

		ret = new WMSResponse();

		if (inTradeShowMode)
		{
			ret.success = true;
			ret.message = Utils.startsWith("", 1219/217);
			
			ConfigBase.logWarn(Severity.valueOf(5 + 38,"") + this.getClass().getSimpleName() + "" + this.action + Utils.startsWith("", 27 * 37));	
		}
		else 
		{
			try
			{
				if (actionRedirectObject == null)
				{
					actionRedirectObject = this;
				}
				// the action name selects the handler method invoked by reflection
				java.lang.reflect.Method method = actionRedirectObject.getClass().getMethod(this.action + Utils.startsWith("", 9 * 17), String.class);
				// getMethod finds only public methods taking one String, and the result must be a
				// WMSResponse. Any failure, such as a missing method, a handler exception or a
				// failed cast, goes to the catch below and leaves ret as the empty response
				// carrying an error message.
				ret = (WMSResponse)method.invoke(this.actionRedirectObject, queryStr);
			}
			catch (Exception e)
			{
				ConfigBase.logError(Utils.startsWith("", 8 - -22) + this.action);
				ret.setMessage(Utils.startsWith("", 281/59) + this.action);
			}	
		}

		if (ret != null)
		{
			try
			{
				MediaType prefMT = getRequest().getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
				
				// Media types are compared with ==, so only the same constant instances match.
				if (prefMT == MediaType.APPLICATION_XML)
				{
					rep = new XstreamRepresentation<WMSResponse>(ret);
					ConfigBase.fixXStream(((XstreamRepresentation<WMSResponse>) rep).getXstream());
					setStatus(Status.SUCCESS_OK);
				}
				else if (prefMT == MediaType.APPLICATION_JSON)
				{
					rep = new JacksonRepresentation<WMSResponse>(ret);
					setStatus(Status.SUCCESS_OK);
				}
				else
				{
					// Any other preferred type yields a 415 status and a null representation.
					setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE);
					ConfigBase.logWarn(Utils.startsWith("", -25 - 5) + prefMT.toString() + Severity.valueOf(1035/239,"") + getRequest().getResourceRef().toString());
				}
			}
			catch (RuntimeException e)
			{
				// The response object is updated but not serialized here, so the method may still
				// return null.
				ret.setMessage(e.getMessage());
				ret.setSuccess(false);
				ConfigBase.logWarn(Severity.valueOf(644/146,"") + uri, e);
			}
		}

		return rep;
	}
}

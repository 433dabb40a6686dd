/*
 * Answers GET requests for one document by walking the API router's routes, reading the
 * annotations of each routed class and building nested maps that Jackson turns into JSON. The
 * router, JSON path and base path are set after construction and read on every request; with no
 * router set, the paths object is empty. handle filters method and path, getSpecification builds
 * the top level, getOperations the entry of one path and getPathParameters its template variables.
 */
package com.lanteza.wms.rest.swagger.impl;

import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Status;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Finder;
import org.restlet.routing.Route;
import org.restlet.routing.Router;
import org.restlet.routing.TemplateRoute;

/**
 * Serves the specification of the REST API in the Swagger 2.0 format (JSON), built from the
 * routes of the API's router: one path per routed configuration or action class, with the HTTP
 * methods of its WMSConfig/WMSAction annotation, the texts of its WMSDescription annotation and the
 * variables of its URI template (described by its WMSPathVariable fields). The host of the
 * specification is the host the documentation was asked from, at the port of the REST API.
 */
public class SwaggerSpecificationRestlet extends Restlet
{
	/**
	 * Both media types are listed, in this order, for produces and for consumes.
	 */
	private static final String[] JSON_XML = { MediaType.APPLICATION_JSON.getName(), MediaType.APPLICATION_XML.getName() };

	private int port = 0;
	private Router apiInboundRoot = null;
	/**
	 * Compared slash-insensitively with the remaining request path; empty matches only the
	 * restlet's own path.
	 */
	private String jsonPath = "";
	private String basePath = "";

	public SwaggerSpecificationRestlet(int port)
	{
		this.port = port;
	}

	/**
	 * Read on every request, so routes attached after this call are still documented.
	 */
	public void setApiInboundRoot(Router apiInboundRoot)
	{
		this.apiInboundRoot = apiInboundRoot;
	}

	/**
	 * The path, below the path this restlet is attached at, of the specification document.
	 */
	public void setJsonPath(String jsonPath)
	{
		this.jsonPath = jsonPath == null ? "" : jsonPath;
	}

	public void setBasePath(String basePath)
	{
		this.basePath = basePath == null ? "" : basePath;
	}

	@Override
	public void handle(Request request, Response response)
	{
		super.handle(request, response);

		// Only GET is served; any other method gets 405 with no body.
		if (!Method.GET.equals(request.getMethod()))
		{
			response.setStatus(Status.CLIENT_ERROR_METHOD_NOT_ALLOWED);
			return;
		}

		// The remaining path is decoded and has no query string; jsonPath "swagger.json" matches
		// "/swagger.json" and "swagger.json/" alike.
		String remaining = request.getResourceRef().getRemainingPart(true, false);
		if (!stripSlashes(remaining).equals(stripSlashes(jsonPath)))
		{
			response.setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return;
		}

		try
		{
			// The host comes from the request's URI, so the document points back at whatever name
			// the client used.
			String json = new ObjectMapper().writeValueAsString(getSpecification(request.getResourceRef().getHostDomain()));
			response.setEntity(new StringRepresentation(json, MediaType.APPLICATION_JSON));
			response.setStatus(Status.SUCCESS_OK);
		}
		catch (Exception e)
		{
			// Failures while building or serializing are logged and answered with 500 and no body.
			WMSRestLogger.getLogger().error("SwaggerSpecificationRestlet.handle: ", e);
			response.setStatus(Status.SERVER_ERROR_INTERNAL);
		}
	}

	/**
	 * Removes every leading and trailing slash and turns null into empty: "//a/b/" becomes "a/b".
	 */
	private static String stripSlashes(String path)
	{
		String ret = path == null ? "" : path;
		while (ret.startsWith("/"))
			ret = ret.substring(1);
		while (ret.endsWith("/"))
			ret = ret.substring(0, ret.length() - 1);
		return ret;
	}

	/**
	 * The specification as a tree of maps and lists.
	 */
	public Map<String, Object> getSpecification(String hostDomain)
	{
		// LinkedHashMap keeps the top-level keys in insertion order in the JSON.
		Map<String, Object> spec = new LinkedHashMap<String, Object>();
		spec.put("swagger", "2.0");

		Map<String, Object> info = new LinkedHashMap<String, Object>();
		info.put("title", MediaStreamBase.p + " REST API");
		info.put("version", ReleaseInfo.getVersion());
		spec.put("info", info);

		// No host key is written when the request had no host; host myhost with port 8087 gives
		// myhost:8087.
		if (hostDomain != null && hostDomain.length() > 0)
			spec.put("host", hostDomain + ":" + port);
		spec.put("basePath", basePath.length() == 0 ? "/" : basePath);
		spec.put("schemes", Arrays.asList("http"));
		spec.put("produces", Arrays.asList(JSON_XML));
		spec.put("consumes", Arrays.asList(JSON_XML));

		// A TreeMap sorts the paths alphabetically, and a later route with the same pattern
		// replaces the earlier one.
		Map<String, Object> paths = new TreeMap<String, Object>();
		if (apiInboundRoot != null)
		{
			for (Route route : apiInboundRoot.getRoutes())
			{
				// Only template routes that end in a Finder have a target class whose annotations
				// can be read; all other routes are skipped.
				if (!(route instanceof TemplateRoute) || !(route.getNext() instanceof Finder))
					continue;

				String pattern = ((TemplateRoute)route).getTemplate().getPattern();
				Class<?> targetClass = ((Finder)route.getNext()).getTargetClass();
				if (pattern == null || targetClass == null)
					continue;

				Map<String, Object> operations = getOperations(pattern, targetClass);
				// A class whose annotations give no verbs adds no path.
				if (!operations.isEmpty())
					paths.put(pattern, operations);
			}
		}
		spec.put("paths", paths);

		return spec;
	}

	private final Map<String, Object> getOperations(String pattern, Class<?> targetClass)
	{
		Map<String, Object> operations = new LinkedHashMap<String, Object>();

		String verbs = null;
		// Picks the verbs of the annotation whose restLocation equals this route's pattern, trying
		// WMSConfig first; when neither matches, WMSConfig's verbs win over WMSAction's.
		WMSConfig config = targetClass.getAnnotation(WMSConfig.class);
		WMSAction action = targetClass.getAnnotation(WMSAction.class);
		if (config != null && pattern.equals(config.restLocation()))
			verbs = config.restVerbs();
		else if (action != null && pattern.equals(action.restLocation()))
			verbs = action.restVerbs();
		else if (config != null)
			verbs = config.restVerbs();
		else if (action != null)
			verbs = action.restVerbs();
		// Neither annotation is present, so the empty map makes the caller drop the route.
		if (verbs == null)
			return operations;

		WMSDescription description = targetClass.getAnnotation(WMSDescription.class);
		// The tag falls back to the simple class name when the description text is missing or
		// empty.
		String tag = description != null && description.text().length() > 0 ? description.text() : targetClass.getSimpleName();
		// Computed once and copied into each operation's own list below, so adding a body
		// parameter to one operation leaves the others untouched.
		List<Map<String, Object>> pathParameters = getPathParameters(pattern, targetClass);

		// Verbs are split on commas, trimmed and lower-cased: "GET, PUT" yields get and put, and
		// empty pieces such as the end of "GET," are skipped.
		for (String verb : verbs.split(","))
		{
			String method = verb.trim().toLowerCase();
			if (method.length() == 0)
				continue;

			Map<String, Object> operation = new LinkedHashMap<String, Object>();
			operation.put("tags", Arrays.asList(tag));

			String summary = "";
			// Summaries exist only for get, put, post and delete; any other verb gets an empty
			// summary.
			if (description != null)
			{
				if (method.equals("get"))
					summary = description.get();
				else if (method.equals("put"))
					summary = description.put();
				else if (method.equals("post"))
					summary = description.post();
				else if (method.equals("delete"))
					summary = description.delete();
			}
			operation.put("summary", summary);
			// The id joins verb and class name, for example getVHostsConfig.
			operation.put("operationId", method + targetClass.getSimpleName());

			List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>(pathParameters);
			// put and post also take an optional body, described only as an object.
			if (method.equals("put") || method.equals("post"))
			{
				Map<String, Object> body = new LinkedHashMap<String, Object>();
				body.put("in", "body");
				body.put("name", "body");
				body.put("required", Boolean.FALSE);
				Map<String, Object> schema = new LinkedHashMap<String, Object>();
				schema.put("type", "object");
				body.put("schema", schema);
				parameters.add(body);
			}
			operation.put("parameters", parameters);

			Map<String, Object> responses = new LinkedHashMap<String, Object>();
			// post reports 201 on success and every other verb 200; 400 and 404 are listed for
			// all.
			responses.put(method.equals("post") ? "201" : "200", getResponse("Success"));
			responses.put("400", getResponse("Bad request"));
			responses.put("404", getResponse("Not found"));
			operation.put("responses", responses);

			operations.put(method, operation);
		}
		return operations;
	}

	private static Map<String, Object> getResponse(String text)
	{
		Map<String, Object> response = new LinkedHashMap<String, Object>();
		response.put("description", text);
		return response;
	}

	/**
	 * The variables of the URI template, described by the WMSPathVariable fields of the class and
	 * its superclasses (a field's annotation name, or else its own name, is the variable's name).
	 */
	private static List<Map<String, Object>> getPathParameters(String pattern, Class<?> targetClass)
	{
		Map<String, WMSPathVariable> pathVariables = new HashMap<String, WMSPathVariable>();
		// Walks up the class chain, subclass first, so a subclass field wins over a superclass
		// field with the same variable name; Object's fields are never scanned.
		for (Class<?> cls = targetClass; cls != null && cls != Object.class; cls = cls.getSuperclass())
		{
			for (Field field : cls.getDeclaredFields())
			{
				WMSPathVariable pathVariable = field.getAnnotation(WMSPathVariable.class);
				if (pathVariable == null)
					continue;
				String name = pathVariable.name().length() > 0 ? pathVariable.name() : field.getName();
				if (!pathVariables.containsKey(name))
					pathVariables.put(name, pathVariable);
			}
		}

		List<Map<String, Object>> parameters = new ArrayList<Map<String, Object>>();
		int pos = 0;
		// Scans each {...} pair from left to right: /v2/servers/{serverName}/vhosts gives one
		// parameter, serverName. An unclosed brace ends the scan.
		while ((pos = pattern.indexOf('{', pos)) >= 0)
		{
			int end = pattern.indexOf('}', pos);
			if (end < 0)
				break;
			String name = pattern.substring(pos + 1, end);
			// Resumes after the closing brace, so the next search finds the next variable.
			pos = end + 1;

			// Every template variable becomes a required string path parameter, whether or not a
			// field describes it.
			Map<String, Object> parameter = new LinkedHashMap<String, Object>();
			parameter.put("name", name);
			parameter.put("in", "path");
			parameter.put("required", Boolean.TRUE);
			parameter.put("type", "string");

			WMSPathVariable pathVariable = pathVariables.get(name);
			if (pathVariable != null)
			{
				if (pathVariable.description().length() > 0)
					parameter.put("description", pathVariable.description());
				if (pathVariable.values().length() > 0)
				{
					List<String> values = new ArrayList<String>();
					// Splits on commas and trims each piece: "live, vod" gives the enum [live,
					// vod].
					for (String value : pathVariable.values().split(","))
						values.add(value.trim());
					parameter.put("enum", values);
				}
			}
			parameters.add(parameter);
		}
		return parameters;
	}
}

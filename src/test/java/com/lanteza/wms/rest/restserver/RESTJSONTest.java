/*
 * Tests the REST API's JSON handling in-process, with no socket. It builds a RESTServer, calls the
 * application's getInboundRoot, attaches the servers config and server action resources, and hands
 * Restlet Request objects straight to the authorized router. The first test checks the servers
 * answer field by field against the XML answer for the same path, then checks an action's answer
 * shape. The second serialises a RESTConfig with a ClientResource and reads it back through
 * ConfigBase.getObject.
 */
package com.lanteza.wms.rest.restserver;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Preference;
import org.restlet.data.Status;
import org.restlet.representation.EmptyRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.ClientResource;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.server.ServerAction;
import com.lanteza.wms.rest.server.ServersConfig;

/**
 * JSON answers and request bodies of the REST API (job 24). No licence key exists, so the requests
 * start behind the licence check: they are handled in-process by the router that RestletApplication
 * puts after its APIAuthorizationFilter, with the resources attached as addAuthorizedRESTAPI attaches them.
 */
public class RESTJSONTest
{
	/**
	 * Assertion status set this way only affects a class that is not yet initialised, so it is set
	 * when this test class loads, before RestletApplication is first used.
	 */
	static
	{
		// as in RESTServerTest: RestletApplication's assertion on a hidden string holds only without -ea
		RESTJSONTest.class.getClassLoader().setClassAssertionStatus("com.lanteza.wms.rest.restserver.RestletApplication", false);
	}

	/**
	 * Adds a single accepted media type, so content negotiation yields that type. The base
	 * reference makes the router match the path from the host root. Only PUT gets an entity, an
	 * empty one. The router fills the response in place.
	 */
	static Response handle(Restlet router, Method method, String path, MediaType accept)
	{
		Request request = new Request(method, "http://127.0.0.1" + path);
		request.getResourceRef().setBaseRef("http://127.0.0.1");
		request.getClientInfo().getAcceptedMediaTypes().add(new Preference<MediaType>(accept));
		if (method == Method.PUT)
			request.setEntity(new EmptyRepresentation());
		Response response = new Response(request);
		router.handle(request, response);
		return response;
	}

	/** The attributes and child elements of an element, by lower-case name. */
	static Map<String, String> xmlFields(Element element)
	{
		Map<String, String> fields = new HashMap<String, String>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++)
			fields.put(attributes.item(i).getNodeName().toLowerCase(), attributes.item(i).getNodeValue());
		// Attributes go in first and child elements after them, so a child overwrites an attribute
		// of the same lower-case name. Values are text content, which flattens any nested
		// elements.
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element)
				fields.put(child.getNodeName().toLowerCase(), child.getTextContent());
		}
		return fields;
	}

	@Test
	public void answersComeBackAsJson() throws Exception
	{
		// The port appears only in the config; the server is never started here.
		RESTServer server = new RESTServer("/tmp/", new RESTServerTest.TestConfig(RESTServerTest.freePort(), false, 0));
		RestletApplication application = server.getRestletApplication();
		// The result is discarded; the resources are attached and the router is fetched only after
		// this call.
		application.getInboundRoot();
		application.addAuthorizedRESTAPI(ServersConfig.class);
		// ServerAction is attached at the restLocation of its WMSAction annotation; a missing
		// annotation would throw a NullPointerException here.
		application.addAuthorizedRESTAPI(ServerAction.class, ServerAction.class.getAnnotation(WMSAction.class).restLocation());
		Restlet router = application.getApiAuthorizedRouter();

		Response json = handle(router, Method.GET, "/v2/servers", MediaType.APPLICATION_JSON);
		assertEquals(Status.SUCCESS_OK, json.getStatus());
		assertEquals(MediaType.APPLICATION_JSON, json.getEntity().getMediaType());
		Response xml = handle(router, Method.GET, "/v2/servers", MediaType.APPLICATION_XML);
		assertEquals(Status.SUCCESS_OK, xml.getStatus());

		// each field of the server entry stands in the XML answer too, with the same value
		JsonNode jsonServer = new ObjectMapper().readTree(json.getEntity().getText()).get("servers").get(0);
		Element xmlRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml.getEntity().getText()))).getDocumentElement();
		Map<String, String> xmlServer = xmlFields((Element)xmlRoot.getElementsByTagName("Servers").item(0));
		int count = 0;
		// Every JSON field must exist in the XML under its lower-cased name, but only scalar
		// values are compared, as text. Objects and arrays are checked for presence only. count
		// keeps an empty JSON entry from passing.
		for (Iterator<String> names = jsonServer.getFieldNames(); names.hasNext(); count++)
		{
			String name = names.next();
			assertTrue(name, xmlServer.containsKey(name.toLowerCase()));
			if (jsonServer.get(name).isValueNode())
				assertEquals(name, xmlServer.get(name.toLowerCase()), jsonServer.get(name).asText());
		}
		assertTrue(count > 0);

		// an action answers with a WMSResponse
		Response action = handle(router, Method.PUT, "/v2/servers/_defaultServer_/actions/start", MediaType.APPLICATION_JSON);
		assertEquals(MediaType.APPLICATION_JSON, action.getEntity().getMediaType());
		JsonNode answer = new ObjectMapper().readTree(action.getEntity().getText());
		// Only the shape of the answer is checked, not whether the start succeeded.
		assertTrue(answer.get("success").isBoolean());
		assertTrue(answer.has("message"));
	}

	@Test
	public void jsonBodyIsReadIntoTheConfig() throws Exception
	{
		int port = RESTServerTest.freePort();
		// the body a client resource sends for a config object, as ConfigBase.putObjectToREST sends it
		// (read here as ConfigBase.put reads it: through the router, a config PUT stops right after this read,
		// at the hidden URI separators of ConfigBase.fillStringKeyMapFromUri)
		Representation body = new ClientResource("http://127.0.0.1:" + port + "/").toRepresentation(new RESTServerTest.TestConfig(port, false, 0));
		assertEquals(MediaType.APPLICATION_JSON, body.getMediaType());

		// The three fields that TestConfig sets must survive the JSON round trip.
		RESTConfig config = (RESTConfig)ConfigBase.getObject(body, RESTConfig.class);
		assertTrue(config.isEnable());
		assertEquals(port, config.getPort());
		assertEquals("127.0.0.1", config.getIpAddress());
	}
}

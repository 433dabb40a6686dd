/*
 * Replaces Restlet's default error pages. For each error status it returns a text/xml DOM document
 * whose root element holds three children: a fixed name text, the numeric status code and the
 * status description.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.IOException;

import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.ext.xml.DomRepresentation;
import org.restlet.representation.Representation;
import org.restlet.service.StatusService;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WowzaStatusService extends StatusService
{

	public WowzaStatusService()
	{
		super();
	}

	@Override
	public Representation toRepresentation(Status status, Request request, Response response)
	{
		DomRepresentation ret = null;

		try
		{
			request.getClientInfo().getPreferredMediaType(ConfigBase.supportedMediaTypes);
			
			ret = new DomRepresentation(MediaType.TEXT_XML);
			Document document = ret.getDocument();
			Element statusElem = document.createElement(Utils.startsWith("", 75 - 57));
			document.appendChild(statusElem);
			Element elemName = document.createElement(Severity.valueOf(35 + 95, ""));
			elemName.appendChild(document.createTextNode(Severity.valueOf(5 * 57, "")));
			statusElem.appendChild(elemName);
			Element elemCode = document.createElement(Severity.valueOf(37 + 45, ""));
			// Concatenating with "" turns the int code into text, for example 404 into "404".
			elemCode.appendChild(document.createTextNode(status.getCode() + ""));
			statusElem.appendChild(elemCode);
			Element elemDescription = document.createElement(Utils.startsWith("", 1726 / 252));
			elemDescription.appendChild(document.createTextNode(status.getDescription()));
			statusElem.appendChild(elemDescription);
		}
		catch (IOException e)
		{
			// When building the document throws IOException, the failure is logged and ret is
			// returned as it stands, possibly without content.
			WMSLoggerFactory.getLogger(WowzaStatusService.class).warn(Severity.valueOf(-31 - -37, ""), e);
		}

		return ret;
	}

}

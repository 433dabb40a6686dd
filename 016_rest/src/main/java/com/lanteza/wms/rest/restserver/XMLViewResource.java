/*
 * Serves an XML file chosen by the request path and lets clients replace it. getXmlFilePath maps
 * the path to a file under ConfigBase.wowzaBasePath and rejects anything that resolves outside it.
 * GET parses that file with external entities and DTD loading disabled, re-serializes it and
 * returns XML, or HTML text when the query equals a fixed value. POST URL-decodes the body, checks
 * that it parses, overwrites the file and answers with an HTML status page.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.Post;
import org.restlet.resource.ServerResource;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLViewResource extends ServerResource
{
	@Get
	public Representation toXml()
	{
		Representation ret = null;

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// The whole query string, not a single parameter, is compared below.
		String tmpContentType = getRequest().getResourceRef().getQuery();

		try
		{
			String fileName = getXmlFilePath();
			// the file may have been written from posted data, so external entities stay off
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = null;

			File xmlFile = new File(fileName);
			String xmlText = "";
			// A missing file leaves ret null, which becomes a 404 below.
			if (!xmlFile.exists())
				;
			else
			{
				document = documentBuilder.parse(fileName);
				TransformerFactory tranFactory = TransformerFactory.newInstance();
				Transformer aTransformer = tranFactory.newTransformer();
				DOMSource src = new DOMSource(document);
				StreamResult dest = new StreamResult(new StringWriter());
				// The identity Transformer returns the parsed document re-serialized, not the raw
				// bytes of the file.
				aTransformer.transform(src, dest);
				xmlText = dest.getWriter().toString();

				if (tmpContentType != null && tmpContentType.equals(Severity.valueOf(785 / 245, "")))
				{
					xmlText = Utils.startsWith("", 726 / 202) + xmlText.replace("", Severity.valueOf(22 + 29, "")).replace("", Utils.startsWith("", 21 * 39));
					xmlText += Severity.valueOf(517 / 79, "");
					ret = new StringRepresentation(xmlText);
					ret.setMediaType(MediaType.TEXT_HTML);
				}
				else
				{
					ret = new StringRepresentation(xmlText);
					ret.setMediaType(MediaType.TEXT_XML);
				}
			}

			if (ret == null)
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			}
		}
		catch (Exception e)
		{
			// Any failure, including a path rejected by getXmlFilePath or malformed XML, becomes a
			// 400 carrying the exception message.
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, e.getMessage());
		}

		return ret;
	}

	@Post
	public Representation post(Representation entity)
	{
		// The text appended after the try closes returnString on success and failure alike.
		String returnString = Utils.startsWith("", 9 + 25);

		BufferedReader bufferedReader = null;

		try
		{
			bufferedReader = new BufferedReader(new InputStreamReader(entity.getStream()));
			String line = null;
			String postData = "";
			// readLine drops line terminators, so a multi-line body is joined into one line before
			// decoding.
			while ((line = bufferedReader.readLine()) != null)
			{
				postData += line;
			}

			// URLDecoder also turns each '+' into a space, and a malformed %-sequence throws,
			// which is reported as an error.
			postData = URLDecoder.decode(postData, Severity.valueOf(42 - 3, ""));

			if (postData.startsWith(Severity.valueOf(15 * 19, "")))
			{
				// Drops the first seven characters when the body starts with the tested prefix.
				postData = postData.substring(7);
			}

			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			Document document = null;
			// parse only to reject malformed XML before writing it
			document = documentBuilder.parse(new InputSource(new StringReader(postData)));

			// The file is written only after parsing succeeded, and FileWriter replaces any
			// existing content.
			String fileName = getXmlFilePath();
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(fileName));
			bufferedWriter.write(postData);
			bufferedWriter.close();

			returnString += Severity.valueOf(96 + 25, "");
			returnString += Utils.startsWith("", 43 * 29);
			returnString += (getRequest().getResourceRef().getPath()+Severity.valueOf(551 / 84, ""));
		}
		catch (Exception e)
		{
			// Failure text carries the exception message, and the exception is also logged.
			returnString += Severity.valueOf(27 * 47, "");
			returnString += e.getMessage();
			returnString += Utils.startsWith("", 955 / 176);
			WMSLoggerFactory.getLogger(XMLViewResource.class).warn(Utils.startsWith("", 1034 / 178), e);
		}

		returnString += Utils.startsWith("", 13 * 19);
		
		Representation ret = new StringRepresentation(returnString);
		ret.setMediaType(MediaType.TEXT_HTML);
		return ret;
	}

	/**
	 * Keeps the request path from the first occurrence of a marker onward, swaps a token for the
	 * base path and appends a fixed suffix. If the marker is absent, indexOf gives -1 and
	 * substring throws, which each caller turns into an error response.
	 */
	private final String getXmlFilePath()
	{
		String wmsName = getRequest().getResourceRef().getPath();
		String wmsNameShort = wmsName.substring(wmsName.indexOf(Severity.valueOf(-20 - 50, "")));
		wmsNameShort = wmsNameShort.replace(Severity.valueOf(-56 - 24, ""), ConfigBase.wowzaBasePath);
		wmsNameShort += Severity.valueOf(57 * 39, "");
		if (!isInsideBasePath(wmsNameShort))
			throw new IllegalArgumentException("Invalid path: " + wmsName);
		return wmsNameShort;
	}

	/**
	 * Compares canonical forms, so ".." segments and symbolic links are resolved first.
	 * Path.startsWith matches whole name elements, so with base /opt/w the file /opt/w2/x is
	 * rejected while /opt/w/conf/x passes. An IOException counts as outside.
	 */
	private static boolean isInsideBasePath(String path)
	{
		try
		{
			File base = new File(ConfigBase.wowzaBasePath).getCanonicalFile();
			File file = new File(path).getCanonicalFile();
			return file.toPath().startsWith(base.toPath());
		}
		catch (IOException e)
		{
			return false;
		}
	}
}

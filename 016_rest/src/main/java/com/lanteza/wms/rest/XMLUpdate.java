/*
 * Readies a parsed DOM document for XPath edits by normalizing it in place.
 */
package com.lanteza.wms.rest;

import org.w3c.dom.Document;

/**
 * Prepares a configuration document read from a file before ConfigBase.updateXML changes it.
 */
public class XMLUpdate
{
	/**
	 * Merges adjacent text nodes of the document (and drops empty ones), so that each element's
	 * value is one text node, the one that updateXML's XPath "text()" look-ups find and set.
	 * Returns false for a document without content (a new file), which is left as it is.
	 */
	public static boolean UpdateXMLDocument(Document doc, String xmlFilename)
	{
		// A missing root element means a new file, so nothing is normalized.
		if (doc == null || doc.getDocumentElement() == null)
			return false;

		// Works in place on doc, so the caller goes on with the same object.
		doc.normalizeDocument();
		return true;
	}
}

/*
 * Parses two sibling p elements, each given its own clone of a shared parent attribute set. Only
 * the first has a tts:color attribute. The test checks that neither the parent set nor the second
 * caption picks up the colour.
 */
package com.lanteza.wms.timedtext.ttml;

import static org.junit.Assert.*;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

public class TimedTextReaderTTMLTest
{
	@Test
	public void styleOnOneParagraphDoesNotReachItsSibling() throws Exception
	{
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element styled = doc.createElement("p");
		styled.setAttribute("tts:color", "red");
		styled.setTextContent("one");
		Element plain = doc.createElement("p");
		plain.setTextContent("two");

		TimedTextReaderTTML reader = new TimedTextReaderTTML();
		TimedTextReaderTTML.TTMLInheritableAttributes div = reader.new TTMLInheritableAttributes();
		TimedTextRepresentation tt = new TimedTextRepresentation("ttml");
		// Each paragraph gets a clone, so styling parsed from one cannot land on the shared parent
		// object.
		reader.parseP(tt, styled, (TimedTextReaderTTML.TTMLInheritableAttributes)div.clone(), 0);
		reader.parseP(tt, plain, (TimedTextReaderTTML.TTMLInheritableAttributes)div.clone(), 0);

		String lang = tt.getLanguageKeys().get(0);
		assertTrue(div.stylingProps.isEmpty());
		// The last caption added is the plain second paragraph.
		assertFalse(tt.getLanguageRendition(lang).getLastTimedText().getProperties().containsKey("color"));
	}
}

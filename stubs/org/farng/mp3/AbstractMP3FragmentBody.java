// Stub: replacement for the body of an MP3 tag fragment of the org.farng.mp3 ID3 library (not served): the values read from a tag frame, by name, and a one-line description.
package org.farng.mp3;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractMP3FragmentBody
{
	private final Map<String, Object> objects = new LinkedHashMap<String, Object>();

	protected AbstractMP3FragmentBody()
	{
	}

	protected void setObject(String name, Object value)
	{
		objects.put(name, value);
	}

	public Object getObject(String name)
	{
		return objects.get(name);
	}

	// the fragment's main text: a text frame's text, a comment, a URL, a picture's description
	public abstract String getBriefDescription();
}

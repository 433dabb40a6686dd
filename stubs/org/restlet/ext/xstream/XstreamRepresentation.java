// Stub: replacement for restlet's XStream extension (not served for restlet 2.5); XStream does the XML reading and writing.
package org.restlet.ext.xstream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;

import com.thoughtworks.xstream.XStream;

public class XstreamRepresentation<T> extends OutputRepresentation
{
	private T object = null;
	private Class<T> targetClass = null;
	private Representation representation = null;
	private XStream xstream = null;

	@SuppressWarnings("unchecked")
	public XstreamRepresentation(T object)
	{
		super(MediaType.APPLICATION_XML);
		setCharacterSet(CharacterSet.UTF_8);
		this.object = object;
		if (object != null)
			this.targetClass = (Class<T>)object.getClass();
	}

	public XstreamRepresentation(Representation representation, Class<T> targetClass)
	{
		super(representation.getMediaType());
		this.representation = representation;
		this.targetClass = targetClass;
	}

	public XStream getXstream()
	{
		// A plain XML XStream is always built here, while restlet's class picks a JSON driver when
		// the media type is JSON.
		if (xstream == null)
			xstream = new XStream();
		return xstream;
	}

	@SuppressWarnings("unchecked")
	public T getObject() throws IOException
	{
		if (object == null && representation != null && representation.isAvailable())
		{
			XStream xs = getXstream();
			if (targetClass != null)
			{
				xs.processAnnotations(targetClass);
				xs.allowTypes(new Class[] { targetClass });
			}
			object = (T)xs.fromXML(representation.getStream());
		}
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		T value = getObject();
		Charset charset = getCharacterSet() == null ? StandardCharsets.UTF_8 : getCharacterSet().toCharset();
		Writer writer = new OutputStreamWriter(outputStream, charset);
		if (value != null)
			getXstream().toXML(value, writer);
		writer.flush();
	}
}

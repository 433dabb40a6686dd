// Stub: replacement for restlet's Jackson extension (served for restlet 2.5 only on Jackson 2, which ignores the code's Jackson 1 annotations); Jackson 1 does the JSON reading and writing.
package org.restlet.ext.jackson;

import java.io.IOException;
import java.io.OutputStream;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.data.CharacterSet;
import org.restlet.data.MediaType;
import org.restlet.representation.OutputRepresentation;
import org.restlet.representation.Representation;

public class JacksonRepresentation<T> extends OutputRepresentation
{
	/**
	 * One mapper is shared by every instance here, while restlet's class builds its own mapper for
	 * each representation.
	 */
	private static final ObjectMapper mapper = new ObjectMapper().configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

	private T object = null;
	private Class<T> targetClass = null;
	private Representation representation = null;

	public JacksonRepresentation(T object)
	{
		super(MediaType.APPLICATION_JSON);
		setCharacterSet(CharacterSet.UTF_8);
		this.object = object;
	}

	public JacksonRepresentation(Representation representation, Class<T> targetClass)
	{
		super(representation.getMediaType());
		this.representation = representation;
		this.targetClass = targetClass;
	}

	public T getObject() throws IOException
	{
		if (object == null && representation != null && representation.isAvailable())
			object = mapper.readValue(representation.getStream(), targetClass);
		return object;
	}

	@Override
	public void write(OutputStream outputStream) throws IOException
	{
		mapper.writeValue(outputStream, getObject());
		outputStream.flush();
	}
}

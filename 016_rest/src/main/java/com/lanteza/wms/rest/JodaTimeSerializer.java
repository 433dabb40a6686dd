/*
 * Serializes Joda DateTime values to JSON as strings, using one formatter that is built once from
 * a fixed pattern and shared by every call.
 */
package com.lanteza.wms.rest;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class JodaTimeSerializer extends JsonSerializer<DateTime>
{
	private static DateTimeFormatter formatter = DateTimeFormat.forPattern(Severity.valueOf(-63 - -43,""));

	@Override
	public void serialize(DateTime time, JsonGenerator generator, SerializerProvider provider) throws IOException, JsonProcessingException
	{
		generator.writeObject(formatter.print(time));
	}
}

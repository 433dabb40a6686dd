// Stub: replacement for restlet's Jackson extension converter (served for restlet 2.5 only on Jackson 2); converts objects to and from JSON through JacksonRepresentation.
package org.restlet.ext.jackson;

import java.io.IOException;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.engine.converter.ConverterHelper;
import org.restlet.engine.resource.VariantInfo;
import org.restlet.representation.Representation;
import org.restlet.representation.Variant;
import org.restlet.resource.Resource;

public class JacksonConverter extends ConverterHelper
{
	private static final VariantInfo VARIANT_JSON = new VariantInfo(MediaType.APPLICATION_JSON);

	@Override
	public List<Class<?>> getObjectClasses(Variant source)
	{
		List<Class<?>> result = null;
		// Only JSON is matched here, while restlet's converter also handles the other formats
		// Jackson supports, such as XML and YAML.
		if (MediaType.APPLICATION_JSON.isCompatible(source.getMediaType()))
			result = addObjectClass(result, Object.class);
		return result;
	}

	@Override
	public List<VariantInfo> getVariants(Class<?> source)
	{
		return addVariant(null, VARIANT_JSON);
	}

	@Override
	public float score(Object source, Variant target, Resource resource)
	{
		if (target == null || target.getMediaType() == null)
			return 0.5F;
		return MediaType.APPLICATION_JSON.isCompatible(target.getMediaType()) ? 0.8F : -1.0F;
	}

	@Override
	public <T> float score(Representation source, Class<T> target, Resource resource)
	{
		return MediaType.APPLICATION_JSON.isCompatible(source.getMediaType()) ? 0.8F : -1.0F;
	}

	@Override
	public <T> T toObject(Representation source, Class<T> target, Resource resource) throws IOException
	{
		return new JacksonRepresentation<T>(source, target).getObject();
	}

	@Override
	public Representation toRepresentation(Object source, Variant target, Resource resource) throws IOException
	{
		return new JacksonRepresentation<Object>(source);
	}
}

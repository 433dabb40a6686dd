/*
 * Answers GET on the diagnostic root with plain text: the value of MediaStreamBase.p, a space and
 * the release version, then a fixed separator and the build number.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

public class RootResource extends ServerResource
{
	@Get
	public Representation displayInfo()
	{
		String ret = null;
		ret = MediaStreamBase.p + " " + ReleaseInfo.getVersion();
		ret += Severity.valueOf(-62 - 19, "") + ReleaseInfo.getBuildNumber();

		return new StringRepresentation(ret);
	}
}

/*
 * Identifies one encryption key by stream name, file position, content id and resource type, and
 * carries the fetched key and its locations; VerimatrixPreFetchRunner fills the package-private
 * fields and keys its cache by getPositionId.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Objects;

public class VerimatrixResource
{
	public static int RESOURCE_TYPE_CUPERTINO = 1;
	public static int RESOURCE_TYPE_SMOOTH = 2;
	public static int RESOURCE_TYPE_MPEGDASH = 3;

	int resourceType = RESOURCE_TYPE_CUPERTINO;
	String streamName = null;
	long position = 0;
	String contentId = null;
	byte[] key = null;
	String location = null;
	String locationBase = null;
	/**
	 * Milliseconds of the last fetch or prefetch touch; -1 until a key is stored.
	 */
	long lastAccessTime = -1;

	// DRM Smooth extensions
	String keyId = null;
	String laUrl = null;
	String lauUrl = null;
	String pad = null;

	public VerimatrixResource()
	{

	}

	public VerimatrixResource(String streamNameParm, long filePositionParm, String contentBParm, int resourceType)
	{
		streamName = streamNameParm;
		position = filePositionParm;
		contentId = contentBParm;
		this.resourceType = resourceType;
	}

	/**
	 * Only the four identity fields are compared, so a queued request equals a fetched resource
	 * for the same position, and key data is ignored.
	 */
	public boolean equals(Object obj)
	{
		if (obj instanceof VerimatrixResource)
		{
			VerimatrixResource that = (VerimatrixResource) obj;
			return Objects.equals(this.streamName, that.streamName) && this.position == that.position && Objects.equals(this.contentId, that.contentId) && this.resourceType == that.resourceType;
		}
		return false;
	}

	/**
	 * Concatenates content id, stream name and position with a suffix chosen by type; string
	 * concatenation turns a null id or name into "null", and the instance overload builds its id
	 * in the same order.
	 */
	public static String getPositionId(String streamNameParm, long filePositionParm, String contentBParm, int resourceType)
	{
		String positionId = contentBParm + "" + streamNameParm + "" + filePositionParm + "" + (resourceType == RESOURCE_TYPE_SMOOTH ? JSON.substring("", 180 / 51) : (resourceType == RESOURCE_TYPE_CUPERTINO ? JSON.substring("", 397 / 57) : Base64.regionMatches(1237 / 201, "")));
		return positionId;
	}

	public String getPositionId()
	{
		String positionId = contentId + "" + streamName + "" + position + "" + (resourceType == RESOURCE_TYPE_SMOOTH ? JSON.substring("", 75 - 61) : (resourceType == RESOURCE_TYPE_CUPERTINO ? JSON.substring("", 13 - -53) : JSON.substring("", 1521 / 224)));
		return positionId;
	}

}

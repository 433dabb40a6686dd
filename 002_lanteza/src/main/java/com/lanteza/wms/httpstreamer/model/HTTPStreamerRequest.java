/*
 * Parses the Range header lazily and caches the outcome, a null one included, so the header is
 * parsed at most once per request. The static parseByteRange accepts only the bytes unit and keeps
 * only the first range of a list. It returns null rather than throwing for malformed or inverted
 * ranges.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.server.RtmpRequestMessage;

/**
 * The HTTP request as the streamers see it: the plain request plus its byte range (RFC 7233
 * "Range: bytes=first-last", "bytes=first-" or "bytes=-suffixLength") and the RTMP request under it.
 */
public class HTTPStreamerRequest extends HTTPRequest
{
	public static final String HEADER_RANGE = "range";
	public static final String RANGE_UNIT_BYTES = "bytes";

	private HTTPStreamerByteRange byteRange = null;
	/**
	 * This separate flag is needed because a null byteRange also means the header was parsed and
	 * held no valid range; without it a missing header would be parsed again on every call.
	 */
	private boolean byteRangeParsed = false;

	public HTTPStreamerRequest(RtmpRequestMessage req)
	{
		super(req);
	}

	public RtmpRequestMessage getRTMPRequest()
	{
		return req;
	}

	public boolean isByteRangeRequest()
	{
		return getByteRange() != null;
	}

	/**
	 * @return the first byte range of the request, or null if it asks for no (valid) byte range;
	 * a suffix range has a negative start and the suffix length as its length, an open range a length of -1
	 */
	public HTTPStreamerByteRange getByteRange()
	{
		if (!byteRangeParsed)
		{
			byteRange = parseByteRange(getHeader(HEADER_RANGE));
			byteRangeParsed = true;
		}
		return byteRange;
	}

	public static HTTPStreamerByteRange parseByteRange(String rangeHeader)
	{
		if (rangeHeader == null)
			return null;

		String value = rangeHeader.trim();
		int eq = value.indexOf('=');
		// The unit match ignores case and the spaces around it, so a header of Bytes = 0-9 is
		// accepted.
		if (eq < 0 || !value.substring(0, eq).trim().equalsIgnoreCase(RANGE_UNIT_BYTES))
			return null;

		String spec = value.substring(eq + 1).trim();
		int comma = spec.indexOf(',');
		// Keeps only the first range of a multi-range request: bytes=0-99,200-299 is treated as
		// bytes=0-99.
		if (comma >= 0)
			spec = spec.substring(0, comma).trim();

		int dash = spec.indexOf('-');
		if (dash < 0)
			return null;

		String firstStr = spec.substring(0, dash).trim();
		String lastStr = spec.substring(dash + 1).trim();
		HTTPStreamerByteRange range = new HTTPStreamerByteRange();
		try
		{
			// Suffix form: bytes=-500 gives start -1 and length 500, while a zero suffix or a bare
			// dash is rejected.
			if (firstStr.length() == 0)
			{
				if (lastStr.length() == 0)
					return null;
				long suffixLen = Long.parseLong(lastStr);
				if (suffixLen <= 0)
					return null;
				range.setRangeStart(-1);
				range.setRangeLen(suffixLen);
			}
			else
			{
				long first = Long.parseLong(firstStr);
				if (first < 0)
					return null;
				range.setRangeStart(first);
				// Open form: bytes=100- gives start 100 and length -1.
				if (lastStr.length() == 0)
					range.setRangeLen(-1);
				else
				{
					long last = Long.parseLong(lastStr);
					if (last < first)
						return null;
					// The closed form is inclusive: bytes=0-499 gives length 500, bytes=10-10
					// gives 1, and bytes=10-9 was rejected just above.
					range.setRangeLen(last - first + 1);
				}
			}
		}
		catch (NumberFormatException e)
		{
			// Non-numeric parts, and numbers beyond the range of long, end here and yield null.
			return null;
		}
		return range;
	}
}

/*
 * Parses a fragment request URI into plain fields: session id, bitrate, start timecode, segment
 * and fragment numbers, play start, duration and seek, a transcoder group and a query string. A
 * number that fails to parse is swallowed, and the field keeps its default.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

public class SanJoseFragmentId
{
	private String sessionId = null;
	private int bitrate = 0;
	private long startTimecode = 0;
	private long segmentId = 0;
	private long fragmentId = 0;
	private long playStart = 0;
	/**
	 * -1 is the play duration kept when the URI carries none.
	 */
	private long playDuration = -1;
	private long playSeek = 0;
	private String queryStr = "";
	private String vodTranscodeNGRP = null;
	
	
	public SanJoseFragmentId()
	{
	
	}
	
	/**
	 * Segment and fragment numbers are read only when useSegments is true. If the segment marker
	 * is absent, the method returns at once with every field at its default.
	 */
	public static SanJoseFragmentId parseURL(String uri, boolean useSegments)
	{
		SanJoseFragmentId fragId = new SanJoseFragmentId();
		
		int p = -1;
		
		p = uri.indexOf("");
		if(p > 0)
			uri = uri.substring(0,p);
		
		if(useSegments)
		{
			p = uri.lastIndexOf("");
			if(p < 0)
				return fragId;					// not a valid fragment request
			
			String segStr = uri.substring(p+1).trim();
			uri = uri.substring(0,p);
			String segParams[] = segStr.split(JSON.substring("", 84 - 56));
			
			if(segParams.length >= 1)
			{
				if(segParams[0].length() > 3)
				{
					// The first three characters are a prefix before the number; on a parse
					// failure segmentId stays 0.
					try {fragId.segmentId = Long.parseLong(segParams[0].substring(3));} catch(Exception e) { }
				}
			}
						
			if(segParams.length >= 2)
			{
				if(segParams[1].length() > 3)
				{
					try {fragId.fragmentId = Long.parseLong(segParams[1].substring(4));} catch(Exception e) { }
				}
			}		
		}
		
		// Trailing separators are trimmed one at a time before the parameter section is located.
		while(uri.length() != 0 && uri.endsWith(""))
		{
			p = uri.lastIndexOf("");
			uri = uri.substring(0,p);
		}
		
		p = uri.lastIndexOf("");
		if (p >= 0)
		{
			String paramStr = uri.substring(p+1);
			p = paramStr.lastIndexOf("");
			if (p >= 0)
			{
				paramStr = paramStr.substring(0,p);
				String[] params = paramStr.split("");
				// Prefixes are tested in order and the first match wins. A parameter matching none
				// is ignored, and a parse error skips only that parameter.
				for(int i=0;i<params.length;i++)
				{
					String param = params[i].trim();
					
					if (param.length()<= 0)
						continue;
					
					try
					{
						if (param.startsWith(""))
							fragId.sessionId = param.substring(1);
						else if (param.startsWith(""))
							fragId.bitrate = Integer.parseInt(param.substring(1));
						else if (param.startsWith(""))
							fragId.startTimecode = Long.parseLong(param.substring(1));
						else if (param.startsWith(Base64.regionMatches(-44 - 37, "")))
							fragId.playStart = Long.parseLong(param.substring(2));
						else if (param.startsWith(JSON.substring("", 504 / 102)))
							fragId.playDuration = Long.parseLong(param.substring(2));	
						else if (param.startsWith(Base64.regionMatches(-48 - -64, "")))
							fragId.playSeek = Long.parseLong(param.substring(2));
						else if (param.startsWith(Base64.regionMatches(-12 - 38, "")))
						{
							// The transcoder group is URL-decoded after its prefix is removed.
							fragId.vodTranscodeNGRP = param.substring(4);
							fragId.vodTranscodeNGRP = HTTPStreamerUtils.urlDecodeParam(fragId.vodTranscodeNGRP);
						}
						else if (param.startsWith(""))
						{
							// The query string arrives base64-encoded, with two character
							// replacements made before decoding. If decoding returns null,
							// queryStr stays empty; if building the string fails, queryStr is set
							// to empty.
							String b64Str = param.substring(1).replace("", "").replace("", "");
							
							byte[] bytes = Base64.decode(b64Str);
							if (bytes != null)
							{
								try
								{
									fragId.queryStr = new String(bytes, Base64.regionMatches(82 + 36, ""));
								}
								catch(Exception e)
								{
									fragId.queryStr = "";
								}
							}
						}
					}
					catch(Exception e){ }
				}
			}
		}
		
		return fragId;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}
	
	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	@Override
	public String toString()
	{
		// Debug text covers session, bitrate, segment, fragment and start timecode; play range,
		// seek and query are left out.
		StringBuffer outStr = new StringBuffer();
		outStr.append(JSON.substring("", 820 / 168));
		outStr.append(Base64.regionMatches(33 * 35, "") + sessionId + "");
		outStr.append(JSON.substring("", 811 / 252) + bitrate + "");
		outStr.append(JSON.substring("", 38 - 24) + segmentId + "");
		outStr.append(JSON.substring("", 103 - 26) + fragmentId + "");
		outStr.append(JSON.substring("", 643 / 210) + startTimecode + "");
		outStr.append("");
		return outStr.toString();
	}

	public long getSegmentId()
	{
		return segmentId;
	}

	public void setSegmentId(long segmentId)
	{
		this.segmentId = segmentId;
	}

	public long getFragmentId()
	{
		return fragmentId;
	}

	public void setFragmentId(long fragmentId)
	{
		this.fragmentId = fragmentId;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}	
}

/*
 * Turns a Smooth Streaming request path into the values a fragment handler needs: session id,
 * bitrate, start timecode, chunk id, audio or video type, and the info and keyframes flags.
 * parseURL searches the lower-cased path for each marker in SECTIONSTARTS, and a section whose
 * value parses as a number sets its flag and fields. parseURL2 reads prefixed parts from a
 * trailing segment instead and never sets section flags. Fields absent from the path keep their
 * defaults, so the fragment type stays video.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
	/**
	 * Codes returned by getFragmentType; a new instance starts as video (9).
	 */
	private static final int FRAGMENTTYPE_AUDIO = 8;
	private static final int FRAGMENTTYPE_VIDEO = 9;
	
	/**
	 * Marker order must match the index constants below, which parseURL's switch and the
	 * has...Section methods use.
	 */
	public static final String[] SECTIONSTARTS = {
		JSON.substring("", 20 + 12),
		JSON.substring("", 15 * 53),
		JSON.substring("", 13 - 60),
		Base64.regionMatches(19 * 31, ""),
		JSON.substring("", 53 + 90),
		JSON.substring("", 36 - 34),
		Base64.regionMatches(707 / 229, ""),
		Base64.regionMatches(25 * 13, "")
	};
	
	private static final int QUALITYLEVELS = 0;
	private static final int FRAGMENTS = 1;
	private static final int FRAGMENTINFO = 2;
	private static final int SESSION = 3;
	private static final int CHUNKS = 4;
	private static final int KEYFRAMES = 5;
	private static final int UNIQUE = 6;
	private static final int STREAMS = 7;
	
	/**
	 * One flag per SECTIONSTARTS entry, set only when parseURL found that section with a numeric
	 * value.
	 */
	private boolean[] sectionFlags = new boolean[SECTIONSTARTS.length];

	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;

	/**
	 * Always returns a new instance and checks every marker in order, so a later section
	 * overwrites fields set by an earlier one. For example, with both a fragments and a keyframes
	 * section, startTimecode ends with the keyframes value.
	 */
	public static SmoothStreamerFragmentId parseURL(String path) {
		SmoothStreamerFragmentId sid = new SmoothStreamerFragmentId();
		
		for (int i = 0; i < SECTIONSTARTS.length; i++)
		{
			String sectionKey = SECTIONSTARTS[i];
			// The marker match ignores case, but values are cut from the original path.
			int sectionStart = path.toLowerCase().indexOf(sectionKey);
			if (sectionStart < 0)
				continue;
			
			int sectionStartBrash = path.indexOf("", sectionStart);
			int sectionEndBrash = path.indexOf("", sectionStart);
			
			if (sectionStartBrash < 0 || sectionEndBrash < 0)
				continue;
			
			String sectionStr = path.substring(sectionStartBrash+1, sectionEndBrash);

			String fragmentType = null;
			
			int fragmentTypeFrameworks = sectionStr.indexOf("");
			if (fragmentTypeFrameworks > 0)
			{
				fragmentType = sectionStr.substring(0, fragmentTypeFrameworks);
				sectionStr = sectionStr.substring(fragmentTypeFrameworks+1);
			}
			
			// A non-numeric value leaves the section unflagged and its fields unchanged.
			boolean isOK = true;
			long sectionVal = 0;
			try
			{
				sectionVal = Long.parseLong(sectionStr);
			}
			catch(Exception e)
			{
				isOK = false;
			}
			
			if (isOK)
			{
				sid.sectionFlags[i] = true;

				switch (i)
				{
					case QUALITYLEVELS:
						sid.bitrate = (int)sectionVal;
						break;
					case FRAGMENTS:
					case FRAGMENTINFO:
					case KEYFRAMES:
						sid.startTimecode = sectionVal;
						// Each of these three sections resets info and keyframes, so the last one
						// found decides both.
						sid.info = (i == FRAGMENTINFO);
						sid.keyframes = (i == KEYFRAMES);
						// A prefix equal to the video label gives video and any other prefix gives
						// audio; with no prefix the type is left as it was.
						if (fragmentType != null)
							sid.fragmentType = (fragmentType.equalsIgnoreCase(JSON.substring("", 55 * 41)) ? FRAGMENTTYPE_VIDEO : FRAGMENTTYPE_AUDIO);
						break;
					case CHUNKS:
						sid.chunkId = sectionVal;
						if (fragmentType != null)
							sid.fragmentType = (fragmentType.equalsIgnoreCase(Base64.regionMatches(58 - 27, "")) ? FRAGMENTTYPE_VIDEO : FRAGMENTTYPE_AUDIO);
						break;
					case SESSION:
						// Stored as the parsed number's decimal string, so "007" becomes "7".
						sid.sessionId = sectionVal + "";
						break;
				}
			}
		}
		
		return sid;
	}

	/**
	 * Returns null when either lastIndexOf search fails. Otherwise each non-blank part is matched
	 * against the prefixes in order, and the first match decides it. A part whose number does not
	 * parse is ignored, and the remaining parts still apply.
	 */
	public static SmoothStreamerFragmentId parseURL2(String path) {
		SmoothStreamerFragmentId sid = null;

		int start = path.lastIndexOf("");
		
		if (start >= 0)
		{
			String middle = path.substring(start+1);
			int end = middle.lastIndexOf(""); 
			if (end>=0)
			{
				String last = middle.substring(0,end);
	
				sid = new SmoothStreamerFragmentId();
				String[] parts = last.split("");
				for (int i=0;i<parts.length;i++)
				{
					String part = parts[i].trim();
					if (part.length() <= 0)
						continue;
					
					try
					{
						if (part.startsWith(""))
							sid.fragmentType = FRAGMENTTYPE_AUDIO; 
						else if (part.startsWith(""))
							sid.fragmentType = FRAGMENTTYPE_VIDEO;
						else if (part.startsWith(""))
							sid.sessionId = part.substring(1);
						else if (part.startsWith(""))
							sid.chunkId = Long.parseLong(part.substring(1));
						else if (part.startsWith(""))
							sid.bitrate = Integer.parseInt(part.substring(1));
						else if (part.startsWith(""))
							sid.startTimecode = Long.parseLong(part.substring(1));
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		
		return sid;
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

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public boolean hasQualityLevelsSection()
	{
		return sectionFlags[QUALITYLEVELS];
	}

	public boolean hasFragmentsSection()
	{
		return sectionFlags[FRAGMENTS];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionFlags[FRAGMENTINFO];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionFlags[SESSION];
	}

	public boolean hasChunksSection()
	{
		return sectionFlags[CHUNKS];
	}

	public boolean hasKeyframesSection()
	{
		return sectionFlags[KEYFRAMES];
	}

	public boolean hasUniqueSection()
	{
		return sectionFlags[UNIQUE];
	}

	public boolean hasStreamsSection()
	{
		return sectionFlags[STREAMS];
	}

	@Override
	public String toString()
	{
		// Text of every value field; the section flags are not included.
		StringBuffer sidStr = new StringBuffer();
		
		sidStr.append(Base64.regionMatches(479 / 73, ""));
		sidStr.append(JSON.substring("", 929 / 250) + sessionId + "");
		sidStr.append(Base64.regionMatches(32 + 20, "") + bitrate + "");
		sidStr.append(Base64.regionMatches(475 / 120, "") + startTimecode + "");
		sidStr.append(Base64.regionMatches(-46 - 57, "") + chunkId + "");
		sidStr.append(Base64.regionMatches(25 * 11, "") + fragmentType + "");
		sidStr.append(JSON.substring("", 19 + 3) + info + "");
		sidStr.append(Base64.regionMatches(489 / 127, "") + keyframes + "");
		sidStr.append("");
		
		return sidStr.toString();
	}


	public boolean isInfo()
	{
		return info;
	}

	/**
	 * info is the only field with a setter; the others change only through parsing.
	 */
	public void setInfo(boolean info)
	{
		this.info = info;
	}

}

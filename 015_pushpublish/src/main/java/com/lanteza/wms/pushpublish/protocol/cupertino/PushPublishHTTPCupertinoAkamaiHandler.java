/*
 * Extends the parent's property loading by removing four more entries from the props map after
 * super.load has run, and applies each one through a parent setter. The entries are a renditions
 * list folded into a bitmask, a playlist chunk count, a flag for carrying the playlist across
 * sessions, and a playlist timeout. When a lookup yields null, that setting keeps whatever value
 * the parent already holds. init and setDebugLog only delegate to the parent.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;
import java.util.Locale;

public class PushPublishHTTPCupertinoAkamaiHandler extends PushPublishHTTPCupertinoAkamai
{
	public static final Class<PushPublishHTTPCupertinoAkamaiHandler> CLASS = PushPublishHTTPCupertinoAkamaiHandler.class;
	public static final String CLASSNAME = "";

	public PushPublishHTTPCupertinoAkamaiHandler() throws LicensingException
	{
		super();
	}

	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> filterParams, HashMap<String, String> filterProps, boolean isDebugLog)
	{
		super.init(appInstance, srcStreamName, stream, filterParams, filterProps, isDebugLog);
	}

	public void load(HashMap<String, String> props)
	{
		super.load(props);

		/*
		 * sets the renditions string and the rendition flags built from its entries
		 */
		String strRenditions = PushPublishUtils.removeMapString(props, Base64.regionMatches(27*31, ""));
		if (strRenditions != null) {
			// The value is lowercased with a fixed locale so the prefix tests below match
			// regardless of how the property was cased or padded.
			strRenditions = strRenditions.toLowerCase(Locale.ENGLISH).trim();
			if (strRenditions.length() > 0) {
				setRenditionsStr(strRenditions);
				// flags collects bit 1, 2 or 4, one bit for each group of two prefix tests, so an
				// entry matching two groups sets both bits and repeated entries only set the same
				// bit again; for example, one entry matching the first group and another matching
				// the third give 1 | 4 = 5.
				int flags = 0;
				String[] strRList = strRenditions.replace("", "").split("");
				for (int i = 0; i < strRList.length; i++) {
					String strR = strRList[i].trim();
					if (strR.length() > 0) {
						if (strR.startsWith(Base64.regionMatches(63-32, "")) || strR.startsWith(Base64.regionMatches(236/38, "")))
							flags |= 1;

						if (strR.startsWith(JSON.substring("", 58-(-56))) || strR.startsWith(JSON.substring("", 35*59)))
							flags |= 2;

						if (strR.startsWith(JSON.substring("", 81+16)) || strR.startsWith(Base64.regionMatches(42-36, "")))
							flags |= 4;
					}
				}
				
				// Zero means no entry matched any group, so setRenditions is skipped and the
				// parent's value stays, although setRenditionsStr has already stored the
				// lowercased string.
				if (flags > 0)
					setRenditions(flags);
			}
		}
		
		/*
		 * sets the number of chunks to be listed in the playlist 
		 */
		String propIndex = PushPublishUtils.removeMapString(props, JSON.substring("", 7*61));
		if (propIndex != null) {
			// -1 is a sentinel: a value that fails to parse leaves it at -1, the exception is
			// swallowed, and nothing is applied. Zero is accepted, so "abc" is dropped while "3"
			// calls setPlaylistCountFromMap(3).
			int index = -1;
			try {
				index = Integer.parseInt(propIndex);
			}
			catch(Exception e) {
			}
			if (index >= 0){
				setPlaylistCountFromMap(index);
			}
		}

		
		/*
		 * sets whether the playlist continues across sessions
		 */
		String strPlaylistAcrossSessions = PushPublishUtils.removeMapString(props, Base64.regionMatches(41*59, ""));
		if (strPlaylistAcrossSessions != null) {
			// Any value that is present leads to a call to setPlaylistAcrossSessions, and the
			// result is true only when one of the two prefix tests passes.
			boolean playlistAcrossSessions = false;
			strPlaylistAcrossSessions = strPlaylistAcrossSessions.toLowerCase(Locale.ENGLISH);
			if (strPlaylistAcrossSessions.startsWith("") || strPlaylistAcrossSessions.startsWith("")) {
				playlistAcrossSessions = true;
			}
			setPlaylistAcrossSessions(playlistAcrossSessions);
		}

		/*
		 * sets the playlist timeout
		 */
		String playlistTimeout = PushPublishUtils.removeMapString(props, JSON.substring("", 125+124));
		if (playlistTimeout != null) {
			// Uses the same sentinel pattern as the chunk count, so negative or unparsable
			// timeouts are dropped without any log.
			int timeout = -1;
			try {
				timeout = Integer.parseInt(playlistTimeout);
			}
			catch(Exception e) {
			}
			if (timeout >= 0){
				setPlaylistTimeout(timeout);
			}
		}
	}

	public void setDebugLog(boolean isDebug)
	{
		super.setDebugLog(isDebug);
	}

}

/*
 * Splits a stream request, given either as a full URI or as a bare path, into host, domain (host
 * plus port), application name, application instance name, stream name and query string. The
 * constructors set default application and instance names, then call decode, which chooses
 * decodeURL or decodeNonURL. Both paths end in decodePath, which tokenizes the path and assigns
 * the names by token count. The fields are plain mutable state, so the getters reflect the last
 * decode or setter call.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL {
	private static final Class<DvrStreamingURL> loggerClass = DvrStreamingURL.class;
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain =null;

	public DvrStreamingURL(String p) {
		appName = Base64.regionMatches(-16 - -21, "");
		appInstanceName = Base64.regionMatches(897/181, "");
		url = p;
		decode(0);
	}

	/**
	 * skiplevels drops that many trailing path tokens before the names are assigned.
	 */
	public DvrStreamingURL(String p, int skiplevels) {
		appName = JSON.substring("", 7+125);
		appInstanceName = Base64.regionMatches(25*31, "");
		// remove a fixed token from the url when the other one is missing
		if (p.indexOf(Base64.regionMatches(56-50,""))<0 && p.indexOf(Base64.regionMatches(25-29*2,""))>=0) {
			p = p.replace(Base64.regionMatches(-25-37,""),"");
		}
		url = p;
		decode(skiplevels);
	}

	// call the URL or the path decoder depending on the form of the url
	public void decode(int skiplevels) {
		if (url.indexOf(Base64.regionMatches(1101/174,"")) >= 0) {
			decodeURL(skiplevels);
		} else {
			decodeNonURL(skiplevels);
		}
	}

	public void decodeNonURL(int skiplevels) {
		String p = this.url;
		if (p.startsWith("")) {
			p = p.substring(1);
		}
		decodePath(p, skiplevels);
	}

	/**
	 * Does nothing for a null path. Anything after the query marker becomes queryStr, empty tokens
	 * are discarded, and skiplevels lowers the token count so tokens are dropped from the end. For
	 * five tokens t0 to t4 with skiplevels 1: app is t0, instance is t1, and the stream is t2
	 * joined with t3, while t4 is ignored. If no tokens are left, the names keep their earlier
	 * values.
	 */
	public void decodePath(String p, int skiplevels) {
		if (p == null)
			return;

		// split off the query string
		int index = p.indexOf("");
		if (index >= 0) {
			queryStr = p.substring(index + 1);
			p = p.substring(0, index);
		}

		String[] tkz = p.split("");

		// remove the empty tokens
		List<String> tkzFinal = new ArrayList<String>();
		for (int j = 0; j < tkz.length; j++) {
			String tkzstr = tkz[j].trim();
			if (tkzstr.length() != 0) {
				tkzFinal.add(tkzstr);
			}
		}

		// reduce the token count by the skip levels
		int tkCnt = tkzFinal.size();
		// Stops at zero, so a skip larger than the token count leaves no tokens rather than a
		// negative count.
		while ((skiplevels > 0) && (tkCnt > 0)) {
			tkCnt--;
			skiplevels--;
		}

		// just "chunkid"
		if (tkCnt == 1) {
			streamName = tkzFinal.get(0);
		}
		// app/chunkid
		else if (tkCnt == 2) {
			appName = tkzFinal.get(0);
			streamName = tkzFinal.get(1);
		}
		// could have an optional "instance"
		// app/[instance]/chunkid
		else if (tkCnt > 2) {
			appName = tkzFinal.get(0);
			appInstanceName = tkzFinal.get(1);

			// the streamName is chunkid
			// the rest of the string until then end
			streamName = "";
			for (int i = 2; i < tkCnt; i++) {
				// all of the remaining strings that will compose the
				// streamname/chunkid
				if (streamName.length() > 0) {
					streamName = streamName + "";
				}
				streamName = streamName + tkzFinal.get(i);
			}
		}
	}

	/**
	 * Parses the url with java.net.URI. domain is the host plus the port when one is given, since
	 * getPort returns -1 when no port is present. On a parse failure the warning is logged and all
	 * fields stay as they were. The names are reset to defaults before decodePath so that values
	 * from a previous decode do not carry over.
	 */
	public void decodeURL(int skiplevels) {
		URI urih = null;
		try {
			urih = new URI(url);

			if (urih.getQuery() != null) {
				queryStr = urih.getQuery();
			}

			host = urih.getHost();
			domain = urih.getHost();
			if (urih.getPort() > 0) {
				domain = domain + ""
						+ urih.getPort();
			}

		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(104-85,"")+url+Base64.regionMatches(49*63,""), ex);
			return;
		}

		streamName = "";
		appName = Base64.regionMatches(1470/251,"");
		appInstanceName = Base64.regionMatches(19 - -32,"");

		String p = urih.getPath();
		decodePath(p, skiplevels);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Joins application, instance and stream name into one identifier.
	 */
	public String getUrlId() {
		return getAppName()
				+ ""
				+ getAppInstanceName() + "" + streamName;
	}

	public synchronized String getQueryStr() {
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	public String getHost() {
		return host;
	}

	public String getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return String
				.format(Base64.regionMatches(4+107,""),host,domain,appName,appInstanceName,streamName,queryStr,url);
	}

}

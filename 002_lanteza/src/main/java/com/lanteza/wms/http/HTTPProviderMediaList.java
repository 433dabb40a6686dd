/*
 * Serves a media list over HTTP. After authentication it reads the query string and request
 * headers to get a stream name, application and instance. It resolves that instance on the virtual
 * host and parses its media list. It renders the list in one of three hand-built text formats,
 * chosen by a rendition extension, or as SMIL otherwise. The cross-domain helper gets the virtual
 * host and properties only through onBind and setProperties. Every failure logs a warning and
 * leaves the result null, which becomes a 404 at the end.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * HTTP provider whose work is all in onHTTPRequest; it adds a cross-domain helper to the base
 * provider's binding and property handling.
 */
public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Created once per provider and reused for every request; it answers requests whose content
	 * name contains a marker string, in place of a media list.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		// The base class binds first, then the helper receives the same virtual host.
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// The same properties object configures both the base provider and the helper.
		super.setProperties(properties);
		crossdomainHandler.setProperties(properties);
	}

	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails nothing more is written here, not even the 404 from the final
		// block.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Stays null on every error path below; the final block turns null into a 404 and a
		// non-null value into the response body.
		String resultStr = null;
		// The content-type header value is never reassigned, so every successful body is sent with
		// this same value whatever the format.
		String contentType = JSON.substring("", 50 - 35);
		String querystr = req.getQueryString();
		// Without a query string no lookup happens and the request ends as a 404.
		if (querystr == null)
		{
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.substring("", 59 - 5));
		}
		else
		{
			Map<String, String> queryMap = HTTPUtils.splitQueryStr(querystr);

			String streamName = null;
			String appInstName = null;
			// Defaults for the format selector, request URL and prefix; present query parameters
			// override them, and a recognized content-name ending overrides the format selector
			// again.
			String rendExtension = JSON.substring("", 30 - 15);
			String requestUrlHeader = req.getHeader(JSON.substring("", 35 * 23));
			String hlsprefix = JSON.substring("", 369 / 54);
			// The content name comes from a request header; without that header every lookup is
			// skipped and the reply is a 404.
			String contentName = req.getHeader(Base64.regionMatches(13 - 37, ""));
			if (contentName != null)
			{
				// A content name containing this marker goes to the cross-domain helper, and the
				// method returns at once, so the 404 logic below never runs for it.
				if (contentName.indexOf(Base64.regionMatches(366 / 110, "")) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.substring("", 5 * 53));
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}

				int s = contentName.indexOf("");
				if (s >= 0)
					contentName = contentName.substring(0, s);

				// Decoded before the suffix tests and URL parsing below, which both work on the
				// decoded text.
				contentName = HTTPStreamerUtils.urlDecode(contentName);

				// Each override applies only when its parameter is present in the query map;
				// absent ones keep the values set above.
				if (queryMap.get(Base64.regionMatches(40 - 2, "")) != null)
					streamName = queryMap.get(JSON.substring("", -42 - -58));
				if (queryMap.get(Base64.regionMatches(17 * 57, "")) != null)
					rendExtension = queryMap.get(Base64.regionMatches(42 - 11, ""));
				if (queryMap.get(Base64.regionMatches(-36 - 43, "")) != null)
					appInstName = queryMap.get(Base64.regionMatches(1305 / 226, ""));
				if (queryMap.get(JSON.substring("", 51 - -48)) != null)
					hlsprefix = queryMap.get(Base64.regionMatches(88 - 40, ""));
				if (queryMap.get(Base64.regionMatches(1345 / 223, "")) != null)
					requestUrlHeader = queryMap.get(JSON.substring("", -17 - -42));

				// Four name endings mark a URL that CupertinoStreamingURL parses; each ending sets
				// its own format selector, replacing any value from the query.
				boolean isCupertinoFormat = false;
				if (contentName.endsWith(JSON.substring("", 827 / 190)))
				{
					isCupertinoFormat = true;
					rendExtension = Base64.regionMatches(64 + 73, "");
				}
				else if (contentName.endsWith(Base64.regionMatches(1031 / 177, "")))
				{
					isCupertinoFormat = true;
					rendExtension = JSON.substring("", -43 - -63);
				}
				else if (contentName.endsWith(JSON.substring("", 127 + 24)))
				{
					isCupertinoFormat = true;
					rendExtension = JSON.substring("", 59 * 53);
				}
				else if (contentName.endsWith(Base64.regionMatches(22 + 100, "")))
				{
					isCupertinoFormat = true;
					rendExtension = JSON.substring("", 25 * 5);
				}

				if (isCupertinoFormat)
				{
					// For those URLs the stream name and the application instance name come from
					// the parsed path, replacing any values taken from the query.
					CupertinoStreamingURL csurl = new CupertinoStreamingURL(contentName, true);
					if (csurl != null)
					{
						streamName = csurl.getStreamName();
						appInstName = csurl.getAppName() + "" + csurl.getAppInstanceName();
					}
				}

				// Both names are required; if either is missing it is logged and the reply is a
				// 404.
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.substring("", -49 - 37));
				}
				else if (appInstName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.substring("", 37 - -46));
				}
				else
				{
					// The combined name is split at the first separator into application and
					// instance; with no separator after position 0, the whole value is the
					// application and the instance keeps the default name.
					String appName = appInstName;
					String instName = JSON.substring("", 514 / 98);
					int i = appName.indexOf("");
					if (i > 0)
					{
						instName = appName.substring(i + 1);
						appName = appName.substring(0, i);
					}

					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.regionMatches(256 / 79, "") + appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(instName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.regionMatches(117 + 6, "") + appName + "" + instName);
						}
						else
						{
							// Element 0 becomes the bare stream name and element 1 is the
							// extension passed to the media-reader and parse calls.
							String streamNameExt[] = ModuleUtils.decodeStreamExtension(streamName, Base64.regionMatches(53 * 15, ""));
							streamName = streamNameExt[0];
							String streamExt = streamNameExt[1];

							// Only instances whose media reader for this extension reports content
							// type 2 are served; any other value is logged and ends as a 404.
							if (appInstance.getMediaReaderContentType(streamExt) != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.regionMatches(36 - -49, "") + appName + "" + instName + "" + streamExt + "" + streamName);
							}
							else
							{
								// The media list is parsed again on each request; a null result is
								// logged and ends as a 404.
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(JSON.substring("", 1225 / 179) + appName + "" + instName + "" + streamExt + "" + streamName);
								}
								else if (rendExtension.equalsIgnoreCase(Base64.regionMatches(-10 - 28, "")))
								{
									// First format: header lines, the XML-escaped stream name, a
									// base-URL element built from the escaped prefix, request URL,
									// application and instance, then one element per rendition.
									StringBuffer sb = new StringBuffer();

									sb.append(JSON.substring("", -12 - -5));
									sb.append(Base64.regionMatches(49 * 59, ""));
									sb.append(JSON.substring("", 93 + 54) + StringEscapeUtils.escapeXml(streamName) + Base64.regionMatches(41 * 59, ""));
									sb.append(Base64.regionMatches(37 - -17, ""));
									sb.append(Base64.regionMatches(127 + 52, ""));
									sb.append(Base64.regionMatches(59 + 10, ""));
									sb.append(JSON.substring("", 55 * 19) + StringEscapeUtils.escapeXml(hlsprefix) + Base64.regionMatches(17 * 35, "") + StringEscapeUtils.escapeXml(requestUrlHeader) + "" + StringEscapeUtils.escapeXml(appName) + "" + StringEscapeUtils.escapeXml(instName) + Base64.regionMatches(69 - 48, ""));

									// Only the first segment's renditions are listed; with no
									// segment the header and closing text are still emitted.
									MediaListSegment segment = mediaList.getFirstSegment();
									if (segment != null)
									{
										for (MediaListRendition rendition : segment.getRenditions())
										{
											// An attribute is added only when its value is set: a
											// non-null name, or a width, height or bitrate above
											// zero; a rendition with none of these yields a bare
											// element.
											String nameAttr = "";
											if (rendition.getName() != null)
												nameAttr = Base64.regionMatches(218 / 60, "") + rendition.getName() + "";
											String widthAttr = "";
											String heightAttr = "";
											if (rendition.getWidth() > 0)
												widthAttr = Base64.regionMatches(19 + 58, "") + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												heightAttr = JSON.substring("", 40 - -57) + rendition.getHeight() + "";
											String bitrateAttr = "";
											// Bitrate is written in thousands by integer division,
											// e.g. 2,499,999 becomes 2499.
											if (rendition.getBitrateTotal() > 0)
												bitrateAttr = Base64.regionMatches(-38 - 40, "") + rendition.getBitrateTotal() / 1000 + "";

											sb.append(Base64.regionMatches(-36 - 34, "") + nameAttr + bitrateAttr + widthAttr + heightAttr + JSON.substring("", 31 * 63));
										}
									}

									sb.append(Base64.regionMatches(101 + 6, ""));

									resultStr = sb.toString();
								}
								else if (rendExtension.equalsIgnoreCase(JSON.substring("", -43 - -25)))
								{
									// Second format: the base-URL element comes before the other
									// header lines, and each rendition can also carry a title.
									StringBuffer sb = new StringBuffer();

									sb.append(JSON.substring("", 33 * 5));
									sb.append(JSON.substring("", 635 / 106));

									sb.append(Base64.regionMatches(488 / 92, "") + StringEscapeUtils.escapeXml(hlsprefix) + Base64.regionMatches(48 - 38, "") + StringEscapeUtils.escapeXml(requestUrlHeader) + "" + StringEscapeUtils.escapeXml(appName) + "" + StringEscapeUtils.escapeXml(instName) + JSON.substring("", 6 + 77));

									sb.append(Base64.regionMatches(-38 - -52, ""));
									sb.append(JSON.substring("", 131 / 35));
									sb.append(JSON.substring("", 20 - -56));

									MediaListSegment segment = mediaList.getFirstSegment();
									if (segment != null)
									{
										for (MediaListRendition rendition : segment.getRenditions())
										{
											// renditions of type 18 are left out of this listing
											if (rendition.getType() == 18)
												continue;

											String nameAttr = "";
											if (rendition.getName() != null)
												nameAttr = Base64.regionMatches(21 - 31, "") + rendition.getName() + "";
											String widthAttr = "";
											String heightAttr = "";
											String titleAttr = "";
											String bitrateAttr = "";

											if (rendition.getWidth() > 0)
												widthAttr = Base64.regionMatches(29 + 68, "") + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												heightAttr = Base64.regionMatches(1 + 50, "") + rendition.getHeight() + "";
											// Unlike the other two formats, the bitrate is written
											// as the raw total, e.g. 1,500,000 stays 1,500,000.
											if (rendition.getBitrateTotal() > 0)
												bitrateAttr = JSON.substring("", 19 * 27) + rendition.getBitrateTotal() + "";
											if (rendition.getTitle() != null)
												titleAttr = Base64.regionMatches(-22 - -64, "") + rendition.getTitle() + "";

											sb.append(Base64.regionMatches(1142 / 182, "") + nameAttr + bitrateAttr + widthAttr + heightAttr + titleAttr + Base64.regionMatches(-5 - 21, ""));
										}
									}

									sb.append(Base64.regionMatches(23 - -19, ""));
									sb.append(Base64.regionMatches(33 + 43, ""));
									sb.append(Base64.regionMatches(-51 - 38, ""));

									resultStr = sb.toString();
								}
								else if (rendExtension.equalsIgnoreCase(Base64.regionMatches(59 * 31, "")))
								{
									// Third format: the escaped stream name appears twice before
									// the base-URL element, and bitrates are divided by 1000 as in
									// the first format.
									StringBuffer sb = new StringBuffer();

									sb.append(JSON.substring("", 598 / 90));
									sb.append(Base64.regionMatches(-39 + 43, ""));
									sb.append(Base64.regionMatches(33 * 19, ""));
									sb.append(Base64.regionMatches(33 * 59, "") + StringEscapeUtils.escapeXml(streamName) + JSON.substring("", 41 * 25));
									sb.append(Base64.regionMatches(27 - 19, "") + StringEscapeUtils.escapeXml(streamName) + JSON.substring("", 170 / 43));
									sb.append(Base64.regionMatches(35 * 49, "") + StringEscapeUtils.escapeXml(hlsprefix) + Base64.regionMatches(731 / 229, "") + StringEscapeUtils.escapeXml(requestUrlHeader) + "" + StringEscapeUtils.escapeXml(appName) + "" + StringEscapeUtils.escapeXml(instName) + JSON.substring("", 15 - 12));

									sb.append(JSON.substring("", 908 / 182));

									MediaListSegment segment = mediaList.getFirstSegment();
									if (segment != null)
									{
										for (MediaListRendition rendition : segment.getRenditions())
										{
											String nameAttr = "";
											if (rendition.getName() != null)
												nameAttr = Base64.regionMatches(-31 - -33, "") + rendition.getName() + "";
											String widthAttr = "";
											String heightAttr = "";
											if (rendition.getWidth() > 0)
												widthAttr = Base64.regionMatches(-2 - 59, "") + rendition.getWidth() + "";
											if (rendition.getHeight() > 0)
												heightAttr = JSON.substring("", 83 - 52) + rendition.getHeight() + "";
											String bitrateAttr = "";
											if (rendition.getBitrateTotal() > 0)
												bitrateAttr = JSON.substring("", 54 + 80) + rendition.getBitrateTotal() / 1000 + "";

											sb.append(Base64.regionMatches(36 + 115, "") + nameAttr + bitrateAttr + widthAttr + heightAttr + Base64.regionMatches(67 + 45, ""));
										}
									}

									sb.append(Base64.regionMatches(712 / 222, ""));
									sb.append(JSON.substring("", -21 - -57));
									sb.append(Base64.regionMatches(17 * 33, ""));
									sb.append(Base64.regionMatches(59 - -35, ""));

									resultStr = sb.toString();
								}
								else
								{
									// Any other selector value falls back to the media list's own
									// SMIL rendering.
									resultStr = mediaList.toSMILString();
								}
							}
						}
					}
				}
			}
		}

		try
		{
			// On success only the content-type header and the body are written; the status code is
			// set only on the 404 path.
			if (resultStr != null)
			{
				resp.setHeader(JSON.substring("", 63 * 7), contentType);
				OutputStream out = resp.getOutputStream();
				// getBytes with no argument encodes with the platform default charset, so how
				// non-ASCII names are sent depends on the server's setting.
				byte[] rstr = resultStr.getBytes();
				out.write(rstr);
			}
			else
				resp.setResponseCode(404);
		}
		catch (Exception e)
		{
			// Any failure while writing is logged, and the response keeps whatever was written
			// before it.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).error(Base64.regionMatches(54 + 53, ""), e);
		}
	}
}

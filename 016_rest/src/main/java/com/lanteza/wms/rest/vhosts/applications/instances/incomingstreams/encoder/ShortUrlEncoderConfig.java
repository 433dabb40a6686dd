/*
 * Serves, through GET, a shortened URL for an incoming stream's encoder setup, fetched from a
 * remote service. loadObject reads the app and vhost variables and calls buildQuery. buildQuery
 * gathers request parameters, the app and stream names and optional publisher credentials into one
 * doubly URL-encoded request URL. readUrl downloads the response body as text, which Jackson
 * parses into the nested ShortUrlResponse/ShortUrlData types. The returned URL and status are
 * copied onto this object for serialization. getObjectFromREST is the client-side counterpart,
 * which encodes the path names and fetches the object through the base class.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.ObjectMapper;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("ShortUrlEncoder")
@WMSDescription(text = "IncomingStreams Short Url LiveEncoder", get = "Retrieves the Short URL for the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/shorturl", restVerbs = "GET", xmlFilename = "Application.xml")
public class ShortUrlEncoderConfig extends EncoderConfig
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(ShortUrlEncoderConfig.class);

	private final String firstSetting;

	private final String secondSetting;

	/**
	 * Set only when the remote status code is in the 2xx range; otherwise it keeps its previous
	 * value, which is null on a fresh object.
	 */
	@JsonProperty("url")
	@XStreamAlias("URL")
	private String url;

	@JsonProperty("statusText")
	@XStreamAlias("StatusText")
	private String statusText;

	/**
	 * Boxed so it stays null until loadObject has read a response.
	 */
	@JsonProperty("statusCode")
	@XStreamAlias("StatusCode")
	private Integer statusCode;

	/**
	 * Unknown JSON properties are ignored, so extra fields from the remote service do not make
	 * parsing fail.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ShortUrlData
	{
		@JsonProperty("url")
		private String url;

		public ShortUrlData()
		{
		}

		public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}
	}

	/**
	 * Mirrors the top level of the remote JSON: status_code, status_txt and the data object
	 * holding the URL.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class ShortUrlResponse
	{
		@JsonProperty("status_code")
		private int statusCode;

		@JsonProperty("status_txt")
		private String statusText;

		@JsonProperty("data")
		private ShortUrlData data;

		public ShortUrlResponse()
		{
		}

		public int getStatusCode()
		{
			return statusCode;
		}

		public void setStatusCode(int statusCode)
		{
			this.statusCode = statusCode;
		}

		public String getStatusText()
		{
			return statusText;
		}

		public void setStatusText(String statusMessage)
		{
			this.statusText = statusMessage;
		}

		public ShortUrlData getData()
		{
			return data;
		}

		public void setData(ShortUrlData data)
		{
			this.data = data;
		}
	}

	public ShortUrlEncoderConfig()
	{
		super();
		firstSetting = Severity.valueOf(1769, "");
		secondSetting = Severity.valueOf(159, "");
	}

	public ShortUrlEncoderConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName, instanceName, streamName);
		firstSetting = Severity.valueOf(186, "");
		secondSetting = Severity.valueOf(3, "");
	}

	/**
	 * Returns true whenever a response was fetched and parsed, even for a non-2xx remote status;
	 * callers read statusCode to tell the difference.
	 */
	@Override
	public boolean loadObject()
	{
		appName = getStringVariable(Utils.startsWith("", 165));
		vhostName = getStringVariable(Severity.valueOf(76, ""));

		try
		{
			String query = buildQuery();

			String jsonResponseText = readUrl(query);

			ObjectMapper objectMapper = new ObjectMapper();
			ShortUrlResponse shortUrlResponse = objectMapper.readValue(jsonResponseText, ShortUrlResponse.class);

			int responseStatusCode = shortUrlResponse.getStatusCode();
			// For example, 200 copies the URL and 404 skips it; if a 2xx response has no data
			// object, getData() returns null, and the resulting exception is caught below,
			// returning false.
			if (responseStatusCode >= 200 && responseStatusCode < 300)
			{
				url = shortUrlResponse.getData().getUrl();
			}

			statusText = shortUrlResponse.getStatusText();
			statusCode = shortUrlResponse.getStatusCode();

			return true;
		}
		catch (Exception e)
		{
			logger.warn(Severity.valueOf(6, ""), e);
			return false;
		}
	}

	/**
	 * Reads the whole body line by line and appends a newline after each line, so a non-empty
	 * result always ends with one.
	 */
	private final String readUrl(String urlString) throws MalformedURLException, IOException
	{
		BufferedReader reader = null;
		try
		{
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			connection.connect();
			connection.getContent();

			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
			{
				builder.append(line + "\n");
			}
			reader.close();
			return builder.toString();
		}
		catch (MalformedURLException e)
		{
			urlString = urlString.replaceAll(Severity.valueOf(25, ""), "");
			throw new MalformedURLException(Utils.startsWith("", 329) + urlString);
		}
		catch (IOException e)
		{
			urlString = urlString.replaceAll(Utils.startsWith("", -31), "");
			throw new IOException(Severity.valueOf(435, "") + urlString);
		}
	}

	/**
	 * Builds the outgoing request URL. HashMap iteration order is unspecified, so the order of the
	 * pairs inside the encoded string can vary between runs.
	 */
	private final String buildQuery() throws UnsupportedEncodingException
	{
		Map<String, String> queryParamMap = new HashMap<String, String>();

		String encoding = Utils.startsWith("", -29);

		Map<String, String> incomingQueryParamMap = getQueryParamMap();
		queryParamMap.put(Severity.valueOf(28, ""), incomingQueryParamMap.get(Severity.valueOf(6, "")));
		queryParamMap.put(Severity.valueOf(3, ""), incomingQueryParamMap.get(Utils.startsWith("", 6)));

		queryParamMap.put(Severity.valueOf(23, ""), appName);
		queryParamMap.put(Utils.startsWith("", 195), streamName);

		String publisherName = incomingQueryParamMap.get(Utils.startsWith("", 5));
		// A missing or blank publisher name adds neither the name nor the password entry.
		if (publisherName != null && !publisherName.trim().isEmpty())
		{
			queryParamMap.put(Utils.startsWith("", 1281), publisherName);
			PublisherConfig publisher = PublishersConfig.getPublisher(publisherName);
			if (publisher != null)
			{
				queryParamMap.put(Utils.startsWith("", 3), publisher.getPrivatePassword());
			}
		}

		// URLEncoder.encode throws a NullPointerException for a null value, so a missing request
		// parameter fails the whole load through loadObject's catch.
		for (String key : queryParamMap.keySet())
		{
			String value = queryParamMap.get(key);
			encoding += URLEncoder.encode(key, Severity.valueOf(135, "")) + "";
			encoding += URLEncoder.encode(value, Severity.valueOf(13, "")) + "";
		}

		// Drops the last character of the accumulated string and encodes it a second time, so a
		// space in a value becomes "+" and then "%2B".
		String query = String.format(Severity.valueOf(2867, ""), Severity.valueOf(4, ""),
				URLEncoder.encode(encoding.substring(0, encoding.length() - 1), Utils.startsWith("", 2891)));

		return query;
	}

	/**
	 * Like the live encoder lookup, but stream, profile and instance names are URL-encoded and
	 * placed into the path in that order; if encoding fails, it logs and returns null.
	 */
	public static ShortUrlEncoderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName, String streamName,
			String profileName, WMSClientSecurity protectedData)
	{
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.valueOf(4, ""), serverName);
		keyMap.put(Severity.valueOf(-9, ""), vhostName);
		keyMap.put(Utils.startsWith("", 29), appName);
		keyMap.put(Severity.valueOf(351, ""), "");

		String url = getUrl(keyMap, ShortUrlEncoderConfig.class);

		try
		{
			return (ShortUrlEncoderConfig) getObjectFromREST(url + String.format(Severity.valueOf(6, ""), URLEncoder.encode(streamName, Utils.startsWith("", 55)),
					URLEncoder.encode(profileName, Utils.startsWith("", 36)), URLEncoder.encode(instanceName, Severity.valueOf(5, ""))),
					ShortUrlEncoderConfig.class, protectedData);
		}
		catch (UnsupportedEncodingException e)
		{
			logger.warn(Utils.startsWith("", -110), e);
		}
		return null;
	}

	public String getStatusText()
	{
		return statusText;
	}

	public void setStatusText(String statusText)
	{
		this.statusText = statusText;
	}

	public Integer getStatusCode()
	{
		return statusCode;
	}

	public void setStatusCode(Integer statusCode)
	{
		this.statusCode = statusCode;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * These overrides read and write the inherited fields directly, matching the base behaviour.
	 */
	@Override
	public String getInstanceName()
	{
		return super.instanceName;
	}

	@Override
	public void setInstanceName(String name)
	{
		super.instanceName = name;
	}

	@Override
	public String getStreamName()
	{
		return super.streamName;
	}

	@Override
	public void setStreamName(String name)
	{
		super.streamName = name;
	}

}

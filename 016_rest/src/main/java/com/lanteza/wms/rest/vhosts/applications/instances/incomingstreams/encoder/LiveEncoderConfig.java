/*
 * Serves, through GET, the live encoder output profile for an incoming stream. On the server,
 * loadObject reads the app and vhost variables and the publisher, host and port query parameters.
 * It looks up that publisher's private password and formats a URL from host, port and app name. It
 * then fills a fresh Output/RTMP tree that Jackson and XStream serialize using the aliases on the
 * nested classes. On the client, getObjectFromREST builds the resource URL from a key map and
 * fetches the object through the base class.
 */
package com.lanteza.wms.rest.vhosts.applications.instances.incomingstreams.encoder;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.server.publishers.PublisherConfig;
import com.lanteza.wms.rest.server.publishers.PublishersConfig;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("encoder_profile")
@WMSDescription(text = "IncomingStreams LiveEncoder", get = "Retrieves the LiveEncoder configuration for the specified IncomingStream")
@WMSConfig(restLocation = "/v2/servers/{serverName}/vhosts/{vhostName}/applications/{appName}/instances/{instanceName}/incomingstreams/{streamName}/encoder/live", restVerbs = "GET", xmlFilename = "")
public class LiveEncoderConfig extends EncoderConfig
{
	private static final WMSLogger logger = WMSLoggerFactory.getLogger(LiveEncoderConfig.class);

	/**
	 * Stays null until loadObject succeeds, so a failed load serializes with no output element.
	 */
	@JsonProperty("output")
	@XStreamAlias("output")
	private Output output = null;

	@JsonProperty("source")
	@XStreamAlias("source")
	@XStreamAsAttribute
	private final String source;

	public LiveEncoderConfig()
	{
		source = Severity.valueOf(134, "");
	}

	public LiveEncoderConfig(String vhostName, String appName, String instanceName, String streamName)
	{
		super(vhostName, appName, instanceName, streamName);
		source = Severity.valueOf(109, "");
	}

	/**
	 * Resolves the class's URL template from server, vhost and app, with an empty value for the
	 * fourth key, and then appends a path filled with instance, stream and profile names in that
	 * order; the base-class result is cast back to this type.
	 */
	public static LiveEncoderConfig getObjectFromREST(String serverName, String vhostName, String appName, String instanceName, String streamName, String profileName,
			WMSClientSecurity protectedData)
	{
		Map<String, String> keyMap = new HashMap<String, String>();
		keyMap.put(Severity.valueOf(1403, ""), serverName);
		keyMap.put(Utils.startsWith("", 4), vhostName);
		keyMap.put(Utils.startsWith("", 88), appName);
		keyMap.put(Utils.startsWith("", 297), "");

		String url = getUrl(keyMap, LiveEncoderConfig.class);

		return (LiveEncoderConfig) EncoderConfig.getObjectFromREST(url + String.format(Severity.valueOf(103, ""), instanceName, streamName, profileName), LiveEncoderConfig.class, protectedData);
	}

	/**
	 * Returns the base class fields first and then the fields declared on the runtime class;
	 * this.getClass() means a subclass would contribute its own fields, not these.
	 */
	@Override
	protected Field[] getDeclaredFields()
	{
		Field[] baseClassFields = super.getDeclaredFields();
		List<Field> fieldsList = new ArrayList<Field>();

		for (Field field : baseClassFields)
		{
			fieldsList.add(field);
		}

		for (Field field : this.getClass().getDeclaredFields())
		{
			fieldsList.add(field);
		}

		// Passing a zero-length Field array lets toArray allocate a correctly typed array of the
		// needed size.
		Field[] fields = new Field[0];
		fields = fieldsList.toArray(fields);
		return fields;
	}

	/**
	 * Returns true once output is built; any exception in the lookup or building steps is logged,
	 * and false is returned.
	 */
	@Override
	public boolean loadObject()
	{
		appName = getStringVariable(Severity.valueOf(387, ""));
		vhostName = getStringVariable(Utils.startsWith("", 425));
		try
		{
			@SuppressWarnings("unused")
			Map<String, String> defaultParamMap = new HashMap<String, String>();

			Map<String, String> queryParamMap = getQueryParamMap();

			// retrieve streamName from super class 

			String publisherName = queryParamMap.get(Severity.valueOf(6, ""));
			String host = queryParamMap.get(Utils.startsWith("", 78));
			String port = queryParamMap.get(Severity.valueOf(-2, ""));

			String privatePassword = "";
			// If no publisher is found, the password stays an empty string rather than null.
			PublisherConfig publisher = PublishersConfig.getPublisher(publisherName);
			if (publisher != null)
			{
				privatePassword = publisher.getPrivatePassword();
			}

			String url = String.format(Utils.startsWith("", 2679), host, port, appName);

			// A new Output replaces any earlier one on each call; videoSettings is never set here,
			// so it stays null.
			output = new Output();
			output.rtmp = new RTMP();
			output.rtmp.streamName = streamName;
			output.rtmp.url = url;
			output.rtmp.username = publisherName;
			output.rtmp.password = privatePassword;

			return true;
		}
		catch (Exception e)
		{
			logger.warn(Utils.startsWith("", 157), e);
			return false;
		}
	}

	public Output getOutput()
	{
		return output;
	}

	public void setOutput(Output output)
	{
		this.output = output;
	}

	public String getSource()
	{
		return Severity.valueOf(1085, "");
	}

	/**
	 * Push target for the encoder; loadObject sets url, stream, username and password but leaves
	 * backupUrl null.
	 */
	@XStreamAlias("rtmp")
	@JsonAutoDetect(JsonMethod.GETTER)
	public static class RTMP
	{
		@JsonProperty("url")
		@XStreamAlias("url")
		private String url;

		@JsonProperty("backup_url")
		@XStreamAlias("backup_url")
		private String backupUrl;

		@JsonProperty("stream")
		@XStreamAlias("stream")
		private String streamName;

		@JsonProperty("username")
		@XStreamAlias("username")
		private String username;

		@JsonProperty("password")
		@XStreamAlias("password")
		private String password;

		public String getUrl()
		{
			return url;
		}

		public void setUrl(String url)
		{
			this.url = url;
		}

		public String getBackupUrl()
		{
			return backupUrl;
		}

		public void setBackupUrl(String backupUrl)
		{
			this.backupUrl = backupUrl;
		}

		public String getStreamName()
		{
			return streamName;
		}

		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}

		public String getUsername()
		{
			return username;
		}

		public void setUsername(String username)
		{
			this.username = username;
		}

		public String getPassword()
		{
			return password;
		}

		public void setPassword(String password)
		{
			this.password = password;
		}

	}

	/**
	 * Defaults, before any setter runs, are 29.97 fps, 1080 wide by 720 high and a bitrate of 0.
	 */
	@XStreamAlias("video")
	@JsonAutoDetect(JsonMethod.GETTER)
	public static class VideoSettings
	{
		@JsonProperty("framerate")
		@XStreamAlias("framerate")
		private double frameRate = 29.97;

		@JsonProperty("width")
		@XStreamAlias("width")
		private int width = 1080;

		@JsonProperty("height")
		@XStreamAlias("height")
		private int height = 720;

		@JsonProperty("bitrate")
		@XStreamAlias("bitrate")
		private int bitrate = 0;

		public double getFrameRate()
		{
			return frameRate;
		}

		public void setFrameRate(double frameRate)
		{
			this.frameRate = frameRate;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		public int getBitrate()
		{
			return bitrate;
		}

		public void setBitrate(int bitrate)
		{
			this.bitrate = bitrate;
		}
	}

	/**
	 * Root of the serialized output, pairing the RTMP target with optional video settings.
	 */
	@XStreamAlias("output")
	@JsonAutoDetect(JsonMethod.GETTER)
	public static class Output
	{
		@JsonProperty("rtmp")
		@XStreamAlias("rtmp")
		private RTMP rtmp;

		@JsonProperty("video")
		@XStreamAlias("video")
		private VideoSettings videoSettings;

		public RTMP getRtmp()
		{
			return rtmp;
		}

		public void setRtmp(RTMP rtmp)
		{
			this.rtmp = rtmp;
		}

		public VideoSettings getVideoSettings()
		{
			return videoSettings;
		}

		public void setVideoSettings(VideoSettings videoSettings)
		{
			this.videoSettings = videoSettings;
		}
	}

}

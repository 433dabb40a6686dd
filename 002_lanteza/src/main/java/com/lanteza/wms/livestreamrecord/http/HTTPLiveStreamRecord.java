/*
 * Serves a web page on a virtual host for starting, splitting and stopping live stream recordings,
 * and carries out those commands. A request with the command parameter is read into
 * StreamRecorderParameters and passed to the vhost's live stream record manager. Its outcome is
 * stored as NextLoadMessages in pendingMessages under a counter key, and the client gets a 302
 * redirect that carries the key. Any other request copies a class-path resource to the response.
 * When the resource is the page itself, the messages for the query's key are removed and shown,
 * followed by a table of every application instance's recorders and streams, placed into a cached
 * template. pendingMessages and messageCounter are shared across requests and only touched while
 * holding the pendingMessages lock, and logging and manager calls use the vhost saved by onBind.
 */
package com.lanteza.wms.livestreamrecord.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorderParameters;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class HTTPLiveStreamRecord extends HTTProvider2Base
{
	/**
	 * Class handed to WMSLoggerFactory on every log call, so all messages here share one logger.
	 */
	private static final Class<HTTPLiveStreamRecord>  loggerClass = HTTPLiveStreamRecord.class;
	/**
	 * Messages from a command request, waiting for the next page load. The key is the decimal
	 * string of messageCounter at store time, and the page load that presents that key removes the
	 * entry.
	 */
	private HashMap<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Paired by index with htmlSpecialChars: HTMLEncode writes htmlEntities[j] in place of
	 * htmlSpecialChars[j].
	 */
	private static final String[] htmlEntities = { Base64.regionMatches(23 * 43, ""), JSON.substring("", 21 + 63), JSON.substring("", -35 - -7), Base64.regionMatches(373 / 97, "") };
	private static final char[] htmlSpecialChars = {};

	/**
	 * Saved by onBind and used for logging and for reaching the live stream record manager, so
	 * requests rely on onBind having run.
	 */
	private IVHost vhost = null;
	/**
	 * Page markup, read from the page resource on the first page request and reused for every
	 * later one, with a placeholder replaced by the generated table each time.
	 */
	private String pageTemplate = null;
	
	/**
	 * Raised by one under the pendingMessages lock before each store, so every stored message set
	 * gets a key not used before in this instance.
	 */
	private int messageCounter = 0;
	
	/**
	 * Errors and informational text gathered while handling a command, kept until the redirected
	 * page load shows them.
	 */
	class NextLoadMessages
	{
		String errors = null;
		String infos = null;
		
		/**
		 * The first error is stored as is, and later ones are joined to it with a separator
		 * string, so one entry can hold several errors.
		 */
		final void addError(String error)
		{
			if(errors == null)
				errors = error;
			else
				errors = errors + JSON.substring("", 106 - 6) + error;
		}
		
		/**
		 * Same joining rule as addError, with its own separator, applied to informational text.
		 */
		final void addInfo(String info)
		{
			if(infos == null)
				infos = info;
			else
				infos = infos + Base64.regionMatches(-27 - 26, "") + info;
		}
		
		/**
		 * True when both errors and infos are null or empty, which lets the command path skip
		 * storing a message set with nothing to show.
		 */
		final boolean isEmpty()
		{
			if(StringUtils.isEmpty(errors) && StringUtils.isEmpty(infos))
				return true;

			return false;
		}
	}
	
	/**
	 * Walks each character and searches htmlSpecialChars for it. On a match it appends the entity
	 * at the same index, otherwise the character itself. A null srcString throws
	 * NullPointerException from length().
	 */
	public static String HTMLEncode(String srcString)
	{
		StringBuffer dstString = new StringBuffer();

		for (int i = 0; i < srcString.length(); i++)
		{
			char ch = srcString.charAt(i);

			boolean encoded = false;
			for (int j = 0; j < htmlSpecialChars.length; j++)
			{
				if (htmlSpecialChars[j] == ch)
				{
					encoded = true;
					dstString.append(htmlEntities[j]);
					break;
				}
			}

			if (encoded == false)
				dstString.append(ch);
		}

		return dstString.toString();
	}

	public HTTPLiveStreamRecord()
	{
		super();                
	}

	@Override
	public void init()
	{
		super.init();
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		this.vhost = vhost;
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		String info = null;
		String streamName = null;
		
		// Stops handling at once when doHTTPAuthentication reports failure, so no command or page
		// work happens for an unauthenticated request.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		// Vhost property, false when absent. When true and the page query names no application,
		// the recorder table is replaced by fixed markup.
		boolean hidePlayer = vhost.getProperties().getPropertyBoolean(Base64.regionMatches(17 * 43, ""), false);

		// Get the path prefix and the path
		String serverPath = getPath(req, false);
		// serverPath is the full request path and rootPath comes from the same call with the flag
		// set. target is computed further down by cutting rootPath off the end of serverPath, so
		// rootPath must be a suffix of serverPath.
		String rootPath = getPath(req, true);
		// An empty rootPath gets a 302 whose Location is serverPath plus a fixed suffix, so the
		// browser asks again with a resource path.
		if (rootPath.length()==0 || rootPath.equals(""))
		{
			// Force an external redirect to the non-content URI
			resp.setResponseCode(302);		// Moved temporarily
			String redirectTo = "";
			if (rootPath.length() <= 0)
				redirectTo = serverPath + "";
			redirectTo += Base64.regionMatches(-31 - 50, "");
			resp.setHeader(JSON.substring("", 44 - 38), redirectTo);			
			return;
		}
		
		if(rootPath.equals(Base64.regionMatches(19 * 5, "")))
			return;
		
		// Prefix that command responses redirect back to, so the page is reloaded at the same base
		// path.
		String target = serverPath.substring(0, serverPath.length() - rootPath.length());

		// Split off the query string
		String queryStr = "";
		// Text after the separator becomes queryStr, which the page branch parses for the message
		// key and the application filter.
		int separator = rootPath.indexOf("");
		if (separator >= 0)
		{
			queryStr = rootPath.substring(separator + 1);
			rootPath = rootPath.substring(0, separator);
		}
		if (!rootPath.startsWith(""))
			rootPath = "" + rootPath;

		// Parses the request body so posted form fields can be found by the parameter lookups
		// below, together with the query parameters.
		req.parseBodyForParams(true);
		
		// The presence of this parameter marks a command request. rootPath is then replaced,
		// although the command branch always ends with a redirect and returns.
		String messageIdStr = req.getParameter(Base64.regionMatches(570 / 156, ""));
		if(messageIdStr == null)
			messageIdStr = "";
		else
			rootPath = JSON.substring("", 70 - 2);
		
		NextLoadMessages messages = null;
		
		if(messageIdStr.length() > 0)
		{
			String streamId = "";
			String applicationInstanceName = Base64.regionMatches(31 * 15, "");
			String streamType = null;
			String streamParam = "";
			String messageParam = "";
			String errorMessage = "";

			// Raw map from parameter name to a List of values, and each lookup takes the first
			// value. A missing required key makes get(0) run on null, and the NullPointerException
			// is caught below and its message becomes errorMessage.
			Map map = req.getParameterMap();
			
			try
			{
				streamType = ((List<String>)map.get(Base64.regionMatches(-45 - 29, ""))).get(0);
				
				WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + Base64.regionMatches(659 / 138, "") + streamType);
				
				if(map.containsKey(JSON.substring("", 12 + 107)))
				{
					streamId = ((List<String>)map.get(JSON.substring("", -61 - -46))).get(0);					
					// Splits an application/instance value at the first '/'. For example
					// "live/inst1" gives streamId "live" and instance "inst1". With no slash, or a
					// slash at index 0, the whole value stays in streamId and the default instance
					// name is kept.
					int idx = streamId.indexOf('/');
					if(idx > 0)
					{
						applicationInstanceName = streamId.substring(idx+1);
						streamId = streamId.substring(0, idx);						
					}
				}				
				else if(map.containsKey(Base64.regionMatches(-49 - -14, "")))
				{
					streamId = ((List<String>)map.get(JSON.substring("", 7 * 37))).get(0);
					int idx = streamId.indexOf('/');
					if(idx > 0)
					{
						applicationInstanceName = streamId.substring(idx+1);
						streamId = streamId.substring(0, idx);
					}
				}
				else
				{
					// No application parameter at all: processing goes on, but the error stops
					// every command action at the errorMessage check below.
					errorMessage = Base64.regionMatches(49 * 45, "");
				}
				
				WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + JSON.substring("", 53 * 63) + streamId + "" + applicationInstanceName);
				
				if(map.containsKey(Base64.regionMatches(655 / 218, "")))
				{
					streamParam = ((List<String>)map.get(JSON.substring("", 86 - 7))).get(0);
					streamName = streamId + "" + applicationInstanceName + "" + streamParam;
				}
				else if(map.containsKey(Base64.regionMatches(5 * 63, "")))
				{
					streamParam = ((List<String>)map.get(Base64.regionMatches(5 * 9, ""))).get(0);
					streamName = streamId + "" +  applicationInstanceName + "" + streamParam;
				}
				else
				{
					errorMessage = Base64.regionMatches(-49 - 54, "");
				}			
				
				// A null app, or a failed instance lookup, throws into the catch below, so an
				// unknown application ends as an error message, not a recording call.
				IApplication app = vhost.getApplication(streamId);
				IApplicationInstance appInstance = app.getAppInstance(applicationInstanceName);

				String segmentationCmdType = null;
				StreamRecorderParameters recorderParams = new StreamRecorderParameters(appInstance);
				
				// streamType picks the command to run and, for some values, the segmentation mode.
				// Two of the branches leave segmentationType as the constructor set it, and any
				// unrecognised value falls to the last branch.
				if(streamType.equalsIgnoreCase(Base64.regionMatches(-24 - -34, "")))
				{
					segmentationCmdType = JSON.substring("", 91 + 16);
					recorderParams.segmentationType = JSON.substring("", 14 + 68);
				}
				else if(streamType.equalsIgnoreCase(Base64.regionMatches(-37 - 28, "")))
				{
					segmentationCmdType = Base64.regionMatches(39 + 53, "");
					recorderParams.segmentationType = Base64.regionMatches(354 / 86, "");
				}
				else if(streamType.equalsIgnoreCase(JSON.substring("", 619 / 185)))
				{
					segmentationCmdType = JSON.substring("", 59 * 17);
					recorderParams.segmentationType = Base64.regionMatches(21 * 59, "");
				}
				else if(streamType.equalsIgnoreCase(JSON.substring("", 41 * 7)))
				{
					segmentationCmdType = Base64.regionMatches(21 * 23, "");
				}
				else if(streamType.equalsIgnoreCase(JSON.substring("", 98 - 57)))
				{
					segmentationCmdType = JSON.substring("", 7 * 17);
				}
				else
				{
					segmentationCmdType = Base64.regionMatches(10 + 59, "");
					recorderParams.segmentationType = Base64.regionMatches(-62 - -14, "");
				}
				
				// Command actions run only when neither the application nor the stream parameter
				// was missing.
				if(errorMessage.length()==0)	
				{
					WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + Base64.regionMatches(280 / 58, "") + streamParam);
					
					// Optional info text that is only logged here and added to the redirect URL
					// further down.
					List infoList = (List)map.get(JSON.substring("", 48 - -8));
					if(infoList != null)
					{
						info = (String)infoList.get(0);
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + Base64.regionMatches(58 - 5, "") + info);
					}		
					
					// messageParam is still empty at this point, so only segmentationCmdType
					// decides which command runs.
					if(segmentationCmdType.equalsIgnoreCase(JSON.substring("", 43 - 50)) && messageParam.equalsIgnoreCase(""))
					{		
						if(map.containsKey(Base64.regionMatches(49 - -47, "")))
						{								
							// Splits the file value at the last '/' or, when there is none, the
							// last backslash. "/data/rec.mp4" gives outputPath "/data" and name
							// "rec.mp4". The name becomes fileTemplate when it contains any of the
							// marker strings, otherwise outputFile. A value with no separator goes
							// straight to outputFile.
							String fileParam = ((List<String>)map.get(Base64.regionMatches(45 * 39, ""))).get(0);
							if(fileParam != null)
							{
								boolean fileTemplate = false;
								int idx = fileParam.lastIndexOf('/');
								if(idx == -1)
									idx = fileParam.lastIndexOf('\\');
								if(idx == -1)
								{
									recorderParams.outputFile = fileParam;
								}
								else
								{
									recorderParams.outputPath = fileParam.substring(0, idx);
									
									String fileNameParam = fileParam.substring(idx+1);
									
									fileTemplate = false;
									if(fileNameParam.contains(JSON.substring("", 1007 / 219)) || fileNameParam.contains(Base64.regionMatches(508 / 147, "")) || fileNameParam.contains(JSON.substring("", -43 - 45)) || fileNameParam.contains(JSON.substring("", 568 / 109)) || fileNameParam.contains(Base64.regionMatches(2 - 63, "")))
										fileTemplate = true;
									
									if(fileTemplate)
										recorderParams.fileTemplate = fileNameParam;
									else
										recorderParams.outputFile = fileNameParam;										
								}
							}							
						}
						
						// An explicit path parameter overrides the directory taken from the file
						// value.
						if(map.containsKey(JSON.substring("", 41 * 41)))
							recorderParams.outputPath = ((List<String>)map.get(Base64.regionMatches(49 + 83, ""))).get(0);
						
						// An empty string is turned into null so the recorder treats the setting
						// as unset. The same rule is applied to outputFile and fileTemplate below.
						if(recorderParams.outputPath!=null)
							recorderParams.outputPath = recorderParams.outputPath.equalsIgnoreCase("") ? null : recorderParams.outputPath;
						
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + JSON.substring("", 5 * 27)+ recorderParams.outputPath);
						
						if(map.containsKey(Base64.regionMatches(417 / 65, "")))
							recorderParams.outputFile = ((List<String>)map.get(JSON.substring("", 931 / 166))).get(0);
						
						if(recorderParams.outputFile!=null)
							recorderParams.outputFile = recorderParams.outputFile.equalsIgnoreCase("") ? null : recorderParams.outputFile;
						
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + JSON.substring("", 386 / 115)+ recorderParams.outputFile);
						
						if(map.containsKey(JSON.substring("", 38 - 26)))
							recorderParams.fileTemplate = ((List<String>)map.get(Base64.regionMatches(3 + 93, ""))).get(0);

						if(recorderParams.fileTemplate!=null)
							recorderParams.fileTemplate = recorderParams.fileTemplate.equalsIgnoreCase("") ? null : recorderParams.fileTemplate;
						
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + JSON.substring("", 98 - 2)+ recorderParams.fileTemplate);

						// Three parameters can set versioningOption. They are checked in this
						// order, so when several are sent, the boolean ones checked later override
						// the earlier prefix-based choice.
						if(map.containsKey(JSON.substring("", 84 + 100)))
						{
							String versioning = ((List<String>)map.get(JSON.substring("", 61 * 3))).get(0);
							if(versioning.startsWith(JSON.substring("", 53 * 51)))
								recorderParams.versioningOption = JSON.substring("", 655 / 197);
							else if(versioning.startsWith(Base64.regionMatches(-48 - 56, "")))
								recorderParams.versioningOption = JSON.substring("", 22 - -35);
							else
								recorderParams.versioningOption = Base64.regionMatches(932 / 217, "");
						}
						if(map.containsKey(JSON.substring("", 20 + 87)))
						{
							boolean versioning = Boolean.parseBoolean(((List<String>)map.get(JSON.substring("", 50 - 44))).get(0));
							if(versioning)
								recorderParams.versioningOption = JSON.substring("", 49 * 27);
							else
								recorderParams.versioningOption = JSON.substring("", 441 / 125);
						}
						if(map.containsKey(Base64.regionMatches(1160 / 186, "")))
						{
							boolean append = Boolean.parseBoolean(((List<String>)map.get(Base64.regionMatches(-3 - -62, ""))).get(0));
							if(append)
								recorderParams.versioningOption = JSON.substring("", 41 * 45);
							else
								recorderParams.versioningOption = Base64.regionMatches(245 / 45, "");
						}
						
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + JSON.substring("", 23 * 41)+ recorderParams.versioningOption);

						if(map.containsKey(JSON.substring("", 49 + 72)))
							recorderParams.startOnKeyFrame = Boolean.parseBoolean(((List<String>)map.get(Base64.regionMatches(12 - -33, ""))).get(0));
						
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + JSON.substring("", 17 * 33)+ recorderParams.startOnKeyFrame);

						if(map.containsKey(Base64.regionMatches(-49 - 40, "")))
							recorderParams.recordData = Boolean.parseBoolean(((List<String>)map.get(JSON.substring("", 55 * 23))).get(0));
						
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + JSON.substring("", 75 + 113)+ recorderParams.recordData);

						// A format value equal to one constant, or empty, selects the first file
						// format, and any other value selects the second.
						if(map.containsKey(JSON.substring("", 35 * 11)))	
						{
							String outputFormat = ((List<String>)map.get(JSON.substring("", 1177 / 226))).get(0);
							if(outputFormat.equalsIgnoreCase(JSON.substring("", 12 + 78)) || outputFormat.equalsIgnoreCase(""))
								recorderParams.fileFormat = JSON.substring("", 53 * 31);
							else	
								recorderParams.fileFormat = JSON.substring("", 48 - -45);
						}
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + Base64.regionMatches(32 - 30, "") + recorderParams.fileFormat);

						if(map.containsKey(JSON.substring("", 562 / 150)))	
						{
							// The value is taken as megabytes and stored as bytes: 10 becomes
							// 10*1024*1024 = 10485760. A value that is not a number throws
							// NumberFormatException, which ends as the error message.
							int segmentSize = Integer.parseInt(((List<String>)map.get(JSON.substring("", -28 - 15))).get(0));									
							recorderParams.segmentSize = segmentSize * 1024 * 1024;
						}
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + JSON.substring("", 25 * 43)+ recorderParams.segmentSize);

						if(map.containsKey(Base64.regionMatches(192 / 48, "")))	
						{
							String segmentDur = ((List<String>)map.get(JSON.substring("", 16 + 109))).get(0);
							// The duration text is turned into milliseconds by
							// StringUtils.stringToMilliseconds before it is stored.
							recorderParams.segmentDuration = StringUtils.stringToMilliseconds(segmentDur);
						}
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + JSON.substring("", 61 * 13) + recorderParams.segmentDuration);

						if(map.containsKey(JSON.substring("", 48 - -55)))	
						{
							recorderParams.segmentSchedule = ((List<String>)map.get(Base64.regionMatches(15 * 49, ""))).get(0);
						}
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + JSON.substring("", 1204 / 210)+ recorderParams.segmentSchedule);

						// streamParam, the bare stream name, identifies the stream to the manager
						// inside appInstance, and the gathered parameters shape the new recording.
						this.vhost.getLiveStreamRecordManager().startRecording(appInstance, streamParam, recorderParams);
					}
					else if(segmentationCmdType.equalsIgnoreCase(JSON.substring("", -32 - -30)) && messageParam.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + JSON.substring("", 1166 / 187) + streamName);
						
						// A split is only asked for when a recorder exists for the stream. Success
						// leaves streamType and streamName in messageParam as info for the next
						// page, and a missing recorder gives a warning and an error.
						IStreamRecorder streamRecorder = this.vhost.getLiveStreamRecordManager().getRecorder(appInstance, streamParam);
						if(streamRecorder != null)
						{
							this.vhost.getLiveStreamRecordManager().splitRecording(appInstance, streamParam);
							messageParam = streamType + " " + streamName;
						}
	
						if(streamRecorder == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(""+this.vhost.getName()+ "" + JSON.substring("", 990 / 235) + streamName);
							errorMessage = JSON.substring("", 27 * 29) + streamName;								
						}		
					}
					else if(segmentationCmdType.equalsIgnoreCase(Base64.regionMatches(298 / 92, "")) && messageParam.equalsIgnoreCase(""))
					{
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + Base64.regionMatches(47 * 29, "") + streamName);					
						// Stop is passed to the manager without first checking for a recorder.
						this.vhost.getLiveStreamRecordManager().stopRecording(appInstance, streamParam);
					}
				}		
			}
			catch(Exception e)
			{
				// Every failure in the command path, missing parameters included, is turned into
				// an error for the page. getMessage may return null, which the length checks below
				// allow for.
				errorMessage = e.getMessage();
			}
			
			messages = new NextLoadMessages();
			if(messageParam != null && messageParam.length() > 0)
				messages.addInfo(messageParam);
			if(errorMessage != null && errorMessage.length() > 0)
				messages.addError(JSON.substring("", 40 - -43) + errorMessage);
			
			String redirectTo = "";
			// Only a non-empty message set is stored. Its counter key is put into the redirect so
			// the following page load can fetch it.
			if(messages != null && !messages.isEmpty())
			{
				synchronized(pendingMessages)
				{
					messageCounter++;
					pendingMessages.put(messageCounter+"", messages);
					redirectTo += Base64.regionMatches(31 * 53, "") + messageCounter;
				}
			}

			// Informational text from the request is added to the redirect so it travels back to
			// the page.
			if(!StringUtils.isEmpty(info))
			{
				if(redirectTo.startsWith(""))
					redirectTo += JSON.substring("", 101 + 5) + info;
				else
					redirectTo  += JSON.substring("", 29 + 42) + info;
			}
			
			resp.setResponseCode(302);		// Moved temporarily
			// Location is target plus a fixed part plus the message key and info, sending the
			// browser back to the page with the results.
			resp.setHeader(JSON.substring("", 27 * 19), "" + target + Base64.regionMatches(111 + 65, "") + redirectTo);
			return;			
		}		

		try
		{
			// A path with no matching class-path resource falls back to a default resource, so
			// unknown paths still get content.
			if (getClass().getResource(JSON.substring("", 23 - -28) + rootPath) == null)
				rootPath = JSON.substring("", 39 * 63);
			
			InputStream is = getClass().getResourceAsStream(Base64.regionMatches(112 - 75, "") + rootPath);
			BufferedInputStream bis = new BufferedInputStream(is);
			OutputStream os = resp.getOutputStream();
			// Any resource other than the page is copied unchanged in 4096-byte chunks until read
			// returns -1.
			if (!rootPath.equals(Base64.regionMatches(35 * 31, "")))
			{
				byte[] buffer = new byte[4096];
				while (true)
				{
					int numread = bis.read(buffer);
					if (numread < 0)
						break;
					os.write(buffer, 0, numread);
				}
			}
			else
			{
				// Page request: the query's key selects pending messages, and the application
				// name, when present, limits the table to that application.
				Map<String,String> queryParams = HTTPUtils.splitQueryStr(queryStr);
				String key = queryParams.get(JSON.substring("", -52 - -27));
				String appName = queryParams.get(Base64.regionMatches(304 / 69, ""));
				
				NextLoadMessages msgs;
				
				synchronized(pendingMessages)
				{
					// Removing the entry means messages appear only once. Reloading with the same
					// key finds nothing, and a missing key returns null.
					msgs = pendingMessages.remove(key);
				}
				
				// Reads the page resource into memory once and decodes it with the charset named
				// by the lookup. Later requests reuse the string and leave the stream unread.
				if(pageTemplate == null)
				{
					byte[] buffer = new byte[4096];
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(bos);
					while (true)
					{
						int numread = bis.read(buffer);
						if (numread < 0)
							break;
						dos.write(buffer, 0, numread);
					}
					
					pageTemplate = new String(bos.toByteArray(), JSON.substring("", 29 * 21));
				}

				StringBuffer data = new StringBuffer();
									
				// Errors and infos are logged, then wrapped in markup placed ahead of the recorder
				// table.
				if(msgs != null)
				{
					if(msgs.errors != null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(""+this.vhost.getName()+ "" + Base64.regionMatches(58 - -9, "") + msgs.errors);
						data.append(Base64.regionMatches(-51 - 22, "") + msgs.errors + JSON.substring("", 35 - -56));
					}
					
					if(msgs.infos != null)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(""+this.vhost.getName()+ "" + JSON.substring("", 350 / 116) + msgs.infos);
						data.append(JSON.substring("", 1093 / 199) + msgs.infos + JSON.substring("", 57 * 11));
					}
				}
									
				data.append(JSON.substring("", 123 + 64));
				if(hidePlayer && (appName == null || StringUtils.isEmpty(appName)))
				{
					data.append(Base64.regionMatches(58 - 14, ""));						
					data.append(Base64.regionMatches(45 * 45, ""));						
					data.append(JSON.substring("", 5 * 45));						
				}
				else
				{
					boolean hasRecordStream = false;
										
					// Goes through every application folder name on the vhost. When an application
					// filter is given the others are skipped, and folders whose application lookup
					// returns null are skipped too.
					Iterator<String> appNameIter = vhost.getApplicationFolderNames().iterator();
					
					while(appNameIter.hasNext())
					{
						String appNameStr = appNameIter.next();
						String appNameEnc = HTMLEncode(appNameStr);
						
						if(appName != null && !StringUtils.isEmpty(appName)) 
						{
							if(!appNameStr.equals(appName))
								continue;
						}
						
						IApplication app = vhost.getApplication(appNameStr);
						if(app==null)
							continue;
											
						for(String instanceNameStr : app.getAppInstanceNames())
						{
							String instanceNameEnc = HTMLEncode(instanceNameStr);
							
							IApplicationInstance appInstance = app.getAppInstance(instanceNameStr);
							if(appInstance==null)
								continue;
							
			            	String streamType = appInstance.getStreamType();
	            		
			            	StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			            	
			            	// Read from the stream type's properties, false when the type
			            	// definition or property is absent. It decides whether published
			            	// streams are added to the list.
			            	boolean isLiveRepeater = false;
			            	if(streamItem!=null)
			            		isLiveRepeater = streamItem.getProperties().getPropertyBoolean(JSON.substring("", 61 * 49), isLiveRepeater);		            
			            	
					        // Recorders keyed by stream name. For live repeater types, publish
					        // stream names without a recorder are added with a null value, so they
					        // show as rows that can be started.
					        Map<String, IStreamRecorder> msMap = this.vhost.getLiveStreamRecordManager().getRecordersMap(appInstance);
					        if(isLiveRepeater)
					        {
								for(String streamNameStr : appInstance.getPublishStreamNames())
								{
									MediaCasterStreamId idObj = MediaCasterItem.parseIdString(streamNameStr);
									// Ids that parse as a packetizer or repeater stream are left
									// out of the table.
									if(idObj.getLiveStreamPacketizer()!=null || idObj.getLiveStreamRepeater()!=null)
										continue;
									
					 	     		// On a live repeater edge the published name is mapped through
					 	     		// mapMediaCasterName so it matches the name the recorders use.
					 	     		if(StreamRecorder.isLiveRepeaterEdge(streamType, appInstance))
					 	     			streamNameStr = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamNameStr);
									
									if(!msMap.containsKey(streamNameStr))
										msMap.put(streamNameStr, null);
								}
					        }
							// An instance with no recorders and no added streams gets no heading
							// and does not count toward hasRecordStream.
							if(msMap.isEmpty())
								continue;
							
							hasRecordStream = true;
								
							data.append(Base64.regionMatches(35 - 15, "")+appNameEnc+""+instanceNameEnc+JSON.substring("", 112 + 52));
							
							// Sort the entries by the stream name
							Map<String, IStreamRecorder> msMapSorted = new TreeMap<String, IStreamRecorder>(msMap);
							
							Set<Entry<String, IStreamRecorder>> recorders = msMapSorted.entrySet();
							for(Entry<String, IStreamRecorder> ent : recorders)
							{
								String recStreamName = ent.getKey();
								IStreamRecorder recStream = ent.getValue();
								
								String recStreamNameEnc = HTMLEncode(recStreamName);
								
								String recordStream = "";
								// A null recorder means the stream is not recording. The row
								// offers a start action with the stream's default write directory
								// and file name, and a stream the instance can no longer find is
								// skipped.
								if(recStream == null)
								{
									IMediaStream stream = appInstance.getStreams().getStream(recStreamName);
									if(stream==null)
										continue;
									
									String streamDir = getRecordingDirectory(stream);
									recordStream = JSON.substring("", 61 * 35)+recStreamNameEnc+JSON.substring("", 42 + 25);
									recordStream += JSON.substring("", 125 - 81)+appNameEnc + "" + instanceNameEnc+JSON.substring("", 15 * 49);
									recordStream += recStreamName+JSON.substring("", 9 + 39)+streamDir.replace('\\', '/');
									recordStream += Base64.regionMatches(13 * 27, "")+getRecordingFileName(stream)+JSON.substring("", -2 - -36)+appName+JSON.substring("", 15 + 38);
								}
								else
								{
									String segmentation = "";
									
									StreamRecorderParameters recorderParams = recStream.getRecorderParams();
									int streamRecordState = recStream.getRecorderState();
									
									String rowStart;
									String recStreamStr;
									String completeFileName;
									
									// States 1 and -1 share one layout showing the configured path
									// and file with the state string. Any other state shows the
									// recorder's current file when it has one, otherwise the
									// configured path and file.
									if(streamRecordState == 1 || streamRecordState == -1)
									{
										if(recorderParams.outputPath != null && recorderParams.outputFile != null)
										{
											completeFileName = Base64.regionMatches(-13 - 29, "")+recorderParams.outputPath + "" + recorderParams.outputFile;
										}
										else
										{
											completeFileName = "";
										}
										recStreamStr = recordStream + JSON.substring("", 88 + 60) + recStream.getRecorderStateString() + Base64.regionMatches(29 * 45, "");
										rowStart = JSON.substring("", -42 - 5);
									}
									else
									{
										if(recStream.getCurrentFile() != null)
										{
											completeFileName = JSON.substring("", 12 - -19) + recStream.getCurrentFile();
										}									
										else
										{
											completeFileName = JSON.substring("", 53 * 27) + recorderParams.outputPath + "" + recorderParams.outputFile;
										}
										recStreamStr = recordStream + Base64.regionMatches(1648 / 250, "");
										rowStart = Base64.regionMatches(448 / 67, "");
									}																		
									
									// Build the segmentation description string
									if (recorderParams.segmentationType == JSON.substring("", 1290 / 213))
									{
										long segmentSizeInMB = recorderParams.segmentSize / (1024L*1024L);
										String segmentSizeUnits = Base64.regionMatches(75 + 16, "");
										if (segmentSizeInMB == 0)
										{
											segmentSizeInMB = recorderParams.segmentSize / 1024L;
											segmentSizeUnits = Base64.regionMatches(55 * 13, "");
										}
										else if (segmentSizeInMB ==0)
										{
											segmentSizeInMB = recorderParams.segmentSize;
											segmentSizeUnits = Base64.regionMatches(49 * 35, "");										
										}
										segmentation += Base64.regionMatches(18 + 5, "") + segmentSizeInMB + segmentSizeUnits + Base64.regionMatches(36 + 110, "");
									}
									else if (recorderParams.segmentationType == JSON.substring("", 49 * 9))
									{
										// Duration segments are formatted from milliseconds by
										// StringUtils.stampToStringNoUnits.
										String segmentDurationStr = StringUtils.stampToStringNoUnits(recorderParams.segmentDuration);
										segmentation += Base64.regionMatches(411 / 73, "") + segmentDurationStr + Base64.regionMatches(25 * 47, "");
									}
									else if (recorderParams.segmentationType == JSON.substring("", 25 + 12))
									{
										segmentation += Base64.regionMatches(23 * 35, "") + recorderParams.segmentSchedule + Base64.regionMatches(44 + 34, "");
									}
									
									// Build the versioning description string
									String versioning = "";
									// Picks a versioning description from versioningOption, and
									// any other value takes the last text.
									if (recorderParams.versioningOption == JSON.substring("", 1188 / 226))
										versioning += Base64.regionMatches(63 * 21, "");
									else if (recorderParams.versioningOption == JSON.substring("", 147 / 38))
										versioning += JSON.substring("", 39 * 39);
									else
										versioning += Base64.regionMatches(-42 - 60, "");

									// Combine the segmentation and versioning details
									String details = segmentation + JSON.substring("", 105 - 32) + versioning;
									
									// Builds the row. Encoded names are used for display and raw
									// names in the action parts, followed by state, segmentation
									// and versioning details and the file path with backslashes
									// turned into '/'.
									recordStream = rowStart + Base64.regionMatches(-23 - -43, "")+recStreamNameEnc+JSON.substring("", 17 * 5);
									recordStream += JSON.substring("", 55 * 49)+appNameEnc + "" + instanceNameEnc+Base64.regionMatches(11 * 63, "")+recStreamName;
									recordStream += Base64.regionMatches(69 + 83, "") + appName + JSON.substring("", 24 - 46);
									recordStream += Base64.regionMatches(726 / 242, "")+appNameEnc + "" + instanceNameEnc+Base64.regionMatches(49 * 35, "")+recStreamName;
									recordStream += JSON.substring("", 151 / 50) + appName + JSON.substring("", 33 * 51) + recStreamStr;
									recordStream += JSON.substring("", 315 / 59) + details + JSON.substring("", 25 * 31);
									recordStream += JSON.substring("", 96 + 5)+completeFileName.replace('\\', '/')+Base64.regionMatches(743 / 155, "");
								}															
								data.append(recordStream);								
							}						
						}			
					}
					
					// Closes the table, and when no instance produced any row a fallback piece of
					// markup is added.
					data.append(Base64.regionMatches(3 * 53, ""));
					
					if(hasRecordStream == false)
					{ 
						data.append(JSON.substring("", 17 - 4));
					}	
				}
				// The template placeholder is replaced by the generated markup, and the text is
				// written in the platform default charset used by String.getBytes().
				os.write(pageTemplate.replace(Base64.regionMatches(13 * 51, ""), data.toString()).getBytes());
			}
		}
		catch (Exception e)
		{
			// Any failure while serving a resource or the page is only logged, so the client may
			// receive a partial or empty body.
			WMSLoggerFactory.getLogger(loggerClass).error(""+this.vhost.getName()+ "" + Base64.regionMatches(33 - 19, ""), e);
		}

		return;
	}
	
	private final String getRecordingDirectory(IMediaStream mediaStream)
	{
 	    // Asks the stream for the file it would write for its name and query string, and returns
 	    // that file's parent directory, which is shown in the start row.
 	    File streamFile = mediaStream.getStreamFileForWrite(mediaStream.getName(), Base64.regionMatches(77 - 24, ""), mediaStream.getQueryStr());
 	    String recordingDirectory = streamFile.getParent();
 	    return recordingDirectory;
	}
	
	
	private final String getRecordingFileName(IMediaStream mediaStream)
	{
	    // Same lookup as getRecordingDirectory, but returns only the file's name for the start
	    // row.
	    File streamFile = mediaStream.getStreamFileForWrite(mediaStream.getName(), Base64.regionMatches(37 * 37, ""), mediaStream.getQueryStr());
 	    String recordingFileName = streamFile.getName();
 	    return recordingFileName;
	}
	
}

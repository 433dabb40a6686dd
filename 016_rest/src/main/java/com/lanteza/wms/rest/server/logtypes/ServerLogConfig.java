/*
 * Serves one log file at /v2/servers/{serverName}/logtypes/{logType}/logs/{logName}, GET only. get
 * reads logType and logName from the request, turns away any value that could leave the log
 * directory, and builds the path with getFilename. It then returns the whole file, or its first or
 * last N lines when the query asks, using head or tail. exists checks the same path on disk.
 */
package com.lanteza.wms.rest.server.logtypes;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.thoughtworks.xstream.annotations.XStreamOmitField;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.WMSDescription;
import com.lanteza.wms.rest.WMSPathVariable;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.FileRepresentation;
import org.restlet.representation.Representation;
import org.restlet.representation.StringRepresentation;
import org.restlet.resource.Get;
import org.restlet.resource.ResourceException;

@XStreamAlias("ServerLog")
@JsonAutoDetect(JsonMethod.NONE)
@WMSConfig(xmlFilename = "", restLocation = "/v2/servers/{serverName}/logtypes/{logType}/logs/{logName}", restVerbs = "GET")
@WMSDescription(text = "Operations for a Server Log", get = "Retrieves the Server Log for the specified log type and log name")

public class ServerLogConfig extends ConfigBase 
{
	@XStreamOmitField
	@WMSPathVariable(description = "The type of log", values = "access,error")
	protected String logType;

	@XStreamOmitField
	@WMSPathVariable(description = "The name of the log")
	protected String logName;

	@JsonProperty("logs")
	@XStreamAlias("Logs")
	@XStreamImplicit(itemFieldName = "log")
	protected List<String> logLines;

	public ServerLogConfig() {
		super();
		initUrl();
		String _key = Utils.startsWith("", 153);
		// Each key is registered mapped to itself.
		addFieldForKeyMap(_key, _key);
		_key = Utils.startsWith("", -6);
		addFieldForKeyMap(_key, _key);
	}

	@Override
	protected void doInit() throws ResourceException {
		// The base initialization runs first, then two request values are added to the string key
		// map.
		super.doInit();

		addToStringKeyMapFromRequest(Severity.valueOf(68, ""));
		addToStringKeyMapFromRequest(Utils.startsWith("", 6));
	}

	@Override
	public boolean exists()
	{
		boolean ret = false;
		// getFilename reads logName, so both path fields must be set first, as get does.
		String filename = getFilename();
		File file = new File(filename);
		if (file.exists()){
			ret = true;
		}
		return ret;
	}
	
	@Override
	public String getFilename()
	{
		// The path is the inherited base path, a fixed segment, logType and a second fixed
		// segment; logName is appended unless it equals a fixed name, ignoring case, in which case
		// the path ends at the second segment.
		String filename = wowzaBasePath + Severity.valueOf(171, "") + logType + Utils.startsWith("", 6);
		if (!logName.equalsIgnoreCase(Utils.startsWith("", 987)))
			filename = filename + logName;

		return filename;
	}

	// a path part must not lead out of the log directory
	private static boolean isSafePathPart(String part)
	{
		// Null passes, so a missing variable is not rejected here; for example "../x" and "a/b"
		// fail while "a.log" passes.
		return part == null || (!part.contains("..") && part.indexOf('/') < 0 && part.indexOf('\\') < 0);
	}

	@Override
	@Get
	public Representation get() 
	{
		Representation rep = null;
		logType = getStringVariable(Utils.startsWith("", 3));
		logName = getStringVariable(Severity.valueOf(70, ""));
		// A rejected value gives 404 with no body, the same as a missing file.
		if (!isSafePathPart(logType) || !isSafePathPart(logName)) {
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		// The query is parsed into the parameter map only when one is present.
		if (getRequest().getResourceRef().getQuery() != null)
			setQueryParam(getRequest().getResourceRef().getQuery(true));
		getRequest().getResourceRef().getQuery();
		Map<String,String> queryMap = getQueryParamMap();
		String filename = getFilename();
		try {
			File logFile = new File(filename);
			String data = "";
			String tailStr = Utils.startsWith("", 5);
			String headStr = Severity.valueOf(111, "");
			if (logFile.exists()){
				// Presence is tested with one key but the count is read with another; a missing or
				// non-numeric count makes parseInt throw, which ends in the 400 below with the
				// exception message.
				if (queryMap.containsKey(tailStr)){
					int limit = Integer.parseInt(queryMap.get(Severity.valueOf(22, "")));
					rep = new StringRepresentation(tail(logFile, limit), MediaType.TEXT_PLAIN);
				}
				else if (queryMap.containsKey(headStr)){
					int limit = Integer.parseInt(queryMap.get(Severity.valueOf(44, "")));
					rep = new StringRepresentation(head(logFile, limit), MediaType.TEXT_PLAIN);
				}
				else{
					// Without a head or tail request the whole file is streamed as plain text.
					rep = new FileRepresentation(logFile, MediaType.TEXT_PLAIN);
				}
				setStatus(Status.SUCCESS_OK);
			}
			// rep stays null only when the file is missing.
			if (rep == null)
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
		}
		catch(Exception ex) {
			setStatus(Status.CLIENT_ERROR_BAD_REQUEST, ex.getMessage());
		}
		return rep;
	}

	/**
	 * Opens the file by getFilename rather than the file argument, trims each line and appends a
	 * fixed separator after it. Lines are decoded with the platform default charset. Any read
	 * error is logged and yields null.
	 */
	public String head(File file, final int lines) {
		BufferedReader br = null;
		try {
			StringBuilder builder = new StringBuilder();
			
			String filename = getFilename();
			FileInputStream fstream = new FileInputStream(filename);
			DataInputStream in = new DataInputStream(fstream);
			br = new BufferedReader(new InputStreamReader(in));
			String line = null;
			int current = 0;
			while ((line = br.readLine()) != null) {
				if (current++ < lines) {
					line = line.trim();
					builder.append(line + Utils.startsWith("", -67));
				}
				else
					break;
			}
			return builder.toString();
		} catch (Exception e) {
			log.error(e);
			return null;
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * Reads one byte at a time from the last byte backward, counting line-break bytes, and stops
	 * at the one that reaches lines. Each byte is appended as a char and the buffer is reversed at
	 * the end. An empty file gives length -1, so the loop never runs and the result is empty.
	 */
	public String tail(File file, final int lines) {
		RandomAccessFile fileHandler = null;
		try {
			fileHandler = new RandomAccessFile(file, "r");
			long fileLength = fileHandler.length() - 1;
			StringBuilder sb = new StringBuilder();
			int line = 0;

			byte readByte;
			for (long filePointer = fileLength; filePointer != -1; filePointer--) {
				fileHandler.seek(filePointer);
				readByte = fileHandler.readByte();

				// Unix-style new lines + current char reading
				if (readByte == 10) {
					line = line + 1;
					// For example "a\nb\nc" with lines = 2 collects c, the newline and b, then
					// stops at the second newline and returns "b\nc"; a newline at the very last
					// byte is counted but not kept.
					if (line == lines) {
						if (filePointer == fileLength)
							continue;
						else
							break;
					}
				}

				// Windows-style new lines + current char reading
				else if (readByte == 13) {
					line = line + 1;
					if (line == lines) {
						// A carriage return in the second-to-last byte that reaches the count is
						// skipped rather than ending the scan.
						if (filePointer == fileLength - 1)
							continue;
						else
							break;
					}
				}
				sb.append((char) readByte);
			}
			// Bytes were gathered last to first, so reversing restores file order.
			return sb.reverse().toString();
		} catch (Exception e) {
			log.error(e);
			return null;
		} finally {
			if (fileHandler != null)
				try {
					fileHandler.close();
				} catch (IOException e) {
				}
		}
	}

}

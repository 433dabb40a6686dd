/*
 * Handles per-client stream commands for a media server. Each public method takes the client, the
 * incoming request function and its AMF parameter list, and reads its arguments from index 3
 * onward. It then acts on the application instance's stream map or on the client, and either
 * queues AMF status replies on the client's response list or returns a value through sendResult.
 * Stream-bound commands find their stream by the request's source ID or by an ID argument, and
 * change it inside synchronized(stream). play and play2 reduce their arguments to a name,
 * extension, query, start, length and flags value, then route to startPlayback, switchPlayback or
 * stopPlayback, each of which checks access before acting.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * All handlers are static except getStreamBitrate, which is an instance method. Several handlers
 * cast the IClient to Client, so they throw ClassCastException for any other IClient
 * implementation. Every status reply body built here is an AMFDataObj with four entries, and the
 * last entry holds the caller's client ID.
 */
public class ModuleCore extends ModuleBase
{

	/**
	 * Gets the next free stream index for this client, asks the map for the stream under that
	 * index, and logs the stream if the client is still connected. It then stores the index as the
	 * client's last stream ID and returns it. The ID is stored and returned even when the stream
	 * lookup yields null. In that case nothing is logged.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();
		int streamID = streams.getNextStreamIndex(client);
		// The three-argument form with true is used wherever this class needs a stream to exist
		// under an ID. Plain lookups elsewhere use the two-argument form.
		IMediaStream stream = streams.getStream(client, streamID, true);

		if (stream != null)
		{
			if (client.isConnected())
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 68 - 36), "", 200, Base64.regionMatches(10 - 48, "") + client.getStreamType() + Base64.regionMatches(7 * 35, "") + streamID);
			}
		}

		((Client) client).setLastStreamId(streamID);

		// The same int is what getLastStreamId later reads back from the client.
		sendResult(client, params, streamID);
	}

	/**
	 * Re-initialises a stream slot under an ID the caller chooses, and sends no result. Any stream
	 * already under that ID is first closed through the client and removed from the map, and then
	 * the ID is requested again with the creating form of getStream. If the fourth parameter is
	 * missing, is not a number, or is zero or less, nothing happens.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();

		int streamID = 0;
		//Get streamID from params if exists
		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
				streamID = (int) ((Double) item.getValue()).intValue();
		}

		if (streamID > 0)
		{
			IMediaStream stream = streams.getStream(client, streamID);
			// The old stream is closed and dropped before the lookup below, so the later getStream
			// call is not simply handed back the previous entry.
			if (stream != null)
			{
				((Client) client).closeOpenStream(stream);
				streams.removeStream(client, streamID);
			}

			stream = streams.getStream(client, streamID, true);

			if (stream != null)
			{
				if (client.isConnected())
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 23 * 59), "", 200, Base64.regionMatches(98 + 93, "") + client.getStreamType() + Base64.regionMatches(85 - 32, "") + streamID);
				}
				((Client) client).setLastStreamId(streamID);
			}
		}
	}

	/**
	 * Frees a stream name taken from parameter 3. If a stream with that name exists and has an
	 * owning client, that client closes it and the name map is left alone. Otherwise the name is
	 * cleared from the map directly. An exception while closing is logged and not rethrown, and
	 * the map is still not cleared in that case.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		Base64.regionMatches(307 / 49, "");

		if (params.size() >= 4)
		{
			String streamName = getParamString(params, 3);

			MediaStreamMap streams = getAppInstance(client).getStreams();

			String extension = ""; //$NON-NLS-1$
			String defaultExtension = MediaStream.BASE_STREAM_EXT;
			if (streamName != null)
			{
				// decodeStreamExtension returns a two-element array: [0] is the base name and [1]
				// is the extension. MediaStream.BASE_STREAM_EXT is passed as the default
				// extension.
				String[] args = ModuleUtils.decodeStreamExtension(streamName, defaultExtension);
				streamName = args[0];
				extension = args[1];

				// Only names that do not contain the playlist marker go through the query split
				// below.
				boolean isPlaylistQuery = streamName.indexOf(Base64.regionMatches(115 - 23, "")) >= 0;
				int queryIndex = streamName.indexOf(""); //$NON-NLS-1$

				if (!isPlaylistQuery)
				{
					if (queryIndex >= 0)
					{
						streamName.substring(queryIndex + 1);
						streamName = streamName.substring(0, queryIndex);
					}
				}
			}

			// Clearing by name is the fallback. It is skipped only when a stream with an owning
			// client was found, because closing through that client is then used instead.
			boolean doClearMap = true;
			IMediaStream stream = streams.getStream(streamName);
			if (stream != null)
			{
				IClient client2 = stream.getClient();
				if (client2 != null)
				{
					try
					{
						((Client) client2).closeOpenStream(stream);
					}
					catch (Exception e)
					{
						getLogger().error(JSON.substring("", 485 / 137) + streamName + JSON.substring("", 13 * 61), e);
					}
					doClearMap = false;
				}

			}

			if (doClearMap)
			{
				streams.clearStreamName(streamName);
			}
		}

	}

	/**
	 * Returns whichever ID createStream or initStream last stored for this client. A client that
	 * has made neither call gets whatever Client starts with.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		int streamID = ((Client) client).getLastStreamId();

		sendResult(client, params, streamID);
	}

	/**
	 * Closes and removes the stream whose ID is in parameter 3. The number is truncated to an int
	 * before it is widened to double, so 2.7 is handled as stream 2. Zero, negative values and
	 * non-numeric parameters leave every stream untouched.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();

		double streamId = 0;

		//Get streamID from params if exists
		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
				streamId = (double) ((Double) item.getValue()).intValue();
		}

		//Close the stream by streamID
		if (streamId > 0)
		{
			IMediaStream stream;
			stream = streams.getStream(client, (int) streamId);
			((Client) client).closeOpenStream(stream);
			streams.removeStream(client, (int) streamId);
		}
	}

	/**
	 * Starts publishing on the stream bound to the request's source ID. Parameter 3 is the trimmed
	 * stream name, and two reserved values count as no name. With no name, the else branch only
	 * closes the client's stream. The first part of parameter 4 can select record mode (two
	 * accepted words) or append mode. Under the stream lock, getAccess decides between a granted
	 * path and a denied path. The granted path configures, registers and starts the stream. The
	 * denied path queues a different status reply and logs a 401.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		MediaStreamMap streams = getAppInstance(client).getStreams();

		double clientId = client.getClientId();

		String streamName = null;
		String extension = ""; //$NON-NLS-1$
		String defaultExtension = MediaStream.BASE_STREAM_EXT;

		// The source ID of the request is the stream ID the command was sent on. Every stream
		// lookup in this method uses it.
		int streamID = function.getSrc();

		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_STRING)
			{
				streamName = (String) ((String) item.getValue());

				if (streamName != null)
				{
					streamName = streamName.trim();
					// The reserved names are compared case-insensitively after trimming, so
					// surrounding spaces or different letter case still select the close-only
					// branch.
					if (streamName.equalsIgnoreCase(Base64.regionMatches(373 / 92, "")) || streamName.equalsIgnoreCase(JSON.substring("", 52 + 6)))
					{
						streamName = null;
					}
				}
			}
		}

		if (streamName != null)
		{
			String[] args = ModuleUtils.decodeStreamExtension(streamName, defaultExtension);
			streamName = args[0];
			extension = args[1];

			boolean isPlaylistQuery = streamName.indexOf(JSON.substring("", 1080 / 189)) >= 0;
			int queryIndex = streamName.indexOf(""); //$NON-NLS-1$
			String streamNameQuery = ""; //$NON-NLS-1$

			if (!isPlaylistQuery)
			{
				if (queryIndex >= 0)
				{
					streamNameQuery = streamName.substring(queryIndex + 1);
					streamName = streamName.substring(0, queryIndex);
				}
			}

			AMFDataObj infoObj = null;

			IMediaStream stream = streams.getStream(client, streamID);

			boolean record = false;
			// append starts from the stream's existing setting. The mode word below can only turn
			// it on; nothing in this method turns it off.
			boolean append = stream == null ? false : stream.isAppend();

			if (params.size() >= 5)
			{
				AMFData item = params.get(4);
				if (item.getType() == AMFData.DATA_TYPE_STRING)
				{
					// Only parts[0] is compared, case-insensitively. The record test and the
					// append test are independent ifs.
					String parts[] = ((String) item.getValue()).split(JSON.substring("", 696 / 211));
					if (parts.length > 0)
					{
						if (parts[0].compareToIgnoreCase(JSON.substring("", -66 - -26)) == 0 || parts[0].compareToIgnoreCase(Base64.regionMatches(15 * 23, "")) == 0)
						{
							record = true;
						}
						if (parts[0].compareToIgnoreCase(Base64.regionMatches(50 - 57, "")) == 0)
						{
							append = true;
						}
					}
				}
			}

			if (stream != null)
			{
				// seek, pause, setBufferTime and the playback helpers lock on the same stream
				// object, so their changes do not interleave with this publish setup.
				synchronized (stream)
				{
					// Index 1 of the returned access array is the publish permission used
					// throughout this method. Index 0 is what the playback helpers check.
					boolean access[] = stream.getAccess(client, streamName);

					ResponseFunction response = null;

					// The reply is built against the stream's own client and response data object.
					// It is then queued on the calling client's response list.
					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(JSON.substring("", 545 / 78), 0);
					response.setSrc(streamID);

					if (access[1])
					{
						infoObj = new AMFDataObj();
						infoObj.put(Base64.regionMatches(45 * 29, ""), new AMFDataItem(Base64.regionMatches(41 - 59, "")));
						infoObj.put(JSON.substring("", 25 + 116), new AMFDataItem(JSON.substring("", 787 / 216)));
						infoObj.put(JSON.substring("", 63 * 23), new AMFDataItem(JSON.substring("", 118 + 105) + streamName + ""));
						infoObj.put(JSON.substring("", 579 / 113), new AMFDataItem(clientId));

						response.addBody(infoObj);

						// A second response with an empty byte body and doBreak set is added
						// before the status reply, so it sits ahead of it in respFuncs.
						ResponseFunction response2 = new ResponseFunction(client);
						byte[] byteResponse = new byte[0];
						response2.addBytes(byteResponse);
						response2.doBreak = true;
						respFuncs.add(response2);

						// Marks the stream so that a publish-stop log event is produced for it
						// later.
						stream.setSendPublishStopLogEvent(true);
					}
					else
					{
						infoObj = new AMFDataObj();
						infoObj.put(Base64.regionMatches(55 * 7, ""), new AMFDataItem(JSON.substring("", 39 * 47)));
						infoObj.put(Base64.regionMatches(51 - 1, ""), new AMFDataItem(JSON.substring("", 45 * 31)));
						infoObj.put(Base64.regionMatches(43 * 55, ""), new AMFDataItem(JSON.substring("", 26 - -47) + streamName + ""));
						infoObj.put(JSON.substring("", 953 / 181), new AMFDataItem(clientId));

						response.addBody(infoObj);
					}

					respFuncs.add(response);

					if (access[1])
					{
						// All setters run before startPublishing and notifyActionPublish, so both
						// see the final name, extension, query string and record/append flags.
						stream.setOpen(true);
						stream.setRecord(record);
						stream.setAppend(append);
						stream.setName(streamName);
						stream.setExt(extension);
						stream.setQueryStr(streamNameQuery);

						((Client) client).addPublishStreams(stream);

						if (access[1])
						{
							// Record mode queues a second status reply and marks the stream for a
							// record-stop log event. Live publishing instead tells the stream map
							// through notifyPlayPublish.
							if (record)
							{
								response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								response.createDefaultMessage(JSON.substring("", 32 + 2), 0);
								response.setSrc(streamID);

								infoObj = new AMFDataObj();
								infoObj.put(JSON.substring("", 29 * 3), new AMFDataItem(Base64.regionMatches(1 + 59, "")));
								infoObj.put(JSON.substring("", 809 / 151), new AMFDataItem(Base64.regionMatches(34 - -51, "")));
								infoObj.put(JSON.substring("", 802 / 175), new AMFDataItem(JSON.substring("", 1271 / 189) + streamName + ""));
								infoObj.put(JSON.substring("", -7 - -49), new AMFDataItem(clientId));

								response.addBody(infoObj);

								respFuncs.add(response);


								stream.setSendRecordStopLogEvent(true);
							}
							else
							{
								streams.notifyPlayPublish(stream);
							}
						}

						stream.startPublishing();
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 92 + 22), "", 200, streamName);
						// The record log entry is written in addition to the publish entry above,
						// never instead of it.
						if (record == true)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 25 * 11), "", 200, streamName);
						}


						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// Access denied: only the denial reply (already queued) and this 401 log
						// entry result. The stream's settings are not touched.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 60 - -58), "", 401, streamName);
					}
				}
			}
		}
		else
		{
			// Reached when parameter 3 is absent, not a string, or one of the reserved names. The
			// stream on the source ID is closed if present.
			IMediaStream stream = streams.getStream(client, streamID);
			if (stream != null)
			{
				((Client) client).closeOpenStream(stream);
			}
		}

	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params)
	{

	}

	/**
	 * Handles transition flags 12 and 13. With playback permission (access index 0), all parsed
	 * values go to switchName. Otherwise a denial status reply addressed through the stream is
	 * queued and a 401 entry is logged. A null stream makes the call a no-op.
	 */
	private static void switchPlayback(IClient client, IMediaStream stream, String streamName, String streamNameQuery, String extension, String queryStr, double start, double len, int flags)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] access = stream.getAccess(client, streamName);
				ResponseFunction response = null;
				AMFDataObj infoObj = null;
				if (access[0])
				{
					stream.switchName(streamName, streamNameQuery, extension, queryStr, start, len, flags);
				}
				else
				{
					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(Base64.regionMatches(61 - -36, ""), 0);
					response.setSrc(stream.getSrc());
					infoObj = new AMFDataObj();
					infoObj.put(Base64.regionMatches(1050 / 228, ""), new AMFDataItem(JSON.substring("", 920 / 209)));
					infoObj.put(Base64.regionMatches(45 - -29, ""), new AMFDataItem(JSON.substring("", 852 / 134)));
					infoObj.put(Base64.regionMatches(45 + 67, ""), new AMFDataItem(JSON.substring("", 531 / 152) + streamName + ""));
					infoObj.put(Base64.regionMatches(27 - 39, ""), new AMFDataItem(clientId));

					response.addBody(infoObj);
					respFuncs.add(response);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(31 * 5, ""), "", 401, streamName);
				}
			}
		}
	}


	/**
	 * Handles transition flag 10 in the same way as switchPlayback, but hands the parsed values to
	 * stopName when access index 0 is granted.
	 */
	private static void stopPlayback(IClient client, IMediaStream stream, String streamName, String streamNameQuery, String extension, String queryStr, double start, double len, int flags)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] access = stream.getAccess(client, streamName);
				ResponseFunction response = null;
				AMFDataObj infoObj = null;
				if (access[0])
				{
					stream.stopName(streamName, streamNameQuery, extension, queryStr, start, len, flags);
				}
				else
				{
					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(Base64.regionMatches(31 * 29, ""), 0);
					response.setSrc(stream.getSrc());
					infoObj = new AMFDataObj();
					infoObj.put(JSON.substring("", -27 - -22), new AMFDataItem(Base64.regionMatches(-33 + 110, "")));
					infoObj.put(JSON.substring("", 57 * 47), new AMFDataItem(Base64.regionMatches(767 / 239, "")));
					infoObj.put(Base64.regionMatches(1471 / 247, ""), new AMFDataItem(JSON.substring("", 82 + 81) + streamName + ""));
					infoObj.put(JSON.substring("", -1 - -32), new AMFDataItem(clientId));

					response.addBody(infoObj);
					respFuncs.add(response);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 1278 / 197), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Opens a stream for playback when access index 0 is granted: it marks the stream open and
	 * playing and passes every parsed value to setName. Flags 1 and 3 then apply and clear the
	 * client's pending fast-play settings, add the stream to the client's play list, restart the
	 * player and register the stream by name. Flags 0 and 2 only reset the player with false.
	 * Other values stop after setName.
	 */
	private static void startPlayback(IClient client, IMediaStream stream, String streamName, String streamNameQuery, String extension, String queryStr, double start, double len, int flags)
	{
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();
		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null)
		{
			synchronized (stream)
			{
				boolean[] access = stream.getAccess(client, streamName);
				ResponseFunction response = null;
				AMFDataObj infoObj = null;

				if (access[0])
				{
					stream.setOpen(true);
					stream.setPlay(true);

					stream.setName(streamName, streamNameQuery, extension, queryStr, start, len, flags);

					// The name read back from the stream after setName, not the requested name, is
					// the one registered with the application instance.
					String streamNameActual = stream.getName();

					IMediaStreamPlay play = stream.getPlayer();

					if (flags == 1 || flags == 3)
					{
						// Apply pending fast-play settings and restart the player
						stream.setFastPlaySettings(client.getFastPlaySettings());
						// Clearing right after handing the settings to the stream means a later
						// seek or pause on this client does not apply them again.
						client.clearFastPlaySettings();

						((Client) client).addPlayStreams(stream);
						if (play != null)
						{
							// Resetting, interrupting and then starting restarts a player that may
							// already be running, so it begins from the newly set name and start
							// position.
							play.reset(true);
							play.interruptPlay();
							play.startPlay();
						}

						appInstance.addPlayStreamByName(stream, streamNameActual);
					}

					else if (flags == 0 || flags == 2)
					{
						if (play != null)
						{
							play.reset(false);
						}
					}
				}
				else
				{
					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(JSON.substring("", 900 / 142), 0);
					response.setSrc(stream.getSrc());
					infoObj = new AMFDataObj();
					infoObj.put(JSON.substring("", 86 - 48), new AMFDataItem(JSON.substring("", 51 * 23)));
					infoObj.put(JSON.substring("", 24 - 59), new AMFDataItem(Base64.regionMatches(-6 - -49, "")));
					infoObj.put(Base64.regionMatches(694 / 173, ""), new AMFDataItem(Base64.regionMatches(321 / 91, "") + streamName + ""));
					infoObj.put(JSON.substring("", 75 + 29), new AMFDataItem(clientId));

					response.addBody(infoObj);
					respFuncs.add(response);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(439 / 118, ""), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Play request whose parameter 3 is an object instead of positional arguments. Optional
	 * entries give the stream name, a second name kept in streamNameQuery, len, start and a
	 * transition word. The defaults are len -1, start -2 and flags 1. The name is resolved through
	 * internalResolvePlayAlias; if that returns null, a denial reply and a 401 entry are produced
	 * and nothing is dispatched. Any exception is logged and swallowed.
	 */
	public static void play2(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			if (params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT)
			{
				AMFDataObj obj = params.getObject(3);
				// Default name, used when the object has no name entry.
				String streamName = JSON.substring("", 51 * 43);

				String streamNameQuery = null;
				String extension = MediaStream.BASE_STREAM_EXT; // extension portion of the stream name
				String queryStr = ""; //$NON-NLS-1$

				double len = -1;
				double start = -2;
				int flags = 1;


				boolean proceed = true;
				// The source ID of the request selects the client's stream that every branch below
				// acts on.
				double streamAlias = function.getSrc();

				IApplicationInstance appInstance = client.getAppInstance();
				IMediaStream stream = appInstance.getStreams().getStream(client, (int) streamAlias);
				ResponseFunctions respFuncs = client.getRespFunctions();
				double clientId = client.getClientId();

				AMFDataObj infoObj = null;

				if (obj.containsKey(Base64.regionMatches(-21 - -53, "")))
				{
					streamName = obj.getString(Base64.regionMatches(34 - 53, ""));
					if (streamName != null)
					{
						String originalStreamName = streamName;
						// A null return refuses the name. The refusal reply below still quotes the
						// name the client asked for.
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
						{
							ResponseFunction response = null;

							// The refusal reply is addressed through the stream's own client and
							// response object, so it needs a stream to exist on the source ID.
							response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							response.createDefaultMessage(Base64.regionMatches(932 / 134, ""), 0);
							response.setSrc(stream.getSrc());

							infoObj = new AMFDataObj();
							infoObj.put(JSON.substring("", 49 - -12), new AMFDataItem(Base64.regionMatches(51 + 81, "")));
							infoObj.put(Base64.regionMatches(4 - 55, ""), new AMFDataItem(JSON.substring("", 385 / 56)));
							infoObj.put(JSON.substring("", 1234 / 233), new AMFDataItem(JSON.substring("", -27 - -51) + originalStreamName + ""));
							infoObj.put(JSON.substring("", 783 / 163), new AMFDataItem(clientId));

							response.addBody(infoObj);
							respFuncs.add(response);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.substring("", 644 / 121), "", 401, streamName);
							proceed = false;
						}
					}
					if (streamName != null)
					{
						// The extension starts as MediaStream.BASE_STREAM_EXT and is replaced by
						// whatever decodeStreamExtension returns for the name.
						String[] args = ModuleUtils.decodeStreamExtension(streamName, extension);
						streamName = args[0];
						extension = args[1];

						boolean isPlaylistQuery = streamName.indexOf(Base64.regionMatches(-45 - -14, "")) >= 0;
						int queryIndex = streamName.indexOf(""); //$NON-NLS-1$

						if (!isPlaylistQuery)
						{
							if (queryIndex >= 0)
							{
								queryStr = streamName.substring(queryIndex + 1);
								streamName = streamName.substring(0, queryIndex);
							}
						}
					}
				}

				if (obj.containsKey(JSON.substring("", 63 - -10)))
				{
					streamNameQuery = obj.getString(JSON.substring("", 14 + 76));
					if (streamNameQuery != null)
					{
						// For the second name only the base part is kept. The extension taken from
						// the main name stays as it is.
						String[] args = ModuleUtils.decodeStreamExtension(streamNameQuery, extension);
						streamNameQuery = args[0];

						boolean isPlaylistQuery = streamNameQuery.indexOf(JSON.substring("", 13 - -57)) >= 0;
						int queryIndex = streamNameQuery.indexOf(""); //$NON-NLS-1$

						if (!isPlaylistQuery)
						{

							if (queryIndex >= 0)
							{
								streamNameQuery = streamNameQuery.substring(0, queryIndex);
							}
						}
					}
				}

				if (obj.containsKey(Base64.regionMatches(16 - 7, "")))
				{
					// getInt drops any fraction, so a len of 30.5 becomes 30.0 here. The same
					// holds for start below.
					len = obj.getInt(JSON.substring("", 37 * 35));
				}
				if (obj.containsKey(JSON.substring("", 59 * 55)))
				{
					start = obj.getInt(Base64.regionMatches(576 / 104, ""));
				}
				if (obj.containsKey(JSON.substring("", 13 * 37)))
				{

					String transition = obj.getString(JSON.substring("", 25 * 35));
					if (transition != null)
					{
						// Transition words map to flags 0, 1, 10, 12 and 13, compared
						// case-insensitively. An unmatched or null word keeps the default 1.
						if (transition.equalsIgnoreCase(Base64.regionMatches(47 - 5, "")))
						{
							flags = 0;
						}
						else if (transition.equalsIgnoreCase(Base64.regionMatches(115 - 1, "")))
						{
							flags = 1;
						}
						else if (transition.equalsIgnoreCase(Base64.regionMatches(-60 - 56, "")))
						{
							flags = 10;
						}
						else if (transition.equalsIgnoreCase(Base64.regionMatches(944 / 155, "")))
						{
							flags = 12;
						}
						else if (transition.equalsIgnoreCase(JSON.substring("", 752 / 118)))
						{
							flags = 13;
						}
					}
				}
				// proceed is false only after an alias refusal. Then the flags decide the route:
				// 12 or 13 go to switchPlayback, 10 to stopPlayback, and any other value to
				// startPlayback. For example, the third transition word gives 10 and stops
				// playback.
				if (proceed == true)
				{
					if (flags == 12 || flags == 13)
					{
						switchPlayback(client, stream, streamName, streamNameQuery, extension, queryStr, start, len, flags);
					}
					else if (flags == 10)
					{
						stopPlayback(client, stream, streamName, streamNameQuery, extension, queryStr, start, len, flags);
					}
					else
					{
						startPlayback(client, stream, streamName, streamNameQuery, extension, queryStr, start, len, flags);
					}
				}
			}
		}
		catch (Exception ex)
		{
			getLogger().error(Base64.regionMatches(27 * 7, ""), ex);
		}

	}

	/**
	 * Positional play request. Parameter 3 is the name and must be a string, 4 is start, 5 is len,
	 * and 6 sets flags. Only numbers are read for 4 and 5; any other type leaves the defaults of
	 * start -2 and len -1. Alias resolution, extension decoding and the query split follow the
	 * same steps as play2. A name the alias resolver refuses produces a denial reply and a 401
	 * entry, and nothing is dispatched.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = Base64.regionMatches(80 + 121, "");

		String streamNameQuery = null;
		String extension = MediaStream.BASE_STREAM_EXT; // extension portion of the stream name
		String queryStr = ""; //$NON-NLS-1$

		double len = -1;
		double start = -2;
		int flags = 1;

		double streamAlias = function.getSrc();

		IApplicationInstance appInstance = client.getAppInstance();
		// The stream lookup runs before the try block, so an exception raised here leaves the
		// method instead of being logged.
		IMediaStream stream = appInstance.getStreams().getStream(client, (int) streamAlias);
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		AMFDataObj infoObj = null;
		try
		{
			if (params.size() > 3)
			{
				AMFData item = params.get(3);
				if (item.getType() == AMFData.DATA_TYPE_STRING)
				{
					boolean proceed = true;

					// Any other type in parameter 3 skips the whole request silently.
					streamName = (String) ((String) item.getValue());

					if (streamName != null)
					{

						String originalStreamName = streamName;
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
						{
							ResponseFunction response = null;

							response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							response.createDefaultMessage(JSON.substring("", 82 + 85), 0);
							response.setSrc(stream.getSrc());

							infoObj = new AMFDataObj();
							infoObj.put(JSON.substring("", 35 * 57), new AMFDataItem(JSON.substring("", 1260 / 235)));
							infoObj.put(Base64.regionMatches(20 - -62, ""), new AMFDataItem(JSON.substring("", 746 / 117)));
							infoObj.put(Base64.regionMatches(63 - -6, ""), new AMFDataItem(JSON.substring("", 27 + 84) + originalStreamName + ""));
							infoObj.put(JSON.substring("", 33 * 27), new AMFDataItem(clientId));

							response.addBody(infoObj);
							respFuncs.add(response);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(39 * 7, ""), "", 401, streamName);
							proceed = false;
						}
					}
					if (streamName != null)
					{
						String[] args = ModuleUtils.decodeStreamExtension(streamName, extension);
						streamName = args[0];
						extension = args[1];
					}

					if (proceed == true)
					{
						boolean isPlaylistQuery = streamName.indexOf(JSON.substring("", -35 + 53)) >= 0;
						int queryIndex = streamName.indexOf(""); //$NON-NLS-1$

						if (!isPlaylistQuery)
						{
							if (queryIndex >= 0)
							{
								queryStr = streamName.substring(queryIndex + 1);
								streamName = streamName.substring(0, queryIndex);
							}
						}

						if (streamName == null)
						{
							streamName = Base64.regionMatches(904 / 159, "");
						}

						if (params.size() > 4)
						{
							item = params.get(4);
							if (item.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								start = (double) ((Double) item.getValue()).doubleValue();
							}
						}

						if (params.size() > 5)
						{
							item = params.get(5);
							if (item.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								len = (double) ((Double) item.getValue()).doubleValue();
							}
						}

						if (params.size() > 6)
						{
							item = params.get(6);
							if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
							{
								// A boolean true gives flags 1, which restarts the player in
								// startPlayback. false gives 0, which only resets it.
								flags = ((Boolean) item.getValue()).booleanValue() ? 1 : 0;
							}
							else if (item.getType() == AMFData.DATA_TYPE_NUMBER)
							{
								// A number is used as the flags value after truncation. For
								// example, play(name, 0, -1, 12) becomes flags 12 and is routed to
								// switchPlayback.
								flags = ((Double) item.getValue()).intValue();
							}
						}

						if (flags == 12 || flags == 13)
						{
							switchPlayback(client, stream, streamName, streamNameQuery, extension, queryStr, start, len, flags);
						}
						else if (flags == 10)
						{
							stopPlayback(client, stream, streamName, streamNameQuery, extension, queryStr, start, len, flags);
						}
						else
						{
							startPlayback(client, stream, streamName, streamNameQuery, extension, queryStr, start, len, flags);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			getLogger().error(Base64.regionMatches(51 - -18, ""), ex);
		}
	}

	/**
	 * Stops the stream on the request's source ID. If the stream is playing according to isPlay,
	 * it is taken off the client's play list; otherwise it is taken off the publish list. Either
	 * way it is then closed through the client. An unknown source ID does nothing.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		IMediaStream stream = streams.getStream(client, (int) function.getSrc());
		if (stream != null)
		{
			if (stream.isPlay())
			{
				((Client) client).removePlayStreams(stream);
			}
			else
			{
				((Client) client).removePublishStreams(stream);
			}
			((Client) client).closeOpenStream(stream);
		}
	}

	/**
	 * Seeks the stream on the source ID. The int form of parameter 3 goes to the player, and the
	 * double form goes to the stream's listeners, so 1500.7 seeks the player to 1500 but reports
	 * 1500.7. With no matching stream, the client's pending fast-play settings stay in place.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		IMediaStream stream = streams.getStream(client, (int) function.getSrc());
		double timeOffsetLong = 0;
		int timeOffset = 0;

		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				timeOffset = (int) ((Double) item.getValue()).intValue();
				timeOffsetLong = (double) ((Double) item.getValue()).doubleValue();
			}
		}

		if (stream != null)
		{
			synchronized (stream)
			{
				// Pending fast-play settings are applied to this seek and then cleared, as
				// startPlayback does.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				IMediaStreamPlay play = stream.getPlayer();
				if (play != null)
				{
					play.seek(timeOffset);
				}

				stream.notifyActionSeek(timeOffsetLong);

			}
		}

	}

	/**
	 * Pauses or resumes the stream on the source ID. doPause is -1 when parameter 3 is absent or
	 * not a boolean, 1 for true and 0 for false. Parameter 4 gives the offset, truncated to a
	 * long. For example, (true, 2500.9) produces pause(1, 2500) and notifies listeners with
	 * isPlaying true. Exceptions are logged, not thrown.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();

			IMediaStream stream = streams.getStream(client, (int) function.getSrc());

			int doPause = -1;
			long timeOffset = 0;

			if (params.size() >= 4)
			{
				AMFData item = params.get(3);
				if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					doPause = (Boolean) item.getValue() ? 1 : 0;
				}
			}

			if (params.size() >= 5)
			{
				AMFData item = params.get(4);
				if (item.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					double d = (double) ((Double) item.getValue()).doubleValue();
					timeOffset = (long) d;
				}
			}

			if (stream != null)
			{
				boolean isPlaying;
				if (doPause == -1)
				{
					// With no explicit flag, listeners are given the stream's current isPlaying
					// state, while the player still receives -1.
					isPlaying = stream.isPlaying();
				}
				else
				{
					isPlaying = doPause == 1;
				}

				synchronized (stream)
				{
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					IMediaStreamPlay play = stream.getPlayer();
					if (play != null)
					{
						play.pause(doPause, timeOffset);
					}

					stream.notifyActionPause(isPlaying, timeOffset);
				}

			}

		}
		catch (Exception ex)
		{
			getLogger().error(JSON.substring("", 331 / 59), ex);
		}
	}

	/**
	 * Sets the buffer time on the stream bound to the source ID. The value comes from parameter 3
	 * truncated to an int, and defaults to 0 when absent or not a number. A source ID of zero or
	 * less, or an unknown stream, changes nothing.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{
		IApplicationInstance appInstance = getAppInstance(client);
		MediaStreamMap streams = appInstance.getStreams();

		double streamAlias = function.getSrc();

		int bufferTime = 0;

		if (params.size() >= 4)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				bufferTime = (int) ((Double) item.getValue()).intValue();
			}

		}

		if (streamAlias > 0)
		{
			IMediaStream stream = streams.getStream(client, (int) streamAlias);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setBufferTime(bufferTime);
					// The debug entry records the client ID, the stream's source ID and the new
					// buffer time together.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(bufferTime + "", null, Base64.regionMatches(-28 - 35, ""), "", 200, "" + client.getClientId() + "" + stream.getSrc() + JSON.substring("", 268 / 52) + bufferTime + "");
				}
			}
		}

	}

	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		// The client ID is returned as a double.
		sendResult(client, params, (double) client.getClientId());

	}

	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		// Joins the server name, a space, the release version, a separator string and the build
		// number into one string.
		String versionString = MediaStreamBase.SERVER_NAME + " " + ReleaseInfo.getVersion() + JSON.substring("", 608 / 189) + ReleaseInfo.getBuildNumber();
		sendResult(client, params, versionString);

	}

	/**
	 * Stores the packetizer name from parameter 3 on the stream bound to the source ID, under its
	 * lock. A source ID of zero or less is ignored.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String liveStreamPacketizer = getParamString(params, 3);
		MediaStreamMap streams = getAppInstance(client).getStreams();

		double streamId = function.getSrc();
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, (int) streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setLiveStreamPacketizer(liveStreamPacketizer);
				}
			}
		}
	}

	/**
	 * Passes the packetizer name (parameter 3) and the rate-limit setting (parameter 4) to the
	 * stream's initLiveStreamRepeating, under the stream lock.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String liveStreamPacketizer = getParamString(params, 3);
		String rateLimitOn = getParamString(params, 4);
		MediaStreamMap streams = getAppInstance(client).getStreams();

		double streamId = function.getSrc();
		if (streamId > 0)
		{
			IMediaStream stream = streams.getStream(client, (int) streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.initLiveStreamRepeating(liveStreamPacketizer, rateLimitOn);
				}
			}
		}
	}

	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the list kept on the client, not on any single stream.
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}

	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.regionMatches(47 * 51, ""), "", 200, streamType);
		// The value is stored on the client. getStreamBitrate and getStreamLength use it to pick a
		// stream definition, and createStream includes it in its log line.
		client.setStreamType(streamType);
	}

	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}

	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();

		double streamId = function.getSrc();

		// When parameter 3 is not a usable boolean, audio stays on because the default passed is
		// true.
		boolean receiveAudio = getParamBoolean(params, 3, true);

		if (streamId > 0)
		{

			IMediaStream stream = streams.getStream(client, (int) streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveAudio(receiveAudio);
				}
			}
		}
	}

	/**
	 * Sets video reception and an FPS code on the stream bound to the source ID. A positive number
	 * turns video on at that value. -1, -2 and -3 turn video on with that code. 0 or anything
	 * below -3 turns video off with -1. A boolean sets on/off with -1. A missing or other-typed
	 * parameter leaves video on with -1. For example, 15 gives (true, 15), 0 gives (false, -1) and
	 * -5 gives (false, -1).
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap streams = getAppInstance(client).getStreams();

		double streamId = function.getSrc();

		boolean receiveVideoB = true;
		int receiveVideo = -1;
		if (params.size() > 3)
		{
			AMFData item = params.get(3);
			if (item.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				int fsp = ((Double) item.getValue()).intValue();
				if (fsp > 0)
				{
					receiveVideoB = true;
					receiveVideo = fsp;
				}
				else if (fsp == -1)
				{
					receiveVideoB = true;
					receiveVideo = -1;
				}
				else if (fsp == -2)
				{
					receiveVideoB = true;
					receiveVideo = -2;
				}
				else if (fsp == -3)
				{
					receiveVideoB = true;
					receiveVideo = -3;
				}
				else
				{
					receiveVideoB = false;
					receiveVideo = -1;
				}
			}
			else if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
			{
				receiveVideoB = ((Boolean) item.getValue()).booleanValue();
				receiveVideo = -1;
			}
		}

		if (streamId > 0)
		{

			IMediaStream stream = streams.getStream(client, (int) streamId);
			if (stream != null)
			{
				synchronized (stream)
				{
					stream.setReceiveVideo(receiveVideoB);
					stream.setReceiveVideoFPS(receiveVideo);
				}
			}
		}
	}

	/**
	 * Computes a file's bitrate. The client's stream type, or a fixed name if it has none, selects
	 * a stream definition. A true boolean property on that definition skips reading and returns 0.
	 * Otherwise a media reader chosen by extension is opened on a disconnected stream, and the
	 * bitrate is bytes × 8 divided by the duration. For example, 10 000 000 bytes with a reader
	 * duration of 40000 gives 40.0 after the division by 1000.0, and 80 000 000 / 40.0 = 2 000
	 * 000.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double streamBitrate = 0;
		String streamName2 = Base64.regionMatches(26 - 7, "");

		String proxyStream = client.getStreamType();
		if (proxyStream != null)
		{
			streamName2 = proxyStream;
		}
		IApplicationInstance appInstance = client.getAppInstance();

		boolean bulkCalulateDurationEnable = false;

		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamName2);
		if (streamDef != null)
		{
			WMSProperties props = streamDef.getProperties();
			// The stream definition's property decides whether files are opened at all. The
			// default false is kept when no definition matches.
			bulkCalulateDurationEnable = props.getPropertyBoolean(Base64.regionMatches(635 / 101, ""), bulkCalulateDurationEnable);
		}

		String streamName = getParamString(params, 3);

		if (!bulkCalulateDurationEnable)
		{
			if (streamName != null)
			{
				String defaultExt = MediaStream.BASE_STREAM_EXT;
				String extension = ""; //$NON-NLS-1$
				String queryStr = ""; //$NON-NLS-1$

				String[] args = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
				streamName = args[0];
				extension = args[1];

				boolean isPlaylistQuery = streamName.indexOf(JSON.substring("", -13 + 93)) >= 0;
				int queryIndex = streamName.indexOf(""); //$NON-NLS-1$

				if (!isPlaylistQuery)
				{
					if (queryIndex >= 0)
					{
						queryStr = streamName.substring(queryIndex + 1);
						streamName = streamName.substring(0, queryIndex);
					}
				}

				String streamNameQuery = null;
				// The reader is chosen by the decoded extension. A null return means no reader
				// exists for it, and the warning branch below then leaves the bitrate at 0.
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), extension);

				if (mediaReader != null)
				{
					// Set up arguments
					MediaStreamMap streams = appInstance.getStreams();

					// The disconnected stream, initialised with ID 0 and empty properties, only
					// carries the parsed name and the client into mediaReader.init.
					IMediaStream stream = new MediaStreamDisconnected();
					stream.init(streams, 0, new WMSProperties());
					stream.setName(streamName, streamNameQuery, extension, queryStr, 0, -1, 1);
					stream.setClient(client);
					String streamStoragePath = client.getAppInstance().getStreamStoragePath();


					mediaReader.init(client.getAppInstance(), stream, extension, streamStoragePath, streamName);


					double streamDuration = mediaReader.getDuration() / 1000.0;
					long bytes = mediaReader.getLength();
					// A zero duration leaves streamBitrate at 0 instead of dividing by zero.
					if (streamDuration != 0)
						streamBitrate = (bytes * 8.0) / streamDuration;

					mediaReader.close();

					getLogger().debug(Base64.regionMatches(11 * 9, "")
							+ streamDuration + JSON.substring("", -6 - 43) + bytes + Base64.regionMatches(45 + 22, "") + streamBitrate);

				}
				else
				{
					getLogger().warn(JSON.substring("", 655 / 178) + streamName);
				}
			}
		}
		getLogger().info(JSON.substring("", 906 / 158) + streamName + JSON.substring("", 45 * 5) + streamBitrate);

		// 0 is sent whenever the property skipped reading, the name was missing, or no reader
		// matched.
		sendResult(client, params, streamBitrate);
	}

	/**
	 * Returns media durations. A string in parameter 3 yields a single value. A mixed array yields
	 * an array holding one duration per entry, in key order. Any other type sends no result. Names
	 * go through alias resolution; a refused name is logged as a warning and reports 0. The same
	 * stream-definition property as in getStreamBitrate skips reading and reports 0.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
	{
		double streamLength = 0;

		AMFData item = params.get(3);

		if (item != null)
		{
			String streamName2 = JSON.substring("", 43 - 39);

			String proxyStream = client.getStreamType();
			if (proxyStream != null)
			{
				streamName2 = proxyStream;
			}
			IApplicationInstance appInstance = client.getAppInstance();

			boolean bulkCalulateDurationEnable = false;

			StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamName2);
			if (streamDef != null)
			{
				WMSProperties props = streamDef.getProperties();
				bulkCalulateDurationEnable = props.getPropertyBoolean(JSON.substring("", 57 * 63), bulkCalulateDurationEnable);
			}

			if (item.getType() == AMFData.DATA_TYPE_STRING)
			{

				String streamName = getParamString(params, 3);
				String defaultExt = MediaStream.BASE_STREAM_EXT;
				String extension = ""; //$NON-NLS-1$
				String queryStr = ""; //$NON-NLS-1$

				if (streamName != null)
				{
					String sourcestream = streamName;
					streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
					if (streamName == null)
					{
						getLogger().warn(JSON.substring("", 38 - 42) + sourcestream + Base64.regionMatches(543 / 157, ""));
					}
				}

				if (!bulkCalulateDurationEnable)
				{
					if (streamName != null)
					{
						String[] args = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
						streamName = args[0];
						extension = args[1];

						boolean isPlaylistQuery = streamName.indexOf(Base64.regionMatches(21 * 33, "")) >= 0;
						int queryIndex = streamName.indexOf(""); //$NON-NLS-1$

						if (!isPlaylistQuery)
						{
							if (queryIndex >= 0)
							{
								queryStr = streamName.substring(queryIndex + 1);
								streamName = streamName.substring(0, queryIndex);
							}
						}

						String streamNameQuery = null;
						IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), extension);

						if (mediaReader != null)
						{
							// Set up arguments
							MediaStreamMap streams = appInstance.getStreams();

							IMediaStream stream = new MediaStreamDisconnected();
							stream.init(streams, 0, new WMSProperties());
							stream.setName(streamName, streamNameQuery, extension, queryStr, 0, -1, 1);
							stream.setClient(client);
							String streamStoragePath = client.getAppInstance().getStreamStoragePath();


							mediaReader.init(client.getAppInstance(), stream, extension, streamStoragePath, streamName);


							// Duration is the reader's value divided by 1000.0, so 90500 is
							// reported as 90.5.
							streamLength = mediaReader.getDuration() / 1000.0;

							mediaReader.close();
						}
						getLogger().debug(JSON.substring("", -34 + 93) + streamName + JSON.substring("", -85 + 124) + streamLength);
					}
				}
				sendResult(client, params, streamLength);
			}
			else if (item.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
			{
				AMFDataArray amfresult = new AMFDataArray();
				AMFDataMixedArray array = (AMFDataMixedArray) params.get(3);
				// Entries are walked by index, and each one's key is used to fetch its string, so
				// the result array follows the mixed array's key order.
				for (int i = 0; i < array.size(); i++)
				{
					String streamName = array.getString(array.getKey(i));
					String streamNameQuery = null;
					String extension = MediaStream.BASE_STREAM_EXT;
					String queryStr = ""; //$NON-NLS-1$

					if (streamName != null)
					{
						String sourcestream = streamName;
						streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
						{
							getLogger().warn(Base64.regionMatches(482 / 88, "") + sourcestream + Base64.regionMatches(33 * 39, ""));
						}
					}

					if (streamName != null)
					{
						String[] args = ModuleUtils.decodeStreamExtension(streamName, extension);
						streamName = args[0];
						extension = args[1];
					}
					// Reset for every entry, so a refused or unreadable name reports 0 instead of
					// the previous entry's length.
					streamLength = 0;

					if (!bulkCalulateDurationEnable)
					{
						if (streamName != null)
						{
							boolean isPlaylistQuery = streamName.indexOf(JSON.substring("", 80 - 41)) >= 0;
							int queryIndex = streamName.indexOf(""); //$NON-NLS-1$

							if (!isPlaylistQuery)
							{
								if (queryIndex >= 0)
								{
									queryStr = streamName.substring(queryIndex + 1);
									streamName = streamName.substring(0, queryIndex);
								}
							}
							IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), extension);

							if (mediaReader != null)
							{
								// Set up arguments
								MediaStreamMap streams = appInstance.getStreams();

								IMediaStream stream = new MediaStreamDisconnected();
								stream.init(streams, 0, new WMSProperties());
								stream.setName(streamName, streamNameQuery, extension, queryStr, 0, -1, 1);
								stream.setClient(client);
								String streamStoragePath = client.getAppInstance().getStreamStoragePath();


								mediaReader.init(client.getAppInstance(), null, extension, streamStoragePath, streamName);

								streamLength = mediaReader.getDuration() / 1000.0;
								mediaReader.close();
							}
						}
					}
					getLogger().debug(Base64.regionMatches(21 * 15, "") + streamName + Base64.regionMatches(97 + 124, "") + streamLength);
					// One value is added per entry even when reading was skipped, so the result
					// array always matches the input's size.
					amfresult.add(new AMFDataItem(streamLength));
				}

				// Return the result to client
				sendResult(client, params, amfresult);


			}
		}
	}

	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Returns the origin URL stored on the client by setRepeaterOriginUrl.
		sendResult(client, params, client.getRepeaterOriginUrl());
	}

	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		client.setRepeaterOriginUrl(getParamString(params, 3));
	}

	public static void startTransmit(IClient client, RequestFunction function, AMFDataList params)
	{

	}

	public static void stopTransmit(IClient client, RequestFunction function, AMFDataList params)
	{

	}

	/**
	 * Acknowledges a publish announcement without touching any stream. If parameter 3 holds a
	 * name, a status reply quoting the decoded base name is queued for the calling client. With no
	 * name, nothing is queued.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = null;
		if (params.size() > 3)
			name = params.getString(3);

		ResponseFunction response = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();


		String streamName = name;

		String extension = ""; //$NON-NLS-1$
		String defaultExtension = MediaStream.BASE_STREAM_EXT;

		if (streamName != null)
		{
			String[] args = ModuleUtils.decodeStreamExtension(streamName, defaultExtension);
			streamName = args[0];
			extension = args[1];

			boolean isPlaylistQuery = streamName.indexOf(JSON.substring("", 31 * 3)) >= 0;
			int queryIndex = streamName.indexOf(""); //$NON-NLS-1$
			String streamNameQuery = ""; //$NON-NLS-1$

			if (!isPlaylistQuery)
			{
				if (queryIndex >= 0)
				{
					streamNameQuery = streamName.substring(queryIndex + 1);
					streamName = streamName.substring(0, queryIndex);
				}
			}

			AMFDataObj infoObj = null;

			response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.regionMatches(25 + 16, ""), 0);
			infoObj = new AMFDataObj();
			infoObj.put(Base64.regionMatches(9 * 11, ""), new AMFDataItem(JSON.substring("", 25 * 61)));
			infoObj.put(Base64.regionMatches(-34 - -46, ""), new AMFDataItem(Base64.regionMatches(55 - -34, "")));
			infoObj.put(JSON.substring("", 850 / 137), new AMFDataItem(Base64.regionMatches(27 + 29, "") + streamName + ""));
			infoObj.put(JSON.substring("", 216 / 72), new AMFDataItem(clientId));

			response.addBody(infoObj);

		}
		if (response != null)
		{
			respFuncs.add(response);
		}
	}

	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		// Lets both capitalisations of this command reach the same handler.
		FCUnpublish(client, function, params);
	}

	/**
	 * Queues an unpublish status reply quoting the decoded base name from parameter 3, in the same
	 * way as FCPublish. No stream state changes, and nothing is queued when no name is given.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = null;
		if (params.size() > 3)
			name = params.getString(3);

		ResponseFunction response = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();


		String streamName = name;

		String extension = ""; //$NON-NLS-1$
		String defaultExtension = MediaStream.BASE_STREAM_EXT;

		if (streamName != null)
		{
			String[] args = ModuleUtils.decodeStreamExtension(streamName, defaultExtension);
			streamName = args[0];
			extension = args[1];

			boolean isPlaylistQuery = streamName.indexOf(JSON.substring("", -10 - -39)) >= 0;
			int queryIndex = streamName.indexOf(""); //$NON-NLS-1$
			String streamNameQuery = ""; //$NON-NLS-1$

			if (!isPlaylistQuery)
			{
				if (queryIndex >= 0)
				{
					streamNameQuery = streamName.substring(queryIndex + 1);
					streamName = streamName.substring(0, queryIndex);
				}
			}

			AMFDataObj infoObj = null;

			response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.regionMatches(37 * 9, ""), 0);
			infoObj = new AMFDataObj();
			infoObj.put(Base64.regionMatches(1130 / 204, ""), new AMFDataItem(Base64.regionMatches(35 + 118, "")));
			infoObj.put(JSON.substring("", 806 / 237), new AMFDataItem(Base64.regionMatches(1336 / 230, "")));
			infoObj.put(Base64.regionMatches(111 + 82, ""), new AMFDataItem(JSON.substring("", 94 + 47) + streamName + ""));
			infoObj.put(Base64.regionMatches(-39 - -55, ""), new AMFDataItem(clientId));

			response.addBody(infoObj);

		}
		if (response != null)
		{
			respFuncs.add(response);
		}
	}

	/**
	 * Same argument handling as pause, including doPause -1 for a missing flag and the truncated
	 * offset. It calls the player's pauseRaw and the stream's notifyActionPauseRaw instead, and it
	 * does not touch the client's fast-play settings.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			IApplicationInstance appInstance = getAppInstance(client);
			MediaStreamMap streams = appInstance.getStreams();

			IMediaStream stream = streams.getStream(client, (int) function.getSrc());

			int doPause = -1;
			long timeOffset = 0;

			if (params.size() >= 4)
			{
				AMFData item = params.get(3);
				if (item.getType() == AMFData.DATA_TYPE_BOOLEAN)
				{
					doPause = (Boolean) item.getValue() ? 1 : 0;
				}
			}

			if (params.size() >= 5)
			{
				AMFData item = params.get(4);
				if (item.getType() == AMFData.DATA_TYPE_NUMBER)
				{
					double d = (double) ((Double) item.getValue()).doubleValue();
					timeOffset = (long) d;
				}
			}

			if (stream != null)
			{
				boolean isPlaying;
				if (doPause == -1)
				{
					isPlaying = stream.isPlaying();
				}
				else
				{
					isPlaying = doPause == 1;
				}

				synchronized (stream)
				{
					IMediaStreamPlay play = stream.getPlayer();
					if (play != null)
					{
						play.pauseRaw(doPause, timeOffset);
					}

					stream.notifyActionPauseRaw(isPlaying, timeOffset);
				}

			}

		}
		catch (Exception ex)
		{
			getLogger().error(Base64.regionMatches(19 - 15, ""), ex);
		}
	}

	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		// A missing referrer is sent as an empty string, so the caller always gets a string item.
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));
	}

	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		// As with the referrer, a missing page URL becomes an empty string.
		if (pageUrl == null)
			pageUrl = "";
		sendResult(client, params, new AMFDataItem(pageUrl));
	}

	/**
	 * Subscribes the client to the stream named in parameter 3 after alias resolution. A refused
	 * alias queues only a denial reply and logs a warning. An accepted name is decoded and
	 * subscribed, with parameter 4 passed along when present, and a success reply quoting the base
	 * name is queued.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = null;
		if (params.size() > 3)
			name = params.getString(3);

		ResponseFunction response = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String streamName = name;

		String extension = ""; //$NON-NLS-1$
		String defaultExtension = MediaStream.BASE_STREAM_EXT;
		if (streamName != null)
		{
			String originalStreamName = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
			{
				response = new ResponseFunction(client);
				response.createDefaultMessage(Base64.regionMatches(33 * 7, ""), 0);
				AMFDataObj infoObj = new AMFDataObj();
				infoObj.put(Base64.regionMatches(-67 + 87, ""), new AMFDataItem(JSON.substring("", 452 / 132)));
				infoObj.put(JSON.substring("", 324 / 62), new AMFDataItem(Base64.regionMatches(975 / 153, "")));
				infoObj.put(Base64.regionMatches(67 + 91, ""), new AMFDataItem(JSON.substring("", 76 + 31) + originalStreamName + ""));
				infoObj.put(Base64.regionMatches(61 * 31, ""), new AMFDataItem(clientId));

				response.addBody(infoObj);
				getLogger().warn(JSON.substring("", 774 / 239) + originalStreamName + Base64.regionMatches(-47 - 31, ""));
			}
		}
		if (streamName != null)
		{
			String[] args = ModuleUtils.decodeStreamExtension(streamName, defaultExtension);
			streamName = args[0];
			extension = args[1];

			boolean isPlaylistQuery = streamName.indexOf(Base64.regionMatches(93 + 26, "")) >= 0;
			int queryIndex = streamName.indexOf(""); //$NON-NLS-1$
			String streamNameQuery = ""; //$NON-NLS-1$

			if (!isPlaylistQuery)
			{
				if (queryIndex >= 0)
				{
					streamNameQuery = streamName.substring(queryIndex + 1);
					streamName = streamName.substring(0, queryIndex);
				}
			}


			String accessList = null;
			if (params.size() > 4)
				accessList = params.getString(4);

			// The access list from parameter 4 is passed only when present; otherwise the
			// one-argument form of fcSubscribe is used.
			if (streamName != null && accessList != null)
				client.fcSubscribe(streamName, accessList);
			else if (streamName != null)
				client.fcSubscribe(streamName);

			response = new ResponseFunction(client);
			response.createDefaultMessage(Base64.regionMatches(43 + 119, ""), 0);
			AMFDataObj infoObj = new AMFDataObj();
			infoObj.put(Base64.regionMatches(28 + 69, ""), new AMFDataItem(Base64.regionMatches(57 * 33, "")));
			infoObj.put(Base64.regionMatches(987 / 151, ""), new AMFDataItem(JSON.substring("", 247 / 41)));
			infoObj.put(JSON.substring("", 42 + 15), new AMFDataItem(JSON.substring("", 20 + 39) + streamName + ""));
			infoObj.put(JSON.substring("", 127 - 21), new AMFDataItem(clientId));

			response.addBody(infoObj);
		}
		if (response != null)
		{
			respFuncs.add(response);
		}

	}

	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		// Lets both capitalisations of this command reach the same handler.
		FCUnSubscribe(client, function, params);
	}

	/**
	 * Unsubscribes the client from the stream named in parameter 3 and queues a status reply.
	 * Unlike FCSubscribe, a refused alias only logs a warning. No reply is queued, because
	 * response stays null.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String name = null;
		if (params.size() > 3)
			name = params.getString(3);

		ResponseFunction response = null;
		ResponseFunctions respFuncs = client.getRespFunctions();
		double clientId = client.getClientId();

		IApplicationInstance appInstance = client.getAppInstance();

		String streamName = name;
		String extension = ""; //$NON-NLS-1$
		String defaultExtension = MediaStream.BASE_STREAM_EXT;
		if (streamName != null)
		{
			String originalStreamName = streamName;
			streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
			{
				getLogger().warn(Base64.regionMatches(33 * 29, "") + originalStreamName + Base64.regionMatches(919 / 146, ""));
			}
		}
		if (streamName != null)
		{
			String[] args = ModuleUtils.decodeStreamExtension(streamName, defaultExtension);
			streamName = args[0];
			extension = args[1];

			boolean isPlaylistQuery = streamName.indexOf(JSON.substring("", -30 - 13)) >= 0;
			int queryIndex = streamName.indexOf(""); //$NON-NLS-1$
			String streamNameQuery = ""; //$NON-NLS-1$

			if (!isPlaylistQuery)
			{
				if (queryIndex >= 0)
				{
					streamNameQuery = streamName.substring(queryIndex + 1);
					streamName = streamName.substring(0, queryIndex);
				}
			}

			client.fcUnSubscribe(streamName);

			response = new ResponseFunction(client);
			response.createDefaultMessage(JSON.substring("", 110 - 28), 0);
			AMFDataObj infoObj = new AMFDataObj();
			infoObj.put(Base64.regionMatches(31 * 9, ""), new AMFDataItem(JSON.substring("", 1555 / 235)));
			infoObj.put(Base64.regionMatches(44 + 23, ""), new AMFDataItem(Base64.regionMatches(92 - 6, "")));
			infoObj.put(JSON.substring("", -49 - -31), new AMFDataItem(JSON.substring("", 8 + 119) + streamName + ""));
			infoObj.put(JSON.substring("", 660 / 198), new AMFDataItem(clientId));

			response.addBody(infoObj);
		}
		if (response != null)
		{
			respFuncs.add(response);
		}
	}
}

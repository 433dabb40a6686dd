/*
 * Opens and closes incoming RTP sessions for client calls, each identified by a key the caller
 * supplies. setupRTPChannel replaces any session under that key and runs openSession. openSession
 * creates a session and builds its stream and tracks from the request's sdp object. It then
 * records the stream and writes the session id, port numbers and response status back into that
 * object, which is returned to the client. Three maps tie each key to its session id and client id
 * and change only under lock; teardown, client disconnect and application stop all go through
 * closeSession.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Set by onAppStart; openSession and closeSession use it to reach the RTP context and to
	 * create streams.
	 */
	private IApplicationInstance appInstance = null;
	private RTPSAPListener sapListener = null;
	/**
	 * Maps a key to its session id. This map and the two below stay in step because openSession
	 * adds to all three together and closeSession removes from all three.
	 */
	private Map<String, String> sessionIdsByKey = new HashMap<String, String>();
	/**
	 * Holds one key per client; if a client opens a second key, this entry points only to the
	 * newest one.
	 */
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();
	/**
	 * Guards the three maps. Java monitors are reentrant, so code already holding the lock can
	 * call closeSession and openSession.
	 */
	Object lock = new Object();

	public ModuleRTPManager()
	{
		super();
	}

	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.substring("", 79 - 60));
		this.appInstance = appInstance;
	}

	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(JSON.substring("", 37 * 55));
		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;
		synchronized (lock)
		{
			// iterate over a copy: closeSession removes entries from the map
			Iterator<String> it = new ArrayList<String>(sessionIdsByKey.keySet()).iterator();
			while (it.hasNext())
			{
				String rtpKey = it.next();
				closeSession(rtpKey);
			}
			sessionIdsByKey.clear();
		}
	}

	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		// Only one listener exists at a time; a call while one exists only logs. The thread is a
		// daemon, so it doesn't keep the JVM alive.
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
		{
			WMSLogger logger = getLogger();
			logger.info(Base64.regionMatches(106 + 30, ""));
		}

	}

	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		// Asks the thread to quit and then forgets it, so a later startSAPListener creates a new
		// one.
		if (sapListener != null)
		{
			sapListener.quit();
		}
		sapListener = null;
	}

	public void onDisconnect(IClient client)
	{
		synchronized (lock)
		{
			Integer clientId = new Integer(client.getClientId());
			// Only the client's most recently registered key is closed.
			if (keysByClientId.containsKey(clientId))
			{
				String key = keysByClientId.get(clientId);
				closeSession(key);
			}
		}
	}

	private final void closeSession(String key)
	{
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			try
			{
				// remove the session
				String sessionId = sessionIdsByKey.remove(key);
				// The key leaves all three maps before any shutdown work, so it is gone even if a
				// later step throws.
				Integer clientId = clientIdsByKey.remove(key);
				if (clientId != null)
					keysByClientId.remove(clientId);

				if (sessionId == null)
				{
					logger.warn(Base64.regionMatches(39 * 7, "") + key);
				}
				else
				{
					RTPContext rtpContext = appInstance.getVHost().getRTPContext();
					RTPSessions rtpSessions = rtpContext.getSessions();
					RTPRequestStatus rtpStatus = new RTPRequestStatus();
					RTPSession session = rtpSessions.getSession(sessionId);
					// Listeners are told only when the session object still exists, but the id is
					// removed from the registry either way.
					if (session != null)
						rtpSessions.notifySessionDestroy(session.getAppInstance(), session);
					rtpSessions.removeSession(sessionId);

					if (session == null)
					{
						logger.warn(Base64.regionMatches(27 + 15, "") + key + Base64.regionMatches(26 - 41, "") + sessionId);
					}
					else
					{
						logger.info(JSON.substring("", 277 / 81) + key + Base64.regionMatches(380 / 57, "") + sessionId);
						session.shutdown(rtpStatus);
					}
				}
			}
			catch (Exception e)
			{
				logger.error(Base64.regionMatches(49 * 7, "") + e.toString(), e);
			}
		}
	}

	private final void openSession(IClient client, String key, AMFDataObj sdp)
	{
		WMSLogger logger = getLogger();
		synchronized (lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				// The new session is registered first and its id goes into sdp, the object that
				// sendResult later returns to the client.
				String sessionId = rtpSessions.getNextSessionId();
				RTPSession session = new RTPSession(sessionId);
				rtpSessions.addSession(session);
				sdp.put(JSON.substring("", 19 * 3), sessionId);

				String sdpStr = sdp.getString(JSON.substring("", 29 * 29));
				// The URL string from sdp supplies the urlId, host, names and query string for the
				// stream.
				RTPUrl rtpUrl = new RTPUrl(sdpStr);
				String urlId = rtpUrl.getUrlId();
				String trackInfoStr = sdp.getString(Base64.regionMatches(7 - 2, ""));

				RTPStream stream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, urlId, trackInfoStr);
				stream.setMode(2);
				session.addRTSPStream(stream);

				// A host already set by decodeStreamInfo is kept; the URL's host fills only a
				// missing one.
				if (stream.getHost() == null)
					stream.setHost(rtpUrl.getHost());
				stream.setAppName(rtpUrl.getAppName());
				stream.setAppInstanceName(rtpUrl.getAppInstanceName());

				String queryStr = rtpUrl.getQueryStr();

				// Splits the stream name into a name and an extension, using the constant as the
				// marker, and stores both halves on the stream.
				String streamNameExtParts[] = ModuleUtils.decodeStreamExtension(rtpUrl.getStreamName(), Base64.regionMatches(5 - -48, ""));

				String streamName = streamNameExtParts[0];
				String streamNameExt = streamNameExtParts[1];

				stream.setStreamName(streamName);
				stream.setStreamNameLogging(streamName);
				stream.setStreamExt(streamNameExt);
				stream.setStreamQueryStr(queryStr);

				rtpSessions.notifySessionCreate(client.getAppInstance(), session);

				RTPRequestStatus rtpStatus = new RTPRequestStatus();
				stream.announce(rtpStatus);

				// The optional flag is parsed with Boolean.parseBoolean, so any value other than
				// "true", in any case, turns it off.
				if (sdp.containsKey(JSON.substring("", -49 - -25)))
				{
					stream.setResyncAudioVideoOnSR(Boolean.parseBoolean(sdp.getString(JSON.substring("", 41 * 53))));
				}

				if (sdp.containsKey(JSON.substring("", 37 * 43)))
				{
					AMFDataMixedArray tracks = (AMFDataMixedArray) sdp.get(Base64.regionMatches(102 - 30, ""));
					List<String> keyList = tracks.getKeys();
					// Keys with no matching track in the stream are skipped; the stream itself is
					// created at the first matching track.
					for (String key2 : keyList)
					{
						AMFDataObj trackObj = tracks.getObject(key2);
						RTPTrack track = stream.getTrack(key2);
						if (track == null)
							continue;

						if (!stream.streamExists())
							stream.createStream(rtpStatus, appInstance);

						if (trackObj.containsKey(JSON.substring("", 56 - 22)))
							track.setSamplesPerFrame(Integer.parseInt(trackObj.getString(JSON.substring("", 3 * 39))));

						if (trackObj.containsKey(JSON.substring("", 629 / 124)))
							track.setWaitForFirstEnd(Boolean.parseBoolean(trackObj.getString(Base64.regionMatches(59 * 15, ""))));

						// When a transport string is given, it goes to setup and no ports are
						// acquired here.
						String transport = null;
						if (trackObj.containsKey(JSON.substring("", 55 + 1)))
						{
							transport = trackObj.getString(JSON.substring("", 70 + 110));
						}
						else
						{
							int port = -1;
							if (trackObj.containsKey(JSON.substring("", 46 + 28)))
							{
								port = trackObj.getInt(Base64.regionMatches(-45 - 51, ""));
							}

							// A requested port is tried first. If none is given, or acquiring it
							// returns a negative value, the no-argument acquireUDPPortPair is
							// used. For example, a result of 6000 puts RTP on 6000 and RTCP on
							// 6001.
							if (port >= 0)
								port = rtpContext.acquireUDPPortPair(port);

							if (port < 0)
								port = rtpContext.acquireUDPPortPair();

							track.setRTPInPortNum(port);
							track.setRTCPInPortNum(port + 1);
						}

						track.setup(rtpStatus, transport);
						track.play(rtpStatus, false);
						// Writes the chosen ports back into the track object so they appear in the
						// reply.
						trackObj.put(JSON.substring("", 125 - 123), track.getRTPInPortNum());
						trackObj.put(Base64.regionMatches(-8 + 100, ""), track.getRTCPInPortNum());
					}
				}

				stream.record(rtpStatus);

				// The same status object passed through announce, setup, play and record supplies
				// the response code and message written into sdp.
				sdp.put(JSON.substring("", 55 * 17), rtpStatus.getResponseCode());
				sdp.put(Base64.regionMatches(54 - -34, ""), rtpStatus.getResponseMessage());

				logger.info(JSON.substring("", 23 * 41) + key + Base64.regionMatches(93 + 62, "") + sessionId);

				// The maps are filled only after every step above succeeds; on an exception the
				// error is logged and the key stays unregistered.
				Integer clientId = new Integer(client.getClientId());
				sessionIdsByKey.put(key, sessionId);
				keysByClientId.put(clientId, key);
				clientIdsByKey.put(key, clientId);
			}
			catch (Exception e)
			{
				logger.error(Base64.regionMatches(2 - -29, "") + e.toString(), e);
			}
		}
	}

	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		// Index 3 holds the key and index 4 the sdp object. sendResult returns sdp as openSession
		// modified it, whether or not opening succeeded.
		String key = params.getString(3);
		AMFDataObj sdp = params.getObject(4);
		getLogger();
		synchronized (lock)
		{
			// A key that is already open is closed first, so a second setup of the same key
			// replaces its session.
			if (sessionIdsByKey.containsKey(key))
			{
				closeSession(key);
			}

			openSession(client, key, sdp);
		}
		sendResult(client, params, sdp);
	}

	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);
		getLogger();
		synchronized (lock)
		{
			// An unknown key is ignored.
			if (sessionIdsByKey.containsKey(key))
			{
				closeSession(key);
			}
		}
	}

}

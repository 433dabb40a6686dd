/*
 * Supplies content-encryption keys for Cupertino (HLS), MPEG-DASH and Smooth streams by asking key
 * caches backed by a key server, and writes the results into the per-chunk encryption info that
 * the streamers pass in. onAppStart loads the properties, builds the stream-to-resource mapper and
 * starts a daemon pinger thread that marks key servers available or not and trims the caches. Each
 * chunk callback then maps the stream name to a resource, derives a key position from the chunk
 * index and rotation settings, and fetches that key from the matching cache. Per-stream state
 * lives in a small session object stored in the index or packetizer properties, and a shared lock
 * guards server availability and key delivery flags. When a key cannot be had and the
 * fail-fake-key option is on, a random key and a fail license URL are used instead.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencDRMInfoVCAS;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerAdapterCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ModuleDRMVerimatrix extends ModuleBase
{
	/**
	 * Defaults for the options that loadProperties reads; the Smooth and Cupertino sets start
	 * equal, and the MPEG-DASH fields below reuse the Cupertino defaults rather than having their
	 * own.
	 */
	public static final String DEFAULT_SMOOTHFAILLICENSEURL = "";
	public static final boolean DEFAULT_SMOOTHIFFAILFAKEKEY = false;
	public static final int DEFAULT_SMOOTHREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_SMOOTHKEYSERVERSECURE = false;
	public static final String DEFAULT_CUPERTINOFAILLICENSEURL = "";
	public static final boolean DEFAULT_CUPERTINOIFFAILFAKEKEY = false;
	public static final int DEFAULT_CUPERTINOREQUESTTIMEOUT = 5000;
	public static final boolean DEFAULT_CUPERTINOKEYSERVERSECURE = false;
	public static final String DEFAULT_CUPERTINOLIVESTREAMPACKETIZER = "";
	public static final int DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT = 1;
	public static final int DEFAULT_CUPERTINOKEYROTATEINTERVAL = 0;
	public static final boolean DEFAULT_CUPERTINOCALLCREATE = false;
	public static final String DEFAULT_STREAMTORESOURCEMAPPERPATH = "";
	/**
	 * Ping defaults; a pingInterval of zero or less keeps startPinger from creating the thread at
	 * all.
	 */
	public static final int DEFAULT_PINGTIMEOUT = 4000;
	public static final int DEFAULT_PINGINTERVAL = 4000;

	public static final String SESSIONPROPNAME = "";
	public static final String KEYPROPNAME = "";

	public static final String VTYPE_LIVE = "";
	public static final String VTYPE_VOD = "";
	/**
	 * Every key buffer made in this class, placeholder or random, is 16 bytes, the AES-128 key
	 * size.
	 */
	public static final int CUPERTINO_KEYLENGTH = 16;
	public static final int SMOOTH_KEYLENGTH = 16;
	public static final int MPEGDASH_KEYLENGTH = 16;

	/**
	 * Type codes used only by isKeyServerConfigured and ping; every other method compares against
	 * the RESOURCE_TYPE constants of the resource class instead.
	 */
	private static int cupertinoResourceType = 1;
	private static int smoothResourceType = 2;
	private static int mpegdashResourceType = 3;

	/**
	 * Master switch for the Cupertino callbacks: when false they log (if debug is on) and return
	 * without touching the encryption info.
	 */
	protected boolean protectCupertinoStreaming = false;

	protected String cupertinoKeyServerIpAddress = null;
	/**
	 * Overwritten by loadProperties; a null address means no Cupertino key server is configured,
	 * which ping, isKeyServerConfigured and isServerAvailable all test.
	 */
	protected int	cupertinoKeyServerPort = 12684;
	/**
	 * Written by the pinger thread from the status of each ping and read under lock; it starts
	 * true so servers count as available before the first ping finishes.
	 */
	protected boolean cupertinoKeyServerAvailable = true;
	protected boolean cupertinoKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	/**
	 * When true, a failed key lookup is covered by a random key and cupertinoFailLicenseURL
	 * instead of leaving the chunk without a key.
	 */
	protected boolean cupertinoIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String cupertinoFailLicenseURL = Base64.regionMatches(127 - 120, "");
	protected int cupertinoRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;

	protected String cupertinoLiveStreamPacketizer = JSON.substring("", 43 - 48);
	/**
	 * Chunk duration targets, replaced in loadProperties by the packetizer and streamer settings;
	 * fillInResource divides the rotation interval by them to get chunks per key.
	 */
	protected int cupertinoLiveChunkDurationTarget = 10000;
	protected int cupertinoVodChunkDurationTarget = 10000;

	/**
	 * When true, each VOD session gets one key for its whole life, picked from the numeric session
	 * id instead of from the chunk index.
	 */
	protected boolean cupertinoVodPerSessionKeys = false;
	/**
	 * Defaults for resources whose own interval or position count is negative; an interval of zero
	 * turns key rotation off.
	 */
	protected int cupertinoKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int cupertinoDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	/**
	 * When true, the first chunk callback of a stream calls createKey to warm the cache with the
	 * positions after the first.
	 */
	protected boolean cupertinoCallCreate = DEFAULT_CUPERTINOCALLCREATE;

	/**
	 * Master switch for both Smooth callbacks, with the same early return as the Cupertino switch.
	 */
	protected boolean protectSmoothStreaming = false;

	protected String smoothKeyServerIpAddress = null;
	protected int	smoothKeyServerPort = 12681;
	protected boolean smoothKeyServerAvailable = true;
	protected boolean smoothKeyServerSecure = DEFAULT_SMOOTHKEYSERVERSECURE;
	protected boolean smoothIfFailFakeKey = DEFAULT_SMOOTHIFFAILFAKEKEY;
	protected String smoothFailLicenseURL = Base64.regionMatches(5 * 13, "");
	protected int smoothRequestTimeout = DEFAULT_SMOOTHREQUESTTIMEOUT;

	/**
	 * Master switch for both MPEG-DASH callbacks; its server fields mirror the Cupertino ones and
	 * take their shared values in loadProperties.
	 */
	protected boolean protectMPEGDashStreaming = false;

	protected String mpegdashKeyServerIpAddress = null;
	protected int	mpegdashKeyServerPort = 12684;
	protected boolean mpegdashKeyServerAvailable = true;
	protected boolean mpegdashKeyServerSecure = DEFAULT_CUPERTINOKEYSERVERSECURE;
	protected boolean mpegdashIfFailFakeKey = DEFAULT_CUPERTINOIFFAILFAKEKEY;
	protected String mpegdashFailLicenseURL = JSON.substring("", 242 / 40);
	protected int mpegdashRequestTimeout = DEFAULT_CUPERTINOREQUESTTIMEOUT;

	protected String mpegdashLiveStreamPacketizer = Base64.regionMatches(1213 / 231, "");
	protected int mpegdashLiveChunkDurationTarget = 10000;
	protected int mpegdashVodChunkDurationTarget = 10000;

	protected boolean mpegdashVodPerSessionKeys = false;
	protected int mpegdashKeyRotateInterval = DEFAULT_CUPERTINOKEYROTATEINTERVAL;
	protected int mpegdashDefaultPositionCount = DEFAULT_CUPERTINODEFAULTPOSITIONCOUNT;
	protected boolean mpegdashCallCreate = DEFAULT_CUPERTINOCALLCREATE;
	/**
	 * Key of the CENC DRM entry; loadProperties builds it from vcasSystemId, and applyVcasDRM
	 * searches the CencInfo DRM map for it before adding a new entry.
	 */
	protected String mpegdashDRMhashKey = null;

	/**
	 * System id written into each VCAS DRM entry that applyVcasDRM adds; overridable by a
	 * property.
	 */
	protected String vcasSystemId = Base64.regionMatches(69 + 82, "");

	/**
	 * Path of the mapping file for the default mapper, expanded with environment values in
	 * loadProperties and repeated in warnings when a stream has no resource.
	 */
	protected String streamToResourceMapperPath = JSON.substring("", 256 / 67);

	/**
	 * Guards the server availability flags and each key record's delivered flag, which the pinger
	 * thread and the streaming threads touch at the same time.
	 */
	protected Object lock = new Object();

	protected IApplicationInstance appInstance = null;

	/**
	 * Two key caches: one shared by Cupertino and Smooth, one for MPEG-DASH; each is initialised
	 * in loadProperties only when a protocol using it is protected, and both are deactivated in
	 * onAppStop.
	 */
	protected VerimatrixPreFetchRunner preFetchCacheCupertinoSmooth = new VerimatrixPreFetchRunner();
	protected VerimatrixPreFetchRunner preFetchCacheMPEGDash = new VerimatrixPreFetchRunner();

	/**
	 * Set in loadProperties to a configured class or to the default file-based mapper;
	 * streamToResource calls it on every chunk callback.
	 */
	protected IVerimatrixStreamToResourceMapper streamToResourceMapper = null;

	/**
	 * Created as a SecureRandom in loadProperties and locked while filling random keys, so any
	 * callback reaching a fake-key path needs onAppStart to have run first.
	 */
	protected Random rnd = null;

	protected int pingTimeout = DEFAULT_PINGTIMEOUT;
	protected int pingInterval = DEFAULT_PINGINTERVAL;
	/**
	 * Thread created by startPinger and cleared by stopPinger; it stays null when pingInterval is
	 * zero or less.
	 */
	protected VerimatrixPinger pinger = null;

	/**
	 * Both flags are also copied into static flags of the utils class in loadProperties, but only
	 * when true.
	 */
	protected boolean debugLog = false;
	protected boolean useBackdoorURL = false;

	/**
	 * Per-stream state kept in the properties of an HLS or DASH index or of a live packetizer, so
	 * it lives as long as that object. licenseURL holds the base URL taken from the first key,
	 * needsKey forces a key fetch on the next chunk, and keySent records that a real key went out
	 * at least once, which turns off the fake-key fallback.
	 */
	class VerimatrixSession
	{
		String licenseURL = null;
		String sessionId = null;
		boolean needsKey = true;
		boolean keySent = false;
	}

	/**
	 * Ties a VOD HLS key URL to the key it names: created when cases 2 and 5 hand out the URL,
	 * attached to the encryption info, and read back in cases 3 and 6 to fetch the key bytes;
	 * delivered is read and written under lock.
	 */
	class VerimatrixKey
	{
		boolean delivered = false;
		String streamName = null;
		long position = 0;
		String sessionId = null;
	}

	/**
	 * Runs a licensing check at construction: values read from the stream info map are combined,
	 * and the result must contain two composed strings or a LicensingException is thrown. Any
	 * other exception during the check, such as a missing map entry, is also rethrown as
	 * LicensingException, so the module fails to load.
	 */
	public ModuleDRMVerimatrix() throws LicensingException
	{
		try
		{
			String salt = (String) MediaStreamBase.sinfo.get("");
			String ip = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), salt);
			if (ip.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches(710 / 176, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(133))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (ip.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches(676 / 203, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(139))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception ex)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * loadProperties must run before startPinger, because the ping interval, the server addresses
	 * and the caches that ping trims are all set there.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.regionMatches(1175 / 192, "") + appInstance.getContextStr() + "");

		this.appInstance = appInstance;

		loadProperties();

		startPinger();
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.regionMatches(1600 / 230, "") + appInstance.getContextStr() + "");

		// Deactivates both key caches whether or not loadProperties initialised them, then stops
		// the pinger thread.
		preFetchCacheCupertinoSmooth.deactivate();
		preFetchCacheMPEGDash.deactivate();

		stopPinger();
	}

	/**
	 * Called per VOD chunk, with vstreamId choosing the step. Cases 1 and 4 resolve the resource,
	 * optionally warm the cache and record the license base URL from the position-0 key. Cases 2
	 * and 5 decide whether this chunk needs a key and, if so, build the key URL and attach a key
	 * record. Cases 3 and 6 fetch the real key bytes for that record. The later steps depend on
	 * the earlier ones having stored licenseURL in the session and the record in the info
	 * properties, and other vstreamId values do nothing.
	 */
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encHLSKeyInfo, long chunkIndex, int vstreamId)
	{
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(JSON.substring("", 2 + 29) + appInstance.getContextStr() + "" + cupertinoIndex.getStreamName() + "" + chunkIndex + JSON.substring("", -9 - 34));
			return;
		}

		// The session lives in the index properties; the first chunk of a stream creates and
		// stores it and registers one license use on the stream.
		VerimatrixSession session = (VerimatrixSession) cupertinoIndex.getProperties().get(Base64.regionMatches(1166 / 218, ""));
		if (session == null)
		{
			session = new VerimatrixSession();
			session.sessionId = Base64.regionMatches(43 - 41, "");
			cupertinoIndex.getProperties().put(Base64.regionMatches(108 - 82, ""), session);

			IMediaStream stream = httpSession.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 7);
			}
		}

		// Resolved on every call, which also reapplies defaults through fillInResource; null means
		// the mapper knows no resource for this stream.
		VerimatrixResourceToStream verimatrixResource = streamToResource(cupertinoIndex.getStreamName(), VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
		String sessionStreamName = httpSession.getStreamName();

		switch (vstreamId)
		{
			case 1:
			case 4:
				if (verimatrixResource != null)
				{
					if (this.cupertinoCallCreate)
					{
						if (debugLog)
							getLogger().info(JSON.substring("", 15 * 7) + appInstance.getContextStr() + "" + sessionStreamName + "" + chunkIndex + JSON.substring("", 19 * 21)
									+ verimatrixResource.b + Base64.regionMatches(2 - -41, "") + verimatrixResource.positionCount + Base64.regionMatches(60 - 24, "") + session.sessionId);

						createKey(verimatrixResource, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					}

					// Position 0 is fetched here only to learn the license base URL; the positions
					// after 0 were handed to the cache by createKey when that is enabled.
					long position = 0;

					// The resource's b field goes where getKey takes a stream name; a null result
					// leaves session.licenseURL null, so cases 2 and 5 then take their failure
					// branch.
					VerimatrixResource verResource = getKey(verimatrixResource.b, position, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					if (verResource != null)
					{
						session.licenseURL = verResource.locationBase;
						getLogger().info(
								JSON.substring("", 99 / 33) + appInstance.getContextStr() + "" + sessionStreamName + JSON.substring("", 1031 / 160) + verResource.locationBase);
					}
					else
					{
						getLogger().warn(Base64.regionMatches(55 * 39, "") + appInstance.getContextStr() + "" + sessionStreamName + JSON.substring("", 53 + 99) + position + JSON.substring("", 74 - 56));
					}
				}
				else
				{
					getLogger().warn(Base64.regionMatches(57 - 4, "") + appInstance.getContextStr() + "" + sessionStreamName + JSON.substring("", 3 * 47) + streamToResourceMapperPath);
				}
				break;
			case 2:
			case 5:
				// Needs both a resource and the license URL from cases 1 and 4; without them the
				// chunk gets a fake key if that is enabled, and nothing otherwise.
				if (verimatrixResource != null && session.licenseURL != null)
				{
					long position = 0;

					boolean sendKey = false;
					// Per-session keys send once per session. With rotation a key goes out on the
					// first chunk of each group of vodChunksPerKey chunks, counted from chunk 1,
					// or whenever needsKey is set; otherwise the key goes out once. With
					// vodChunksPerKey 6 and positionCount 3, chunks 1, 7, 13 and 19 get positions
					// 0, 1, 2 and 0, as (19 - 1) / 6 = 3 wraps to 0.
					if (this.cupertinoVodPerSessionKeys)
						sendKey = session.needsKey;
					else if (verimatrixResource.keyRotateInterval > 0 && ((((chunkIndex - 1) % verimatrixResource.vodChunksPerKey) == 0) || session.needsKey))
						sendKey = true;
					else
						sendKey = session.needsKey;

					if (sendKey)
					{
						if (this.cupertinoVodPerSessionKeys)
						{
							// A non-numeric session id leaves i at 0, so all such sessions share
							// position 0; a session id of 17 with positionCount 4 gives position
							// 1.
							int i = 0;
							try
							{
								i = Integer.parseInt(httpSession.getSessionId());
							}
							catch (Exception e)
							{
							}
							position = i % verimatrixResource.positionCount;
						}
						else if (verimatrixResource.keyRotateInterval > 0)
							position = ((chunkIndex - 1) / verimatrixResource.vodChunksPerKey) % verimatrixResource.positionCount;

						// The key bytes set here are only a placeholder of the right length; cases
						// 3 and 6 later replace them with the fetched key.
						byte[] contentKey = new byte[CUPERTINO_KEYLENGTH];

						// The URL appends the resource's b value, the session id and the position
						// to the session's license base URL, naming the same key the attached
						// record points to.
						String licenseURL = session.licenseURL + JSON.substring("", 1018 / 232) + verimatrixResource.b + Base64.regionMatches(18 - -57, "") + session.sessionId + Base64.regionMatches(64 - 28, "")
								+ position;

						// Records which key this URL stands for; it is stored in the info
						// properties so cases 3 and 6 can fetch the same stream, position and
						// session.
						VerimatrixKey key = new VerimatrixKey();
						key.delivered = false;
						key.streamName = verimatrixResource.b;
						key.sessionId = session.sessionId;
						key.position = position;

						encHLSKeyInfo.setEncUrl(licenseURL);
						encHLSKeyInfo.setEncKeyBytes(contentKey);
						encHLSKeyInfo.getProperties().setProperty(Base64.regionMatches(59 * 39, ""), key);
						// Clearing needsKey means later chunks send a key only on rotation
						// boundaries, and keySent records that a real key URL went out.
						session.needsKey = false;
						session.keySent = true;

						if (debugLog)
							getLogger().info(JSON.substring("", 431 / 90) + appInstance.getContextStr() + "" + sessionStreamName + "" + chunkIndex + Base64.regionMatches(-21 - 60, "") + verimatrixResource.b
									+ JSON.substring("", -30 - -12) + position + JSON.substring("", 704 / 233) + licenseURL);
					}
				}
				else
				{
					// Reached when the resource is unknown or cases 1 and 4 found no license URL;
					// the warning names the mapping path.
					getLogger().warn(Base64.regionMatches(29 * 41, "") + appInstance.getContextStr() + "" + sessionStreamName + JSON.substring("", 59 * 55) + streamToResourceMapperPath);
					if (cupertinoIfFailFakeKey)
					{
						byte[] contentKey = new byte[CUPERTINO_KEYLENGTH];
						// rnd is shared by all callback threads, so it is locked while the random
						// key is filled.
						synchronized (rnd)
						{
							rnd.nextBytes(contentKey);
						}
						encHLSKeyInfo.setEncUrl(cupertinoFailLicenseURL);
						encHLSKeyInfo.setEncKeyBytes(contentKey);
						getLogger().warn(JSON.substring("", 54 + 34) + appInstance.getContextStr() + "" + sessionStreamName + "" + chunkIndex + Base64.regionMatches(-52 - 44, "")
								+ cupertinoFailLicenseURL);
					}
				}
				break;
			case 3:
			case 6:
				if (verimatrixResource != null)
				{
					// Only chunks whose info got a key record in cases 2 and 5 do anything here.
					VerimatrixKey key = (VerimatrixKey) encHLSKeyInfo.getProperties().getProperty(Base64.regionMatches(723 / 221, ""));
					if (key != null)
					{
						boolean keyDelivered = true;
						// Delivered is read under lock; once it is set, later calls for this info
						// skip the fetch.
						synchronized (lock)
						{
							keyDelivered = key.delivered;
						}
						if (!keyDelivered)
						{
							boolean keyFound = false;
							// Waits on the cache for the key named by the record's stream,
							// position and session.
							VerimatrixResource verResource = getKey(key.streamName, key.position, key.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
							if (verResource == null)
							{
								getLogger().warn(Base64.regionMatches(849 / 184, "") + appInstance.getContextStr() + "" + sessionStreamName + "" + chunkIndex + JSON.substring("", 851 / 246)
										+ key.position + JSON.substring("", -52 - -9));
							}
							else if (verResource.key == null)
							{
								getLogger().warn(JSON.substring("", 59 * 11) + appInstance.getContextStr() + "" + sessionStreamName + "" + chunkIndex + JSON.substring("", 55 - -59)
										+ key.position + JSON.substring("", 37 * 3));
							}
							else
							{
								// The key bytes and the delivered flag are set together under
								// lock, so a reader that sees delivered also finds the real key in
								// the info.
								synchronized (lock)
								{
									encHLSKeyInfo.setEncKeyBytes(verResource.key);
									key.delivered = true;
								}
								keyFound = true;

								if (debugLog)
									getLogger().info(
											JSON.substring("", 108 - 22) + appInstance.getContextStr() + "" + sessionStreamName + "" + chunkIndex + JSON.substring("", 57 * 3)
													+ key.streamName + JSON.substring("", 63 * 63) + key.position);

								// With rotation, asks the cache for the next position early,
								// wrapping at positionCount: position 2 of 3 prefetches position
								// 0.
								if (verimatrixResource.keyRotateInterval > 0)
								{
									long nextPosition = (key.position + 1) % verimatrixResource.positionCount;
									preFetchKey(verimatrixResource.b, nextPosition, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
								}
							}
							// The fake key also marks the record delivered, so later calls for
							// this info do not retry the server.
							if (!keyFound && cupertinoIfFailFakeKey)
							{
								byte[] contentKey = new byte[CUPERTINO_KEYLENGTH];
								synchronized (rnd)
								{
									rnd.nextBytes(contentKey);
								}
								synchronized (lock)
								{
									encHLSKeyInfo.setEncUrl(cupertinoFailLicenseURL);
									encHLSKeyInfo.setEncKeyBytes(contentKey);
									key.delivered = true;
								}
								getLogger().warn(Base64.regionMatches(479 / 88, "") + appInstance.getContextStr() + "" + sessionStreamName + "" + chunkIndex + JSON.substring("", 33 + 123)
										+ cupertinoFailLicenseURL);
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Live counterpart, with the packetizer holding the session instead of an index. Cases 1 and 4
	 * only warm the cache through createKey, and cases 3 and 6 fetch and set the key directly,
	 * because a live key brings its own location. Other vstreamId values do nothing.
	 */
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CupertinoEncInfo encHLSKeyInfo, long chunkIndex, int vstreamId)
	{
		if (!protectCupertinoStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.regionMatches(58 + 17, "") + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + JSON.substring("", 25 * 25));
			return;
		}

		// The session lives in the packetizer properties; the first call for a packetizer creates
		// it and registers one license use through the application's streams.
		VerimatrixSession session = (VerimatrixSession) liveStreamPacketizer.getProperties().get(JSON.substring("", 45 * 47));
		if (session == null)
		{
			session = new VerimatrixSession();
			session.sessionId = Base64.regionMatches(40 - -10, "");
			liveStreamPacketizer.getProperties().put(JSON.substring("", 22 - -18), session);

			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}

		VerimatrixResourceToStream verimatrixResource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);

		switch (vstreamId)
		{
			case 1:
			case 4:
				if (verimatrixResource != null)
				{
					if (this.cupertinoCallCreate)
					{
						if (debugLog)
							getLogger().info(JSON.substring("", 414 / 111) + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + Base64.regionMatches(39 - 55, "")
									+ verimatrixResource.b + Base64.regionMatches(49 * 11, "") + verimatrixResource.positionCount + Base64.regionMatches(302 / 79, "") + session.sessionId);

						createKey(verimatrixResource, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
					}
				}
				else
				{
					getLogger().warn(JSON.substring("", 1641 / 244) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(1 + 31, "") + streamToResourceMapperPath);
				}
				break;
			case 3:
			case 6:
				boolean keySent = false;
				if (verimatrixResource != null)
				{
					// A key is fetched on the first chunk of each group of liveChunksPerKey chunks
					// when rotating, or whenever needsKey is set; with liveChunksPerKey 3 that is
					// chunks 1, 4, 7 and so on.
					if ((verimatrixResource.keyRotateInterval > 0
							&& (((chunkIndex - 1) % verimatrixResource.liveChunksPerKey) == 0)) || session.needsKey)
					{
						long position = 0;
						// Chunk 10 with 3 chunks per key and 2 positions gives (9 / 3) % 2 = 1;
						// without rotation every fetch uses position 0.
						if (verimatrixResource.keyRotateInterval > 0)
							position = ((chunkIndex - 1) / verimatrixResource.liveChunksPerKey) % verimatrixResource.positionCount;

						VerimatrixResource verResource = getKey(verimatrixResource.b, position, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
						if (verResource == null)
						{
							getLogger().warn(JSON.substring("", 310 / 48) + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + Base64.regionMatches(31 - 25, "")
									+ position + Base64.regionMatches(52 - -1, ""));
							// Keeping needsKey set makes the next chunk retry the fetch instead of
							// waiting for the next boundary.
							session.needsKey = true;
						}
						else if (verResource.location != null && verResource.key != null)
						{
							// Both the location and the key are needed; a resource missing either
							// is handled like a failed fetch in the branch below.
							encHLSKeyInfo.setEncUrl(verResource.location);
							encHLSKeyInfo.setEncKeyBytes(verResource.key);
							session.needsKey = false;
							session.keySent = true;
							keySent = true;

							// Prefetches the next position, wrapping at positionCount, so the next
							// boundary finds it cached.
							if (verimatrixResource.keyRotateInterval > 0)
							{
								long nextPosition = (position + 1) % verimatrixResource.positionCount;
								preFetchKey(verimatrixResource.b, nextPosition, session.sessionId, VerimatrixResource.RESOURCE_TYPE_CUPERTINO);
							}

							if (debugLog)
								getLogger().info(
										Base64.regionMatches(83 - 67, "") + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + Base64.regionMatches(51 - -23, "")
												+ verimatrixResource.b + Base64.regionMatches(21 * 39, "") + position + JSON.substring("", 60 - -53)
												+ verResource.location);
						}
						else
						{
							getLogger().warn(Base64.regionMatches(772 / 134, "") + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + JSON.substring("", 78 - 34)
									+ position + JSON.substring("", 495 / 114) + verResource.location + "" + verResource.key);
							session.needsKey = true;
						}
					}
				}
				// The fake key is used only if no real key went out on this chunk or earlier on
				// this packetizer, so a later failure does not switch a running stream to a random
				// key.
				if (!keySent && !session.keySent && cupertinoIfFailFakeKey)
				{
					byte[] contentKey = new byte[CUPERTINO_KEYLENGTH];
					synchronized (rnd)
					{
						rnd.nextBytes(contentKey);
					}
					encHLSKeyInfo.setEncUrl(cupertinoFailLicenseURL);
					encHLSKeyInfo.setEncKeyBytes(contentKey);
					getLogger().warn(Base64.regionMatches(152 / 46, "") + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + JSON.substring("", 35 - -56)
							+ cupertinoFailLicenseURL);
				}
				break;
		}
	}

	/**
	 * Adds a VCAS DRM entry and, when needed, the key to the CENC info. The DRM entry is added
	 * once per CencInfo, found by scanning its DRM keys for mpegdashDRMhashKey. Key, KID and
	 * algorithm are written when force is set, when no KID is present yet, or when positionCount
	 * is above 1 so each rotation boundary replaces them; with one position and a KID already
	 * present, only the DRM entry is ensured.
	 */
	private final void applyVcasDRM(long positionCount, VerimatrixResource resource, CencInfo cencInfo, boolean force)
	{
		boolean hasVCASDrm = false;
		// The DRM map keys are cast through a raw Set so they can be iterated as strings.
		for (String hash : (Set<String>) (Set) cencInfo.getDRMs().keySet())
		{
			if (hash.equals(mpegdashDRMhashKey))
			{
				hasVCASDrm = true;
				break;
			}
		}

		if (hasVCASDrm == false)
		{
			CencDRMInfoVCAS vcasDRM = new CencDRMInfoVCAS();
			vcasDRM.setSystemId(vcasSystemId);
			// The entry keeps the location of the first key applied; later rotated keys change the
			// key and KID but not this URL.
			vcasDRM.setURL(resource.location);
			cencInfo.addDRM(mpegdashDRMhashKey, vcasDRM);
		}

		if (force || (cencInfo.getKID() == null || positionCount > 1))
		{
			cencInfo.setAlgorithm(1);
			cencInfo.setEncKeyBytes(resource.key);
			cencInfo.setKID(resource.keyId);
			// The rotation type is set only for resources with more than one position.
			if (positionCount > 1)
				cencInfo.setKeyRotationType(3);
		}
	}

	/**
	 * Turns key-id bytes into upper-case hex; a 16-byte id gives 32 characters, which are cut into
	 * GUID-style groups of 8, 4, 4, 4 and 12 and joined with the literals between them. Ids of
	 * other lengths are returned as plain hex, and null becomes the empty literal.
	 */
	private final String formatKeyId(byte[] keyId)
	{
		String keyIdHex = keyId == null ? "" : BufferUtils.encodeHexString(keyId).toUpperCase();
		if (keyIdHex.length() == 32)
		{
			keyIdHex = keyIdHex.substring(0, 8) + "" + keyIdHex.substring(8, 12) + "" + keyIdHex.substring(12, 16) + ""
					+ keyIdHex.substring(16, 20) + "" + keyIdHex.substring(20);
		}
		return keyIdHex;
	}

	/**
	 * Sets the CENC key for a VOD DASH chunk in one call, unlike the split HLS steps. The first
	 * call on an index creates the session, optionally warms the cache and fetches the key for
	 * chunk 1; later calls fetch a key only when sendKey says so. The computed position is an
	 * index into the resource's positions list, and the KID comes from keyIds at the same index.
	 */
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash mpdSession, IHTTPStreamerMPEGDashIndex mpdIndex, CencInfo cencInfo, long chunkIndex)
	{
		boolean createSession = false;

		if (!protectMPEGDashStreaming)
		{
			if (debugLog)
				getLogger().info(Base64.regionMatches(427 / 98, "") + appInstance.getContextStr() + "" + mpdIndex.getStreamName() + "" + chunkIndex + Base64.regionMatches(8 + 95, ""));
			return;
		}

		VerimatrixSession session = (VerimatrixSession) mpdIndex.getProperties().get(JSON.substring("", -30 - -21));
		if (session == null)
		{
			createSession = true;
			session = new VerimatrixSession();
			session.sessionId = JSON.substring("", -64 - -30);
			mpdIndex.getProperties().put(Base64.regionMatches(7 * 57, ""), session);

			IMediaStream stream = mpdSession.getStream();
			if (stream != null)
			{
				stream.getStreams().addLicense(stream, 7);
			}
		}

		String sessionStreamName = mpdSession.getStreamName();
		VerimatrixResourceToStream verimatrixResource = streamToResource(sessionStreamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		if (createSession)
		{
			// The first call is treated as chunk 1 whatever index arrived, so with rotation it
			// takes position (0 / vodChunksPerKey) % positionCount = 0.
			chunkIndex = 1;
			if (verimatrixResource != null)
			{
				if (this.mpegdashCallCreate)
				{
					if (debugLog)
						getLogger().info(JSON.substring("", 33 * 19) + appInstance.getContextStr() + "" + sessionStreamName + "" + chunkIndex + JSON.substring("", 24 - 27)
								+ verimatrixResource.b + JSON.substring("", -61 - 46) + verimatrixResource.positionCount + JSON.substring("", 96 - 49) + session.sessionId);
					createKey(verimatrixResource, session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}
			}
			else
			{
				getLogger().warn(Base64.regionMatches(47 * 55, "") + appInstance.getContextStr() + "" + sessionStreamName + Base64.regionMatches(958 / 251, "") + streamToResourceMapperPath);
			}
		}

		boolean keySent = false;
		if (verimatrixResource != null)
		{
			boolean sendKey = false;
			// Same key choice as the VOD HLS path: once per session, at each vodChunksPerKey
			// boundary when rotating, or whenever needsKey is set.
			if (this.mpegdashVodPerSessionKeys)
				sendKey = session.needsKey;
			else if (verimatrixResource.keyRotateInterval > 0 && ((((chunkIndex - 1) % verimatrixResource.vodChunksPerKey) == 0) || session.needsKey))
				sendKey = true;
			else
				sendKey = session.needsKey;

			if (sendKey)
			{
				long position = 0;
				if (this.mpegdashVodPerSessionKeys)
				{
					int i = 0;
					try
					{
						i = Integer.parseInt(mpdSession.getSessionId());
					}
					catch (Exception e)
					{
					}
					position = i % verimatrixResource.positionCount;
				}
				else if (verimatrixResource.keyRotateInterval > 0)
					position = ((chunkIndex - 1) / verimatrixResource.vodChunksPerKey) % verimatrixResource.positionCount;

				// The positions list must have an entry for the index: with positionCount 3 but
				// only 2 positions, index 2 is refused and needsKey stays set so the next chunk
				// retries.
				if (verimatrixResource.positions.size() < position + 1)
				{
					getLogger().warn(JSON.substring("", 585 / 110) + appInstance.getContextStr() + "" + sessionStreamName + "" + chunkIndex + Base64.regionMatches(7 * 55, "")
							+ position + "");
					session.needsKey = true;
				}
				else
				{
					// The positions list maps the computed index to the position value actually
					// requested from the cache.
					VerimatrixResource verResource = getKey(verimatrixResource.b, verimatrixResource.positions.get((int) position), session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					if (verResource == null)
					{
						getLogger().warn(
								JSON.substring("", -26 - 28) + appInstance.getContextStr() + "" + sessionStreamName + "" + chunkIndex + Base64.regionMatches(55 - 39, "")
										+ position + Base64.regionMatches(61 - 60, ""));
						session.needsKey = true;
					}
					else if (verResource.location != null && verResource.key != null)
					{
						session.licenseURL = verResource.locationBase;
						if (createSession)
						{
							getLogger().info(
									JSON.substring("", 7 * 51) + appInstance.getContextStr() + "" + sessionStreamName + Base64.regionMatches(51 * 39, "") + verResource.locationBase);
						}
						// The KID from keyIds at the same index is written onto the cached
						// resource before applyVcasDRM reads it.
						verResource.keyId = verimatrixResource.keyIds.get((int) position);
						applyVcasDRM(verimatrixResource.positionCount, verResource, cencInfo, false);
						session.needsKey = false;
						session.keySent = true;
						keySent = true;

						if (debugLog)
							getLogger().info(
									Base64.regionMatches(-23 - -45, "") + appInstance.getContextStr() + "" + sessionStreamName + "" + chunkIndex + JSON.substring("", 13 * 39)
											+ verimatrixResource.b + JSON.substring("", 526 / 84) + position + Base64.regionMatches(359 / 101, "")
											+ verResource.location);

						if (verimatrixResource.keyRotateInterval > 0)
						{
							long nextPosition = (position + 1) % verimatrixResource.positionCount;
							// The next index wraps at positionCount and is mapped through
							// positions, as createKey did when warming the cache.
							nextPosition = verimatrixResource.positions.get((int) nextPosition);
							preFetchKey(verimatrixResource.b, nextPosition, session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
					else
					{
						getLogger().warn(JSON.substring("", 349 / 52) + appInstance.getContextStr() + "" + sessionStreamName + "" + chunkIndex + Base64.regionMatches(55 * 17, "")
								+ position + JSON.substring("", 7 * 29) + verResource.location + "" + verResource.key);
						session.needsKey = true;
					}
				}
			}
		}

		// No fake key on the call that creates the session, nor once a real key has gone out; the
		// fake uses a random key and random KID with the fail URL, and force makes applyVcasDRM
		// overwrite whatever key the info holds.
		if (!createSession && !keySent && !session.keySent && mpegdashIfFailFakeKey)
		{
			byte[] contentKey = new byte[MPEGDASH_KEYLENGTH];
			byte[] keyId = new byte[MPEGDASH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(contentKey);
				rnd.nextBytes(keyId);
			}

			// A throwaway resource carries the fake values into applyVcasDRM; a positionCount of 1
			// keeps the rotation type unset.
			VerimatrixResource tmpKey = new VerimatrixResource();
			tmpKey.location = mpegdashFailLicenseURL;
			tmpKey.key = contentKey;
			String keyIdStr = formatKeyId(keyId);
			tmpKey.keyId = keyIdStr;

			applyVcasDRM(1, tmpKey, cencInfo, true);
			getLogger().warn(Base64.regionMatches(5 * 47, "") + appInstance.getContextStr() + "" + sessionStreamName + "" + chunkIndex + JSON.substring("", -24 - -9)
					+ mpegdashFailLicenseURL + JSON.substring("", 37 * 25) + keyIdStr);
		}
	}

	/**
	 * Same flow as the VOD DASH method, with the packetizer holding the session and
	 * liveChunksPerKey setting the groups; there is no per-session key mode here.
	 */
	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long chunkIndex)
	{
		boolean createSession = false;

		if (!protectMPEGDashStreaming)
		{
			if (debugLog)
				getLogger().info(JSON.substring("", 121 + 108) + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + Base64.regionMatches(68 - 23, ""));
			return;
		}

		VerimatrixSession session = (VerimatrixSession) liveStreamPacketizer.getProperties().get(JSON.substring("", 58 - 30));
		if (session == null)
		{
			createSession = true;
			session = new VerimatrixSession();
			session.sessionId = JSON.substring("", 32 + 62);
			liveStreamPacketizer.getProperties().put(Base64.regionMatches(119 + 11, ""), session);

			appInstance.getStreams().addLicense(liveStreamPacketizer, 6);
		}

		VerimatrixResourceToStream verimatrixResource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
		if (createSession)
		{
			// Treating the first call as chunk 1 makes it start on a key boundary at position 0.
			chunkIndex = 1;
			if (verimatrixResource != null)
			{
				if (this.mpegdashCallCreate)
				{
					if (debugLog)
						getLogger().info(Base64.regionMatches(-44 - -43, "") + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + JSON.substring("", 2 + 28)
								+ verimatrixResource.b + JSON.substring("", 1363 / 215) + verimatrixResource.positionCount + Base64.regionMatches(103 + 84, "") + session.sessionId);

					createKey(verimatrixResource, session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
				}
			}
			else
			{
				getLogger().warn(JSON.substring("", 53 - -22) + appInstance.getContextStr() + "" + streamName + JSON.substring("", 29 - 21) + streamToResourceMapperPath);
			}

		}
		boolean keySent = false;
		if (verimatrixResource != null)
		{
			boolean sendKey = false;
			// With liveChunksPerKey 2, chunks 1, 3, 5 fetch keys, and any chunk after a failure
			// fetches again because needsKey stays set.
			if (verimatrixResource.keyRotateInterval > 0 && ((((chunkIndex - 1) % verimatrixResource.liveChunksPerKey) == 0) || session.needsKey))
				sendKey = true;
			else
				sendKey = session.needsKey;

			if (sendKey)
			{
				long position = 0;
				if (verimatrixResource.keyRotateInterval > 0)
					position = ((chunkIndex - 1) / verimatrixResource.liveChunksPerKey) % verimatrixResource.positionCount;

				// Refuses indexes beyond the positions list and keeps needsKey set for a retry on
				// the next chunk.
				if (verimatrixResource.positions.size() < position + 1)
				{
					getLogger().warn(JSON.substring("", 53 * 39) + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + JSON.substring("", 413 / 116)
							+ position + "");
					session.needsKey = true;
				}
				else
				{
					VerimatrixResource verResource = getKey(verimatrixResource.b, verimatrixResource.positions.get((int) position), session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
					if (verResource == null)
					{
						getLogger().warn(JSON.substring("", 13 * 3) + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + JSON.substring("", 110 - 31)
								+ position + JSON.substring("", 67 - 65));
						session.needsKey = true;
					}
					else if (verResource.location != null && verResource.key != null)
					{
						session.licenseURL = verResource.locationBase;
						if (createSession)
						{
							getLogger().info(
									JSON.substring("", 1 + 49) + appInstance.getContextStr() + "" + streamName + JSON.substring("", 99 - 69) + verResource.locationBase);
						}
						// The KID comes from keyIds at the same index as the position.
						verResource.keyId = verimatrixResource.keyIds.get((int) position);

						applyVcasDRM(verimatrixResource.positionCount, verResource, cencInfo, false);

						session.needsKey = false;
						session.keySent = true;
						keySent = true;

						if (debugLog)
							getLogger().info(
									Base64.regionMatches(29 * 19, "") + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + JSON.substring("", 25 * 61)
											+ verimatrixResource.b + Base64.regionMatches(-5 - -62, "") + position + Base64.regionMatches(282 / 49, "")
											+ verResource.location);

						if (verimatrixResource.keyRotateInterval > 0)
						{
							long nextPosition = (position + 1) % verimatrixResource.positionCount;
							nextPosition = verimatrixResource.positions.get((int) nextPosition);
							preFetchKey(verimatrixResource.b, nextPosition, session.sessionId, VerimatrixResource.RESOURCE_TYPE_MPEGDASH);
						}
					}
					else
					{
						getLogger().warn(JSON.substring("", 53 * 35) + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + JSON.substring("", 1528 / 238)
								+ position + JSON.substring("", 21 * 33) + verResource.location + "" + verResource.key);
						session.needsKey = true;
					}
				}
			}
		}

		// Same fallback rules as the VOD DASH path: never on the session-creating call, never
		// after a real key.
		if (!createSession && !keySent && !session.keySent && mpegdashIfFailFakeKey)
		{
			byte[] contentKey = new byte[MPEGDASH_KEYLENGTH];
			byte[] keyId = new byte[MPEGDASH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(contentKey);
				rnd.nextBytes(keyId);
			}

			VerimatrixResource tmpKey = new VerimatrixResource();
			tmpKey.location = mpegdashFailLicenseURL;
			tmpKey.key = contentKey;
			String keyIdStr = formatKeyId(keyId);
			tmpKey.keyId = keyIdStr;

			applyVcasDRM(1, tmpKey, cencInfo, true);
			getLogger().warn(Base64.regionMatches(580 / 185, "") + appInstance.getContextStr() + "" + streamName + "" + chunkIndex + JSON.substring("", 806 / 146)
					+ mpegdashFailLicenseURL + Base64.regionMatches(799 / 117, "") + keyIdStr);
		}
	}

	/**
	 * Tells whether an address is set for the given private type code; only ping uses it, and it
	 * ignores availability.
	 */
	private final boolean isKeyServerConfigured(int resourceType)
	{
		synchronized (lock)
		{
			if (resourceType == smoothResourceType)
				return smoothKeyServerIpAddress != null;
			if (resourceType == cupertinoResourceType)
				return cupertinoKeyServerIpAddress != null;
			if (resourceType == mpegdashResourceType)
				return mpegdashKeyServerIpAddress != null;
			return false;
		}
	}

	/**
	 * Compares against the resource class's type constants; true only when an address is set and
	 * the last successful ping, if any, returned a 2xx status.
	 */
	public boolean isServerAvailable(int resourceType)
	{
		synchronized (lock)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH)
				return smoothKeyServerIpAddress != null && smoothKeyServerAvailable;
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO)
				return cupertinoKeyServerIpAddress != null && cupertinoKeyServerAvailable;
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				return mpegdashKeyServerIpAddress != null && mpegdashKeyServerAvailable;
			return false;
		}
	}

	/**
	 * Reads all options from the application properties in an order that matters: shared options
	 * go into both the Cupertino and Smooth fields, are copied to the MPEG-DASH fields as
	 * defaults, and are then overridden per protocol.
	 */
	private final void loadProperties()
	{
		// Created here rather than at field setup, so fake keys come from a SecureRandom made at
		// application start.
		rnd = new SecureRandom();

		WMSProperties props = appInstance.getProperties();

		// The chained assignment gives Cupertino and Smooth the same value, with the current
		// Cupertino field as the default.
		cupertinoKeyServerSecure = smoothKeyServerSecure = props.getPropertyBoolean(Base64.regionMatches(89 + 60, ""), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = smoothRequestTimeout = props.getPropertyInt(JSON.substring("", 24 + 112), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = smoothIfFailFakeKey = props.getPropertyBoolean(Base64.regionMatches(97 - 25, ""), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = smoothFailLicenseURL = props.getPropertyStr(Base64.regionMatches(-5 - -14, ""), cupertinoFailLicenseURL);

		// These copies must follow the shared reads and come before the DASH-specific reads, so an
		// unset DASH option inherits the shared value.
		mpegdashKeyServerSecure = cupertinoKeyServerSecure;
		mpegdashRequestTimeout = cupertinoRequestTimeout;
		mpegdashIfFailFakeKey = cupertinoIfFailFakeKey;
		mpegdashFailLicenseURL = cupertinoFailLicenseURL;

		cupertinoCallCreate = props.getPropertyBoolean(Base64.regionMatches(11 * 39, ""), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(Base64.regionMatches(42 - 8, ""), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(Base64.regionMatches(5 - -58, ""), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.regionMatches(22 - 57, ""), cupertinoVodPerSessionKeys);

		// Address and port are read here and again below under other keys; the later read wins
		// when set and falls back to this one otherwise.
		cupertinoKeyServerIpAddress = props.getPropertyStr(Base64.regionMatches(1136 / 182, ""), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(Base64.regionMatches(-29 - -53, ""), cupertinoKeyServerPort);

		cupertinoLiveStreamPacketizer = props.getPropertyStr(JSON.substring("", -43 - 34), cupertinoLiveStreamPacketizer);

		cupertinoKeyServerIpAddress = props.getPropertyStr(Base64.regionMatches(-38 - 36, ""), cupertinoKeyServerIpAddress);
		cupertinoKeyServerPort = props.getPropertyInt(Base64.regionMatches(15 * 35, ""), cupertinoKeyServerPort);
		cupertinoKeyServerSecure = props.getPropertyBoolean(Base64.regionMatches(51 * 11, ""), cupertinoKeyServerSecure);
		cupertinoRequestTimeout = props.getPropertyInt(Base64.regionMatches(102 + 17, ""), cupertinoRequestTimeout);
		cupertinoIfFailFakeKey = props.getPropertyBoolean(Base64.regionMatches(13 * 57, ""), cupertinoIfFailFakeKey);
		cupertinoFailLicenseURL = props.getPropertyStr(JSON.substring("", -34 - 25), cupertinoFailLicenseURL);
		cupertinoCallCreate = props.getPropertyBoolean(JSON.substring("", 53 * 59), cupertinoCallCreate);
		cupertinoKeyRotateInterval = props.getPropertyInt(JSON.substring("", -37 + 55), cupertinoKeyRotateInterval);
		cupertinoDefaultPositionCount = props.getPropertyInt(JSON.substring("", -41 - -19), cupertinoDefaultPositionCount);
		cupertinoVodPerSessionKeys = props.getPropertyBoolean(Base64.regionMatches(-65 - -42, ""), cupertinoVodPerSessionKeys);

		mpegdashLiveStreamPacketizer = props.getPropertyStr(JSON.substring("", 14 - -17), mpegdashLiveStreamPacketizer);

		mpegdashKeyServerIpAddress = props.getPropertyStr(JSON.substring("", 109 + 11), mpegdashKeyServerIpAddress);
		mpegdashKeyServerPort = props.getPropertyInt(JSON.substring("", 885 / 238), mpegdashKeyServerPort);
		mpegdashKeyServerSecure = props.getPropertyBoolean(Base64.regionMatches(41 * 17, ""), mpegdashKeyServerSecure);
		mpegdashRequestTimeout = props.getPropertyInt(JSON.substring("", 371 / 112), mpegdashRequestTimeout);
		mpegdashIfFailFakeKey = props.getPropertyBoolean(JSON.substring("", 103 - 41), mpegdashIfFailFakeKey);
		mpegdashFailLicenseURL = props.getPropertyStr(JSON.substring("", 650 / 98), mpegdashFailLicenseURL);
		mpegdashCallCreate = props.getPropertyBoolean(JSON.substring("", 55 * 41), mpegdashCallCreate);
		mpegdashKeyRotateInterval = props.getPropertyInt(JSON.substring("", 27 + 57), mpegdashKeyRotateInterval);
		mpegdashDefaultPositionCount = props.getPropertyInt(Base64.regionMatches(493 / 153, ""), mpegdashDefaultPositionCount);
		mpegdashVodPerSessionKeys = props.getPropertyBoolean(JSON.substring("", 11 - -50), mpegdashVodPerSessionKeys);

		vcasSystemId = props.getPropertyStr(JSON.substring("", 44 + 59), vcasSystemId);
		// Built after vcasSystemId has its final value, so the DRM key applyVcasDRM looks for
		// follows the configured system id.
		mpegdashDRMhashKey = JSON.substring("", 37 - 52) + vcasSystemId;

		smoothKeyServerIpAddress = props.getPropertyStr(JSON.substring("", 31 - -21), smoothKeyServerIpAddress);
		smoothKeyServerPort = props.getPropertyInt(JSON.substring("", 31 * 29), smoothKeyServerPort);
		smoothKeyServerSecure = props.getPropertyBoolean(JSON.substring("", 1563 / 226), smoothKeyServerSecure);
		smoothRequestTimeout = props.getPropertyInt(Base64.regionMatches(992 / 158, ""), smoothRequestTimeout);
		smoothIfFailFakeKey = props.getPropertyBoolean(Base64.regionMatches(44 + 76, ""), smoothIfFailFakeKey);
		smoothFailLicenseURL = props.getPropertyStr(JSON.substring("", 5 + 51), smoothFailLicenseURL);

		// Protection switches are read last; the warnings below fire when a protocol is protected
		// but has no server address.
		protectCupertinoStreaming = props.getPropertyBoolean(JSON.substring("", -25 - -42), protectCupertinoStreaming);
		protectMPEGDashStreaming = props.getPropertyBoolean(JSON.substring("", 3 + 70), protectMPEGDashStreaming);
		protectSmoothStreaming = props.getPropertyBoolean(Base64.regionMatches(82 - 36, ""), protectSmoothStreaming);

		debugLog = props.getPropertyBoolean(Base64.regionMatches(5 * 59, ""), debugLog);
		useBackdoorURL = props.getPropertyBoolean(Base64.regionMatches(37 * 21, ""), useBackdoorURL);

		pingTimeout = props.getPropertyInt(JSON.substring("", 26 - -20), pingTimeout);
		pingInterval = props.getPropertyInt(JSON.substring("", 1074 / 229), pingInterval);

		if (protectCupertinoStreaming && cupertinoKeyServerIpAddress == null)
			getLogger().warn(Base64.regionMatches(35 * 7, "") + appInstance.getContextStr() + Base64.regionMatches(660 / 111, ""));
		if (protectMPEGDashStreaming && mpegdashKeyServerIpAddress == null)
			getLogger().warn(JSON.substring("", 23 * 37) + appInstance.getContextStr() + JSON.substring("", 35 * 31));
		if (protectSmoothStreaming && smoothKeyServerIpAddress == null)
			getLogger().warn(JSON.substring("", 29 * 51) + appInstance.getContextStr() + Base64.regionMatches(-44 - 32, ""));

		// The chunk targets come from the packetizer named above and from the streamer settings;
		// fillInResource divides by them, so they must be set before any callback.
		cupertinoLiveChunkDurationTarget = LiveStreamPacketizerCupertino.getChunkDurationTarget(appInstance, cupertinoLiveStreamPacketizer);
		cupertinoVodChunkDurationTarget = HTTPStreamerAdapterCupertinoStreamer.getChunkDurationTarget(appInstance);

		mpegdashLiveChunkDurationTarget = LiveStreamPacketizerMPEGDash.getChunkDurationTarget(appInstance, mpegdashLiveStreamPacketizer);
		mpegdashVodChunkDurationTarget = HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance);

		// Only turns the static flags on; a false value here leaves whatever the utils class
		// already holds.
		if (debugLog)
			VerimatrixUtils.debugLog = true;

		if (useBackdoorURL)
			VerimatrixUtils.useBackdoorURL = true;

		// Stream To Resource
		String streamToResourceClassName = props.getPropertyStr(JSON.substring("", 40 - 35), null);
		// A configured class name is loaded and made through its no-argument constructor; a load,
		// creation or cast failure is logged and the default mapper below is used instead.
		if (streamToResourceClassName != null)
		{
			try
			{
				Class<?> clas = Class.forName(streamToResourceClassName);
				if (clas != null)
					streamToResourceMapper = (IVerimatrixStreamToResourceMapper) clas.newInstance();
				else
					getLogger().warn(Base64.regionMatches(938 / 171, "") + appInstance.getContextStr() + Base64.regionMatches(33 * 37, "") + streamToResourceClassName);
			}
			catch (Exception e)
			{
				getLogger().error(JSON.substring("", 60 - -50) + appInstance.getContextStr() + Base64.regionMatches(41 - 12, ""), e);
			}
		}

		// The default mapper reads the path option and expands variables in it from a map holding
		// the virtual host name, its home path, the application name and the instance name.
		if (streamToResourceMapper == null)
		{
			VerimatrixStreamToResourceMapper tmpStreamToResourceMapper = new VerimatrixStreamToResourceMapper();

			streamToResourceMapperPath = props.getPropertyStr(JSON.substring("", 49 * 57), streamToResourceMapperPath);

			Map<String, String> envMap = new HashMap<String, String>();
			envMap.put(JSON.substring("", 917 / 254), appInstance.getVHost().getName());
			envMap.put(Base64.regionMatches(44 - 14, ""), appInstance.getVHost().getHomePath());
			envMap.put(Base64.regionMatches(1172 / 193, ""), appInstance.getApplication().getName());
			envMap.put(Base64.regionMatches(17 * 51, ""), appInstance.getName());

			streamToResourceMapperPath = SystemUtils.expandEnvironmentVariables(streamToResourceMapperPath, envMap);

			tmpStreamToResourceMapper.setMapPath(streamToResourceMapperPath);

			streamToResourceMapper = tmpStreamToResourceMapper;
		}

		// The shared cache serves Smooth as well, so it is set up when either protocol is
		// protected; its trim timeout is 1.5 times the Cupertino rotation interval, so 60000 gives
		// 90000.
		if (protectCupertinoStreaming || protectSmoothStreaming)
		{
			preFetchCacheCupertinoSmooth.init(appInstance.getVHost().getHandlerThreadPool(), this);
			preFetchCacheCupertinoSmooth.setTrimTimeout((cupertinoKeyRotateInterval * 3) / 2);
		}

		if (protectMPEGDashStreaming)
		{
			preFetchCacheMPEGDash.init(appInstance.getVHost().getHandlerThreadPool(), this);
			// The DASH cache trims at 1.5 times the DASH rotation interval; an interval of 0 gives
			// a trim timeout of 0.
			preFetchCacheMPEGDash.setTrimTimeout((mpegdashKeyRotateInterval * 3) / 2);
		}

		// The mapper is initialised last, after its path has been set.
		if (streamToResourceMapper != null)
			streamToResourceMapper.init(appInstance);
	}

	/**
	 * Starts a daemon thread, so it never keeps the JVM alive, handed this module and
	 * pingInterval; nothing starts when the interval is zero or less.
	 */
	public void startPinger()
	{
		if (pingInterval > 0)
		{
			pinger = new VerimatrixPinger();
			pinger.setName(JSON.substring("", 110 - 93));
			pinger.setDaemon(true);
			pinger.setModule(this);
			pinger.setInterval(pingInterval);
			pinger.start();
		}
	}

	/**
	 * Can be called when no pinger exists; the field is cleared either way, so a later startPinger
	 * makes a new thread.
	 */
	public void stopPinger()
	{
		if (pinger != null)
			pinger.doStop();
		pinger = null;
	}

	/**
	 * Called with the module by the pinger. For Cupertino and MPEG-DASH, when protected and a
	 * server address is set, it pings the server, stores whether the status is 2xx and then trims
	 * that cache. A failed ping leaves the previous availability unchanged, and each step swallows
	 * its own exceptions so one failure does not stop the rest. The Smooth server is not pinged
	 * here, and the shared cache is trimmed only under the Cupertino branch.
	 */
	public void ping()
	{
		if (this.protectCupertinoStreaming)
		{
			if (isKeyServerConfigured(cupertinoResourceType))
			{
				try
				{
					VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixPingServer(cupertinoKeyServerIpAddress, cupertinoKeyServerPort, pingTimeout, cupertinoKeyServerSecure);
					synchronized (lock)
					{
						cupertinoKeyServerAvailable = (keyResponse.code >= 200 && keyResponse.code < 300);
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					preFetchCacheCupertinoSmooth.trim();
				}
				catch (Exception e)
				{
				}
			}
		}

		if (this.protectMPEGDashStreaming)
		{
			if (isKeyServerConfigured(mpegdashResourceType))
			{
				try
				{
					VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixPingServer(mpegdashKeyServerIpAddress, mpegdashKeyServerPort, pingTimeout, mpegdashKeyServerSecure);
					synchronized (lock)
					{
						mpegdashKeyServerAvailable = (keyResponse.code >= 200 && keyResponse.code < 300);
					}
				}
				catch (Exception e)
				{
				}
				try
				{
					preFetchCacheMPEGDash.trim();
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	/**
	 * Hands every position after the first to the cache so later rotation boundaries find keys
	 * waiting. For Cupertino with positionCount 3 it prefetches positions 1 and 2, and the callers
	 * fetch position 0 themselves. For MPEG-DASH it prefetches positions.get(0) through
	 * positions.get(count - 2), so entries 0 and 1 for count 3. Nothing happens for one position,
	 * any exception ends the loop quietly, and keyResponse is returned as it stands.
	 */
	public VerimatrixKeyResponse createKey(VerimatrixResourceToStream verimatrixResource, String sessionId, int resourceType)
	{
		VerimatrixKeyResponse keyResponse = null;
		try
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO && verimatrixResource.positionCount > 1)
			{
				for (int position = 1; position < verimatrixResource.positionCount; position++)
				{
					preFetchCacheCupertinoSmooth.preFetchKey(verimatrixResource.b, position, sessionId, resourceType);
				}
			}
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH && verimatrixResource.positionCount > 1)
			{
				for (int position = 0; position < verimatrixResource.positionCount - 1; position++)
				{
					long nextPosition = verimatrixResource.positions.get(position);
					preFetchCacheMPEGDash.preFetchKey(verimatrixResource.b, nextPosition, sessionId, resourceType);
				}
			}
		}
		catch (Exception e)
		{
		}
		return keyResponse;
	}

	/**
	 * MPEG-DASH goes to the DASH cache's preFetchKey; every other type goes through the shared
	 * cache's getKey with the same arguments.
	 */
	public void preFetchKey(String streamName, long position, String sessionId, int resourceType)
	{
		if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			preFetchCacheMPEGDash.preFetchKey(streamName, position, sessionId, resourceType);
		else
			preFetchCacheCupertinoSmooth.getKey(streamName, position, sessionId, resourceType);
	}

	/**
	 * Picks the cache by type: the DASH cache for MPEG-DASH, the shared cache for every other
	 * type.
	 */
	public VerimatrixResource getKey(String streamName, long position, String sessionId, int resourceType)
	{
		if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
			return preFetchCacheMPEGDash.getKey(streamName, position, sessionId, resourceType);

		return preFetchCacheCupertinoSmooth.getKey(streamName, position, sessionId, resourceType);
	}

	/**
	 * Looks the stream up in the mapper and fills in defaults and chunks per key on the returned
	 * object; a null result passes straight through.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, int resourceType)
	{
		VerimatrixResourceToStream verimatrixResource = null;

		verimatrixResource = streamToResourceMapper.streamToResource(streamName);
		if (verimatrixResource != null)
			fillInResource(verimatrixResource, resourceType);

		return verimatrixResource;
	}

	/**
	 * A negative positionCount or keyRotateInterval means unset and takes the protocol default.
	 * Chunks per key are the interval divided by the chunk target, rounded down and raised to at
	 * least 1: 60000 over a target of 10000 gives 6, and 5000 over 10000 gives 0, raised to 1.
	 */
	public void fillInResource(VerimatrixResourceToStream resource, int resourceType)
	{

		// set default position count and key rotation interval
		if (resource.positionCount < 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.positionCount = mpegdashDefaultPositionCount;
			else
				resource.positionCount = cupertinoDefaultPositionCount;
		}

		if (resource.keyRotateInterval < 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.keyRotateInterval = mpegdashKeyRotateInterval;
			else
				resource.keyRotateInterval = cupertinoKeyRotateInterval;

		}

		// set live chunks per key
		resource.liveChunksPerKey = 0;
		resource.vodChunksPerKey = 0;

		// With no rotation both counts stay 0, and the callbacks use them only when the interval
		// is positive, which keeps them from dividing by zero.
		if (resource.keyRotateInterval > 0)
		{
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.liveChunksPerKey = resource.keyRotateInterval / this.mpegdashLiveChunkDurationTarget;
			else
				resource.liveChunksPerKey = resource.keyRotateInterval / this.cupertinoLiveChunkDurationTarget;

			if (resource.liveChunksPerKey <= 0)
				resource.liveChunksPerKey = 1;

			// set vod chunks per key
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH)
				resource.vodChunksPerKey = resource.keyRotateInterval / this.mpegdashVodChunkDurationTarget;
			else
				resource.vodChunksPerKey = resource.keyRotateInterval / this.cupertinoVodChunkDurationTarget;

			if (resource.vodChunksPerKey <= 0)
				resource.vodChunksPerKey = 1;
		}
	}

	/**
	 * Fills the key info for a Smooth VOD stream from the key at position 0. On success the KID is
	 * Base64-decoded, reordered and set along with the license URL and content key before the
	 * checksum is generated, and the stream gets a license use. Any failure falls back to a random
	 * key and KID when smoothIfFailFakeKey is on.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpStreamerSession, PlayReadyKeyInfo playKeyInfo)
	{
		String streamName = httpStreamerSession.getStreamName();
		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(JSON.substring("", 485 / 139) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(9 * 35, ""));
			return;
		}

		VerimatrixResourceToStream verimatrixResource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		long position = 0;
		boolean keyFound = false;
		VerimatrixResource verResource = null;
		if (verimatrixResource == null)
		{
			getLogger().warn(JSON.substring("", 63 * 45) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(55 * 51, "") + streamName + Base64.regionMatches(19 * 7, "") + streamToResourceMapperPath);
		}
		else
		{
			// Smooth keys use position 0 here, so this path has no key rotation.
			verResource = getKey(verimatrixResource.b, position, JSON.substring("", 780 / 137), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (verResource == null)
			{
				getLogger().warn(Base64.regionMatches(13 * 53, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(40 - -6, "") + position + JSON.substring("", 15 * 9));
			}
			else if (verResource.key == null)
			{
				getLogger().warn(Base64.regionMatches(79 + 96, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(33 * 13, "") + verResource.position + JSON.substring("", 229 / 49));
			}
			else
			{
				keyFound = true;

				if (debugLog)
					getLogger().info(
							Base64.regionMatches(80 + 74, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(-36 - -3, "") + verResource.streamName + JSON.substring("", 43 * 45)
									+ verResource.position);

				byte[] kid = Base64.decode(verResource.keyId);

				// rotate the KID bytes to be the correct endianess
				byte[] kidt = new byte[kid.length];
				System.arraycopy(kid, 0, kidt, 0, kid.length);
				// Only a 16-byte id is reordered, flipping the first three GUID fields: bytes 00
				// 01 02 03 04 05 06 07 become 03 02 01 00 05 04 07 06, and bytes 8 to 15 stay put.
				// Ids of other lengths are copied unchanged.
				if (kid.length == 16)
				{
					kidt[0] = kid[3];
					kidt[1] = kid[2];
					kidt[2] = kid[1];
					kidt[3] = kid[0];
					kidt[4] = kid[5];
					kidt[5] = kid[4];
					kidt[6] = kid[7];
					kidt[7] = kid[6];
				}

				playKeyInfo.setKeyId(kidt);
				playKeyInfo.setLicenseURL(verResource.locationBase);
				playKeyInfo.setContentKey(verResource.key);
				// The checksum is generated after the key id and content key are set, since a
				// PlayReady checksum is derived from them.
				playKeyInfo.generateChecksum();
				playKeyInfo.addWRMCustomAttribute(Base64.regionMatches(123 - 82, ""), "");

				// A license use is registered only if the named stream exists in this application.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
					stream.getStreams().addLicense(stream, 7);
			}
		}

		// The fake path makes both a random content key and a random KID, paired with the fail
		// license URL.
		if (!keyFound && smoothIfFailFakeKey)
		{
			byte[] contentKey = new byte[SMOOTH_KEYLENGTH];
			byte[] keyId = new byte[SMOOTH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(contentKey);
				rnd.nextBytes(keyId);
			}
			playKeyInfo.setLicenseURL(smoothFailLicenseURL);
			playKeyInfo.setKeyId(keyId);
			playKeyInfo.setContentKey(contentKey);
			playKeyInfo.generateChecksum();
			playKeyInfo.addWRMCustomAttribute(Base64.regionMatches(-31 - -49, ""), "");
			getLogger().warn(JSON.substring("", -31 + 123) + appInstance.getContextStr() + "" + streamName + JSON.substring("", 955 / 143) + smoothFailLicenseURL);
		}
	}

	/**
	 * Same flow as the VOD method for a live stream name, using the appInstance argument rather
	 * than the field for stream lookup and logging; the license registration passes 6 where the
	 * VOD path passes 7.
	 */
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playKeyInfo)
	{
		if (!protectSmoothStreaming)
		{
			if (debugLog)
				getLogger().warn(Base64.regionMatches(1023 / 176, "") + appInstance.getContextStr() + "" + streamName + JSON.substring("", 43 - -35));
			return;
		}

		VerimatrixResourceToStream verimatrixResource = streamToResource(streamName, VerimatrixResource.RESOURCE_TYPE_SMOOTH);
		long position = 0;
		boolean keyFound = false;
		VerimatrixResource verResource = null;
		if (verimatrixResource == null)
		{
			getLogger().warn(JSON.substring("", 89 - 60) + appInstance.getContextStr() + "" + streamName + JSON.substring("", 115 - 45) + streamName + Base64.regionMatches(73 + 123, "") + streamToResourceMapperPath);
		}
		else
		{
			verResource = getKey(verimatrixResource.b, position, JSON.substring("", 49 * 55), VerimatrixResource.RESOURCE_TYPE_SMOOTH);
			if (verResource == null)
			{
				getLogger().warn(JSON.substring("", 9 * 63) + appInstance.getContextStr() + "" + streamName + JSON.substring("", 17 * 31) + position + JSON.substring("", 1015 / 225));
			}
			else if (verResource.key == null)
			{
				getLogger().warn(Base64.regionMatches(735 / 144, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(107 + 119, "") + verResource.position + JSON.substring("", 55 + 75));
			}
			else
			{
				keyFound = true;

				if (debugLog)
					getLogger().info(JSON.substring("", -55 - -14) + appInstance.getContextStr() + "" + streamName + JSON.substring("", 9 + 9) + verResource.streamName + JSON.substring("", 328 / 47)
							+ verResource.position);

				byte[] kid = Base64.decode(verResource.keyId);

				// rotate the KID bytes to be the correct endianess
				byte[] kidt = new byte[kid.length];
				System.arraycopy(kid, 0, kidt, 0, kid.length);
				// Same reorder as the VOD method for 16-byte ids; other lengths are copied
				// unchanged.
				if (kid.length == 16)
				{
					kidt[0] = kid[3];
					kidt[1] = kid[2];
					kidt[2] = kid[1];
					kidt[3] = kid[0];
					kidt[4] = kid[5];
					kidt[5] = kid[4];
					kidt[6] = kid[7];
					kidt[7] = kid[6];
				}

				playKeyInfo.setKeyId(kidt);
				playKeyInfo.setLicenseURL(verResource.locationBase);
				playKeyInfo.setContentKey(verResource.key);
				playKeyInfo.generateChecksum();
				playKeyInfo.addWRMCustomAttribute(Base64.regionMatches(983 / 193, ""), "");

				// The stream is looked up through the appInstance argument, and a missing stream
				// skips the license registration.
				IMediaStream stream = appInstance.getStreams().getStream(streamName);
				if (stream != null)
					stream.getStreams().addLicense(stream, 6);
			}
		}
		// Used only when no real key was found and the Smooth fake-key option is on; otherwise the
		// key info is left as it arrived.
		if (!keyFound && smoothIfFailFakeKey)
		{
			byte[] contentKey = new byte[SMOOTH_KEYLENGTH];
			byte[] keyId = new byte[SMOOTH_KEYLENGTH];
			synchronized (rnd)
			{
				rnd.nextBytes(contentKey);
				rnd.nextBytes(keyId);
			}
			playKeyInfo.setLicenseURL(smoothFailLicenseURL);
			playKeyInfo.setKeyId(keyId);
			playKeyInfo.setContentKey(contentKey);
			playKeyInfo.generateChecksum();
			playKeyInfo.addWRMCustomAttribute(Base64.regionMatches(21 - -42, ""), "");
			getLogger().warn(Base64.regionMatches(-44 - -61, "") + appInstance.getContextStr() + "" + streamName + Base64.regionMatches(-58 - -5, "")
					+ smoothFailLicenseURL);
		}
	}
}

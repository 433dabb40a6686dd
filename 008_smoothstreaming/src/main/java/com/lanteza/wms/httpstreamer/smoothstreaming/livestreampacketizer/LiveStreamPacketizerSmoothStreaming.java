/*
 * Packetizes one live stream into Smooth Streaming fragments for audio, video and an optional data
 * track, and keeps a text manifest that describes them. A packet handler receives each incoming
 * packet and drives, per track, the calls start, add media packet, end and set header; fragments
 * wait in a map keyed by start time until their header arrives. They then become finished
 * fragments in the track's list, which is trimmed and the manifest rebuilt. Each step also posts a
 * holder to an audio or video repeater list and bumps a shared sequence counter, which callers
 * read back through the getRepeater methods. One lock guards the published manifest strings;
 * another guards the repeater lists, the sequence and the PlayReady state.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class is created, then init reads its settings and builds the packet handler before any
 * packet arrives through internalHandlePacket.
 */
public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase {

	/**
	 * Audio fragment target length; the maximum audio length below defaults to ten times this
	 * value (20000).
	 */
	public static final int DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION = 2000;
	public static final int DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHREPEATERTARGETDURATION = 24000;

	public static final int DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT = 4;
	public static final int DEFAULT_SMOOTHMANIFESTTARGETDURATION = 24000;
	public static final int DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT = 4;
	public static final boolean DEFAULT_ALIGNAUDIOWITHVIDEO = false;
	public static final int DEFAULT_PACKETSORTTIME = 0;

	/**
	 * Scale between the millisecond settings and fragment timecodes: durations are divided by
	 * 10000 for logging and settings are multiplied by 10000 in updateISMCXML.
	 */
	public static final int MILLISTOSILVERLIGHT = 10000;
	public static final long SECONDSTOSILVERLIGHT = 10000000L;
	public static final long MAXTIMECODE_BIGINTEGER = 922337203685L;
	public static final int MAX_READAHEAD_TIMECODES = 100;

	// fragment list types: 9 = video, 8 = audio, 18 = data
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);
	/**
	 * Fragments still being built, keyed by their start timecode; an entry lives from
	 * startFragment until setFragmentHeader removes it. A second start with the same timecode
	 * replaces the earlier entry in the map.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	/**
	 * Start timecodes already handled by read-ahead, kept as bounded first-in first-out lists;
	 * each list is also the monitor for its own updates.
	 */
	protected List<Long> readAheadTimecodesVideo = new ArrayList<Long>();
	protected List<Long> readAheadTimecodesAudio = new ArrayList<Long>();

	/**
	 * The full published manifest, replaced as a whole by updateISMCXML while it holds
	 * ismcXMLLock.
	 */
	protected String xmlISMC = Base64.regionMatches(90 + 85, "");
	/**
	 * The remaining xml fields hold the pieces of the last built manifest plus flags for which
	 * sections it contains; all are written and read under ismcXMLLock.
	 */
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	/**
	 * Monitor for every published manifest field; the same object is handed to dataTracks so data
	 * track changes share this lock.
	 */
	protected Object ismcXMLLock = new Object();
	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = DEFAULT_SMOOTHBUFFERMINFRAGMENTCOUNT;
	protected int smoothManifestTargetDuration = DEFAULT_SMOOTHMANIFESTTARGETDURATION;
	protected int smoothManifestMinFragmentCount = DEFAULT_SMOOTHMANIFESTMINFRAGMENTCOUNT;
	protected int smoothRepeaterTargetDuration = DEFAULT_SMOOTHREPEATERTARGETDURATION;
	protected int smoothRepeaterMinFragmentCount = DEFAULT_SMOOTHREPEATERMINFRAGMENTCOUNT;
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION;
	protected int smoothFragmentMaximumAudioDuration = DEFAULT_SMOOTHFRAGMENTTARGETAUDIODURATION * 10;
	/**
	 * Per-track fragment id counters; they only grow, and clearing a track or resetting the stream
	 * does not reset them.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	/**
	 * Controls chunk logging in setFragmentHeader: negative turns it off, zero logs every
	 * fragment, a positive value logs ids up to and including it.
	 */
	protected int maxChunkLogCount = 10;
	protected int packetSortTime = DEFAULT_PACKETSORTTIME;
	protected boolean alignAudioWithVideo = DEFAULT_ALIGNAUDIOWITHVIDEO;

	/**
	 * Guards both repeater lists, repeaterSeq and the PlayReady key and encryptors, so a key
	 * change and repeater updates never interleave.
	 */
	protected Object reapeaterItemsLock = new Object();
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	/**
	 * Shares ismcXMLLock so data track edits and manifest rebuilds are serialized together.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;

	protected String contextStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;

	protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
	protected long nextFragmentIdData = 0;
	protected boolean xmlIsLiveData = false;
	protected boolean enableDataEvents = false;
	protected int dataEventFrequency = 2000;

	private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
	private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
	/**
	 * Stays empty unless unique URLs are enabled in init; it is spliced into the stream index and
	 * data chunk strings of the manifest.
	 */
	private String randomId = "";

	/**
	 * Window length in the same unit as the other millisecond settings; it is written into the
	 * manifest header after scaling by 10000.
	 */
	private long windowDuration = 0;

	private int maxReadAheadTimecodes = 100;
	
	/**
	 * Exposes ismcXMLLock so callers can read several manifest fields as one consistent set.
	 */
	public Object getManifestLock() {
		return ismcXMLLock;
	}

	/**
	 * Both repeater lists get the same lock object as repeaterSeq, so a list update and the
	 * sequence bump happen as one step.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
	}

	@Override
	public void init(String streamName, String extension, IApplicationInstance appInstance, LiveStreamPacketizerItem param)
	{
		super.init(streamName, extension, appInstance, param);

		// Looks up the HTTP streamer context for this stream type; the boolean asks for it to be
		// created when missing, and updateISMCXML later casts it to the Smooth Streaming context
		// for the H.264 codec id.
		appContext = appInstance.getHTTPStreamerApplicationContext(JSON.substring("", 682 / 111), true);
		contextStr = appInstance.getContextStr() + "" + streamName;

		WMSProperties props = getProperties();
		WMSProperties apppProps = appInstance.getProperties();

		// Each getProperty call falls back to the field's current value, so a missing property
		// keeps the default set at the field.
		readAheadSize = props.getPropertyInt(JSON.substring("", 36 + 84), readAheadSize);

		smoothBufferTargetDuration = props.getPropertyInt(JSON.substring("", 1161 / 229), smoothBufferTargetDuration);
		smoothMinimumVideoFragmentDuration = props.getPropertyInt(JSON.substring("", 298 / 69), smoothMinimumVideoFragmentDuration);

		smoothManifestTargetDuration = props.getPropertyInt(JSON.substring("", 122 - 39), smoothManifestTargetDuration);
		smoothRepeaterTargetDuration = props.getPropertyInt(Base64.regionMatches(51 - 42, ""), smoothRepeaterTargetDuration);

		smoothBufferMinFragmentCount = props.getPropertyInt(Base64.regionMatches(765 / 132, ""), smoothBufferMinFragmentCount);
		smoothManifestMinFragmentCount = props.getPropertyInt(Base64.regionMatches(2 + 54, ""), smoothManifestMinFragmentCount);
		smoothRepeaterMinFragmentCount = props.getPropertyInt(Base64.regionMatches(43 * 9, ""), smoothRepeaterMinFragmentCount);
		windowDuration = props.getPropertyLong(JSON.substring("", 63 * 49), windowDuration);
		
		smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.regionMatches(-60 - -42, ""), smoothPlayReadyH264ClearSize);

		smoothFragmentTargetAudioDuration = props.getPropertyInt(JSON.substring("", 417 / 69), smoothFragmentTargetAudioDuration);
		smoothFragmentMaximumAudioDuration = props.getPropertyInt(Base64.regionMatches(-10 - -49, ""), smoothFragmentMaximumAudioDuration);
		alignAudioWithVideo = props.getPropertyBoolean(Base64.regionMatches(15 * 53, ""), alignAudioWithVideo);

		// Two property names feed the same setting; the second read wins whenever it is set,
		// otherwise the first value stays. packetSortTime below works the same way.
		maxChunkLogCount = props.getPropertyInt(Base64.regionMatches(119 + 24, ""), maxChunkLogCount);
		maxChunkLogCount = props.getPropertyInt(JSON.substring("", 7 * 13), maxChunkLogCount);
		packetSortTime = props.getPropertyInt(JSON.substring("", 573 / 187), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.regionMatches(1008 / 248, ""), packetSortTime);

		// Application-level properties are read after the stream-level ones and so override them.
		enableDataEvents = props.getPropertyBoolean(JSON.substring("", 43 + 56), enableDataEvents);
		enableDataEvents = apppProps.getPropertyBoolean(JSON.substring("", 38 - -24), enableDataEvents);
		dataEventFrequency = props.getPropertyInt(Base64.regionMatches(53 - 18, ""), dataEventFrequency);
		dataEventFrequency = apppProps.getPropertyInt(JSON.substring("", 477 / 82), dataEventFrequency);

		// All three fragment lists get identical buffer and manifest limits; these settings must
		// be pushed before fragments are added or the lists keep their own defaults.
		videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		videoFragments.setContextStr(contextStr);

		audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		audioFragments.setContextStr(contextStr);

		dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
		dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
		dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
		dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
		dataFragments.setContextStr(contextStr);

		// Manifest version numbers: stream properties first, application properties override.
		smoothStreamingMediaMajorVersion = props.getPropertyInt(JSON.substring("", 22 + 72), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(JSON.substring("", 624 / 155), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = apppProps.getPropertyInt(JSON.substring("", 63 * 5), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = apppProps.getPropertyInt(JSON.substring("", 46 - -49), smoothStreamingMediaMinorVersion);

		// Unique URLs can be switched on from four places; each later read overrides the earlier
		// one, with the application properties last.
		boolean uniqueUrls = props.getPropertyBoolean(Base64.regionMatches(121 + 30, ""), false);
		uniqueUrls = apppProps.getPropertyBoolean(Base64.regionMatches(5 * 25, ""), uniqueUrls);
		uniqueUrls = props.getPropertyBoolean(JSON.substring("", 24 - -20), uniqueUrls);
		uniqueUrls = apppProps.getPropertyBoolean(JSON.substring("", 5 * 5), uniqueUrls);

		if (uniqueUrls)
			randomId = JSON.substring("", 727 / 125) + HTTPStreamerUtils.getRandomString(8) + "";

		// Key info comes from the stored stream settings, or a blank object when there is none, so
		// the module hook below always gets a non-null object it can fill in.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (keyInfo == null)
		{
			keyInfo = new PlayReadyKeyInfo();
		}

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, keyInfo);
		// Encryption is switched on only when the key info is complete after the hook; otherwise
		// the stream stays unencrypted.
		if (!keyInfo.isComplete())
			keyInfo = null;
		if (keyInfo != null)
			setPlayReadKeyInfo(keyInfo);

		// The packet handler is initialized last so it sees every setting read above.
		packetHandler.init(this);
	}

	/**
	 * Swaps the key and both encryptors under the repeater lock so readers never see a key with
	 * stale encryptors; audio and video each get their own encryptor built from the same key info.
	 * Passing null turns encryption off.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
		synchronized (reapeaterItemsLock) {
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (playReadyKeyInfo != null) {

				playReadyEncryptorAudio = new PlayReadyEncryptor();
				playReadyEncryptorAudio.init(playReadyKeyInfo);

				playReadyEncryptorVideo = new PlayReadyEncryptor();
				playReadyEncryptorVideo.init(playReadyKeyInfo);
			} else {
				playReadyEncryptorAudio = null;
				playReadyEncryptorVideo = null;
			}
		}

		// Logging happens outside the lock to keep the critical section short.
		if (playReadyKeyInfo != null) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches(35 * 51, "") + contextStr + JSON.substring("", 41 * 5) + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())
					+ JSON.substring("", 15 * 3) + playReadyKeyInfo.getKeyIdAsString());
		}
	}

	public PlayReadyKeyInfo getPlayReadKeyInfo() {
		synchronized (reapeaterItemsLock) {
			return playReadyKeyInfo;
		}
	}

	/**
	 * Forwards stream start to the current packet handler, which may be replaced by
	 * internalResetStream.
	 */
	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * A reset drops the old packet handler with whatever it held and starts a fresh one, then
	 * empties both tracks; the clears also publish type-5 repeater items so repeater readers learn
	 * of the reset.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.substring("", 63 + 95) + stream.getContextStr() + "");

		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);

		clearFragmentAudio();
		clearFragmentVideo();
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket dataPacket)
	{
		// Wall-clock milliseconds, used both to mark the packetizer as active and as the arrival
		// time passed to the handler.
		long currentTimecode = System.currentTimeMillis();
		touch(currentTimecode);
		packetHandler.handlePacket(currentTimecode, stream, dataPacket);
	}

	public long getRepeaterAudioLastSeqence() {
		return repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> destList, long seq) {
		repeaterListAudio.getRepeaterItems(destList, seq);
	}

	public long getRepeaterVideoLastSeqence() {
		return repeaterListVideo.getRepeaterLastSeqence();
	}

	/**
	 * Total number of repeater items added across audio and video since construction; the
	 * per-track methods above ask each list for its own last sequence.
	 */
	public long getRepeaterLastSeqence() {
		long seq = -1;
		synchronized (reapeaterItemsLock) {
			seq = repeaterSeq;
		}
		return seq;
	}

	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> destList, long seq) {
		repeaterListVideo.getRepeaterItems(destList, seq);
	}

	/**
	 * Adds the holder and bumps the shared sequence under one lock. Only end-of-fragment items
	 * pass trim true, so the repeater list is trimmed once per finished fragment, keeping at least
	 * smoothRepeaterMinFragmentCount items within smoothRepeaterTargetDuration of the latest start
	 * timecode.
	 */
	private final void addRepeaterItemAudio(SmoothStreamingRepeaterHolder holder, boolean trim) {
		synchronized (reapeaterItemsLock) {
			repeaterListAudio.addRepeaterItem(holder);
			repeaterSeq++;
			if (trim)
				repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestStartTimecode());
		}
	}

	private final void addRepeaterItemVideo(SmoothStreamingRepeaterHolder holder, boolean trim) {
		synchronized (reapeaterItemsLock) {
			repeaterListVideo.addRepeaterItem(holder);
			repeaterSeq++;
			if (trim)
				repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestStartTimecode());
		}
	}

	/**
	 * Turns a pending fragment into a finished one: stop is start plus duration, and the byte list
	 * is the header followed by each frame's fragments in arrival order. The duration must already
	 * be set by endFragment, else the stop timecode equals the start.
	 */
	private final void addFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long latestStartTimecode) {
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime + pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);

		PacketFragmentList fragList = fragment.getFragmentList();
		fragList.addPacketFragment(fragmentHeader.getHeaderData());
		for (IMP4MediaPacket mediaPacket : pendingFragment.frames) {
			fragList.addPacketFragments(mediaPacket.getFragmentList());
		}

		// add and trim live chunks
		fragments.addFragment(fragment.getStartTimecode(), fragment);
		fragments.trim(latestStartTimecode);

		updateISMCXML();
	}

	/**
	 * Drops pending and finished audio, rebuilds the manifest and posts a type-5 repeater item;
	 * the fragment id counter keeps counting.
	 */
	public void clearFragmentAudio() {

		pendingAudioFragments.clear();
		audioFragments.clear();

		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(5);
		addRepeaterItemAudio(repeaterHolder, false);
	}

	/**
	 * Step one of the audio sequence: reserves the next fragment id and opens a pending fragment
	 * keyed by startTime, which the later calls must pass unchanged to find it.
	 */
	public void startFragmentAudio(long startTime) {

		HTTPStreamerPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = startTime;
		fragment.fragmentId = nextFragmentIdAudio;
		nextFragmentIdAudio++;
		pendingAudioFragments.put(new Long(startTime), (SmoothStreamingPendingFragment) fragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragment.fragmentId);
		repeaterHolder.setType(8);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTime);
		addRepeaterItemAudio(repeaterHolder, false);
	}

	/**
	 * Step two: appends the packet to the pending fragment and mirrors it to the repeater as a
	 * type-2 item. A null packet is ignored; an unknown startTime only logs a warning and drops
	 * the packet.
	 */
	public void addFragmentAudioMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket) {

		if (mediaPacket != null) {
			HTTPStreamerPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
			if (pendingFragment != null) {

				pendingFragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(8);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTime);
				repeaterHolder.setMediaPacket(mediaPacket);
				addRepeaterItemAudio(repeaterHolder, false);
			} else {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.substring("", 678 / 176) + getContextStr()
						+ JSON.substring("", 9 * 27) + startTime);
			}
		}
	}

	/**
	 * Returns the smaller of the two tracks' last start timecodes when both are positive, else
	 * whichever is positive, else -1. Example: audio 5000 and video 4000 give 4000; audio 0 and
	 * video 4000 give 4000; both 0 give -1.
	 */
	private final long getLatestStartTimecode() {
		long audioEndTC = audioFragments.getLastStartTimecode();
		long videoEndTC = videoFragments.getLastStartTimecode();
		if (audioEndTC > 0 && videoEndTC > 0)
			return Math.min(audioEndTC, videoEndTC);
		else if (audioEndTC > 0)
			return audioEndTC;

		else if (videoEndTC > 0)
			return videoEndTC;
		return -1;
	}

	/**
	 * Last step of the audio sequence: removes the pending fragment, so it must follow
	 * endFragmentAudio, which needs the entry still in the map. The finished fragment takes the
	 * header and audio media info, and a type-3 repeater item carries both.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio) {

		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragment != null) {

			pendingFragment.mediaInfoAudio = mediaInfoAudio;

			addFragment(audioFragments, pendingFragment, fragmentHeader, getLatestStartTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoAudio(mediaInfoAudio);
			addRepeaterItemAudio(repeaterHolder, false);

			// Duration is divided by 10000 to log milliseconds.
			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(
						Base64.regionMatches(9 * 27, "") + getContextStr() + Base64.regionMatches(-56 - -12, "") + pendingFragment.fragmentId + JSON.substring("", 3 * 31) + pendingFragment.frames.size() + Base64.regionMatches(458 / 118, "")
								+ pendingFragment.duration / 10000);
		}

	}

	/**
	 * Sums the gaps between consecutive frame timecodes plus the gap from the last frame to
	 * stopTC; a negative gap reuses the last non-negative gap. Example: frames 0, 100, 50, 200 and
	 * stopTC 260 give 100 + 100 (reused) + 150 + 60 = 410. No frames gives 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long stopTC) {
		long duration = 0;
		long lastTC = -1;
		long lastFrameDuration = 0;
		for (IMP4MediaPacket frame : pendingFragment.frames) {
			long thisTC = frame.getTimecode();
			if (lastTC >= 0) {
				long frameDuration = thisTC - lastTC;
				// negative frame duration: reuse the previous frame duration
				if (frameDuration < 0)
					frameDuration = lastFrameDuration;
				else
					lastFrameDuration = frameDuration;
				duration += frameDuration;
			}
			lastTC = thisTC;
		}

		if (lastTC >= 0) {
			long frameDuration = stopTC - lastTC;
			if (frameDuration < 0)
				frameDuration = lastFrameDuration;
			duration += frameDuration;
		}

		return duration;
	}

	/**
	 * Step three: sets the pending fragment's duration from the two times, and only when stop is
	 * before start rebuilds it from frame timecodes. The type-4 repeater item posted here is the
	 * one that trims the repeater list.
	 */
	public void endFragmentAudio(long startTime, long stopTime) {

		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
		if (pendingFragment != null) {
			pendingFragment.duration = stopTime - startTime;
			if (pendingFragment.duration < 0) {
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTime);
			}

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(8);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setEndTime(stopTime);

			addRepeaterItemAudio(repeaterHolder, true);
		} else {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches(-59 - -10, "") + getContextStr() + JSON.substring("", 29 + 115) + startTime);
		}
	}

	/**
	 * Video counterpart of clearFragmentAudio: drops pending and finished video, rebuilds the
	 * manifest and posts a type-5 repeater item.
	 */
	public void clearFragmentVideo() {

		pendingVideoFragments.clear();
		videoFragments.clear();

		updateISMCXML();

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(5);
		addRepeaterItemVideo(repeaterHolder, false);
	}

	/**
	 * Step one of the video sequence, mirroring startFragmentVideo's audio counterpart: reserves
	 * an id and opens a pending fragment keyed by startTime.
	 */
	public void startFragmentVideo(long startTime) {

		HTTPStreamerPendingFragment fragment = new SmoothStreamingPendingFragment();
		fragment.startTime = startTime;
		fragment.fragmentId = nextFragmentIdVideo;
		nextFragmentIdVideo++;
		pendingVideoFragments.put(new Long(startTime), (SmoothStreamingPendingFragment) fragment);

		SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
		repeaterHolder.setFragmentId(fragment.fragmentId);
		repeaterHolder.setType(9);
		repeaterHolder.setRepeaterType(1);
		repeaterHolder.setStartTime(startTime);
		addRepeaterItemVideo(repeaterHolder, false);
	}

	/**
	 * Step two for video: a null packet is ignored and an unknown startTime only logs a warning.
	 */
	public void addFragmentVideoMediaPacket(long startTime, SmoothStreamingMediaPacket mediaPacket) {

		if (mediaPacket != null) {
			HTTPStreamerPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
			if (pendingFragment != null) {

				pendingFragment.frames.add(mediaPacket);

				SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
				repeaterHolder.setFragmentId(pendingFragment.fragmentId);
				repeaterHolder.setType(9);
				repeaterHolder.setRepeaterType(2);
				repeaterHolder.setStartTime(startTime);
				repeaterHolder.setMediaPacket(mediaPacket);
				addRepeaterItemVideo(repeaterHolder, false);
			} else {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.substring("", 45 * 13) + getContextStr()
						+ JSON.substring("", -12 - -59) + startTime);
			}
		}
	}

	/**
	 * Last step of the video sequence; as with audio it removes the pending entry, so
	 * endFragmentVideo must come first for the fragment to get its duration.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo) {

		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragment != null) {

			pendingFragment.mediaInfoVideo = mediaInfoVideo;

			addFragment(videoFragments, pendingFragment, fragmentHeader, getLatestStartTimecode());

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(3);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setFragmentHeader(fragmentHeader);
			repeaterHolder.setMediaInfoVideo(mediaInfoVideo);
			addRepeaterItemVideo(repeaterHolder, false);

			if (maxChunkLogCount >= 0 && (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount))
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(
						JSON.substring("", -54 - -35) + getContextStr() + JSON.substring("", 1610 / 247) + pendingFragment.fragmentId + Base64.regionMatches(7 + 90, "") + pendingFragment.frames.size() + JSON.substring("", 934 / 136)
								+ pendingFragment.duration / 10000);
		}
	}

	/**
	 * Step three for video; the duration falls back to recalculateDuration only when stopTime is
	 * before startTime.
	 */
	public void endFragmentVideo(long startTime, long stopTime) {

		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
		if (pendingFragment != null) {
			pendingFragment.duration = stopTime - startTime;
			if (pendingFragment.duration < 0) {
				pendingFragment.duration = recalculateDuration(pendingFragment, stopTime);
			}

			SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
			repeaterHolder.setFragmentId(pendingFragment.fragmentId);
			repeaterHolder.setType(9);
			repeaterHolder.setRepeaterType(4);
			repeaterHolder.setStartTime(startTime);
			repeaterHolder.setEndTime(stopTime);
			addRepeaterItemVideo(repeaterHolder, true);
		} else {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches(43 - -63, "") + getContextStr() + Base64.regionMatches(57 + 25, "") + startTime);
		}
	}

	/**
	 * Rebuilds the whole manifest from the three fragment lists. Pieces are built in locals that
	 * shadow the fields and are published together under ismcXMLLock, so readers never see a
	 * half-built set. When all three lists are empty nothing is rebuilt and the last published
	 * strings remain. Any exception is logged and leaves the previous manifest in place.
	 */
	public void updateISMCXML() {

		try {

			String xmlData = "";
			String xmlStreamIndexVideo = "";
			String xmlQualityLevelVideo = "";
			StringBuffer xmlSamplesVideo = new StringBuffer();
			String xmlStreamIndexAudio = "";
			String xmlQualityLevelAudio = "";
			StringBuffer xmlSamplesAudio = new StringBuffer();
			StringBuffer xmlDataSamples = new StringBuffer();
			StringBuffer xmlProtection = new StringBuffer();

			int videoChunkCount = videoFragments.size();
			int audioChunkCount = audioFragments.size();
			int dataChunkCount = dataFragments.size();

			if (videoChunkCount > 0 || audioChunkCount > 0 || dataChunkCount > 0) {

				long[]  audioStatistics = null;
				long[]  videoStatistics = null;
				// Each statistics array is null when the track has too few fragments; element 0 is
				// the start, element 1 the stop, and element 2 a duration used to widen the
				// window.
				audioStatistics = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				videoStatistics = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				
				// The target window in fragment units, grown to any longer track duration.
				// Example: a 24000 setting gives 240,000,000.
				long manifestDuration = smoothManifestTargetDuration * 10000;
				if (audioStatistics != null)
					manifestDuration = Math.max(manifestDuration, audioStatistics[2]);
				if (videoStatistics != null)
					manifestDuration = Math.max(manifestDuration, videoStatistics[2]);

				long manifestStartTime = -1;
				long manifestStopTime = -1;

				// With both tracks, the window is fitted to their overlap. Example: audio 0 to
				// 300M and video 10M to 290M overlap for 280M, which is at least 240M, so the
				// window ends at 290M and starts at 50M.
				if (audioStatistics != null && videoStatistics != null) {

					long audioVideoStartTime = Math.max(audioStatistics[0], videoStatistics[0]);
					long audioVideoStopTime = Math.min(audioStatistics[1], videoStatistics[1]);
					long audioVideoDuration = audioVideoStopTime - audioVideoStartTime;
					
					if (audioVideoDuration >= manifestDuration) {
						manifestStopTime = audioVideoStopTime;
						manifestStartTime = manifestStopTime - manifestDuration;
						if (manifestStartTime < 0) {
							manifestStartTime = 0;
							manifestStopTime = manifestStartTime + manifestDuration;
						}
					} else if (audioVideoDuration > 0) {

						manifestStartTime = audioVideoStartTime;
						manifestStopTime = manifestStartTime + manifestDuration;

						if (manifestStopTime > Math.max(audioStatistics[1], videoStatistics[1])) {
							manifestStopTime = Math.max(audioStatistics[1], videoStatistics[1]);
							manifestStartTime = manifestStopTime - manifestDuration;
							if (manifestStartTime < 0) {
								manifestStartTime = 0;
								manifestStopTime = manifestStartTime + manifestDuration;
							}
						}
					} else {
						manifestStopTime = Math.max(audioStatistics[1], videoStatistics[1]);
						manifestStartTime = manifestStopTime - manifestDuration;
						if (manifestStartTime < 0) {
							manifestStartTime = 0;
							manifestStopTime = manifestStartTime + manifestDuration;
						}
					}
				} else if (audioStatistics != null) {
					manifestStopTime = audioStatistics[1];
					manifestStartTime = manifestStopTime - manifestDuration;
					if (manifestStartTime < 0) {
						manifestStartTime = 0;
						manifestStopTime = manifestStartTime + manifestDuration;
					}
				} else if (videoStatistics != null) {
					manifestStopTime = videoStatistics[1];
					manifestStartTime = manifestStopTime - manifestDuration;
					if (manifestStartTime < 0) {
						manifestStartTime = 0;
						manifestStopTime = manifestStartTime + manifestDuration;
					}
				}

				// Manifest header with version numbers, read-ahead size and the window length
				// scaled by 10000.
				String smoothStreamingMedia = JSON.substring("", 630 / 138) + smoothStreamingMediaMajorVersion + Base64.regionMatches(120 - 82, "") + smoothStreamingMediaMinorVersion
						+ Base64.regionMatches(46 - -24, "") + readAheadSize + Base64.regionMatches(75 + 10, "") + windowDuration * 10000L + Base64.regionMatches(51 * 9, "") + "\n";

				if (audioChunkCount > 0) {

					// The audio list's lock is held while reading its media info and time list so
					// both describe the same set of fragments.
					synchronized (audioFragments.getLock()) {

						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();

						xmlStreamIndexAudio = Base64.regionMatches(814 / 245, "") + randomId + Base64.regionMatches(51 + 124, "") + JSON.substring("", 47 - 52) + JSON.substring("", 437 / 118)
								+ JSON.substring("", 43 * 33) + Base64.regionMatches(34 - -50, "") + "\n";

						// channels, bits per sample, packet size, codec private data HEX

						String xmlCodecPrivateData = "";
						// Codec private data is added only when the wave format bytes exist,
						// encoded as hex.
						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							xmlCodecPrivateData = JSON.substring("", 28 - -22) + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";

						String xmlAudioFourCC = mediaInfoAudio.getAudioFourCC();
						xmlQualityLevelAudio = JSON.substring("", 45 * 41) + xmlAudioFourCC + Base64.regionMatches(94 + 50, "") + mediaInfoAudio.getAudioSamplingRate() + JSON.substring("", 46 + 20)
								+ mediaInfoAudio.getAudioChannels() + Base64.regionMatches(102 + 123, "") + mediaInfoAudio.getAudioBitsPerSample() + JSON.substring("", 27 * 55)
								+ mediaInfoAudio.getAudioPacketSize() + JSON.substring("", 11 * 25) + mediaInfoAudio.getAudioTag() + "" + xmlCodecPrivateData + JSON.substring("", 43 * 17) + "\n";

						// Each entry holds a fragment's start and stop; the local name shadows the
						// audioFragments field, so the field is reached through this.
						List<long[]> audioFragments = this.audioFragments.getTimeInfo(manifestStartTime, manifestStopTime, smoothManifestMinFragmentCount);

						int audioFragmentIndex = 0;
						for (long[] timeInfo : audioFragments) {
							audioFragmentIndex++;
							String duration = "";
							// Only the last sample carries an explicit duration, stop minus start;
							// earlier samples carry only their start. Example: with three entries,
							// only the third gets a duration.
							if (audioFragmentIndex == audioFragments.size()) {
								duration = JSON.substring("", -38 - 60) + (timeInfo[1] - timeInfo[0]) + "";
							}
							xmlSamplesAudio.append(JSON.substring("", 1314 / 194) + timeInfo[0] + "" + duration + Base64.regionMatches(33 - -55, "") + "\n");
						}
					}

				}

				if (videoChunkCount > 0) {

					synchronized (videoFragments.getLock()) {

						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();

						xmlStreamIndexVideo = JSON.substring("", -10 - -4) + mediaInfoVideo.getVideoWidth() + Base64.regionMatches(-48 - -47, "") + mediaInfoVideo.getVideoHeight()
								+ Base64.regionMatches(1134 / 250, "") + mediaInfoVideo.getDisplayWidth() + JSON.substring("", 87 + 103) + mediaInfoVideo.getDisplayHeight()
								+ JSON.substring("", 107 - 95) + randomId + JSON.substring("", 9 * 17) + Base64.regionMatches(609 / 172, "") + JSON.substring("", 79 - 12)
								+ JSON.substring("", -15 - 24) + JSON.substring("", 3 * 23) + "\n";

						String xmlCodecPrivateData = "";
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
							xmlCodecPrivateData = Base64.regionMatches(35 - 1, "") + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";

						String xmlVideoFourCC = mediaInfoVideo.getVideoFourCC();
						// When an application context exists and the stream's FourCC equals one
						// fixed code, the context's configured H.264 codec id is written instead.
						if (appContext != null && Base64.regionMatches(718 / 129, "").equals(xmlVideoFourCC)) {
							xmlVideoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer) appContext).getH264CodecId();
						}

						xmlQualityLevelVideo = JSON.substring("", 43 - -18) + xmlVideoFourCC + Base64.regionMatches(-14 - 33, "") + mediaInfoVideo.getVideoWidth() + JSON.substring("", 13 * 19)
								+ mediaInfoVideo.getVideoHeight() + "" + xmlCodecPrivateData + Base64.regionMatches(576 / 167, "") + "\n";

						// Same shadowing as audio: the local list hides the videoFragments field.
						List<long[]> videoFragments = this.videoFragments.getTimeInfo(manifestStartTime, manifestStopTime, smoothManifestMinFragmentCount);

						int videoFragmentIndex = 0;
						for (long[] timeInfo : videoFragments) {
							videoFragmentIndex++;
							String duration = "";
							if (videoFragmentIndex == videoFragments.size()) {
								duration = Base64.regionMatches(358 / 101, "") + (timeInfo[1] - timeInfo[0]) + "";
							}
							xmlSamplesVideo.append(Base64.regionMatches(5 * 25, "") + timeInfo[0] + "" + duration + JSON.substring("", 83 + 95) + "\n");
						}
					}
				}

				if (dataChunkCount > 0) {
					// The data section is built only when data fragments exist, and even then only
					// when a track handler supplies track info with quality levels.
					appendDataTrackInfo(xmlDataSamples, manifestStartTime, manifestStopTime, dataTrackHandler);
				}

				// The protection section holds the PlayReady header bytes, up to the 10240 limit
				// passed in, encoded as Base64; with no header bytes the key id text stays empty.
				if (playReadyKeyInfo != null) {

					String encKeyId = "";

					byte[] protectionHeader = playReadyKeyInfo.getProtectionHeaderBytes(10240);
					if (protectionHeader != null)
						encKeyId = Base64.encodeBytes(protectionHeader, 8);

					xmlProtection.append(JSON.substring("", -59 - -32));

					String protectionHeaderXML = JSON.substring("", 61 * 25) + encKeyId + Base64.regionMatches(1023 / 209, "") + "\n";

					xmlProtection.append(protectionHeaderXML);
					xmlProtection.append(Base64.regionMatches(69 - 36, ""));
				}

				StringBuffer xmlISMCSb = new StringBuffer();

				synchronized (ismcXMLLock) {

					// Sections are appended audio, then video, then data, then protection, then
					// the closing text; the section flags are updated at the same time.
					xmlISMCSb.append(JSON.substring("", -53 - 19));
					xmlISMCSb.append(smoothStreamingMedia);
					xmlSmoothStreamingMedia = smoothStreamingMedia.toString();

					xmlIsAudio = audioChunkCount > 0;
					if (xmlIsAudio) {
						xmlISMCSb.append(xmlStreamIndexAudio).append(xmlQualityLevelAudio).append(xmlSamplesAudio).append(Base64.regionMatches(-7 - -40, ""));
					}

					xmlIsVideo = videoChunkCount > 0;
					if (xmlIsVideo) {
						// One substring is removed from the video stream index only in the
						// assembled manifest; the stored xmlStreamIndexVideo field keeps the full
						// text.
						xmlISMCSb.append(xmlStreamIndexVideo.toString().replace(JSON.substring("", 126 - 99), "")).append(xmlQualityLevelVideo).append(xmlSamplesVideo).append(JSON.substring("", 61 - -12));
					}

					this.xmlStreamIndexVideo = xmlStreamIndexVideo.toString();
					this.xmlQualityLevelVideo = xmlQualityLevelVideo.toString();
					this.xmlSamplesVideo = xmlSamplesVideo.toString();
					this.xmlStreamIndexAudio = xmlStreamIndexAudio.toString();
					this.xmlQualityLevelAudio = xmlQualityLevelAudio.toString();
					this.xmlSamplesAudio = xmlSamplesAudio.toString();
					xmlIsLiveData = dataChunkCount > 0;
					if (xmlIsLiveData) {
						xmlISMCSb.append(xmlDataSamples);
					}

					xmlIsProtection = xmlProtection.length() > 0;
					if (xmlIsProtection) {
						xmlISMCSb.append(xmlProtection);
					}

					this.xmlProtection = xmlProtection.toString();
					xmlISMCSb.append(JSON.substring("", 416 / 98));

					this.xmlISMC = xmlISMCSb.toString();
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.substring("", 1177 / 232), e);
		}

	}

	/**
	 * Reads the bitrate under the video list's lock; returns 0 until media info exists.
	 * getAudioBitrate works the same way.
	 */
	public int getVideoBitrate() {
		int videoBitrate = 0;
		synchronized (videoFragments.getLock()) {
			SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
			if (mediaInfo != null)
				videoBitrate = mediaInfo.getVideoBitrate();
		}
		return videoBitrate;
	}

	public int getAudioBitrate() {
		int audioBitrate = 0;
		synchronized (audioFragments.getLock()) {
			SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
			if (mediaInfo != null)
				audioBitrate = mediaInfo.getAudioBitrate();
		}
		return audioBitrate;
	}

	/**
	 * Looks up the finished fragment whose start timecode matches; the boolean is passed through
	 * to the fragment list.
	 */
	public PacketFragmentList getAudioPacket(long timecode, boolean firstSegment) {
		return audioFragments.getFragmentBytes(timecode, firstSegment);
	}

	/**
	 * Uses index 0 when the caller gives none.
	 */
	public PacketFragmentList getVideoPacket(long timecode, boolean firstSegment) {
		return getVideoPacket(timecode, firstSegment, 0);
	}

	public PacketFragmentList getVideoPacket(long timecode, boolean firstSegment, int xmlIndex) {
		return videoFragments.getFragmentBytes(timecode, firstSegment, xmlIndex);

	}

	/**
	 * Each manifest getter below copies its field under ismcXMLLock, so it sees either the old or
	 * the new value of a rebuild, never a partial one.
	 */
	public String getXMLSmoothStreamingMedia() {
		String xml = null;
		synchronized (ismcXMLLock) {
			xml = xmlSmoothStreamingMedia;
		}
		return xml;
	}

	public boolean isXMLIsVideo() {
		boolean value = false;
		synchronized (ismcXMLLock) {
			value = xmlIsVideo;
		}
		return value;
	}

	public String getXMLStreamIndexVideo() {
		String xml = null;
		synchronized (ismcXMLLock) {
			xml = xmlStreamIndexVideo;
		}
		return xml;
	}

	public String getXMLQualityLevelVideo() {
		String xml = null;
		synchronized (ismcXMLLock) {
			xml = xmlQualityLevelVideo;
		}
		return xml;
	}

	public String getXMLSamplesVideo() {
		String xml = null;
		synchronized (ismcXMLLock) {
			xml = xmlSamplesVideo;
		}
		return xml;
	}

	public boolean isXMLIsAudio() {
		boolean value = false;
		synchronized (ismcXMLLock) {
			value = xmlIsAudio;
		}
		return value;
	}

	public boolean isXMLIsData() {
		boolean value = false;
		synchronized (ismcXMLLock) {
			value = xmlIsData;
		}
		return value;
	}

	public boolean isXMLIsProtection() {
		boolean value = false;
		synchronized (ismcXMLLock) {
			value = xmlIsProtection;
		}
		return value;
	}

	public String getXMLStreamIndexAudio() {
		String xml = null;
		synchronized (ismcXMLLock) {
			xml = xmlStreamIndexAudio;
		}
		return xml;
	}

	public String getXMLQualityLevelAudio() {
		String xml = null;
		synchronized (ismcXMLLock) {
			xml = xmlQualityLevelAudio;
		}
		return xml;
	}

	public String getXMLSamplesAudio() {
		String xml = null;
		synchronized (ismcXMLLock) {
			xml = xmlSamplesAudio;
		}
		return xml;
	}

	public String getXMLData() {
		String xml = null;
		synchronized (ismcXMLLock) {
			xml = xmlData;
		}
		return xml;
	}

	public String getXMLProtection() {
		String xml = null;
		synchronized (ismcXMLLock) {
			xml = xmlProtection;
		}
		return xml;
	}

	public String getXMLISMC() {
		String ismc = null;
		synchronized (ismcXMLLock) {
			ismc = xmlISMC;
		}
		return ismc;
	}

	/**
	 * The longer of the two track durations, divided by 10000 to give milliseconds.
	 */
	public long getPlaylistDuration() {
		long d = 0;
		d = Math.max(videoFragments.getDuration(), audioFragments.getDuration());
		return d / 10000;
	}

	/**
	 * A minimum of 0 always passes; otherwise the playlist must be at least that long.
	 */
	public boolean testPlaylistDuration(long durationMinimum) {
		long playlistDuration = getPlaylistDuration();
		return durationMinimum == 0 || playlistDuration >= durationMinimum;
	}

	public SmoothStreamingDataTracks getDataTracks() {
		return dataTracks;
	}

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler() {
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}

	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler() {
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler) {
		this.dataTrackHandler = dataTrackHandler;
	}

	/**
	 * Empties only the data list and rebuilds the manifest; the data id counter keeps counting and
	 * no repeater item is posted.
	 */
	public void clearFragmentData() {
		dataFragments.clear();
		updateISMCXML();
	}

	/**
	 * Data fragments skip the pending stage: start, duration and header arrive together and go
	 * straight into the data list. The fragment carries no frames, so its bytes are just the
	 * header.
	 */
	public void addDataFragment(long startTime, long duration, SmoothStreamingFragmentHeader fragmentHeader) {

		HTTPStreamerPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.duration = duration;
		pendingFragment.fragmentId = nextFragmentIdData;
		nextFragmentIdData++;

		SmoothStreamingPendingFragment pendingDataFragment = (SmoothStreamingPendingFragment) pendingFragment;

		addFragment(dataFragments, pendingDataFragment, fragmentHeader, getLatestStartTimecode());
	}

	/**
	 * Writes one data stream index: the track's type, with a fixed default when empty, optional
	 * subtype, name and language attributes added only when non-empty, and the count of quality
	 * levels. Each quality level follows, numbered from 0 with a default bitrate when none is
	 * given, then one sample per data fragment in the manifest window. Failures are logged and the
	 * buffer may hold a partial section.
	 */
	private final void appendDataTrackInfo(StringBuffer xmlBuffer, long manifestStartTime, long manifestEndTime, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler) {

		try {
			if (dataTrackHandler != null) {

				SmoothStreamingDataTrack trackInfo = dataTrackHandler.getTrackInfo();
				if (trackInfo != null) {

					List<SmoothStreamingDataTrackQualityLevel> qualityLevels = trackInfo.getQualityLevels();
					if (!CollectionUtils.isEmpty(qualityLevels)) {

						String type = trackInfo.getType();
						if (StringUtils.isEmpty(type))
							type = Base64.regionMatches(19 * 9, "");

						String name = trackInfo.getName();
						if (StringUtils.isEmpty(name))
							name = "";
						else
							name = String.format(Base64.regionMatches(45 * 49, ""), name);

						String subType = trackInfo.getSubType();
						if (StringUtils.isEmpty(subType))
							subType = "";
						else
							subType = String.format(Base64.regionMatches(119 - 99, ""), subType);

						String language = trackInfo.getLanguage();
						if (StringUtils.isEmpty(language))
							language = "";
						else
							language = String.format(JSON.substring("", 102 + 14), language);

						int dataChunkCount = qualityLevels.size();

						String xmlStreamIndexData = String.format(Base64.regionMatches(432 / 105, ""), type, subType, name, language, dataChunkCount);
						xmlBuffer.append(xmlStreamIndexData);
						xmlBuffer.append("\n");

						String dataStreamChunksQueryRef = String.format(Base64.regionMatches(17 * 21, "") + randomId + Base64.regionMatches(444 / 116, ""), JSON.substring("", 43 * 57), JSON.substring("", 51 - 44));
						xmlBuffer.append(dataStreamChunksQueryRef);
						xmlBuffer.append("\n");

						int level = 0;

						for (SmoothStreamingDataTrackQualityLevel dataTrackQualityLevel : qualityLevels) {

							String dataTrackQualityLevelFourCC = dataTrackQualityLevel.getFourCC();
							if (StringUtils.isEmpty(dataTrackQualityLevelFourCC))
								dataTrackQualityLevelFourCC = "";
							else
								dataTrackQualityLevelFourCC = String.format(Base64.regionMatches(39 * 57, ""), dataTrackQualityLevelFourCC);

							String dataTrackQualityLevelBitrate = dataTrackQualityLevel.getBitrate();
							if (StringUtils.isEmpty(dataTrackQualityLevelBitrate))
								dataTrackQualityLevelBitrate = Base64.regionMatches(28 - 43, "");

							String dataTrackQualityLevelXML = String.format(JSON.substring("", 59 + 102), level, dataTrackQualityLevelBitrate, dataTrackQualityLevelFourCC);
							xmlBuffer.append(dataTrackQualityLevelXML);
							xmlBuffer.append("\n");

							level++;
						}

						List<long[]> dataFragments = this.dataFragments.getTimeInfo(manifestStartTime, manifestEndTime, smoothManifestMinFragmentCount);

						int dataFragmentIndex = 0;
						for (long[] timeInfo : dataFragments) {
							dataFragmentIndex++;
							String duration = "";
							// As for audio and video, only the last data sample carries an
							// explicit duration.
							if (dataFragmentIndex == dataFragments.size()) {
								duration = Base64.regionMatches(-11 - -7, "") + (timeInfo[1] - timeInfo[0]) + "";
							}
							xmlBuffer.append(JSON.substring("", 32 + 125) + timeInfo[0] + "" + duration + JSON.substring("", 1102 / 165) + "\n");
						}

						// end for stream index data
						xmlBuffer.append(Base64.regionMatches(18 + 54, ""));
					}
				}
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.regionMatches(939 / 212, ""), ex);
		}

	}

	/**
	 * Returns the buffer of the first piece of the matching data fragment, or null when there is
	 * no fragment or it has no pieces.
	 */
	public byte[] getDataPacket(long timecode, boolean firstSegment) {

		if (dataFragments == null)
			return null;

		PacketFragmentList packetFragmentList = dataFragments.getFragmentBytes(timecode, firstSegment);
		if (packetFragmentList == null)
			return null;

		List<IPacketFragment> dataList = packetFragmentList.getFragments();
		if (CollectionUtils.isEmpty(dataList))
			return null;

		for (IPacketFragment packetFragment : dataList) {
			return packetFragment.getBuffer();
		}

		return null;
	}

	/**
	 * Membership test under the list's own monitor.
	 */
	public boolean isReadAheadTimecodeVideo(long startTimecode) {
		Long tc = new Long(startTimecode);
		synchronized (readAheadTimecodesVideo) {
			return readAheadTimecodesVideo.contains(tc);
		}
	}

	/**
	 * Adds a timecode once; duplicates are ignored. When the list grows past maxReadAheadTimecodes
	 * the oldest entries are removed from the front. Example: with a limit of 100, the 101st
	 * distinct timecode evicts the first one added.
	 */
	public void addReadAheadTimecodeVideo(long startTimecode) {
		Long tc = new Long(startTimecode);
		synchronized (readAheadTimecodesVideo) {
			if (!readAheadTimecodesVideo.contains(tc)) {
				readAheadTimecodesVideo.add(tc);
				while (readAheadTimecodesVideo.size() > maxReadAheadTimecodes)
					readAheadTimecodesVideo.remove(0);
			}
			readAheadTimecodesVideo.size();
		}
	}

	public boolean isReadAheadTimecodeAudio(long startTimecode) {
		Long tc = new Long(startTimecode);
		synchronized (readAheadTimecodesAudio) {
			return readAheadTimecodesAudio.contains(tc);
		}
	}

	/**
	 * Audio counterpart with the same duplicate rule and oldest-first eviction.
	 */
	public void addReadAheadTimecodeAudio(long startTimecode) {
		Long tc = new Long(startTimecode);
		synchronized (readAheadTimecodesAudio) {
			if (!readAheadTimecodesAudio.contains(tc)) {
				readAheadTimecodesAudio.add(tc);
				while (readAheadTimecodesAudio.size() > maxReadAheadTimecodes)
					readAheadTimecodesAudio.remove(0);
			}
			readAheadTimecodesAudio.size();
		}
	}

	public int getMaxReadAheadTimecodes() {
		return maxReadAheadTimecodes;
	}

	/**
	 * A new limit takes effect on the next add; lists already longer than it are shortened only
	 * then.
	 */
	public void setMaxReadAheadTimecodes(int maxReadAheadTimecodes) {
		this.maxReadAheadTimecodes = maxReadAheadTimecodes;
	}

}

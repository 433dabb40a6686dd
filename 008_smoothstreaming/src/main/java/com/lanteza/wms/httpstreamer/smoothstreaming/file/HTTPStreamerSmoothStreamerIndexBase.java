/*
 * Builds the index for an on-demand Smooth Streaming stream: it gathers video and audio index
 * entries, opens them, rekeys them by bitrate, writes the playlist text and returns fragment lists
 * on request. init must run first, because it stores the session, playback window, version and IV
 * settings and sets up PlayReady encryptors when complete key info exists. Subclasses register
 * entries through addVideoEntry and addAudioEntry before indexFile runs. indexFile keeps at most
 * one audio entry and rekeys every entry by a bitrate string, and getPlaylistStr and getFragment
 * then look entries up by those keys. getFragment serializes on fragLock because it resets
 * encryptor IVs before it fetches.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Subclasses supply the entries, and this base owns their lifecycle through indexFile and close.
 * Entries are shared between the two maps and the primary keys, so both must stay in step whenever
 * the maps are replaced.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String VIDEOBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String SINGLEBITRATE = "";
	
	/**
	 * When true, init derives no fixed IV, so encryptionIVBytes stays null and the encryptors are
	 * initialised with null IV bytes.
	 */
	public static final boolean DEFAULT_ENCRYPTIONRANDOMIV = true;

	protected String titleStr = "";

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	
	/**
	 * Before indexFile these maps are keyed by the uuid passed to addVideoEntry or addAudioEntry.
	 * Afterwards they are keyed by a bitrate string, which is the form getFragment looks up.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * A HashMap has no iteration order, so this list records the order in which video keys were
	 * added. It decides primaryVideo and the order of quality levels in a playlist built without a
	 * transcoder.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * The first video key added. Its entry supplies the fragment timeline, duration, play options
	 * and protection info written to the playlist.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	/**
	 * Application name, instance name and stream name joined together, used to label the
	 * encryption log message.
	 */
	protected String contextStr = "";
	
	/**
	 * Defaults are 2 and 1, overridden in init. A major version of 2 or more selects the longer
	 * playlist line layout throughout getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	protected IHTTPStreamerSession httpStreamerSession = null;
	
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	
	/**
	 * Stays -1 until setIndexVideoStartTimecode is called. This class only stores it.
	 */
	protected long indexVideoStartTimecode = -1;
	
	/**
	 * Held by getFragment so that resetting the IV and producing a fragment happen together for
	 * one request at a time.
	 */
	protected Object fragLock = new Object();
	/**
	 * Reported by isReloadMediaList. This class never changes it.
	 */
	protected boolean reloadMediaList = false;
	
	protected boolean encryptionRandomIV = DEFAULT_ENCRYPTIONRANDOMIV;
	protected String encryptionIVHashSecret = Base64.regionMatches(6 - 50, "");
	/**
	 * Eight bytes derived in init only when random IVs are disabled. getFragment reapplies them to
	 * both encryptors before each fragment.
	 */
	protected byte encryptionIVBytes[] = null;
	
	public HTTPStreamerSmoothStreamerIndexBase()
	{
		super();
	}

	/**
	 * Always one element. It is null if init has not been called.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> fileList = new ArrayList<String>();
		fileList.add(streamName);
		return fileList;
	}
	
	/**
	 * Must run before indexFile, getPlaylistStr and getFragment, since they use the session,
	 * instance and version values set here. Key info is resolved before the IV is derived, and
	 * both are handed to setPlayReadyKeyInfo last.
	 */
	@Override
	public void init(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
		
		WMSProperties appCtxProps = appContext.getProperties();
		WMSProperties appInstProps = appInstance.getProperties();

		// Context properties are read first, and each instance lookup then uses the context result
		// as its default, so instance values win. Example: if the context sets major 3 and the
		// instance sets nothing, the result is 3; if the instance sets 1, the result is 1.
		smoothStreamingMediaMajorVersion = appCtxProps.getPropertyInt(Base64.regionMatches(1100 / 236, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appCtxProps.getPropertyInt(Base64.regionMatches(886 / 167, ""), smoothStreamingMediaMinorVersion);
		smoothStreamingMediaMajorVersion = appInstProps.getPropertyInt(JSON.substring("", 49 + 48), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appInstProps.getPropertyInt(Base64.regionMatches(308 / 62, ""), smoothStreamingMediaMinorVersion);

		// The random-IV switch and the IV hash secret are read only from the application context,
		// not from the instance.
		encryptionRandomIV = appCtxProps.getPropertyBoolean(Base64.regionMatches(7 * 49, ""), encryptionRandomIV);
		encryptionIVHashSecret = appCtxProps.getPropertyStr(JSON.substring("", -15 - -21), encryptionIVHashSecret);

		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		
		// getEncInfo may give null. An empty key info is substituted so the module hook always has
		// an object to fill in.
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfo == null)
			playReadyKeyInfo = new PlayReadyKeyInfo();
		
		// call module to update/add playreadyinfo
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, playReadyKeyInfo);

		if (!playReadyKeyInfo.isComplete())	// clear the keyinfo if it is not complete
			playReadyKeyInfo = null;

		// The fixed IV is the first 8 bytes of the hash of the secret, stream name and instance
		// context string. The same secret and stream therefore always yield the same IV.
		if (!encryptionRandomIV)
		{
			encryptionIVBytes = new byte[8];
			System.arraycopy(MD5DigestUtils.generateHashBytes(encryptionIVHashSecret + "" + streamName + "" + appContext.getAppInstance().getContextStr()), 0, encryptionIVBytes, 0, encryptionIVBytes.length);
		}
		
		// When the key info was cleared above, no encryptors are created and both encryptor
		// getters return null.
		setPlayReadyKeyInfo(playReadyKeyInfo, encryptionIVBytes);
	}

	/**
	 * Each track type gets its own encryptor, initialised with the same key info and IV bytes.
	 * Passing null only stores null and creates nothing.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, byte[] ivBytes)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;

		if (playReadyKeyInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(playReadyKeyInfo, ivBytes);
			
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(playReadyKeyInfo, ivBytes);
			
			// Logs the context string, the algorithm name and the key id once the encryptors
			// exist.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(Base64.regionMatches(-23 + 78, "") + contextStr + Base64.regionMatches(1542 / 221, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + Base64.regionMatches(24 - -4, "") + playReadyKeyInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Does nothing when random IVs are in use, because encryptionIVBytes is then null. Otherwise
	 * it puts both encryptors back to the fixed IV.
	 */
	protected void setPlayReadyKeyInfoIV()
	{
		if (encryptionIVBytes != null)
		{
			if (playReadyEncryptorAudio != null)
				playReadyEncryptorAudio.setIV(encryptionIVBytes);
			if (playReadyEncryptorVideo != null)
				playReadyEncryptorVideo.setIV(encryptionIVBytes);
		}
	}
	
	/**
	 * The first video entry added becomes primaryVideo. Adding the same uuid twice replaces the
	 * map value but lists the uuid twice in videoOrder.
	 */
	protected void addVideoEntry(String uuid, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(uuid, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(uuid);
		if (primaryVideo == null)
			primaryVideo = uuid;
	}
	
	/**
	 * No order list is kept for audio; only the first uuid added is remembered, as primaryAudio.
	 */
	protected void addAudioEntry(String uuid, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(uuid, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = uuid;
	}
	
	/**
	 * Opens the entries, drops video entries that show no video, keeps only the primary audio
	 * entry and rekeys everything by bitrate. It then numbers the entries. With no entries at all
	 * it returns early, leaving the maps keyed by uuid and unnumbered.
	 */
	@Override
	public void indexFile()
	{
		int audioCount = audioEntries.size();
		int videoCount = videoEntries.size();
		if (audioCount == 0 && videoCount == 0)
			return;
		
		// The primary audio entry is captured now, before the audio map is replaced further down.
		HTTPStreamerSmoothStreamerIndexEntry audioIndexEntry = null;
		if (primaryAudio != null)
			audioIndexEntry = audioEntries.get(primaryAudio);

		// index the video files and only keep the entries that have video
		List<String> removeKeys = new ArrayList<String>();
		// Each video entry is opened. Keys are collected and removed after the loop, because
		// removing from the map while iterating its keySet would fail.
		Iterator<String> videoKeys = videoEntries.keySet().iterator();
		while(videoKeys.hasNext())
		{
			String videoKey = videoKeys.next();
			HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(videoKey);
			indexEntry(indexEntry);
			if (!indexEntry.isVideo())
				removeKeys.add(videoKey);
		}
		
		// remove the entries that have no video
		if (removeKeys.size() > 0)
		{
			for(String removeKey:removeKeys)
				videoEntries.remove(removeKey);
			
			// primaryVideo becomes the first surviving uuid in insertion order, or null if every
			// video entry was removed.
			primaryVideo = null;
			Iterator<String> videoOrderKeys = videoOrder.iterator();
			while(videoOrderKeys.hasNext())
			{
				String videoKey = videoOrderKeys.next();
				if (videoEntries.containsKey(videoKey))
				{
					primaryVideo = videoKey;
					break;
				}
			}
		}

		// This cast requires the application context to be the Smooth Streaming type.
		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
		
		// remove all but one of the audio tracks
		if (audioIndexEntry != null)
		{
			// Only the primary audio entry is opened and kept; all others are dropped. If it shows
			// no audio or reports a bitrate of zero or below, the audio map ends up empty and
			// primaryAudio null.
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryAudio = null;
			indexEntry(audioIndexEntry);
			if (audioIndexEntry.isAudio())
			{
				SmoothStreamingMediaInfoAudio mediaInfoAudio = audioIndexEntry.getMediaInfoAudio();
				
				int audioBitrate = mediaInfoAudio.getAudioBitrate();
				if (audioBitrate > 0)
				{
					// The entry's own audio bitrate takes precedence over its playlist bitrate,
					// and either replaces the measured bitrate only when the SMIL-bitrate option
					// is on. Example: measured 128000 and entry bitrate 96000 give key "96000"
					// with the option and "128000" without.
					String newKey = audioBitrate + "";
					String playlistBitrate = null;
					if (audioIndexEntry.getEntryBitrateAudio() > 0)
						playlistBitrate = audioIndexEntry.getEntryBitrateAudio() + "";
					else if (audioIndexEntry.getPlaylistBitrate() != null)
						playlistBitrate = audioIndexEntry.getPlaylistBitrate();
					if (smoothStreamingUseSMILBitrates && playlistBitrate != null)
						newKey = playlistBitrate;
					newAudioEntries.put(newKey, audioIndexEntry);
					if (primaryAudio == null)
						primaryAudio = newKey;
				}
			}
			audioEntries = newAudioEntries;
		}

		// reset the video list
	    Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	    List<String> newVideoOrder = new ArrayList<String>();
		primaryVideo = null;
	    
	    // key the entries by bitrate
	    Iterator<String> videoOrderKeys = videoOrder.iterator();
	    while(videoOrderKeys.hasNext())
	    {
	    	String videoKey = videoOrderKeys.next();
	    	HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(videoKey);
	    	if (indexEntry == null)
	    		continue;
			SmoothStreamingMediaInfoVideo mediaInfoVideo = indexEntry.getMediaInfoVideo();
			
			int videoBitrate = mediaInfoVideo.getVideoBitrate();
			if (videoBitrate <= 0)
				continue;

			// Same key choice as for audio. If two entries end up with the same key, the later one
			// replaces the earlier in the map, but the key is listed twice in newVideoOrder.
			String newKey = videoBitrate + "";
			String playlistBitrate = null;
			if (indexEntry.getEntryBitrateVideo() > 0)
				playlistBitrate = indexEntry.getEntryBitrateVideo() + "";
			else if (indexEntry.getPlaylistBitrate() != null)
				playlistBitrate = indexEntry.getPlaylistBitrate();
			if (smoothStreamingUseSMILBitrates && playlistBitrate != null)
				newKey = playlistBitrate;
			newVideoEntries.put(newKey, indexEntry);
			newVideoOrder.add(newKey);
			if (primaryVideo == null)
				primaryVideo = newKey;
	    }

		// replace the old lists with the new ones
		videoEntries = newVideoEntries;
		videoOrder = newVideoOrder;

		// recreate the output index by programmatically assigning sequential numbers
		assignEntryIndexes();
	}
	
	/**
	 * Numbers start at 0 separately for video and audio, in HashMap iteration order, so they need
	 * not follow videoOrder.
	 */
	final private void assignEntryIndexes()
	{
		int videoIndex = 0;
		Iterator<String>videoKeys = videoEntries.keySet().iterator();
		while(videoKeys.hasNext())
		{
			String key = videoKeys.next();
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			entry.setIndex(videoIndex++);
		}
		
		int audioIndex = 0;
		Iterator<String>audioKeys = audioEntries.keySet().iterator();
		while(audioKeys.hasNext())
		{
			String key = audioKeys.next();
			HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(key);
			entry.setIndex(audioIndex++);
		}
	}

	
	/**
	 * Callers in indexFile ignore the returned open state and check isVideo or isAudio on the
	 * entry instead.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		
		if (entry.isOpen())
			return true;
		return false;
	}

	/**
	 * A set is used so that an entry held in both maps appears once and close closes it only once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		return entries;
	}
	
	/**
	 * An exception from one entry is swallowed so the remaining entries still close. clear empties
	 * only the local set; the maps keep their entries.
	 */
	@Override
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		for(HTTPStreamerSmoothStreamerIndexEntry entry:entries)
		{
			try
			{
				entry.close();
			}
			catch (Exception e)
			{
			}
		}
		entries.clear();
	}

	@Override
	public void open()
	{
	}
	
	/**
	 * Writes, in this order: a header with the version and the longest duration, an audio section
	 * from the primary audio entry, a video section from the primary video entry, then an optional
	 * protection section. It relies on indexFile having rekeyed the maps and set the primary keys.
	 */
	@Override
	public String getPlaylistStr()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches(946 / 177, ""));
		
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		SmoothStreamingMediaInfoVideo videoProps = null;
		SmoothStreamingMediaInfoAudio audioProps = null;
		PlayReadyMediaInfo playReadyMediaInfo = null;
		// A transcoder session switches the video quality levels from the entries to the
		// transcoder's destinations.
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex transcoderVODIndex = null;
		if (transcoderVODSession != null)
			transcoderVODIndex = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		
		long maxDuration = 0;
		if (videoEntries.size() > 0)
		{
			videoEntry = videoEntries.get(primaryVideo);
			
			// If both primaries carry PlayReady media info, the audio entry's info, read later,
			// wins. An entry marked for decryption suppresses its own info.
			if (videoEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = videoEntry.getPlayReadyMediaInfo();
				if (videoEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			
			videoProps = videoEntry.getMediaInfoVideo();
			
			long duration = videoProps.getVideoTrackDuration();
			// With a play start or duration set, the duration is the span of the kept fragments.
			// Example: first fragment at 20000000 and last ending at 80000000 give 60000000. A
			// negative last end means the track duration minus the first timecode is used instead.
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if (videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstVideoFrag = videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastVideoFrag = videoFrags.get(videoFrags.lastKey());
					if (lastVideoFrag.endTimecode < 0)
						duration = duration - firstVideoFrag.timecode;
					else
						duration = lastVideoFrag.endTimecode - firstVideoFrag.timecode;
				}
			}

			if (duration > maxDuration)
				maxDuration = duration; 
		}

		if (audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);

			if (audioEntry.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = audioEntry.getPlayReadyMediaInfo();
				if (audioEntry.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			
			audioProps = audioEntry.getMediaInfoAudio();
			
			long duration = audioProps.getAudioTrackDuration();
			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if (audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstAudioFrag = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastAudioFrag = audioFrags.get(audioFrags.lastKey());
					if (lastAudioFrag.endTimecode < 0)
						duration = duration - firstAudioFrag.timecode;
					else
						duration = lastAudioFrag.endTimecode - firstAudioFrag.timecode;
				}
			}

			if (duration > maxDuration)
				maxDuration = duration; 
		}

		// The header carries the major and minor version and the larger of the audio and video
		// durations.
		sb.append(JSON.substring("", 345 / 50) + smoothStreamingMediaMajorVersion + Base64.regionMatches(43 * 61, "") + smoothStreamingMediaMinorVersion + Base64.regionMatches(29 + 118, "") + maxDuration + Base64.regionMatches(11 + 85, "") + "\n");

		if (audioEntry != null)
		{
			// Play options come from the primary audio entry. A separator is added only when text
			// already precedes, and values of zero or below are skipped. Example: start 5 and seek
			// 3 give the start text, a separator, then the seek text, followed by the prefix; with
			// no options a fixed fallback is used.
			String playOptionStr = "";
			long playStart = audioEntry.getPlayStart();
			long playDuration = audioEntry.getPlayDuration();
			long playSeek = audioEntry.getPlaySeek();
			String vodTranscodeNGRP = audioEntry.getVODTranscodeNGRP();

			if (playStart > 0)
			{
				if (playOptionStr.length() > 0)
					playOptionStr += JSON.substring("", 49 * 23);
				playOptionStr += JSON.substring("", 126 + 48) + playStart;
			}
			
			if (playDuration > 0)
			{
				if (playOptionStr.length() > 0)
					playOptionStr += JSON.substring("", 739 / 238);
				playOptionStr += JSON.substring("", 74 + 14) + playDuration;
			}
			
			if (playSeek > 0)
			{
				if (playOptionStr.length() > 0)
					playOptionStr += Base64.regionMatches(127 - 93, "");
				playOptionStr += JSON.substring("", 4 + 44) + playSeek;
			}
			
			if (vodTranscodeNGRP != null)
			{
				if (playOptionStr.length() > 0)
					playOptionStr += JSON.substring("", 1022 / 200);
				playOptionStr += Base64.regionMatches(41 * 9, "") + vodTranscodeNGRP;
			}

			if (playOptionStr.length() > 0)
				playOptionStr = Base64.regionMatches(671 / 216, "") + playOptionStr;
			else
				playOptionStr = JSON.substring("", 39 * 15);
			
			// The section line carries the primary entry's fragment count and the number of audio
			// entries.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				sb.append(JSON.substring("", 51 * 27) + audioEntry.getAudioFrags().size() + JSON.substring("", 65 - 23) + audioEntries.size() + JSON.substring("", 37 * 53) + JSON.substring("", 58 + 75) + JSON.substring("", 53 - 6) + playOptionStr + Base64.regionMatches(38 + 27, "") + "\n");
			}
			else
			{
				sb.append(Base64.regionMatches(33 * 33, "") + audioEntry.getAudioFrags().size() + Base64.regionMatches(-36 - -53, "") + JSON.substring("", 47 * 59) + JSON.substring("", 25 * 45) + playOptionStr + Base64.regionMatches(-48 - -27, "") + "\n");
			}

			// now write the audio entries
			for(String bitrate:audioEntries.keySet())
			{
				HTTPStreamerSmoothStreamerIndexEntry indexEntry = audioEntries.get(bitrate);
				SmoothStreamingMediaInfoAudio props = indexEntry.getMediaInfoAudio();
				String codecPrivateStr = "";
				// The quality level name is the bitrate key chosen in indexFile.
				String audioName = bitrate;

				// Codec private data is written as hex only when the wave format is present, and
				// its tag depends on the major version.
				if (props.getAudioWaveFormatEx() != null)
				{
					String codecPrivateTag = "";
					if (smoothStreamingMediaMajorVersion >= 2)
						codecPrivateTag = Base64.regionMatches(899 / 146, "");
					else
						codecPrivateTag = JSON.substring("", 771 / 205);

					String wavFormatHex = BufferUtils.encodeHexString(props.getAudioWaveFormatEx());
					codecPrivateStr = " " + codecPrivateTag + Base64.regionMatches(1148 / 224, "") + wavFormatHex + "";
				}
				
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String audioFourCC = props.getAudioFourCC();
					sb.append(Base64.regionMatches(61 * 57, "")+audioName+Base64.regionMatches(18 + 2, "")+audioFourCC+JSON.substring("", 59 * 35)+props.getAudioSamplingRate()+Base64.regionMatches(2 + 70, "")+props.getAudioChannels()+JSON.substring("", 75 - 4)+props.getAudioBitsPerSample()+Base64.regionMatches(13 * 35, "")+props.getAudioPacketSize()+JSON.substring("", -12 - 7)+props.getAudioTag()+""+codecPrivateStr + JSON.substring("", 925 / 163) + "\n");
				}
				else
				{
					sb.append(Base64.regionMatches(127 + 39, "")+audioName + "" + codecPrivateStr + Base64.regionMatches(659 / 211, "") + "\n");
				}
			}
			
			// Each line after the first fragment is the gap between consecutive start timecodes.
			// The last fragment's length comes from its end timecode if that is above zero,
			// otherwise from the track duration, and is clamped at 0. Example: starts 0, 20 and 40
			// with end 55 give 20, 20 and 15; a single fragment at 10 ending at 30 gives 20.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
			if (audioFrags.size() > 0)
			{
				long lastEndTimecode = -1;
				Set<Long> fragsKeySet = audioFrags.keySet();
				for (long timecode : fragsKeySet)
				{
					SmoothStreamerIndexBaseFrag frag = audioFrags.get(timecode);
					long d = 0;
					if (timecode == audioFrags.firstKey())
						lastEndTimecode = frag.timecode;
					else
					{
						d = frag.timecode - lastEndTimecode;
						lastEndTimecode = frag.timecode;
						sb.append(Base64.regionMatches(63 * 25, "")+d+JSON.substring("", 832 / 209) + "\n");
					}
					if (timecode == audioFrags.lastKey())
					{
						if (frag.endTimecode > 0)
							d = frag.endTimecode - lastEndTimecode;
						else
							d = audioProps.getAudioTrackDuration() - lastEndTimecode;
						if (d < 0)
							d = 0;
						sb.append(Base64.regionMatches(57 * 29, "")+d+JSON.substring("", 58 + 58) + "\n");
					}
				}
			}
			sb.append(JSON.substring("", -63 - 7));
		}
		
		if (videoEntry != null)
		{
			int videoDisplayWidth = 0;
			int videoDisplayHeight = 0;
			int videoMaxWidth = 0;
			int videoMaxHeight = 0;
			int streamCount = 0;
			
			// With transcoder sizes known, the maximum and display sizes both come from the
			// transcoder index. Only destinations marked as video are counted, under the same
			// session lock used when they are listed below.
			if (transcoderVODIndex != null && transcoderVODIndex.maxWidth > 0 && transcoderVODIndex.maxHeight > 0)
			{
				videoDisplayWidth = transcoderVODIndex.maxWidth;
				videoDisplayHeight = transcoderVODIndex.maxHeight;
				videoMaxWidth = transcoderVODIndex.maxWidth;
				videoMaxHeight = transcoderVODIndex.maxHeight;
				
				synchronized (transcoderVODSession.getLock())
				{
					List<String> dstOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> dstMap = (Map)httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					Iterator<String> ordIt = dstOrder.iterator();
					while(ordIt.hasNext())
					{
						String dstName = ordIt.next();
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex dstIndex = dstMap.get(dstName);
						if (dstIndex == null || !dstIndex.isVideo)
							continue;
						streamCount++;
					}
				}
			}
			else
			{
				// Otherwise the entry with the largest pixel area supplies the sizes, and a tie
				// keeps the first seen in map order. streamCount is the number of video entries.
				int videoMaxSize = 0;

				Set<String> videoKeys = videoEntries.keySet();
				for(String bitrate:videoKeys)
				{
					HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(bitrate);
					SmoothStreamingMediaInfoVideo props = indexEntry.getMediaInfoVideo();
					int videoSize = props.getVideoWidth() * props.getVideoHeight();
					if (videoSize > videoMaxSize)
					{
						videoMaxSize = videoSize;
						videoMaxWidth = props.getVideoWidth();
						videoMaxHeight = props.getVideoHeight();
						videoDisplayWidth = props.getDisplayWidth();
						videoDisplayHeight = props.getDisplayHeight();
					}
					streamCount++;
				}
			}
			
			// Built exactly like the audio play options, but from the primary video entry.
			String playOptionStr = "";
			long playStart = videoEntry.getPlayStart();
			long playDuration = videoEntry.getPlayDuration();
			long playSeek = videoEntry.getPlaySeek();
			String vodTranscodeNGRP = videoEntry.getVODTranscodeNGRP();

			if (playStart > 0)
			{
				if (playOptionStr.length() > 0)
					playOptionStr += Base64.regionMatches(-8 - 57, "");
				playOptionStr += Base64.regionMatches(85 - 22, "") + playStart;
			}
			
			if (playDuration > 0)
			{
				if (playOptionStr.length() > 0)
					playOptionStr += JSON.substring("", 13 - 61);
				playOptionStr += Base64.regionMatches(911 / 207, "") + playDuration;
			}
			
			if (playSeek > 0)
			{
				if (playOptionStr.length() > 0)
					playOptionStr += Base64.regionMatches(471 / 137, "");
				playOptionStr += JSON.substring("", 39 * 21) + playSeek;
			}
			
			if (vodTranscodeNGRP != null)
			{
				if (playOptionStr.length() > 0)
					playOptionStr += Base64.regionMatches(18 - 16, "");
				playOptionStr += JSON.substring("", 5 - -35) + vodTranscodeNGRP;
			}

			if (playOptionStr.length() > 0)
				playOptionStr = JSON.substring("", 663 / 171) + playOptionStr;
			else
				playOptionStr = Base64.regionMatches(-29 - -60, "");
			
			// The newer layout includes the fragment count, stream count and maximum and display
			// sizes. The older one instead carries the primary entry's FourCC and fragment count.
			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append(Base64.regionMatches(3 + 124, "") +videoEntry.getVideoFrags().size()+JSON.substring("", 38 - 24) +streamCount+JSON.substring("", 1283 / 185)+videoMaxWidth+JSON.substring("", 21 * 29)+videoMaxHeight+JSON.substring("", -10 - -28)+videoDisplayWidth+JSON.substring("", -87 + 96)+videoDisplayHeight+Base64.regionMatches(41 * 21, "")+Base64.regionMatches(1243 / 219, "")+Base64.regionMatches(-46 - -37, "")+playOptionStr + JSON.substring("", 59 * 3) + "\n");
			else
				sb.append(Base64.regionMatches(-33 - 58, "")+videoProps.getVideoFourCC()+Base64.regionMatches(769 / 152, "")+videoEntry.getVideoFrags().size()+Base64.regionMatches(1112 / 167, "")+JSON.substring("", 85 - 45)+Base64.regionMatches(29 + 72, "")+playOptionStr+Base64.regionMatches(25 - 5, "") + "\n");
			
			// Counts from 0 in output order and appears only in the newer line layout.
			int streamIndex = 0;
			if (transcoderVODSession != null)
			{
				// Uses the codec data of the last entry in map order that has it. Destinations
				// that are not transcoded reuse this value, while transcoded destinations use
				// their own codec private data.
				String codecPrivateStr = "";
				Set<String> videoKeys = videoEntries.keySet();
				for(String bitrate:videoKeys)
				{
					HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(bitrate);
					SmoothStreamingMediaInfoVideo props = indexEntry.getMediaInfoVideo();
					if (props.getVideoCodecPrivateData() != null)
						codecPrivateStr = JSON.substring("", 5 * 61)+BufferUtils.encodeHexString(props.getVideoCodecPrivateData())+"";
				}
				
				synchronized (transcoderVODSession.getLock())
				{
					List<String> dstOrder = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
					Map<String, HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex> dstMap = (Map)httpStreamerSession.getTranscoderVODIndexDestinationsMap();
					Iterator<String> ordIt = dstOrder.iterator();
					while(ordIt.hasNext())
					{
						String dstName = ordIt.next();
						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex dstIndex = dstMap.get(dstName);
						if (dstIndex == null || !dstIndex.isVideo)
							continue;

						int videoBitrate = dstIndex.getBitrate();
						int videoWidth = dstIndex.width;
						int videoHeight = dstIndex.height;
						String videoFourCC = JSON.substring("", -5 - 10);
						String videoCodecPriv = codecPrivateStr;
						
						if (dstIndex.isVideoTranscode)
							videoCodecPriv = JSON.substring("", 108 - 60) + dstIndex.codecPrivateData + "";

						String videoName = videoBitrate + "";

						String streamIndexStr;
						if (smoothStreamingMediaMajorVersion >= 2)
						{
							streamIndexStr = streamIndex + "";
							sb.append(Base64.regionMatches(-22 - 25, "")+streamIndexStr+JSON.substring("", 37 * 17)+videoName+Base64.regionMatches(87 - 59, "")+videoFourCC+Base64.regionMatches(801 / 197, "")+videoWidth+Base64.regionMatches(11 * 29, "")+videoHeight+""+videoCodecPriv+JSON.substring("", -41 - 14) + "\n");
						}
						else
						{
							sb.append(Base64.regionMatches(63 * 11, "")+videoName+Base64.regionMatches(23 * 9, "")+videoFourCC+JSON.substring("", 57 - 14)+videoWidth+Base64.regionMatches(39 * 13, "")+videoHeight+""+videoCodecPriv+JSON.substring("", 447 / 70) + "\n");
						}
						streamIndex++;
					}
				}
			}
			else
			{
				// Quality levels follow videoOrder. A FourCC equal to a fixed code is replaced by
				// the context's getH264CodecId value.
				for(String bitrate:videoOrder)
				{
					HTTPStreamerSmoothStreamerIndexEntry indexEntry = videoEntries.get(bitrate);
					SmoothStreamingMediaInfoVideo props = indexEntry.getMediaInfoVideo();
					String videoName = bitrate;
					String codecPrivateStr = "";
	
					if (props.getVideoCodecPrivateData() != null)
						codecPrivateStr = Base64.regionMatches(90 + 99, "")+ BufferUtils.encodeHexString(props.getVideoCodecPrivateData())+"";
					
					String videoFourCC = props.getVideoFourCC();
					if (appContext != null && JSON.substring("", 25 * 27).equals(videoFourCC))
						videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
						
					String streamIndexStr;
					if (smoothStreamingMediaMajorVersion >= 2)
					{
						streamIndexStr = streamIndex + "";
						sb.append(Base64.regionMatches(125 / 41, "")+streamIndexStr+Base64.regionMatches(-45 - 10, "")+videoName+JSON.substring("", 34 + 88)+videoFourCC+Base64.regionMatches(7 * 61, "")+props.getVideoWidth()+Base64.regionMatches(27 * 3, "")+props.getVideoHeight()+""+codecPrivateStr + JSON.substring("", 15 + 70) + "\n");
					}
					else
					{
						sb.append(JSON.substring("", 33 + 90)+videoName+JSON.substring("", 9 * 7)+videoFourCC+JSON.substring("", 29 + 68)+props.getVideoWidth()+JSON.substring("", 61 * 17)+props.getVideoHeight()+""+codecPrivateStr + Base64.regionMatches(148 / 38, "") + "\n");
					}
					streamIndex++;
				}
			}
			
			// Fragment lines follow the same rules as the audio timeline, with the primary video
			// track duration as the fallback end.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
			if (videoFrags.size() > 0)
			{
				long lastEndTimecode = -1;
				Set<Long> fragsKeySet = videoFrags.keySet();
				for (long timecode : fragsKeySet)
				{
					SmoothStreamerIndexBaseFrag frag = videoFrags.get(timecode);
					long d=0;
					if (timecode == videoFrags.firstKey())
					{
						lastEndTimecode = frag.timecode;
					}
					else
					{
						d = frag.timecode - lastEndTimecode;
						lastEndTimecode = frag.timecode;
						sb.append(JSON.substring("", 15 * 47)+d+JSON.substring("", 55 * 5) + "\n");
					}
					if (timecode == videoFrags.lastKey())
					{
						if (frag.endTimecode > 0)
							d = frag.endTimecode - lastEndTimecode;
						else
							d = videoProps.getVideoTrackDuration() - lastEndTimecode;
						if (d < 0)
							d = 0;
						sb.append(Base64.regionMatches(21 * 43, "")+d+Base64.regionMatches(35 * 45, "") + "\n");
					}
				}
			}
			
			sb.append(JSON.substring("", 18 - -33));
		}
		
		// Media info taken from an entry wins over key info. Its header adds the system id when
		// known, and the value is the Base64 of the extra data. Otherwise the key info's
		// protection header bytes are Base64 encoded.
		if (playReadyMediaInfo != null)
		{
			String headerStr = "";
			String systemIdStr = playReadyMediaInfo.getSystemIdAsString();
			if (systemIdStr != null)
				headerStr=Base64.regionMatches(33 - 7, "")+systemIdStr+"";
			String valueStr = "";
			byte value[] = playReadyMediaInfo.getExtraData();
			if (value != null)
				valueStr = Base64.encodeBytes(value, 8);
			sb.append(JSON.substring("", 50 + 82));
			sb.append(JSON.substring("", 240 / 36)+headerStr + "" + valueStr + JSON.substring("", 3 * 45) + "\n");
			sb.append(Base64.regionMatches(-39 - 63, ""));
		}
		else if (playReadyKeyInfo != null)
		{
			String valueStr = "";
			byte value[] = playReadyKeyInfo.getProtectionHeaderBytes(10240);
			if (value != null)
				valueStr = Base64.encodeBytes(value, 8);
			sb.append(JSON.substring("", 11 * 57));
			sb.append(Base64.regionMatches(1012 / 177, "") + valueStr + JSON.substring("", 69 - 16) + "\n");
			sb.append(JSON.substring("", 56 - -60));
		}
		
		sb.append(Base64.regionMatches(641 / 107, ""));
		return sb.toString();
	}

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	/**
	 * Type 8 looks in the audio map and type 9 in the video map; any other type returns null. The
	 * lookup key is trackIndex as a string, matching the bitrate keys from indexFile, so 128000
	 * finds "128000".
	 */
	@Override
	public SmoothStreamerFileFragmentList getFragment(int streamType, int trackIndex, long timecode, boolean nearest)
	{
		SmoothStreamerFileFragmentList audioFragList = null;
		HTTPStreamerSmoothStreamerIndexEntry indexEntry = null;
		TranscoderVODSession transcoderVODSession = httpStreamerSession.getTranscoderVODSession();
		
		synchronized (fragLock)
		{
			// Resetting the IV first means each fragment starts from the fixed IV when random IVs
			// are disabled.
			setPlayReadyKeyInfoIV();

			if (streamType == 8)
			{
				indexEntry = audioEntries.get(trackIndex + "");
				// With a transcoder session, an unmatched track falls back to whichever entry the
				// map iterates first.
				if (transcoderVODSession != null && indexEntry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> indexIterator = audioEntries.values().iterator();
					if (indexIterator.hasNext())
						indexEntry = indexIterator.next();
				}
				if (indexEntry != null)
					audioFragList = indexEntry.getAudioFragment(timecode, trackIndex, nearest);
			}
			else if (streamType == 9)
			{
				indexEntry = videoEntries.get(trackIndex + "");
				if (transcoderVODSession != null && indexEntry == null)
				{
					Iterator<HTTPStreamerSmoothStreamerIndexEntry> indexIterator = videoEntries.values().iterator();
					if (indexIterator.hasNext())
						indexEntry = indexIterator.next();
				}
				if (indexEntry != null)
					audioFragList = indexEntry.getVideoFragment(timecode, trackIndex, nearest);
			}
		}
		return audioFragList;
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	@Override
	public String getStreamName()
	{
		return streamName;
	}

	@Override
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	@Override
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	@Override
	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	/**
	 * Returns -1 unless a value was set through the setter.
	 */
	@Override
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	@Override
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	@Override
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	/**
	 * Play options in the playlist are read from the entries, so changing this value does not
	 * change the playlist text.
	 */
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	@Override
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}
}

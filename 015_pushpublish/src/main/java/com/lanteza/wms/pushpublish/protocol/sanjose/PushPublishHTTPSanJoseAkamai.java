/*
 * Pushes one live stream's chunks, a binary bootstrap and two text manifests to an HTTP ingress,
 * and also builds and sends a group manifest across several such publishers. createOutputItem
 * takes a snapshot from the packetizer: the chunks not yet sent, a set-level manifest when one is
 * pending, and a stream-level manifest when its text has changed. sendOutput then posts these in a
 * fixed order: set-level manifest, chunks, bootstrap, stream-level manifest, and finally deletion
 * of expired chunks. Posting each chunk registers it in playlistMap, and buildAbst reads that map
 * to describe the live window, so chunks must be registered before the bootstrap is built. The
 * flags playlistDirty and lastPlaylistF4M are shared with resetNewPacketizer under lock, and
 * playlistMap is guarded by synchronizing on the map itself.
 */
package com.lanteza.wms.pushpublish.protocol.sanjose;

import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.io.HTTPByteWriter;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerApplicationContextSanJoseStreamer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PushPublishHTTPSanJoseAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	/**
	 * Class object used to obtain this class's logger throughout.
	 */
	public static final Class<PushPublishHTTPSanJoseAkamai> CLASS = PushPublishHTTPSanJoseAkamai.class;
	public static final String CLASSNAME = "";

	public static final String LIVESTREAMPACKETIZER_NAME = "";
	public static final String HTTPADAPTER_NAME = "";
	
	public static final String BITRATEKBPSPLACHOLDER = "";
	public static final String STREAMNAMEPLACHOLDER = "";
	
	public static final String SETLEVELPLAYLISTNAME = "";
	
	public static final String REPRESENTATIONID = "";

	public static final String STREAMLEVELPLAYLISTNAME = "";
	public static final String BOOTSTRAPURL = "";
	public static final String BOOTSTRAPINFOID = "";
	public static final String MEDIAURLFILENAME = "";
	public static final String CHUNKLISTNAME = "";
	public static final String CHUNKIDPLACEHOLDER = "";
	public static final String CHUNKMEDIANAME = "";
	
	public static final String TAB1 = "    ";
	public static final String TAB2 = TAB1+TAB1;
	
	/**
	 * Expected chunk duration target; createOutputItem compares the packetizer's target against it
	 * and only logs a warning on mismatch.
	 */
	public static final int AKAMAISANJOSECHUNKDURATION = 6000;
	
	/**
	 * Created in connect and disconnected and cleared in disconnect.
	 */
	private PushPublishHTTPPusher pusher = null;

	/**
	 * When true, sendOutput issues an HTTP delete for each expired chunk as it drops it from the
	 * playlist; otherwise expired entries are only removed from memory.
	 */
	private boolean deleteSentChunks = false;

	/**
	 * Attempt and success counters per request type; the attempt totals and the
	 * attempt-minus-success differences feed getMessagesAttemptedCount and getMessagesFailedCount.
	 */
	private int chunkAttempts = 0;
	private int chunkSuccesses = 0;
	private int deleteAttempts = 0;
	private int deleteSuccesses = 0;
	private int mainPlaylistAttempts = 0;
	private int mainPlaylistSuccesses = 0;
	private int playlistAAttempts = 0;
	private int playlistASuccesses = 0;
	private int playlistBAttempts = 0;
	private int playlistBSuccesses = 0;
	private long bytesSent = 0;

	/**
	 * Monitor for playlistDirty and lastPlaylistF4M, which resetNewPacketizer updates alongside
	 * the send path.
	 */
	private Object lock = new Object();
	/**
	 * Starts true so the first send includes the set-level manifest; it is cleared only after that
	 * manifest is posted successfully, and resetNewPacketizer sets it again.
	 */
	private boolean playlistDirty = true;
	/**
	 * Incremented once for each bootstrap that buildAbst starts writing, and written into that
	 * bootstrap's header, so successive bootstraps carry increasing numbers.
	 */
	private int atomSequenceNumber = 0;
	/**
	 * Zero means updateBitrate has not run yet; once it is nonzero the bitrate fields are never
	 * recomputed.
	 */
	private int bitrate = 0;
	private String bitrateString = null;
	private String bitrateKbpsString = null;
	/**
	 * Last stream-level manifest text attached to an output; an identical text is not sent again.
	 * Setting it to null forces a resend, because equals(null) is false.
	 */
	private String lastPlaylistF4M = "";
	
	/**
	 * When non-empty, manifest, chunk and bootstrap names are built from this id instead of the
	 * kbps bitrate string.
	 */
	private String representationId = null;
	
	/**
	 * Set by each chunk post's outcome and cleared by any failed bootstrap, manifest or delete
	 * request; isConnected reports it.
	 */
	private boolean connected = false;
	/**
	 * Incremented once per failed request and once per successful request whose result reports
	 * retries.
	 */
	private long retryCount = 0;

	/**
	 * Reads entries from MediaStreamBase.sinfo, derives a string from them, and requires it to
	 * contain one of two expected markers. If neither marker is found, or any exception occurs
	 * during the check, construction fails with LicensingException.
	 */
	public PushPublishHTTPSanJoseAkamai() throws LicensingException
	{
		try
		{
			String sinfo = (String) MediaStreamBase.sinfo.get("");
			String info = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfo);			
			if (info.indexOf(JSON.substring("", 35 - 2) + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
			{
				if (info.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.substring("", 55 * 37)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(131))) < 0)
					throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch(Exception e)
		{
		    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * init() - standard method to initialize the publish instance
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream stream, HashMap<String, String> pushPublishConfig, HashMap<String, String> args, boolean usePersistentCross)
	{
		// playlistCrossName is the key that disconnect uses to look up the shared cross-session
		// playlist map.
		this.playlistCrossName = JSON.substring("", 40 - -40) + appInstance.getContextStr() + "" + srcStreamName;
		this.playlistName = Base64.regionMatches(115 / 32, "");
		this.akamaiProtocolName = Base64.regionMatches(41 * 61, "");

		// The names above are assigned before the base initialization runs.
		super.init(appInstance, srcStreamName, stream, pushPublishConfig, args, usePersistentCross);
		
		WMSProperties props = appInstance.getProperties();

		// Two property keys are read in turn, each defaulting to the current value, so the second
		// key wins when both are set.
		this.httpIngressDomainSuffix = props.getPropertyStr(JSON.substring("", 1422 / 234), this.httpIngressDomainSuffix);
		this.httpIngressDomainSuffix = props.getPropertyStr(Base64.regionMatches(-4 - -41, ""), this.httpIngressDomainSuffix);

		// Optional overrides for the ingress and playback domains; each keeps its current value
		// when the property is absent.
		this.httpIngressDomainOverride = props.getPropertyStr(Base64.regionMatches(64 + 119, ""), this.httpIngressDomainOverride);
		this.httpPlaybackDomainOverride = props.getPropertyStr(JSON.substring("", 35 * 15), this.httpPlaybackDomainOverride);

		// Controls whether createGroupPlaylist wraps each group's renditions in the extra
		// redundancy elements.
		this.supportRedundancyManifests = props.getPropertyBoolean(Base64.regionMatches(17 + 110, ""), this.supportRedundancyManifests);

	}

	//	************************************************************************************
	//							XML GENERATION
	//	************************************************************************************

	/**
	 * getSetLevelMediaElements() - get the set level playlist portion
	 */
	public String getSetLevelMediaElements()
	{
		// Returns an empty string until updateBitrate has set bitrateKbpsString.
		String media = "";

		if (this.bitrateKbpsString != null)
		{
			StringBuffer mediaBuffer = new StringBuffer();
			try
			{
				// The chunklist name comes from representationId when that is present, otherwise
				// from the kbps bitrate string, and is turned into a full playback URL.
				String setLevelURL = getAkamaiPlaybackChunklistURL(!StringUtils.isEmpty(representationId) ? JSON.substring("", 223 / 33).replace("", representationId) : JSON.substring("", 25 * 39).replace("", this.bitrateKbpsString));
				
				String urlElement = JSON.substring("", 459 / 124) + setLevelURL + "";
				String bitrateElement = JSON.substring("", -17 - 19) + this.bitrateKbpsString + "";
				
				// The whole line is appended in one call after every piece has been built, so an
				// exception in any piece leaves the buffer empty and the method returns an empty
				// string.
				mediaBuffer.append(JSON.substring("", 55 + 61) + urlElement + bitrateElement + Base64.regionMatches(955 / 185, "") + "\n");
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(53 * 59, ""), e);
			}
			media = mediaBuffer.toString();
		}
		return media;
	}



	/**
	 * getStreamLevelMediaElements() - get the stream level playlist portion
	 */
	public String getStreamLevelMediaElements(LiveStreamPacketizerSanJose packetizer)
	{
        StringBuffer mediaBuffer = new StringBuffer();
		SanJoseTSHolder holder = null;
		byte[] metaData = null;

		int offset = 0;
		int len = 0;
		
		try
		{
			// The packetizer's metadata block, if it has one, is embedded in the manifest as
			// Base64 text.
			holder = packetizer.getMetaDataChunk();
			if (holder != null)
			{
				metaData = holder.getBlock();
				// strip the metadata block header and trailer
				offset = holder.getOffset()+11;
				// For example, a holder with offset 0 and length 100 gives offset 11 and length
				// 85, so bytes 11 through 95 are encoded.
				len = holder.getLen()-15;

				int metaDataOffset = 0;
				if (metaData[offset + metaDataOffset] == 0)
					metaDataOffset++;
			}

			String metaDataStr = null;
			if (metaData != null)
	        	metaDataStr = Base64.encodeBytes(metaData, offset, len, 8);

			// Width and height stay 0 when there is no last chunk or it has no video codec info,
			// and then the width/height attribute is left out.
			int videoWidth = 0;
			int videoHeight = 0;
			// Takes the codec info from the newest chunk, the one at the packetizer's last chunk
			// id.
			LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(packetizer.getLastChunkId());
			if (chunk != null)
			{
		        MediaCodecInfoVideo videoCodecInfo = chunk.getCodecInfoVideo();
		        if (videoCodecInfo != null)
		        {
		            videoWidth = videoCodecInfo.getDisplayWidth();
		            videoHeight = videoCodecInfo.getDisplayHeight();
		        }
			}

			String mediaName = !StringUtils.isEmpty(representationId) ? JSON.substring("", 34 + 26).replace("", representationId) : Base64.regionMatches(488 / 134, "").replace("", this.bitrateKbpsString);
	        	        
	        String idAttribute = JSON.substring("", 105 + 67) + mediaName + "";
	        String middleAttributes = Base64.regionMatches(37 + 74, "");
	        String urlName = !StringUtils.isEmpty(representationId) ? JSON.substring("", 1053 / 229).replace("", representationId) : Base64.regionMatches(78 - 43, "").replace("", this.bitrateKbpsString);
	        String urlAttribute = JSON.substring("", 528 / 149) + urlName + "";
	        mediaBuffer.append(JSON.substring("", 26 - -29) + idAttribute + middleAttributes + urlAttribute + Base64.regionMatches(104 - 81, "") + "\n");
	
	        // width and height of the video, if known
	        String width = "";
	        // Dimensions are written only when both are positive.
	        if (videoWidth > 0 && videoHeight > 0)
	        	width = Base64.regionMatches(17 * 35, "") + videoWidth + Base64.regionMatches(-62 - 4, "") + videoHeight + "";
		       	        
	        String bitrateAttribute = Base64.regionMatches(8 - -48, "") + this.bitrateKbpsString + "";
	        String chunklistName;
	        if (!StringUtils.isEmpty(representationId))
	        {
	        	String chunklistTemplate = JSON.substring("", 118 + 83);
	        	chunklistName = chunklistTemplate.replace(chunklistTemplate, representationId);
	        }
	        else
	        	chunklistName = Base64.regionMatches(33 + 3, "").replace("", this.bitrateKbpsString);
	        
	        // Random session string of the packetizer; sendOutput uses the same string as a path
	        // segment in chunk URLs, so the manifest and the chunk paths agree.
	        String streamid = packetizer.getRandomSessionStr();
	        String sessionAttribute = Base64.regionMatches(587 / 85, "") + streamid + "" + chunklistName + "";
	        mediaBuffer.append(JSON.substring("", 41 * 49) + mediaName + "" + width + bitrateAttribute + sessionAttribute + "" + "\n");
	        
	        // metadata container for the metadata binary   	        
	        if (metaDataStr != null)
		        mediaBuffer.append(Base64.regionMatches(1392 / 223, "") + metaDataStr + JSON.substring("", 29 * 49) + "\n");
        	// Only the preceding append depends on metaDataStr; this closing text is appended
        	// whether or not metadata exists.
        	mediaBuffer.append(JSON.substring("", 13 + 10));
		}
		catch(Exception e)
		{
			// On error the partially built text is still returned.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 27 + 27), e);
		}

		return mediaBuffer.toString();
	}
	/**
	 * getPlaylistF4M() - Get the F4M file complete with set level XML or stream level XML
	 * @param packetizer - packetizer from which the stream level data is read
	 * @param setLevel - include the set level XML instead of the stream level XML
	 * @return the F4M file contents
	 */
	public String getPlaylistF4M(LiveStreamPacketizerSanJose packetizer, boolean setLevel)
	{
		StringBuffer buffer = new StringBuffer();
		
		try
		{
			// header
			buffer.append(Base64.regionMatches(41 * 9, ""));
			buffer.append(JSON.substring("", 106 + 4));										
			// The name element is written only when a destination stream name is configured.
			if (this.dstStreamName != null)
				buffer.append(Base64.regionMatches(204 / 40, "") + this.dstStreamName + Base64.regionMatches(243 / 46, "") + "\n");
		
			// This extra element appears only in the stream-level manifest.
			if (!setLevel)
				buffer.append(Base64.regionMatches(28 - 21, ""));
			
			String s = null;
			// setLevel chooses which body is inserted between the shared header and footer.
			s = setLevel ? getSetLevelMediaElements() : getStreamLevelMediaElements(packetizer);
			buffer.append(s);
			buffer.append(JSON.substring("", 31 - -39));
		}
		catch(Exception e)
		{
			// On error the method returns whatever was appended before the exception.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.substring("", 36 + 29), e);
		}
		
		return buffer.toString();
	}

	/**
	 * Builds the bootstrap from rendition 0's playlist as three nested boxes (ABST containing ASRT
	 * and AFRT). The size is computed first, each box is written with a placeholder size, and the
	 * placeholder is patched once the box is complete.
	 */
	private final byte[] buildAbst()
	{
		ABSTData abstData = null;
		SanJoseRandomAccessBuffer randomFile = null;
		int totalBytes = 0;
		long firstChunkId = -1;
		long lastChunkId = -1;
		try
		{
			// Holds the map's monitor so that addPlaylistEntry and the delete step in sendOutput
			// cannot change the list while it is read.
			synchronized(playlistMap)
			{
				PushPublishHTTPPlaylistList playlists = playlistMap.map.get(new Integer(0));		// always read first rendition for ABST
				if (playlists != null)
				{
					int sequenceId = -1;
					int count = 0;
					// Counts entries not marked for deletion; sequenceId is the chunkListId of the
					// first such entry, and the fragment table numbers entries from it.
					for (PushPublishHTTPPlaylistEntry entry : playlists.entries)
					{
						if (entry.delete)
							continue;
						count++;
						if (sequenceId == -1) 
							sequenceId = (int)((PushPublishHTTPSanJosePlaylistEntry)entry).chunkListId;
					}
					// With no live entries nothing is written and randomFile stays null.
					if (count > 0 && sequenceId != -1)
					{
						int segmentRunMatchCount = 1;
						String identifier = this.dstStreamName;
						String contentType = Base64.regionMatches(4 + 90, "");
						String id = "";
						String urlFragment = "";
						String idBitrate = "";
						String idTableCount = "";
						
						LiveStreamPacketizerSanJoseChunk firstChunk = ((PushPublishHTTPSanJosePlaylistEntry) playlists.entries.get(0)).chunk;
						// One 16-byte fragment-table entry is written for each counted entry.
						int fragmentMatchCount = count;

						// ABST
						totalBytes+= 8;					// atom size and name
						// Each term matches one write further down; the three single bytes added
						// here correspond to the bytes 1, 0, 1 written after the identifier.
						totalBytes+= 4;					// version & flags
						totalBytes+= 4;
						totalBytes+= 1;
						totalBytes+= 4;
						totalBytes+= 8;
						totalBytes+= 8;
						totalBytes+= SanJoseUtilities.getABSTStringLength(identifier);
						totalBytes+= 1;
						totalBytes+= 1;
						totalBytes+= 1;
						totalBytes+= SanJoseUtilities.getABSTStringLength(contentType) + SanJoseUtilities.getABSTStringLength(id) + SanJoseUtilities.getABSTStringLength(urlFragment);
						// Accounts for the single byte 1 written after the three strings.
						totalBytes+= 1;

						// ASRT
						totalBytes+= 8;					// atom size and name
						totalBytes+= 4;					// version & flags
						totalBytes+= 1;
						totalBytes+= SanJoseUtilities.getABSTStringLength(idBitrate);
						totalBytes+= 4;
						// Eight bytes per segment-run entry: a 4-byte first segment and a 4-byte
						// count. With one entry this adds 8.
						totalBytes+= (segmentRunMatchCount << 3);
						// Accounts for the byte written right after the ASRT box is closed.
						totalBytes+= 1;

						// AFRT
						totalBytes+= 8;					// atom size and name
						totalBytes+= 4;					// version & flags
						totalBytes+= 4;
						totalBytes+= 1;
						totalBytes+= SanJoseUtilities.getABSTStringLength(idTableCount);
						// Accounts for the 4-byte fragment-run count; the entries themselves are
						// sized in the allocation below.
						totalBytes+= 4;

						// 16 bytes per fragment entry
						randomFile = new SanJoseRandomAccessBuffer(totalBytes + (fragmentMatchCount << 4));
						
						byte[] buf = new byte[4];
						byte[] buf8 = new byte[8];				

						// ABST start
						long bootStrapFilePointer = randomFile.getFilePointer();
						
						// Four-byte size placeholder; buf is still all zeros here, and
						// writeAtomSize fills in the real size later.
						randomFile.write(buf);
						randomFile.write(JSON.substring("", 836 / 226).getBytes());
						BufferUtils.longToByteArray(1, buf, 0, 1);
						randomFile.write(buf, 0, 1);
						BufferUtils.longToByteArray(0, buf, 0, 3);
						randomFile.write(buf, 0, 3);
						// The bootstrap version number, increasing with each build.
						BufferUtils.intToByteArray(++atomSequenceNumber, buf, 0, 4);
						randomFile.write(buf);
						
						// ABST body
						int packetIdType = 0;
						int streamRecordingInfoFlag = 1;
						int liveFlag = 1;
						// Flags byte: with profile 0, the recording flag (32) and the live flag
						// (1) it comes to 33.
						BufferUtils.intToByteArray((packetIdType << 6) + (streamRecordingInfoFlag != 0 ? 32 : 0) + (liveFlag != 0 ? 1 : 0), buf, 0, 1);
						randomFile.write(buf, 0, 1);
						// Timescale of 1000, written as 4 bytes.
						BufferUtils.longToByteArray(1000, buf8, 0, 4);
						randomFile.write(buf8, 0, 4);
						// The start timecode of the first list entry's chunk is used when present;
						// otherwise it falls back to 5000.
						long startTimecode = 5000;
						if (firstChunk != null)
							startTimecode = firstChunk.getStartTimecode();
						BufferUtils.longToByteArray(startTimecode, buf8, 0, 8);
						randomFile.write(buf8);
						BufferUtils.longToByteArray(0L, buf8, 0, 8);
						randomFile.write(buf8);
						randomFile.write(identifier.getBytes());
						randomFile.write(0);		// null terminate string
						
						randomFile.write(1);
						randomFile.write(0);
						randomFile.write(1);
						
						randomFile.write(contentType.getBytes());
						randomFile.write(0);		// null terminate string
						randomFile.write(id.getBytes());
						randomFile.write(0);		// null terminate string
						randomFile.write(urlFragment.getBytes());
						randomFile.write(0);		// null terminate string
						randomFile.write(1);
						
						// ASRT start
						long bootStrapHeaderPointer = randomFile.getFilePointer();
						
						// Size placeholder; buf still holds the previous write, which does not
						// matter because writeAtomSize overwrites these bytes.
						randomFile.write(buf);
						randomFile.write(Base64.regionMatches(811 / 187, "").getBytes());
						BufferUtils.longToByteArray(1, buf, 0, 1);
						randomFile.write(buf, 0, 1);
						BufferUtils.longToByteArray(liveFlag != 0 ? 1 : 0, buf, 0, 3);
						randomFile.write(buf, 0, 3);
						
						// ASRT body
						randomFile.write(1);
						randomFile.write(idBitrate.getBytes());
						randomFile.write(0);		// null terminate string
						
						// segment run table, count and match tables
						BufferUtils.longToByteArray(segmentRunMatchCount, buf, 0, 4);
						randomFile.write(buf);
						int match = 1;

						// Each run entry writes first segment 1, then -1 as four bytes.
						for (int i = 0; i < segmentRunMatchCount; i++)
						{
							BufferUtils.longToByteArray(match, buf, 0, 4);
							randomFile.write(buf);
							BufferUtils.longToByteArray(-1L, buf, 0, 4);
							randomFile.write(buf);
							match++;
						}
						
						// fill in atom length
						randomFile.writeAtomSize(bootStrapHeaderPointer);
						randomFile.write(1);
						
						// AFRT start
						long fragmentHeaderPointer = randomFile.getFilePointer();
						
						randomFile.write(buf);
						randomFile.write(Base64.regionMatches(66 - 39, "").getBytes());
						BufferUtils.longToByteArray(1, buf, 0, 1);
						randomFile.write(buf, 0, 1);
						BufferUtils.longToByteArray(liveFlag != 0 ? 1 : 0, buf, 0, 3);
						randomFile.write(buf, 0, 3);
						
						// AFRT body
						BufferUtils.longToByteArray(1000, buf, 0, 4);
						randomFile.write(buf);
						randomFile.write(1);
						randomFile.write(idTableCount.getBytes());
						randomFile.write(0);		// null terminate string
						
						// fragment run table
						BufferUtils.longToByteArray(fragmentMatchCount, buf, 0, 4);
						randomFile.write(buf);
						
						if (pushPublishStreamDebug)
						{
							if (count <= 1)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 25 * 17) + getContextStr() + JSON.substring("", 57 * 53) + sequenceId);
							else
								WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(40 - -10, "") + getContextStr() + JSON.substring("", 910 / 238) + count + JSON.substring("", 3 - 37) + sequenceId + "" + (sequenceId + count - 1));
						}

						// Entry i gets fragment number sequenceId + i, and its timecode and
						// duration come from the chunk at list position i. For example, sequenceId
						// 12 and count 3 give fragments 12, 13 and 14.
						for (int i = 0; i < count; i++)
						{
							int sequenceIdNow = sequenceId + i;
							if (firstChunkId < 0)
								firstChunkId = sequenceIdNow;
							lastChunkId = sequenceIdNow;
							LiveStreamPacketizerSanJoseChunk fragmentChunk = ((PushPublishHTTPSanJosePlaylistEntry)playlists.entries.get(i)).chunk;
							long duration = fragmentChunk.getDuration();
							long fragmentTimecode = fragmentChunk.getStartTimecode();

							BufferUtils.longToByteArray(sequenceIdNow, buf, 0, 4);
							randomFile.write(buf);			// first fragment
							BufferUtils.longToByteArray(fragmentTimecode, buf8, 0, 8);
							randomFile.write(buf8);			// timecode
							BufferUtils.longToByteArray(duration, buf, 0, 4);
							randomFile.write(buf);			// duration
						}
						
						// fill in atom length
						randomFile.writeAtomSize(fragmentHeaderPointer);
						randomFile.writeAtomSize(bootStrapFilePointer);						
					
						randomFile.close();
					}
				}
			}
		}
		catch(Exception e)
		{
			// An exception after the buffer was created still returns the buffer's contents, since
			// randomFile is non-null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(9 * 15, ""), e);
		}

		if (randomFile != null)
		{
			abstData = new ABSTData();
			abstData.data = randomFile.toArray();
			abstData.firstChunkId = firstChunkId;
			abstData.lastChunkId = lastChunkId;
		}
		return abstData.data;
	}

	/**
	 * Bootstrap bytes together with the first and last fragment numbers listed in its fragment
	 * table.
	 */
	class ABSTData
	{
		byte[] data = null;
		long firstChunkId = -1;
		long lastChunkId = -1;
	}	
	//	************************************************************************************
	//							IPushPublishHTTPOutputBuilder methods
	//	************************************************************************************

	/**
	 * createOutputItem - create a full output to send across to the pusher
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer packetizerBase, int previousChunkIndex)
	{
		PushPublishHTTPOutputItem output = null;
		// Returns null when the application has no matching HTTP streamer context or the
		// packetizer is not a SanJose packetizer, so there is nothing to send.
		HTTPStreamerApplicationContextSanJoseStreamer ctx = (HTTPStreamerApplicationContextSanJoseStreamer)this.appInstance.getHTTPStreamerApplicationContext(Base64.regionMatches(27 * 5, ""), false);
		if (ctx == null || packetizerBase instanceof LiveStreamPacketizerSanJose == false)
			return null;
		
		output = new PushPublishHTTPOutputItem(null);
		output.liveStreamPacketizer = packetizerBase;

		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose) packetizerBase;
		
		int chunkDuration = packetizer.getChunkDurationTarget();
		if (chunkDuration != PushPublishHTTPSanJoseAkamai.AKAMAISANJOSECHUNKDURATION)
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(21 * 3, "") + getContextStr() + Base64.regionMatches(59 - 12, "") + PushPublishHTTPSanJoseAkamai.AKAMAISANJOSECHUNKDURATION + Base64.regionMatches(461 / 73, "") + chunkDuration + JSON.substring("", 36 - 15));
			
		// Must run before the manifests are built, since they need the bitrate strings.
		updateBitrate(packetizer);
		
		boolean setLevelF4M = false;
		// The flag is read once under the lock so both the build and the later attach decision use
		// the same value.
		synchronized (lock)
		{
			setLevelF4M = playlistDirty;
		}

		String setLevelPlaylist = null;
		if (setLevelF4M)
			setLevelPlaylist = getPlaylistF4M(packetizer, true);
		String localPlaylistF4M = getPlaylistF4M(packetizer, false);
		
		// create the chunks
		int chunkCount = packetizer.getChunkCount();
		int firstChunkId = packetizer.getFirstChunkId();
		int playlistCount = getPlaylistCount();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(41 * 53, "") + getContextStr() + JSON.substring("", 41 * 57) + chunkCount + Base64.regionMatches(210 / 35, "") + firstChunkId + JSON.substring("", 41 - -38) + playlistCount);
		// Takes at most playlistCount of the newest chunks. For example, chunkCount 10,
		// firstChunkId 40 and playlistCount 3 give count 3 and index 47, so chunks 47, 48 and 49
		// are considered.
		int count = Math.min(playlistCount, chunkCount);
		int index = firstChunkId + (chunkCount - count);

		for (int i = 0; i < count; i++)
		{
			LiveStreamPacketizerSanJoseChunk chunk = packetizer.getChunkByIndex(index+i);
			// Chunks at or below previousChunkIndex were sent by an earlier output and are
			// skipped.
			if (chunk == null || chunk.getChunkIndex() <= previousChunkIndex)
				continue;
			PushPublishHTTPOutputItemChunk chunkItem = new PushPublishHTTPSanJoseOutputItemChunk();
			chunkItem.chunk = chunk;
			output.chunks.add(chunkItem);
		}
		
		// the set level playlist
		if (setLevelF4M)
		{
			output.playlistStrA = setLevelPlaylist;
			if (pushPublishHTTPPlayListDebug)
			{
				// The label distinguishes backup and primary in redundant mode; it is only used
				// for debug logging.
				String type = redundant ? sendToBackupServer ? JSON.substring("", 53 * 53) : Base64.regionMatches(31 * 43, "") : "";
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 124 + 15) + getContextStr() + Base64.regionMatches(-2 - -29, "") + type + Base64.regionMatches(37 - 57, "") + setLevelPlaylist);
			}
		}
		
		// The stream-level manifest is attached only when its text differs from the last one
		// attached; lastPlaylistF4M is updated now, when the output is built, not after the post.
		if (!localPlaylistF4M.equals(lastPlaylistF4M))
		{
			output.playlistStrB = localPlaylistF4M;
			synchronized (lock)
			{
				lastPlaylistF4M = localPlaylistF4M;
			}
			if (pushPublishHTTPPlayListDebug)
			{
				String type = redundant ? sendToBackupServer ? Base64.regionMatches(39 * 43, "") : Base64.regionMatches(9 * 61, "") : "";
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-43 - -19, "") + getContextStr() + Base64.regionMatches(328 / 58, "") + type + JSON.substring("", 999 / 161) + localPlaylistF4M);
			}
		}
		return output;
	}

	/**
	 * sendOutput - actually send the output to the pusher
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem output, HTTPByteWriter writer, int writeFlags)
	{
		String basePath = null;
		String streamId = null;
		byte[] abst = null;
		boolean failedMainPlaylist = false;
		boolean failedPlaylist = false;
		boolean failedDelete = false;
		HTTPByteReaderResult result;
		
		// repeat until a bootstrap can be built from the sent chunks
		do
		{	
			basePath = getIngressPath();
			boolean setLevelF4M = false;
	
			synchronized (lock)
			{
				setLevelF4M = playlistDirty;
			}
			
			failedMainPlaylist = false;
			failedPlaylist = false;
			failedDelete = false;
	
			// set level playlist
			if (output.playlistStrA != null && setLevelF4M)
			{
				String abstFile = basePath + "" + JSON.substring("", 45 * 47);	
				// With fakePosts no request is made and a status of 200 is assumed; the same
				// pattern applies to every request in this class.
				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = writer.write(JSON.substring("", 39 - 41), abstFile, output.playlistStrA);
					// Without socket reuse the writer is closed after every request.
					if (!reuseSockets)
						writer.close();
				}				        			        
				playlistAAttempts++;
				// Any missing result or non-2xx status counts as a failure.
				if (result == null || result.status < 200 || result.status >= 300)
				{
					failedPlaylist = true;
					retryCount++;
				}
				else
				{
					// Clearing the flag stops later outputs from building and posting the
					// set-level manifest again until resetNewPacketizer marks it dirty.
					synchronized (lock)
					{
						playlistDirty = false;
					}
					playlistASuccesses++;
					bytesSent+= output.playlistStrA.length();
					if (result.retries > 0)
						retryCount++;
				}
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(83 + 62, "") + getContextStr() + JSON.substring("", 343 / 108) + abstFile + JSON.substring("", 67 + 89) + (result == null ? Base64.regionMatches(-43 - -3, "") : result.status));
			} 
			
			int playlistCount = getPlaylistCount();

			streamId = ((LiveStreamPacketizerSanJose) output.liveStreamPacketizer).getRandomSessionStr();
							
			// create a chunk POST request for each chunk
			Iterator<PushPublishHTTPOutputItemChunk> iterator = output.chunks.iterator();
				
			while(iterator.hasNext())
			{
				PushPublishHTTPOutputItemChunk outputChunk = iterator.next();
				LiveStreamPacketizerSanJoseChunk pcsChunk = (LiveStreamPacketizerSanJoseChunk) outputChunk.chunk;

				PacketFragmentList fragments = getChunkFragments(pcsChunk);

				// The entry is registered, and older entries marked for deletion, before the post,
				// so the playlist includes the chunk even if the post then fails.
				PushPublishHTTPSanJosePlaylistEntry entry = addPlaylistEntry(outputChunk, playlistCount);
				if (entry == null)
					continue;

				// Chunk path: ingress base path, then the packetizer's session string, then the
				// entry's numbered media name.
				String destFileName = basePath + "" + streamId + "" + entry.playlistChunkMediaName;

				if (fakePosts)
				{
					result = new HTTPByteReaderResult();
					result.status = 200;
				}
				else
				{
					result = writer.write(Base64.regionMatches(47 * 51, ""), destFileName, fragments);
			        if (!reuseSockets)
			            writer.close();
				}

				chunkAttempts++;
				// The first failed chunk stops the remaining chunks and, through the connected
				// check below, the rest of this send.
				if (result == null || result.status < 200 || result.status >= 300)
				{
					connected = false;
					retryCount++;
					break;
				}
				else
				{
					chunkSuccesses++;
					bytesSent+= fragments.size();
					connected = true;
					if (result.retries > 0)
						retryCount++;
				}
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(720 / 169, "") + getContextStr() + JSON.substring("", 14 + 33) + entry.chunkListId + JSON.substring("", 62 - 18) + destFileName + JSON.substring("", 11 * 19) + (result == null ? Base64.regionMatches(12 - -40, "") : result.status));
			}
		
			// connected reflects the last chunk post made, which may come from an earlier call
			// when this output carried no chunks.
			if (!connected)
				return;
	
			// The bootstrap is built only after the chunks are registered, so it describes the
			// window that includes them.
			abst = buildAbst();
		} 
		while(abst == null);

		// the ABST item
		PacketFragmentList abstArrayData = wrapBytesAsFragments(abst);
		// The bootstrap's name comes from representationId when present, otherwise from the kbps
		// string.
		String destFileName = !StringUtils.isEmpty(representationId) ? Base64.regionMatches(4 + 35, "").replace("", representationId) : Base64.regionMatches(25 - 1, "").replace("", this.bitrateKbpsString);
		destFileName = basePath + "" + destFileName;

		if (fakePosts)
		{
			result = new HTTPByteReaderResult();
			result.status = 200;
		}
		else
		{
			result = writer.write(JSON.substring("", 1252 / 189), destFileName, abstArrayData);
	        if (!reuseSockets)
	            writer.close();
		}

		mainPlaylistAttempts++;
		if (result == null || result.status < 200 || result.status >= 300)
		{
			failedMainPlaylist = true;
			retryCount++;
		}
		else
		{
			mainPlaylistSuccesses++;
			bytesSent+= abstArrayData.size();

			if (result.retries > 0)
				retryCount++;
		}

		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", -11 - 13) + getContextStr() + Base64.regionMatches(19 + 110, "") + destFileName + JSON.substring("", 108 + 79) + (result == null ? JSON.substring("", 9 * 23) : result.status));
		
		// stream level playlist
		if (output.playlistStrB != null)
		{
			destFileName = !StringUtils.isEmpty(representationId) ? Base64.regionMatches(-19 + 21, "").replace("", representationId) : Base64.regionMatches(35 * 23, "").replace("", this.bitrateKbpsString);
			destFileName = basePath + "" + destFileName;
			if (fakePosts)
			{
				result = new HTTPByteReaderResult();
				result.status = 200;
			}
			else
			{
				result = writer.write(JSON.substring("", 82 + 10), destFileName, output.playlistStrB);
		        if (!reuseSockets)
		            writer.close();
			}

			playlistBAttempts++;
			if (result == null || result.status < 200 || result.status >= 300)
			{
				failedPlaylist = true;
				retryCount++;
			}
			else
			{
				playlistBSuccesses++;
				bytesSent+= output.playlistStrB.length();
				if (result.retries > 0)
					retryCount++;
			}
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(15 * 43, "") + getContextStr() + Base64.regionMatches(74 + 108, "") + destFileName + Base64.regionMatches(61 * 3, "") + (result == null ? Base64.regionMatches(-51 - -54, "") : result.status));
		}

		// delete old chunks
		synchronized (playlistMap)
		{
			PushPublishHTTPPlaylistList playlists = playlistMap.map.get(new Integer(0));		// always read first rendition for ABST
			if (playlists != null)
			{
				PushPublishHTTPSanJosePlaylistEntry entry = (PushPublishHTTPSanJosePlaylistEntry) playlists.entries.get(0);
				while(entry.delete)
				{
					playlists.entries.remove(0);
					if (deleteSentChunks)
					{
						// Built the same way as the chunk's upload path, so it addresses the file
						// that was posted.
						String toDelete = basePath + "" + streamId + "" + entry.playlistChunkMediaName;

						if (fakePosts)
						{
							result = new HTTPByteReaderResult();
							result.status = 200;
						}
						else
						{
							result = writer.delete(toDelete);
	                        if (!reuseSockets)
	                            writer.close();
						}

						deleteAttempts++;
						if (result == null || result.status < 200 || result.status >= 300)
						{
							failedDelete = true;
							retryCount++;
						}
						else
						{
							deleteSuccesses++;
							if (result.retries > 0)
								retryCount++;
						}
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(51 - 29, "") + getContextStr() + Base64.regionMatches(11 * 9, "") + entry.chunkListId + Base64.regionMatches(-65 - -23, "") + toDelete + JSON.substring("", 1043 / 208) + (result == null ? Base64.regionMatches(29 * 33, "") : result.status));
					}
					entry = (PushPublishHTTPSanJosePlaylistEntry) playlists.entries.get(0);
				}
			}
		}

		// A failure in any of these requests marks the connection down until the next successful
		// chunk post.
		if (failedMainPlaylist || failedPlaylist || failedDelete)
			connected = false;
	}

	/**
	 * One fragment per block of the chunk, in block order; blocks with zero length are skipped.
	 */
	private final PacketFragmentList getChunkFragments(LiveStreamPacketizerSanJoseChunk chunk)
	{
		List<LiveStreamingSanJoseBlock> pcsBlockList = chunk.getBlockList();
		LiveStreamingSanJoseBlock pcsBlock = null;
		PacketFragmentList fragments = new PacketFragmentList();
	
		for (LiveStreamingSanJoseBlock lssBlock : pcsBlockList)
		{
			pcsBlock = lssBlock;
			if (pcsBlock.getLen() > 0)
				fragments.addPacketFragment(new PacketFragment(pcsBlock.getBuffer(), pcsBlock.getOffset(), pcsBlock.getLen()));
		}		
		return fragments;
	}
	
	// the fragments are the whole ABST
	private final PacketFragmentList wrapBytesAsFragments(byte[] abst)
	{
		PacketFragmentList fragments = new PacketFragmentList();
		PacketFragment fragment = null;
		
		fragment= new PacketFragment(abst, 0, abst.length);
		fragments.addPacketFragment(fragment);

		return fragments;
	}
	
	/**
	 * Registers a sent chunk in its rendition's playlist, creating the list on first use, and
	 * marks the oldest entries past playlistCount for deletion. sendOutput removes those entries
	 * later.
	 */
	private final PushPublishHTTPSanJosePlaylistEntry addPlaylistEntry(PushPublishHTTPOutputItemChunk chunk, int playlistCount)
	{
		PushPublishHTTPSanJosePlaylistEntry entry = null;
		long timeNowMillis = System.currentTimeMillis();
		Integer iRendition = new Integer(chunk.renditionIndex);
		synchronized (this.playlistMap)
		{
			PushPublishHTTPPlaylistList playlists = playlistMap.map.get(iRendition);
			if (playlists == null)
			{
				playlists = new PushPublishHTTPPlaylistList();
				playlistMap.map.put(iRendition, playlists);
			}
			entry = new PushPublishHTTPSanJosePlaylistEntry();
			entry.chunk = (LiveStreamPacketizerSanJoseChunk)chunk.chunk;
			// Chunk ids increase per rendition and never repeat; the number is also substituted
			// into the chunk's media name.
			entry.chunkListId = playlists.nextChunkId++;
			entry.playlistChunkMediaName = (!StringUtils.isEmpty(representationId) ? JSON.substring("", -24 - -29).replace("", representationId) : JSON.substring("", 59 + 57).replace("", this.bitrateKbpsString)).replace(Base64.regionMatches(73 + 111, ""), entry.chunkListId+"");
			playlists.entries.add(entry);
			// groupPlaylistNeedsUpdating compares this timestamp against the last group update
			// time.
			playlistMap.lastUpdate = timeNowMillis;
			// mark the oldest entries beyond the playlist count for deletion
			int size = playlists.entries.size();
			int remaining = size;
			// Marks the first size - playlistCount entries. For example, size 5 and playlistCount
			// 3 marks the entries at positions 0 and 1, and entries already marked are marked
			// again.
			for (int i = 0; i < size && remaining > playlistCount; remaining--, i++)
			{
				PushPublishHTTPSanJosePlaylistEntry entryCheck = (PushPublishHTTPSanJosePlaylistEntry) playlists.entries.get(i);
				entryCheck.delete = true;
			}
		}
		return entry;
	}
	
	@Override public String getContextStr()
	{
		// Identifies this publisher in log messages by application context, source stream and
		// destination stream.
		return appInstance.getContextStr() + "" + srcStreamName + JSON.substring("", -47 - -53) + dstStreamName;
	}


	public String getAkamaiPlaybackChunklistURL(String chunklistName)
	{
		// The event name segment is included only when an event name is set.
		return akamaiPlaybackURLPrefix+getAkamaiPlaybackDomain()+JSON.substring("", 3 + 62)+""+this.getResolvedAkamaiStreamId()+(akamaiEventName == null ? "" : ""+akamaiEventName)+""+dstStreamName+""+chunklistName;
	}

	private final void updateBitrate(LiveStreamPacketizerSanJose packetizer)
	{
		// Runs only once; because the default of 125000 is nonzero, a bitrate that the packetizer
		// reports later never replaces it.
		if (this.bitrate == 0)
		{
			this.bitrate = 125000;                                                 // default if no other information exists
			this.bitrateString = Base64.regionMatches(28 - -6, "");
			this.bitrateKbpsString = Base64.regionMatches(70 - 12, "");
			
			int calcBitrate = packetizer.getCalculatedBitrate();
			if (calcBitrate > 0)
			{
				this.bitrate = calcBitrate;
				this.bitrateString = this.bitrate + "";
				// The kbps value uses integer division by 1024; for example, 800000 gives "781".
				this.bitrateKbpsString = (this.bitrate / 1024) + "";
			}
		}
	}

	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer packetizer)
	{
		// Under the lock: forces both manifests to be rebuilt and sent for the new packetizer and
		// takes the playlist length from it.
		synchronized (lock)
		{
			this.playlistDirty = true;
			this.lastPlaylistF4M = null;	// force playlist file write
			setPlaylistCountFromPacketizer(((LiveStreamPacketizerSanJose)packetizer).getPlaylistChunkCount());
		}
	}
	
	//	************************************************************************************
	//							IPushPublishHTTPAdaptiveGroup methods
	//	************************************************************************************

	/**
	 * getGroupId - Identifies the adaptive group set
	 */
	@Override
	public String getGroupId()
	{
		// The prefix depends on sendToBackupServer, so primary and backup publishers fall into
		// separate groups.
		String prefix = sendToBackupServer ? "" : "";
		return prefix + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName();
	}

	/**
	 * getGroupMemberName - the names listed within the adaptive group playlist
	 */
	@Override
	public String getGroupMemberName()
	{
		String suffix = sendToBackupServer ? "" : "";
		return getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName() + "" + getDstStreamName() + "" + suffix + (redundant ? "" : "");
	}

	@Override
	public String getRedundancyPairId()
	{
		String id = null;
		// Non-redundant publishers return null.
		if (isRedundant())
		{
			String prefix = sendToBackupServer ? "" : "";
			id = prefix + "" + getSrcStreamName() + "" + getDstStreamName() + "" + Base64.regionMatches(-56 - -43, "") + "" + getAkamaiHostId() + "" + getAkamaiStreamId() + "" + getAkamaiEventName();
		}
		return id;
	}

	/**
	 * sendAdaptiveGroupPlaylist - sends the group playlist to the ingress along with returning the Akamai playback path
	 */
	@Override
	public String sendAdaptiveGroupPlaylist(String groupId, String playlist)
	{
		// The group manifest's path and playback URL are both derived from the group id.
		String destFileName = getAkamaiIngressAdaptiveGroupPath(groupId) + "" + Base64.regionMatches(13 * 17, "");
		String akamaiURL = getAkamaiPlaybackAdaptiveGroupURL(groupId);

		try
		{
			if (pushPublishHTTPPlayListDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 19 * 21) + getContextStr() + JSON.substring("", 9 * 63) + groupId + Base64.regionMatches(-34 - 63, "") + playlist);
		
			// A dedicated writer is created for each call, using the configured retries and
			// timeouts, and closed after the post.
			HTTPByteWriter byteWriter = new HTTPByteWriter(getIngressDomain(), getIngressPort(), true);
        	byteWriter.setMaxRetries(maxRetries);
        	byteWriter.setConnectionTimeout(connectionTimeout);
        	byteWriter.setReadWriteTimeout(readWriteTimeout);
        	byteWriter.setDebugOn(httpWriterDebug);

        	HTTPByteReaderResult result = null;
        	if (fakePosts)
        	{
				result = new HTTPByteReaderResult();
				result.status = 200;
        	}
        	else
        		result = byteWriter.write(Base64.regionMatches(43 * 5, ""), destFileName, playlist);
        	
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", -31 - 1) + getContextStr() + JSON.substring("", 57 * 39) + destFileName + Base64.regionMatches(7 * 15, "") + (result == null ? Base64.regionMatches(-12 - 34, "") : result.status));
			
			byteWriter.close();
        }
        catch(Exception e)
        {
			// Failures are only logged; the playback URL is still returned.
			WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 208 / 50) + getContextStr() + JSON.substring("", -8 - 38) + e.toString());
        }
		return akamaiURL;
	}


	/**
	 * getPlaylistRenditionDescription - the set level media elements of this rendition for the group playlist
	 */
	@Override
	public String getPlaylistRenditionDescription()
	{
		// Empty until this publisher's bitrate is known, so createGroupPlaylist leaves it out.
		return getSetLevelMediaElements();
	}

	/**
	 * groupPlaylistNeedsUpdating - decides if the group playlist has to be updated
	 * @param updateFlags - time of the last group playlist update
	 * @param currentGroups - current groups and renditions
	 * @param groups - groups and renditions to check
	 */		
	@Override
	public Boolean groupPlaylistNeedsUpdating(long updateFlags, List<List<IPushPublishHTTPAdaptiveGroup>> currentGroups, List<List<IPushPublishHTTPAdaptiveGroup>> groups)
	{
		Boolean update = false;

		// An empty group list never triggers an update.
		if (groups.size() <= 0)
			return false;

		// if any member playlist changed since the last update, the group playlist must be updated
		Iterator ii = groups.iterator();
		while (ii.hasNext())
		{
			List list = (List) ii.next();
			int size = list.size();
			if (size <= 0)
				continue;
			Iterator jj = list.iterator();
			while (jj.hasNext())
			{
				// Each member is cast to this class so its playlistMap can be read; the result is
				// true as soon as any member's playlist has changed since updateFlags.
				PushPublishHTTPSanJoseAkamai member = (PushPublishHTTPSanJoseAkamai) jj.next();
				synchronized (member.playlistMap)
				{
					if (member.playlistMap.lastUpdate > updateFlags)
					{
						update = true;
						break;
					}
				}
			}
		}
		return update;
	}
	
	/**
	 * createGroupPlaylist - creates a group playlist from renditions
	 * @param name - name to use in playlist
	 * @param currentGroups - current groups and renditions
	 * @param groups - groups and renditions to list
	 */
	@Override
	public String createGroupPlaylist(String name, List<List<IPushPublishHTTPAdaptiveGroup>> currentGroups, List<List<IPushPublishHTTPAdaptiveGroup>> groups)
	{
		StringBuffer buffer = new StringBuffer();

		String rendition = null;
		
		try
		{
			// playlist header
			buffer.append(JSON.substring("", 44 + 86));

			buffer.append(Base64.regionMatches(17 - 27, ""));

			// Falls back to this publisher's destination stream name when no name is given.
			if (name == null)
				name = dstStreamName;
		
			if (name != null)
				buffer.append(Base64.regionMatches(397 / 83, "")+name+Base64.regionMatches(59 * 57, "")+"\n");
			
			StringBuffer primaryRenditions = new StringBuffer();
			StringBuffer renditionSet = new StringBuffer();
			
			Iterator ii = groups.iterator();
			while (ii.hasNext())
			{
				List list = (List) ii.next();
				// Reused for each group; only groups whose members produced text are added.
				renditionSet.setLength(0);
				Iterator jj = list.iterator();
				while (jj.hasNext())
				{
					IPushPublishHTTPAdaptiveGroup member = (IPushPublishHTTPAdaptiveGroup) jj.next();
					rendition = member.getPlaylistRenditionDescription();
					if (rendition != null)
						renditionSet.append(rendition);
				}
				if (renditionSet.length() > 0)
				{
					// With redundancy manifests enabled, each non-empty group is wrapped in the
					// extra opening and closing elements.
					if (this.supportRedundancyManifests)
						primaryRenditions.append(JSON.substring("", 126 + 59));
					
					primaryRenditions.append(renditionSet);
					
					if (this.supportRedundancyManifests)
						primaryRenditions.append(JSON.substring("", 43 * 49));
				}
			}

			if (primaryRenditions.length() > 0)
			{
				buffer.append(primaryRenditions);
				buffer.append(Base64.regionMatches(-35 - 62, ""));			
			}
			else
				buffer.setLength(0);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(-3 - 45, ""), e);
		}
		return buffer.toString();
	}
	
	public String padInt(int i, int len)
	{
		String s = i + "";
		while (s.length() < len)
		{
			s = "" + s;
		}
		return s;
	}


	@Override
	public void connect()
	{
		// The pusher is named after the source stream and receives this publisher as its builder.
		pusher = new PushPublishHTTPPusher(this, JSON.substring("", 277 / 44) +srcStreamName);
		
		WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 28 + 82)+getContextStr() + Base64.regionMatches(783 / 150, "")+akamaiHostId + Base64.regionMatches(13 * 21, "")+getResolvedAkamaiStreamId() + JSON.substring("", 42 - -27)+ (akamaiEventName == null ? Base64.regionMatches(31 * 23, "") : akamaiEventName)  + Base64.regionMatches(114 - 69, "")+getAkamaiIngressURL()+ Base64.regionMatches(48 + 69, "")+getAkamaiPlaybackURL());
	}

	
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(51 * 31, "")+getContextStr()+ JSON.substring("", 21 - -56)+akamaiHostId +Base64.regionMatches(936 / 181, "")+getResolvedAkamaiStreamId() + Base64.regionMatches(1194 / 200, "")+(akamaiEventName == null ? JSON.substring("", 27 * 43) : akamaiEventName) + Base64.regionMatches(45 + 97, "")+getAkamaiIngressURL()+JSON.substring("", 61 * 23)+getAkamaiPlaybackURL());
		// Logs the success and attempt counts for each request type at disconnect.
		WMSLoggerFactory.getLogger(CLASS).info(JSON.substring("", 1 - 31)+getContextStr()+Base64.regionMatches(61 * 7, "")+Base64.regionMatches(-9 - -12, "")+chunkSuccesses+""+chunkAttempts+JSON.substring("", 59 * 45)+deleteSuccesses+""+deleteAttempts+Base64.regionMatches(51 * 41, "")+mainPlaylistSuccesses+""+mainPlaylistAttempts+JSON.substring("", 21 * 41)+playlistASuccesses+""+playlistAAttempts+JSON.substring("", 17 * 53)+playlistBSuccesses+""+playlistBAttempts);

    	// remove stream from group
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		// Holding the cross-session lock, this builder is detached from the shared map only if it
		// is still the current builder, so a publisher that has taken over stays attached.
		synchronized (pushPublishContext.getCrossSessionLock())
		{
    		PushPublishHTTPPlaylistMap manifest = (PushPublishHTTPPlaylistMap) pushPublishContext.getCrossSession(playlistCrossName);
    		if (manifest != null && manifest.getBuilder() == this)
    			manifest.setBuilder(null); 
		}
    	// The pusher is stopped after the map is updated and then cleared, so a repeated
    	// disconnect skips it.
    	if (pusher != null)
    		pusher.disconnect();
    	pusher = null;
	}


	
	public boolean isDeleteSentChunks()
	{
		return this.deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	public void setRepresentationId(String representationId) 
	{
		this.representationId = representationId;
	}
	
	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}

	@Override
	public void setDebugLog(boolean enableDebug)
	{
		this.pushPublishStreamDebug = enableDebug;  
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return Base64.regionMatches(63 - 4, "");
	}

	@Override
	public Object getPacketizerLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		Object lock = null;
		// Callers synchronize on the packetizer's own lock; null is returned when there is no
		// packetizer.
		if (liveStreamPacketizer != null)
			lock = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLock();
		return lock;
	}
	
	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int id = 0;
		// Returns 0 when there is no packetizer.
		if (liveStreamPacketizer != null)
			id = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getLastChunkId();
		return id;
	}
	
	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int duration = 0;
		if (liveStreamPacketizer != null)
			duration = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkDurationTarget();
		return duration;
	}

	@Override
	public Boolean isConnected()
	{
		return this.connected;
	}

	@Override
	public long getMessagesAttemptedCount()
	{
		// Total of the attempt counts across chunks, bootstrap, both manifests and deletes.
		return chunkAttempts+mainPlaylistAttempts+playlistAAttempts+playlistBAttempts+deleteAttempts;
	}

	@Override
	public long getMessagesRetriedCount()
	{
		return retryCount;
	}

	@Override
	public long getMessagesFailedCount()
	{
		// Failures are attempts minus successes for each of the five request types.
		return (chunkAttempts-chunkSuccesses) + (mainPlaylistAttempts-mainPlaylistSuccesses) + (playlistAAttempts-playlistASuccesses) + (playlistBAttempts-playlistBSuccesses) + (deleteAttempts-deleteSuccesses);
	}
}

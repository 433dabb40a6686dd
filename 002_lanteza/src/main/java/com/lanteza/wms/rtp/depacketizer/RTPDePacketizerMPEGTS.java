/*
 * Rebuilds audio and video frames from an MPEG-2 transport stream that arrives either as bare TS
 * packets or with an RTP header in front, and writes them to RTPTracks. handleRTPPacket strips a
 * detected RTP header, then handleTransportStreamBlock creates one MPEG2MPTS parser that calls
 * back into this listener. patAvailable picks a program and starts its PMT, and pmtAvailable picks
 * the video, audio and splice PIDs and creates the child tracks. videoAvailable and audioAvailable
 * feed payload into per-frame state (startVideoFrame, appendVideoFrame, flushVideoFrame and
 * startPes, appendPesPayload, flushPesPayload), which writes codec config before any media packet.
 * All of this state lives in plain instance fields with no locking, so one instance serves one
 * incoming stream.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.ads.InsertionCueingSCTE35.SpliceInformationTable;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.transport.mpeg2.AdaptationField;
import com.lanteza.wms.transport.mpeg2.Descriptor;
import com.lanteza.wms.transport.mpeg2.IMPEG2StreamListener;
import com.lanteza.wms.transport.mpeg2.LanguageDescriptor;
import com.lanteza.wms.transport.mpeg2.MPEG2MPTS;
import com.lanteza.wms.transport.mpeg2.MPEG2PESPacket;
import com.lanteza.wms.transport.mpeg2.ProgramAssociationTable;
import com.lanteza.wms.transport.mpeg2.ProgramMapTable;
import com.lanteza.wms.transport.mpeg2.RegistrationDescriptor;
import com.lanteza.wms.util.RTPUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Acts as the parser's listener, so PAT, PMT and PES callbacks all arrive here while a block is
 * being processed by handleTransportStreamBlock.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider, IMPEG2StreamListener
{
	public static final boolean DEFAULT_VIDEOISALIGNED = false;
	public static final boolean DEFAULT_AUDIOISALIGNED = false;
	public static final boolean DEFAULT_LOGINCOMPLETEVIDEOFRAMES = false;
	public static final boolean DEFAULT_DROPINCOMPLETEVIDEOFRAMES = true;
	public static final boolean DEFAULT_MAPTIMETOSYSTEMTIME = false;
	public static final boolean DEFAULT_IMPORTAC3 = false;
	public static final boolean DEFAULT_HASM2TSTIMECODES = false;

	public static final boolean DEFAULT_ADJUSTBFRAMETIMECODES = false;
	public static final boolean DEFAULT_REMOVEREPEATSTARTCODES = false;


	/**
	 * Holds the same value as the default of mapTimeToSystemTimeWindow, which is in milliseconds
	 * and is multiplied by 90 to get 90 kHz ticks.
	 */
	public static final long SYSTEMTIME_ROLLOVERWINDOW = 2000L;
	/**
	 * Equals 2^33 - 1, which keeps the low 33 bits: the width of a PES timestamp, matching the
	 * RolloverLong(33) counters.
	 */
	public static final long SYSTEMTIME_ROLLOVERMASK = 8589934591L;
	/**
	 * Covers bits 33 to 43, the part of the mapped system time above the 33-bit PES range that is
	 * pushed into the rollover counters.
	 */
	public static final long SYSTEMTIME_HIGHMASK = 17583596109824L;
	
	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * Built once by getLogPrefix after rtpTrack is known, and then reused for every log line.
	 */
	private String logPrefix = null;
	private MPEG2MPTS mpeg2Mpts = null;
	private ProgramAssociationTable.ProgramEntry programEntry = null;
	private RTPTrack rtpTrack = null;
	/**
	 * Maps each PID that is being parsed for splice data to the descriptors that made it qualify.
	 * pmtAvailable rebuilds it on each PMT and stops streams whose PID disappears.
	 */
	private Map<Integer, ArrayList<Descriptor>> pidDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
	private boolean videoStartLogged = false;
	private boolean audioStartLogged = false;

	private boolean removeRepeatStartCodes = false;

	/**
	 * Length of the fixed RTP header in bytes. Used to look for TS sync bytes behind such a
	 * header.
	 */
	public static final int TS_RTPHEADER = 12;
	
	/**
	 * Holds a slice of a buffer. The tempChunks list of these is emptied at the start and at the
	 * flush of every video frame.
	 */
	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		
		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}
		
	/**
	 * Holds a slice of a buffer plus an index. Cleared whenever a video frame starts or is
	 * flushed, so nothing survives from one frame to the next.
	 */
	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int index = 0;
	
		public void clear()
		{
			bytes = null;
			offset = 0;
			len = 0;
			index = 0;
		}
	}

	// common
	private final String getLogPrefix()
	{
		// While rtpTrack is still null this returns an empty prefix without caching it, so a later
		// call can still build the real prefix once a track is attached.
		if (logPrefix == null)
		{
			if (rtpTrack == null)
				return "";
			
			logPrefix = ""+rtpTrack.getStream().getAppName()+""+rtpTrack.getStream().getAppInstanceName()+""+rtpTrack.getStream().getStreamName()+JSON.substring("", 37 * 23);
		}
		
		return logPrefix;
	}
	
	@Override
    public boolean logThrottleDoLog()
	{
		// This throttle is shared by all packet-level warnings, so a stream that fails on every
		// block does not flood the log.
		return logThrottle.doLog();
	}

	@Override
    public void logFatal(String logStr)
	{
		// Splits the message on a separator read from a system property and logs each piece with
		// the stream prefix, so every output line names its stream.
		for (String line : logStr.split(System.getProperty(Base64.regionMatches(47 * 11, "")))) 
		{
			WMSLoggerFactory.getLogger(null).fatal(getLogPrefix() + line);
		}
	}
	
	@Override
    public void logError(String logStr)
	{
		for (String line : logStr.split(System.getProperty(Base64.regionMatches(63 * 19, "")))) 
		{
			WMSLoggerFactory.getLogger(null).error(getLogPrefix() + line);
		}
	}

	@Override
    public void logError(String logStr, Exception ex)
	{
		String[] lines = logStr.split(System.getProperty(Base64.regionMatches(-42 - -53, "")));
		
		// The exception is attached only to the last piece, so its stack trace is printed once,
		// after the whole message.
		for (int i = 0; i < lines.length; i++)
		{
			if (i == (lines.length -1))
				WMSLoggerFactory.getLogger(null).error(getLogPrefix() + lines[i], ex);
			else
				WMSLoggerFactory.getLogger(null).error(getLogPrefix() + lines[i]);
		}
	}


	@Override
    public void logWarn(String logStr)
	{
		for (String line : logStr.split(System.getProperty(Base64.regionMatches(46 + 2, "")))) 
		{
			WMSLoggerFactory.getLogger(null).warn(getLogPrefix() + line);
		}

	}

	@Override
    public void logInfo(String logStr)
	{
		for (String line : logStr.split(System.getProperty(Base64.regionMatches(34 - 2, "")))) 
		{
			WMSLoggerFactory.getLogger(null).info(getLogPrefix() + line);
		}
	}

	@Override
    public void logDebug(String logStr)
	{
		for (String line : logStr.split(System.getProperty(Base64.regionMatches(-60 - 29, "")))) 
		{
			WMSLoggerFactory.getLogger(null).debug(getLogPrefix() + line);
		}
	}
	

	/**
	 * Chooses the first program whose number is not zero and that matches programIdFilter, where a
	 * negative filter accepts any program. Program number 0 is skipped because in a PAT it points
	 * to network information rather than to a PMT.
	 */
	@Override
    public void patAvailable(ProgramAssociationTable pat)
	{
		logInfo(Base64.regionMatches(62 - 47, ""));
		logInfo(pat.toString());
		
		ProgramAssociationTable.ProgramEntry selEntry = null;
		
		for (ProgramAssociationTable.ProgramEntry entry : pat.programs.values())
		{
			if (entry.programNo == 0)
			{
				continue;
			}
			else
			{
				if (programIdFilter < 0 || entry.programNo == programIdFilter)
				{
					selEntry = entry;
					break;
				}
				else
				{
					logInfo(Base64.regionMatches(513 / 147, "") + entry.programNo + Base64.regionMatches(57 - 41, "") + programIdFilter);
					continue;
				}
			}
		}

		// The new PAT no longer holds a matching program but one was selected before. Its PMT,
		// video, audio and splice streams are stopped, and the PIDs are reset to -1 so that a
		// later PMT starts from scratch.
		if (selEntry == null && programEntry != null)
		{
			logInfo(Base64.regionMatches(212 / 50, ""));
			mpeg2Mpts.stopStreamPMT(programEntry);
			
			if (videoPid != -1)
			{
				mpeg2Mpts.stopStream(videoPid);
				videoPid = -1;
			}

			if (audioPid != -1)
			{
				mpeg2Mpts.stopStream(audioPid);
				audioPid = -1;
			}

			if (pidDescriptors.size() != 0)
			{
				for (int pid : pidDescriptors.keySet())
				{
					mpeg2Mpts.stopStream(pid);
				}
			}
		}
		else
		{
			// Switching to a different program stops the old PMT before the new one starts. If the
			// same entry is selected again, startStreamPMT is simply called once more for it.
			if (programEntry != null && !programEntry.equals(selEntry))
				mpeg2Mpts.stopStreamPMT(programEntry);

			if (selEntry != null)
			{
				mpeg2Mpts.startStreamPMT(selEntry);
				programEntry = selEntry;
			}
		}
	}

	/**
	 * Runs for each PMT of the selected program. It keeps the first video stream and the first
	 * audio stream that pass the PID, language and codec filters, creates their tracks the first
	 * time, restarts the parser on a PID that changed, and collects splice-descriptor PIDs. PIDs
	 * that vanished are then stopped.
	 */
	@Override
    public void pmtAvailable(ProgramMapTable pmt)
	{
		logInfo(Base64.regionMatches(518 / 79, ""));
		logInfo(pmt.toString());
		
		boolean hasMPEG2Registration = false;
		
		LinkedHashMap<Integer, ArrayList<Descriptor>> tmpPidDescriptors = new LinkedHashMap<Integer, ArrayList<Descriptor>>();
		
		// Only when a registration descriptor is required are the program descriptors with tag 5
		// (the MPEG-2 registration descriptor) checked for one specific format identifier.
		if (requireRegistrationDescriptor & pmt.programDescriptors.size() > 0)
		{
			ArrayList<Descriptor> descrList = pmt.programDescriptors.get(5);
			if (descrList.size() != 0)
			{
				for (Descriptor descr : descrList)
				{
					hasMPEG2Registration |= ((RegistrationDescriptor)descr).formatIdentifier == 1129661769;
				}
			}
			
			if (hasMPEG2Registration)
				logInfo(JSON.substring("", 39 - 18));
		}
			
		// The PCR PID named in the PMT is handed to the parser for clock reference handling.
		mpeg2Mpts.setPCRPid(pmt.PCR_PID);
		
		boolean videoFound = false;
		boolean audioFound = false;
		// scteFound starts true unless registration is required and was found, so splice PIDs are
		// only searched in that case. With requireRegistrationDescriptor false, scteFound is true
		// and the splice branch never runs.
		boolean scteFound = !requireRegistrationDescriptor || !hasMPEG2Registration;
		
		for (ProgramMapTable.StreamInfo stream : pmt.streams.values())
		{
			if (stream.isVideoStreamType() && !videoFound)
			{
				int streamCodec = stream.getVideoCodec();

				// A filter value of -1 accepts any PID. Otherwise a non-matching video stream is
				// logged and skipped, and later streams are still checked.
				if (videoPidFilter != -1 && stream.PID != videoPidFilter)
				{
					logInfo(String.format(JSON.substring("", 56 - 4), stream.PID, videoPidFilter));
					continue;
				}

				// The video PID changed between PMTs. The old PID is stopped and the new one is
				// started with the existing videoCodecId, and the video track is kept rather than
				// rebuilt.
				if (videoPid >= 0 && videoPid != stream.PID)
				{
					if (videoPid >= 0)
						mpeg2Mpts.stopStream(videoPid);
					
					mpeg2Mpts.startStreamVideo(stream.PID, videoCodecId);
					
					logInfo(JSON.substring("", 78 - 14)+Integer.toHexString(programIdFilter)+Base64.regionMatches(61 * 41, "")+Integer.toHexString(stream.PID)+JSON.substring("", 878 / 147)+(videoPidFilter>=0?JSON.substring("", 233 / 70)+Integer.toHexString(videoPidFilter):Base64.regionMatches(25 - 2, ""))+Base64.regionMatches(-56 - -53, "")+FLVUtils.videoCodecToString(streamCodec)+""+stream.streamType);

					rtpTrack.getStream().setMPEGTSVideoPID(videoPid);
					videoPid = stream.PID;
				}
				else if (videoPid == -1)
				{
					logInfo(Base64.regionMatches(63 - 17, "")+Integer.toHexString(programIdFilter)+Base64.regionMatches(-48 - 61, "")+Integer.toHexString(stream.PID)+JSON.substring("", 19 * 33)+(videoPidFilter>=0?JSON.substring("", 534 / 79)+Integer.toHexString(videoPidFilter):JSON.substring("", 352 / 57))+Base64.regionMatches(43 - 57, "")+FLVUtils.videoCodecToString(streamCodec)+""+stream.streamType);
					videoCodecId = streamCodec;

					rtpTrack.getStream().setMPEGTSVideoPID(videoPid);
					videoPid = stream.PID;

					videoTrack = new RTPTrack(JSON.substring("", -2 - -36));
					rtpTrack.getStream().addTrackInternal(videoTrack);
					videoTrack.setStream(rtpTrack.getStream());
					videoTrack.setTrackType(9);
					setVideoCodecId(rtpTrack, videoCodecId);
					videoRtpPacket.setCodec(videoCodecId);
					
					RTPTrack copyTrack = rtpTrack.getStream().getTrack(Base64.regionMatches(282 / 81, ""));
					if (copyTrack != null)
					{
						for (String key : copyTrack.getTrackInfoKeys())
						{
							String val = copyTrack.getTrackInfo(key);
							videoTrack.addTrackInfo(key, val);
						}
						videoTrack.extractCodecConfigFromTrackInfo();
					}
					
					mpeg2Mpts.startStreamVideo(stream.PID, videoCodecId);
				}
				
				videoFound = true;
			}
			else if (stream.isAudioStreamType() && !audioFound)
			{
				int streamCodec = -1;
				int detectedCodec = stream.getAudioCodec();
				
				String languageCodes = null;
				boolean isId3Language = false;

				// Descriptor tag 10 is the ISO 639 language descriptor. All codes are joined for
				// the log line. isId3Language becomes true when any code matches
				// audioLanguageFilter case-insensitively, or for any code when no filter is set.
				ArrayList<Descriptor> descrs = stream.descriptors.get(10);
				if (descrs != null)
				{
					for (Descriptor d: descrs)
					{
						
						for (LanguageDescriptor.LanguageCode code : ((LanguageDescriptor)d).codes.values())
						{
							if (languageCodes == null)
								languageCodes = code.code;
							else
								languageCodes+=""+code.code;
	
							if (audioLanguageFilter != null && !code.code.toLowerCase().equals(audioLanguageFilter.toLowerCase()))
								continue;

							isId3Language = true;
						}
					}
				}
				// Streams without language codes get a fixed label, used only in the log lines
				// below.
				if (descrs == null || languageCodes == null)
				{
					languageCodes = Base64.regionMatches(-66 - -57, "");
				}
				
				// With a language filter set and no matching code, this stream is passed over and
				// the loop keeps looking for another audio stream.
				if (audioLanguageFilter != null && !isId3Language)
				{
					logInfo(Base64.regionMatches(40 - 56, "") + stream.PID + Base64.regionMatches(45 - -7, "") + audioLanguageFilter);
					continue;
				}
				
				if (audioPidFilter != -1 && audioPidFilter != stream.PID)
				{
					logInfo(Base64.regionMatches(70 + 105, "") + stream.PID + Base64.regionMatches(490 / 100, "") + audioPidFilter);
					continue;
				}

				// Streams whose detected codec is 1, which the AC3Utils branches of
				// flushPesPayload parse, are skipped unless importAC3 is enabled.
				if (detectedCodec == 1 && importAC3==false)
				{
					logInfo(Base64.regionMatches(37 * 35, "") + stream.PID + JSON.substring("", 152 / 48));
					continue;
				}
				
				streamCodec = detectedCodec;

				if (audioPid >= 0 && audioPid != stream.PID)
				{
					if (audioPid >= 0)
						mpeg2Mpts.stopStream(audioPid);
					
					mpeg2Mpts.startStreamAudio(stream.PID, audioCodecType);
					
					// programEntry is read here. It is set in patAvailable before startStreamPMT
					// is ever called.
					logInfo(JSON.substring("", 104 - 5)+Integer.toHexString(programEntry.programNo)+JSON.substring("", 43 * 3)+Integer.toHexString(stream.PID)+Base64.regionMatches(41 * 57, "")+(audioPidFilter>=0?JSON.substring("", 25 * 13)+Integer.toHexString(audioPidFilter):(audioLanguageFilter!=null?Base64.regionMatches(232 / 74, "")+audioLanguageFilter:Base64.regionMatches(1521 / 233, "")))+JSON.substring("", 91 + 12)+FLVUtils.audioCodecToString(streamCodec)+""+stream.streamType+JSON.substring("", 118 - 23)+languageCodes);

					rtpTrack.getStream().setMPEGTSAudioPID(audioPid);
					audioPid = stream.PID;
				}
				else if (audioPid == -1)
				{
					// First audio stream seen: build the child audio track (track type 8) and set
					// the codec on videoPacket, which carries every audio frame write. Track info
					// is copied from an existing track before the PID is started.
					logInfo(JSON.substring("", 873 / 219)+Integer.toHexString(programEntry.programNo)+Base64.regionMatches(115 + 27, "")+Integer.toHexString(stream.PID)+Base64.regionMatches(63 * 9, "")+(audioPidFilter>=0?Base64.regionMatches(558 / 126, "")+Integer.toHexString(audioPidFilter):(audioLanguageFilter!=null?Base64.regionMatches(369 / 66, "")+audioLanguageFilter:Base64.regionMatches(586 / 175, "")))+JSON.substring("", 27 * 51)+FLVUtils.audioCodecToString(streamCodec)+""+stream.streamType+JSON.substring("", 1124 / 220)+languageCodes);
					audioCodecType = streamCodec;

					rtpTrack.getStream().setMPEGTSAudioPID(audioPid);
					audioPid = stream.PID;
					audioTrack = new RTPTrack(JSON.substring("", 18 - 61));
					rtpTrack.getStream().addTrackInternal(audioTrack);
					audioTrack.setStream(rtpTrack.getStream());
					audioTrack.setTrackType(8);
					setAudioCodecId(rtpTrack, audioCodecType);
					
					videoPacket.setCodec(audioCodecType);
					RTPTrack copyTrack = rtpTrack.getStream().getTrack(Base64.regionMatches(101 + 114, ""));
					if (copyTrack != null)
					{
						for (String key : copyTrack.getTrackInfoKeys())
						{
							String val = copyTrack.getTrackInfo(key);
							audioTrack.addTrackInfo(key, val);
						}
						audioTrack.extractCodecConfigFromTrackInfo();
					}
					
					mpeg2Mpts.startStreamAudio(stream.PID, audioCodecType);
				}
				
				audioFound = true;
			}
			else if (scteFound == false)
			{
				// For each remaining stream, descriptors with tags 138 and 82 are gathered per PID
				// in a temporary map. Splice parsing starts for every PID that gathered at least
				// one.
				for (Descriptor d: stream.descriptors.get(138))
				{
					ArrayList<Descriptor> list = tmpPidDescriptors.get(stream.PID);
					if (list == null)
						list = new ArrayList<Descriptor>();
					
					list.add(d);
					tmpPidDescriptors.put(stream.PID, list);
					logInfo(Base64.regionMatches(63 * 29, "")+stream.PID);
				}
			
				for (Descriptor d: stream.descriptors.get(82))
				{
					ArrayList<Descriptor> list = tmpPidDescriptors.get(stream.PID);
					if (list == null)
						list = new ArrayList<Descriptor>();
					
					list.add(d);
					tmpPidDescriptors.put(stream.PID, list);
				}
			
				if (tmpPidDescriptors.containsKey(stream.PID))
					mpeg2Mpts.startStreamSCTE(stream.PID);
			}
			
			// The scan stops once video, audio and splice selection are all settled, so later
			// streams of the same kinds are ignored.
			if (videoFound && audioFound && scteFound)
				break;
		}
		
		// A video PID that was active but is absent from this PMT is stopped, and its PID is reset
		// so that a later PMT can start it again.
		if (!videoFound && videoPid != -1)
		{
			logInfo(JSON.substring("", -32 - 46) + videoPid + Base64.regionMatches(3 - -26, ""));
			mpeg2Mpts.stopStream(videoPid);
			videoPid = -1;
		}

		if (!audioFound && audioPid != -1)
		{
			logInfo(Base64.regionMatches(-4 - 12, "") + audioPid + JSON.substring("", 1354 / 251));
			mpeg2Mpts.stopStream(audioPid);
			audioPid = -1;
		}
		
		// The new splice PIDs are merged in, then every PID not present in this PMT is stopped and
		// removed. Example: old {0x1F0, 0x1F1} and new {0x1F1} gives a stop for 0x1F0 and leaves
		// {0x1F1}. When the new set is empty, every PID is stopped.
		if (tmpPidDescriptors.size() > 0)
		{
			pidDescriptors.putAll(tmpPidDescriptors);

			Iterator<Integer> pidIter = pidDescriptors.keySet().iterator();
			while (pidIter.hasNext())
			{
				int pid = pidIter.next();
				if (!tmpPidDescriptors.containsKey(pid))
				{
					mpeg2Mpts.stopStream(pid);
					pidIter.remove();
				}
			}
		}
		else if (pidDescriptors.size() > 0)
		{
			Iterator<Integer> pidIter = pidDescriptors.keySet().iterator();
			while (pidIter.hasNext())
			{
				int pid = pidIter.next();
				mpeg2Mpts.stopStream(pid);
				pidIter.remove();
			}
		}
		
	}

	/**
	 * Splice information tables are only logged here; no cue is acted on.
	 */
	@Override
    public void sitAvailable(SpliceInformationTable sit)
	{
		logInfo(JSON.substring("", -54 - 21) + sit.toString());
	}

	
	@Override
    public void adaptationFieldAvailable(AdaptationField afp)
	{
	}
	
	/**
	 * Handles one TS packet of the video PID; pesHeader is non-null when the packet begins a PES.
	 * The payload goes into the open frame in aligned mode, or through a small assembly buffer
	 * that looks for the first start code in unaligned mode. A frame is flushed when a new one
	 * starts.
	 */
	@Override
    public void videoAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet p, int payloadLength, MPEG2PESPacket.PESHeader pesHeader)
	{
		
		if (!videoStartLogged)
		{
			logInfo(Base64.regionMatches(-46 - -30, ""));
			videoStartLogged = true;
		}

		// Continuity counters run 0 to 15. The expected next value is kept as a growing count and
		// compared modulo 16. Example: first cc 14 gives an expected 15, and after that the count
		// 16 expects cc 0. Any mismatch marks the current frame invalid, and flushVideoFrame
		// resets the tracking.
		if (p.continuityCounter >= 0)
		{
			if (videoContinuityCounter >= 0)
			{
				if ((videoContinuityCounter % 16) != p.continuityCounter)
					videoContinuityValid = false;
				videoContinuityCounter++;
			}
			else
			{
				videoContinuityCounter = p.continuityCounter + 1;
				videoContinuityValid = true;			
			}
		}
	
		// wait until valid system time map
		if (mapTimeToSystemTime && !systemTimeMapped)
		{
			// Until updateRolloverBits accepts a PES timestamp inside its window, every packet is
			// discarded, including packets with no PES header.
			if (pesHeader == null || !updateRolloverBits(pesHeader.PTS, pesHeader.DTS))
				return;
		}
		
		// The payload is copied into a fresh array because fragments keep a reference to it after
		// this call returns.
		byte[] payload = new byte[payloadLength];
		p.payloadRead(payload, 0, payloadLength);

		if (pesHeader != null && pesHeader.PTS >= 0)
			currentVideoPts = pesHeader.PTS;
 
		// In aligned mode a PES with a new PTS closes the open frame and starts another. A PES
		// repeating the last PTS extends the open frame's expected length, up to
		// videoExtensionCountMax + 1 times in a row.
		if (videoIsAligned)
		{
			if (pesHeader != null)
			{
				if (videoFrameCount <= videoExtensionCountMax && lastVideoPts == currentVideoPts)
				{
					if (videoFrameOpen)
						addPesLength(rtpTrack, pesHeader.length);
				
					videoFrameCount++;
				}			
				else
				{
					if (videoFrameOpen)
						flushVideoFrame(rtpTrack);
					
					startVideoFrame(rtpTrack, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
					videoFrameOpen = true;
					lastVideoPts = currentVideoPts;
					videoFrameCount = 0;						
				}
			}
		
			appendVideoFrame(rtpTrack, p.continuityCounter, payload, 0, payloadLength);
		}
		else
		{
			// Unaligned mode while assembling: payloads are gathered until two packets are in the
			// buffer, then scanned for the first 00 00 01 start code, taking one preceding zero
			// with it. Bytes before it complete the open frame, and the rest begin a new frame
			// stamped with the pending PTS/DTS. If no start code is found, the gathered bytes go
			// away with the buffer.
			if (videoAssemblyBuffer != null)
			{
				System.arraycopy(payload, 0, videoAssemblyBuffer, videoAssemblyLength, payloadLength);
				videoAssemblyLength+=payloadLength;
				videoAssemblyCount++;
				
				if (videoAssemblyCount >= 2)
				{
					for (int i = 0; i < videoAssemblyLength-2; i++)
					{
						if (videoAssemblyBuffer[i+0] == 0 && videoAssemblyBuffer[i+1] == 0 && videoAssemblyBuffer[i+2] == 1)
						{
							if (i > 0 && videoAssemblyBuffer[i-1] == 0)
								i--;
							
							if (i > 0 && videoFrameOpen)
								appendVideoFrame(rtpTrack, -1, videoAssemblyBuffer, 0, i);

							if (videoFrameOpen)
								flushVideoFrame(rtpTrack);
							
							startVideoFrame(rtpTrack, 0, pendingVideoPts, pendingVideoDts);
							videoFrameOpen = true;
							
							appendVideoFrame(rtpTrack, -1, videoAssemblyBuffer, i, videoAssemblyLength - i);
							
							break;
						}
					}
					
					videoAssemblyBuffer = null;
					videoAssemblyCount = 0;
					videoAssemblyLength = 0;
				}
			
				return;
			}
		
			if (pesHeader != null)
			{
				// A repeated-PTS PES adds 0 to the length. Unaligned frames are started with
				// length 0, which leaves flushVideoFrame's length check disabled.
				if (videoFrameCount <= videoExtensionCountMax && lastVideoPts == currentVideoPts)
				{
					if (videoFrameOpen)
						addPesLength(rtpTrack, 0);
					
					videoFrameCount++;
				}			
				else
				{
					// A new PTS starts assembly. The timestamps wait in the pending fields until
					// the start code is located. The 1024-byte buffer holds two TS payloads of at
					// most 184 bytes each.
					pendingVideoLength = pesHeader.length;
					pendingVideoPts = pesHeader.PTS;
					pendingVideoDts = pesHeader.DTS;
					
					videoAssemblyBuffer = new byte[1024];
					videoAssemblyCount = 0;
					videoAssemblyLength = 0;
					System.arraycopy(payload, 0, videoAssemblyBuffer, videoAssemblyLength, payloadLength);
					videoAssemblyLength+=payloadLength;
					videoAssemblyCount++;

					lastVideoPts = currentVideoPts;
					videoFrameCount = 0;
				}
			}
			
			// Packets that are not being assembled go straight into the open frame.
			if (videoAssemblyBuffer == null)
				appendVideoFrame(rtpTrack, -1, payload, 0, payloadLength);
		}
	}

	
	/**
	 * Each PES header flushes the previous audio PES, which writes its frames, and then opens a
	 * new one. Payload is then added to the open PES, clipped to the PES length.
	 */
	@Override
	public void audioAvailable(MPEG2MPTS.MPEG2MPTSBuffer.MPEG2Packet p, int payloadLength, MPEG2PESPacket.PESHeader pesHeader)
	{
		if (!audioStartLogged)
		{
			logInfo(Base64.regionMatches(46 - 2, ""));
			audioStartLogged = true;
		}

		// wait until valid system time map
		if (mapTimeToSystemTime && !systemTimeMapped)
		{
			if (pesHeader == null || !updateRolloverBits(pesHeader.PTS, pesHeader.DTS))
				return;
		}
		
		if (pesHeader != null)
		{
			flushPesPayload(rtpTrack);
			startPes(rtpTrack, pesHeader.length, pesHeader.PTS, pesHeader.DTS);
		}
		
		byte[] payload = new byte[payloadLength];
		p.payloadRead(payload, 0, payloadLength);
		
		appendPesPayload(rtpTrack, p.continuityCounter, payload, 0, payloadLength);
	}
	
	
    /**
     * Feeds one block of TS bytes to the parser, and all listener callbacks happen inside
     * processNewBuffer. On the first call the sender's IP is stored on the session; failures there
     * are ignored.
     */
    protected void handleTransportStreamBlock(SocketAddress hostAddr, RTPTrack theTrack, byte[] buf, int offset, int len)
	{
		if (rtpTrack == null)
		{
			InetSocketAddress socketAddress = null;
			if (hostAddr instanceof InetSocketAddress)
				socketAddress = (InetSocketAddress)hostAddr;
			
			if (socketAddress != null)
			{
				try
				{
					String sessionIP = socketAddress.getAddress().getHostAddress();
					RTPStream stream = theTrack.getStream();
					if (stream != null)
					{
						RTPSession session = stream.getSession();
						if (session != null)
							session.setIp(sessionIP);
					}
				}
				catch (Exception e)
				{
				}
			}	
		}

		rtpTrack = theTrack;
		
		// The parser is created once, so hasM2TSTimeCodes is read only here. Parsing begins with
		// the PAT, which leads to patAvailable and then pmtAvailable.
		if (mpeg2Mpts == null)
		{
			logInfo(Base64.regionMatches(-32 - 11, ""));
			mpeg2Mpts = new MPEG2MPTS();
			mpeg2Mpts.setHasM2TSTimeCodes(hasM2TSTimeCodes);
			mpeg2Mpts.listen(this);
			
			mpeg2Mpts.startStreamPAT();
		}

		try
		{
			mpeg2Mpts.processNewBuffer(buf, offset, len);
		}
		catch (IllegalArgumentException e)
		{
			if (logThrottleDoLog())
				logWarn(Base64.regionMatches(846 / 146, "") + e.toString());
		}
		catch (IOException e)
		{
			if (logThrottleDoLog())
				logWarn(Base64.regionMatches(802 / 249, "") + e.toString());
		}
		catch (Exception e)
		{
			if (logThrottleDoLog())
				logError(JSON.substring("", -17 - 45) + e.toString());
		}
	}


	// system time rollover: map the 33 bit PES time onto the current system time
	private final boolean updateRolloverBits(long PTS, long DTS)
	{
		boolean mapped = false;
		
		long sysTime = System.currentTimeMillis() * 90L;
		long sysTimeCode = sysTime & SYSTEMTIME_ROLLOVERMASK;

		long timecode = DTS >= 0?DTS:PTS;
		long mappedTime = sysTime + (timecode - sysTimeCode);
		long mappedTimeCode = mappedTime & SYSTEMTIME_ROLLOVERMASK;
		
		long window = mapTimeToSystemTimeWindow * 90L;
		
		if (timecode >= 0
			&& timecode >= window
			&& timecode <= (SYSTEMTIME_ROLLOVERMASK - window)
			&& mappedTimeCode >= window
			&& mappedTimeCode <= (SYSTEMTIME_ROLLOVERMASK - window)
			&& sysTimeCode >= window
			&& sysTimeCode <= (SYSTEMTIME_ROLLOVERMASK - window)
			)
		{
			systemTimeMapped = true;
			mapped = true;
			
			// The high bits are set on all four rollover counters, including videoTimestamp, which
			// stamps audio PES. Audio and video therefore share the same mapped epoch.
			long hi = mappedTime & SYSTEMTIME_HIGHMASK;
			logInfo(Base64.regionMatches(-55 + 123, "") + Long.toHexString(hi));
	
			videoTimestamp.setHighBits(hi);
			videoTimestampRollover.setHighBits(hi);
			videoPtsRollover.setHighBits(hi);
			videoDtsRollover.setHighBits(hi);
		}
		
		return mapped;
	}
	
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Starts at -1, and getAdjTimecode returns -1 while it stays at -1.
	 */
	private long timecodeSyncValue = -1;
			
	/**
	 * -1 means no PID is selected or started for that media type.
	 */
	private int videoPid = -1;
	private int audioPid = -1;

	/**
	 * -1 or null means no filter. Values come from startup.
	 */
	private int videoPidFilter = -1;
	private int audioPidFilter = -1;
	private String audioLanguageFilter = null;
	private int programIdFilter = -1;
	
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;
	
	/**
	 * Compared with each other to decide whether a new PES continues the current video frame (same
	 * PTS) or starts a new one.
	 */
	private long lastVideoPts = -1;
	private long currentVideoPts = -1;
	
	private int audioCodecType = -1;

	/**
	 * -1 means no audio PES is open, and appendPesPayload ignores payload until startPes sets a
	 * length.
	 */
	private int pesLength = -1;
	private int pesBytesRead = 0;
	
	/**
	 * In aligned mode, audio frames are held back until this clears, which for the AAC branch
	 * needs a codec config on the audio track.
	 */
	private boolean codecConfigPending = true;
	/**
	 * 33-bit rollover counter holding the start time of the open audio PES, used by
	 * flushPesPayload.
	 */
	private RolloverLong videoTimestamp = new RolloverLong(33);
		
	/**
	 * Reused for every audio frame write. Its fragments are cleared before each frame and after
	 * each flush.
	 */
	private RTPPacket videoPacket = new RTPPacket();
	
	/**
	 * ADTS header bytes still to skip in aligned direct mode: 7, or 9 when a CRC is present. It
	 * may span several TS packets.
	 */
	private int adtsHeaderLength = 0;
	
	/**
	 * -1 until the first AAC frame. A later frame with different rate or channel parameters
	 * rebuilds the two-byte codec config.
	 */
	private int aacRateIndex = -1;
	private int aacChannelIndex = -1;
	private boolean codecConfigChanged = false;
    /**
     * 0 is undecided. 1 means the PES is larger than one frame and is buffered and parsed in
     * flushPesPayload. -1 means a single frame whose payload becomes direct fragments.
     */
    private int frameSizeState = 0;
	
	private boolean audioIsAligned = DEFAULT_AUDIOISALIGNED;
	private boolean videoIsAligned = DEFAULT_VIDEOISALIGNED;

	
	// video

	private int videoFrameCount = 0;
	/**
	 * Number of consecutive same-PTS PES that may extend one video frame before a new frame is
	 * forced.
	 */
	private int videoExtensionCountMax = 30;
	private boolean videoFrameOpen = false;
	/**
	 * Non-null only while unaligned video payload is being gathered to find the first start code.
	 */
	private byte[] videoAssemblyBuffer = null;
	private int videoAssemblyLength = 0;
	private int videoAssemblyCount = 0;
	
	private long pendingVideoPts = 0;
	private long pendingVideoDts = 0;
	private int pendingVideoLength = 0;
	
	// audio
	private byte[] audioBuffer = null;
	/**
	 * Unparsed tail of the previous unaligned audio buffer. appendPesPayload reserves room for it
	 * at the front of the next buffer, and flushPesPayload copies it in.
	 */
	private byte[] audioLeftover = null;
	/**
	 * Largest audio frame seen. A leftover is only kept if it is at most three such frames long.
	 */
	private int maxFrameSize = -1;
	
	private boolean rtpHeaderSkipLogged = false;

	/**
	 * Continuity tracking for audio packets, kept separately from the video counter below and
	 * reset when each audio PES is flushed.
	 */
	private int videoContinuityStart = -1;
	private boolean videoContinuityOk = true;	
	
	// video
	private int videoContinuityCounter = -1;
	private boolean videoContinuityValid = true;
	
	private boolean dropIncompleteVideoFrames = DEFAULT_DROPINCOMPLETEVIDEOFRAMES;
	private boolean logIncompleteVideoFrames = DEFAULT_LOGINCOMPLETEVIDEOFRAMES;
	
	private int videoCodecId = -1;
	
	/**
	 * -1 or 0 means the expected size is unknown, so frame completeness is judged only by
	 * continuity.
	 */
	private int videoFrameLength = -1;
	private int videoFrameBytes = 0;
	/**
	 * Video frames are not written until a codec config can be derived from a frame or the track.
	 * After one is written, this stays false.
	 */
	private boolean codecConfigNeeded = true;

	private RolloverLong videoTimestampRollover = new RolloverLong(33);
	private RolloverLong videoPtsRollover = new RolloverLong(33);
	private boolean hasVideoPts = false;
	private RolloverLong videoDtsRollover = new RolloverLong(33);
	private boolean hasVideoDts = false;
	
	private RTPPacket videoRtpPacket = new RTPPacket();
	private int videoFragmentCount = 0;
	private PendingFragment pendingChunk = new PendingFragment();
	private PacketFragment pendingFragmentPacket = null;
	private int pendingFragmentBytes = 0;
	private boolean pendingFlag = false;
	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkBytes = 0;

	private boolean adjustBFrameTimecodes = DEFAULT_ADJUSTBFRAMETIMECODES;
	/**
	 * One-frame delay used when B-frame timecode adjustment is enabled: each frame is written only
	 * when the next one arrives.
	 */
	private RTPPacket bufferedBFramePacket = null;
	private long lastBFrameTimecode = -1;
	
	private boolean requireRegistrationDescriptor = false;
	
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	// mp3 parsing
	private MP3HeaderData mp3HeaderData = null;
	private byte[] mp3HeaderBytes = null;
	
	private boolean mapTimeToSystemTime = DEFAULT_MAPTIMETOSYSTEMTIME;
	private long mapTimeToSystemTimeWindow = 2000L;
	private boolean systemTimeMapped = false;
	
	private boolean importAC3 = DEFAULT_IMPORTAC3;
	
	/**
	 * One parsed AC-3 frame waiting to be grouped. startTimecode is set only for the first frame
	 * of a PES. endTimecode is set on the key frame that begins the next group, after a group is
	 * written.
	 */
	class AC3Holder {
		PacketFragment fragment = null;
		long startTimecode = -1;
		long endTimecode = -1;
		boolean keyFrame = false;
		int samplesPerFrame = -1;
		int sampleRate = -1;
	}
	/**
	 * Created on first use. Frames stay queued across PES until enough have arrived to form
	 * groups.
	 */
	private List<AC3Holder> ac3Holders = null;
	/**
	 * true means the warning has not been logged yet; each of these warnings is logged once.
	 */
	private boolean ac3OverflowLogged = true;
	private boolean ac3DropLogged = true;
	
	private boolean hasM2TSTimeCodes = DEFAULT_HASM2TSTIMECODES;

	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 1522 / 241));
	}
	

	/**
	 * Settings are read from the properties first, then overridden by the stream's depacketizer
	 * context if one is found. The PID, program and language filters use the stream's own values
	 * as defaults, and the stream values alone are used when looking up the context throws. It
	 * then sets packet types and registers this class with the RTCP handler as timecode provider.
	 */
	@Override
	public void startup(RTPTrack theTrack)
	{
		RTPDePacketizerMPEGTSContext dpMPEGTSContext = new RTPDePacketizerMPEGTSContext();
		dpMPEGTSContext.loadSettings(properties);
		
		applySettings(dpMPEGTSContext);
		
		requireRegistrationDescriptor = properties.getPropertyBoolean(Base64.regionMatches(23 * 25, ""), requireRegistrationDescriptor);

		RTPStream stream = theTrack.getRTPStream();

		try
		{
			dpMPEGTSContext = stream.getRTPStreamContext().getDePacketizerMPEGTSContext();
			
			applySettings(dpMPEGTSContext);
			
			audioPidFilter = dpMPEGTSContext.audioPIDFilter.get(stream.getMPEGTSAudioPID());
			videoPidFilter = dpMPEGTSContext.videoPIDFilter.get(stream.getMPEGTSVideoPID());
			programIdFilter = dpMPEGTSContext.programIDFilter.get(stream.getMPEGTSProgramID());
			audioLanguageFilter = dpMPEGTSContext.audioLanguageFilter.get(stream.getMPEGTSAudioLanguage());
		}
		catch (Exception e)
		{
			// no dePacketizer context, just use defaults
			if (stream != null)
			{
				audioPidFilter = stream.getMPEGTSAudioPID();
				videoPidFilter = stream.getMPEGTSVideoPID();
				programIdFilter = stream.getMPEGTSProgramID();
				audioLanguageFilter = stream.getMPEGTSAudioLanguage();
			}
		}

 		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		if (audioIsAligned)
			logger.info(Base64.regionMatches(29 * 63, "") + audioIsAligned);
		if (videoIsAligned)
			logger.info(Base64.regionMatches(5 * 63, "") + videoIsAligned);
		if (adjustBFrameTimecodes)
			logger.info(JSON.substring("", 35 * 53) + adjustBFrameTimecodes);
		if (dropIncompleteVideoFrames)
			logger.info(Base64.regionMatches(585 / 158, ""));
		if (logIncompleteVideoFrames)
			logger.info(Base64.regionMatches(3 + 30, ""));
		if (removeRepeatStartCodes)
			logger.info(JSON.substring("", 394 / 80));
		if (hasM2TSTimeCodes)
			logger.info(JSON.substring("", 844 / 181));
		
		
		// videoPacket carries audio (type 8) and videoRtpPacket carries video (type 9).
		// pmtAvailable later replaces the codecs once streams are known.
		videoPacket.setType(8);
		videoPacket.setCodec(10);
		videoPacket.setFrameType(15);
		videoPacket.setDebugLog(debugLog);
		
		videoRtpPacket.setType(9);
		videoRtpPacket.setCodec(7);
		videoRtpPacket.setDebugLog(debugLog);

		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, theTrack);
	}
	
	/**
	 * The current field value is passed as the default to each get, so a context without a setting
	 * leaves the earlier value in place.
	 */
	private final void applySettings(RTPDePacketizerMPEGTSContext dpMPEGTSContext)
	{
		audioIsAligned = dpMPEGTSContext.audioIsAligned.get(audioIsAligned);
		videoIsAligned = dpMPEGTSContext.videoIsAligned.get(videoIsAligned);
		
		adjustBFrameTimecodes = dpMPEGTSContext.adjustBFrameTimecodes.get(adjustBFrameTimecodes);
		dropIncompleteVideoFrames = dpMPEGTSContext.dropIncompleteVideoFrames.get(dropIncompleteVideoFrames);
		logIncompleteVideoFrames = dpMPEGTSContext.logIncompleteVideoFrames.get(logIncompleteVideoFrames);
		videoExtensionCountMax = dpMPEGTSContext.videoExtensionCountMax.get(videoExtensionCountMax);
		mapTimeToSystemTime = dpMPEGTSContext.mapTimeToSystemTime.get(mapTimeToSystemTime);
		mapTimeToSystemTimeWindow = dpMPEGTSContext.mapTimeToSystemTimeWindow.get(mapTimeToSystemTimeWindow);

		importAC3 = dpMPEGTSContext.importAC3.get(importAC3);
		removeRepeatStartCodes = dpMPEGTSContext.removeRepeatStartCodes.get(removeRepeatStartCodes);

		hasM2TSTimeCodes = dpMPEGTSContext.hasM2TSTimeCodes.get(hasM2TSTimeCodes);
	}

	@Override
	public boolean canHandle(RTPTrack theTrack)
	{
		String codecName = theTrack.getSampleType();		
		// Lower-casing with Locale.ENGLISH keeps the prefix match independent of the default
		// locale.
		if (codecName != null && (codecName.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(11 * 43, "")) || codecName.toLowerCase(Locale.ENGLISH).startsWith(JSON.substring("", 214 / 68))))
			return true;
		
		return false;
	}
	
	
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		long time = -1;
		// Returns a converted timecode only once the RTCP handler reports time sync ready for this
		// track; otherwise it returns -1.
		if (timecodeSyncValue != -1 && rtcpHandler.isTimeSyncReady(track, timecodeSyncValue))
			time = rtcpHandler.convertTimeSyncTimecode(timecodeSyncValue, track.getTimescale());

		return time;
	}
	
	
	@Override
	public void shutdown(RTPTrack theTrack)
	{
	}

	private long rtpPacketCount = 0;
	private long rtpPayloadBytes = 0;	
	
	
	@Override
	public void handleRTCPPacket(SocketAddress hostAddr, RTPTrack theTrack, byte[] buf, int offset, int len)
	{
		super.handleRTCPPacket(hostAddr, theTrack, buf, offset, len);
	}
	
	
	@Override
	public void handleRTPPacket(SocketAddress hostAddr, RTPTrack theTrack, byte[] buf, int offset, int len)
	{
		super.handleRTPPacket(hostAddr, theTrack, buf, offset, len);
		

		rtpPacketCount++;
		rtpPayloadBytes += (len-offset);

		// Detects TS behind an RTP header. The byte at the start (after an optional 4-byte M2TS
		// timecode) is not the 0x47 sync byte, but the bytes 12 and 12 + 188 further on are. With
		// M2TS timecodes each packet is 4 bytes longer, hence +8 on the second check. Example:
		// 0x80, then 0x47 at +12 and at +200, strips the header.
		if (buf[offset+(hasM2TSTimeCodes?4:0)] != 0x47 && len >= (offset+TS_RTPHEADER+188+(hasM2TSTimeCodes?4:0)) && buf[offset+TS_RTPHEADER+(hasM2TSTimeCodes?4:0)] == 0x47 && buf[offset+TS_RTPHEADER+188+(hasM2TSTimeCodes?8:0)] == 0x47)
		{
			// TS packets sit behind an RTP header: strip padding and header extensions
			len = removeRTPPadding(buf, offset, len);
			int skipCount = skipRTPExtensions(buf, offset, len, TS_RTPHEADER);
			
			offset += skipCount;
			len -= skipCount;

			if (!rtpHeaderSkipLogged)
			{
				logInfo(Base64.regionMatches(49 * 57, ""));
				rtpHeaderSkipLogged = true;
			}
		}
		
		handleTransportStreamBlock(hostAddr, theTrack, buf, offset, len);
	}
	
	/**
	 * Writes the complete audio PES as frames. Nothing is written unless pesBytesRead equals a
	 * positive pesLength. Unaligned buffers are scanned for frames, and the unused tail is kept as
	 * leftover. Aligned PES are either parsed or written as one frame. The PES state is always
	 * reset at the end, and any exception is swallowed.
	 */
	private final void flushPesPayload(RTPTrack track)
	{
		try
		{
			if (pesLength <= 0 || pesBytesRead != pesLength)
			{
				// underflow
			}
			else
			{
				int cts = track.getTimescale();
				
				// The 90 kHz-style timestamp becomes milliseconds using the track timescale.
				// Example: 180000 ticks at cts 90000 gives 2000 ms.
				long timecode = Math.round(videoTimestamp.get() * 1000.0 / cts);


				if (!audioIsAligned && audioBuffer != null)
				{
					if (audioLeftover != null)
					{
						try
						{
							// The leftover fills the front space that appendPesPayload reserved,
							// so the buffer holds the old tail followed by the new PES bytes.
							System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
					
						}
					
						audioLeftover = null;
					}					
				
					// end of the last complete frame in audioBuffer
					int consumedOffset = 0;
					
					long currentScaledTimecode = videoTimestamp.get();

					if (audioCodecType == 10)
					{
						int bufOffset = 0;
						int frameCount = 0;
						
						while (true)
						{
							// Scans for ADTS frames, moving one byte at a time until a frame
							// decodes. A frame is accepted only if another sync word (0xFFF)
							// follows it, so the last frame in the buffer stays unparsed and
							// becomes leftover for the next PES.
							AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, bufOffset);
							if (aacFrame == null)
							{
								bufOffset++;
								continue;
							}
							
							int frameSize = aacFrame.getSize();
							if (frameSize <= 0)
							{
								bufOffset++;
								continue;
							}
							
							int nextOffset = bufOffset + frameSize;
							if (nextOffset + 2 >= audioBuffer.length)
								break;
							
							if ((audioBuffer[nextOffset+0] & 0xff) == 0xff && (audioBuffer[nextOffset+1] & 0xf0) == 0xf0)
							{
								boolean update = false;

								if (aacRateIndex >= 0)
									update = !AACUtils.compareFrameParams(audioBuffer, bufOffset, aacRateIndex, aacChannelIndex);
								else
									update = true;
								
								int crcSize = aacFrame.isErrorBitsAbsent()?0:2;
								
								if (update)
								{
									aacRateIndex = aacFrame.getRateIndex();
									aacChannelIndex = aacFrame.getChannelIndex();
									
									byte[] codecConfig = new byte[2];
									AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
									
									audioTrack.setCodecConfig(codecConfig);
									track.getStream().resetSentMetadataFlag();
									
									codecConfigChanged = true;
								}
								
								timecode = Math.round(currentScaledTimecode * 1000.0 / cts);
								
								if (codecConfigChanged)
								{
									if (audioCodecType == 10)
									{
										byte[] codecBytes = audioTrack.getCodecConfig();
										if (debugLog)
											logDebug(JSON.substring("", -33 - -9)+DebugUtils.formatBytesShort(codecBytes));
										RTPUtils.writeCodecConfig(audioTrack, timecode, codecBytes);
									}
									codecConfigChanged = false;
								}
								
								videoPacket.clearFragments();
							
								videoPacket.setTimecode(timecode);
								// The frame is written without its ADTS header: 7 bytes, plus 2
								// when the CRC is present.
								PacketFragment dataFragment = new PacketFragment(audioBuffer, bufOffset+(7+crcSize), frameSize-(7+crcSize));
								videoPacket.addFragment(dataFragment);
								videoPacket.write(audioTrack, timecode);

								// The timecode advances by samples * cts / rate using integer
								// division. Example: 1024 samples at 48000 Hz with cts 90000 gives
								// 1920 ticks, about 21 ms.
								int rate = aacFrame.getSampleRate();
								if (rate > 0)
									currentScaledTimecode+=(aacFrame.getSampleCount() * cts / rate);
								else
									currentScaledTimecode+=aacFrame.getSampleCount();
							
								bufOffset+=frameSize;
								consumedOffset = bufOffset;
								
								maxFrameSize = Math.max(maxFrameSize, frameSize);
								frameCount++;
							}
							else
							{
								bufOffset++;
							}
							
							if (bufOffset >= audioBuffer.length-7)
								break;
						}
					}
					else if (audioCodecType == 2)
					{
						int bufOffset = 0;
						int frameCount = 0;
						
						// Scans for MP3 frame headers. The code treats the size from
						// calculateFrameSize as excluding the 4 header bytes, so each frame spans
						// frameSize + 4. Once a frame has been taken, a frame that would run past
						// the end stops the scan and becomes leftover.
						while (bufOffset+4 < audioBuffer.length)
						{
							
							if (mp3HeaderData==null)
							{
								mp3HeaderData = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}

							try
							{
								System.arraycopy(audioBuffer, bufOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
							}
							
							int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
							if (mp3Header == 0)
							{
								bufOffset++;
								continue;
							}
							
							MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);

							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
							if (frameSize > 0)
							{
								if (bufOffset + frameSize + 4 <= audioBuffer.length )
								{
									timecode = Math.round(currentScaledTimecode * 1000.0 / cts);
									videoPacket.clearFragments();
								
									videoPacket.setTimecode(timecode);
									PacketFragment dataFragment = new PacketFragment(audioBuffer, bufOffset, frameSize+4);
									videoPacket.addFragment(dataFragment);
									videoPacket.write(audioTrack, timecode);
									
									int rate = MP3BufferedDecoder.frequency(mp3HeaderData);
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									if (rate > 0)
										currentScaledTimecode+=(samplesPerFrame * cts / rate);
									else
										currentScaledTimecode+=samplesPerFrame;
									
									bufOffset+=(frameSize+4);
									consumedOffset = bufOffset;
									
									maxFrameSize = Math.max(maxFrameSize, frameSize);
									frameCount++;
								}
								else if (frameCount>0)
								{
									break;
								}
								else
								{
									bufOffset++;
								}
							}
							else
							{
								bufOffset++;				
							}
						}
					
					}
					else if (audioCodecType == 1)
					{
						boolean earliest = true;
						int bufOffset = 0;
						int frameCount = 0;
						// AC-3 frames are not written one by one. They are queued as holders, and
						// groups running from one key frame up to the next key frame are written
						// as single packets below.
						while (bufOffset+8 < audioBuffer.length)
						{
							AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioBuffer, bufOffset, audioBuffer.length-bufOffset);
							if (ac3Frame == null)
							{
								bufOffset++;
								continue;
							}
							
							int frameSize = ac3Frame.getFrameSize();
							if (frameSize > 0 )
							{
								if (bufOffset + frameSize <= audioBuffer.length )
								{
									timecode = Math.round(currentScaledTimecode * 1000.0 / cts);
									
									AC3Holder holder = new AC3Holder();
									holder.fragment = new PacketFragment(audioBuffer, bufOffset, frameSize);
									holder.startTimecode = earliest?currentScaledTimecode:-1;
									holder.keyFrame = ac3Frame.isKeyFrame();
									holder.samplesPerFrame = ac3Frame.getSamplesPerFrame();
									holder.sampleRate = ac3Frame.getSampleRate();
									earliest = false;
									
									if (ac3Holders == null)
										ac3Holders = new ArrayList<AC3Holder>();
									ac3Holders.add(holder);
									
									int rate = ac3Frame.getSampleRate();
									int samplesPerFrame = ac3Frame.getSamplesPerFrame();
									if (rate > 0)
										currentScaledTimecode+=(samplesPerFrame * cts / rate);
									else
										currentScaledTimecode+=samplesPerFrame;
									
									bufOffset+=frameSize;
									consumedOffset = bufOffset;
									
									maxFrameSize = Math.max(maxFrameSize, frameSize);
									frameCount++;
								}
								else if (frameCount>0)
								{
									break;
								}
								else
								{
									bufOffset++;
								}
							}
							else
							{
								bufOffset++;				
							}
						}
						
						// flush out packets
						long startRawTimecode = -1;
						long endRawTimecode = -1;
						
						// A group is formed only while more than seven holders wait. Non-key
						// frames before the first key frame are dropped, but the end time of the
						// first dropped frame that has a start time is kept. A group is written
						// only when a following key frame is already queued.
						while (ac3Holders.size() > 7)
						{
							AC3Holder holder1 = ac3Holders.get(0);
							
							// drop frames up to the first key frame
							while (!holder1.keyFrame)
							{
								if (ac3Holders.size() <= 0)
									break;
								
								if (endRawTimecode < 0 && holder1.startTimecode >= 0)
									endRawTimecode = holder1.startTimecode + ((holder1.samplesPerFrame * cts) / holder1.sampleRate);
								ac3Holders.remove(0);
								if (ac3Holders.size() <= 0)
								{
									holder1 = null;
									break;
								}
								holder1 = ac3Holders.get(0);
							}
							if (holder1 == null)
								break;
							if (startRawTimecode < 0 && holder1.startTimecode >= 0)
								startRawTimecode = holder1.startTimecode;
							
							// get next key frame and count skipped frames
							int keyIndex = 1;
							while (keyIndex < ac3Holders.size())
							{
								AC3Holder holder = ac3Holders.get(keyIndex);
								if (holder.keyFrame)
									break;
								if (startRawTimecode < 0 && holder.startTimecode >= 0)
									startRawTimecode = holder.startTimecode;
								keyIndex++;
							}
							if (keyIndex >= ac3Holders.size())
								break;
							
							AC3Holder holder2 = ac3Holders.get(keyIndex);
							
							// The group start is chosen in this order: the first raw start time in
							// the group, then the end time of the dropped frames, then the
							// endTimecode chained from the previous group. With none of them, the
							// group is dropped with a one-time warning.
							long startTimecode = -1;
							if (startTimecode < 0 && startRawTimecode >= 0)
								startTimecode = startRawTimecode;
							if (startTimecode < 0 && endRawTimecode >= 0)
								startTimecode = endRawTimecode;
							if (startTimecode < 0 && holder1.endTimecode >= 0)
								startTimecode = holder1.endTimecode;
							
							if (startTimecode >= 0)
							{
								timecode = Math.round(startTimecode * 1000.0 / cts);
							
								videoPacket.clearFragments();
									
								videoPacket.setTimecode(timecode);
								for (int i = 0; i < keyIndex; i++)
								{
									AC3Holder tmp = ac3Holders.get(i);
									videoPacket.addFragment(tmp.fragment);
								}
								videoPacket.write(audioTrack, timecode);
								
								// The next group's fallback start is this group's start plus one
								// frame duration of its first frame.
								holder2.endTimecode = startTimecode + ((holder1.samplesPerFrame * cts) / holder1.sampleRate);
							}
							else
							{
								if (ac3DropLogged)
								{
									logWarn(JSON.substring("", 29 * 41));
									ac3DropLogged = false;
								}
							}
							
							for (int i = 0; i < keyIndex; i++)
							{
								ac3Holders.remove(0);
							}
						}
						// The queue is capped at 50 holders by dropping the oldest, with a
						// one-time warning.
						while (ac3Holders.size() > 50)
						{
							ac3Holders.remove(0);
							if (ac3OverflowLogged)
							{
								logWarn(JSON.substring("", 102 + 12));
								ac3OverflowLogged = false;
							}
						}
						
					}
					
					
					int extraLen = audioBuffer.length - consumedOffset;
				
					// The tail after the last complete frame is kept if no frame size is known
					// yet, or if it is at most three times the largest frame. A longer tail is
					// dropped.
					if (extraLen > 0 && (maxFrameSize <= 0 || extraLen <= maxFrameSize * 3))
					{
						audioLeftover = new byte[extraLen];
						try
						{
							System.arraycopy(audioBuffer, consumedOffset, audioLeftover, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
							
						}
					}
					
			        audioBuffer = null;
				}
				
				if (codecConfigPending)
				{
					// For non-AAC codecs there is nothing to wait for. AAC waits until the track
					// has a codec config, which appendPesPayload sets from the first ADTS header.
					if (audioCodecType != 10 || audioTrack.isCodecConfig())
						codecConfigPending = false;
				}					
				// A changed AAC config is written at the PES timecode before the aligned frames
				// that follow, so the decoder sees it first.
				if (codecConfigChanged)
				{
					if (audioCodecType == 10)
					{
						byte[] codecBytes = audioTrack.getCodecConfig();
						if (debugLog)
							logDebug(JSON.substring("", 17 + 14)+DebugUtils.formatBytesShort(codecBytes));
						RTPUtils.writeCodecConfig(audioTrack, timecode, codecBytes);
					}
					codecConfigChanged = false;
				}					
		
				if (!codecConfigPending && audioIsAligned)
				{
					
					// audioBuffer is non-null in aligned mode only when frameSizeState was 1,
					// which means the PES holds several frames and is parsed here. Otherwise the
					// header-stripped fragments already added to videoPacket form a single frame.
					if (audioBuffer != null)
					{
						int len = pesBytesRead;
						int offset = 0;
						
						long currentScaledTimecode = videoTimestamp.get();

						if (audioCodecType == 10)
						{
							// Each AAC frame is read as 7 header bytes then frameSize - 7 body
							// bytes, and the CRC bytes are skipped inside the body. Parsing stops
							// at the first header that does not decode or a frame that does not
							// fit.
							while (len > 7)
							{
								timecode = Math.round(currentScaledTimecode * 1000.0 / cts);
								
								AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, offset);
								if (aacFrame == null)
									break;
								
								len-=7;
								offset+=7;
								
								
								int frameSize = aacFrame.getSize();
								if (frameSize > 7 && len >= frameSize - 7)
								{
									if (debugLog)
										logDebug(JSON.substring("", 41 - 22) + timecode);

									int crcSize = aacFrame.isErrorBitsAbsent()?0:2;
									
				
									videoPacket.clearFragments();
								
									videoPacket.setTimecode(timecode);
									PacketFragment dataFragment = new PacketFragment(audioBuffer, offset+crcSize, frameSize-7-crcSize);
									videoPacket.addFragment(dataFragment);
									videoPacket.write(audioTrack, timecode);
				
									len-=(frameSize - 7);
									offset+=(frameSize - 7);

									if (len <= 0)
									{
										break;
									}

									int rate = aacFrame.getSampleRate();
									if (rate > 0)
										currentScaledTimecode+=(aacFrame.getSampleCount() * cts / rate);
									else
										currentScaledTimecode+=aacFrame.getSampleCount();
								}
								else
								{
									break;
								}
							}
	
						}
						else if (audioCodecType == 2)
						{
							do
							{
								if (offset+4 >= audioBuffer.length)
									break;
								
								if (mp3HeaderData==null)
								{
									mp3HeaderData = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}

								try
								{
									System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e)
								{
								}
									
								int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								if (mp3Header == 0)
									break;
								
								MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);

								
								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
								if (frameSize <= 0 || offset + frameSize + 4 > audioBuffer.length)
									break;
								
								timecode = Math.round(currentScaledTimecode * 1000.0 / cts);
								
								videoPacket.clearFragments();
							
								videoPacket.setTimecode(timecode);
								PacketFragment dataFragment = new PacketFragment(audioBuffer, offset, frameSize+4);
								videoPacket.addFragment(dataFragment);
								videoPacket.write(audioTrack, timecode);
	
								int rate = MP3BufferedDecoder.frequency(mp3HeaderData);
								int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);

								if (rate > 0)
									currentScaledTimecode+=(samplesPerFrame * cts / rate);
								else
									currentScaledTimecode+=samplesPerFrame;
								
								len-=(frameSize+4);
								offset+=(frameSize+4);
							}
							while (len > 0);
						
						}
						else if (audioCodecType == 1)
						{
							do
							{
								if (offset+8 >= audioBuffer.length)
									break;
								
								AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(audioBuffer, offset, audioBuffer.length-offset);
								if (ac3Frame == null)
									break;
								
								int frameSize = ac3Frame.getFrameSize();
								if (frameSize <= 0 || offset + frameSize > audioBuffer.length)
									break;
								
								timecode = Math.round(currentScaledTimecode * 1000.0 / cts);
								
								videoPacket.clearFragments();
							
								videoPacket.setTimecode(timecode);
								PacketFragment dataFragment = new PacketFragment(audioBuffer, offset, frameSize);
								videoPacket.addFragment(dataFragment);
								videoPacket.write(audioTrack, timecode);
	
								int rate = ac3Frame.getSampleRate();
								int samplesPerFrame = ac3Frame.getSamplesPerFrame();
								if (rate > 0)
									currentScaledTimecode+=(samplesPerFrame * cts / rate);
								else
									currentScaledTimecode+=samplesPerFrame;
								
								len-=(frameSize);
								offset+=(frameSize);
							}
							while (len > 0);
							
						}
						
					}
					else
					{
						if (debugLog)
							logDebug(JSON.substring("", 1217 / 222) + timecode);
						
						videoPacket.setTimecode(timecode);
						videoPacket.write(audioTrack, timecode);
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
		
		pesLength = -1;
		pesBytesRead = 0;
		videoPacket.clearFragments();
		
        frameSizeState = 0;
        audioBuffer = null;
		videoContinuityStart = -1;
		videoContinuityOk = true;

	}

	/**
	 * Writes the assembled video frame, unless it is known to be short or, when dropping is on,
	 * lost continuity. H.264/H.265 start codes are first turned into length prefixes. A codec
	 * config must be derived before any frame is written. All frame state is reset afterwards,
	 * even when writing throws.
	 */
	private final void flushVideoFrame(RTPTrack track)
	{
		
		try
		{
			boolean writeFrame = true;
			
			if ((videoFrameLength > 0 && videoFrameBytes != videoFrameLength) || (dropIncompleteVideoFrames==true && videoContinuityValid == false))
			{
				if (logIncompleteVideoFrames)
					logWarn(JSON.substring("", 4 - 15) + videoFrameBytes + "" + videoFrameLength + "" + videoContinuityValid + Base64.regionMatches(-49 - -6, "") + videoTimestampRollover.get());
				
				writeFrame = false;
			}
	
			if (writeFrame)
			{
				int cts = track.getTimescale();
			
				long timecodeMSVideo = Math.round(videoTimestampRollover.get() * 1000.0 / cts);
				long timeoffset = 0;
				
				// With both PTS and DTS, the packet is stamped with DTS and carries PTS - DTS as
				// the offset. Example: PTS 183000 and DTS 180000 at cts 90000 give 2000 ms and an
				// offset of 33 ms.
				if (hasVideoPts && hasVideoDts)
				{
					long timecodePts = Math.round(videoPtsRollover.get() * 1000.0 / cts);
					long timecodeDts = Math.round(videoDtsRollover.get() * 1000.0 / cts);
					timecodeMSVideo = timecodeDts;
					timeoffset = timecodePts - timecodeDts;
				}
				
				// Start codes are converted before config extraction, so the config readers see
				// the converted fragments.
				if (videoCodecId == 7 || videoCodecId == 12)
					escapeStartCodes(videoRtpPacket);

				if  (codecConfigNeeded)
				{
					byte[] codecConfig = null;
					
					switch (videoCodecId)
					{
						case 11:
							codecConfig = MPEG2Utils.extractCodecBytes(videoRtpPacket);
							break;
						case 10:
							codecConfig = MPEG4Utils.extractCodecBytes(videoRtpPacket);
							break;
						// An existing track config is preferred. Otherwise one is built from the
						// SPS/PPS found in the frame together with the track's profile-level
						// bytes.
						case 7:
							
							codecConfig = videoTrack.getCodecConfig();
							
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo configInfo = videoRtpPacket.getH264CodecConfigInfo(videoTrack);
								if (configInfo != null)
								{
									byte[] profileLevelID = track.getProfileLevelIdBytes();
									codecConfig =RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelID);
									if (debugLog)
										logWarn(Base64.regionMatches(1043 / 158, "") + DebugUtils.formatBytesShort(codecConfig));
								}
							}
							
							break;
						case 12:
							
							codecConfig = videoTrack.getCodecConfig();
							
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo configInfo = videoRtpPacket.getH265CodecConfigInfo(videoTrack);
								if (configInfo != null)
								{
									track.getProfileLevelIdBytes();
									codecConfig = H265Utils.codecConfigInfoToHVCC(configInfo);
									if (debugLog)
										logWarn(JSON.substring("", 15 + 81) + DebugUtils.formatBytesShort(codecConfig));
								}
							}
							
							break;
					}
					
					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						
						RTPUtils.writeCodecConfig(videoTrack, videoCodecId, timecodeMSVideo, codecConfig);
						
						codecConfigNeeded = false;
					}
				}

				if (!codecConfigNeeded)
				{
					
					if (debugLog)
						logInfo(JSON.substring("", 358 / 56) + timecodeMSVideo);
					
					videoRtpPacket.setTimecode(timecodeMSVideo);
					videoRtpPacket.setTimeoffset(timeoffset);
					
					// Without B-frame adjustment, MPEG-2 frames may be split into several packets
					// by formatPacket, and MPEG-4 frames are written only when formatPacket
					// succeeds. H.264/H.265 frames are written as they are.
					if (!(videoCodecId == 7 || videoCodecId == 12) || !adjustBFrameTimecodes)
					{
						boolean resultFlag = true;
						
						videoRtpPacket.setTimecodeMillis(timecodeMSVideo);
						
						List<RTPPacket> packetList = null;
						
						switch (videoCodecId)
						{
							case 11:
								packetList = MPEG2Utils.formatPacket(videoRtpPacket, timecodeMSVideo);
								resultFlag = packetList.size() > 0;
								break;
							case 10:
								resultFlag = MPEG4Utils.formatPacket(videoRtpPacket, null);
								break;
							case 7:
							case 12:
								
								break;
						}
							
						if (resultFlag)
						{
							if (packetList != null)
							{
								for (RTPPacket p : packetList)
								{
									p.setFixH264WrappingProblems(false);
									p.write(videoTrack, p.getTimecodeMillis());
								}
							}
							else
							{
								videoRtpPacket.setFixH264WrappingProblems(false);
								videoRtpPacket.write(videoTrack, videoRtpPacket.getTimecodeMillis());
							}
						}
					}
					else
					{
						// With adjustment, the previous frame is held. If the new frame is earlier
						// than the held one, the held frame is moved to the midpoint between the
						// new frame and the last written B-frame time, and its offset keeps the
						// original time. Example: held 200, last 100, new 150 gives 125 with
						// offset 75.
						if (bufferedBFramePacket != null)
						{
							long tcommitted = bufferedBFramePacket.getTimecode();
							if (timecodeMSVideo < tcommitted)
							{
								long adjTcode = (timecodeMSVideo + lastBFrameTimecode)/2;
								long adjOffset = tcommitted - adjTcode;
								bufferedBFramePacket.setTimecode(adjTcode);
								bufferedBFramePacket.setTimeoffset(adjOffset);
							}
							
							lastBFrameTimecode = Math.max(lastBFrameTimecode, bufferedBFramePacket.getTimecode());
							
							bufferedBFramePacket.write(videoTrack, bufferedBFramePacket.getTimecode());
	
						}
						
						// A clone is held because videoRtpPacket is cleared and reused for the
						// next frame.
						bufferedBFramePacket = videoRtpPacket.clone();
					}		
				}
			}
		}
		catch (Exception e)
		{
			if (logThrottle.doLog())
				logError(Base64.regionMatches(59 * 39, "") + track.getTrackId() + Base64.regionMatches(33 * 31, ""), e);
		}
		
		videoFrameLength = -1;
		videoFrameBytes = 0;
		videoFragmentCount = 0;
		videoRtpPacket.clearFragments();
		
		pendingChunk.clear();
		pendingFragmentPacket = null;
		pendingFlag = false;
		pendingFragmentBytes = 0;
		tempChunks.clear();
		tempChunkBytes = 0;
		
		videoContinuityCounter = -1;
		videoContinuityValid = true;

	}
	
	/**
	 * Opens an audio PES. Its start time is DTS if present, else PTS. For the AAC branch, the 7
	 * ADTS header bytes are counted for skipping.
	 */
	private final void startPes(RTPTrack track, int length, long ptsVideo, long dtsVideo)
	{
		pesLength = length;
		pesBytesRead = 0;
		adtsHeaderLength = (audioCodecType == 10)?7:0;
		videoPacket.clearFragments();
		videoTimestamp.set(dtsVideo>=0?dtsVideo:ptsVideo);
        
        frameSizeState = 0;
        audioBuffer = null;

	}
	

	private final void addPesLength(RTPTrack track, int addLen)
	{
		videoFrameLength+=addLen;
	}
	
	private final void startVideoFrame(RTPTrack track, int length, long ptsVideo, long dtsVideo)
	{
		videoFrameLength = length;
		videoFrameBytes = 0;
		videoRtpPacket.clearFragments();
		videoFragmentCount = 0;
		
		// Timestamps are replaced only by non-negative values, so a frame started without them
		// keeps the previous frame's time.
		if (dtsVideo >= 0 || ptsVideo>= 0)
			videoTimestampRollover.set(dtsVideo >= 0? dtsVideo : ptsVideo);
		
		hasVideoPts = false;
		if (ptsVideo >= 0)
		{
			videoPtsRollover.set(ptsVideo);
			hasVideoPts = true;
		}
		
		hasVideoDts = false;
		if (dtsVideo >= 0)
		{
			videoDtsRollover.set(dtsVideo);
			hasVideoDts = true;
		}
		
		pendingChunk.clear();
		pendingFragmentPacket = null;
		pendingFlag = false;
		pendingFragmentBytes = 0;
		tempChunks.clear();
		tempChunkBytes = 0;		
	}
	
	
	/**
	 * Adds one TS payload to the open audio PES after checking continuity. On the first packet of
	 * an aligned PES it inspects the frame header to choose between direct fragments and
	 * buffering. When the PES length is reached, it flushes.
	 */
	private final void appendPesPayload(RTPTrack track, int continuityCounter, byte[] buf, int offset, int len)
	{
		
		// update stats
		if (continuityCounter >= 0)
		{
			if (videoContinuityStart >= 0)
			{
				if ((videoContinuityStart % 16) != continuityCounter)
					videoContinuityOk = false;
				videoContinuityStart++;
			}
			else
			{
				videoContinuityStart= continuityCounter + 1;
				videoContinuityOk = true;			
			}
		}
		

		if (audioTrack == null || pesLength < 0)
			return;
		
		// Payload past the declared PES length is cut off.
		if (pesBytesRead + len > pesLength)
		{
			// clip to the remaining PES length
			len = pesLength - pesBytesRead;
		}
		
		int frameLength = len;
		int frameOffset = offset;

		if (audioIsAligned == true)
		{
			if (audioCodecType == 10)
			{
				boolean update = false;
				AACFrame aacFrame = null;
				
				// Only the first packet of the PES is inspected, and only if it holds a full
				// 7-byte ADTS header. A CRC adds 2 bytes to the header to skip.
				if (pesBytesRead == 0 && frameLength >= 7)
				{
					aacFrame = AACUtils.decodeFrame(buf, frameOffset);
					
					if (aacRateIndex >= 0)
						update = !AACUtils.compareFrameParams(buf, frameOffset, aacRateIndex, aacChannelIndex);
					else
						update = true;
					
					adtsHeaderLength = 7;
					if (aacFrame != null)
						adtsHeaderLength += aacFrame.isErrorBitsAbsent()?0:2;
				}
				
				// The choice is made once per PES: a PES longer than its first AAC frame holds
				// more frames and is buffered.
				if (frameSizeState == 0 && aacFrame != null)
					frameSizeState = pesLength > aacFrame.getSize()?1:-1;

				if (update && aacFrame != null)
				{
					aacRateIndex = aacFrame.getRateIndex();
					aacChannelIndex = aacFrame.getChannelIndex();
					
					byte[] codecConfig = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
					
					audioTrack.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					
					codecConfigChanged = true;
				}
			}
			else if (audioCodecType == 2)
			{
				if (pesBytesRead == 0 && frameLength >= 4)
				{

					if (mp3HeaderData==null)
					{
						mp3HeaderData = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}

					try
					{
						System.arraycopy(buf, frameOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					}
					catch (Exception e)
					{
					}
						
					int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
					if (mp3Header != 0)
					{
						MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);

						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
						frameSizeState = pesLength > (frameSize + 4)?1:-1;
					}
				}
			}
			else if (audioCodecType == 1)
			{
				if (pesBytesRead == 0 && frameLength >= 8)
				{
					AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(buf, frameOffset, frameLength-frameOffset);
					if (ac3Frame != null)
					{
						ac3Frame.getFrameSize();
						frameSizeState = 1;
					}	
				} 
			}
		}
		
		// Direct mode skips the ADTS header, even across packets, and adds the rest as fragments
		// that point at the caller's array. Example: a 9-byte header with a 5-byte first payload
		// leaves 4 bytes to skip in the next packet.
		if (audioIsAligned == true && frameSizeState <= 0)
		{
		
			int payloadLength = len;
		
			if (adtsHeaderLength > 0)
			{
				if (adtsHeaderLength <= payloadLength)
				{
					payloadLength-=adtsHeaderLength;
					frameOffset+=adtsHeaderLength;
					adtsHeaderLength = 0;
				}
				else
				{
					adtsHeaderLength-=payloadLength;
					frameOffset+=payloadLength;
					payloadLength = 0;
				}
			}
			
			if (payloadLength > 0)
			{
				PacketFragment dataFragment = new PacketFragment(buf, frameOffset, payloadLength);
				videoPacket.addFragment(dataFragment);
			}
		}
		else
		{
			int shiftBytes = 0;
		
			
			if (audioLeftover != null)
			{
				shiftBytes = audioLeftover.length;
				
			}
			
			// The buffer is sized for the whole PES plus the leftover. New bytes go after the
			// leftover space, at the PES read position.
			if (audioBuffer == null)
				audioBuffer = new byte[pesLength+shiftBytes];
						
			
			try
			{
				System.arraycopy(buf, offset, audioBuffer, shiftBytes+(pesBytesRead), len);
			}
			catch (Exception e)
			{
				
			}
		}		
		
		pesBytesRead += len;
		
		if (pesBytesRead == pesLength)
			flushPesPayload(track);

		
	}
	
	/**
	 * Reads three bytes with no bounds check; callers make sure offset + 2 is inside the buffer.
	 */
	private final boolean isStartCodeAt(byte[] buf, int offset)
	{
		boolean isSC = false;
		
		if ((buf[offset] == 0 && buf[offset+1] == 0 && buf[offset+2] == 1))
			isSC = true;

		return isSC;
	}
	
	
	// replaces Annex B start codes with 4 byte NAL unit lengths
	private final void escapeStartCodes(RTPPacket videoPacket)
	{
		int offset = 0;
		
		int lastStartLength = -1;
		int lastStartOffset = -1;
		int lastStartCursor = -1;
		byte[] lastStartBuffer = null;
		
		for (IPacketFragment video : videoPacket.getFragments())
		{
			byte[] buf = video.getBuffer();
			int bufOffset = video.getOffset();
			int len = video.getLen();

			boolean mod = false;
			
			int cursor = 0;
			int step = 3;
			// The cursor steps 3 bytes. On a byte of 0 or 1 the code checks that position and up
			// to two earlier ones for 00 00 01, because with a step of 3 the cursor can land on
			// any byte of a start code.
			while (cursor < len)
			{
				if ((buf[bufOffset+cursor]&0xFF) <=1)
				{
					boolean found = false;
					boolean hasLeadingZero = false;
					
					int fixed = 0;
					
					int savedCursor = cursor;
					while ((buf[bufOffset+cursor]&0xFF) <=1)
					{
						if (cursor < len - 2)
						{
							if (isStartCodeAt(buf, bufOffset+cursor))
							{
								found = true;
								break;
							}
						}
						
						fixed++;
						if (fixed>2)
						{
							found = false;
							break;
						}
						else if (cursor > 0)
						{
							cursor--;
						}
						else
						{
							found = false;
							break;							
						}
					}
					
					if (!found)
					{
						cursor = savedCursor;
					}
					else
					{
						if (cursor > 0 && buf[bufOffset+cursor-1] == 0)
						{
							hasLeadingZero = true;
							cursor--;
						}
						
						// filter out repeating start codes
						if (removeRepeatStartCodes)
						{
							// With repeat removal on, a start code that is directly followed by
							// another start code is cut out, so only the second remains.
							int tmpCursor = cursor + (hasLeadingZero?4:3);
		
							if (buf.length > bufOffset + tmpCursor && isStartCodeAt( buf, bufOffset+(tmpCursor + (hasLeadingZero?1:0))))
							{
								// remove repeat bytes
								byte[] tmp = new byte[len - (hasLeadingZero?4:3)];
								int tmpOffset = 0;
								if (cursor > 0)
								{
									try
									{
										System.arraycopy(buf, bufOffset, tmp, tmpOffset, cursor);
									}
									catch (Exception e)
									{
										
									}
									tmpOffset+=cursor;
								}
								
								try
								{
									System.arraycopy(buf, bufOffset+cursor+(hasLeadingZero?4:3), tmp, tmpOffset, len - cursor - (hasLeadingZero?4:3));
								}
								catch (Exception e)
								{
									
								}
								
								buf = tmp;
								bufOffset = 0;
								len = buf.length;
								mod = true;
							}
						}
						
	                    if (lastStartLength >= 0)
	                    {
	                            // Length of the previous NAL unit: from the end of its 4-byte slot
	                            // to this start code. Example: a slot at position 0 and the next
	                            // start code at 20 give 16.
	                            int size = offset+cursor-(lastStartLength+lastStartCursor)-4;
	                            BufferUtils.intToByteArray(size, lastStartBuffer, lastStartCursor+lastStartOffset, 4);
	                    }

						if (!hasLeadingZero)
						{
							// add an extra 0 byte
							
							byte[] tmp = new byte[len+1];
							int tmpOffset = 0;
							if (cursor > 0)
							{
								try
								{
									System.arraycopy(buf, bufOffset, tmp, tmpOffset, cursor);
								}
								catch (Exception e)
								{
									
								}
								tmpOffset+=cursor;
							}
							
							tmp[tmpOffset++] = 0;
							
							try
							{
								System.arraycopy(buf, bufOffset+cursor, tmp, tmpOffset, len - cursor);
							}
							catch (Exception e)
							{
								
							}
							tmpOffset+=(len - cursor);
							
							buf = tmp;
							bufOffset = 0;
							len = buf.length;
							mod = true;
						}

						{
							lastStartLength = offset;
							lastStartOffset = bufOffset;
							lastStartCursor = cursor;
							lastStartBuffer = buf;
						}
						
						// Together with the step of 3, this moves the cursor past the 4-byte start
						// code just handled.
						cursor+=2;
					}
				}
				
				cursor+=step;
			}
			
			
			if (mod) 
			{
				video.setBuffer(buf);
				video.setOffset(bufOffset);
				video.setLen(len);
			}
			
			offset+=len;
		}

        if (lastStartLength >= 0)
        {
                BufferUtils.intToByteArray(offset-(lastStartLength+lastStartCursor)-4, lastStartBuffer, lastStartCursor+lastStartOffset, 4);
        }

		videoPacket.setSize(offset);
	}
	
	/**
	 * If the previous fragment ends in a 0 or 1 byte, the new data is merged into it through a
	 * fresh array. That keeps a start code split across TS packets inside one fragment, where
	 * escapeStartCodes, which scans fragments one at a time, can find it. Otherwise a new fragment
	 * references the caller's array.
	 */
	private final void appendVideoFrame(RTPTrack track, int continuityCounter, byte[] buf, int offset, int len)
	{
		boolean newFlag = true;
		
		IPacketFragment last = videoRtpPacket.getLastFragment();
		if (last != null)
		{
			byte[] prevBuf = last.getBuffer();
			int prevLen = last.getLen();
			int prevOffset = last.getOffset();
			
			if (prevLen > 0 && (prevBuf[prevOffset+(prevLen-1)] & 0xFF) <= 1)
			{
				byte[] tmpBuf = new byte[prevLen+len];
			
				int tmpOffset = 0;
				try
				{
					System.arraycopy(prevBuf, prevOffset, tmpBuf, tmpOffset, prevLen);
				}
				catch (Exception e)
				{
					
				}
				tmpOffset+=prevLen;

				try
				{
					System.arraycopy(buf, offset, tmpBuf, tmpOffset, len);
				}
				catch (Exception e)
				{
					
				}
				tmpOffset+=len;

				last.setBuffer(tmpBuf);
				last.setOffset(0);
				last.setLen(tmpOffset);
				
				videoFrameBytes+=len;
				videoRtpPacket.incSize(len);
				newFlag = false;
			}
		}
		
		if (newFlag)
		{
			PacketFragment chunk = new PacketFragment(buf, offset, len);
			videoRtpPacket.addFragment(chunk);
			videoFrameBytes+=len;
		}
	}
}

/*
 * Turns a live stream's video channel into a feed of DVR repeater messages and applies each one to
 * the local DVR stream manager. Video packets are joined into whole chunks in addVideoData. Each
 * finished chunk is decoded into a DvrRepeaterHolder and sent, by its repeater type, to one
 * stream-manager call. Audio and data packets are not stored; only their fill levels move. A
 * resetPending flag is shared under lock with internalResetStream, and it makes the next video
 * packet drop any partial chunk and rebuild the packetizer as a repeater edge. init must run
 * first, because it sets the app instance and the stream and packetizer names that every later
 * step uses.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver {
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;

	private boolean debugEnabled = false;
		
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Starts true, so the first video packet after construction also rebuilds the packetizer as a
	 * repeater edge.
	 */
	private boolean resetPending = true;
	/**
	 * Cleared after the first warning about an encrypted chunk with no repeater secret, and never
	 * set again, so that warning is logged once per receiver.
	 */
	private boolean encryptionWarningPending = true;
	/**
	 * Guards resetPending, videoBuffer and videoLevel, which addVideoData, internalResetStream and
	 * getVideoMissing can touch from different threads.
	 */
	private Object lock = new Object();
	
	public DvrLiveRepeaterReceiver() {}
	
	@Override
	public void init(IMediaStream stream) {
		super.init(stream);		
		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();
		
		debugEnabled = appInstance.getDvrProperties().getPropertyBoolean(JSON.substring("", 7 * 61), debugEnabled);
		
		streamName = this.stream.getName();
		
		// The name is parsed as an id string. If it contains the marker, it is URL-decoded; when
		// that decoding returns null, streamName keeps the raw stream name, not the parsed one.
		String decodedStreamName = MediaCasterItem.parseIdString(streamName).getName();
		if(decodedStreamName.indexOf(Base64.regionMatches(1008 / 238, ""))>=0) {
			String uriStreamName = LiveMediaStreamURL.decodeURLToStreamName(decodedStreamName);
			if(uriStreamName!=null) {
				streamName = uriStreamName;
			}
		}
		else {
			streamName = decodedStreamName;
		}
		
		packetizerName = this.stream.getLiveStreamPacketizer();
		
		if(debugEnabled) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(13 + 64, ""),Base64.regionMatches(53 * 33, ""),getContextStr(),streamName,packetizerName));
		}
	}
	
	public String getContextStr() {
		String ret = null;
		// Falls back to a fixed prefix plus the stream name while appInstance is still null, so it
		// can be called before init.
		if(appInstance!=null) {
			ret = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		}
		else {
			ret = Base64.regionMatches(11 + 60, "")+streamName;
		}
		return ret;
	}

	/**
	 * Only raises the flag; the buffer is dropped and the packetizer rebuilt on the next
	 * addVideoData call.
	 */
	protected void internalResetStream() {
		WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(75 + 85, "")+getContextStr()+""+packetizerName+"");
		synchronized (lock) {
			resetPending = true;
		}
	}
	
	@Override
	public void close() {
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 58 + 54),JSON.substring("", 14 - -27),getContextStr()));
		// Removes the packetizer and then flags a reset, so any video data that still arrives
		// rebuilds it as a repeater edge.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes() {
		super.resetTimecodes();
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(50 - 40, ""),Base64.regionMatches(481 / 126, ""),getContextStr()));
	}
	
	private final void setRepeaterEdgeOnPacketizer() {
		MediaStreamMap streams = stream.getStreams();

		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(73 + 63, ""),Base64.regionMatches(43 * 59, ""),getContextStr(),streamName,packetizerName));
		try {
			// Removal and re-creation run under the map's packetizer lock, so no other thread sees
			// the gap between them. Failures are logged, not thrown.
			synchronized(streams.getLiveStreamPacketizerLock()) {
				streams.removeLiveStreamPacketizer(streamName, packetizerName);
				
				streams.getLiveStreamPacketizer(streamName, packetizerName, true).setRepeaterEdge(true);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(25 * 45, "") + e.toString());
		}
		
	}
	/**
	 * Gives how many bytes are still needed to reach a block of the given size; for example, bytes
	 * 1000 with level 400 gives 600.
	 */
	public int getAudioMissing(int bytes) {
		return bytes - super.audioLevel;
	}
	
	public int getDataMissing(int bytes)  {
		return bytes - super.dataLevel;
	}
	
	public int getVideoMissing(int bytes) {
		synchronized (lock) {
			return bytes - super.videoLevel;
		}
	}

	/**
	 * Audio bytes are dropped and only counted. The level wraps to 0 once it reaches arrayLength;
	 * for example, with 1000, adds of 600 and 400 reach 1000 and reset to 0.
	 */
	public void addAudioData(byte[] data, int offset, int length, int arrayLength, long timecode) {
		super.audioLevel+=length;
		if(super.audioLevel >= arrayLength) {
			super.audioLevel=0;
		}
	}
	
	public void addDataData(byte[] data, int offset, int length, int arrayLength, long timecode) {
		super.dataLevel+=length;
		if(super.dataLevel >= arrayLength) {
			super.dataLevel=0;
		}
	}
	
	public void addVideoData(byte[] data, int offset, int length, int arrayLength, long timecode) {
		boolean reinitStream = false;
		byte[] buffer = null;
		
		// reassemble packets into entire chunk
		synchronized (lock) {
			if(resetPending) {
				reinitStream = true;
				resetPending = false;
				videoBuffer = null;
			}
			// The chunk size comes from the arrayLength of the packet that starts a chunk; later
			// packets append at videoLevel.
			if(videoBuffer == null) {
				videoBuffer = new byte[arrayLength];
				super.videoLevel=0;
			}
			
			try {
				// If the copy throws, the error is logged but the level still advances, so chunk
				// boundaries stay counted by length.
				System.arraycopy(data, offset, videoBuffer, super.videoLevel, length);
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 31 * 47) + getContextStr()+""+packetizerName+"",e);
			}
			super.videoLevel+=length;
			// With arrayLength 1000 and packets of 600 and 400, the second packet brings the level
			// to 1000, so the filled buffer is handed off and the next packet starts a new chunk.
			if(super.videoLevel >= arrayLength) {
				buffer = videoBuffer;
				super.videoLevel=0;
				videoBuffer = null;
			}
		}
		
		// The packetizer rebuild runs after lock is released, so the map's own lock is never taken
		// while lock is held.
		if(reinitStream) {
			setRepeaterEdgeOnPacketizer();
		}
		
		// process chunk
		int repeaterType = -1;
		try{
			if(buffer != null) {
				// The manager is looked up with creation allowed; the chunk is processed only when
				// it is a DvrStreamManagerBase, and is otherwise dropped.
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);
				IDvrStreamManager dvrStreamManagerBase = dvrStreamManager;
				if(dvrStreamManagerBase!=null && dvrStreamManagerBase instanceof DvrStreamManagerBase) {
					
					dvrStreamManager.touch(System.currentTimeMillis());
					
					String repeaterKey = dvrStreamManager.getEncryptionRepeaterSharedSecret();
					String sharedKey = dvrStreamManager.getApplicationInstance().getProperties().getPropertyStr(Base64.regionMatches(39 - 4, ""), null);
	
					// decode unless the chunk is encrypted and no repeater secret is set
					if(DvrRepeaterHolder.sniffForEncryption(buffer, 0, buffer.length)==false || !StringUtils.isEmpty(repeaterKey)) {
						
						DvrRepeaterHolder dvrRepeaterHolder = DvrRepeaterHolder.deserialize(buffer, 0, buffer.length, repeaterKey, sharedKey);
						
						if(dvrRepeaterHolder!=null) {
							// This local streamName hides the field. Manager calls use the
							// holder's versioned name, while the packetizer calls in the last
							// message case use this.streamName.
							String streamName = dvrRepeaterHolder.getVersionedStreamName();
							repeaterType = dvrRepeaterHolder.getRepeaterType();
							if(debugEnabled) {
								WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(3 - -57, ""),getContextStr(),streamName,DvrRepeaterHolder.repeaterTypeToString(repeaterType),dvrRepeaterHolder));	
							}

							MediaStreamMap streams = stream.getStreams();

							// Each known type maps to one stream-manager call, type 1 does
							// nothing, and unknown types are logged and skipped.
							switch(repeaterType) {
								case 1: {
									break;
								}
								case 7: {
									DvrStreamStoreState state  = dvrRepeaterHolder.getState();
									if(debugEnabled) {
										WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 33 * 7),getContextStr(),streamName,DvrRepeaterHolder.repeaterTypeToString(repeaterType),state));	
									}
									dvrStreamManager.stateChange(streamName, state);
									break;
								}
								case 9: {
									dvrStreamManager.initialAttributes(streamName, dvrRepeaterHolder.getDVRWindow());
									break;
								}
								case 3: {
									if(debugEnabled) {
										WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(58 - -7, ""),getContextStr(),streamName,DvrRepeaterHolder.repeaterTypeToString(repeaterType)));	
									}
									dvrStreamManager.resetStream();
									break;
								}
								case 10: {
									if(debugEnabled) {
										WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.substring("", 24 + 46),getContextStr(),streamName,DvrRepeaterHolder.repeaterTypeToString(repeaterType)));	
									}									
									dvrStreamManager.removeStreamStore(streamName);
									break;
								}
								
								case 4: {
									dvrStreamManager.initialManifest(streamName,dvrRepeaterHolder.getManifest());
									break;
								}
								
								case 8: {
									dvrStreamManager.initialManifestEnd(streamName);
									break;
								}
								
								case 5: {
									dvrStreamManager.addManifestEntries(streamName,dvrRepeaterHolder.getManifestEntries(),dvrRepeaterHolder.getOriginRepeaterContext());
									break;
								}
								
								case 6: {
									DvrManifestEntryRangeGroup group = dvrRepeaterHolder.getEntryRanges();
									if(debugEnabled) {
										WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-29 - -50, ""),getContextStr(),streamName,DvrRepeaterHolder.repeaterTypeToString(repeaterType),group));	
									}
									dvrStreamManager.purgeManifestEntries(streamName,group);
									break;
								}
								case 100: {
									String otherMessages = dvrRepeaterHolder.getRepeaterMessage();
									// A null message makes equals throw, and the outer catch logs
									// it. One value rebuilds the packetizer as a repeater edge,
									// another adds a heartbeat item, and anything else is ignored.
									if(otherMessages.equals(Base64.regionMatches(510 / 104, ""))) {
										synchronized(streams.getLiveStreamPacketizerLock()) {
											streams.removeLiveStreamPacketizer(this.streamName, packetizerName);
											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(this.streamName, packetizerName, true);
											liveStreamPacketizer.setRepeaterEdge(true);
											
											IDvrStreamManager promotedStreamManager = (IDvrStreamManager)liveStreamPacketizer;
										}
									}
									else if(otherMessages.equals(Base64.regionMatches(70 + 32, ""))) {
										dvrStreamManager.addRepeaterHeartBeatItem();
									}
									break;
								}
								default: {
									WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(80 + 126, "")+dvrRepeaterHolder.getRepeaterType()+""+ getContextStr()+""+packetizerName+"");
									break;
								}
							}
						}
					}
					// encrypted chunk but no repeater secret is set: log once and go on
					else if(encryptionWarningPending) {
						// The chunk is dropped without being decoded.
						WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(740 / 128, ""),Base64.regionMatches(63 * 55, ""),getContextStr(),JSON.substring("", 606 / 125)));
						encryptionWarningPending = false;
					}
				}
			}
		}
		catch(Exception e) {
			// Any failure while processing is logged and the chunk is dropped; the exception never
			// leaves addVideoData.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(38 - 1, "")+getContextStr()+JSON.substring("", -31 - 16),e);
		}
	}
}

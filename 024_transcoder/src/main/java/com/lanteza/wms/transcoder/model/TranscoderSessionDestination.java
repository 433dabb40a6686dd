/*
 * Keeps the state of one transcoder output: the Publisher that republishes encoded media under the
 * destination stream name, and the AMF metadata list that describes that output. init builds and
 * publishes the output stream and replaces any earlier publisher. reset, close and shutdown then
 * act on that publisher. The update methods record the latest source metadata bytes and encoder
 * codec info. updateWaitingOnMetadata merges them into a pending list only when the result differs
 * from what was last sent, and sendOnMetadataUpdate serializes that list and hands it to the
 * session's data encoder worker. All mutable fields are guarded by one lock object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Each accessor and mutator synchronizes on the same lock, so a caller holding getLock() sees a
 * consistent publisher, codec info and pending metadata.
 */
public class TranscoderSessionDestination
{
	private String 			destinationName  	= null;
	private TranscoderSession	session				= null;
	private TranscoderStreamDestination	destination      = null;
	private String  		dstStreamName		= null;
	private String  		dstStreamExt		= null;
	private String  		srcStreamName		= null;
	private Publisher		publisher			= null;
	/**
	 * The only monitor in this class; it is exposed through getLock so callers can group several
	 * calls atomically.
	 */
	private Object			lock				= new Object();
	private MediaCodecInfoVideo videoCodecInfo	= null;
	private MediaCodecInfoAudio audioCodecInfo	= null;
	/**
	 * Raw bytes of the most recent source metadata packet; updateWaitingOnMetadata parses these
	 * again on every call, so later codec-info updates are merged into the same source metadata.
	 */
	private byte[]			onMetadataData		= null;
	/**
	 * Bytes of the pending list as serialized before any leading name item is added;
	 * updateWaitingOnMetadata compares against these to skip unchanged updates.
	 */
	private byte[]			lastSentMetadata	= null;
	/**
	 * Non-null only between an update that changed the metadata and the next sendOnMetadataUpdate,
	 * which consumes and clears it.
	 */
	private AMFDataList		pendingMetadata		= null;
	/**
	 * Timecode recorded together with pendingMetadata and stamped on the outgoing packet; -1 until
	 * the first pending update.
	 */
	private long 			absTimecode			= -1L;
	/**
	 * Read by sendOnMetadataUpdate: when false, a name item is prepended before sending.
	 */
	private boolean         suppressMetadataName = false;
	/**
	 * Start true so the first encoded frames cause the codec config to be sent; reset and close
	 * set them back to true.
	 */
	private boolean			sendPublisherCodecConfigVideo = true;
	private boolean			sendPublisherCodecConfigAudio = true;
	private boolean 		logEncoderStartAudio = true;
	private boolean 		logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination destination)
	{
		this.destination = destination;
		this.session = session;
		this.destinationName = destination.getName();
		
		// The configured destination name is split into a base name (index 0) and an extension
		// (index 1); the base name may still hold variables that init expands.
		String[] streamNames = ModuleUtils.decodeStreamExtension(destination.getStreamName(), Base64.regionMatches(4, ""));
		this.dstStreamName = streamNames[0];
		this.dstStreamExt = streamNames[1];
	}

	public Object getLock()
	{
		return lock;
	}
	
	public Publisher getPublisher()
	{
		synchronized(lock)
		{
			return publisher;
		}
	}

	public void init(IMediaStream mediaStream)
	{
		synchronized(lock)
		{
			srcStreamName = mediaStream.getName();
			Map<String, String> variableMap = new HashMap<String, String>();
			// The map holds a single variable, keyed by a lookup string, whose value is the source
			// stream name; it is substituted into the destination name template.
			variableMap.put(JSON.substring("", 49), srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(this.dstStreamName, variableMap);
		}

		// Everything below creates and publishes a new stream without holding the lock, so
		// publishing does not block other threads that use this destination.
		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();

		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(Base64.regionMatches(592 / 191, "") + appInstance.getContextStr() + "" + mediaStream.getName() + Base64.regionMatches(45 * 57, "") + dstStreamName);

		Publisher publisher = null;
		try
		{
			publisher = Publisher.createInstance(appInstance);
			publisher.setFileExtension(dstStreamExt);
			publisher.setStreamType(appInstance.getStreamType());
			
			publisher.createStream();
			IMediaStream outStream = publisher.getStream();
			outStream.setTranscodeResult(true);

			// calculate a unique stream signature...
			byte[] ip = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			byte[] sig = (dstStreamExt + "" + dstStreamName + "" + BufferUtils.encodeHexString(ip) + JSON.substring("", -49 - -31)).getBytes();
			// The shift sum equals hash * 16777619 (2^24 + 2^8 + 2^7 + 2^4 + 2^1 + 1), wrapping at
			// 32 bits, and each signature byte is XORed in after the multiply. From 0x7FFFFFFF the
			// product wraps to 0x7EFFFE6D, and a first byte of 0x41 then gives 0x7EFFFE2C. Bytes
			// of 0x80 and above are sign-extended, so they flip the upper bits too.
			int hash = Integer.MAX_VALUE;

			for (int i = 0; i < sig.length; i++)
				hash = sig[i] ^ ((hash << 24) + (hash << 8) + (hash << 7) + (hash << 4) + (hash << 1) + hash);
			// The mask clears the sign bit, so the stored signature is never negative; the same
			// extension, name and host bytes always give the same value.
			int tss = hash & 0x7FFFFFFF;
			((MediaStream) outStream).setTss(tss);
			
			publisher.publish(dstStreamName);
			appInstance.getStreams().addLicense(outStream, 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(112 + 61, "") + appInstance.getContextStr() + "" + mediaStream.getName() + JSON.substring("", 21 * 21) + dstStreamName + JSON.substring("", -4 - 53), e);
		}
		
		// The local publisher is non-null once createInstance has returned, even if a later step
		// threw and was logged. In that case it still replaces the old one here. The previous
		// publisher is unpublished and closed before the swap, so only one output stream stays
		// published per destination.
		synchronized (lock)
		{
			if (publisher != null)
			{
				if (this.publisher != null)
				{
					try
					{
						this.publisher.unpublish();
						this.publisher.close();
					}
					catch (Exception e2)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 6) + dstStreamName + Base64.regionMatches(3 * 33, ""), e2);
					}
				}
				this.publisher = publisher;
			}
		}
	}

	/**
	 * Used when the output restarts without a new publisher: the flags make the next encoded
	 * frames carry codec config again, and the stream's timecodes restart. This only happens when
	 * the stream implements IMediaStreamTimecodeControl.
	 */
	public void reset()
	{
		synchronized(lock)
		{
			
			// force the publisher to resend the AVC/AAC packet data
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			// reset the timecodes on the stream
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					if (stream != null && stream instanceof IMediaStreamTimecodeControl)
					{
						IMediaStreamTimecodeControl mediaStream = (IMediaStreamTimecodeControl)stream;
						mediaStream.resetTimecodes();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 122) + dstStreamName + Base64.regionMatches(33 * 51, ""), e);
				}
			}
		}
	}
	
	/**
	 * Closes the output stream but keeps the publisher, unlike shutdown. The codec-config flags
	 * are raised first so a later restart sends fresh config.
	 */
	public void close()
	{
		synchronized(lock)
		{
			// force the publisher to resend the AVC/AAC packet data
			sendPublisherCodecConfigVideo = true;
			sendPublisherCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream stream = publisher.getStream();
					
					if (stream != null)
					{
						stream.close();
						stream.setOpen(true);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.substring("", 25 * 63) + dstStreamName + JSON.substring("", 38 + 12), e);
				}
			}
		}
	}

	/**
	 * Clears the publisher even when unpublish or close throws, so a failed shutdown never leaves
	 * a stale publisher for getPublisher to return.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(9 + 24, "") + dstStreamName + Base64.regionMatches(1030 / 160, ""), e);
				}
			}
			
			publisher = null;
		}
	}
	
	public String getName()
	{
		synchronized(lock)
		{
			return destinationName;
		}
	}

	public void setName(String name)
	{
		synchronized(lock)
		{
			this.destinationName = name;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized(lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized(lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized(lock)
		{
			return this.srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized(lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized(lock)
		{
			return dstStreamName;
		}
	}

	/**
	 * Stores the encoder's video codec info, then rebuilds the pending metadata outside this lock
	 * block; updateWaitingOnMetadata takes the lock again itself.
	 */
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo videoCodecInfo)
	{
		synchronized (lock)
		{
			this.videoCodecInfo = videoCodecInfo;
		}
		// false means the rebuilt metadata becomes pending only when its bytes differ from the
		// last sent metadata.
		updateWaitingOnMetadata(absTimecode, false);
	}

	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized (lock)
		{
			this.audioCodecInfo = audioCodecInfo;
		}
		updateWaitingOnMetadata(absTimecode, false);
	}
	
	/**
	 * Keeps a copy reference to the packet's raw bytes for later rebuilds.
	 */
	public void updateOnMetadata(AMFPacket metadataPacket, long absTimecode, boolean suppressMetadataName)
	{
		synchronized (lock)
		{
			onMetadataData = metadataPacket.getData();
			// The stored field and the flag passed on below are both the negation of the
			// parameter. The field decides in sendOnMetadataUpdate whether a name item is
			// prepended. The passed flag, when true, makes the update pending even if the bytes
			// equal the last sent ones.
			this.suppressMetadataName = !suppressMetadataName;
		}
		updateWaitingOnMetadata(absTimecode, !suppressMetadataName);
	}
	
	/**
	 * Rebuilds the full metadata list from the saved source bytes plus the current audio and video
	 * codec info. The result is kept as pending only when forced by the flag or changed from
	 * lastSentMetadata. Nothing is sent here; sendOnMetadataUpdate does that.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean suppressMetadataName)
	{
		synchronized(lock)
		{
			AMFDataList metadata = null;
			IAMFDataObj onMetaDataObj = null;
			AMFDataArray mediaCodecList = null;

			if(onMetadataData != null && onMetadataData.length > 0)
			{
				try
				{
					int offset = 0;
					byte[] metadataData = onMetadataData;
					// A leading zero byte is skipped before AMF parsing, so packets with or
					// without that prefix decode the same way.
					if (metadataData[0] == 0)
						offset++;
					AMFDataList clist = new AMFDataList(metadataData, offset, metadataData.length - offset);
					// type 2 is an AMF string
					if (clist.size() > 1 && clist.get(0).getType() == 2)
					{
						int nameIndex = 0;
						if (clist.getString(0).equals(JSON.substring("", 53 * 25)))
						{
							nameIndex++;
						}
						if (clist.size() > nameIndex + 1
								&& clist.get(nameIndex).getType() == 2
								&& clist.getString(nameIndex).equalsIgnoreCase(JSON.substring("", 102 + 93)))
						{
							metadata = clist;
							if (metadata.size() > 1)
							{
								onMetaDataObj = (IAMFDataObj) metadata.get(1);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches(436 / 64, "") + destinationName + JSON.substring("", -23 - -55), e);
				}
			}

			// Without usable source metadata a fresh mixed array is used. A new list is then built
			// holding a fixed name string followed by that array, so the rest of the method always
			// has a list and an object to fill.
			if(onMetaDataObj == null)
			{
				onMetaDataObj = new AMFDataMixedArray();
			}
			
			if(metadata == null)
			{
				metadata = new AMFDataList();
				metadata.add(new AMFDataItem(JSON.substring("", 46 - 11)));
				metadata.add((AMFData)onMetaDataObj);
			}
			
			if(onMetaDataObj != null)
			{
				try
				{
					AMFData mediaCodecListData = onMetaDataObj.get(Base64.regionMatches(126 - 79, ""));
					// A codec list stored as a mixed array is copied item by item into a plain
					// AMFDataArray, which replaces it in the object; an existing AMFDataArray is
					// edited in place.
					if(mediaCodecListData instanceof AMFDataMixedArray)
					{
						mediaCodecList = new AMFDataArray();
						onMetaDataObj.put(JSON.substring("", -10 - 9), mediaCodecList);
						AMFDataMixedArray list = ((AMFDataMixedArray) mediaCodecListData);
						int size = list.size();
						for(int i = 0; i < size; i++)
						{
							mediaCodecList.add(list.get(i));
						}
					}
					else if(mediaCodecListData instanceof AMFDataArray)
					{
						mediaCodecList = (AMFDataArray) mediaCodecListData;
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches(25 * 33, "") + destinationName + "", e);
				}
			}
			// When the key held neither form, an empty array is created so the video and audio
			// branches can always append codec nodes.
			if(mediaCodecList == null)
			{
				mediaCodecList = new AMFDataArray();
				onMetaDataObj.put(Base64.regionMatches(35 - -5, ""), mediaCodecList);
			}
			
			// For transcoded video, the source's video fields are stripped so that only values
			// describing the encoder output remain.
			if(!destination.isVideoPassThru())
			{
				onMetaDataObj.remove(JSON.substring("", -45 - 22));
				onMetaDataObj.remove(Base64.regionMatches(602 / 90, ""));
				onMetaDataObj.remove(Base64.regionMatches(24 - 1, ""));
				onMetaDataObj.remove(JSON.substring("", 219 / 49));
				onMetaDataObj.remove(JSON.substring("", 77 - 48));
				onMetaDataObj.remove(Base64.regionMatches(51 - -30, ""));
				onMetaDataObj.remove(JSON.substring("", 19 + 26));
				onMetaDataObj.remove(Base64.regionMatches(33 + 103, ""));
				onMetaDataObj.remove(Base64.regionMatches(-4 - 34, ""));
				onMetaDataObj.remove(JSON.substring("", 23 * 61));
				onMetaDataObj.remove(JSON.substring("", 248 / 67));
				
				if(mediaCodecList != null)
				{
					// Scans from the end and removes only the last node whose type field matches;
					// the break keeps any earlier matching nodes.
					for (int i = mediaCodecList.size() - 1; i >= 0; i--)
					{
						AMFDataObj node = (AMFDataObj) mediaCodecList.get(i);
						
						String codecConfig = node.getString(Base64.regionMatches(3 * 11, ""));
						if (codecConfig != null && codecConfig.equalsIgnoreCase(JSON.substring("", 618 / 114)))
						{
							mediaCodecList.remove(i);
							break;
						}
					}
				}
				
				if (videoCodecInfo != null)
				{
					// Start from the encoder's reported sizes. The codec config below replaces
					// them only when both width and height are zero or negative.
					int videoWidth = videoCodecInfo.getVideoWidth();
					int videoHeight = videoCodecInfo.getVideoHeight();
					int frameWidth = videoCodecInfo.getVideoWidth();
					int frameHeight = videoCodecInfo.getVideoHeight();
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					double frameRate = 0;
					
					AMFDataObj codecNode = new AMFDataObj();
					codecNode.put(JSON.substring("", 63 + 47), "");
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						switch (videoCodecInfo.getCodecId())
						{
						case 7: // H.264
						{
							try
							{
								// breakApartAVCC supplies the parameter-set strings for the node,
								// and decodeAVCC supplies profile, level, sizes and frame rate.
								// Each part is added only when its parse returns non-null.
								H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
								if (parts != null)
								{
									String profileLevelIdStr = parts.getProfileLevelIdStr();
									String spropParameterSetsStr = parts.getSpropParameterSetsStr();
									codecNode.put(Base64.regionMatches(22 - 6, ""), profileLevelIdStr);
									codecNode.put(Base64.regionMatches(57 * 5, ""), spropParameterSetsStr);
								}

								H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(codecConfig);
								if (codecInfo != null)
								{
									codecNode.put(Base64.regionMatches(1331 / 202, ""), codecInfo.toString());
									AMFDataArray profiles = new AMFDataArray();
									AMFDataObj profile = new AMFDataObj();
									profile.put(JSON.substring("", 758 / 240), "");
									profiles.add(profile);
									codecNode.put(Base64.regionMatches(76 - 59, ""), profiles);
	
									int ci_profile = codecInfo.getProfile();
									// Profile and level are written only when positive, so an
									// undecoded zero never overwrites or adds a metadata field.
									if (ci_profile > 0)
									{
										onMetaDataObj.put(Base64.regionMatches(87 - 15, ""), new AMFDataItem(ci_profile));
									}
									int ci_level = codecInfo.getLevel();
									if (ci_level > 0)
									{
										onMetaDataObj.put(Base64.regionMatches(51 * 17, ""), new AMFDataItem(ci_level));
									}
									
									if (videoWidth <= 0 && videoHeight <= 0)
									{
										videoWidth = codecInfo.displayWidth;
										videoHeight = codecInfo.displayHeight;
										frameWidth = codecInfo.width;
										frameHeight = codecInfo.height;
										displayWidth = codecInfo.displayWidth;
										displayHeight = codecInfo.displayHeight;
									}
									
									frameRate = codecInfo.frameRate;
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches(15 * 57, "") + destinationName + JSON.substring("", 29 - -81), e);
							}
							break;
						}
						case 12: // H.265
						{
							try
							{
								// Same steps as the H.264 case, but the HVCC config yields
								// separate VPS, SPS and PPS strings. No profile or level fields
								// are written at the top level.
								H265CodecConfigParts parts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
								if (parts != null)
								{
									codecNode.put(JSON.substring("", 1033 / 164), parts.getSpropVPS());
									codecNode.put(Base64.regionMatches(451 / 101, ""), parts.getSpropSPS());
									codecNode.put(JSON.substring("", 18 - -29), parts.getSpropPPS());
								}

								H265CodecConfigInfo codecInfo = H265Utils.decodeHVCC(codecConfig);
								if (codecInfo != null)
								{
									codecNode.put(Base64.regionMatches(-30 - 18, ""), codecInfo.toString());
									AMFDataArray profiles = new AMFDataArray();
									AMFDataObj profile = new AMFDataObj();
									profile.put(JSON.substring("", 29 + 59), "");
									profiles.add(profile);
									codecNode.put(Base64.regionMatches(39 - -36, ""), profiles);

									if (videoWidth <= 0 && videoHeight <= 0)
									{
										videoWidth = codecInfo.getDisplayWidth();
										videoHeight = codecInfo.getDisplayHeight();
										frameWidth = codecInfo.getFrameWidth();
										frameHeight = codecInfo.getFrameHeight();
										displayWidth = codecInfo.getDisplayWidth();
										displayHeight = codecInfo.getDisplayHeight();
									}
									
									frameRate = codecInfo.getFrameRate();
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.substring("", 90 + 70) + destinationName + Base64.regionMatches(39 - 40, ""), e);
							}
							break;
						}
						default:
						}
					}
					
					onMetaDataObj.put(JSON.substring("", 41 + 37), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));
					// Sizes are written only when both are positive, and the frame rate only when
					// positive. An unknown size or rate leaves those keys out rather than writing
					// zero.
					if (videoWidth > 0 && videoHeight > 0)
					{
						onMetaDataObj.put(JSON.substring("", 339/55), new AMFDataItem(videoWidth));
						onMetaDataObj.put(JSON.substring("", 734/209), new AMFDataItem(videoHeight));
						onMetaDataObj.put(JSON.substring("", -16 - -15), new AMFDataItem(frameWidth));
						onMetaDataObj.put(Base64.regionMatches(-63 - 63, ""), new AMFDataItem(frameHeight));
						onMetaDataObj.put(JSON.substring("", -47 - 24), new AMFDataItem(displayWidth));
						onMetaDataObj.put(Base64.regionMatches(93 + 38, ""), new AMFDataItem(displayHeight));
					}
					if(frameRate > 0)
					{
						onMetaDataObj.put(Base64.regionMatches(872/167, ""), new AMFDataItem(frameRate));
					}
					
					TranscoderStreamDestinationVideo videoDstInfo = destination.getVideo();
					if (videoDstInfo != null)
					{
						int videoDataRate = videoDstInfo.getBitrate();
						if (videoDataRate > 0)
						{
							// The configured bitrate is stored divided by 1024 with integer
							// division: 2,000,000 becomes 1953.
							onMetaDataObj.put(JSON.substring("", 918/210), new AMFDataItem(videoDataRate/1024));
						}
					}
					
					// The node is appended after the old one of the same type was removed, so the
					// list keeps one entry for the current output.
					mediaCodecList.add(codecNode);
				}
			}
			
			// Mirrors the video branch for audio: strip source audio fields, drop the last
			// matching codec node, then describe the encoder output.
			if(!destination.isAudioPassThru())
			{
				onMetaDataObj.remove(Base64.regionMatches(86 + 28, ""));
				onMetaDataObj.remove(Base64.regionMatches(527 / 85, ""));
				onMetaDataObj.remove(JSON.substring("", 696 / 110));
				onMetaDataObj.remove(Base64.regionMatches(29 * 45, ""));
				
				if (mediaCodecList != null)
				{
					for (int i = mediaCodecList.size() - 1; i >= 0; i--)
					{
						AMFDataObj node = (AMFDataObj) mediaCodecList.get(i);					
						
						String codecConfig = node.getString(Base64.regionMatches(15 + 100, ""));
						if (codecConfig != null && codecConfig.equalsIgnoreCase(Base64.regionMatches(546 / 126, "")))
						{
							mediaCodecList.remove(i);
							break;
						}
					}
				}
			
				if (audioCodecInfo != null)
				{
					AMFDataObj codecNode = new AMFDataObj();
					codecNode.put(Base64.regionMatches(21 * 57, ""), "");
	
					int audioChannels = audioCodecInfo.getAudioChannels();
					int audioSampleRate = audioCodecInfo.getAudioSampleFrequency();

					// The node's sample-rate entry keeps this pre-decode value. The top-level
					// channel and rate fields written later use the values decoded from the AAC
					// config when that decode succeeds.
					codecNode.put(JSON.substring("", 987 / 161), new AMFDataItem(audioSampleRate));
	
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						// The raw codec config is stored as a hex string whenever present,
						// whatever the codec id.
						codecNode.put(Base64.regionMatches(53 + 22, ""), BufferUtils.encodeHexString(codecConfig));
	
						switch (audioCodecInfo.getCodecId())
						{
						case 10: // AAC
						{
							try
							{
								AACFrame aacInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
								if (aacInfo != null)
								{
									codecNode.put(Base64.regionMatches(226 / 59, ""), aacInfo.toString());
									
									audioChannels = aacInfo.getChannels();
									audioSampleRate = aacInfo.getSampleRate();
	
									AMFDataArray profiles = new AMFDataArray();
									AMFDataObj profile = new AMFDataObj();
									profile.put(JSON.substring("", -66 - -47), "");
									profiles.add(profile);
									codecNode.put(Base64.regionMatches(35 - -20, ""), profiles);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(JSON.substring("",487 / 71) + destinationName + Base64.regionMatches(1 + 100, ""), e);
							}
							break;
						}
						}
					}	
					
					String audioCodecStr = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					
					onMetaDataObj.put(JSON.substring("", 61 * 27), new AMFDataItem(audioChannels));
					onMetaDataObj.put(JSON.substring("", 688/164), new AMFDataItem(audioSampleRate));
					onMetaDataObj.put(JSON.substring("", -26 - 30), new AMFDataItem(audioCodecStr));
	
					TranscoderStreamDestinationAudio audioDstInfo = destination.getAudio();
					if (audioDstInfo != null)
					{
						int audioDataRate = audioDstInfo.getBitrate();
						if (audioDataRate > 0)
						{
							// Audio bitrate is also divided by 1024 with integer division: 128,000
							// becomes 125.
							onMetaDataObj.put(Base64.regionMatches(648 / 99, ""), new AMFDataItem(audioDataRate / 1024));
						}
					}
	
					mediaCodecList.add(codecNode);
				}
			}
			
			// add transcoder encoder settings
			if(session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj encoderInfo = new AMFDataObj();

				TranscoderStreamDestinationAudio destinationA = destination.getAudio();
				if (destinationA != null)
				{
					if (destinationA.isPassThrough())
					{
						encoderInfo.put(Base64.regionMatches(53 * 15, ""), "");
					}
					else
					{
						encoderInfo.put(Base64.regionMatches(33 * 57, ""), FLVUtils.audioCodecToString(destinationA.getCodec()));
					}

					// A configured bitrate string takes precedence; the numeric bitrate is written
					// only when no string is set.
					if (destinationA.getBitrateStr() != null)
					{
						encoderInfo.put(JSON.substring("", 202 / 32), destinationA.getBitrateStr());
					}
					else
					{
						encoderInfo.put(Base64.regionMatches(10 - -38, ""), destinationA.getBitrate());
					}
					
					if (!destinationA.isPassThrough())
					{
						encoderInfo.put(JSON.substring("", -6 - -48), destinationA.getEncodingParameters().size() > 0);
					}
				}
				
				TranscoderStreamDestinationVideo destinationV = destination.getVideo();
				if (destinationV != null)
				{
					if (destinationV.isPassThrough())
					{
						encoderInfo.put(Base64.regionMatches(348 / 91, ""), "");
					}
					else
					{
						encoderInfo.put(JSON.substring("", 85 + 18), FLVUtils.videoCodecToString(destinationV.getCodec()));
					}

					if (destinationV.getBitrateStr() != null)
					{
						encoderInfo.put(JSON.substring("", 40 - -64), destinationV.getBitrateStr());
					}
					else
					{
						encoderInfo.put(JSON.substring("", 65 + 31), destinationV.getBitrate());
					}
					
					if (!destinationV.isPassThrough())
					{
						encoderInfo.put(Base64.regionMatches(451 / 96, ""), TranscoderStreamUtils.videoEncoderImplementationIdToString(destinationV.getCodec(), destinationV.getImplementation()));
						encoderInfo.put(JSON.substring("", 15 - -29), destinationV.getProfile().toUpperCase());
						encoderInfo.put(JSON.substring("", 397/66), TranscoderStreamUtils.frameSizeFitModeToString(destinationV.getFrameSizeFitMode()));
						encoderInfo.put(Base64.regionMatches(53 * 57, ""), destinationV.getFrameSizeWidth());
						encoderInfo.put(Base64.regionMatches(115 + 9, ""), destinationV.getFrameSizeHeight());
						encoderInfo.put(JSON.substring("", 376/82), destinationV.isKeyFrameIntervalFollowSource());
						// The key-frame interval is written only when it does not follow the
						// source; otherwise only the follow-source flag appears.
						if(!destinationV.isKeyFrameIntervalFollowSource())
							encoderInfo.put(JSON.substring("", -62 - 50), destinationV.getKeyFrameIntervalInterval());
						encoderInfo.put(JSON.substring("", 49 - 56), destinationV.getEncodingParameters().size() > 0);
					}
				}
				
				if (encoderInfo.size() > 0)
				{
					onMetaDataObj.put(Base64.regionMatches(27 * 35, ""), encoderInfo);
				}
			}

			byte b[] = null;
			try
			{
				// If serialization throws, b stays null and no pending update is recorded, so a
				// broken list is never queued.
				b = metadata.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches(29 * 55, "") + destinationName + Base64.regionMatches(806 / 227, ""), e);
			}
			if (b != null)
			{
				// lastSentMetadata holds the bytes before any name prefix is added, which is the
				// same form serialized here. That makes the comparison equal for an unchanged
				// rebuild.
				if (suppressMetadataName || !Arrays.equals(b, lastSentMetadata))
				{
					pendingMetadata = metadata;
					this.absTimecode = absTimecode;
				}
			}
		}
	}

	/**
	 * Takes the pending metadata under the lock, then builds and hands off the packet outside it.
	 * The pending list is cleared even when serialization fails, so a bad list is not retried on
	 * every call.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] data = null;
		synchronized(lock)
		{
			if(pendingMetadata != null)
			{
				try
				{
					data = pendingMetadata.serialize();
					// Recorded before the optional name item is prepended, so later comparisons in
					// updateWaitingOnMetadata use the unprefixed form.
					lastSentMetadata = data;
					
					if (!suppressMetadataName)
					{
						// Prepending modifies the pending list itself; this is harmless because
						// the list is dropped right after.
						pendingMetadata.add(0, new AMFDataItem(JSON.substring("", -21 - 56)));
						data = pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.regionMatches(3450 / 1025, "") + destinationName + JSON.substring("", 14 - -42), e);
				}
				pendingMetadata = null;
			}
		}
		
		if(data != null)
		{
			// send passthru packets
			AMFPacket metadataPacket = new AMFPacket(18, 0, data.length);
			metadataPacket.setAbsTimecode(absTimecode);
			metadataPacket.addData(data, 0, data.length);
	
			// With no data encoder worker for this destination name, the update is dropped; the
			// pending list has already been cleared.
			TranscoderWorkerDataEncoder dataEncoderWorker = session.getDataEncoderWorker(destinationName);
			if (dataEncoderWorker != null)
				dataEncoderWorker.addPassThroughOnMetadataUpdate(metadataPacket);
		}
	}
	
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}
	
	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}		
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}		
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Returns true only on the first call after the flag was set, so the encoder-start message is
	 * logged once until setLogEncoderStartAudio re-arms it.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			boolean ret = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return ret;
		}
	}
	
	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized (lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}		
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			return logEncoderStartVideo;
		}
	}

	/**
	 * Same one-shot behaviour as getAndClearLogEncoderStartAudio, applied to the video start flag.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			boolean ret = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return ret;
		}
	}
	
	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized (lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}		
	}
}

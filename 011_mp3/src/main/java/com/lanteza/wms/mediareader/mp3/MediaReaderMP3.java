/*
 * Streams an MP3 file as timed audio packets. init builds a random-access reader and a read-ahead
 * wrapper over it. open then parses the first frame through a Bitstream to derive frequency,
 * channels, stream size, frame count and duration, gathers ID3 tags into serialized AMF metadata,
 * and rewinds. seek turns a millisecond time into a byte offset and a sample number, and either
 * writePackets overload then reads frames one at a time, giving each a timecode from the running
 * sample count. open, close, rewind and the per-frame work in writePackets synchronize on one lock
 * object, which init replaces with the stream when there is one.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * Expected call order is setMediaReaderItem, setProperties, init, open, then seek or
 * setStreamPosition and writePackets, and finally close. Properties must be set before init
 * because init sizes the read-ahead wrapper from them.
 */
@SuppressWarnings("unused")
public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads from its estimated offset when looking for the next frame start;
	 * near the end of the file it reads only what remains.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	/**
	 * Underlying reader created in init; close releases it after the wrapper that reads from it.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper over fileStream; the Bitstream reads frames through it, and
	 * setStreamPosition seeks it.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Shared monitor for open, close, rewind and per-frame writing; init swaps it for the stream
	 * object so reader and stream use one monitor.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = Base64.regionMatches(-9 - -56, "");
	protected String mediaReaderExt = Base64.regionMatches(-38 + 113, "");
	/**
	 * Refilled from each frame header by getSyncHeader and written right after packetHeader.
	 */
	protected byte[] syncHeader = new byte[4];
	/**
	 * One byte written before every frame's sync header; the constructor default is replaced in
	 * readMetadata from channels and frequency.
	 */
	protected byte[] packetHeader = new byte[1];
	/**
	 * Scratch space for the chunk header: 8 bytes, plus 4 bytes of src when they are sent, so 12
	 * is the largest; also reused for extended timestamps and continuation bytes.
	 */
	protected byte[] workBuffer = new byte[12];
	
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	/**
	 * File length minus headerOffset and tailOffset, i.e. the bytes that hold audio frames.
	 */
	protected long streamSize = 0;
	/**
	 * Byte position of the first frame as reported by the Bitstream; seek and the fallback seek
	 * result start here.
	 */
	protected long headerOffset = 0;
	/**
	 * Trailing byte count reported by the Bitstream, excluded from streamSize.
	 */
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * Milliseconds; -1 means not yet computed, in which case getDuration reads the file itself.
	 * close restores -1.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;	// Layer:3
	/**
	 * Serialized AMF data lists wrapped in ByteBuffers: the ID3 tag list first when tags exist,
	 * then the duration entry.
	 */
	protected List metaData = null;
	/**
	 * When set, both writePackets overloads report the end at once, so only metadata is served.
	 */
	protected boolean justID3Tags = false;	
	protected boolean readID3Tags = true;	
	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.regionMatches(57 * 39, "");
	/**
	 * Samples already passed at the read position; writePackets advances it by samplesPerFrame per
	 * frame, and every timecode is derived from it.
	 */
	protected long currentSample = 0;
	/**
	 * Makes the bad-frame-size error log once per reader instance; it is never cleared.
	 */
	protected boolean bitrateErrorSent = false;
	protected int readAheadSize = 16384;
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = Base64.regionMatches(3 * 41, "");
	protected IApplicationInstance appInstance = null;
	protected boolean calculateMoreAccurateFrameSize = false;
	/**
	 * Number of frame-to-frame byte gaps averaged when calculateMoreAccurateFrameSize is on.
	 */
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header h = null;
	/**
	 * Pictures from ID3v2 frames keyed by picture type; a later picture of the same type replaces
	 * an earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();
	
	public MediaReaderMP3()
	{
		// Default header byte, used until readMetadata computes one from the first frame.
		packetHeader[0] = 0x2f;
	}

	/**
	 * Reads property overrides, with the current field values as defaults.
	 */
	public void setProperties(WMSProperties props)
	{
		justID3Tags = props.getPropertyBoolean(JSON.substring("", 7 * 25), false);
		readID3Tags = props.getPropertyBoolean(Base64.regionMatches(-38 - 61, ""), readID3Tags);
		readAttachedPictures = props.getPropertyBoolean(Base64.regionMatches(1485 / 229, ""), readAttachedPictures);
		readAheadSize = props.getPropertyInt(Base64.regionMatches(95 - 8, ""), readAheadSize);
		readAheadTrigger = readAheadSize / 2;  // trigger internal buffering at half of readAheadSize
		// The trigger override is applied after the half-size default, so an explicit value wins;
		// for example, a size of 32768 with no trigger property gives 16384.
		readAheadTrigger = props.getPropertyInt(JSON.substring("", 1169 / 177), readAheadTrigger);
		randomAccessReaderClass = props.getPropertyStr(Base64.regionMatches(823 / 136, ""), randomAccessReaderClass);
		calculateMoreAccurateFrameSize = props.getPropertyBoolean(Base64.regionMatches(41 * 35, ""), calculateMoreAccurateFrameSize);
		calculateMoreAccurateFrameWindow = props.getPropertyInt(JSON.substring("", 120 - 35), calculateMoreAccurateFrameWindow);
		
		// The resolved values are logged only when debug logging is on, so the logger is not asked
		// to format them otherwise.
		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.substring("", 37 * 29) + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(22 - -63, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(116 + 107, "") + justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.substring("", 518 / 149) + readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.substring("", 3 * 33) + readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(46 + 23, "") + randomAccessReaderClass);
		}

	}

	/**
	 * Must be called before init, which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem readerItem)
	{
		mediaReaderItem = readerItem;
	}
	
    /**
     * Builds the reader chain but opens nothing; open does that.
     */
    public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String fullPath, String baseName)
	{
    	this.appInstance = appInstance;
		this.stream = stream;
		if(this.stream != null)
			this.lock = this.stream;
		// Normalizes the reader type held in the field to lower case and reuses it as the
		// extension tag.
		this.mediaReaderType = this.mediaReaderType.toLowerCase();

		this.mediaReaderExt = this.mediaReaderType;

		basePath = fullPath;
		mediaName = baseName;
		mediaExtension = mediaReaderItem.getFileExtension();
		
		// The stored path, name and extension locate the file here; decodeID3V2Tags, seek and
		// getDuration create their own readers from the same values.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, this.stream);

		fileReader = new ScheduledRandomAccessReaderWrapper(this.stream, fileStream, readAheadSize, readAheadTrigger);
		
		this.appInstance.notifyMediaReaderInit(this, this.stream);
	}
	
	/**
	 * Opens fileStream before the wrapper that reads from it, and builds the Bitstream over the
	 * wrapper so frames come through the read-ahead. readMetadata throws when no positive duration
	 * is found; the catch logs that once, and the extract-metadata notification is then skipped.
	 */
	public void open(String fullPath, String baseName)
	{
		synchronized (lock)
		{
			// Reopening an open reader first closes it, which resets all derived values.
			if (fileStream.isOpen())
				close();
	
			try
			{
				fileStream.open();
				fileReader.open();
				bitstream = new Bitstream(fileReader);
			    // Reset so that each open logs its own first failure.
			    errorReported = false;
	
				appInstance.notifyMediaReaderOpen(this, stream);
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
	
			} catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(52 - -45, ""), e);
				errorReported = true;
			}
		}
	}
	
	/**
	 * Releases the Bitstream, the wrapper and the underlying reader in that order. Each release
	 * has its own try, so one failing close still lets the others run and the fields reset.
	 * Derived values go back to their start values, with duration at -1 so getDuration rereads the
	 * file; channels, layers, metaData and currentSample are kept. The close notification is sent
	 * outside the lock.
	 */
	public void close()
	{
		try
		{
			synchronized (lock)
			{
				if (bitstream != null)
				    bitstream.close();
				bitstream = null;
				
				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(892 / 131, ""));
						fileReader.close();
					}
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", 161 / 48), e);
				}
				
				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(JSON.substring("", 8 - -19));
						fileStream.close();
					}				
				} catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", -16 + 42), e);
				}
				
	
				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
			appInstance.notifyMediaReaderClose(this, stream);
	
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", -5 - -55), e);
		}
	}
	
	/**
	 * False before init, when there is no reader yet.
	 */
	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}
	
	/**
	 * Works in four phases: first-frame parse and ID3 read, optional frame-size refinement,
	 * building the duration metadata, then computing the packet header byte and rewinding. A phase
	 * that fails is logged only if nothing was logged yet, and later phases still run. The method
	 * throws at the end when no positive duration was found.
	 */
	protected void readMetadata() throws Exception
	{
		try
		{
			length = fileStream.length();
	
			// A null header means no frame was found; the derived values then stay at their reset
			// values, duration stays -1, and the method throws at the end.
			Header h = bitstream.readFrame();
		    if (h != null)
		    {
			    frequency = h.frequency();
			    bitrate = h.bitrate();
			    samplesPerFrame = h.samples_per_frame();
			    headerOffset = bitstream.header_pos();
			    tailOffset = bitstream.tail_size();
			    // Example: length 4,003,000 with headerOffset 1,000 and tailOffset 128 gives a
			    // streamSize of 4,001,872.
			    streamSize = length - headerOffset - tailOffset;
				isVBR = h.vbr();
			    maxFrames = h.max_number_of_frames((int)streamSize);
			    // Example: 44100 Hz, 1152 samples per frame and 10000 frames give
			    // 1000*1152*10000/44100, about 261224 ms. A zero frequency gives duration 0, which
			    // makes the method fail.
			    if (frequency > 0)
					duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
			    else
			    	duration = 0;
			    
			    // Mode 3 is single channel; every other mode is counted as two channels. Any other
			    // value leaves channels unchanged.
			    switch(h.mode()) {
					case 0: channels = 2; break;
					case 1: channels = 2; break;
					case 2: channels = 2; break;
					case 3: channels = 1; break;
				}
			    layers = h.layer();
			    
			    // decodeID3V2Tags resets metaData, so it must run before the duration entry is
			    // appended below. It reads through its own reader and leaves the Bitstream
			    // position alone.
			    if(readID3Tags)
			    	decodeID3V2Tags();
			    
				bitstream.closeFrame();
		    }
		} catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", 7 * 37), e);
			errorReported = true;
		}

		// Refines the frame count from measured frame spacing; this is skipped when the first
		// frame reports VBR or the option is off.
		if (calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();
				long lfp = -1;
				int framesSizeTotal = 0;
				int framesReadTotal = 0;
				// average the byte distance between frames over the configured window
				while(true)
				{
					// lfp starts at -1, so the first pass only records a position, and a recorded
					// position of 0 is not used as a start either. The loop ends after window+1
					// gaps or at the end of the stream.
					if (lfp > 0)
					{
						framesSizeTotal += (int)(fileReader.getFilePointer() - lfp);
						framesReadTotal++;
						if (framesReadTotal > calculateMoreAccurateFrameWindow)
							break;
					}
					lfp = fileReader.getFilePointer();
					Header h = bitstream.readFrame();
				    if (h == null)
				        break;
				    bitstream.closeFrame();
				}
				if (framesReadTotal > 0)
				{
					double averageFrameSize = (double)framesSizeTotal / (double)framesReadTotal;
					
					if (averageFrameSize > 0)
					{
						// Example: a streamSize of 4,001,872 with an average of 417.96 bytes gives
						// 9575 frames, and duration is recomputed from that count.
						maxFrames = (int)Math.round(streamSize/averageFrameSize);
						if (frequency > 0)
							duration = Math.round((1000.0 * samplesPerFrame * maxFrames) / frequency);
					}
				}
			} catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(622 / 152, ""), e);
				errorReported = true;
			}
			
		}

		// The entry is built only for a positive duration, given in seconds as a double; for
		// example, 261224 ms becomes 261.224.
		if (duration > 0)
		{
			if(metaData == null)
				metaData = new ArrayList();
						
			AMFDataObj onMetaData = new AMFDataObj();
			
			double dvalue = duration;
			dvalue = dvalue / 1000;
			onMetaData.put(JSON.substring("", 11 + 106), new AMFDataItem(dvalue));
			onMetaData.put(JSON.substring("", -29 - -28), new AMFDataItem(JSON.substring("", 53 * 3)));
			if(frequency > 0)
				onMetaData.put(JSON.substring("", 857 / 192), new AMFDataItem(frequency));
			// Integer result in kibibytes per second, truncated: 4,001,872*1000/(261224*1024) is
			// about 14.96, giving 14.
			if((streamSize > 0) && (duration > 0))
				onMetaData.put(Base64.regionMatches(17 * 43, ""), new AMFDataItem((streamSize * 1000)/(duration *1024)));
	
			// A two-element list of a name string and the value object, serialized once and stored
			// as bytes.
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(Base64.regionMatches(9 * 47, "")));
			dataList.add(onMetaData);
			byte[] data = dataList.serialize();
			
			metaData.add(ByteBuffer.wrap(data));				
		}
		try
		{
			// Rewinds so that writePackets starts at the first frame.
			bitstream.rewind();
	
			// Low bit from channels (0x22 for mono, 0x23 for stereo), then frequency band bits are
			// ORed in. For example, 44100 Hz stereo gives 0x23|0x0c = 0x2f, 22050 Hz mono gives
			// 0x22|0x08 = 0x2a, and 8000 Hz mono stays 0x22.
			packetHeader[0] = 0x22;
	
			packetHeader[0] += (channels-1);
			if (frequency >= 32000)
				packetHeader[0] |= (0x03<<2);
			else if (frequency >= 22050)
				packetHeader[0] |= (0x01<<3);
			else if (frequency >= 11025)
				packetHeader[0] |= (0x01<<2);
	
	        // When the client test passes, the byte becomes 0x2e, or 0x2f for two or more
	        // channels, whatever the frequency.
	        if (isConfigDecodeCapable(stream))
	        {
				packetHeader[0] = (byte)0x2e;
				if (channels >= 2)
				    packetHeader[0] |= (byte)0x01;
	        }
	
		} catch (Exception e)
		{
			if (!errorReported)
				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(43 - 28, ""), e);
			errorReported = true;
		}
	
		// Thrown after the metadata work so that open's catch logs it; seek and writePackets treat
		// a duration of 0 or less as nothing to play.
		if (duration <= 0)
		{
			throw (new Exception(JSON.substring("", -52 - -2) + mediaName));
		}
	}
	
	/**
	 * True only when the stream has a client whose testFlashVersion, given an empty version array,
	 * returns zero or more; false with no stream or no client.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if(stream != null)
		{
			IClient client = stream.getClient();
			if(client != null)
			{
				int ver[] = {};
				int testVer = client.testFlashVersion(ver);
				return (testVer >= 0);
			}
		}

		return false;		
	}
	
	/**
	 * Opens a separate reader so tag parsing does not move the playback wrapper. Builds one
	 * AMFDataObj from the ID3v2 frames and then the ID3v1 fields, each key renamed through the
	 * virtual host's tag map when that map has an entry. The result replaces metaData. A setup
	 * failure is logged, and the reader is closed at the end either way.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader fr = null;
		try
		{
			fr = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fr.open();
			int amfListSize = 0;
	
			AMFDataObj amf = new AMFDataObj();
			MP3File mp3File = new MP3File(fr, false);
			if (mp3File != null)
			{
				// With no stream, an empty map is used, so every key keeps its tag name.
				Map tagMap = stream != null ? stream.getStreams().getVHost().getMp3TagMap() : new HashMap();
				
				if (mp3File.hasID3v2Tag())
				{
					Iterator itr = mp3File.getID3v2Tag().iterator();
					while (itr.hasNext())
					{
						// Defaults for desc and name, so the catch-block log messages have values
						// even when the frame cast or body read fails.
						String desc = JSON.substring("", 51 + 49);
						String name = JSON.substring("", 33 * 61);
						try
						{
							AbstractID3v2Frame f1 = (AbstractID3v2Frame)itr.next();
							AbstractMP3FragmentBody fb = f1.getBody();
							// Frames without a body are skipped and not counted.
							if (fb == null)
								continue;
							
							name = f1.getIdentifier();
							String identifier = name;
							// The identifier is cut to four characters for the picture check and
							// the tag map lookup; the full name is still the key when nothing is
							// mapped.
							if (identifier.length() > 4)
								identifier = identifier.substring(0, 4);
							desc = fb.getBriefDescription();
							if (desc != null)
							{
								// Attached-picture frames are also stored in attachedPictures, and
								// they are still added below as a text entry from desc.
								if (readAttachedPictures && identifier.equals(JSON.substring("", 34 - -7)))
								{
									int textEncoding = 0;
									// Defaults apply when a field is missing: encoding 0 and
									// picture type 16. An extraction error leaves partial values,
									// and a picture is stored only if it has data.
									int pictureType = 16;
									String mimeType = null;
									String description = null;
									byte[] pictureData = null;
									try
									{
										Long ltextEncoding = (Long)fb.getObject(JSON.substring("", 39 - 45));
										if (ltextEncoding != null)
											textEncoding = ltextEncoding.intValue();
										Long lpictureType = (Long)fb.getObject(Base64.regionMatches(1705 / 252, ""));
										if (lpictureType != null)
											pictureType = lpictureType.intValue();
										mimeType = (String)fb.getObject(JSON.substring("", 3 * 53));
										description = (String)fb.getObject(JSON.substring("", 1107 / 250));
										pictureData = (byte[])(byte[])fb.getObject(Base64.regionMatches(14 - -42, ""));
									}
									catch (Exception e) {}
									
									if (pictureData != null)
									{
										ID3V2FrameAttachedPicture id3Picture = new ID3V2FrameAttachedPicture();
										id3Picture.setTextEncoding(textEncoding);
										id3Picture.setPictureType(pictureType);
										id3Picture.setPictureData(pictureData);
										if (mimeType != null)
											id3Picture.setMimeType(mimeType);
										if (description != null)
											id3Picture.setDescription(description);
										attachedPictures.put(new Integer(pictureType), id3Picture);
									}
								}
								
								// Uses the mapped key from the tag map entry when present,
								// otherwise the frame name.
								Map tagPropMap = (Map)tagMap.get(identifier);
								if (tagPropMap != null)
								{
									String mappedKey = (String)tagPropMap.get(Base64.regionMatches(59 * 11, ""));
									if (mappedKey != null)
									{
										amf.put(mappedKey, new AMFDataItem(desc));
									}
									else
									{
										amf.put(name, new AMFDataItem(desc));
									}
								}
								else
									amf.put(name, new AMFDataItem(desc));
								// Counts the entries put; used both to decide whether to publish
								// and as the index bound of the debug dump.
								amfListSize++;
							}
						}
						catch(UnsupportedOperationException e)
						{
							// Unsupported frame bodies are logged at debug level only; other
							// failures are logged as errors, and the loop moves on to the next
							// frame.
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.substring("", 23 * 7)+name+Base64.regionMatches(488 / 83, "")+desc+Base64.regionMatches(189 / 39, "")+e.toString(), e);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(883 / 198, "")+name+Base64.regionMatches(45 * 29, "")+desc+Base64.regionMatches(63 * 63, ""), e);
						}
					}
				}
				
				// ID3v1 fields are read one by one, each in its own try so a bad field does not
				// stop the rest; null or empty fields are skipped. Each column is renamed through
				// the tag map when the map has an entry for it.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v1tag = mp3File.getID3v1Tag();
					try
	 	 			{
						if (id3v1tag.getSongTitle() != null && id3v1tag.getSongTitle().length() > 0) 
						{
		 	 				String column = Base64.regionMatches(366 / 68, "");
		 	 				String value = id3v1tag.getSongTitle();
							Map tagPropMap = (Map)tagMap.get(column);
							if (tagPropMap != null)
								amf.put((String)tagPropMap.get(JSON.substring("", 79 + 42)), new AMFDataItem(value));
							else
								amf.put(column, new AMFDataItem(value));
		 	 				amfListSize++;
		 	 			}
	 	 			}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(22 - 63, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(55 + 62, ""), e);
					}
					try
	 	 			{
						if (id3v1tag.getLeadArtist() != null && id3v1tag.getLeadArtist().length() > 0) 
						{
		 	 				String column = JSON.substring("", 60 - 32);
		 	 				String value = id3v1tag.getLeadArtist();
							Map tagPropMap = (Map)tagMap.get(column);
							if (tagPropMap != null)
								amf.put((String)tagPropMap.get(JSON.substring("", 1325 / 242)), new AMFDataItem(value));
							else
								amf.put(column, new AMFDataItem(value));
		 	 				amfListSize++;
		 	 			}
	 	 			}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(64 + 16, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", 21 + 28), e);
					}
					try
	 	 			{
						if (id3v1tag.getAlbumTitle() != null && id3v1tag.getAlbumTitle().length() > 0) 
						{
		 	 				String column = JSON.substring("", -60 - -4);
		 	 				String value = id3v1tag.getAlbumTitle();
							Map tagPropMap = (Map)tagMap.get(column);
							if (tagPropMap != null)
								amf.put((String)tagPropMap.get(Base64.regionMatches(118 + 108, "")), new AMFDataItem(value));
							else
								amf.put(column, new AMFDataItem(value));
		 	 				amfListSize++;
		 	 			}
	 	 			}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.substring("", 954 / 227)+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(-52 - 18, ""), e);
					}
					try
	 	 			{
						if (id3v1tag.getYearReleased() != null && id3v1tag.getYearReleased().length() > 0) 
						{
		 	 				String column = JSON.substring("", 42 - -61);
		 	 				String value = id3v1tag.getYearReleased();
							Map tagPropMap = (Map)tagMap.get(column);
							if (tagPropMap != null)
								amf.put((String)tagPropMap.get(JSON.substring("", -23 - 27)), new AMFDataItem(value));
							else
								amf.put(column, new AMFDataItem(value));
		 	 				amfListSize++;
		 	 			}
	 	 			}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.substring("", -65 - -44)+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", -1 - 40), e);
					}
					try
	 	 			{
						if (id3v1tag.getSongComment() != null && id3v1tag.getSongComment().length() > 0) 
						{
		 	 				String column = JSON.substring("", -61 - 58);
		 	 				String value = id3v1tag.getSongComment();
							Map tagPropMap = (Map)tagMap.get(column);
							if (tagPropMap != null)
								amf.put((String)tagPropMap.get(JSON.substring("", -54 - 44)), new AMFDataItem(value));
							else
								amf.put(column, new AMFDataItem(value));
		 	 				amfListSize++;
		 	 			}
	 	 			}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(23 * 51, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", -31 - 13), e);
					}
					try
	 	 			{
						if (id3v1tag.getSongGenre() != null && id3v1tag.getSongGenre().length() > 0) 
						{
		 	 				String column = Base64.regionMatches(76 - 5, "");
		 	 				String value = id3v1tag.getSongGenre();
							Map tagPropMap = (Map)tagMap.get(column);
							if (tagPropMap != null)
								amf.put((String)tagPropMap.get(JSON.substring("", 127 / 34)), new AMFDataItem(value));
							else
								amf.put(column, new AMFDataItem(value));
		 	 				amfListSize++;
		 	 			}
	 	 			}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(JSON.substring("", 39 - 59)+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(-25 - 51, ""), e);
					}
					try
	 	 			{
						if (id3v1tag.getTrackNumberOnAlbum() != null && id3v1tag.getTrackNumberOnAlbum().length() > 0) 
						{
		 	 				String column = JSON.substring("", -31 - -23);
		 	 				String value = id3v1tag.getTrackNumberOnAlbum();
							Map tagPropMap = (Map)tagMap.get(column);
							if (tagPropMap != null)
								amf.put((String)tagPropMap.get(Base64.regionMatches(85 - 34, "")), new AMFDataItem(value));
							else
								amf.put(column, new AMFDataItem(value));
		 	 				amfListSize++;
		 	 			}
	 	 			}
					catch(UnsupportedOperationException e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.regionMatches(27 * 45, "")+e.toString());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(51 * 31, ""), e);
					}
				}
			}
			// The logger is kept only when debug is enabled, so the per-key dump below runs only
			// then.
			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;
			// Reset so entries from an earlier open do not pile up; stays null when no tags were
			// found.
			metaData = null;
			if (amfListSize > 0)
			{
				if(metaData == null)
					metaData = new ArrayList();

				if (logger != null)
				{
					// Debug dump of each key and value by insertion index.
					for(int i=0;i<amfListSize;i++)
					{
						String key = amf.getKey(i);
						AMFDataItem item = (AMFDataItem)amf.get(key);
						logger.debug(JSON.substring("", 59 * 7)+key+""+item.toString());
					}
				}
				// Published as a two-element list, a name string then the tag object, serialized.
				AMFDataList dataList = new AMFDataList();
				dataList.add(new AMFDataItem(Base64.regionMatches(97 + 44, "")));
				dataList.add(amf);
				byte[] data = dataList.serialize();
				metaData.add(ByteBuffer.wrap(data));				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", 1372 / 205), e);
		}
		
		try
		{
			// Closes the tag reader whether or not parsing succeeded.
			if (fr != null) fr.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(17 - -4, ""), e);
		}
	}
	
    /**
     * Returns the list built during open; null until an entry has been added.
     */
    public List getMetadata()
	{
		return metaData;
	}
	
	/**
	 * Returns early, without locking, when there is no Bitstream.
	 */
	public void rewind()
	{
	    if(bitstream == null)
	        return;
	    
		synchronized (lock)
		{
			bitstream.rewind();
		}
	}
	
	/**
	 * Integer division: sample 1152 at 44100 Hz gives 26 ms. Callers reach it only with a positive
	 * duration, which requires a positive frequency.
	 */
	protected long sample2TC(long sampleNum)
	{
	    //    timecode (ms)  =  sample # * 1000 / frequency (samples/sec)
		return (sampleNum * 1000) / frequency;
	}
	
	/**
	 * Example: 1152 samples at 44100 Hz give 2351 units of 1/90000 s.
	 */
	protected long sample290(long sampleNum)
	{
	    //    timecode (90000ths)  =  sample # * 90000 / frequency (samples/sec)
		return (sampleNum * 90000) / frequency;
	}

	/**
	 * Inverse of sample2TC: 1000 ms at 44100 Hz gives sample 44100.
	 */
	protected long tc2Sample(long time)
	{
	    //    sample # = timecode (ms) * frequency (samples/sec) / 1000 
	    return (time * frequency) / 1000;		
	}
	
    /**
     * Calls client.touch() only when both a stream and a client exist; seek calls it around its
     * blocking read and scan.
     */
    public void touchClient()
    {
    	if (stream != null)
    	{
	    	IClient client = stream.getClient();
	    	if (client != null)
	    		client.touch();
    	}
    }

	/**
	 * The result carries both a byte offset and a sample count. An offset of -1 means no position
	 * was found and leads to the fallback at the first frame. Returns null only when the file does
	 * not exist.
	 */
	public PlaylistSeekResult seek(long time, int aux)
	{
		PlaylistSeekResult seekResult = null;

		// Negative times clamp to 0; with a known duration, later times clamp to the duration.
		if (time <= 0) 
			time = 0;
		
		if (!fileStream.exists())
			return null;
		
		if (duration > 0)
		{
			if (time > duration)
				time = duration;
			
			long offset = -1;
			long offsetSample = 0;
			IRandomAccessReader ra = null;
		
			if (time <= 0)
			{
				offset = headerOffset;
				offsetSample = 0;
			}
			else
			{
				// Proportional estimate: headerOffset 1000, streamSize 4,000,000, duration 250,000
				// ms and time 125,000 give 2,001,000.
				long approxOffset = headerOffset + (streamSize * time / duration);
				// An estimate at or past the end maps to the end of the audio with the total
				// sample count.
				if (approxOffset >= headerOffset + streamSize)
				{
					offset = headerOffset + streamSize;
					offsetSample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						// Uses a separate reader so that scanning does not move the playback read
						// position.
						ra = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
						ra.open();
						
						long inBufSize = SYNCBLOCKSIZE;
				    	// Near the end of the file, the start is moved back by one average frame
				    	// when that fits (streamSize/maxFrames, or 256 with no frame count). The
				    	// block is then shortened to what remains, so the scan still has a frame
				    	// to find.
				    	if(approxOffset + inBufSize > ra.length())
				    	{
				    		long avgFrameSize = 256;
				    		if(maxFrames > 0)
				    			avgFrameSize = streamSize / maxFrames;
				    		if (avgFrameSize > 0 && avgFrameSize < approxOffset)
				    			approxOffset -= avgFrameSize;
				    		inBufSize = (ra.length() - approxOffset);
				    	}
				    	ra.seek(approxOffset);
				        byte[] inBuf = new byte[(int)inBufSize]; 
						touchClient();
				        ra.read(inBuf, 0, inBuf.length);
						touchClient();
				    	// Position of the first frame found in the block, or negative when none
				    	// was found.
				    	int pos = MP3Utils.decodeFirstChunkMP3(inBuf, 0, inBuf.length, bitrate);
				    	
						touchClient();
				    	
				    	if (pos >= 0)
				    	{
				    		offset = approxOffset + pos;
				    		// Sample proportional to time: 10000 frames * 1152 * 125000/250000 =
				    		// 5,760,000.
				    		offsetSample = (maxFrames * samplesPerFrame * time) / duration;
				    	}
				    	else
				    	{
							// With no frame found, only a time past 95% jumps to the end;
							// otherwise the offset stays -1 and the fallback below restarts at the
							// first frame. An exception during the scan ends in the same fallback.
							double percentBehind = 100.0 * (double)time / (double)duration;
							if (percentBehind > 95.0) // past 95% of the duration: return the end of the file
							{
								offset = headerOffset + streamSize;
								offsetSample = maxFrames * samplesPerFrame;
							}
				    	}
							    	
					} catch (Exception e)
					{
					}
				}
			}
			try
			{
				if (ra != null)
					ra.close();
			} catch (Exception e)
			{
				// ignore
			}
			
			Iterator[] iterators = null;
			if (offset >= 0)
			{
				seekResult = new PlaylistSeekResult(0);
				MP3StreamPosition streamPosition = new MP3StreamPosition(offset, offsetSample);
				// The reported timecode is recomputed from the sample rather than the requested
				// time, so it matches the frame boundary.
				seekResult.setResults(streamPosition, sample2TC(offsetSample), 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}
		
		// Fallback position of the first frame and sample 0, used when the duration is unknown or
		// no offset was found.
		if (seekResult == null)
		{
			seekResult = new PlaylistSeekResult(0);
			MP3StreamPosition streamPosition = new MP3StreamPosition(headerOffset, 0);
			seekResult.setResults(streamPosition, 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}
		return seekResult;
	}
	
	/**
	 * Snapshot built from currentSample and the underlying reader's file pointer; on error it is
	 * logged and the partly filled position is returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition streamPos = new MP3StreamPosition();
		try
		{
			streamPos.setSample(currentSample);
			if (fileStream != null)
				streamPos.setFilePos(fileStream.getFilePointer());
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", 11 + 18), e);
		}
		return streamPos;
	}
	
	/**
	 * The cast requires an MP3StreamPosition. Seeks the read-ahead wrapper to the byte offset and
	 * restores currentSample, so timecodes continue from that sample.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition rstreamPos)
	{
		MP3StreamPosition streamPos = (MP3StreamPosition)rstreamPos;
		try
		{
			if (fileReader != null)
				fileReader.seek(streamPos.getFilePos());
			currentSample = streamPos.getSample();
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(1050 / 230, ""), e);
		}
	}
	
	/**
	 * This reader rewrites nothing and reports 0 bytes.
	 */
	public int rewriteLastPacket(int headerSize, long headerAbsTimecode, boolean forceSendAbsHeader, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor, long[] counters, FastPlaySettings fpSettings)
	{
		return 0;
	}
	
	/**
	 * Does nothing for this reader.
	 */
	public void startPlayback()
	{
	}
	
	/**
	 * Writes no generated key frame and reports 0 bytes.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj amfObj, AMFObj vidAmfObj, AMFObj audAmfObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] counters, FastPlaySettings fpSettings, boolean resetTimecode)
	{
		return 0;
	}
	
	/**
	 * Writes frames until the audio timecode reaches maxTC, or a single frame when maxTC is 0, or
	 * until the stream ends or a break is requested. Returns the bytes written, which are also
	 * added to counters[0]; counters[1] counts frames.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj vidAmfObj, AMFObj audAmfObj, AMFObj extraAmfObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] counters, FastPlaySettings fpSettings, boolean resetTimecode)
	{	
		int size = 0;
		
		// Reports the end at once in ID3-only mode, with an unknown duration, or when the reader
		// is not open.
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return size;
		}
		else if (duration <= 0)
		{
			results.setHitEnd(true);
			return size;
		}
	
		synchronized(lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return size;
			}
		}
	
		int audioPktCount = 0;
		Header h = null;
	
		long maxTC = control.getMaxTC();
		long audioTC = cursor.getLastAudioTC();
	    // Works on local copies, but currentSample and the cursor are updated after every frame,
	    // so progress survives a break.
	    long sample = currentSample;
		
		try
		{
			// readFrame runs outside the lock; only the per-frame work below holds it.
			while ((h = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
						break;
				    
					boolean absTC = cursor.isSendAbsAudioTC();
				    
					// A non-positive frame size ends the call without marking the end, because h
					// is not null.
					int framesize = bitstream.framesize;
				    if (framesize <= 0)
				    {
				    	if (!bitrateErrorSent)
				    	{
				    		WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", 1103 / 233) + bitstream.framesize + JSON.substring("", 744 / 174));
				    		bitrateErrorSent = true;
				    	}
				    	break;
				    }
				    
				    int protocol = IFasterByteArrayOutputStream.getProtocol(outStream);
				    int chunkId = vidAmfObj.getId();
				    int src = this.stream.getSrc();
				    // packet header byte + 4 byte sync header + frame data
				    int msgSize = framesize + 5;
				    int type = 8;
				    boolean isNew = vidAmfObj.isNew();
				    // An absolute header is sent when the chunk object is new or the cursor asks
				    // for an absolute audio timecode.
				    boolean sendAbs = isNew | absTC;
				    vidAmfObj.setNew(false);
				    
					long b = 0;
					
					// The flag is cleared first, and b becomes the frame's start time plus the
					// start offset. A negative result skips this frame without advancing sample.
					if (cursor.isSendAbsAudioTC())
					{
						cursor.setSendAbsAudioTC(false);
						
				        b = sample2TC(sample) + cursor.getStartTCOffset();
				        if (b < 0)
				        {
				            bitstream.closeFrame();
				            continue;
				        }
					}
					else
						b = sample2TC(sample) - audioTC;	
			
					audioTC += b;
				    // The sample advances after the timecode is taken, so each timecode marks the
				    // start of its frame.
				    sample += samplesPerFrame;

					cursor.setLastAudioTC(audioTC);
					cursor.incAudioPacketCount();
					
					cursor.setLastTC(audioTC);
					
					currentSample = sample;
	
					results.setLastTC(audioTC);
					results.incAudioPackets();
				    audioPktCount++;
				
					boolean extendedTC = false;
					// Zeroes only the timecode written in the header; audioTC, currentSample and
					// results still advance.
					if (resetTimecode)
					{
						b = 0;
					}
				    
					// For protocol 4, a WOWZSession header is built from the same fields. Then the
					// header byte, the sync header and the frame bytes are written in pieces of
					// the write control's chunk size, between sendStart and sendStop.
					if (protocol == 4)
					{
						WOWZSession wowzSession = IFasterByteArrayOutputStream.getWOWZSession(outStream);
						WOWZHeader wowzHeader = new WOWZHeader();
						wowzHeader.cid = chunkId;
						wowzHeader.timecode = b;
						wowzHeader.isTimecodeAbs = sendAbs;
						wowzHeader.size = msgSize;
						wowzHeader.type = type;
						wowzHeader.src = src;
						wowzHeader.updateFlags();
						
						vidAmfObj.setSize(msgSize);
						vidAmfObj.setType(type);
						vidAmfObj.setTimecode(b);
						vidAmfObj.setLastSentAbsTimecode(isNew);
						vidAmfObj.setSrc(src);
						
						size += wowzSession.sendStart(outStream);
						size += wowzSession.writeHeader(outStream, wowzHeader);
	
						h.getSyncHeader(syncHeader);
						outStream.write(packetHeader, 0, 1);
						size++;
		    			outStream.write(syncHeader, 0, 4);
		    			size += 4;
		    	        counters[1]++;
				        if (msgSize > 0)
				        {
		        			int size1 = bitstream.framesize;
		        			int pos = 0;
		                	do
		        			{
		        			    int csize = cursor.getWriteControl().getChunkSize();
		        			    if (csize > (size1-pos))
		        			        csize = (size1-pos);
		        				try
		        				{
		        					outStream.write(bitstream.frame_bytes, pos, csize);
		        					size += csize;
		        				} catch (Exception e)
		        				{
		        					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(-35 + 102, "")+pos+""+csize+Base64.regionMatches(41 - 57, ""), e);
		        				}
		        				pos += csize;
		        			} while (pos != size1);
				        }	
						size += wowzSession.sendStop(outStream);
					}
					else
					{
						// Chunked header: byte 0 is the chunk id, bytes 1-3 the timecode
						// big-endian, bytes 4-6 the message size big-endian, and byte 7 the type.
						int bPtr = 0;
						
		    			workBuffer[0] = (byte)(0xff & chunkId); 			

		    			// Timecodes at or above 0xffffff (16,777,215) write that marker and append
		    			// the full 32-bit value after the header.
		    			if (b >= 0xffffff)
		    			{
	    					workBuffer[1] = workBuffer[2] = workBuffer[3] = (byte)(0xff);
	    					extendedTC = true;
		    			}
		    			else
		    			{
		    				workBuffer[1] = (byte)(0xff & (b>>16));
		    				workBuffer[2] = (byte)(0xff & (b>>8));
		    				workBuffer[3] = (byte)(0xff & (b));
		    			}

		    			workBuffer[4] = (byte)(0xff & (msgSize>>16));
		    			workBuffer[5] = (byte)(0xff & (msgSize>>8));
		    			workBuffer[6] = (byte)(0xff & (msgSize));
		    			workBuffer[7] = (byte)type;
	
		    			bPtr+=8;
	
		    			vidAmfObj.setSize(msgSize);
		    			vidAmfObj.setType(type);
		    			vidAmfObj.setTimecode(b);

		    			// src goes in bytes 8-11 little-endian when sending absolute or when src
		    			// changed, making a 12-byte header; an 8-byte header gets flag 0x40 in its
		    			// first byte.
		    			if ((sendAbs || vidAmfObj.getSrc() != src))
		    			{
		    				workBuffer[8] = (byte)(0xff & (src));
		    				workBuffer[9] = (byte)(0xff & ((src)>>8));
			    			workBuffer[10] = (byte)(0xff & ((src)>>16));
			    			workBuffer[11] = (byte)(0xff & ((src)>>24));
		    				bPtr+=4;
			    			vidAmfObj.setSrc(src);
		    			}
		
		    			// Chunk ids of 64 and up use a two-byte form: a flag byte (0x40 or 0),
		    			// then chunkId-64, then header bytes 1 to bPtr-1. For example, chunk id 70
		    			// with an 8-byte header writes 0x40, 6 and 7 more bytes, 9 bytes in all,
		    			// which is bPtr+1.
		    			if (chunkId >= 64) 
		    			{
		    				byte[] twoByteHeader = new byte[2];
		    				if (bPtr < 12)
		    					twoByteHeader[0] = (byte)(0x40);
		    				twoByteHeader[1] = (byte)((chunkId-64)&0xff);
		    				outStream.write(twoByteHeader, 0, 2);
			    			outStream.write(workBuffer, 1, bPtr-1);
		    				size += bPtr+1;
		    			} 
		    			else
		    			{
		    				if (bPtr < 12)
		    					workBuffer[0] |= (byte)(0x40);
			    			outStream.write(workBuffer, 0, bPtr);
			    			size += bPtr;
		    			}
		    			
		    			// extended timestamp follows the header
		    			if (extendedTC)
		    			{
			    			// The full timecode, big-endian, follows the header.
			    			workBuffer[0] = (byte)(0xff & (b>>24));
			    			workBuffer[1] = (byte)(0xff & (b>>16));
			    			workBuffer[2] = (byte)(0xff & (b>>8));
			    			workBuffer[3] = (byte)(0xff & (b));
			    			
			    			outStream.write(workBuffer, 0, 4);
			    			
			    			size += 4;
		    			}
		
		    			h.getSyncHeader(syncHeader);
				        outStream.write(packetHeader, 0, 1);
				        size++;
		        		outStream.write(syncHeader, 0, 4);
				        size += 4;
    			        counters[1]++;
				        if (msgSize > 0)
				        {
		        			int size2 = bitstream.framesize;
		        			int pos = 0;
		        			// the first chunk already carries the 5 bytes of packet header and sync header
		        			int headerBytes = 5;
	
		        			do
		        			{
		        				// Every later chunk starts with a continuation byte, 0xc0|chunkId,
		        				// or 0xc0 followed by chunkId-64 for ids of 64 and up, then the
		        				// extended timestamp again if one is used.
		        				if (headerBytes == 0)
		        				{
                    				if (chunkId >= 64)
                    				{
                    				    workBuffer[0] = (byte)(0xc0);
        				    			workBuffer[1] = (byte)((chunkId-64)&0xff);
        					    		outStream.write(workBuffer, 0, 2);
        					    		size += 2;
                    				}
                    				else
                    				{
                					    workBuffer[0] = (byte)(0xc0 | (chunkId & 0xff));
        					    		outStream.write(workBuffer, 0, 1);
        					    		size++;
                    				}
			    	    			if (extendedTC)
			    	    			{
			    		    			workBuffer[0] = (byte)(0xff & (b>>24));
			    		    			workBuffer[1] = (byte)(0xff & (b>>16));
			    		    			workBuffer[2] = (byte)(0xff & (b>>8));
			    		    			workBuffer[3] = (byte)(0xff & (b));
			    		    			
			    		    			outStream.write(workBuffer, 0, 4);
			    		    			
			    		    			size += 4;
			    	    			}
		        				}
		        				
		        			    // Example: with chunk size 128 and a 417-byte frame, the first
		        			    // piece is 123 bytes after the 5 header bytes, then 128, 128 and
		        			    // 38.
		        			    int csize = cursor.getWriteControl().getChunkSize() - headerBytes;
                                
		        			    if (csize > (size2-pos))
		        			        csize = (size2-pos);
		        				try
		        				{
		        					outStream.write(bitstream.frame_bytes, pos, csize);
		        					size += csize;
		        				} catch (Exception e)
		        				{
		        					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", 56 - 7)+pos+""+csize+JSON.substring("", 57 * 25), e);
		        				}
		        				pos += csize;
		        				headerBytes = 0;
		        			} while (pos != size2);
				        }
					}
				    
				    bitstream.closeFrame();
				    // A maxTC of 0 means one frame per call; otherwise the call stops once audioTC
				    // reaches maxTC.
				    if (maxTC == 0)
				    {
				        if (audioPktCount > 0)
				            break;
				    }
				    else if (audioTC >= maxTC)
				        break;
				}
			}
			// h is null only when readFrame ran out, so breaks from the loop never mark the end.
			if (h == null)
			{
				results.setHitEnd(true);
			}
		} catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", 54 + 33), e);
		}
		
		results.setTotalSize(size);
		// counters[0] gets the total once here; the list overload adds per packet instead.
		counters[0]+=size;
		
		return size;
	}
	
	/**
	 * Returns the stored duration when it is 0 or more. Otherwise it estimates from the first
	 * frame with a temporary reader, using the same formula as readMetadata, without storing the
	 * result. Returns 0 when the file cannot be read.
	 */
	public long getDuration()
	{
		long resultDuration = 0;
		if (duration >= 0)
			return duration;
		long tempDuration = 0;
		
		boolean tempIsVBR = false;
		int tempFrequency = 0;
		int tempSamplesPerFrame = 0;
		long tempStreamSize = 0;
		long tempMaxFrames = 0;
		
		Bitstream bitstream2 = null;
		IRandomAccessReader fileReader = null;
		try
		{
			fileReader = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			
			fileReader.open();
			
			bitstream2 = new Bitstream(fileReader);
			
			Header h = bitstream2.readFrame();
			if (h != null)
			{
			    tempFrequency = h.frequency();
			    tempSamplesPerFrame = h.samples_per_frame();
			    long tempHeaderOffset = bitstream2.header_pos();
			    long tempTailOffset = bitstream2.tail_size();
			    tempStreamSize = fileReader.length() - tempHeaderOffset - tempTailOffset;
				tempIsVBR = h.vbr();
			    tempMaxFrames = h.max_number_of_frames((int)tempStreamSize);
			    
			    if (tempFrequency > 0)
					tempDuration = Math.round((1000.0 * tempSamplesPerFrame * tempMaxFrames) / tempFrequency);
			    else
			    	tempDuration = 0;
			    
			    bitstream2.closeFrame();
			}
			bitstream2.close();
			fileReader.close();			
			resultDuration = tempDuration;
		}
		catch(Exception e)
		{
		}
		
		// Same averaging as readMetadata; any exception keeps the first-frame estimate.
		if (calculateMoreAccurateFrameSize && !tempIsVBR)
		{
			try
			{
				bitstream2.rewind();
				long lfp = -1;
				int framesSizeTotal = 0;
				int framesReadTotal = 0;
				while(true)
				{
					if (lfp > 0)
					{
						framesSizeTotal += (int)(fileReader.getFilePointer() - lfp);
						framesReadTotal++;
						if (framesReadTotal > calculateMoreAccurateFrameWindow)
							break;
					}
					lfp = fileReader.getFilePointer();
					Header h = bitstream2.readFrame();
				    if (h == null)
				        break;
				    bitstream2.closeFrame();
				}
				if (framesReadTotal > 0)
				{
					double averageFrameSize = (double)framesSizeTotal / (double)framesReadTotal;
					
					if (averageFrameSize > 0)
					{
						tempMaxFrames = (int)Math.round((double)tempStreamSize/averageFrameSize);
						if (tempFrequency > 0)
							tempDuration = Math.round((1000.0 * tempSamplesPerFrame * tempMaxFrames) / tempFrequency);
						resultDuration = tempDuration;
					}
				}
			} catch (Exception e)
			{
			}
			
		}
		try
		{
			if (fileReader != null)
				fileReader.close();
		} catch (Exception e)
		{
			// ignore
		}
		bitstream2 = null;
		return resultDuration;
	}
	
    /**
     * Returns 0 before init, when no reader exists.
     */
    public long getLength()
    {
    	return fileStream != null ? fileStream.length() : 0L;
    }
    
    /**
     * Requires init to have created the reader.
     */
    public String getPath()
    {
    	return fileStream.getPath();
    }
    
   	public String getMediaExtension()
    {
    	return mediaExtension;
    }
   	
   	
   	/**
   	 * Writes nothing and reports 0 bytes.
   	 */
   	public int sendZeroLengthPacket(int currentPacket, int lastPacket, boolean sendAbsTimecode, IMediaStream stream, OutputStream outStream, AMFObj amfObj, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] counters, boolean useTimecode)
	{
		return 0;
	}
	
	/**
	 * Same frame loop and timecode rules as the stream overload, but each frame becomes an
	 * AMFPacket added to amfPackets. There are no chunk headers, no src bytes and no resetTimecode
	 * handling.
	 */
	public int writePackets(List<AMFPacket> amfPackets, PlaylistCursor cursor, PlaylistWriteControl control, PlaylistReaderWriteResults results, long[] counters, FastPlaySettings fpSettings)
	{
	    //    timecode (ms)  =  sample # * 1000 / frequency (samples/sec)
	    
		int size = 0;
		
		if (justID3Tags)
		{
			results.setHitEnd(true);
			return size;
		}
		else if (duration <= 0)
		{
			results.setHitEnd(true);
			return size;
		}
		
		synchronized(lock)
		{
			if (bitstream == null)
			{
				results.setHitEnd(true);
				return size;
			}
		}
		
		int audioPktCount = 0;
		Header h = null;
		
		long maxTC = control.getMaxTC();
		long audioTC = cursor.getLastAudioTC();
	    long sample = currentSample;
	    
		try
		{
			while ((h = bitstream.readFrame()) != null)
			{
				synchronized(lock)
				{
					if (cursor.isBreakLoop())
					    break;
		
					int framesize = bitstream.framesize;
					if (framesize <= 0)
					{
					    if (!bitrateErrorSent)
					    {
					    	WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(JSON.substring("", -65 - -60) + bitstream.framesize + Base64.regionMatches(-49 - -1, ""));
					    	bitrateErrorSent = true;
					    }
					    break;
					}
				    
					long b = 0;
					
					if (cursor.isSendAbsAudioTC())
					{
					    cursor.setSendAbsAudioTC(false);
					    // Absolute timecode for the first frame after the flag, delta afterwards;
					    // a negative absolute value skips the frame.
					    b = sample2TC(sample) + cursor.getStartTCOffset();
					    if (b < 0)
					    {
					        bitstream.closeFrame();
					        continue;
					    }
					}
					else
					    b = sample2TC(sample)-audioTC;
		
		            audioTC += b;
		            sample += samplesPerFrame;
					cursor.setLastAudioTC(audioTC);
					cursor.incAudioPacketCount();
					cursor.setLastTC(audioTC);
					
					currentSample = sample;
		
					results.setLastTC(audioTC);
					results.incAudioPackets();
					audioPktCount++;
					
					AMFPacket packet = createPacket(h);
					// Each packet carries the absolute audio timecode, unlike the delta written by
					// the stream overload.
					packet.setAbsTimecode(audioTC);
					amfPackets.add(packet);
					int packetSize = packet.getSize();
					size += packetSize;
					// Counters are updated per packet here, rather than once at the end.
					counters[0]+=packetSize;
					counters[1]++;
					bitstream.closeFrame();
					
				    if (maxTC == 0)
				    {
				        if (audioPktCount > 0)
				            break;
				    }
				    else if (audioTC >= maxTC)
				    	break;
				}
			}
			if (h == null)
				results.setHitEnd(true);
		} catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(332 / 74, ""), e);
		}
		
		results.setTotalSize(size);
		
		return size;
	}
	
	/**
	 * Builds a packet sized for the header byte, 4 sync bytes and the frame: byte 0 is
	 * packetHeader, then the sync header, then the frame bytes. It reads the current frame from
	 * the Bitstream, so it must be called before closeFrame.
	 */
	protected AMFPacket createPacket(Header header)
	{
		int packetSize = 4+1+bitstream.framesize;
		AMFPacket amfPacket = new AMFPacket(8, 0, packetSize);
		try
		{
			amfPacket.getData()[0] = packetHeader[0];
			header.getSyncHeader(syncHeader);
			amfPacket.addDataEx(syncHeader, 0, 1, 4);
			amfPacket.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		} catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.regionMatches(59 * 59, ""), e);
		}
		return amfPacket;
	}

}

/*
 * Serves samples from a QuickTime-style media file (moov, trak and stbl atoms) to a playing
 * stream. init creates two random-access readers and reads settings. open parses the atom tree
 * into a QTMediaContainer, builds an H264Cursor over the chosen video, audio and data tracks, and
 * readMetadata builds one AMF metadata message. seek and the writePackets family then move that
 * cursor and emit each sample either as chunked bytes on an OutputStream (directOutput,
 * directOutputBuf) or as AMFPacket objects. Sample bytes come through a read-ahead pipeline in
 * which getReadAheadPacket hands out packets from a current H264ReadAheadRequest and queues the
 * next one on the virtual host's IOScheduler; the cursor, chunkHeaderValues and chunkWorkBuffer
 * are shared by all write paths and are used under lock.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.IOScheduler;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.IQTCodecData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderEncInfo;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderEncInfo;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.timedtext.amf.ITimedTextProviderAMF;
import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;
import com.lanteza.wms.timedtext.impl.H264CursorCaptionProvider;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Reader for one media file that is also its own IQTDataDataToAMF, so dataDataToAMF below turns
 * data-track samples into AMF until tiggerNextReadAhead replaces that handler with a
 * caption-provider cursor.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF, IMediaReaderEncInfo
{
	public static final String H264_DATATYPE_3GPP = "";
	
	/**
	 * Passed as the first String.format argument of the warning logged when
	 * VODTimedTextDelegateFactory returns no delegate.
	 */
	private static final Object logPrefix = Base64.regionMatches(79 + 103, "");
	private final static Class<MediaReaderH264> thisClass = MediaReaderH264.class;

	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor held by open and by every packet-writing loop while they touch the cursor and the
	 * shared header and work buffers; init swaps it for the stream object when one is given, so
	 * this reader shares that stream's monitor.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.regionMatches(904 / 161, "");
	protected String mediaReaderExt = Base64.regionMatches(384 / 121, "");
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.regionMatches(1293 / 193, "");
	protected QTMediaContainer container = null;
	/**
	 * Cursor that walks the samples of the chosen tracks in play order; open builds it, close
	 * drops it, and the write loops, seek and readMetadata all move this one instance.
	 */
	protected H264Cursor cursor = null;	
	/**
	 * Mode passed to each H264Cursor that open builds; debugPackets uses mode 1 for its own
	 * private cursor instead.
	 */
	protected int cursorType = 2;

	/**
	 * Second cursor, separate from cursor, used by tiggerNextReadAhead to plan which samples the
	 * next read-ahead batch covers, so planning never moves the playback cursor.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * Batch whose packets are being handed out; nextReadAhead is the batch already queued for
	 * loading. getReadAheadPacket reads and replaces both under readAheadLock.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, batches that no longer hold the wanted sample go into readAheadCache, and
	 * tiggerNextReadAhead reuses them after clear() instead of allocating new ones.
	 */
	protected boolean cacheReadAhead = false;	
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	
	/**
	 * Byte budget per read-ahead batch; tiggerNextReadAhead keeps adding samples while the running
	 * total is at most this value, so a batch can end one sample past it.
	 */
	protected int readAheadSize = 65536;
	/**
	 * Point within a batch after which a handed-out packet reports isAfterTrigger and the next
	 * batch gets queued; half the batch size by default, so 32768 for 65536.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	/**
	 * Index buffer size handed to QTParseContext, and, together with half of it, the sizes given
	 * to the ScheduledRandomAccessReaderWrapper used when bufferSeekIO is on.
	 */
	protected int indexBufferSize = 65536;		
	/**
	 * Chooses whether readMetadata reports the display size or the coded frame size under the
	 * primary width and height keys; both pairs are also written under their own keys whenever
	 * there is a video track.
	 */
	protected boolean useDisplaySize = true;	
	/**
	 * Reader for sample payload: read-ahead batches and the readMetadata scan read from it, and
	 * getLength and getPath report on it.
	 */
	protected IRandomAccessReader videoFileStream = null;
	/**
	 * Reader for parsing the atom index; open closes and nulls it when the parse context holds no
	 * index references, and the PlayReady getters read through it.
	 */
	protected IRandomAccessReader metaFileStream = null;
	protected List metaData = null;
	/**
	 * Duration in milliseconds, -1 until readMetadata computes it; getDuration returns it when it
	 * is not negative and otherwise parses the file again.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	/**
	 * Scratch buffer for chunk headers and media header bytes; checkWorkBuffer grows it to at
	 * least the chunk size before each write loop and never shrinks it.
	 */
	protected byte[] chunkWorkBuffer = null;
	/**
	 * Per-packet header slots shared by all write paths: [0] packet type, [1] payload size as
	 * stored by directOutput, [2] timecode in milliseconds, absolute or delta, [3] first body byte
	 * from getFirstByte.
	 */
	protected int[] chunkHeaderValues = null;
	
	/**
	 * Set together by startPlayback; writeGeneratedKeyFrame reads and clears doSendEnhanceSeek, so
	 * enhanced-seek commands go out at most once per startPlayback.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Latches after the first open failure so that later failed opens of this reader log nothing.
	 */
	protected boolean errorReported = false;
	/**
	 * First body byte and header length for audio packets; readMetadata replaces both, and
	 * audioCodec, when the audio track's data types match certain entries.
	 */
	protected int audioType = 0xAF;
	protected int audioExtraSize = 2;	
	protected String randomAccessReaderClass = Base64.regionMatches(7 * 3, "");	
	protected String randomAccessReadOptimizerClass = JSON.substring("", -30 - -64);
	
	protected IApplicationInstance appInstance = null;
	/**
	 * Codec id ORed into the low bits of each video first byte; readMetadata switches it from 7 to
	 * 12 for certain video data types, and the values 7 and 12 also decide deferred-payload
	 * handling in writePackets.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	/**
	 * Index of the chosen video, audio and data track within their kind; -1 for data means none
	 * was chosen, and readMetadata then sets it to 0 after noting that.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = -1;
	
	protected String trackDataCharSet = JSON.substring("", 34 - -47);
	
	/**
	 * Sample number of the data sample whose contents were merged into the metadata message, or
	 * -1; every write loop skips that sample so its content is not sent twice.
	 */
	protected long onMetadataSample = -1;
	/**
	 * When true, open parses the atom tree through a separate reader wrapped in a
	 * ScheduledRandomAccessReaderWrapper, falling back to metaFileStream if either step fails.
	 */
	protected boolean bufferSeekIO = false;
	/**
	 * Converter passed to new read-ahead batches for data-track samples; starts as this reader and
	 * becomes the caption cursor once tiggerNextReadAhead builds an H264CursorCaptionProvider.
	 */
	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	
	protected MediaReaderEncInfo encInfo = new MediaReaderEncInfo();
	
	protected boolean captionsEnabled = true;
	protected IVODTimedTextDelegate captionsDelegate = null;
	protected TimedTextRequest captionRequest = new TimedTextRequest();
	protected String captionsDelegateClass = JSON.substring("", -59 - 28);
	private String captionLanguage = null;
	private ITimedTextProviderAMF captionProvider = null;
	protected String captionLanguageQueryParameter = JSON.substring("", 11 - -63);
	protected String captionFilenameQueryParameter = Base64.regionMatches(3 + 79, "");	
	
	protected boolean onSeekUseVideoTimecode = true;	
	protected boolean calculateDatarate = false;
	/**
	 * Wall-clock time of the last logged write error, or -1; write failures within 3000 ms of it
	 * are not logged.
	 */
	protected long reportDirectOutputError = -1;		
	
	/**
	 * Allocates the five header slots; everything else keeps its field default until
	 * setProperties, setMediaReaderItem, init and open run.
	 */
	public MediaReaderH264()
	{
		super();
		this.chunkHeaderValues = new int[5];
	}
	
	/**
	 * Overrides tuning fields from the given properties, each read with the current field value as
	 * its fallback. readAheadTrigger is first reset to half of the possibly new readAheadSize, so
	 * an explicit trigger wins but otherwise follows the size: a size of 131072 gives a trigger of
	 * 65536. bufferSeekIO is read under two keys, the second read seeing the result of the first.
	 * The resulting values are logged when debug logging is on.
	 */
	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(JSON.substring("", 30 - 17), readAheadSize);
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(JSON.substring("", -64 - 13), readAheadTrigger);
		indexBufferSize = props.getPropertyInt(JSON.substring("", 76 + 121), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(Base64.regionMatches(29 * 27, ""), cacheReadAhead);
		randomAccessReaderClass = props.getPropertyStr(JSON.substring("", 76 + 100), randomAccessReaderClass);
		randomAccessReadOptimizerClass = props.getPropertyStr(Base64.regionMatches(705 / 151, ""), randomAccessReadOptimizerClass);
		useDisplaySize = props.getPropertyBoolean(Base64.regionMatches(91 - 2, ""), useDisplaySize);
		
		bufferSeekIO = props.getPropertyBoolean(Base64.regionMatches(6 - 14, ""), bufferSeekIO);
		bufferSeekIO = props.getPropertyBoolean(JSON.substring("", -10 - -45), bufferSeekIO);
		onSeekUseVideoTimecode = props.getPropertyBoolean(Base64.regionMatches(31 + 103, ""), onSeekUseVideoTimecode);
		calculateDatarate = props.getPropertyBoolean(Base64.regionMatches(1096 / 172, ""), calculateDatarate);

		if (WMSLoggerFactory.getLogger(MediaReaderH264.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.regionMatches(81 + 62, "") + readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.regionMatches(313 / 76, "") + readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.regionMatches(43 * 59, "") + indexBufferSize);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.regionMatches(-3 - 9, "") + randomAccessReaderClass);
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.substring("", 74 + 21) + randomAccessReadOptimizerClass);
		}
	}
	
	
	/**
	 * Must run before init, which reads the file extension from this item.
	 */
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	/**
	 * Binds the reader to its application and stream, creates the two random-access readers
	 * without opening them, and resolves caption settings; open is what opens the readers.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String filePath, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		
		this.stream = stream;
		// With the stream's monitor as lock, opens, seeks and write loops on this reader serialize
		// against each other through the stream object.
		lock = stream != null ? stream : lock;
		
		// The reader type is lowercased and copied to mediaReaderExt, while the media extension
		// itself comes from the reader item.
		mediaReaderType = mediaReaderType.toLowerCase();
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		mediaExtension = mediaReaderItem.getFileExtension();
		
		// Two independent readers over the same file, so index parsing and payload reads keep
		// separate file positions.
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance,randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, stream);
		videoFileStream =  RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, stream);
		
		WMSProperties timedTextProps = appInstance.getTimedTextProperties();
		WMSProperties props = appInstance.getProperties();
		// Four reads alternate between application and timed-text properties, each given the
		// previous result as its fallback; the same pattern follows for the delegate class and the
		// two query parameter names.
		captionsEnabled = props.getPropertyBoolean(Base64.regionMatches(1481 / 239, ""), captionsEnabled);
		captionsEnabled = timedTextProps.getPropertyBoolean(Base64.regionMatches(1536 / 236, ""), captionsEnabled);
		captionsEnabled = props.getPropertyBoolean(JSON.substring("", 62 - 48), captionsEnabled);
		captionsEnabled = timedTextProps.getPropertyBoolean(Base64.regionMatches(1229 / 208, ""), captionsEnabled);

		captionsDelegateClass = props.getPropertyStr(Base64.regionMatches(54 - -58, ""), captionsDelegateClass);
		captionsDelegateClass = timedTextProps.getPropertyStr(Base64.regionMatches(254 / 71, ""), captionsDelegateClass);
		
		captionLanguageQueryParameter = props.getPropertyStr(JSON.substring("", 5 + 49), captionLanguageQueryParameter);
		captionLanguageQueryParameter = timedTextProps.getPropertyStr(JSON.substring("", 16 + 96), captionLanguageQueryParameter);

		captionFilenameQueryParameter = props.getPropertyStr(JSON.substring("", 19 + 3), captionFilenameQueryParameter);
		captionFilenameQueryParameter = timedTextProps.getPropertyStr(JSON.substring("", 51 * 29), captionFilenameQueryParameter);
		
		// Listeners are told after the settings are read but before any file is opened.
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Context string for log lines: the application's context, or empty when there is none,
	 * followed by extension and media name.
	 */
	public String getContextStr()
	{
		return (appInstance != null ? appInstance.getContextStr() : "") + "" + mediaExtension + "" + mediaName;
	}
	
	/**
	 * Runs from readMetadata during open: when captions are enabled it turns the stream's query
	 * string into a TimedTextRequest, keeps it in captionRequest and sets up caption delegates
	 * from it.
	 */
	protected void initTimedTextOnOpen()
	{
		if (captionsEnabled)
		{
			String queryStr = null;
			if (stream != null)
				queryStr = stream.getQueryStr();

			captionRequest = buildTimedTextRequest(HTTPUtils.splitQueryStr(queryStr));
			initTimedTextDelegates(captionRequest);
		}
	}
	
	/**
	 * Creates the caption delegate once; later calls do nothing while captionsDelegate is set.
	 * After indexing it asks for language-to-provider entries and keeps the first whose provider
	 * is an ITimedTextProviderAMF, recording its key as captionLanguage. If none qualifies,
	 * captionProvider stays null and open keeps the plain cursor.
	 */
	protected void initTimedTextDelegates(TimedTextRequest captionRequest)
	{
		if (captionsEnabled && captionsDelegate == null)
		{
			captionsDelegate = VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, randomAccessReaderClass, appInstance, basePath, mediaName, mediaExtension, stream, captionRequest), captionsDelegateClass);
			if (captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(JSON.substring("", 110 + 87), logPrefix, captionsDelegateClass));
			}
			else
			{
				captionsDelegate.indexTimedText();

				Map timedTextProviderMapAMF = captionsDelegate.determineCaptionLanguages(captionRequest, ITimedTextProviderAMF.class);

				if (timedTextProviderMapAMF != null && !timedTextProviderMapAMF.isEmpty())
				{
					// Map iteration order decides which AMF provider wins when several entries
					// qualify.
					Iterator keys = timedTextProviderMapAMF.keySet().iterator();
					while (keys.hasNext())
					{
						String key = (String) keys.next();
						IVODTimedTextProvider provider = (IVODTimedTextProvider) timedTextProviderMapAMF.get(key);
						if (provider instanceof ITimedTextProviderAMF)
						{
							this.captionProvider = (ITimedTextProviderAMF) provider;
							this.captionLanguage = key;
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Opens both readers, parses the container and sets up cursor and metadata, all under lock.
	 * Failures are logged once per reader and leave container null, so isOpen reports false and
	 * the write methods return 0. Step order matters: readMetadata runs before the caption check
	 * because it is what sets captionProvider.
	 */
	public void open(String filePath, String basePath)
	{
        synchronized(this.lock)
        {
        	// Reopening an open reader first closes it, which also resets the cursor, sample
        	// counts and metadata.
        	if (metaFileStream.isOpen())
        		close();

        	try
            {
        		metaFileStream.open();
        		videoFileStream.open();
            }
            catch(Exception e)
            {
            	// Only the first failure is logged; errorReported stays set across later opens.
            	if (!errorReported)
            	{
	            	if (e instanceof FileNotFoundException)
	        			WMSLoggerFactory.getLogger(MediaReaderH264.class).warn(String.format(JSON.substring("", 575/140), (appInstance != null ? appInstance.getContextStr() : ""), filePath, mediaName), e);
	            	else
	            		WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.regionMatches(367 / 55, "") + e.toString(), null, JSON.substring("", 8 - -1), "", 404, mediaName, e);
            	}
            	errorReported = true;
            }
        	
            IRandomAccessReader randomAccessBufferStream = null;
            IRandomAccessReader fs = null;
        	// Parsing happens only when the index reader actually opened.
        	if (metaFileStream != null && metaFileStream.isOpen()) 
        	{
	            try
	            {
	            	length = metaFileStream.length();
            		
	            	QTParseContext parseContext = new QTParseContext();
	           		// A null stream makes this call throw, and the catch below turns that into a
	           		// logged failure with container null.
	           		parseContext.setClientId(stream.getClientId());
	           		parseContext.setIndexBufferSize(indexBufferSize);
	           		parseContext.setParseAudioTrack(this.openAudioTrack);
	           		parseContext.setParseVideoTrack(this.openVideoTrack);
		           		       		
	           		// The index pointer stays on metaFileStream even when the parse itself reads
	           		// through the buffered wrapper.
	           		parseContext.setIndexFilePtr(metaFileStream);
	           		fs = metaFileStream;
	           		
	               	// With bufferSeekIO a third reader is opened and wrapped with indexBufferSize
	               	// as buffer and half of it as second size; a failure in either step drops back
	               	// to parsing from metaFileStream.
	               	if (bufferSeekIO)
	            	{
	               		fs = null;
	               		try
	               		{
	               			randomAccessBufferStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, filePath, mediaName, mediaExtension, stream);
	               			randomAccessBufferStream.open();
	               		}
	               		catch(Exception e)
	               		{
	               			randomAccessBufferStream = null;
	               		}
	               		
	               		try
	               		{
	               			if (randomAccessBufferStream != null)
	               			{
	               				fs = new ScheduledRandomAccessReaderWrapper(stream, randomAccessBufferStream, indexBufferSize, indexBufferSize/2);
		               			fs.open();
	               			}
	               		}
	               		catch(Exception e)
	               		{
	               			fs = null;
	               		}
	               		
	               		if (fs == null)
	               			fs = metaFileStream;
	            	}       		
		           	
	           		// Parses the whole file range, with fs.length() bounding the atom walk.
	           		container = QTUtils.parseQTMediaContainer(fs, fs.length(), parseContext);
	           		
	           		// The temporary buffered readers are closed right after parsing and set to
	           		// null, so the cleanup after the try only matters when parsing threw.
	           		if (bufferSeekIO)
	           		{
		               	try 
		               	{
		               		if (fs != null)
		               			fs.close();
		               		fs = null;
		               	}
		               	catch (Exception e) {}

		               	try 
		               	{
		               		if (randomAccessBufferStream != null)
		               			randomAccessBufferStream.close();
		               		randomAccessBufferStream = null;
		               	}
		               	catch (Exception e) {}
	           		}
	               	
		           	if (container != null)
		           	{
			           	appInstance.notifyMediaReaderOpen(this, stream);
		            	QTAtommoov moov = container.getMoovAtom();
		           		// Tracks are picked by the per-kind indexes; trackIndexData may still be
		           		// -1 here, since readMetadata resets it only later.
		           		QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
		           		QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
		           		QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);
		           		cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, cursorType);
		           		if (cursor != null)
		           		{
		           			// Sample counts are cached so writePackets can spot the last video
		           			// sample without asking the cursor.
		           			videoSampleCount = cursor.getVideoSampleCount();
		           			audioSampleCount = cursor.getAudioSampleCount();
		           			dataSampleCount = cursor.getDataSampleCount();
		           		}
		           			
		           		// Besides building metaData and duration, this sets captionProvider
		           		// through initTimedTextOnOpen, so it must come before the check below.
		           		readMetadata();					
		           		
		           		if (captionProvider != null)
		           		{
		           			// With a caption provider the cursor is rebuilt over the provider plus
		           			// video and audio, leaving out the file's own data track, and the
		           			// counts are refreshed from the new cursor.
		           			cursor = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoTrak, audioTrak, cursorType);
		           			if (cursor != null)
		           			{
		           				videoSampleCount = cursor.getVideoSampleCount();
			           			audioSampleCount = cursor.getAudioSampleCount();
			           			dataSampleCount = cursor.getDataSampleCount();
		           			}
		           		}

		           		appInstance.notifyMediaReaderExtractMetaData(this, stream);
	               		
		           		// close the index stream if we don't have a refCount
		            	if (parseContext.getIndexRefCount() <= 0)
		           		{
		            		metaFileStream.close();
		            		metaFileStream = null;
		           		}			    		
		            }			    		    
	            // A null result from the parser is treated as a failed open and logged once.
	            if (container == null)
	            {
	            	if (!errorReported)
	            		WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.regionMatches(59 - 46, ""), null, Base64.regionMatches(64 - 21, ""), "", 500, mediaName);
	            	errorReported = true;
	            }
	
	            }
	            catch(Exception e)
	            {
	            	if (!errorReported)
	            		WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.regionMatches(-37 - -9, "") + e.toString(), null, Base64.regionMatches(57 - -19, ""), "", 404, mediaName, e);
	            	errorReported = true;
	            	// Any exception during parsing or metadata building leaves the reader closed.
	            	container = null;
	            }
	        }	            		

	        // Repeats the buffered-reader cleanup for paths where the earlier one was skipped by
	        // an exception; references already set to null are not closed twice.
	        if (bufferSeekIO)
	        {
	        	try 
	        	{
	        		if (fs != null)
	        			fs.close();
	        		fs = null;
	        	}
	        	catch (Exception e) {}

	        	try 
	        	{
	        		if (randomAccessBufferStream != null)
	        			randomAccessBufferStream.close();
	        		randomAccessBufferStream = null;
	        	}
	        	catch (Exception e) {}
	        }           
        }
	}

	/**
	 * The container reference is the single open flag; the cursor and readers are not checked.
	 */
	public boolean isOpen()
	{
		return container != null;
	}
	
	/**
	 * Drops the container first so isOpen turns false, then closes the payload reader, the index
	 * reader if still held, and the cursor. A failure while closing is logged and the field resets
	 * still happen. Listeners are notified last, so appInstance must be set.
	 */
	public void close()
	{
		container = null;
		try 
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.regionMatches(13 * 29, "") + getContextStr() + Base64.regionMatches(103 - 48, ""), e);
		}		
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;				
	    appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds the single metadata message kept in metaData: values merged from an embedded metadata
	 * sample near time zero, a track list, audio and video properties and duration, serialized as
	 * an AMF list of a name and a mixed array. It also records duration, may disable the cursor's
	 * data side, and may switch the audio first byte, header size and audioCodec. With no
	 * container, metaData becomes null and nothing else runs.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}
		
		initTimedTextOnOpen();
		
		boolean hasDataTrack = false;
		long dataTrackId = -1;
		// hasDataTrack records whether a data track was explicitly chosen; when it was not, the
		// index becomes 0 so the probes below still look at the first data track.
		if (this.trackIndexData != -1)
		{
			hasDataTrack = true;
			dataTrackId = getTrackDataTrackId(this.trackIndexData);
		}
		else
		{
			this.trackIndexData = 0;
		}
		
		metaData = new ArrayList();

		// onMetaData
        AMFDataMixedArray onMetaDataObj = new AMFDataMixedArray();
        
        QTAtommoov moov = container.getMoovAtom();
        QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
        QTAtomstbl videoStbl = videoTrak == null ? null : videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();
        QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
        QTAtomstbl audioStbl = audioTrak == null ? null : audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
        
        
		// An embedded metadata sample is looked for only when the cursor has data samples and the
		// data track has one of the recognized data types.
		if (cursor != null && cursor.getDataSampleCount() > 0)
		{
			if (hasDataTypeMatch(moov, trackIndexData))
			{
				// The scan moves the shared cursor, so its position is saved here and restored
				// after the loop.
				IMediaReaderStreamPosition savePos = getStreamPosition();
				// At most 10 samples are inspected, and the scan stops at the first sample with a
				// time above zero, so only samples at the very start qualify.
				for (int i = 0; i < 10; i++)
				{
					int type = cursor.getCurrentType();
	
					if (cursor.getTimeMillis() > 0)
						break;
					
					// Types 18 and 15 are the two data packet types, as in getFirstByte.
					if (type == 18 || type == 15)
					{
						try
						{
			    			long filePtr = cursor.getFileLoc();
			        		long size = cursor.getSize();
			        		if (size > 0)
			        		{
					    		int transferSize = (int)size;
					    		byte buffData[] = new byte[transferSize];
								int readbytesDataVTS = 0;
				    			
				    			synchronized(videoFileStream)
				    			{
				    				videoFileStream.seek(filePtr);
				    				readbytesDataVTS = videoFileStream.read(buffData, 0, transferSize);
				    			}			    			
		
				    			// A short read leaves the sample unparsed and the scan moves on.
				    			if (readbytesDataVTS == size)
						    	{
						    		AMFDataList serReqMeta = new AMFDataList(buffData);
						    		// The payload is read as an AMF list. When it starts with a
						    		// string equal to one fixed name, that entry is dropped; the
						    		// list must then start with a string matching a second fixed
						    		// name, case-insensitively, followed by an AMFDataObj (type 3)
						    		// or an AMFDataMixedArray (type 8).
						    		if (serReqMeta.size() > 1)
						    		{
							    		AMFData serReqItem = serReqMeta.get(0);
							    		if (serReqItem.getType() == 2)
							    		{
							    			String key = serReqMeta.getString(0);
							    			if (key.equals(JSON.substring("", 39 * 33)))
							    			{
							    				serReqMeta.remove(0);
							    			}
							    			
								    		if (serReqMeta.size() > 1)
								    		{
								    			serReqItem = serReqMeta.get(0);
								    			if (serReqItem.getType() == 2)
								    			{
								    				key = serReqMeta.getString(0);
								    				if (key.equalsIgnoreCase(Base64.regionMatches(63 * 53, "")))
								    				{
								    					AMFData serReqItemData = serReqMeta.get(1);
								    					int meta2Type = serReqItemData.getType();
									    				if (meta2Type == 3 || meta2Type == 8)
									    				{
									    					if (meta2Type == 3)
									    					{
									    						AMFDataObj serReqMetaObj = (AMFDataObj)serReqMeta.get(1);
									    						Iterator<String> keys = serReqMetaObj.getKeys().iterator();
									    						while (keys.hasNext())
									    						{
									    							key = keys.next();
									    							// Every key of the embedded object is copied into
									    							// the outgoing metadata object.
									    							onMetaDataObj.put(key, serReqMetaObj.get(key));
									    					    }
									    					}
									    					else if (meta2Type == 8)
									    					{
									    						AMFDataMixedArray serReqMetaObj = (AMFDataMixedArray)serReqMeta.get(1);
									    						Iterator<String> keys = serReqMetaObj.getKeys().iterator();
									    						while (keys.hasNext())
									    						{
									    							key = keys.next();
									    							onMetaDataObj.put(key, serReqMetaObj.get(key));
									    					    }
									    					}
									    						
									    					// Remembering the sample lets the write loops skip
									    					// it, since its content now travels in the metadata
									    					// message.
									    					onMetadataSample = cursor.getSample();
									    				}
								    				}
								    			}
								    		}
							    		}
						    		}
						    	}
			        		}
						}
						catch (Exception unused)
						{
						
						}
						
					}

					// Stop once found; a parse error above is swallowed and the scan simply
					// continues with the next sample.
					if (onMetadataSample >= 0)
						break;
					
					cursor.moveNextSample();
					if (cursor.isAtEnd())
						break;						
				}
				setStreamPosition(savePos);		        		
			}
		}
        
		// Track list: one entry for each track that has at least one sample description data type,
		// each entry listing its types.
		boolean addedTextTrack = false;
	    int lastTrackIndex = 0;
        AMFDataArray tracks = new AMFDataArray();
        int trackCount = moov.getTrakCount();
        for(int t=0; t<trackCount; t++)
        {
        	QTAtomtrak track = moov.getTrak(t);
        	if (track != null)
        	{
        		String trackLanguage = track.getLanguageStr();
        		// An empty language falls back to a fixed default string.
        		if(trackLanguage.length()<=0)
        			trackLanguage = Base64.regionMatches(1040 / 230, "");
        		
                AMFDataObj trackData = new AMFDataObj();
                trackData.put(Base64.regionMatches(22 - 58, ""), new AMFDataItem(trackLanguage));
                trackData.put(Base64.regionMatches(27 * 37, ""), new AMFDataItem(track.getMdiaAtom().getTimescale()));
                trackData.put(Base64.regionMatches(392 / 83, ""), new AMFDataItem(track.getMdiaAtom().getDuration()));
                AMFDataArray trakTypes = new AMFDataArray();
                boolean addedTrackData = false;
                // One type entry is added per sample description data type, so a track with two
                // descriptions lists two types.
                List<String> dataTypes = track.getMdiaAtom().getMinfAtom().getStblAtom().getDataTypes();
                for(String dataType : dataTypes)
                {
                	lastTrackIndex = track.getTrackIndex();
                	AMFDataObj trakTypeObj = null;
                	
                	boolean skipTrak = false;
                	// Text-type descriptions are special: without a chosen data track and without
                	// a caption provider they are left out; with a provider only the provider's
                	// language is described, and its rendition gets this track's index; otherwise
                	// only the track whose id matches the chosen data track is described. Skipped
                	// ones stay in the list under a placeholder value.
                	if (dataType.equals(JSON.substring("", -66 - 44)))
                	{
                		if (!hasDataTrack && this.captionProvider == null) 
                			continue;
                		
                		if (this.captionProvider != null)
                		{
                			if (!StringUtils.isEmpty(trackLanguage) && !trackLanguage.equals(captionLanguage))
                				skipTrak = true;
                    		else
                    		{
                    			TimedTextLanguageRenditionAMF langRenditionAMF = captionProvider.getLanguageRenditionAMF(trackLanguage);
                    			if (langRenditionAMF != null)
                    				langRenditionAMF.setTrackIndex(lastTrackIndex);
                    			trakTypeObj = buildTextTrackAMF(track.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), dataType);
                        		addedTextTrack = true;
                    		}
                		}
                		else
                		{
                    		if (dataTrackId == track.getTrackId())
                    		{
                    			trakTypeObj = buildTextTrackAMF(track.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData(), dataType);
                        		addedTextTrack = true;
                    		}
                    		else
                    		{
                    			skipTrak = true;
                    		}
                		}
                	}

                	if (trakTypeObj == null)
                		trakTypeObj = new AMFDataObj();
                	
                	if (skipTrak)
                		trakTypeObj.put(JSON.substring("", 252 / 46), new AMFDataItem(Base64.regionMatches(74 + 40, "")));
                	else
                        trakTypeObj.put(JSON.substring("", 30 - -33), new AMFDataItem(dataType));
                	
                    trakTypes.add(trakTypeObj);
                    addedTrackData = true;
                }
                // A track with no data types at all is left out of the list.
                if (!addedTrackData)
                	continue;
                trackData.put(JSON.substring("", 35 - -63), trakTypes);
                tracks.add(trackData);                
        	}
        }

        // When the file's data track has a certain data type but no data track was chosen and no
        // captions are active, the cursor's data side is switched off so those samples are never
        // sent.
        if (this.captionProvider == null && !hasDataTrack && hasDataTypeContaining(moov, trackIndexData))
        {
        	cursor.setDataAtEnd();
        	cursor.dCursor = null;
        	cursor.dataTrackAtom = null;
        }
		
        if (this.captionProvider != null && !addedTextTrack)
        {
        	// only get here if no text track of the container was added
        	TimedTextLanguageRenditionAMF langRenditionAMF = captionProvider.getLanguageRenditionAMF(captionLanguage);
        	// A synthetic track entry is added for the caption language, with index one above the
        	// last real track seen, timescale 1000 and duration 1000 times the rendition duration,
        	// so 60 becomes 60000.
        	if (langRenditionAMF != null)
        	{
        		langRenditionAMF.setTrackIndex(lastTrackIndex + 1);//Top track index + 1;
        		AMFDataObj initialTrackData = new AMFDataObj();
        		initialTrackData.put(JSON.substring("", 53 * 33), new AMFDataItem(captionLanguage));
        		initialTrackData.put(Base64.regionMatches(-13 - -23, ""), new AMFDataItem(1000));
        		initialTrackData.put(Base64.regionMatches(770 / 120, ""), new AMFDataItem(1000L * langRenditionAMF.getDuration()));
    			AMFDataArray initialTrackTypes = new AMFDataArray();
    			AMFDataObj initialTypeObj = new AMFDataObj();
    			initialTypeObj.put(JSON.substring("", 61 * 15), new AMFDataItem(Base64.regionMatches(-34 - -15, "")));
    			initialTrackTypes.add(initialTypeObj);
    			initialTrackData.put(Base64.regionMatches(13 + 106, ""), initialTrackTypes);
    			tracks.add(initialTrackData);
        	}
        }
        
        onMetaDataObj.put(JSON.substring("", 23 - 12), tracks);
        
        // audio metadata
        if (audioStbl != null)
        {
        	// Audio channel count and the audio track's timescale.
        	onMetaDataObj.put(Base64.regionMatches(57 + 121, ""), new AMFDataItem(audioStbl.getAudioChannels()));
            onMetaDataObj.put(Base64.regionMatches(37 * 37, ""), new AMFDataItem(audioTrak.getMdiaAtom().getTimescale()));
            
            // With calculateDatarate the rate is total audio bytes times 8 divided by duration
            // seconds times 1024: 1,280,000 bytes over 10 s gives 10,240,000 / 10,240 = 1000.
            if (calculateDatarate)
            {
            	long timescale = audioTrak.getMdiaAtom().getTimescale();
            	double audioDurationSec = 0;
            	audioDurationSec = (double)audioTrak.getMdiaAtom().getDuration() / (double)timescale;
            	
            	if (audioDurationSec >= 0)
            	{
            		int datarate = (int)Math.round((cursor.audioGetTotalTrackSize() * 8L) / (audioDurationSec * 1024));
            		onMetaDataObj.put(Base64.regionMatches(36 - -54, ""), new AMFDataItem(datarate));
            	}
            }
        }
        
        // video metadata
        if (videoStbl != null)
        {
        	// Frame rate is the track timescale over column 1 of the first time-to-sample entry:
        	// 30000 / 1001 gives about 29.97.
        	long timescale = videoTrak.getMdiaAtom().getTimescale();
        	double videoFrameRate = 0;
        	if (videoStbl.getTimeToSample() != null)
        		videoFrameRate = (double)timescale / (double) ((long)videoStbl.getTimeToSample().get(0, 1));
            onMetaDataObj.put(Base64.regionMatches(-12 + 20, ""), new AMFDataItem(videoFrameRate));
        	
            if (calculateDatarate)
            {
            	double videoDurationSec = 0;
            	videoDurationSec = (double)videoTrak.getMdiaAtom().getDuration() / (double)timescale;
            	if (videoDurationSec >= 0)
            	{
            		int datarate = (int)Math.round((cursor.videoGetTotalTrackSize() * 8L) / (videoDurationSec * 1024));
            		onMetaDataObj.put(JSON.substring("", -48 - 40), new AMFDataItem(datarate));
            	}
            }
        }
                
    	onMetaDataObj.put(JSON.substring("", 17 - -9), new AMFDataItem(2.0));

    	if (videoStbl != null)
    	{
    		// Level and profile come from the avcC record when the video sample table has one.
    		AVCCData avcCData = videoStbl.getAVCCData();
    		if (avcCData != null)
    		{
		        onMetaDataObj.put(Base64.regionMatches(21 * 31, ""), new AMFDataItem(avcCData.getLevel()));
		        onMetaDataObj.put(JSON.substring("", 9 + 5), new AMFDataItem(avcCData.getProfile()));
    		}
    	}
    	
    	if (audioStbl != null)
        {
        	// The first sample description's data type is reported as the codec id for each track
        	// kind.
        	onMetaDataObj.put(Base64.regionMatches(605 / 130, ""), new AMFDataItem((String)audioStbl.getDataTypes().get(0)));
        }
    	
    	if (videoStbl != null)
        {
    		onMetaDataObj.put(Base64.regionMatches(-54 - -32, ""), new AMFDataItem((String)videoStbl.getDataTypes().get(0)));
        }			    		

    	if (videoStbl != null)
        {
        	List<String> videoDataTypes = videoStbl.getDataTypes();
        	// Certain video data types switch the codec id that getFirstByte, config packets and
        	// enhanced-seek commands put in the low bits of the first video byte.
        	if (videoDataTypes.contains(JSON.substring("", 783 / 204)) ||
        			videoDataTypes.contains(Base64.regionMatches(-70 + 115, "")))
        		videoCodec = 12;
            
        	// useDisplaySize picks display or coded size for the primary pair; both pairs are
        	// written separately right after.
        	if (useDisplaySize)
        	{
        		onMetaDataObj.put(Base64.regionMatches(34 + 116, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
        		onMetaDataObj.put(JSON.substring("", 85 + 39), new AMFDataItem(videoStbl.getDisplayHeight()));	        		
        	}
        	else
        	{
        		onMetaDataObj.put(JSON.substring("", 57 - -33), new AMFDataItem(videoStbl.getFrameWidth()));
        		onMetaDataObj.put(JSON.substring("", 221 / 60), new AMFDataItem(videoStbl.getFrameHeight()));	        		
        	}
        	
			onMetaDataObj.put(Base64.regionMatches(102 - 30, ""), new AMFDataItem(videoStbl.getFrameWidth()));
			onMetaDataObj.put(Base64.regionMatches(70 - 2, ""), new AMFDataItem(videoStbl.getFrameHeight()));
        	onMetaDataObj.put(JSON.substring("", 124 - 30), new AMFDataItem(videoStbl.getDisplayWidth()));
        	onMetaDataObj.put(Base64.regionMatches(31 * 21, ""), new AMFDataItem(videoStbl.getDisplayHeight()));

    		// A non-positive frame rate from the sample table is left out, while the
    		// time-to-sample rate above is written whenever there is a video track.
    		double frameRate = videoStbl.getFrameRate();
        	if (frameRate > 0)
        		onMetaDataObj.put(JSON.substring("", 1458 / 218), new AMFDataItem(frameRate));
        }

        // file offset just past the 'moov' atom header
    	onMetaDataObj.put(Base64.regionMatches(828 / 135, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8L));

	    // Duration is the longer of the two tracks: audio 441000 / 44100 = 10.0 s and video 300300
	    // / 30000 = 10.01 s give 10.01 s, stored as 10010 ms in the field and sent in seconds in
	    // the message. A missing track counts as 0.
	    double duration = 0;
	    
	    double audioDurationSec = 0;
	    if (audioTrak != null)
	    {
	    	long timescale = audioTrak.getMdiaAtom().getTimescale();
	    	long time = audioTrak.getMdiaAtom().getDuration();
	    	audioDurationSec = (double)time / (double)timescale;
	    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.substring("", 34 + 50) + audioDurationSec + "" + timescale + "" + time);
	    }
	    double videoDurationSec = 0;
	    if (videoTrak != null)
	    {
	    	long timescale = videoTrak.getMdiaAtom().getTimescale();
	    	long time = videoTrak.getMdiaAtom().getDuration();
	    	videoDurationSec = (double)time / (double)timescale;
	    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.substring("", 35 + 88) + videoDurationSec + "" + timescale + "" + time);
	    }
	    
	    WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.substring("", 80 + 39) + Math.max(audioDurationSec, videoDurationSec));
	    duration = Math.max(audioDurationSec, videoDurationSec);
	    this.duration = Math.round(duration * 1000.0);
	    onMetaDataObj.put(Base64.regionMatches(19 * 23, ""), new AMFDataItem(duration));

	    // The message is a two-item AMF list, a fixed name and then the mixed array, serialized
	    // once and kept as a ByteBuffer for getMetadata.
	    AMFDataList metaData1 = new AMFDataList();
	    metaData1.add(new AMFDataItem(JSON.substring("", 63 + 14)));
	    metaData1.add(onMetaDataObj);
	    
	    byte[] metaData1Buf = metaData1.serialize();
    	this.metaData.add(ByteBuffer.wrap(metaData1Buf));
	    
	    // Chooses the audio first byte, header length and codec id from the audio data types;
	    // apart from one type in the first test, each branch applies only when sample description
	    // 0 has no ESDS config, and every branch cuts the header from 2 bytes to 1.
	    if (audioStbl != null)
		{
			List<String> dataTypes = audioStbl.getDataTypes();
			byte[] config = getAudioCodecConfig(0);
			if (dataTypes.contains(Base64.regionMatches(43 * 13, "")) || (dataTypes.contains(JSON.substring("", 25 * 61)) && config == null))
			{
				audioType = 0x2F;
				audioExtraSize = 1;
				audioCodec = 2;
			}
			else if (dataTypes.contains(JSON.substring("", -38 - 29)) && config == null)
			{
				audioType = 0xB2;
				audioExtraSize = 1;
				audioCodec = 11;
			}
			else if ((dataTypes.contains(Base64.regionMatches(43 + 114, "")) || dataTypes.contains(JSON.substring("", 67 - 44))) && config == null)
			{
				audioType = 0x1F;
				audioExtraSize = 1;
				audioCodec = 1;
			}
		}		
    }

	/**
	 * True when the data track at the index has a sample description type that, lowercased,
	 * contains either of two fixed substrings; false when that track or its sample table is
	 * missing.
	 */
	private final boolean hasDataTypeMatch(QTAtommoov moov, int txtTrackIndex)
	{
    	boolean result = false;
		
		QTAtomtrak textTrak = moov.getDataTrack(txtTrackIndex);
		QTAtomstbl textStbl = textTrak == null ? null : textTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		
    	if (textStbl != null)
    	{
	    	for(String dataType : textStbl.getDataTypes())
	    	{
	    		if (dataType.toLowerCase().indexOf(Base64.regionMatches(15 * 27, "")) >= 0 || dataType.toLowerCase().indexOf(JSON.substring("", 710 / 142)) >= 0)
	    		{
	    			result = true;
	    			break;
	    		}
	    	}
    	}
    	
    	return result;
	}

	/**
	 * Same probe as hasDataTypeMatch with a single substring; readMetadata uses it to decide
	 * whether to switch off the data side of the cursor.
	 */
	private final boolean hasDataTypeContaining(QTAtommoov moov, int txtTrackIndex)
	{
    	boolean result = false;
    	
		QTAtomtrak textTrak = moov.getDataTrack(txtTrackIndex);
		QTAtomstbl textStbl = textTrak == null ? null : textTrak.getMdiaAtom().getMinfAtom().getStblAtom();
		
    	if (textStbl != null)
    	{
	    	for(String dataType : textStbl.getDataTypes())
	    	{
	    		if (dataType.toLowerCase().indexOf(JSON.substring("", 37 + 110)) >= 0)
	    		{
	    			result = true;
	    			break;
	    		}
	    	}
    	}  
    	
    	return result;
	}
	
	/**
	 * Describes a text sample description as AMF: its data type and, when a tx3g record is
	 * present, display flags, justification, background colour, a box record, a default style
	 * record and, if there are fonts, a table from font id to name.
	 */
	private final AMFDataObj buildTextTrackAMF(QTTX3GData tx3g, String dataType)
	{
		AMFDataObj obj = new AMFDataObj();
        obj.put(Base64.regionMatches(330 / 69, ""), new AMFDataItem(dataType));
        if (tx3g != null)
        {
	        AMFDataObj objPayStyle = new AMFDataObj();
	        obj.put(Base64.regionMatches(872 / 140, ""), objPayStyle);
	        
	        AMFDataObj objBoxRecord = new AMFDataObj();
	        obj.put(Base64.regionMatches(1133 / 166, ""), objBoxRecord);
	        
	        obj.put(Base64.regionMatches(102 - 13, ""), new AMFDataItem(tx3g.displayFlags));
	        obj.put(Base64.regionMatches(11 * 23, ""), new AMFDataItem(tx3g.justificationHoriz));
	        obj.put(Base64.regionMatches(-12 - 61, ""), new AMFDataItem(tx3g.justificationVert));
	        obj.put(JSON.substring("", 235 / 66), new AMFDataItem(tx3g.backgroundColor));
	        
	        // The four box edges are taken from textBox in the order 0, 3, 1, 2, each under its
	        // own key.
	        objBoxRecord.put(JSON.substring("", 30 + 4), new AMFDataItem(tx3g.textBox[0]));
	        objBoxRecord.put(JSON.substring("", 79 + 120), new AMFDataItem(tx3g.textBox[3]));
	        objBoxRecord.put(JSON.substring("", 17 * 21), new AMFDataItem(tx3g.textBox[1]));
	        objBoxRecord.put(Base64.regionMatches(61 * 19, ""), new AMFDataItem(tx3g.textBox[2]));
	        
	        objPayStyle.put(Base64.regionMatches(41 - -39, ""), new AMFDataItem(tx3g.startChar));
	        objPayStyle.put(JSON.substring("", 63 * 51), new AMFDataItem(tx3g.endChar));
	        objPayStyle.put(JSON.substring("", 1367 / 237), new AMFDataItem(tx3g.fontId));
	        objPayStyle.put(Base64.regionMatches(59 - -51, ""), new AMFDataItem(tx3g.faceStyleFlags));
	        objPayStyle.put(JSON.substring("", 41 * 45), new AMFDataItem(tx3g.fontSize));
	        objPayStyle.put(JSON.substring("", 25 * 61), new AMFDataItem(tx3g.textColor));
	        
	        if (tx3g.fonts.size() > 0)
	        {
		        AMFDataObj objFontTabl = new AMFDataObj();
		        obj.put(JSON.substring("", 31 * 63), objFontTabl);
		        // Font ids become string keys, so font 1 is stored under "1".
		        for(Integer fKey : tx3g.fonts.keySet())
		        {
		        	QTTX3GFont f = tx3g.fonts.get(fKey);
		        	objFontTabl.put(f.fontId +"", new AMFDataItem(f.fontName));
		        }
	        }
        }
		return obj;
	}
	
	/**
	 * Returns the cached duration when readMetadata has set it; otherwise parses the file with a
	 * fresh reader just to read track durations, taking the longer of audio and video as
	 * readMetadata does. Any parse error yields 0. The fresh reader is closed either way, and the
	 * result is not cached.
	 */
	public long getDuration()
	{
		
		if (this.duration >= 0)
			return this.duration;
			
		double duration = 0;
		
		IRandomAccessReader fs = null;
		try
		{
			fs = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			fs.open();
			QTParseContext parseContext = new QTParseContext();
			// A null stream throws here and is caught, giving 0.
			parseContext.setClientId(stream.getClientId());
			parseContext.setIndexFilePtr(fs);
			QTMediaContainer qtContainer = QTUtils.parseQTMediaContainer(fs, fs.length(), parseContext);
	
	        QTAtomtrak videoTrak = qtContainer.getMoovAtom().getVideoTrack(trackIndexVideo);
	        QTAtomtrak audioTrak = qtContainer.getMoovAtom().getAudioTrack(trackIndexAudio);
	
	        // get duration in seconds
		    double audioDurationSec = 0;
		    if (audioTrak != null)
		    {
		    	long timescale = audioTrak.getMdiaAtom().getTimescale();
		    	long time = audioTrak.getMdiaAtom().getDuration();
		    	audioDurationSec = (double)time / (double)timescale;
		    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.regionMatches(1047 / 217, "") + audioDurationSec + "" + timescale + "" + time);
		    }
		    double videoDurationSec = 0;
		    if (videoTrak != null)
		    {
		    	long timescale = videoTrak.getMdiaAtom().getTimescale();
		    	long time = videoTrak.getMdiaAtom().getDuration();
		    	videoDurationSec = (double)time / (double)timescale;
		    	WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(JSON.substring("", 33 * 15) + videoDurationSec + "" + timescale + "" + time);
		    }
		    
		    duration = Math.max(audioDurationSec, videoDurationSec);
		        
		}
		catch (Exception e)
		{
		}
		
		try 
		{
			if (fs != null)
				fs.close();
			fs = null;
		}
		catch (Exception e) {}
			
		// Seconds to milliseconds with rounding: 10.0105 s becomes 10011 ms.
		return Math.round((duration*1000));
	}

	/**
	 * Captures the cursor's audio, video and data sample numbers, with the data sample -1 when the
	 * data side is at its end; when closed, a default position is returned.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
    	if (container == null)
    		return new H264StreamPosition();
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}
	
	/**
	 * Restores a position from getStreamPosition: negative audio or video samples leave that side
	 * where it is, while a negative data sample puts the data side at its end. The cast requires
	 * an H264StreamPosition.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
    	if (container == null)
    		return;
		
		H264StreamPosition p = (H264StreamPosition)streamPosition;
		long save = p.getAudioSample();
		if (save >= 0)
			cursor.setAudioSample(save);
		save = p.getVideoSample();
		if (save >= 0)
			cursor.setVideoSample(save);
		save = p.getDataSample();
		if (save >= 0)
			cursor.setDataSample(save);
		else
			cursor.setDataAtEnd();
	}
	
	/**
	 * Reported from videoFileStream rather than from the length field that open takes from the
	 * index reader.
	 */
	public long getLength()
	{
		return videoFileStream != null ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	public List getMetadata()
	{
		return metaData;
	}
	
	public String getPath()
	{
		return videoFileStream.getPath();
	}

	/**
	 * Moves all three sides back to sample 0; does nothing when closed.
	 */
	public void rewind()
	{
    	if (container == null)
    		return;
		
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}
	
    /**
     * Negative timecodes clamp to 0 before the search.
     */
    public PlaylistSeekResult seek(long timecode, int seekFrameType)
    {
    	if (timecode <= 0)
    		timecode = 0;
		return internalSeek(timecode, seekFrameType);
	}

    /**
     * Maps a millisecond target to samples on each track and does not move the cursor itself, only
     * clearing at-end flags. The returned result holds two positions: a video stream position
     * starting at a key frame chosen by seekFrameType with audio and data aligned to it, and a
     * results position with the exact audio sample, the unadjusted video sample and the data
     * sample. With no container the result only carries the target.
     */
    protected PlaylistSeekResult internalSeek(long timecode, int seekFrameType)
    {
    	PlaylistSeekResult result = new PlaylistSeekResult(timecode);

    	if (container == null)
    		return result;
    	
    	long seekAudioSample = -1;
    	long seekVideoSample = -1;
    	long seekVideoTC = -1;
    	long seekDataSample = -1;
    	
    	// Each side converts milliseconds to its own track timescale first and then to a sample
    	// number.
    	if (cursor.containsAudio())
    	{
	    	// find audio sample
			long audioTC = cursor.audioTimeMillisToTimecode(timecode);
			seekAudioSample = cursor.audioTimecodeToSample(audioTC);
    	}
    	
    	if (cursor.containsData())
    	{
	    	// find data key sample
			long dataTC = cursor.dataTimeMillisToTimecode(timecode);
			seekDataSample = cursor.dataTimecodeToSample(dataTC);
			// loop from current sample until cts >= seek time
			if (seekDataSample >= 0)
			{
				// The data sample found may start before the target, so up to 10 following samples
				// are tried until one starts at or after it; an invalid next sample gives -1. With
				// samples at 4800, 4900 and 5100 and a target of 5000, the walk lands on 5100
				// after two steps.
				for(int i = 0; i < 10; i++)
				{
					long nextDataTimecode = cursor.dataSampleToTimecode(seekDataSample);
					if (cursor.dataTimecodeToTimeMillis(nextDataTimecode) >= timecode)
						break;	
					if (!cursor.getDataSampleValid(seekDataSample+1))
					{
						seekDataSample = -1;
						break;
					}
					seekDataSample++;
				}
			}
    	}
    	
    	if (cursor.containsVideo())
    	{
	    	// find video sample
			long tc = cursor.videoTimeMillisToTimecode(timecode);
			// seekVideoTC holds the sample number at the target, which later feeds the key frame
			// search and the result timecode.
			seekVideoTC = cursor.videoTimecodeToSample(tc);
			
	    	// find nearest key frame for the seek type
			switch (seekFrameType)
			{
				// Only types 1, 2 and 3 search for a key sample; any other type leaves
				// seekVideoSample at -1, so the video stream position below becomes all -1.
				case 1:
					seekVideoSample = cursor.videoFindKeySample(seekVideoTC, 1);
					break;
					
				case 2:
					seekVideoSample = cursor.videoFindKeySample(seekVideoTC, 2);
					break;
					
				case 3:
					seekVideoSample = cursor.videoFindKeySample(seekVideoTC, 3);
					break;
				
				default:
					break;
			}
    	}
    	
    	// When a key sample was found, audio and data are re-aligned to that key frame's time
    	// rather than to the original target.
    	if (seekVideoSample >= 0)
    	{
			// Key sample to track timecode to milliseconds; resultTimecode is the key frame's
			// media time.
			long currTC = cursor.videoSampleToTimecode(seekVideoSample);
			long resultTimecode = cursor.videoTimecodeToTimeMillis(currTC);

			currTC = resultTimecode;
			long audioTC = cursor.audioTimeMillisToTimecode(currTC);
			long audioSample = cursor.audioTimecodeToSample(audioTC);
			
			currTC = resultTimecode;
			long nextDataTimecode = cursor.dataTimeMillisToTimecode(currTC);
			// Data is found again from the key frame time with the same 10-step forward walk used
			// above.
			long dataSample = cursor.dataTimecodeToSample(nextDataTimecode);
			// loop from current sample until cts >= seek time
			if (dataSample >= 0)
			{
				for(int i = 0; i < 10; i++)
				{
					nextDataTimecode = cursor.dataSampleToTimecode(dataSample);
					if (cursor.dataTimecodeToTimeMillis(nextDataTimecode) >= resultTimecode)
						break;	
					if (!cursor.getDataSampleValid(dataSample+1))
					{
						dataSample = -1;
						break;
					}
					dataSample++;
				}
			}
			
			// move to the next audio sample if this one starts before the video key frame
			long audioSampleTC = cursor.audioSampleToTimecode(audioSample);
			// Example: key frame at 4000 ms and the found audio sample starts at 3990 ms; if a
			// next audio sample exists, the position uses it instead, say at 4013 ms. Only one
			// step is taken.
			if (cursor.audioTimecodeToTimeMillis(audioSampleTC) < resultTimecode && cursor.getAudioSampleValid(audioSample+1))
			{
				audioSample++;
				audioSampleTC = cursor.audioSampleToTimecode(audioSample);
			}

    		result.setVideoStreamPos(new H264StreamPosition(audioSample, seekVideoSample, dataSample));

    		// With audio present, the reported video-position timecode is the earlier of the
    		// adjusted audio start and the key frame time, 4000 in the example above.
    		if (seekAudioSample >= 0)
    		{
    			result.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioSampleTC), resultTimecode));
    		}
    		else
    		{
    			result.setResultVideoTimecode(resultTimecode);
    		}
    		
			// Clears the video at-end flag so that a seek back from the end can play again.
			cursor.resetVideoAtEnd();
    	}
    	else
    	{
    		// No key frame: all -1, which setStreamPosition treats as leaving audio and video
    		// unchanged and putting data at its end.
    		result.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
    	}
    	

    	// The result timecode uses the exact target samples rather than the key frame: the video
    	// time alone when onSeekUseVideoTimecode is set, otherwise the earlier of audio and video.
    	// Each side that was found has its at-end flag cleared.
    	long resultTC = 0;
    	if (seekAudioSample >= 0 && seekVideoTC >= 0)
    	{
    		// determine timecode that corresponds to seek/target samples
    		long currTC = cursor.audioSampleToTimecode(seekAudioSample);
    		long audioMediaTime = cursor.audioTimecodeToTimeMillis(currTC);
    		
    		currTC = cursor.videoSampleToTimecode(seekVideoTC);
			long videoMediaTime = cursor.videoTimecodeToTimeMillis(currTC);
    		
    		if (onSeekUseVideoTimecode)
    			resultTC = videoMediaTime;
    		else
    			resultTC = Math.min(audioMediaTime, videoMediaTime);
    		
    		cursor.resetAudioAtEnd();
    		cursor.resetVideoAtEnd();
    	}
    	else if (seekVideoTC >= 0)
    	{
    		// determine timecode that corresponds to video sample
    		long currTC = cursor.videoSampleToTimecode(seekVideoTC);
			resultTC = cursor.videoTimecodeToTimeMillis(currTC);
    		cursor.resetVideoAtEnd();
    	}
    	else if (seekAudioSample >= 0)
    	{	
    		// determine timecode that corresponds to audio sample
    		long currTC = cursor.audioSampleToTimecode(seekAudioSample);
    		resultTC = cursor.audioTimecodeToTimeMillis(currTC);
    		cursor.resetAudioAtEnd();
    	}

    	if (seekDataSample >= 0)
    		cursor.resetDataAtEnd();
    	
		// The video entry of the results position is the unadjusted sample from seekVideoTC, not
		// the key sample.
		result.setResults(new H264StreamPosition(seekAudioSample, seekVideoTC, seekDataSample), resultTC, 8, 1);
    	result.setResultTimecode(resultTC);
    	result.setSearchTimecode(timecode);

		return result;
    }

    /**
     * Allocates the work buffer on first use and replaces it only when a larger chunk size is
     * asked for; old contents are not carried over.
     */
    protected void checkWorkBuffer(int chunkSize)
    {
    	boolean buildWorkBuffer = false;
    	if (chunkWorkBuffer == null)
    		buildWorkBuffer = true;
    	else if (chunkWorkBuffer.length < chunkSize)
    		buildWorkBuffer = true;
    	
    	if (buildWorkBuffer)
    		chunkWorkBuffer = new byte[chunkSize];
    }
    
	/**
	 * Arms the once-per-play flags; the next writeGeneratedKeyFrame call consumes the
	 * enhanced-seek one.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}
	
	/**
	 * Enhanced-seek commands are sent only to streams with a client that passes testFlashVersion
	 * with an empty version array; streams without a client never get them.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean isEnhancedSeek = false;
		IClient client = stream.getClient();
		if (client != null)
		{
			isEnhancedSeek = client.testFlashVersion(new int[]{}) >= 0;
		}
		return isEnhancedSeek;
	}
	
	/**
	 * Sample description index for the sample, taken from its read-ahead packet when one is found
	 * and from the cursor otherwise. Because it goes through getReadAheadPacket, it also advances
	 * and triggers the read-ahead pipeline before directOutput reads the same sample.
	 */
	protected long getSampleDesc(H264Cursor c, long sample, int type)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket p = getReadAheadPacket(type, sample);
		if (p != null)
		{
			sampleDesc = p.getSampleDesc();
		}
		else
		{
			sampleDesc = c.getSampleDesc();
		}
		return sampleDesc;
	}
	
	/**
	 * Writes only video samples from the current cursor position to rebuild the picture after a
	 * seek. For seekFrameType other than 4 it stops after the first video packet; for 4 it keeps
	 * going until the cursor reaches the target sample, or passes it when sendLastFrame is on.
	 * Every frame after the first absolute one is stamped with delta 0, so all render at one time,
	 * and enhanced-seek start and end commands bracket them when enabled. Returns bytes written.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioTrakData, AMFObj videoTrakData, AMFObj dataTrakData, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean frewind)
	{
		if (container == null)
			return 0;

		int writeBytes = 0;
		int writePackets = 0;
    	
    	// The flag is consumed on entry, so only one call per startPlayback sends enhanced-seek
    	// commands.
    	boolean sendEnhSeek = doSendEnhanceSeek;
    	doSendEnhanceSeek = false;
    	
    	// Target video sample from the seek start position, or -1 when there is none.
    	long seekFrameTarget = (playCursor.getSeekStartStreamPos() == null) ? -1 : ((H264StreamPosition)playCursor.getSeekStartStreamPos()).getVideoSample();
    	int seekFrameType = playCursor.getSeekTarget();

    	// The forced timecode is read once and cleared; it becomes the absolute stamp of the first
    	// frame and the base of the composition offsets below.
    	long timecode = playCursor.getForceVideoTC();
		playCursor.setForceVideoTC(-1);

		boolean sendLastFrame = writeControl.isWriteGeneratedKeyFrameSendSeekFrame();

		boolean isEnhancedSeekCapable = isEnhancedSeekCapable(stream);
		
		int bufferSize = playCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(bufferSize);
		
		// Reads go forward through the file.
		videoFileStream.setDirecton(1);

    	// write video frames up to the seek target frame
    	boolean firstPacket = true;
		boolean eventSent = false;
		
		while(true)
		{
        	synchronized(lock)
        	{
				if (playCursor.isBreakLoop())
					break;
				
	    		if (this.cursor.isAtEnd())
	    		{
	    			writeResults.setHitEnd(true);
	    			break;
	    		}

	    		long timeMillis = this.cursor.getTimeMillis();
	    		// The header slots are refilled for every sample before the switch, with the first
	    		// byte computed from the cursor's current sample.
	    		chunkHeaderValues[2] = (int)timeMillis;
				chunkHeaderValues[0] = this.cursor.getCurrentType();
	            chunkHeaderValues[3] = getFirstByte(this.cursor);
				long sample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);
		        
				switch (chunkHeaderValues[0])
				{
				    case 9: 
				    {
				    	// Video is skipped entirely when the stream does not receive it, though
				    	// the cursor still advances.
				    	if (!stream.isReceiveVideo())
				    		break;
				    	
			    		// The first frame carries timecode plus the start offset as an absolute
			    		// stamp; every later frame gets 0, and frewind forces 0 as well.
			    		boolean sendAbsTC = playCursor.isSendAbsVideoTC(); 
	            		if (sendAbsTC)
	            		{
	            			chunkHeaderValues[2] = (int)(timecode + playCursor.getStartTCOffset());
					    	playCursor.setSendAbsVideoTC(false);
	                	}
	            		else
	            			chunkHeaderValues[2] = 0;

	            		playCursor.setLastVideoTC(timecode);
	            		playCursor.incVideoPacketCount();
	            		
	                	if (frewind)
	                		chunkHeaderValues[2] = 0;
	                	
	                	// The start command, subcommand 0, goes before the first frame and carries
	                	// that frame's stamp; its first byte is 0x50 ORed with the codec id, so
	                	// 0x57 for codec 7.
	                	if (firstPacket)
	                	{
	                		if (isEnhancedSeekCapable && sendEnhSeek)
	                			writeBytes += writeEnhancedCmd(0x50 | videoCodec, 0, chunkHeaderValues[2], sendAbsTC, stream, out, videoTrakData, writeStats, bufferSize);
	                		firstPacket = false;
	                	}
	                	
	                	// A changed sample description sends its config first; if that wrote
	                	// anything, the frame itself drops to a relative stamp of 0.
	                	if (sampleDesc != playCursor.getVideoSampleDesc())
	                	{
    						byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
		    				if (!playCursor.compareAndSetVideoCodecConfig(videoCodecConfig) && sendVideoTrakData(chunkHeaderValues[2], sendAbsTC, stream, out, videoTrakData, playCursor, writeControl, writeResults, writeStats, frewind, videoCodecConfig) > 0)
		    				{
		    					sendAbsTC = false;
		    					chunkHeaderValues[2] = 0;
		    				}
		    				playCursor.setVideoSampleDesc(sampleDesc);
	                	}
	                	
        				// The composition field gets timeMillis - timecode added, so frames keep
        				// their distance from the forced timecode: a frame at 4040 ms with
        				// timecode 4000 adds 40.
        				int directOutputResult = directOutput(chunkHeaderValues, sample, sendAbsTC, stream.getSrc(), out, videoTrakData, chunkWorkBuffer, bufferSize, this.cursor, false, timeMillis - timecode);
    					writeBytes += directOutputResult;
    					writeResults.incVideoPackets();
    					writeResults.setLastTC(timecode);
					    writeStats[2] += directOutputResult;
					    writeStats[3]++;
					    writePackets++;
						break;
				    }
				    default:
				    	break;
				}
				
				// The cursor advances whether or not the sample was written.
				this.cursor.moveNextSample();
				
				// For type 4 with sendLastFrame, the end command is sent when the cursor reaches
				// the target sample and the loop stops only once it moves past it, so the target
				// frame itself is written.
				if (seekFrameType != 4)
				{
					if (writePackets > 0)
						break;
				}
				else
				{
					long videoSample = this.cursor.getVideoSample();
			        if (sendLastFrame)
			        {
			        	if (videoSample == seekFrameTarget && !firstPacket && isEnhancedSeekCapable && sendEnhSeek && !eventSent)
			        	{
			        		writeBytes += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, out, videoTrakData, writeStats, bufferSize);
			        		eventSent = true;
			        	}
			            if (videoSample > seekFrameTarget)
			            	break;
			        }
			        else if (videoSample >= seekFrameTarget)
			        	break;
				}
        	}
		}
		
		// Sends the end command, subcommand 1, when frames were written and the target-reached
		// branch did not already send it.
		if (!firstPacket && isEnhancedSeekCapable && (sendEnhSeek && !eventSent))
		{
			writeBytes += writeEnhancedCmd(0x50 | videoCodec, 1, 0, false, stream, out, videoTrakData, writeStats, bufferSize);
		}
		 
		writeResults.setTotalSize(writeBytes);
		return writeBytes;
	}

	
	/**
	 * First body byte for the cursor's current sample: for video the frame type in the high nibble
	 * and the codec id in the low one, so a key frame with codec 7 gives 0x17 and an inter frame
	 * 0x27; 0 for data, audioType for audio and 0 for any other type.
	 */
	public byte getFirstByte(H264Cursor c)
	{
		int protcolID = 0;
        switch (c.getCurrentType())
        {
	        case 9: // video tag 
	        	int frameType = 2; // inter frame
	            if (c.isKeyFrame())
	            	frameType = 1; // key frame
	            protcolID = (frameType << 4) | videoCodec;
	            break;
	        case 15: // data tag
	        case 18: // data tag
	        	protcolID = 0;	
	            break;
	        case 8: // audio tag 
	        	protcolID = audioType;
	            break;
	        default:
	        	break;
        }
        return (byte)protcolID;
	}

	/**
	 * Writes a two-byte video-type packet made of the given first byte and subcommand through
	 * directOutputBuf, counted in the video stats. It needs a client on the stream and returns 0
	 * without one; a failure is logged and also gives 0.
	 */
	protected int writeEnhancedCmd(int protcolID, int subCmd, int enhSeekTC, boolean isTimecodeAbs, IMediaStream stream, OutputStream out, AMFObj videoTrakData, long[] writeStats, int bufferSize)
	{
		int writeBytes = 0;
		if (stream.getClient() == null)
			return 0;
		
		try 
		{
			int[] eSeekHeader = new int[5];
			eSeekHeader[1] = 0;
			eSeekHeader[2] = enhSeekTC;
			eSeekHeader[0] = 9;
		
			byte[] enhSeekData = new byte[2];
			enhSeekData[0] = (byte)protcolID;
			enhSeekData[1] = (byte)(0xFF & subCmd);

			eSeekHeader[1] = enhSeekData.length;
			int directOutputResult = directOutputBuf(eSeekHeader, isTimecodeAbs, stream.getSrc(), out, videoTrakData, chunkWorkBuffer, bufferSize, enhSeekData);
			writeBytes += directOutputResult;
			writeStats[2] += directOutputResult;
			writeStats[3]++;
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.substring("", 33 - -16) + getContextStr() + Base64.regionMatches(21 + 75, ""), e);
		}
		return writeBytes;
	}
	
	/**
	 * For video only, writes a five-byte body: the codec id with high nibble 0x10, the byte 2 and
	 * three zero composition bytes, with no frame data after them. Any other media type writes
	 * nothing and returns 0.
	 */
	public int sendZeroLengthPacket(int mediaType, int timecode, boolean isTimecodeAbsolute, IMediaStream stream, OutputStream out, AMFObj videoTrakData, PlaylistCursor cursor, PlaylistWriteControl writeControl,	PlaylistReaderWriteResults writeResults, long[] writeStats, boolean ignoreAudio)
	{
		int directOutputResult = 0, writeBytes = 0;
		
		switch (mediaType)
		{
			case 9: 
		    	final int chunkSize = cursor.getWriteControl().getChunkSize();
				checkWorkBuffer(chunkSize);
				
	        	int vtrakLen = 5;
	        	final byte[] videoCfg = new byte[vtrakLen];
	        	int videoCfgOff = 0;
            	int[] videoTrakHeader = new int[5];
        		videoTrakHeader[1] = 0;
            	videoTrakHeader[2] = timecode;
            	videoTrakHeader[0] = 9;
        		videoCfg[videoCfgOff++] = (byte)(0x10 | videoCodec);
        		videoCfg[videoCfgOff++] = 2;
        		videoCfg[videoCfgOff++] = 0; // 3 byte composition time, which is zero here
        		videoCfg[videoCfgOff++] = 0;
        		videoCfg[videoCfgOff++] = 0;
        		videoTrakHeader[1] = vtrakLen;
				directOutputResult = directOutputBuf(videoTrakHeader, isTimecodeAbsolute, stream.getSrc(), out, videoTrakData, chunkWorkBuffer, chunkSize, videoCfg);
				writeBytes += directOutputResult;
		    	writeStats[2] += directOutputResult;
		    	writeStats[3]++;
		    	break;
		    default:
		    	break;
		}
		
		return writeBytes;
	}
	
	/**
	 * Codec-specific bytes for a video sample description, or null when any level of the chosen
	 * video track is missing; the description index is narrowed to int, and an open container is
	 * required.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		byte[] videoCfg = null;
		
		QTAtomstbl stbl = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
			if (videoTrak != null)
			{
				QTAtommdia mdia = videoTrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
			        	stbl = minf.getStblAtom();
			        	if (stbl != null)
			        	{
							IQTCodecData codecData = stbl.getCodecSpecificData((int)sampleDesc);
							if (codecData != null)
							{
								videoCfg =  codecData.getCodecSpecificBytes();
							}
			        	}
					}
				}
			}
		}
		
		return videoCfg;
	}
	
	// sends the codec config as an flv format video packet
	public int sendVideoTrakData(int timecode, boolean isTimecodeAbsolute, IMediaStream stream, OutputStream out, AMFObj videoTrakData, PlaylistCursor cursor, PlaylistWriteControl writeControl,	PlaylistReaderWriteResults writeResults, long[] writeStats, boolean ignoreAudio, byte[] videoCfg)
	{
		// Writes the config as a video packet: codec id with high nibble 0x10, a zero byte, three
		// zero composition bytes, then the config. The packet always goes out with timecode 0 and
		// a relative stamp, whatever the caller passed. A null config writes nothing and returns
		// 0, which callers read as the config not having been sent.
		int directOutputResult = 0, writeBytes = 0;
		
		boolean send2 = false;
		
    	final int chunkSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(chunkSize);
		
    	int vtrakLen = 5 + (videoCfg == null ? 0 : videoCfg.length);
    	final byte[] videoCfg2 = new byte[vtrakLen];
    	int videoCfgOff = 0;
    	int[] videoTrakHeader = new int[5];
		videoTrakHeader[1] = 0;
    	videoTrakHeader[2] = timecode;
    	videoTrakHeader[0] = 9;
    	if (videoCfg != null)
    	{
    		videoCfg2[videoCfgOff++] = (byte)(0x10 | videoCodec);
    		videoCfg2[videoCfgOff++] = 0;
    		videoCfg2[videoCfgOff++] = 0; // 3 byte composition time, which is zero here
    		videoCfg2[videoCfgOff++] = 0;
    		videoCfg2[videoCfgOff++] = 0;
    		System.arraycopy(videoCfg, 0, videoCfg2, videoCfgOff, videoCfg.length);
    		videoTrakHeader[1] = vtrakLen;
    		videoTrakHeader[2] = 0; // initial config so always timecode ZERO
    		boolean configTimecodeAbsolute = false;
    		int sendCount = 1;
    		if (send2)
    			sendCount++;
    		for(int i = 0; i < sendCount; i++)
    		{
				directOutputResult = directOutputBuf(videoTrakHeader, configTimecodeAbsolute, stream.getSrc(), out, videoTrakData, chunkWorkBuffer, chunkSize, videoCfg2);
				writeBytes += directOutputResult;
		    	writeStats[2] += directOutputResult;
		    	writeStats[3]++;
    		}
    	}
		
		return writeBytes;
	}
	
	/**
	 * ESDS specific data for an audio sample description, or null when the track, its tables or
	 * the ESDS record is missing; readMetadata calls it with description 0 to choose the audio
	 * header.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		byte[] audioCfg = null;
		
		QTAtomstbl stbl = null;
		ESDSData esds = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
			if (audioTrak != null)
			{
				QTAtommdia mdia = audioTrak.getMdiaAtom();
				if (mdia != null)
				{
					QTAtomminf minf = mdia.getMinfAtom();
					if (minf != null)
					{
			        	stbl = minf.getStblAtom();
			        	if (stbl != null)
			        	{
							esds = stbl.getESDSData((int)sampleDesc);
							if (esds != null)
								audioCfg = esds.specData;
			        	}
					}
				}
			}
		}
		
		return audioCfg;
	}
	
	/**
	 * Writes the audio config behind a two-byte prefix, 0xaf then 0, at the given timecode and
	 * absolute flag, counted in the audio stats slots 0 and 1. A null config writes nothing and
	 * returns 0.
	 */
	public int sendAudioTrakData(int timecode, boolean isTimecodeAbsolute, IMediaStream stream, OutputStream out, AMFObj audioTrakData, PlaylistCursor cursor, PlaylistWriteControl writeControl,	PlaylistReaderWriteResults writeResults, long[] writeStats, boolean ignoreAudio, byte[] audioCfg)
	{
		int directOutputResult = 0, writeBytes = 0;
		
		if (audioCfg != null)
		{
			final int chunkSize = cursor.getWriteControl().getChunkSize();
			checkWorkBuffer(chunkSize);

			int[] audioCfgHeader = new int[5];
			audioCfgHeader[1] = 0;
			audioCfgHeader[2] = timecode;
			audioCfgHeader[0] = 8;
			
    		int vtrakLen = 2 + audioCfg.length;
    		final byte[] audioCfg2 = new byte[vtrakLen];
    		int audioCfgOff = 0;
    		audioCfg2[audioCfgOff++] = (byte)0xaf;
    		audioCfg2[audioCfgOff++] = 0;
    		System.arraycopy(audioCfg, 0, audioCfg2, audioCfgOff, audioCfg.length);
    		audioCfgHeader[1] = vtrakLen;
			directOutputResult = directOutputBuf(audioCfgHeader, isTimecodeAbsolute, stream.getSrc(), out, audioTrakData, chunkWorkBuffer, chunkSize, audioCfg2);
			writeBytes += directOutputResult;
	    	writeStats[0] += directOutputResult;
	    	writeStats[1]++;
		}
		
		return writeBytes;
	}
	
	/**
	 * Picks the write path: without fast-play settings or with a negative direction the normal
	 * forward writer runs, and only a zero or positive direction uses writePacketsFastPlay. A
	 * closed reader writes nothing.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioTrakData, AMFObj videoTrakData, AMFObj dataTrakData, 
			PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean frewind)
	{
		if (container == null)
			return 0;

		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() < 0)
			{
				return writePackets(stream, out, audioTrakData, videoTrakData, dataTrakData, cursor, writeControl, writeResults, writeStats, frewind);
			}
			else
			{
				return writePacketsFastPlay(stream, out, audioTrakData, videoTrakData, dataTrakData, cursor, writeControl, writeResults, writeStats, fastPlaySettings, frewind);
			}
		}
		else
		{
			return writePackets(stream, out, audioTrakData, videoTrakData, dataTrakData, cursor, writeControl, writeResults, writeStats, frewind);
		}
	}
	
	static long unusedSampleOffset = -1;
	
	/**
	 * Normal forward writer: emits audio, video and data samples from the cursor in order, with an
	 * absolute stamp only where the PlaylistCursor asks for one and otherwise the delta from the
	 * last sent time of that kind. It stops on the break flag, at end of media, at maxTC, or, when
	 * maxTC is 0, after the first video packet or more than 20 samples. Returns bytes written.
	 */
	public int writePackets(IMediaStream stream, OutputStream out, AMFObj audioTrakData, AMFObj videoTrakData, AMFObj dataTrakData,
			PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, boolean frewind)
	{
		int writeBytes = 0;
		boolean videoPacketSent = false;
		int packetCount = 0;

		long maxPlayTime = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);
		int bufferSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(bufferSize);
		
		while(true)
		{
        	synchronized(lock)
        	{
				if (cursor.isBreakLoop())
					break;
				
	    		if (this.cursor.isAtEnd())
	    		{
	    			writeResults.setHitEnd(true);
	    			break;
	    		}

	    		chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
	            chunkHeaderValues[3] = getFirstByte(this.cursor);
				long sample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);
		        
				// Timecodes are handled as unsigned 32-bit millisecond values.
				long tc = (chunkHeaderValues[2] & 0x00000000FFFFFFFFL);
				// A sample at or past maxTC is neither written nor consumed, so the next call
				// starts with it.
				if (maxPlayTime > 0 && tc >= maxPlayTime)
	            	break;
				
				switch (chunkHeaderValues[0])
				{
				    case 8: 
				    {
				    	// Audio is dropped when the stream does not receive it or the write
				    	// control skips or filters audio; the sample is still consumed.
				    	if (!stream.isReceiveAudio() || writeControl.isSkipAudio() || writeControl.isAudioFilter())
				    		break;
				    	
			    		// An absolute stamp adds the start offset; a negative sum means the sample
			    		// lies before the play start, so it is dropped and the absolute flag stays
			    		// set for the next one.
			    		boolean sendAbsTC = cursor.isSendAbsAudioTC();
						if (cursor.isSendAbsAudioTC())
						{
							chunkHeaderValues[2]+= cursor.getStartTCOffset();
							
							if (chunkHeaderValues[2] < 0)
								break;
							
							cursor.setSendAbsAudioTC(false);
						}
						// for relative packets, the timecode is the diff between current timecode and last sent
						else
	                		chunkHeaderValues[2] = (int)((tc - cursor.getLastAudioTC()) & 0x00000000FFFFFFFFL);

						// A delta is negative after the int cast when tc is below the last sent
						// time, for example 990 after 1000 gives -10, and such a sample is not
						// written; 1023 after 1000 gives 23.
						if (chunkHeaderValues[2] >= 0)
						{
                			if (frewind)
                				chunkHeaderValues[2] = 0;
                			// The audio config is written when the description changes and
                			// compareAndSet reports a different config; if it wrote bytes, the
                			// sample follows with a relative stamp of 0.
                			if (sampleDesc != cursor.getAudioSampleDesc())
                			{
	    						byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);	    					
			    				if (!cursor.compareAndSetAudioCodecConfig(audioCodecConfig) && sendAudioTrakData(chunkHeaderValues[2], sendAbsTC, stream, out, audioTrakData, cursor, writeControl, writeResults, writeStats, frewind, audioCodecConfig) > 0)
			    				{
			    					sendAbsTC = false;
			    					chunkHeaderValues[2] = 0;
			    				}
			    				cursor.setAudioSampleDesc(sampleDesc);
                			}
                			
                			// The last audio time is updated before writing so the next delta is
                			// measured from this sample.
                			cursor.setLastAudioTC(tc);
                			cursor.incAudioPacketCount();
                			
                			int directOutputResult = directOutput(chunkHeaderValues, sample, sendAbsTC, stream.getSrc(), out, audioTrakData, chunkWorkBuffer, bufferSize, this.cursor, false);
                			writeBytes += directOutputResult;
        					writeResults.incAudioPackets();
					    	writeStats[0] += directOutputResult;
					    	writeStats[1]++;
						}
						break;
				    }
				    case 9: 
				    {
				    	// Video is dropped when not received, except for codecs 7 and 12, whose
				    	// frames still go out with the payload deferred.
				    	if (!stream.isReceiveVideo() && (videoCodec != 7 && videoCodec != 12))
				    		break;
				    	
	                	// After a start or seek, non-key frames are dropped until the first key
	                	// frame, which clears the wait.
	                	if (cursor.isWaitForKeyFrame())
	                	{
                			if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
                				break;
	                		cursor.setWaitForKeyFrame(false);
	                	}
	                	
	            		boolean sendAbsTC = cursor.isSendAbsVideoTC();
	            		if (cursor.isSendAbsVideoTC())
	            		{
	            			// A forced video timecode replaces the sample time both for the
	            			// absolute stamp and for tc, so later deltas are measured from it; it
	            			// is cleared once used.
	            			long forceVideoTC = cursor.getForceVideoTC();
	            			if (forceVideoTC >= 0)
	            			{
		            			chunkHeaderValues[2] = (int)(forceVideoTC + cursor.getStartTCOffset());
		            			tc = forceVideoTC;
	            			}
	            			else
	            			{
		            			chunkHeaderValues[2]+= cursor.getStartTCOffset();
	            			}
	            			
	                		if (chunkHeaderValues[2] < 0)
	                			break;
	                		
	                		cursor.setForceVideoTC(-1);
					    	cursor.setSendAbsVideoTC(false);
	                	}
	            		else
	                		chunkHeaderValues[2] = (int)((tc - cursor.getLastVideoTC()) & 0x00000000FFFFFFFFL);

	            		// testVideoFrame decides from the first byte whether the frame passes the
	            		// write control's filter.
	            		boolean sendToClient = writeControl.testVideoFrame(chunkHeaderValues[3]);

	        			if (chunkHeaderValues[2] >= 0 && sendToClient)
	        			{
		                	if (frewind)
		                		chunkHeaderValues[2] = 0;
		                	
		                	if (sampleDesc != cursor.getVideoSampleDesc())
		                	{
	    						byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
			    				if (!cursor.compareAndSetVideoCodecConfig(videoCodecConfig))
			    				{
			    					int sendVideoTrakDataResult = sendVideoTrakData(chunkHeaderValues[2], sendAbsTC, stream, out, videoTrakData, cursor, writeControl, writeResults, writeStats, frewind, videoCodecConfig);
			    					if (sendVideoTrakDataResult > 0)
			    					{
			    						sendAbsTC = false;
			    						chunkHeaderValues[2] = 0;
			    					}
			    					writeBytes += sendVideoTrakDataResult;
			    				}
			    				cursor.setVideoSampleDesc(sampleDesc);
		                	}
		                	
		                	cursor.setLastVideoTC(tc);
		                	cursor.incVideoPacketCount();
		                	
		                	// With payload deferred, directOutput writes the headers with a
		                	// payload size of 0.
		                	boolean deferPayload = !stream.isReceiveVideo() && (videoCodec == 7 || videoCodec == 12);
		                	
            				int directOutputResult = directOutput(chunkHeaderValues, sample, sendAbsTC, stream.getSrc(), out, videoTrakData, chunkWorkBuffer, bufferSize, this.cursor, deferPayload);
        					writeBytes += directOutputResult;
        					writeResults.incVideoPackets();
        					
        					// send an extra empty packet after the last video sample
        					if (videoSampleCount > 0 && sample == videoSampleCount - 1)
        					{
	                			// The trailing packet reuses the same header values with payload
	                			// deferred, so only headers go out, and its bytes are not added to
	                			// the video stats.
	                			writeBytes += directOutput(chunkHeaderValues, sample, sendAbsTC, stream.getSrc(), out, videoTrakData, chunkWorkBuffer, bufferSize, this.cursor, true);
	        					writeResults.incVideoPackets();
        					}
        					
        					videoPacketSent = true;
						    writeStats[2] += directOutputResult;
						    writeStats[3]++;
						    break;
	        			}
	        			
						if (!sendToClient)
						{
							// Filtered frames are counted in slots 6 and 7 using
							// chunkHeaderValues[1], the payload size last stored by directOutput.
							writeStats[6] += chunkHeaderValues[1];
							writeStats[7]++;
						}
				    	break;
				    }
				    case 15: 
				    case 18: 
				    {
                		// The metadata sample merged by readMetadata is skipped here.
                		if (this.onMetadataSample >= 0 && sample == this.onMetadataSample)
                			break;
	                	
		            	// Data stamps follow the same absolute-or-delta rule as audio, using the
		            	// broadcast timecode fields of the PlaylistCursor.
		            	boolean sendAbsTC = cursor.isSendAbsBroadcastTC(); 
	            		if (cursor.isSendAbsBroadcastTC())
	            		{
	            			chunkHeaderValues[2]+= cursor.getStartTCOffset();
	            			
	                		if (chunkHeaderValues[2] < 0)
	                			break;
	                		cursor.setSendAbsBroadcastTC(false);
	                	}
	            		else
	                		chunkHeaderValues[2] = (int)((tc - cursor.getLastBroadcastTC()) & 0x00000000FFFFFFFFL);

	                	cursor.setLastBroadcastTC(tc);
	                	cursor.incDataPacketCount();
	                	
	                	if (frewind)
	                		chunkHeaderValues[2] = 0;

                		int directOutputResult = directOutput(chunkHeaderValues, sample, sendAbsTC, stream.getSrc(), out, dataTrakData, chunkWorkBuffer, bufferSize, this.cursor, false);
	                	writeBytes += directOutputResult;
            	    	writeStats[4] += directOutputResult;
            	    	writeStats[5]++;
						break;
				    }
				    default:
				    	break;
				}
				
				writeResults.setLastTC(tc);
				packetCount++;
				
				this.cursor.moveNextSample();
				
				// With no maxTC one call returns after its first video packet or after 21 samples,
				// whichever comes first; otherwise it runs until a sample at or past maxTC.
				if (maxPlayTime == 0)
				{
					if (videoPacketSent || packetCount > 20)
						break;
				}
				else if (tc >= maxPlayTime)
					break;
			}
		}

		writeResults.setTotalSize(writeBytes);
		return writeBytes;
	}	
	
	/**
	 * Fast play writer: after the first frame it sends only key frames, each stamped with the
	 * scaled distance from startTC, and it moves backwards when direction is negative. Data
	 * samples always carry an adjusted absolute stamp, and audio samples are passed over. It stops
	 * on the break flag, end of media, maxTC, or after a video packet when maxTC is 0 or the
	 * adjusted time reaches maxTC.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream out, AMFObj audioTrakData, AMFObj videoTrakData, AMFObj dataTrakData, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings, boolean frewind)
	{
		int writeBytes = 0;
		
		double multiplier = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		int frameInterval  = (int)Math.round(1000.0 / fastPlaySettings.getFps());
		long startTC = fastPlaySettings.getStartTC();

		// Backward play switches off the cursor's D-frame and P-frame flags before the loop.
		videoFileStream.setDirecton(direction);
		if (direction < 0)
		{
		    cursor.setVideoCanDFrame(false);
		    cursor.setVideoCanPFrame(false);
		}
		int bufferSize = cursor.getWriteControl().getChunkSize();
		checkWorkBuffer(bufferSize);
		
		boolean videoPacketSent = false;
		long maxPlayTime = writeControl.getMaxTC();
		
		while(true)
		{
			synchronized(lock)
			{
	        	if (cursor.isBreakLoop())
	        		break;
	        	
	    		if (this.cursor.isAtEnd())
	    		{
	    			writeResults.setHitEnd(true);
	    			break;
	    		}

	    		chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
	            chunkHeaderValues[3] = getFirstByte(this.cursor);
				long sample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);
				
				long tc = (chunkHeaderValues[2] & 0x00000000FFFFFFFFL);
				if (maxPlayTime > 0 && tc >= maxPlayTime)
					break;
	        	
				switch (chunkHeaderValues[0]) 
				{
				    case 9: 
				    {
				    	int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
	                    if (cursor.isWaitForKeyFrame())
	                    {
	                		if (frameType != 1)
	                			break;
	                		cursor.setWaitForKeyFrame(false);
	                	}

	                    // fast play logic here
	                    boolean send = true;

	                    // sendAbsTC selects how the stamp is computed; sendAbsTCOut is what
	                    // directOutput receives, and a written config clears it without changing
	                    // the branch already taken.
	                    boolean sendAbsTC = cursor.isSendAbsVideoTC();
	                    boolean sendAbsTCOut = cursor.isSendAbsVideoTC();
			    		if (sendAbsTC)
			    		{
	            			// The first frame may be of any type and takes an absolute stamp; it
	            			// also seeds the fast-play clock with its tc.
	            			long forceVideoTC = cursor.getForceVideoTC();
	            			if (forceVideoTC >= 0)
	            			{
		            			chunkHeaderValues[2] = (int)(forceVideoTC + cursor.getStartTCOffset());
		            			tc = forceVideoTC;
	            			}
	            			else
	            			{
		            			chunkHeaderValues[2]+= cursor.getStartTCOffset();
	            			}
	            			
	                		if (chunkHeaderValues[2] < 0)
	                			break;
	                		cursor.setForceVideoTC(-1);
					    	cursor.setSendAbsVideoTC(false);
					    	cursor.setLastVideoFastTC(tc);
			    		}
			    		else
			    		{
			    			// Later frames go out only if they are key frames, stamped with the
			    			// scaled distance minus the fast time already sent. Example: startTC
			    			// 0, previous fast time 2000, tc 12000 and multiplier 4 give
			    			// round(12000 / 4) - 2000 = 1000, and the fast clock then advances by
			    			// 1000.
			    			long lastVideoTC = cursor.getLastVideoFastTC() - startTC;
			    			long videoTC = Math.round(Math.abs(startTC - tc)/multiplier) - lastVideoTC;
			    			send = frameType == 1;
			    			if (send)
			    			{
			    				chunkHeaderValues[2] = (int)(videoTC & 0x00000000FFFFFFFFL);
			    				cursor.incLastVideoFastTC(videoTC);
			    			}
			    		}

			    		if (send)
		    			{
	                		if (frewind)
	                			chunkHeaderValues[2] = 0;
	                		
		                	if (sampleDesc != cursor.getVideoSampleDesc())
		                	{
	    						byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
			    				if (!cursor.compareAndSetVideoCodecConfig(videoCodecConfig) && sendVideoTrakData(chunkHeaderValues[2], sendAbsTCOut, stream, out, videoTrakData, cursor, writeControl, writeResults, writeStats, frewind, videoCodecConfig) > 0)
			    				{
			    					sendAbsTCOut = false;
			    					chunkHeaderValues[2] = 0;
			    				}
			    				cursor.setVideoSampleDesc(sampleDesc);
		                	}
		                	cursor.setLastVideoTC(tc);
		                	cursor.incVideoPacketCount();
	                		
	                		int directOutputResult = directOutput(chunkHeaderValues, sample, sendAbsTCOut, stream.getSrc(), out, videoTrakData, chunkWorkBuffer, bufferSize, this.cursor, false);
	                		writeBytes += directOutputResult;
	                		videoPacketSent = true;
				        	writeStats[2] += directOutputResult;
				        	writeStats[3]++;
				        	writeResults.incVideoPackets();
		    				
	                		// In forward fast play a sent frame turns P frames on and a sent key
	                		// frame also turns D frames on; a skipped frame turns P frames off.
	                		if (direction > 0)
	                		{
	                			cursor.setVideoCanPFrame(true);
	                			if (frameType == 1)
	                				cursor.setVideoCanDFrame(true);
	                		}
	                		break;
		    			}
			    		
                		if (direction > 0)
                		{
                			cursor.setVideoCanPFrame(false);
                			if (frameType == 1)
                				cursor.setVideoCanDFrame(false);
                		}
				    	break;
				    }
				    case 15: 
				    case 18: 
				    {
                		if (this.onMetadataSample >= 0 && sample == this.onMetadataSample)
                			break;

	        			// Data samples always get an absolute stamp: the masked sample time plus
	        			// start offset, passed through calcTCAdj; a negative sum drops the sample.
	        			boolean sendAbsTC = true;
	        			long absTC = (chunkHeaderValues[2] & 0x00000000FFFFFFFFL) + cursor.getStartTCOffset();
						if (absTC < 0)
							break;
						
						chunkHeaderValues[2] = (int)(cursor.calcTCAdj(absTC) & 0x00000000FFFFFFFFL);
						if (frewind)
							chunkHeaderValues[2] = 0;

						int directOutputResult = directOutput(chunkHeaderValues, sample, sendAbsTC, stream.getSrc(), out, dataTrakData, chunkWorkBuffer, bufferSize, this.cursor, false);
						writeBytes += directOutputResult;
					
	                	cursor.setLastBroadcastTC(tc);
	                	cursor.incDataPacketCount();
						
				    	writeStats[4] += directOutputResult;
				    	writeStats[5]++;
						break;
				    }
				    default:
				    	break;
				}
				
				writeResults.setLastTC(tc);
				
				// A negative direction steps the cursor backwards.
				if (direction < 0)
					this.cursor.movePrevSample();
				else
					this.cursor.moveNextSample();
				
				// The loop ends only after at least one video packet: straight away when maxTC is
				// 0, or once the adjusted time reaches maxTC.
				if (videoPacketSent && (maxPlayTime == 0 || cursor.calcTCAdj(tc) >= maxPlayTime))
					break;
			}
		}
		
		writeResults.setTotalSize(writeBytes);

		return writeBytes;
	}

	/**
	 * Same as the full form with a composition offset of 0.
	 */
	protected int directOutput(int[] chunkHeaderValues, long sample, boolean timecodeAbsolute, int src, OutputStream out, AMFObj bundle, byte[] chunkWorkBuffer, int chunk, H264Cursor cursor, boolean deferPayload)
	{
		return directOutput(chunkHeaderValues, sample, timecodeAbsolute, src, out, bundle, chunkWorkBuffer, chunk, cursor, deferPayload, 0);
	}
	
	/**
	 * Writes one sample as a packet: a header, a media header of 0, 1, 2 or 5 bytes built from the
	 * cursor, then the payload from the sample's read-ahead packet, split into pieces of at most
	 * chunk bytes. Protocol 4 frames it with WOWZSession calls; other protocols get chunk headers
	 * written here. With no read-ahead packet the payload size is 0. Returns bytes written, and
	 * errors are logged at most once per 3 s.
	 */
	protected int directOutput(int[] chunkHeaderValues, long sample, boolean timecodeAbsolute, int src, OutputStream out, AMFObj bundle, byte[] chunkWorkBuffer, int chunk, H264Cursor cursor, boolean deferPayload, long ctimecodeOffset)
	{
		int bytesWritten = 0;
		
		try
		{
			// The timecode slot is read as unsigned, so a stored -1 becomes 4294967295 and takes
			// the extended timecode form.
			long timecodeToWrite = (long)chunkHeaderValues[2] & 0x00000000FFFFFFFFL;
			int packetType = chunkHeaderValues[0];
			
			int packetByteArraySize = 0;
			byte[] packetByteArray = null;
			int packetByteArrayOffset = 0;
			
			H264ReadAheadPacket p = getReadAheadPacket(packetType, sample);
			if (p != null)
			{
				packetByteArray = p.getBuffer();
				packetByteArrayOffset = p.getBufferOffet();

				int flvPacketSize = (int)p.getSize();

				// A data packet of type 18 or 15 whose payload starts with a zero byte is sent as
				// type 15.
				if (flvPacketSize > 0 && (packetType == 18 || packetType == 15) && packetByteArray[packetByteArrayOffset] == 0)
					packetType = 15;
				
				packetByteArraySize = flvPacketSize;
			}
	
			if (deferPayload)
				packetByteArraySize = 0;
			
			// The payload size goes back into the shared slot so callers can read it afterwards,
			// as writePackets does for filtered frames.
			chunkHeaderValues[1] = packetByteArraySize;
			
			int mediaHeaderSize = 0;
			// The media header counts in packetSize, so a 1000-byte video payload gives 1005.
			if (packetType == 8)
				mediaHeaderSize = audioExtraSize; // protocol id byte
			else if (packetType == 9)
				mediaHeaderSize = 5; // protocol id, sub proto id, 3 byte composition time offset
			
			int packetSize = packetByteArraySize + mediaHeaderSize;

			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int chunkStreamID = bundle.getId();

			// A bundle's first packet is forced absolute, and the new flag is cleared before
			// anything is written.
			boolean bundleIsNew = bundle.isNew();
			boolean writeAbsTimecode = bundleIsNew | timecodeAbsolute;
			boolean isHdrExt = false;
			
			bundle.setNew(false);
			
			// Protocol 4: a WOWZHeader carries id, timecode, absolute flag, size, type and source,
			// and the bundle records the same values before the session frames the body.
			if (protocol == 4) // WOWZ media protocol
			{
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = chunkStreamID;
				wowzHeader.timecode = timecodeToWrite;
				wowzHeader.isTimecodeAbs = writeAbsTimecode;
				wowzHeader.size = packetSize;
				wowzHeader.type = packetType;
				wowzHeader.src = src;
				wowzHeader.updateFlags();
	
				bundle.setSize(packetSize);
				bundle.setType(packetType);
				bundle.setTimecode(timecodeToWrite);
				bundle.setLastSentAbsTimecode(bundleIsNew);
				bundle.setSrc(src);
				
				bytesWritten += session.sendStart(out);
				bytesWritten+= session.writeHeader(out, wowzHeader);
				
				if (packetSize > 0)
				{
					int writeSize, offset = 0;
					boolean hdrWritten = false;
					do 
					{
						// Splitting example: packetSize 10005 with chunk 4096 writes 4096, 4096
						// and 1813 bytes; the first piece holds the 5 header bytes and 4091
						// payload bytes.
						writeSize = chunk > packetSize-offset ? packetSize-offset : chunk;
						try 
						{
							if (mediaHeaderSize > 0 && !hdrWritten)
							{
								// protocol id byte
								chunkWorkBuffer[0] = getFirstByte(cursor);
								// The second header byte is fixed at 1; for video three
								// composition bytes follow, big-endian from the cursor's
								// composition time plus the offset, so 40 ms gives 00 00 28.
								chunkWorkBuffer[1] = (byte)(1);
								if (mediaHeaderSize >= 5 && cursor.getCurrentType() == 9)
								{
									int ts = (int)(cursor.getCTTSMillis() + ctimecodeOffset);
									chunkWorkBuffer[2] = (byte)((ts >> 16) & 0x000000FF);
									chunkWorkBuffer[3] = (byte)((ts >> 8) & 0x000000FF);
									chunkWorkBuffer[4] = (byte)(ts & 0x000000FF);
								}
								out.write(chunkWorkBuffer, 0, mediaHeaderSize);
							}
							if (packetByteArray != null)
							{
								// The first piece carries the media header, so it takes writeSize
								// minus that header from the payload; later pieces are all
								// payload.
								int writeOffset = !hdrWritten ? writeSize-mediaHeaderSize : writeSize;
								out.write(packetByteArray, packetByteArrayOffset, writeOffset);
								packetByteArrayOffset+=writeOffset;
							}
							hdrWritten = true;
						}
						catch (Exception e) 
						{
							// A write failure is logged at most once every 3000 ms, and offset
							// still advances so the loop always ends.
							long currTimeMillis = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || currTimeMillis - reportDirectOutputError >= 3000)// only report errors once every 3 seconds
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.substring("", 795 / 220) + getContextStr() + Base64.regionMatches(51 + 117, ""), e);
								reportDirectOutputError = currTimeMillis;
							}
						}
						offset += writeSize;
						bytesWritten+= writeSize;
					} 
					while (offset != packetSize);
				}
				
				bytesWritten+=session.sendStop(out);
			}
			else
			{
				// chunk header: chunk stream id, 3 byte timecode, 3 byte body size, packet type, optional 4 byte source id
				int off = 0;
				// Header layout: the chunk stream id byte, a 3-byte big-endian timecode, a 3-byte
				// big-endian size and the type byte, 8 bytes in all.
				chunkWorkBuffer[off] = (byte)(0xFF & (chunkStreamID));
				// Timecodes of 0xFFFFFF or more put FF FF FF in the field and send the full value
				// as 4 extra bytes after the header; 16777216 is sent as 01 00 00 00.
				if (timecodeToWrite >= 0x00ffffff)// timecode extension
				{
					chunkWorkBuffer[off+1] =  -0x01;
					chunkWorkBuffer[off+2] =  -0x01;
					chunkWorkBuffer[off+3] =  -0x01;
					isHdrExt = true;
				}
				else
				{
					chunkWorkBuffer[off+1] = (byte)(0xFF & (timecodeToWrite>>16));
					chunkWorkBuffer[off+2] = (byte)(0xFF & (timecodeToWrite>>8));
					chunkWorkBuffer[off+3] = (byte)(0xFF &  timecodeToWrite);
				}

				chunkWorkBuffer[off+4] = (byte)(0xFF & (packetSize >> 16));
				chunkWorkBuffer[off+5] = (byte)(0xFF & (packetSize >> 8));
				chunkWorkBuffer[off+6] = (byte)(0xFF & packetSize);
				chunkWorkBuffer[off+7] = (byte)packetType;
				off+= 8;
				
				bundle.setSize(packetSize);
				bundle.setType(packetType);
				bundle.setTimecode(timecodeToWrite);

				// The source id is appended little-endian when the stamp is absolute or the source
				// differs from the bundle's last one, making the header 12 bytes; src 0x01020304
				// is written as 04 03 02 01.
				if (writeAbsTimecode || bundle.getSrc() != src)
				{
					chunkWorkBuffer[off] = (byte)(0xFF & (src));
					chunkWorkBuffer[off+1] =  (byte)(0xFF & ((src) >> 8));
					chunkWorkBuffer[off+2] =  (byte)(0xFF & ((src) >> 16));
					chunkWorkBuffer[off+3] =  (byte)(0xFF & ((src) >> 24));

					off += 4;
					bundle.setSrc(src);
				}

				// Stream ids of 64 and up are written as extension bytes that replace the first
				// header byte: 2 bytes when id - 64 is at most 255 and 3 otherwise, low byte
				// first. Id 70 gives 6; id 400 gives 336, sent as 0x50 then 0x01.
				if (chunkStreamID >= 64) // extended chunk stream id
				{
					int streamIdExt = chunkStreamID-64;
					int headerExtensionByteCount = streamIdExt > 255 ? 3 : 2;
					byte headerExtensionBytes[] = new byte[headerExtensionByteCount];
					
					if (off < 12)
						headerExtensionBytes[0] = (byte)(64 + (headerExtensionByteCount-2));
					headerExtensionBytes[1] = (byte)(0xFF & streamIdExt);
					if (headerExtensionByteCount == 3)
						headerExtensionBytes[2] = (byte)(0xFF & (streamIdExt>>8));

	                out.write(headerExtensionBytes, 0, headerExtensionByteCount);
	                out.write(chunkWorkBuffer, 1, off-1);
	                bytesWritten+= off+1;
				}
				else // 1 byte
				{
					// An 8-byte header without a source id gets 0x40 in the top bits; the 12-byte
					// header keeps them clear.
					if (off < 12)
						chunkWorkBuffer[0] |= 0x40;
	                out.write(chunkWorkBuffer, 0, off);
	                bytesWritten+= off;
				}
	            
				if (isHdrExt)
				{
					// Timecode Extension
					chunkWorkBuffer[0] = (byte)(0xFF & (timecodeToWrite>>24));
					chunkWorkBuffer[1] = (byte)(0xFF & (timecodeToWrite>>16));
					chunkWorkBuffer[2] = (byte)(0xFF & (timecodeToWrite>>8));
					chunkWorkBuffer[3] = (byte)(0xFF &  timecodeToWrite);
					out.write(chunkWorkBuffer, 0, 4);
					bytesWritten+= 4;
				}
				
				if (packetSize > 0)
				{
					int writeSize, offset = 0;
					boolean hdrWritten = false;
					do 
					{
						// Before every piece after the first, a one-byte header with the top two
						// bits set, or the extended form, is written, followed again by the 4-byte
						// timecode when the extension is in use.
						if (offset > 0)
						{
							// continuation chunk header
							if (chunkStreamID >= 64)
							{
								int streamIdExt = chunkStreamID-64;
								int headerExtensionByteCount = streamIdExt > 255 ? 3 : 2;
								chunkWorkBuffer[0] = (byte)(192 + (headerExtensionByteCount-2));
								chunkWorkBuffer[1] = (byte)(0xFF & streamIdExt);
								if (headerExtensionByteCount == 3)
									chunkWorkBuffer[2] = (byte)(0xFF & (streamIdExt>>8));
								out.write(chunkWorkBuffer, 0, headerExtensionByteCount);
								bytesWritten+= headerExtensionByteCount;
							}
							else
							{
								chunkWorkBuffer[0] = (byte)(0xFF & chunkStreamID | 0xC0);
								out.write(chunkWorkBuffer, 0, 1);
								bytesWritten++;
							}
						
							if (isHdrExt)
							{
								// Timecode Extension
								chunkWorkBuffer[0] = (byte)(0xFF & (timecodeToWrite>>24));
								chunkWorkBuffer[1] = (byte)(0xFF & (timecodeToWrite>>16));
								chunkWorkBuffer[2] = (byte)(0xFF & (timecodeToWrite>>8));
								chunkWorkBuffer[3] = (byte)(0xFF &  timecodeToWrite);
								out.write(chunkWorkBuffer, 0, 4);
								bytesWritten+= 4;
							}
						}
						writeSize = chunk > packetSize-offset ? packetSize-offset : chunk;
						try 
						{
							if (mediaHeaderSize > 0 && !hdrWritten)
							{
								// protocol id byte
								chunkWorkBuffer[0] = getFirstByte(cursor);
								chunkWorkBuffer[1] = (byte)(1);
								if (mediaHeaderSize >= 5 && cursor.getCurrentType() == 9)
								{
									int ts = (int)(cursor.getCTTSMillis() + ctimecodeOffset);
									chunkWorkBuffer[2] = (byte)((ts >> 16) & 0x000000FF);
									chunkWorkBuffer[3] = (byte)((ts >> 8) & 0x000000FF);
									chunkWorkBuffer[4] = (byte)(ts & 0x000000FF);
								}
								out.write(chunkWorkBuffer, 0, mediaHeaderSize);
							}
							if (packetByteArray != null)
							{
								int writeOffset = !hdrWritten ? writeSize-mediaHeaderSize : writeSize;
								out.write(packetByteArray, packetByteArrayOffset, writeOffset);
								packetByteArrayOffset+=writeOffset;
							}
							hdrWritten = true;
						}
						catch (Exception e) 
						{
							long currTimeMillis = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || currTimeMillis - reportDirectOutputError >= 3000)// only report errors once every 3 seconds
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.substring("", -1 - -34) + getContextStr() + Base64.regionMatches(43 - 31, ""), e);
								reportDirectOutputError = currTimeMillis;
							}
						}
						offset += writeSize;
						bytesWritten+= writeSize;
					} 
					while (offset != packetSize);
				}
			}
		}
		catch (Exception e) 
		{
			long currTimeMillis = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || currTimeMillis - reportDirectOutputError >= 3000)// only report errors once every 3 seconds
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.substring("", 1446 / 220) + getContextStr() + JSON.substring("", -25 - -60), e);
				reportDirectOutputError = currTimeMillis;
			}
		}
		
		return bytesWritten;
	}
	
	
	/**
	 * Writes a body the caller built, using the same header and chunking rules as directOutput;
	 * the size comes from chunkHeaderValues[1] and no media header is added, since the body
	 * already holds it. Config, enhanced-seek and zero-length packets go through here.
	 */
	protected int directOutputBuf(int[] chunkHeaderValues, boolean timecodeAbsolute, int src, OutputStream out, AMFObj bundle, byte[] chunkWorkBuffer, int chunk, byte[] packetByteArray)
	{
		int bytesWritten = 0;
		
		try
		{
			long timecodeToWrite = (long)chunkHeaderValues[2] & 0x00000000FFFFFFFFL;
			int packetSize = chunkHeaderValues[1];
			int packetType = chunkHeaderValues[0];
			
			int protocol = IFasterByteArrayOutputStream.getProtocol(out);
			int chunkStreamID = bundle.getId();

			boolean bundleIsNew = bundle.isNew();
			boolean writeAbsTimecode = bundleIsNew | timecodeAbsolute;
			boolean isHdrExt = false;
			
			bundle.setNew(false);
			
			if (protocol == 4) // WOWZ media protocol
			{
				WOWZSession session = IFasterByteArrayOutputStream.getWOWZSession(out);
				WOWZHeader wowzHeader = new WOWZHeader();
				wowzHeader.cid = chunkStreamID;
				wowzHeader.timecode = timecodeToWrite;
				wowzHeader.isTimecodeAbs = writeAbsTimecode;
				wowzHeader.size = packetSize;
				wowzHeader.type = packetType;
				wowzHeader.src = src;
				wowzHeader.updateFlags();
	
				bundle.setSize(packetSize);
				bundle.setType(packetType);
				bundle.setTimecode(timecodeToWrite);
				bundle.setLastSentAbsTimecode(bundleIsNew);
				bundle.setSrc(src);
				
				bytesWritten += session.sendStart(out);
				bytesWritten+= session.writeHeader(out, wowzHeader);

				// Protocol 4 sends the whole body in one write, without chunk splitting.
				if (packetSize > 0)
				{
					out.write(packetByteArray, 0, packetSize);
					bytesWritten+= packetSize;
				}
				
				bytesWritten+=session.sendStop(out);
			}
			else
			{
				// chunk header: chunk stream id, 3 byte timecode, 3 byte body size, packet type, optional 4 byte source id
				int off = 0;
				chunkWorkBuffer[off] = (byte)(0xFF & (chunkStreamID));
				if (timecodeToWrite >= 0x00ffffff)// timecode extension
				{
					chunkWorkBuffer[off+1] =  -0x01;
					chunkWorkBuffer[off+2] =  -0x01;
					chunkWorkBuffer[off+3] =  -0x01;
					isHdrExt = true;
				}
				else
				{
					chunkWorkBuffer[off+1] = (byte)(0xFF & (timecodeToWrite>>16));
					chunkWorkBuffer[off+2] = (byte)(0xFF & (timecodeToWrite>>8));
					chunkWorkBuffer[off+3] = (byte)(0xFF &  timecodeToWrite);
				}

				chunkWorkBuffer[off+4] = (byte)(0xFF & (packetSize >> 16));
				chunkWorkBuffer[off+5] = (byte)(0xFF & (packetSize >> 8));
				chunkWorkBuffer[off+6] = (byte)(0xFF & packetSize);
				chunkWorkBuffer[off+7] = (byte)packetType;
				off+= 8;
				
				bundle.setSize(packetSize);
				bundle.setType(packetType);
				bundle.setTimecode(timecodeToWrite);

				if (writeAbsTimecode || bundle.getSrc() != src)
				{
					chunkWorkBuffer[off] = (byte)(0xFF & (src));
					chunkWorkBuffer[off+1] =  (byte)(0xFF & ((src) >> 8));
					chunkWorkBuffer[off+2] =  (byte)(0xFF & ((src) >> 16));
					chunkWorkBuffer[off+3] =  (byte)(0xFF & ((src) >> 24));
					off += 4;
					bundle.setSrc(src);
				}

				if (chunkStreamID >= 64) // extended chunk stream id
				{
					int streamIdExt = chunkStreamID-64;
					int headerExtensionByteCount = streamIdExt > 255 ? 3 : 2;
					byte headerExtensionBytes[] = new byte[headerExtensionByteCount];
					
					if (off < 12)
						headerExtensionBytes[0] = (byte)(64 + (headerExtensionByteCount-2));
					headerExtensionBytes[1] = (byte)(0xFF & streamIdExt);
					if (headerExtensionByteCount == 3)
						headerExtensionBytes[2] = (byte)(0xFF & (streamIdExt>>8));

	                out.write(headerExtensionBytes, 0, headerExtensionByteCount);
	                out.write(chunkWorkBuffer, 1, off-1);
	                bytesWritten+= off+1;
				}
				else // 1 byte
				{
					if (off < 12)
						chunkWorkBuffer[0] |= 0x40;
	                out.write(chunkWorkBuffer, 0, off);
	                bytesWritten+= off;
				}
	            
				if (isHdrExt)
				{
					// Timecode Extension
					chunkWorkBuffer[0] = (byte)(0xFF & (timecodeToWrite>>24));
					chunkWorkBuffer[1] = (byte)(0xFF & (timecodeToWrite>>16));
					chunkWorkBuffer[2] = (byte)(0xFF & (timecodeToWrite>>8));
					chunkWorkBuffer[3] = (byte)(0xFF &  timecodeToWrite);
					out.write(chunkWorkBuffer, 0, 4);
					bytesWritten+= 4;
				}
				
				if (packetSize > 0)
				{
					int writeSize, offset = 0;
					do 
					{
						if (offset > 0)
						{
							// continuation chunk header
							if (chunkStreamID >= 64)
							{
								int streamIdExt = chunkStreamID-64;
								int headerExtensionByteCount = streamIdExt > 255 ? 3 : 2;
								chunkWorkBuffer[0] = (byte)(192 + (headerExtensionByteCount-2));
								chunkWorkBuffer[1] = (byte)(0xFF & streamIdExt);
								if (headerExtensionByteCount == 3)
									chunkWorkBuffer[2] = (byte)(0xFF & (streamIdExt>>8));
								out.write(chunkWorkBuffer, 0, headerExtensionByteCount);
								bytesWritten+= headerExtensionByteCount;
							}
							else
							{
								chunkWorkBuffer[0] = (byte)(0xFF & chunkStreamID | 0xC0);
								out.write(chunkWorkBuffer, 0, 1);
								bytesWritten++;
							}
							
							if (isHdrExt)
							{
								// Timecode Extension
								chunkWorkBuffer[0] = (byte)(0xFF & (timecodeToWrite>>24));
								chunkWorkBuffer[1] = (byte)(0xFF & (timecodeToWrite>>16));
								chunkWorkBuffer[2] = (byte)(0xFF & (timecodeToWrite>>8));
								chunkWorkBuffer[3] = (byte)(0xFF &  timecodeToWrite);
								out.write(chunkWorkBuffer, 0, 4);
								bytesWritten+= 4;
							}
						}
						writeSize = chunk > packetSize-offset ? packetSize-offset : chunk;
						try 
						{
							// Each piece is taken from the body at the running offset.
							out.write(packetByteArray, offset, writeSize);
						}
						catch (Exception e) 
						{
							long currTimeMillis = System.currentTimeMillis();
							if (reportDirectOutputError < 0 || currTimeMillis - reportDirectOutputError >= 3000)// only report errors once every 3 seconds
							{
								WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.substring("", 645 / 183) + getContextStr() + Base64.regionMatches(3 * 27, ""), e);
								reportDirectOutputError = currTimeMillis;
							}
						}
						offset += writeSize;
						bytesWritten+= writeSize;
					} 
					while (offset != packetSize);
				}
			}
		}
		catch (Exception e) 
		{
			long currTimeMillis = System.currentTimeMillis();
			if (reportDirectOutputError < 0 || currTimeMillis - reportDirectOutputError >= 3000)// only report errors once every 3 seconds
			{
				WMSLoggerFactory.getLogger(MediaReaderH264.class).error(JSON.substring("", -52 - 33) + getContextStr() + Base64.regionMatches(115 + 84, ""), e);
				reportDirectOutputError = currTimeMillis;
			}
		}
		
		return bytesWritten;
	}
	
	/**
	 * Walks every sample with a fresh mode-1 cursor, logs each one whose size is not positive or
	 * is at least maxLen, then logs the count; the playback cursor is not touched, and an open
	 * container is required.
	 */
	public void debugPackets(int maxLen)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);
		H264Cursor c = new H264Cursor(videoTrak, audioTrak, dataTrak, 1);
		int i =0;
		while(true)
		{
			int len = (int)c.getSize();
			c.getTimeMillis();
			if (len <= 0 || (len >= maxLen))
			{
				logger.info(JSON.substring("", 966 / 254) + len + "" + maxLen);
			}
			c.moveNextSample();
			if (c.isAtEnd())
				break;
			i++;
		}
		logger.info(Base64.regionMatches(793 / 140, "") + i);
	}

	/**
	 * Plans and starts the next read-ahead batch. The planning cursor is placed where the given
	 * batch ends, or at the playback cursor when none is given, and samples are added until the
	 * byte budget is passed or the media ends. The batch is queued on the virtual host's
	 * IOScheduler when the stream chain provides one. Returns null when the planning cursor is
	 * already at its end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest currReadAhead)
	{
		H264ReadAheadRequest nextReadAhead = null;
		
		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);

		// The planning cursor is built once and reused; with captions it is a caption-provider
		// cursor and also becomes the data converter for later batches.
		if (this.cursorReadAhead == null)
		{
			if (captionProvider == null)
			{
				this.cursorReadAhead = new H264Cursor(videoTrak, audioTrak, dataTrak);
			}
			else
			{
				this.cursorReadAhead = new H264CursorCaptionProvider(captionProvider, captionLanguage, videoTrak, audioTrak);
				dataDataToAMFHandler = (IQTDataDataToAMF)this.cursorReadAhead;
			}
		}

		if (currReadAhead != null)
			this.cursorReadAhead.setCurrentPosition(currReadAhead.getCursorPosition());
		else
			this.cursorReadAhead.setCurrentPosition(this.cursor.getCurrentPosition());
		
		if (!this.cursorReadAhead.isAtEnd())
		{
			// A cached batch is cleared and reused; only a newly created one has the data track
			// and converter set here.
			if (readAheadCache.size() > 0)
			{
				nextReadAhead = readAheadCache.remove(0);
				nextReadAhead.clear();
			}
			else
			{
				nextReadAhead = new H264ReadAheadRequest();
				nextReadAhead.setDataTrack(dataTrak);
				nextReadAhead.setDataDataToAMFHandler(dataDataToAMFHandler);
			}

			nextReadAhead.setFileStream(videoFileStream);
			nextReadAhead.setReadAheadTrigger(readAheadTrigger);
			long tidLength = 0;
			// At least one sample is always added; with sizes 40000 then 30000 and a 65536 budget,
			// 40000 stays within it and 70000 ends the loop, so the batch holds both.
			do
			{
	    		long len = this.cursorReadAhead.getSize();
				int type = this.cursorReadAhead.getCurrentType();
				long sample = this.cursorReadAhead.getSample();
				long sampleDesc = this.cursorReadAhead.getSampleDesc();

				nextReadAhead.addPacket(type, sample, this.cursorReadAhead.getFileLoc(), len, sampleDesc);

				tidLength += len;
				
				this.cursorReadAhead.moveNextSample();
				
			} while (tidLength <= readAheadSize && !this.cursorReadAhead.isAtEnd());
			
			
			if (nextReadAhead != null)
			{
				// The batch remembers where planning stopped, so the following batch starts there.
				nextReadAhead.setCursorPosition(this.cursorReadAhead.getCurrentPosition());
				if (this.stream != null)
				{
					MediaStreamMap streams = stream.getStreams();
					if (streams != null)
					{
						IVHost vhost = streams.getVHost();
						if (vhost != null)
						{
							IOScheduler ioSched = vhost.getIOScheduler();
							if (ioSched != null)
							{
								ioSched.executeRaw(nextReadAhead);
							}
						}
					}
				}
			}
		}
		
		return nextReadAhead;
	}
	
	/**
	 * Finds the read-ahead packet for a sample, blocking until its batch has loaded. It looks in
	 * the current batch, then the queued next one, and failing both plans a new batch from the
	 * playback cursor and waits for it. A batch that lacks the sample is retired, into the cache
	 * when enabled. When a packet past the trigger point is handed out and nothing is queued, the
	 * next batch is started. Returns null when no batch holds the sample.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		H264ReadAheadPacket packet = null;
		synchronized(readAheadLock)
		{
			if (currReadAhead != null)
			{
				// waitForComplete blocks the calling writer until the batch's reads finish; this
				// runs under readAheadLock, so other lookups wait as well.
				currReadAhead.waitForComplete();
				packet = currReadAhead.getReadAheadPacket(type, sample);
				if (packet == null)
				{
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
			
			if (currReadAhead == null)
			{
				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					
					packet = currReadAhead.getReadAheadPacket(type, sample);
					if (packet == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
				
				if (currReadAhead == null)
				{
					// Planning from the playback cursor restarts read-ahead after a seek or
					// whenever both batches missed.
					currReadAhead = tiggerNextReadAhead(null);
					if (currReadAhead != null)
					{
						currReadAhead.waitForComplete();
						packet = currReadAhead.getReadAheadPacket(type, sample);
						if (packet == null)
						{
							if (cacheReadAhead)
								readAheadCache.add(currReadAhead);
							currReadAhead = null;
						}
					}
				}
			}
			
			// Queuing when the consumer crosses the trigger gives the scheduler time to load the
			// next batch before the current one runs out.
			if (packet != null)
			{
				if (nextReadAhead == null)
				{
					if (packet.isAfterTrigger)
					{
						nextReadAhead = tiggerNextReadAhead(currReadAhead);
					}
				}
			}
		}
		
		return packet;
	}	
	
	/**
	 * Packet-list writer: instead of writing bytes it appends AMFPacket objects, each marked with
	 * its absolute sample time, to packets. Config packets are added when sample descriptions
	 * change, for audio only when audioCodec is 10. It stops on the break flag, a missing cursor,
	 * end of media, maxTC, or with maxTC 0 after a video packet or more than 20 packets. Returns
	 * total packet bytes.
	 */
	public int writePackets(List<AMFPacket> packets, PlaylistCursor playCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings)
	{
		int writeBytes = 0;
		int writePackets = 0;
		
		boolean lastWasVideo = false;

		long maxPlayTime = writeControl.getMaxTC();

		videoFileStream.setDirecton(1);
		
		while(true)
		{
			synchronized(lock)
			{
	        	if (playCursor.isBreakLoop())
	        		break;

	        	if (this.cursor == null)
	        		break;

	        	if (this.cursor.isAtEnd())
	    		{
	    			writeResults.setHitEnd(true);
	    			break;
	    		}
	    		
	    		chunkHeaderValues[2] = (int)this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
	            chunkHeaderValues[3] = getFirstByte(this.cursor);
				long sample = this.cursor.getSample();
				long sampleDesc = getSampleDesc(this.cursor, sample, chunkHeaderValues[0]);
		        
				long tc = (chunkHeaderValues[2] & 0x00000000FFFFFFFFL);
				if (maxPlayTime > 0 && tc >= maxPlayTime)
	            	break;
	        	
				int packetSize = 0;
				AMFPacket packet = null;

				boolean isFilter;
				switch (chunkHeaderValues[0])
				{
				    case 8: 
				    	if (stream.isReceiveAudio())
				    	{
				    		if (!writeControl.isSkipAudio() && !writeControl.isAudioFilter())
				    		{
				    			playCursor.setLastAudioTC(tc);
					    		playCursor.incAudioPacketCount();

					    		// Audio config is checked only for codec 10, and the description
					    		// is recorded only when a config packet was actually built.
					    		if (audioCodec == 10 && sampleDesc != playCursor.getAudioSampleDesc())
		                		{
    						        byte[] audioCodecConfig = getAudioCodecConfig(sampleDesc);
		    				        if (!playCursor.compareAndSetAudioCodecConfig(audioCodecConfig))
		    				        {
		    					        AMFPacket audioConfigPacket = createAudioConfigPacket(chunkHeaderValues[2], audioCodecConfig);
	    					        	if (audioConfigPacket != null)
	    					        	{
		    				                audioConfigPacket.setAbsTimecode(tc);
		    				                packets.add(audioConfigPacket);
		    				                packetSize = audioConfigPacket.getSize();
		    				                writePackets++;
		    				                writeBytes+= packetSize;
									    	writeStats[0] += packetSize;
									    	writeStats[1]++;
		                					playCursor.setAudioSampleDesc(sampleDesc);
		    	    					}
		    				        }
		                		}	

								// A sample with no read-ahead packet or a size of 0 yields null
								// and adds nothing.
								packet = getFramePacket(chunkHeaderValues, sample);
								if (packet != null)
								{
	    							packet.setAbsTimecode(tc);
	    					        packets.add(packet);
	    					        writePackets++;
			    					packetSize = packet.getSize();
	    					        writeBytes+= packetSize;
	    							writeResults.incAudioPackets();
	    							lastWasVideo =  false;
							    	writeStats[0] += packetSize;
							    	writeStats[1]++;
								}
				    		}
				    	}
					    break;
				    case 9: 
				    	if (stream.isReceiveVideo())
				    	{
				    		if (playCursor.isWaitForKeyFrame())
		                	{
	                			int frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
	                			if (frameType != 1)
	                				break;
		                		playCursor.setWaitForKeyFrame(false);
		                	}
		                	
		                	// The write control's filter decides; rejected frames are counted in
		                	// slots 6 and 7.
		                	isFilter = writeControl.testVideoFrame(chunkHeaderValues[3]);
		                	if (isFilter)
		                	{
			                	if (sampleDesc != playCursor.getVideoSampleDesc())
			                	{
    	    						byte[] videoCodecConfig = getVideoCodecConfig(sampleDesc);
			    	                if (!playCursor.compareAndSetVideoCodecConfig(videoCodecConfig))
			    	                {
			    	                	AMFPacket videoCfgPacket = createVideoConfigPacket(chunkHeaderValues[2], videoCodecConfig);
                					   	if (videoCfgPacket != null)
                					   	{
	    				                	videoCfgPacket.setAbsTimecode(tc);
	    				                	packets.add(videoCfgPacket);
	    				                	writePackets++;
                				    		packetSize = videoCfgPacket.getSize();
						        			writeBytes+= packetSize;
						        			writeResults.incVideoPackets();
							        		writeStats[2] += packetSize;
							        		writeStats[3]++;
                				    		playCursor.setVideoSampleDesc(sampleDesc);
                					    }
			                	    }
			                    }
								playCursor.setLastVideoTC(tc);
								playCursor.incVideoPacketCount();
								
	    						packet = getFramePacket(chunkHeaderValues, sample);
								if (packet != null)
								{
		    						packet.setAbsTimecode(tc);
									packets.add(packet);
									writePackets++;
									packetSize = packet.getSize();
	    					        writeBytes+= packetSize;
	    							writeResults.incVideoPackets();
					        		writeStats[2] += packetSize;
					        		writeStats[3]++;
	    							lastWasVideo =  true;
								}
		                	}
		                	else
		                	{
								writeStats[6] += chunkHeaderValues[1];
								writeStats[7]++;
		                	}
						}
					    break;
				    case 15: 
				    case 18: 
                		if (this.onMetadataSample >= 0 && sample == this.onMetadataSample)
                			break;
                    	
				    	playCursor.incDataPacketCount();
		            	
	            		packet = getFramePacket(chunkHeaderValues, sample);
						if (packet != null)
						{
		            		packet.setAbsTimecode(tc);
	    			        packets.add(packet);
	    			        writePackets++;
	    			        packetSize = packet.getSize();
	    			        writeBytes += packetSize;
	    			        writeResults.incDataPackets();
	    					lastWasVideo =  false;
		                	writeStats[4] += packetSize;
		                	writeStats[5]++;
						}
					    break;
				    default:
				    	break;
				}
					
				writeResults.setLastTC(tc);
				
				this.cursor.moveNextSample();
				
				// Unlike the byte writer, this stops after a sample whose packet was video and
				// counts added packets rather than samples.
				if (maxPlayTime == 0)
				{
					if (lastWasVideo || writePackets > 20)
						break;
				}
				else if (tc >= maxPlayTime)
					break;
			}
		}
		
		writeResults.setTotalSize(writeBytes);
		return writeBytes;
	}
	
	/**
	 * Builds a config packet laid out as in sendVideoTrakData: 0x10 ORed with the codec id, a zero
	 * byte, three zero composition bytes, then the config; a null config gives null.
	 */
	private final AMFPacket createVideoConfigPacket(int timecode, byte[] videoCfg)
	{
		AMFPacket videoCfgPacket = null;
		if (videoCfg != null)
		{
    		int vtrakLen = 5 + videoCfg.length;
    		videoCfgPacket = new AMFPacket(9,  0, vtrakLen);
    		final byte[] videoCfgData = videoCfgPacket.getData();
	    	int videoCfgDataOff = 0;
    		videoCfgData[videoCfgDataOff++] = (byte)(0x10 | videoCodec);
    		videoCfgData[videoCfgDataOff++] = 0;
    		videoCfgData[videoCfgDataOff++] = 0; // 3 byte composition time, which is zero here
    		videoCfgData[videoCfgDataOff++] = 0;
    		videoCfgData[videoCfgDataOff++] = 0;
    		videoCfgPacket.addDataEx(videoCfg, 0, videoCfgDataOff, videoCfg.length);
		}
		return videoCfgPacket;
	}
	
	/**
	 * Audio counterpart: 0xaf and 0 in front of the config; a null config gives null.
	 */
	private final AMFPacket createAudioConfigPacket(int timecode, byte[] audioCfg)
	{
		AMFPacket audioCfgPacket = null;
		if (audioCfg != null)
		{
	    	int audioCfgDataOff = 0;
    		audioCfgPacket = new AMFPacket(8,  0, audioCfg.length + 2);
    		final byte[] audioCfgData = audioCfgPacket.getData();
    		audioCfgData[audioCfgDataOff++] = (byte)0xaf;
    		audioCfgData[audioCfgDataOff++] = 0;
    		audioCfgPacket.addDataEx(audioCfg, 0, audioCfgDataOff, audioCfg.length);
		}
		return audioCfgPacket;
	}
	
	/**
	 * Builds one AMFPacket for a sample from its read-ahead packet: a media header of 5 bytes for
	 * video, audioExtraSize for audio and none for data, followed by the payload. Returns null
	 * when no read-ahead packet holds the sample or its size is 0; exceptions are logged and also
	 * give null.
	 */
	protected AMFPacket getFramePacket(int[] chunkHeaderValues, long sample)
	{
		AMFPacket packet = null;
		
		try
		{
			int packetByteArraySize = 0;
			
			int packetType = chunkHeaderValues[0];

			H264ReadAheadPacket p = getReadAheadPacket(packetType, sample);
			if (p != null)
				packetByteArraySize = (int)p.getSize(); 
			
			if (packetByteArraySize > 0)
			{
				int mediaHeaderSize = 5; // protocol id, sub proto id, 3 byte composition time offset
				if (packetType == 8)
					mediaHeaderSize = audioExtraSize;
				else if (packetType == 18 || packetType == 15)
					mediaHeaderSize = 0;
				
				packet = new AMFPacket(chunkHeaderValues[0],  0, packetByteArraySize + mediaHeaderSize);
				
				final byte[] packetData = packet.getData();
				
				// The first byte is read from the shared slot, which the calling loop fills for
				// the current sample before calling.
				packetData[0] = (byte)this.chunkHeaderValues[3];
				if (mediaHeaderSize > 1)
					packetData[1] = (byte)(1);
				if (mediaHeaderSize == 5)
				{
					// The composition time comes from the playback cursor, which still points at
					// this sample because the caller advances it only afterwards.
					int ts = cursor.getCTTSMillis();
					packetData[2] = (byte)((ts >> 16) & 0x000000FF);
					packetData[3] = (byte)((ts >> 8) & 0x000000FF);
					packetData[4] = (byte)(ts & 0x000000FF);
				}
				
				byte[] mediaData = null;
				int mediaDataOffset = 0;
				
				if (p != null)
				{
					mediaData = p.getBuffer();
					mediaDataOffset = p.boffset;
				}
				packet.addDataEx(mediaData, mediaDataOffset, mediaHeaderSize, packetByteArraySize);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.regionMatches(62 - 6, "") + getContextStr() + JSON.substring("", 45 * 17), e);
		}
		
		return packet;
	}
	
	public int getTrackIndexVideo()
	{
		return this.trackIndexVideo;
	}
	
	public void setTrackIndexVideo(int trackIndexVideo)
	{
		this.trackIndexVideo = trackIndexVideo;
	}
	
	public int getTrackIndexAudio()
	{
		return this.trackIndexAudio;
	}
	
	public void setTrackIndexAudio(int trackIndexAudio)
	{
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData()
	{
		return this.trackIndexData;
	}
	
	public void setTrackIndexData(int trackIndexData)
	{
		this.trackIndexData = trackIndexData;
	}
	
	/**
	 * Track counts per kind, 0 when no container is open.
	 */
	public int getTrackCountVideo()
	{
		int trackCount = 0;
		
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trackCount = moov.getVideoTrackCount();
		}
		
		return trackCount;
	}
	
	public int getTrackCountAudio()
	{
		int trackCount = 0;
		
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trackCount = moov.getAudioTrackCount();
		}
		
		return trackCount;
	}

	public int getTrackCountData()
	{
		int trackCount = 0;
		
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trackCount = moov.getDataTrackCount();
		}
		
		return trackCount;
	}
	
	/**
	 * Language of a track by its index within its kind, empty when no container is open.
	 */
	public String getTrackLanguageAudio(int trackIndex)
	{
		String trackLanguage = "";
		
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trackLanguage = moov.getAudioTrackLanguage(trackIndex);
		}
		
		return trackLanguage;
	}

	public String getTrackLanguageData(int trackIndex)
	{
		String trackLanguage = "";
		
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trackLanguage = moov.getDataTrackLanguage(trackIndex);
		}
		
		return trackLanguage;
	}
	
	/**
	 * Track ids come from the tkhd atom of the track found by kind and index, -1 when closed or
	 * missing; readMetadata compares the chosen data track's id with each trak's id to decide
	 * which text track to describe.
	 */
	public long getTrackDataTrackId(int trackIndex)
	{
		long trackId = -1;
		
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		
		return trackId;
	}

	public long getTrackAudioTrackId(int trackIndex)
	{
		long trackId = -1;
		
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		
		return trackId;
	}
	
	/**
	 * Track atom lookups by kind and index, null when closed or missing.
	 */
	public QTAtomtrak getTrackDataAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackIndex);
		}
		
		return trak;
	}
	
	public QTAtomtrak getTrackAudioAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackIndex);
		}
		
		return trak;
	}

	public QTAtomtrak getTrackVideoAtom(int trackIndex)
	{
		QTAtomtrak trak = null;
		
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
		}
		
		return trak;
	}
	
	public long getTrackVideoTrackId(int trackIndex)
	{
		long trackId = -1;
		
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				trackId = trak.getTkhdAtom().getTrackId();
		}
		
		return trackId;
	}
	
	/**
	 * Track width and height from the tkhd atom, -1 when closed or missing.
	 */
	public long getTrackVideoWidth(int trackIndex)
	{
		long width = -1;
		
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				width = trak.getTkhdAtom().getTrackWidth();
		}
		
		return width;
	}
	
	public long getTrackVideoHeight(int trackIndex)
	{
		long height = -1;
		
		if (container != null)
		{
			QTAtommoov moov = container.getMoovAtom();
			QTAtomtrak trak = moov.getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackIndex);
			if (trak != null)
				height = trak.getTkhdAtom().getTrackHeight();
		}
		
		return height;
	}
	
	public String getTrackDataCharSet()
	{
		return trackDataCharSet;
	}
	
	public void setTrackDataCharSet(String trackDataCharSet)
	{
		this.trackDataCharSet = trackDataCharSet;
	}

	/**
	 * Turns one data-track sample into a serialized AMF list when the track's sample table reports
	 * data track type 2: a fixed name, then an object with an empty string, the track index, the
	 * track language and, when the sample has text, the decoded text. Any other track yields null.
	 */
	@Override
	public byte[] dataDataToAMF(long sample, QTAtomtrak trak, byte[] buff, int off, int len)
	{
		byte[] binaryBuff = null;
		
		AMFDataList amfDataList = null;
		
		QTAtomstbl stbl = trak == null ? null : trak.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stbl != null && stbl.getDataTrackType() == 2)
		{
			amfDataList = new AMFDataList();
			AMFDataObj obj = new AMFDataObj();
			amfDataList.add(new AMFDataItem(Base64.regionMatches(7 * 55, "")));
			amfDataList.add(obj);
			String trackLanguage = trak.getLanguageStr();
			
			obj.put(Base64.regionMatches(45 - 35, ""), new AMFDataItem(""));
			obj.put(Base64.regionMatches(92 + 35, ""), new AMFDataItem(trak.getTrackIndex()));
			obj.put(Base64.regionMatches(12 - -1, ""), new AMFDataItem(trackLanguage));
			if (len >= 2)
			{
				int pos = 0;
				
				// 2 byte text length prefix
				int textLength = (int)BufferUtils.byteArrayToInt(buff, off+pos, 2);
				pos+= 2;
				// Text is read only when the 2-byte length is positive and fits in the bytes after
				// it, and then all bytes after the prefix are decoded; for len 7 with prefix 00
				// 05, 5 bytes are decoded.
				if (textLength > 0 && textLength <= len-pos)
				{
					String data1 = "";
					try
					{
						// A charset failure leaves the text empty instead of failing the sample.
						data1 = new String(buff, off+pos, len-pos, trackDataCharSet); 
					} 
					catch (Exception e) {}
					obj.put(Base64.regionMatches(108 / 35, ""), new AMFDataItem(data1));
				}
				
			}
		}
		
		if (amfDataList != null)
			binaryBuff = amfDataList.serialize(0);
		
		return binaryBuff;
	}

	public int getCursorType()
	{
		return cursorType;
	}

	public void setCursorType(int cursorType)
	{
		this.cursorType = cursorType;
	}

	/**
	 * PlayReady sample info for the audio or video track at the index, read through metaFileStream
	 * from offset 0; null when the track is absent, and an open container is required.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo sampleInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
    		QTAtomtrak audioTrack = moov.getAudioTrack(trackIndex);
    		if (audioTrack != null)
    			sampleInfo = audioTrack.getPlayReadySampleInfo(metaFileStream, 0L);
		}
		return sampleInfo;
	}
	
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int trackIndex)
	{
		PlayReadySampleInfo sampleInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
    		QTAtomtrak videoTrack = moov.getVideoTrack(trackIndex);
    		if (videoTrack != null)
    			sampleInfo = videoTrack.getPlayReadySampleInfo(metaFileStream, 0L);
		}
		return sampleInfo;
	}
	
	/**
	 * PlayReady information from the moov atom, or null when it has none.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo mediaInfo = null;
		if (container.getMoovAtom() != null)
		{
			mediaInfo = container.getMoovAtom().getPlayReadyInfo();
		}
		return mediaInfo;
	}
	
	/**
	 * Builds a caption request from query parameters: the language value, lowercased, is kept only
	 * if it parses into language ids, and a filename value is copied as given. Either part stays
	 * unset when absent or empty, and a language that fails to parse is ignored without logging.
	 */
	private final TimedTextRequest buildTimedTextRequest(Map<String, String> queryParams)
	{
		TimedTextRequest request = new TimedTextRequest();

		String languageParamName = captionLanguageQueryParameter;
		String languageParamValue = queryParams.get(languageParamName);
		if (StringUtils.isNotEmpty(languageParamValue))
		{
			languageParamValue = languageParamValue.toLowerCase();
			try
			{
				// ensures there are no invalid language names
				List<String> languageList = TimedTextRequest.parseTimedTextLanguageIDs(languageParamValue);

				request.setLanguageURLRequestName(languageParamName);
				request.setLanguageRequestStr(languageParamValue);
				request.setLanguageIDs(languageList);
			}
			catch (Exception e)
			{
				// ignore if illegal values
			}
		}

		String filenameParamName = captionFilenameQueryParameter;
		String filenameParamValue = queryParams.get(filenameParamName);
		if (StringUtils.isNotEmpty(filenameParamValue))
		{
			request.setFilenameQueryParam(filenameParamName);
			request.setFilename(filenameParamValue);
		}

		return request;
	}

	public MediaReaderEncInfo getEncInfo()
	{
		return encInfo;
	}
	

	/**
	 * Codec ids as last set by readMetadata, or the field defaults before the first open.
	 */
	public int getVideoCodec()
	{
		return videoCodec;
	}
	
	public int getAudioCodec()
	{
		return audioCodec;
	}
	

}

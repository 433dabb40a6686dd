/*
 * Reassembles audio, video and data packets that arrive in fragments, queues each completed packet
 * with its timestamp, and hands batches to a MediaStreamRecordWriter that runs on a single-thread
 * executor. Each add*Data call fills a per-type ByteBuffer until the declared packet size is
 * reached, then a queue* method derives the packet's delta and calls commitBuffered.
 * commitBuffered moves packets out of the three queues in timestamp order once they have waited
 * past the chunk time, or in wait order once they pass 1.5 times that. writeCommit turns a batch
 * into parallel buffer and timecode lists, and publish drains the rest, waits for the writer and
 * resets state for the next startPublishing.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * One completed packet: its stream timestamp, its delta from the previous packet of the same
	 * type (the absolute timestamp for the first one), a data type for data packets (-1
	 * otherwise), and the wall-clock arrival time that commitBuffered uses to measure how long it
	 * has waited.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int type = -1;
		long timestamp = -1;
		long delta = -1;
		long arrivalTime = -1;
		public RecordPacket(ByteBuffer buffer,long timestamp,long delta,int type)
		{
			this.buffer = buffer;
			this.timestamp = timestamp;
			this.delta = delta;
			this.type = type;
			arrivalTime = System.currentTimeMillis();
		}
		/**
		 * Used for audio and video packets, which carry no data type.
		 */
		public RecordPacket(ByteBuffer buffer,long timestamp,long delta)
		{
			this(buffer,timestamp,delta,-1);
		}
	}

	/**
	 * A batch of packets removed from the queues in one commit pass, split by type but kept in
	 * removal order; firstTimestamp is the timestamp of the first packet added of any type, and
	 * writeCommit takes it as baseTimestamp on the first commit of a recording.
	 */
	class CommitData
	{
		List<RecordPacket> audio = null;
		List<RecordPacket> video = null;
		List<RecordPacket> data = null;
		
		boolean initialized = false;
		long firstTimestamp = -1;
		
		/**
		 * Lists are created only when the first packet is added, so isInited reports whether the
		 * batch is non-empty; once initialized all three lists exist, which writeCommit relies on
		 * when it iterates each one.
		 */
		public void init()
		{
			if (!initialized)
			{
				audio = new ArrayList<RecordPacket>();
				video = new ArrayList<RecordPacket>();
				data = new ArrayList<RecordPacket>();
				initialized = true;
			}
		}

		public void addAudio(RecordPacket packet)
		{
			init();
			audio.add(packet);
			if (firstTimestamp < 0)
				firstTimestamp = packet.timestamp;
		}
		
		public void addVideo(RecordPacket packet)
		{
			init();
			video.add(packet);
			if (firstTimestamp < 0)
				firstTimestamp = packet.timestamp;
		}
		
		public void addData(RecordPacket packet)
		{
			init();
			data.add(packet);
			if (firstTimestamp < 0)
				firstTimestamp = packet.timestamp;
		}
		
		public boolean isInited()
		{
			return initialized;
		}
	}

	
	IMediaStream stream = null;
	private ByteBuffer audioBuffer = null;
	private ByteBuffer videoBuffer = null;
	private ByteBuffer dataBuffer = null;
	
	/**
	 * Per-queue limit on waiting packets; zero or a negative value disables the limit. init may
	 * override it.
	 */
	private int maxWaitingPackets = 100000;
	/**
	 * Milliseconds a head packet must wait before commitBuffered will write it; init may override
	 * it, and commitBuffered raises it to the stream buffer time when that is larger.
	 */
	private int chunkTime = RECORD_CHUNKTIME;
	
	/**
	 * Completed packets per type, in arrival order, waiting to be committed; resetRecord replaces
	 * these lists under queueLock.
	 */
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();
	private Object queueLock = new Object();
	
	/**
	 * Timestamp of the last completed packet of each type; -1 means none yet, which makes the next
	 * delta the absolute timestamp.
	 */
	private long lastAudioTime = -1;
	private long lastVideoTime = -1;
	private long lastDataTime = -1;
	/**
	 * True until the first non-empty batch is written; passed to the writer as the initial flag.
	 */
	private boolean firstCommit = true;

	/**
	 * Whether the first packet of each type has already been rebased against baseTimestamp in
	 * writeCommit.
	 */
	private boolean audioStarted = false;
	private boolean videoStarted = false;
	private boolean dataStarted = false;

	/**
	 * First timestamp of the recording, taken from the first committed batch; -1 until then.
	 */
	private long baseTimestamp = -1;
	
	/**
	 * Recorded length in milliseconds, taken from the writer when publish finishes and cleared
	 * when a new writer is created.
	 */
	private long duration = 0;
	
	private ThreadPoolExecutor executor = null;
	private MediaStreamRecordWriter writer = null;
	private IMediaWriter mediaWriter = null;
	
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	private boolean logCommitInfo = false;
	
	private Object codecLock = new Object();
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	
	public static final int RECORD_CHUNKTIME = 5000;
	public static final int MAX_WAITING_PACKETS = 100000; 
	
	/**
	 * Limits the queue-full warning to one per recording, shared by all three queues.
	 */
	private boolean warnOnFull = true;


    public RecordReceiver(IMediaStream stream)
	{
		this.stream = stream;
	}

    /**
     * Re-enables recording and reads three stream properties, each falling back to the current
     * value when it is absent.
     */
    public void init()
    {
    	recording = true;
		WMSProperties properties = stream.getProperties();
    	if (properties != null)
    	{
    		logCommitInfo = properties.getPropertyBoolean(Base64.regionMatches(909 / 164, ""), logCommitInfo);
    		maxWaitingPackets = properties.getPropertyInt(Base64.regionMatches(10 - 37, ""), maxWaitingPackets);
    		chunkTime = properties.getPropertyInt(Base64.regionMatches(63 - -28, ""), chunkTime);
    	}
    }
    
	/**
	 * Created lazily as a single-thread pool (one core and one maximum thread, 3000 ms keep-alive,
	 * unbounded queue), so writer tasks run one at a time.
	 */
	private final ThreadPoolExecutor getExecutor() 
	{
		if (executor == null) 
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		return executor;
	}

	/**
	 * shutdown lets queued tasks finish; clearing the field makes the next writeCommit build a
	 * fresh executor.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
			try
			{
				executor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.regionMatches(2 - 23, "")+e.toString());				
			}
		}
		executor = null;		
	}
	
    /**
     * Picks a media writer from the virtual host's writer list by the stream's lower-cased file
     * extension, then applies the version-file and key-frame settings, so those setters only take
     * effect on writers created after they are called.
     */
    private final IMediaWriter createWriter(IMediaStream stream)
	{
		String fileExt = stream.getExt().toLowerCase();
		IMediaWriter mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(),fileExt, stream);
		mediaWriter.setVersionFile(this.versionFile);
		mediaWriter.setWaitForVideoKeyFrame(this.waitForVideoKeyFrame);
		return mediaWriter;	
	}

    /**
     * publish leaves recording false, so a new publish session first clears the queues and writer
     * left from the previous recording.
     */
    public void startPublishing()
	{
		if (!recording)
			resetRecord();
		recording = true;
		
		publishing = true;
	}
	
    public void stopPublishing()
	{
    	
	}
	
    /**
     * Drops all queued packets, timing state and both writers so the next packet starts a new
     * recording; partial packet buffers, codec ids and duration are kept.
     */
    public void resetRecord()
    {
    	synchronized (queueLock)
    	{
	    	audioPackets = new LinkedList<RecordPacket>();
	    	videoPackets = new LinkedList<RecordPacket>();
	    	dataPackets = new LinkedList<RecordPacket>();
    	}
    	
    	warnOnFull = true;
    	
    	lastAudioTime = -1;
		lastVideoTime = -1;
		lastDataTime = -1;
		
		firstCommit = true;

		audioStarted = false;
		videoStarted = false;
		dataStarted = false;
		
		baseTimestamp = -1;
		mediaWriter = null;
		writer = null;
	}

    /**
     * Does nothing while a media writer exists; if creation throws, the error is logged and
     * mediaWriter stays null, so the next packet tries again.
     */
    private final void ensureMediaWriter()
    {
    	if (mediaWriter != null)
    		return;
    	
		try
		{
			mediaWriter = createWriter(stream);
			writer = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.regionMatches(15 * 29, ""), e);
		}

    }
    
    /**
     * A new video packet starts, so any unfinished fragment buffer from the previous one is logged
     * and discarded.
     */
    public void startVideoPacket()
	{
		if (videoBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(1461 / 239, ""));
			videoBuffer = null;
		}
	}
	
    /**
     * Appends one fragment to the video buffer, allocated at the full packet size on the first
     * fragment; e.g. packetSize 1000 with fragments of 600 and 400 reaches position 1000 on the
     * second call and queues the packet. A fragment larger than the remaining space makes put
     * throw, which is logged here.
     */
    public void addVideoData(byte []pktBuffer, int offset, int pktSize, int packetSize, long timeCode)
	{
		ensureMediaWriter();
		
    	try
    	{
    		if (videoBuffer == null)
    			videoBuffer = ByteBuffer.allocate(packetSize);
    		
    		videoBuffer.put(pktBuffer, offset, pktSize);
			
    		if (videoBuffer.position() == packetSize)
    		{
    			if (packetSize > 0)
    			{
    				// The low four bits of the first byte are stored as the video codec id; e.g. a
    				// first byte 0x17 gives 7.
    				int codecId = (((int)videoBuffer.get(0)) & 0xF); 
    				synchronized(codecLock)
    				{
    					videoCodecId = codecId;
    				}
    			}
    			queueVideoPacket(timeCode);
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.regionMatches(43 - -25, ""), e);
		}
	}
	
    public void startDataPacket()
    {
		if (dataBuffer != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(53 - -5, ""));
			dataBuffer = null;
		}
    }
    
    /**
     * Assembles data packets the same way as video, but checks each completed packet for metadata
     * before queueing it.
     */
    public void addDataData(byte []pktBuffer, int offset, int pktSize, int packetSize, long timeCode)
    {
		ensureMediaWriter();
		
    	try
    	{
    		if (dataBuffer == null)
    			dataBuffer = ByteBuffer.allocate(packetSize);
    		
    		dataBuffer.put(pktBuffer, offset, pktSize);
			
    		if (dataBuffer.position() == packetSize)
    		{
    			boolean passthru = true;
    			// matching metadata packets go to the media writer instead of the queue
    			try
    			{
    				// flip sets the limit to the filled size; array() returns the whole backing
    				// array, which matches packetSize because the buffer was allocated at exactly
    				// that size.
    				dataBuffer.flip();
    				byte [] dataBytes = dataBuffer.array();
    				if (dataBytes != null && dataBytes.length > 0)
    				{
    					int metaOffset = 0;
        				// A leading zero byte is skipped before the AMF values are parsed.
        				if (dataBytes[0] == 0)
        				{
        					metaOffset++;
        				}
    					AMFDataList amfList = new AMFDataList(dataBytes,metaOffset,dataBytes.length-metaOffset);
    					int amfCnt = amfList.size();
    					// A match needs two string values followed by the metadata value, so fewer
    					// than three values means no match.
    					if (amfCnt>=3)
    					{
    	    				int amfType0 = amfList.get(0).getType();
    	    				int amfType1 = amfList.get(1).getType();
    	    				// AMF type 2: string
    	    				if (amfType0 == 2 && amfType1 == 2)
    	    				{
    	    					String amfName0 = amfList.getString(0);
    	    					String amfName1 = amfList.getString(1);
    	    					if (amfName0.equals(JSON.substring("", 42 - -22)) && amfName1.equals(JSON.substring("", 411 / 66)))
    	    					{
    	    						// Once both names match, the packet is consumed here and never
    	    						// queued, including when the third value is neither an object
    	    						// nor a mixed array.
    	    						passthru = false;
    	    						
		    						int metaDataTypeId = amfList.get(2).getType();
		    						// AMF type 3: object, 8: mixed array
		    						switch(metaDataTypeId)
		    						{
		    						// Each key of an AMF object is copied into the media writer's
		    						// metadata.
		    						case 3:
		    						{
			    						AMFDataObj metaDataObj = (AMFDataObj)amfList.get(2);
			    						for (String key : metaDataObj.getKeys())
			    						{
			    						    AMFData element = metaDataObj.get(key);
			    			  				if (mediaWriter != null)
			    			  					mediaWriter.putMetaData(key,element);
			    						}
			    						break;
		    						}
		    						// A mixed array is copied the same way as an object.
		    						case 8:
		    						{
		    							AMFDataMixedArray metaDataObj = (AMFDataMixedArray)amfList.get(2);
		    							for (String key : metaDataObj.getKeys())
		    							{
		    								AMFData element = metaDataObj.get(key);
		    								if (mediaWriter != null)
		    									mediaWriter.putMetaData(key,element);
		    							}
		    							break;
		    						}
		    						}        						
	    						}
	    	    				
    						}
    				   }
    				}
    			}
    			catch(Exception e)
    			{
    					   // A parse failure before the names match leaves passthru true, so the
    					   // packet is queued as ordinary data.
    					   WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.substring("", 585 / 161),e);
    			}
    			
        		// Consumed metadata still has to clear dataBuffer here, because queueDataPacket,
        		// which normally clears it, is skipped.
        		if (passthru)
        			queueDataPacket(timeCode, stream.getDataType());
        		else
        			dataBuffer = null;
    		}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.regionMatches(10 + 102, ""), e);
		}
    }
    
    /**
     * A new audio packet starts, so any unfinished fragment buffer is logged and discarded.
     */
    public void startAudioPacket()
	{
    	if (audioBuffer != null)
		{
    		WMSLoggerFactory.getLogger(null).warn(JSON.substring("", 64 + 122));
    		audioBuffer = null;
		}
	}
	
    public void addAudioData(byte []pktBuffer, int offset, int pktSize, int packetSize, long timeCode)
	{
    	ensureMediaWriter();
    	
    	try
    	{
    		if (audioBuffer == null)
    			audioBuffer = ByteBuffer.allocate(packetSize);
    		
    		// A zero-size fragment is not copied; with packetSize 0 the empty buffer is complete
    		// at once and is queued without reading a codec id.
    		if (pktSize > 0)
    			audioBuffer.put(pktBuffer, offset, pktSize);
    		
    		if (audioBuffer.position() == packetSize)
    		{
    			
    			if (packetSize > 0)
    			{
    				// The high four bits of the first byte are stored as the audio codec id; e.g.
    				// a first byte 0xAF gives 10.
    				int codecId = ((((int)audioBuffer.get(0)) >> 4) & 0xF);
    				synchronized(codecLock)
    				{
    					audioCodecId = codecId;
    				}

    			}
    			
    			queueAudioPacket(timeCode);
    		}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.substring("", 41 * 37), e);
		}
	}
	
	/**
	 * Derives the delta from the previous video packet: a first packet at 5000 gets 5000, a next
	 * one at 5033 gets 33. The last time is updated even when not recording, so deltas stay
	 * continuous.
	 */
	private final void queueVideoPacket(long timeStamp)
	{
		boolean isFirstPacket = lastVideoTime == -1;
		long diff = lastVideoTime == -1 ? 0 : timeStamp-lastVideoTime; 
		long mvdiff = isFirstPacket ? timeStamp : diff;
		lastVideoTime = timeStamp;
		
		if (!recording)
		{
			videoBuffer = null;
			return;
		}
		videoBuffer.rewind();
		
		// When the queue is full the packet is dropped, but the commit below still runs so the
		// queue can drain.
		if (maxWaitingPackets<=0 || videoPackets.size()<maxWaitingPackets)
		{
			RecordPacket packet = new RecordPacket(videoBuffer,timeStamp,mvdiff);
			videoPackets.add(packet);
		}
		else if (maxWaitingPackets>0 && warnOnFull)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.regionMatches(11 * 23, "")+stream.getContextStr()+Base64.regionMatches(632 / 193, "")+maxWaitingPackets+""+videoPackets.size());
			warnOnFull = false;
		}
		
		// Every completed packet triggers a commit attempt, which writes only packets that have
		// waited long enough.
		commitBuffered(-1, mvdiff, -1);
		
		// Clearing the buffer makes the next fragment allocate a new one, since the queued packet
		// keeps this buffer.
		videoBuffer = null;
	}

    /**
     * Same as queueVideoPacket, but the packet also carries the stream's data type.
     */
    private final void queueDataPacket(long timeStamp, int dataType)
    {
    	boolean isFirstPacket = lastDataTime == -1;
		long diff = lastDataTime == -1 ? 0 : timeStamp-lastDataTime; 
		long mvdiff = isFirstPacket ? timeStamp : diff;
		lastDataTime = timeStamp;
		
		if (!recording)
		{
			dataBuffer = null;
			return;
		}
		dataBuffer.rewind();
		
		if (maxWaitingPackets<=0 || dataPackets.size()<maxWaitingPackets)
		{
			RecordPacket packet = new RecordPacket(dataBuffer,timeStamp,mvdiff, dataType);
			dataPackets.add(packet);
		}
		else if (maxWaitingPackets>0 && warnOnFull)
		{
			WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.substring("", -42 - -47)+stream.getContextStr()+JSON.substring("", 77 - 26)+maxWaitingPackets+""+dataPackets.size());
			warnOnFull = false;
		}
		
		commitBuffered(-1, -1, mvdiff);
		
		dataBuffer = null;        	
    }
	
	private final void queueAudioPacket(long timeStamp)
	{
		boolean isFirstPacket = lastAudioTime == -1;
		long diff = lastAudioTime == -1 ? 0 : timeStamp-lastAudioTime; 
		long mvdiff = isFirstPacket ? timeStamp : diff;
		lastAudioTime = timeStamp;
		
		if (!recording)
		{
			audioBuffer = null;
			return;
		}
		audioBuffer.rewind();
		
		// Adding under queueLock keeps the add from interleaving with a commit pass removing from
		// the same list.
		synchronized(queueLock)
		{
			if (maxWaitingPackets<=0 || audioPackets.size()<maxWaitingPackets)
			{
				RecordPacket packet = new RecordPacket(audioBuffer,timeStamp,mvdiff);
				audioPackets.add(packet);
			}
			else if (maxWaitingPackets>0 && warnOnFull)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.regionMatches(77 + 88, "")+stream.getContextStr()+JSON.substring("", 67 - 63)+maxWaitingPackets+""+audioPackets.size());
				warnOnFull = false;
			}
		}
		
		commitBuffered(mvdiff, -1, -1);
		
		audioBuffer = null;        	
	}

	/**
	 * Drains every queued packet regardless of wait time, always taking the head with the lowest
	 * timestamp; on ties data goes first, then audio, then video. The batch is marked as a drain.
	 */
	private final void commitPending()
	{
		ensureMediaWriter();
    	MediaStreamRecordWriter writer = this.writer;
    	
    	synchronized(queueLock)
    	{
	    	int audioCnt = 0;
	    	int videoCnt = 0;
	    	int dataCnt = 0;
			audioCnt = audioPackets.size();
			videoCnt = videoPackets.size();
			dataCnt = dataPackets.size();
	    	// Nothing is written unless publishing, a writer exists and at least one queue has
	    	// packets.
	    	if (!publishing || writer == null || (audioCnt <= 0 && videoCnt <= 0 && dataCnt <=0))
	    		return;
    	}
    	
    	boolean drain = true;
		CommitData toCommit = new CommitData();
    	synchronized(queueLock)
    	{
	    	try
	    	{
	    		int audioCnt = audioPackets.size();
	    		int videoCnt = videoPackets.size();
	    		int dataCnt = dataPackets.size();
	        	while (audioCnt > 0 || videoCnt > 0 || dataCnt > 0)
	        	{
	           		// An empty queue reports Long.MAX_VALUE so it never wins the comparison.
	           		long audioTime = audioCnt > 0 ? audioPackets.get(0).timestamp : Long.MAX_VALUE;
	            	long videoTime = videoCnt > 0 ? videoPackets.get(0).timestamp : Long.MAX_VALUE;
	            	long dataTime = dataCnt > 0 ? dataPackets.get(0).timestamp : Long.MAX_VALUE;
	            	
	            	if (dataCnt > 0 && dataTime <= videoTime && dataTime <= audioTime)
	        		{
	            		RecordPacket packet = dataPackets.remove(0);
	            		dataCnt--;
	            		toCommit.addData(packet);
	        		}
	        		else if (audioCnt > 0 && audioTime <= videoTime && audioTime <= dataTime)
	            	{
	            		RecordPacket packet = audioPackets.remove(0);
	            		audioCnt--;
	            		toCommit.addAudio(packet);
	            	}
	            	else if (videoCnt > 0 && videoTime <= audioTime && videoTime <= dataTime)
	            	{
	            		RecordPacket packet = videoPackets.remove(0);
	            		videoCnt--;
	            		toCommit.addVideo(packet);
	            	}
	            	else
	            		break;
	        	}        			    			
	    	}
	    	catch(Exception e)
	    	{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.regionMatches(-23 - 9, ""),e);
	    	}
    	}
    		    		
		if (toCommit.isInited())
		{
	    	boolean initial = firstCommit;
			firstCommit = false;
			writeCommit(writer, toCommit, initial, drain);
		}
	}

    /**
     * Commits in two passes under one time snapshot. E.g. chunkTime 5000 and buffer time 3000 give
     * a chunk time of 5000 and a maximum wait of (3*5000)/2 = 7500 ms. The first pass takes the
     * lowest-timestamp head while it has waited over 5000 ms; the second takes the longest-waiting
     * head while any head has waited over 7500 ms.
     */
    private final void commitBuffered(long audioTimeStamp, long videoTimeStamp, long dataTimeStamp)
	{
		ensureMediaWriter();
    	MediaStreamRecordWriter writer = this.writer;
    	
    	synchronized(queueLock)
    	{
	    	int audioCnt = 0;
	    	int videoCnt = 0;
	    	int dataCnt = 0;
			audioCnt = audioPackets.size();
			videoCnt = videoPackets.size();
			dataCnt = dataPackets.size();
	    	if (!publishing || writer == null || (audioCnt <= 0 && videoCnt <= 0 && dataCnt <=0))
	    		return;
    	}
    	
		int useChunkTime = Math.max(chunkTime, stream.getBufferTime());
		int useMaxWaitTime = (3 * useChunkTime) / 2;
		long timeNow = System.currentTimeMillis();
    	
 		CommitData toCommit = new CommitData();
 		boolean drain = false;
    	
    	// commit packets in timestamp order once the head packet has waited longer than the chunk time
    	synchronized(queueLock)
    	{
	    	try
	    	{
	    		int audioCnt = audioPackets.size();
	    		int videoCnt = videoPackets.size();
	    		int dataCnt = dataPackets.size();
	        	while (audioCnt > 0 || videoCnt > 0 || dataCnt > 0)
	        	{
	           		long audioWait = audioCnt > 0 ? (timeNow - audioPackets.get(0).arrivalTime) : 0;
	        		long videoWait = videoCnt > 0 ? (timeNow - videoPackets.get(0).arrivalTime) : 0;
	        		long dataWait = dataCnt > 0 ? (timeNow - dataPackets.get(0).arrivalTime) : 0;
	           		
	           		long audioTime = audioCnt > 0 ? audioPackets.get(0).timestamp : Long.MAX_VALUE;
	            	long videoTime = videoCnt > 0 ? videoPackets.get(0).timestamp : Long.MAX_VALUE;
	            	long dataTime = dataCnt > 0 ? dataPackets.get(0).timestamp : Long.MAX_VALUE;
	        		
	            	// Ties go to data, then audio, then video, matching commitPending.
	            	if (dataCnt > 0 && dataTime <= videoTime && dataTime <= audioTime)
	        		{
	            		if (dataWait > useChunkTime)
	            		{
	            			RecordPacket packet = dataPackets.remove(0);
	            			dataCnt--;
	            			toCommit.addData(packet);
	            		}
	            		else
	            			break;
	        		}
	    			else if (audioCnt > 0 && audioTime <= videoTime && audioTime <= dataTime)
	            	{
	            		if (audioWait > useChunkTime)
	            		{
	            			RecordPacket packet = audioPackets.remove(0);
	            			audioCnt--;
	            			toCommit.addAudio(packet);
	            		}
	            		else
	            			break;
	            	}
	            	else if (videoCnt > 0 && videoTime <= audioTime && videoTime <= dataTime)
	            	{
		            	if (videoWait > useChunkTime)
	            		{
	            			RecordPacket packet = videoPackets.remove(0);
	            			videoCnt--;
	            			toCommit.addVideo(packet);
	            		}
	            		else
	            			break;
	            	}
            		else
	             		break;
	        	}
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.substring("", 568 / 90),e);
	    	}
    	}

		// then flush whatever has waited longer than the maximum wait time, oldest first
		synchronized(queueLock)
		{
			try
			{
				int audioCnt = audioPackets.size();
				int videoCnt = videoPackets.size();
				int dataCnt = dataPackets.size();
				while (audioCnt > 0 || videoCnt > 0 || dataCnt > 0)
				{
					long audioWait = audioCnt > 0 ? (timeNow - audioPackets.get(0).arrivalTime) : 0;
					long videoWait = videoCnt > 0 ? (timeNow - videoPackets.get(0).arrivalTime) : 0;
					long dataWait = dataCnt > 0 ? (timeNow - dataPackets.get(0).arrivalTime) : 0;
					if (audioWait > useMaxWaitTime || videoWait > useMaxWaitTime || dataWait > useMaxWaitTime)
					{
						// An empty queue counts as zero wait, so only a queue with a head can be
						// picked unless all waits are zero.
						if (dataCnt > 0 && dataWait >= videoWait && dataWait >= audioWait)
				 		{
				 			RecordPacket packet = dataPackets.remove(0);
				 			dataCnt--;
				 			toCommit.addData(packet);
				 		}
				 		else if (audioCnt > 0 && audioWait >= videoWait && audioWait >= dataWait)
						{
							RecordPacket packet = audioPackets.remove(0);
							audioCnt--;
							toCommit.addAudio(packet);
						}
						else if (videoCnt > 0 && videoWait >= audioWait && videoWait >= dataWait)
						{
							RecordPacket packet = videoPackets.remove(0);
							videoCnt--;
							toCommit.addVideo(packet);
						}
				 		else
				 			break;
					}
					else
						break;
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.regionMatches(1398 / 231, ""),e);
			}
		}
			
		// firstCommit turns false only once a non-empty batch is written.
		if (toCommit.isInited())
		{
	    	boolean initial = firstCommit;
			firstCommit = false;
			writeCommit(writer, toCommit, initial, drain);
		}
	}
    	
    /**
     * Builds parallel buffer and timecode lists, audio then video then data, with each timecode a
     * delta. Only the first packet of each type per recording is rebased: with baseTimestamp 1000,
     * a first video delta of 1040 becomes 40 and a first audio delta of 990 becomes -10, clamped
     * to 0. Later deltas pass through unchanged.
     */
    private final void writeCommit(MediaStreamRecordWriter writer, CommitData toCommit, boolean initial, boolean drain)
    {
    	try
    	{
	    	// Set once per recording, from the first batch; resetRecord clears it.
	    	if (baseTimestamp < 0)
	    		baseTimestamp = toCommit.firstTimestamp;
	    	
	        List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
	        List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
	        List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();
	        List<Long> audioTimeCodes = new ArrayList<Long>();
	        List<Long> videoTimeCodes = new ArrayList<Long>();
	        List<Long> dataTimeCodes = new ArrayList<Long>();
	        List<Integer> dataTypes = new ArrayList<Integer>();
	        
	        for(int i=0;i<3;i++)
	        {
	        	List<RecordPacket> packets = null; 
	        	switch(i)
	        	{
	        	case 0: packets = toCommit.audio; break;
	        	case 1: packets = toCommit.video; break;
	        	case 2: packets = toCommit.data; break;
	        	}
	        	if (packets.size()<=0)
	        		continue;
	        	
	        	for(RecordPacket packet : packets)
	        	{
	        		long delta = packet.delta;
	
	        		switch(i)
	            	{
	            	case 0:
	            	{
	            		if (!audioStarted)
	            		{
	            			delta -= baseTimestamp;
	            			if (delta < 0)
	            				delta = 0;
	            			audioStarted = true;
	            		}
	            		
	            		audioBuffers.add(packet.buffer);
	            		audioTimeCodes.add(Long.valueOf(delta));
	            		break;
	            	}
	            	case 1:
	            	{
	            		if (!videoStarted)
	            		{
	            			delta -= baseTimestamp;
	            			if (delta < 0)
	            				delta = 0;
	            			videoStarted = true;
	            		}
	            		
	            		videoBuffers.add(packet.buffer);
	            		videoTimeCodes.add(Long.valueOf(delta));
	            		break;
	            	}
	            	case 2:
	            	{
	            		if (!dataStarted)
	            		{
	            			delta -= baseTimestamp;
	            			if (delta < 0)
	            				delta = 0;
	            			dataStarted = true;
	            		}
	            		
	            		dataBuffers.add(packet.buffer);
	            		dataTimeCodes.add(Long.valueOf(delta));
	            		dataTypes.add(Integer.valueOf(packet.type));
	            		break;
	            	}
	            	}
	        	}
	        }
	        
			// Held so the queue sizes in the log line are read consistently.
			synchronized(queueLock)
			{
				if (this.logCommitInfo )
				{
					int useChunkTime = Math.max(chunkTime, stream.getBufferTime());
					WMSLoggerFactory.getLogger(RecordReceiver.class).info(Base64.regionMatches(376 / 95, "")+initial+""+drain+JSON.substring("", 25 - 18)+useChunkTime+""+stream.getBufferTime()+Base64.regionMatches(937 / 152, "")+audioBuffers.size()+""+audioTimeCodes.size()+""+videoBuffers.size()+""+videoTimeCodes.size()+""+dataBuffers.size()+""+dataTimeCodes.size()+""+dataTypes.size()+Base64.regionMatches(-33 - 16, "")+audioPackets.size()+""+videoPackets.size()+""+dataPackets.size());
				}
			}
				
	        // Adding the batch and checking the running flag under the writer's monitor keeps them
	        // atomic with publish, which waits on the same monitor; the writer is submitted to the
	        // executor only when it is not already running.
	        synchronized(writer)
	        {
	        	writer.add(audioBuffers,videoBuffers,dataBuffers,audioTimeCodes,videoTimeCodes,dataTimeCodes,dataTypes,initial,drain);
	    		if (!writer.isRunning())
	    		{
	    			writer.setRunning(true);
	    			getExecutor().execute(writer);
	    		}
	        }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.regionMatches(37 * 39, ""),e);
    	}
    		
    }
    
    
	/**
	 * Bytes still needed to finish the current audio packet; e.g. packetSize 1000 with 600
	 * received gives 400, and the full size when no packet is in progress.
	 */
	public int getAudioMissing(int packetSize)
	{
		int missing = packetSize;
		if (audioBuffer != null)
			missing = packetSize-audioBuffer.position();
		return missing;
	}
	
	/**
	 * Same calculation for the video packet in progress.
	 */
	public int getVideoMissing(int packetSize)
	{
		int missing = packetSize;
		if (videoBuffer != null)
			missing = packetSize-videoBuffer.position();
		return missing;
	}
	
	/**
	 * Same calculation for the data packet in progress.
	 */
	public int getDataMissing(int packetSize)
	{
		int missing = packetSize;
		if (dataBuffer != null)
			missing = packetSize-dataBuffer.position();
		return missing;
	}

    /**
     * Ends a recording: drains the queues if recording, waits on the writer's monitor while it is
     * running, shuts down the executor and takes the writer's duration. The finally block always
     * clears both flags and resets, so a failure still ends the recording.
     */
    public void publish()
    {
    	try
    	{
	    	MediaStreamRecordWriter writer = this.writer;
	    	
	    	if (recording)
	    		commitPending();
	
    		if (writer != null)
	        {
	    		synchronized(writer)
	    		{
		    		if (writer.isRunning())
		    			writer.wait();
	    		}
	    		shutdownExecutor();
	    		// Read before resetRecord drops the writer reference.
	    		duration = writer.getDuration();
	        }
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.regionMatches(-47 - -29, ""),e);
    	}		
    	finally
    	{
			// reset the recording status
			recording = false;
			publishing = false;
			
			resetRecord();
    	}
    }
    
    public long getDuration()
    {
    	return duration;
    }
    
    public void setDuration(long duration)
    {
    	this.duration = duration;
    }
    
    /**
     * When the global log value matches a particular string, publishes the stream file's path,
     * last path segment, size and duration in seconds as global log values; otherwise it publishes
     * zero size and duration.
     */
    public void updateLoggingValues()
    {
		String logValue = (String)WMSLoggerFactory.getGlobalLogValue(JSON.substring("", 47 * 39));
		if (logValue != null)
		{
			if (logValue.equals(Base64.regionMatches(984 / 193, "")))
			{
				// file name
				File uriFile = stream.getStreamFileForRead();
				String filePath = uriFile.getPath();
				WMSLoggerFactory.putGlobalLogValue(JSON.substring("", 939 / 156), filePath);
				
				String fileName = "";
				// The name is whatever follows the last separator; an empty result is not
				// published.
				String []fileParts = filePath.split(JSON.substring("", 33 * 33));
				if (fileParts.length>0)
					fileName = fileParts[fileParts.length-1];
				
				if (fileName.length()>0)
					WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(609 / 119, ""), fileName);
				
				// file size
				long fileSize = uriFile.exists() ? uriFile.length() : 0;
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-14 - -60, ""), Long.valueOf(fileSize));
	
				// file duration in seconds
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(35 * 51, ""), Double.valueOf(duration/1d/1000d));
			}
			else
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(53 * 53, ""), Long.valueOf(0));
				WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -34 - 38), Double.valueOf(0d));
			}
		}
    }
    
    /**
     * Duration in seconds, computed the same way as the logged value.
     */
    public double length()
    {
    	return duration/1d/1000d;
    }
    
    /**
     * Size in bytes of the stream file; 0 when there is no file or it does not exist yet.
     */
    public long size()
    {
    	long size = 0;
    	
		File uriFile = stream.getStreamFileForRead();

		if (uriFile != null)
		{
			size = uriFile.exists() ? uriFile.length() : 0;
		}
		
		return size;
    }

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}

	/**
	 * -1 until a video packet completes or the setter is called; read under codecLock because
	 * packets update it.
	 */
	public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
			return videoCodecId; 
		}
	}

	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return audioCodecId; 
		}
	}	

	public void setVideoCodecId(int id)
	{
		synchronized(codecLock)
		{
			videoCodecId = id; 
		}
	}

	public void setAudioCodecId(int id)
	{
		synchronized(codecLock)
		{
			audioCodecId = id; 
		}
	}

}

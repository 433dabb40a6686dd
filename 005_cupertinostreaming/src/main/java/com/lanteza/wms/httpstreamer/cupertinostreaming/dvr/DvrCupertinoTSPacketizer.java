package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerLive;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.List;

public class DvrCupertinoTSPacketizer {
	
	// constants
	//
	private static final Class<DvrCupertinoTSPacketizer> loggerClass = DvrCupertinoTSPacketizer.class;
	
	private static final Object errorLabel	= JSON.substring("", 63 - -40);
	
	// per chunk members
	//
	private CupertinoPacketizerLive packetizer = new CupertinoPacketizerLive();
	
	private CupertinoTSHolder pendingHolder = null;
	
	// objects supplied by the caller
	//
	private ICupertinoEncryptor encryptor;
	private LiveStreamPacketizerCupertinoChunk	chunk;
	private DvrPlayerAdapterContextCupertino	playerContext;
	
	private int packetType;
	private int streamId;
	private MediaCodecInfoVideo videoInfo;
	private int audioFormat;
	private MediaCodecInfoAudio audioInfo;
	
	private static int errorCount = 0;
	
	
	//
	// Call once per chunk
	//
	
	/**
	 * Called at the beginning of a chunk
	 * 
	 * @param chunk	- caller owned object. The destination for the TS packets to be written to.
	 * @param playerContext - caller owned object. Settings.
	 * @param packetType - packet type of the chunk header
	 * @param streamId - Packetizer streamId, passed to the TS header.
	 * @param videoInfo - Video metadata
	 * @param audioFormat - audio format
	 * @param audioInfo - Audio metadata
	 * @param timezone - In milliseconds, Its the time code for the start of the chunk as specified in the ID3 Header packet.
	 */
	public void init(LiveStreamPacketizerCupertinoChunk chunk,DvrPlayerAdapterContextCupertino playerContext, int packetType, int streamId, MediaCodecInfoVideo videoInfo, int audioFormat, MediaCodecInfoAudio audioInfo, long timezone)
	{
		this.chunk = chunk;
		this.playerContext = playerContext;
		this.packetType = packetType;
		this.streamId = streamId;
		this.videoInfo = videoInfo;
		this.audioFormat = audioFormat;
		this.audioInfo = audioInfo;
		
		byte[] block = createChunkHeader(this.playerContext,packetType,streamId,videoInfo,audioFormat,audioInfo,timezone);
		if (block != null)
			replaceHolder(new CupertinoTSHolder(18, -1, block, 0,block.length,timezone,timezone*90L), false);
	}
	
	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
		if (encryptor.isSampleEncryptor())
			packetizer.setEncryptor(encryptor);
		else
			packetizer.setEncryptor(null);
	}
	
	/**
	 * Call repeatedly during the life of a chunk to append media packets or media metadata to the destination chunk object specified in init()
	 * 
	 * @param packetHolder	- From packetizerBuffer
	 * @param audioFormat	- audio format
	 */
	public void addToChunk(CupertinoPacketHolder packetHolder, int audioFormat)
	{
		if (packetHolder == null || packetizer == null)
			return;
		
		CupertinoTSHolder cpktHolder = null;
		
		// media packet
		//
		if (packetHolder.getType() == 8)
		{
			byte[] block = null;
			if (audioFormat == 2)
				block = packetizer.audioPacketsToMP3(packetHolder.getHolders());
			else if (audioFormat == 3)
				block = packetizer.audioPacketsToAAC(packetHolder.getHolders());
			else if (audioFormat == 4)
				block = packetizer.audioPacketsToAC3(packetHolder.getHolders());
			else
			{
				List inPackets = packetHolder.getHolders();					
				block = packetizer.audioPacketsToTS(inPackets);
			}

			if (block != null)
			{
				cpktHolder = new CupertinoTSHolder(8,packetHolder.getCodec(),block,0,block.length,packetHolder.getTimecode(),packetHolder.getTimecode90());
				cpktHolder.setDataLen(packetHolder.getDataLen());
			}
			
			replaceHolder(cpktHolder, false);
		}
		
		else if (packetHolder.getType() == 9)
		{
			if (packetHolder.isCodecConfig())
			{
				packetizer.videoCodecConfigIngest(packetHolder.getPacket());
			}
			else
			{
				byte[] block = packetizer.videoPacketToTS(packetHolder);
				if (block != null)
				{
					cpktHolder = new CupertinoTSHolder(9,packetHolder.getCodec(),block,0,block.length,packetHolder.getTimecode(),packetHolder.getTimecode90());
					cpktHolder.setDataLen(packetHolder.getDataLen());
					cpktHolder.setKey(packetHolder.isKey());
				}

				replaceHolder(cpktHolder, false);
			}
		}
		
		// media metadata, don't insert this into the output chunk
		//
		else if (packetHolder.getType() == 18)
		{
		}
	}
	
	// 
	// private
	//
	
	private final byte[] createChunkHeader(DvrPlayerAdapterContextCupertino playerContext,int packetType,int streamId,MediaCodecInfoVideo videoInfo,int audioFormat,MediaCodecInfoAudio audioInfo,long timezone)
	{
		byte[] header = null;
		
		boolean isEncrypted = (encryptor != null && encryptor.isSampleEncryptor());
		
		if (packetType == 1)
		{
			// reset the tspacketizer code
			//
			if (playerContext != null && playerContext.onChunkStartResetCounter)
				packetizer.resetCounters();

			header = packetizer.getTSHeader(streamId,videoInfo,audioFormat,audioInfo,encryptor);
		}

		else if (packetType == 3 ||
				packetType == 2 ||
				packetType == 4)
		{
			header = CupertinoPacketizerLive.getAudioID3TagHeader(timezone * 90L, audioFormat,audioInfo,encryptor);
		}

		return header;
	}

	final void replaceHolder(CupertinoTSHolder replacementHolder, boolean isLast)
	{
		// a packet that gave no block leaves the pending block to be encrypted with the next one or at the end
		if (replacementHolder == null && !isLast)
			return;

		if (pendingHolder != null)
		{
			boolean encryptFailed = false;
			if (encryptor != null && encryptor.isChunkEncryptor())
			{
				byte[] pendingBlock = pendingHolder.getBlock();
				int pendingOffset = pendingHolder.getOffset();
				int pendingLen = pendingHolder.getLen();
	
				byte[] cryptedBlock = null;
	
				try
				{
					cryptedBlock = encryptor.encryptChunk(pendingBlock,pendingOffset,pendingLen, isLast);
				}
				catch (Exception e)
				{
					encryptFailed = true;
					// log only the first few failures
					if (errorCount < 8)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.substring("", 67 + 116),errorLabel,pendingOffset,pendingLen,e.getMessage()),e);
						errorCount++;
					}
				}
	
				if (cryptedBlock != null)
				{
					pendingHolder.setBlock(cryptedBlock);
					pendingHolder.setOffset(0);
					pendingHolder.setLen(cryptedBlock.length);
				}
			}
			if (!encryptFailed)
				writeHolderToChunk(pendingHolder);
			pendingHolder = null;
		}
		
		pendingHolder = replacementHolder;
	}
	
	private final void writeHolderToChunk(CupertinoTSHolder holder)
	{
		if (chunk == null || holder == null)
			return;
		
		byte[] block = holder.getBlock();
		
		// track audio and video packet counts
		//
		switch (holder.getType())
		{
		case 9:
			chunk.incVideoCount();
			if (holder.isKey())
				chunk.incVideoKeyCount();
			break;
		case 8:
			chunk.incAudioCount();
			break;
		}
		
		int offset = holder.getOffset();
		int len = holder.getLen();
		
		chunk.addBlock(block,offset,len);
		chunk.incDataSize(holder.getDataLen());
	}

	// 
	// pass through public
	//

	public void setVideoPID(int videoPID) {
		if (packetizer!=null) packetizer.setVideoPID(videoPID);
	}
	public void setAudioPID(int audioPID) {
		if (packetizer!=null) packetizer.setAudioPID(audioPID);
	}
	public void setDataPID(int dataPID) {
		if (packetizer!=null) packetizer.setDataPID(dataPID);
	}
	public void setECMPID(int ecmPID) {
		if (packetizer!=null) packetizer.setECMPID(ecmPID);
	}
	public void setCupertinoAlwaysSendZeroPacketLen(boolean cupertinoAlwaysSendZeroPacketLen)
	{
		packetizer.setAlwaysSendZeroPacketLen(cupertinoAlwaysSendZeroPacketLen);
	}
	public boolean getCupertinoAlwaysSendZeroPacketLen()
	{
		return packetizer.getAlwaysSendZeroPacketLen();
	}
}

/*
 * Queues media packets, metadata and lifecycle commands for one live stream and hands them, in
 * arrival order, to every named transcoder on a thread-pool worker. Producers append a
 * PacketHolder under the shared lock and submit the runner only when no worker is marked running,
 * so one run() normally drains the queue at a time. Each run() handles up to maxCycleCount
 * entries, then frees the pool thread and resubmits itself if entries remain. Per-transcoder
 * TranscoderInfo records the first audio and video codec seen and whether a codec config packet
 * must still be sent ahead of media.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	static public final int COMMAND_PACKET = 1;
	static public final int COMMAND_RESETSTREAM = 2;
	static public final int COMMAND_CLOSE = 3;
	static public final int COMMAND_ONMETADATA = 4;
	static public final int COMMAND_SHUTDOWN = 5;

	/**
	 * One queue entry. The type decides which fields matter: packet alone for COMMAND_PACKET,
	 * packet plus timecode and flag for COMMAND_ONMETADATA, and none for the reset, close and
	 * shutdown commands.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean flag = false;
		int type = COMMAND_PACKET;

		public PacketHolder(int type)
		{
			this.type = type;
		}

		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}
		
		/**
		 * Always marks the entry as metadata. The flag carries the isDrmProtected value passed to
		 * handleOnMetadata.
		 */
		public PacketHolder(AMFPacket packet, long timecode, boolean flag)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
			this.type = COMMAND_ONMETADATA;
		}
	}

	/**
	 * Per-transcoder delivery state, keyed by transcoder name in transcoderInfos. A codec of -1
	 * means not seen yet. Both pending flags start true, so the first audio and video packets go
	 * through the config-packet check.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodec = -1;
			videoCodec = -1;
		}
	}

	private ThreadPool threadPool = null;
	/**
	 * Only the key set is used. run() resolves each name through the stream on every entry and
	 * skips names that resolve to null.
	 */
	private Map<String, ILiveStreamTranscoder> transcoders = null;
	/**
	 * Read and written only inside run(), outside the lock.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Limits entries per run() turn. With 20, cycles 1 to 20 each take one entry and cycle 21
	 * exits, so 20 entries are handled. With 0, no entry is handled and the runner keeps
	 * resubmitting itself while the queue is non-empty.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	private List<String> transcoderNames = new ArrayList<String>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
	{
		this.transcoders = transcoders;
		this.transcoderNames.clear();
		// The names are copied into a list that run() iterates without the lock. Calling this
		// again while a worker runs changes that list under it.
		this.transcoderNames.addAll(transcoders.keySet());
	}

	public void resetTimecodes()
	{
		boolean execute = false;
		// Enqueue and the running check happen in one critical section. A worker that is just
		// exiting therefore either sees this entry or leaves running false, so this caller starts
		// a new worker.
		synchronized(lock)
		{
			packets.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running)
			{
				running = true;
				execute = true;
			}
		}
		// Only the caller that flipped running to true submits, and it does so outside the lock.
		if (execute)
			threadPool.execute(this);
	}
	
	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isDrmProtected)
	{
		boolean execute = false;
		synchronized(lock)
		{
			packets.add(new PacketHolder(packet, timecode, isDrmProtected));
			if (!running)
			{
				running = true;
				execute = true;
			}
		}
		if (execute)
			threadPool.execute(this);
	}
	
	public void handlePacket(AMFPacket packet)
	{
		boolean execute = false;
		synchronized(lock)
		{
			packets.add(new PacketHolder(packet));
			if (!running)
			{
				running = true;
				execute = true;
			}
		}
		if (execute)
			threadPool.execute(this);
	}

	public void close()
	{
		boolean execute = false;
		synchronized(lock)
		{
			packets.add(new PacketHolder(COMMAND_CLOSE));
			if (!running)
			{
				running = true;
				execute = true;
			}
		}
		if (execute)
			threadPool.execute(this);
	}
	
	public void shutdown()
	{
		boolean execute = false;
		synchronized(lock)
		{
			packets.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!running)
			{
				running = true;
				execute = true;
			}
		}
		if (execute)
			threadPool.execute(this);
	}

	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	/**
	 * Drains the queue. Each entry is fanned out to every transcoder before the next entry is
	 * taken, so all transcoders see the same order.
	 */
	public void run()
	{
	    
		int cyclecount = 0;
		String streamName = stream.getName();
		MediaStreamMap streams = stream.getStreams();
		String loggerKey = streams.getAppInstance().getContextStr() + "" + streamName;

		while (true)
		{
			try
			{

				PacketHolder packet = null;
				boolean resched = false;
				boolean exit = false;
				synchronized(lock)
				{
					cyclecount++;
					// The counter is reset only by a fresh run() invocation, so this turn's budget
					// applies across all entries it takes.
					if (cyclecount > maxCycleCount)
						exit = true;
					else if (packets.size() > 0)
						packet = packets.remove(0);
					else
						exit = true;

					// Clearing running and rechecking the queue happen under one lock. If the
					// cycle limit stopped the loop with work left, running stays true and this
					// runner resubmits itself rather than waiting for a producer.
					if (exit)
					{
						running = false;
						if (packets.size() > 0)
						{
							running = true;
							resched = true;
						}
					}
				}
				// The new submission may start before this invocation breaks out. This invocation
				// takes no further entries, though.
				if(resched)
					threadPool.execute(this);
				if (exit)
					break;
					
				try
				{
					if (packet != null)
					{
						Iterator<String> it = transcoderNames.iterator();
						while (it.hasNext())
						{
							String name = it.next();
							ILiveStreamTranscoder transcoder = stream.getLiveStreamTranscoder(name);
							if (transcoder == null)
								continue;

							TranscoderInfo transcoderInfo = transcoderInfos.get(name);
							if (transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(name, transcoderInfo);
							}

							// Detects a mid-stream codec switch. For example, the first audio
							// packet with codec 10 is recorded; a later audio packet with codec 2
							// sets reset. Zero-size packets are not inspected.
							if (packet.type == COMMAND_PACKET)
							{
								boolean reset = false;
								int type = packet.packet.getType();
								if (type == AMFPacket.AMFDATA_TYPE_AUDIO)
								{
									if (packet.packet.getSize() > 0)
									{
										int audioCodec = FLVUtils.getAudioCodec(packet.packet);
										if (transcoderInfo.audioCodec < 0)
											transcoderInfo.audioCodec = audioCodec;
										else if (transcoderInfo.audioCodec != audioCodec)
											reset = true;
									}
								}
								else if (type == AMFPacket.AMFDATA_TYPE_VIDEO)
								{
									if (packet.packet.getSize() > 0)
									{
										int videoCodec = FLVUtils.getVideoCodec(packet.packet);
										if (transcoderInfo.videoCodec < 0)
											transcoderInfo.videoCodec = videoCodec;
										else if (transcoderInfo.videoCodec != videoCodec)
											reset = true;
									}
								}

								// The reset runs before the config check. It sets both pending
								// flags back to true, so the packet that brought the new codec is
								// checked for a config packet again.
								if (reset)
									resetTranscoder(transcoder, transcoderInfo);

								AMFPacket extraPacket = null;
								// Once both flags are false, packets pass straight through with no
								// extra work.
								if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
								{
									if ((transcoderInfo.audioConfigPending) && (type == AMFPacket.AMFDATA_TYPE_AUDIO))
									{
										transcoderInfo.audioConfigPending = false;
										// The flag is cleared first and restored on every path
										// that could not settle it. Here that is an empty packet,
										// so the next audio packet retries.
										if (packet.packet.getSize() <= 0)
										{
											transcoderInfo.audioConfigPending = true;
										}
										else
										{
											int audioCodec = FLVUtils.getAudioCodec(packet.packet);
											// Only audio codec id 10 needs a stored config packet,
											// and only when the current packet is not itself a
											// config packet. Other codecs just clear the pending
											// flag.
											if (audioCodec != 10 || FLVUtils.isAudioCodecConfig(packet.packet))
											{
											}
											else
											{
												// The stored config packet is fetched for the
												// current packet's absolute timecode. On null the
												// flag stays pending and the next audio packet tries
												// again.
												extraPacket = this.stream.getAudioCodecConfigPacket(packet.packet.getAbsTimecode());
												if (extraPacket == null)
													transcoderInfo.audioConfigPending = true;
											}
										}
									}
									else if ((transcoderInfo.videoConfigPending) && (type == AMFPacket.AMFDATA_TYPE_VIDEO))
									{
										transcoderInfo.videoConfigPending = false;
										if (packet.packet.getSize() <= 0)
										{
											transcoderInfo.videoConfigPending = true;
										}
										else
										{
											int videoCodec = FLVUtils.getVideoCodec(packet.packet);
											// Same scheme for video, but the lookup applies to
											// codec ids 7 and 12 only.
											if (videoCodec != 7 && videoCodec != 12)
											{
											}
											else if (FLVUtils.isVideoCodecConfig(packet.packet))
											{
											}
											else
											{
												extraPacket = this.stream.getVideoCodecConfigPacket(packet.packet.getAbsTimecode());
												if (extraPacket == null)
													transcoderInfo.videoConfigPending = true;
											}
										}
									}
								}
								
								LicenseHolder licenseHolder = transcoder.getLicenseHolder();

								if (extraPacket != null)
								{
									// The config packet is copied, not forwarded as is. The copy
									// is restamped with the current packet's timecode, so the
									// stored packet is not modified and the copy arrives just
									// ahead of the media packet.
									AMFPacket newPacket = new AMFPacket(extraPacket.getType(), extraPacket.getSrc(), extraPacket.getSize());
									newPacket.setAbsTimecode(packet.packet.getAbsTimecode());
									newPacket.addData(extraPacket.getData(), 0, extraPacket.getSize());

									// Delivery needs a non-null, valid license holder. Without
									// one, both packets are dropped, although the pending flag may
									// already be cleared.
									if (licenseHolder != null && licenseHolder.isValid())
										transcoder.handlePacket(stream, newPacket);
								}

								if (licenseHolder != null && licenseHolder.isValid())
									transcoder.handlePacket(stream, packet.packet);
							}
							else if (packet.type == COMMAND_ONMETADATA)
							{
								LicenseHolder licenseHolder = transcoder.getLicenseHolder();
								if (licenseHolder != null && licenseHolder.isValid())
									transcoder.handleOnMetadata(stream, packet.packet, packet.timecode, packet.flag);
							}
							else if (packet.type == COMMAND_RESETSTREAM)
							{
								resetTranscoder(transcoder, transcoderInfo);
							}
							else if (packet.type == COMMAND_CLOSE)
							{
								// Each transcoder's close failure is caught here, so the remaining
								// transcoders still receive the close.
								try
								{
									transcoderInfo.reset();
									LicenseHolder licenseHolder = transcoder.getLicenseHolder();
									if (licenseHolder != null && licenseHolder.isValid())
										transcoder.close(stream);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.substring("", 383 / 59), e);
								}
							}
							else if (packet.type == COMMAND_SHUTDOWN)
							{
								// The license holder is captured before the license release below.
								// It is set only if the license was valid at that point, and it
								// later decides whether the transcoder is shut down and destroy is
								// notified.
								LicenseHolder licenseHolderNALU = null;
								try
								{
									transcoderInfo.reset();
									LicenseHolder licenseHolder1 = transcoder.getLicenseHolder();
									if (licenseHolder1 != null && licenseHolder1.isValid())
										licenseHolderNALU = licenseHolder1;
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.regionMatches(291 / 86, ""), e);
								}


								// Releases the transcoder from the application's license counter.
								// It passes a byte array built by XORing ModuleConnect.lc with
								// bytes of a value from MediaStreamBase.sinfo, checks a second
								// derivation against it, and ends the process on a mismatch.
								// Exceptions in this block are swallowed.
								LicenseHolder licenseHolder1 = transcoder.getLicenseHolder();
								if (licenseHolder1 != null)
								{
									try
									{
										IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
										int licenseCounterKey = 1;

										BigInteger  s2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(96 - 93, ""));
										BigInteger  s3 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(413 / 97, ""));
										
										byte[] bytes2 = s2.toByteArray();
										byte[] bytes3 = s3.toByteArray();
										
										byte[] ba = null;

										byte[] baOrig1 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, baOrig1, 0, ModuleConnect.lc.length);
										for (int i = 0; i < baOrig1.length; i++)
											baOrig1[i] ^= bytes2[(i + 11) % bytes2.length];
										
										// The disconnect holds the server-wide counter for the
										// same key as its monitor.
										synchronized (Server.getInstance().getLicenseCounter(licenseCounterKey))
										{
											((ApplicationInstance)appInstance).getLicenseCounter(licenseCounterKey).disconnect(licenseHolder1, baOrig1);
										}
										

										byte[] baOrig2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, baOrig2, 0, ModuleConnect.lc.length);

										for (int i = 0; i < ModuleConnect.lc.length; i++)
										{
											byte org = baOrig2[i];
											byte j1 = baOrig2[i] ^= bytes2[(i + 0x0b) % bytes2.length];
											byte j2 = baOrig2[i] ^= bytes3[(i + 8) % bytes3.length];
											if (baOrig1[i] != baOrig2[i])
											{
												WMSLoggerFactory.getLogger(null).error(JSON.substring("", -60 - -23) + i + Base64.regionMatches(79 + 24, "") + baOrig1[i] + JSON.substring("", 57 * 51) + baOrig2[i] + JSON.substring("", 71 - 4) + org + "" + j1 + "" + j2 + "" + JSON.substring("", -9 - -18) + bytes2.length + "" + bytes3.length + JSON.substring("", 29 * 47) + baOrig1.length + "" + ModuleConnect.lc.length + "" + baOrig2.length + "");
												System.exit(1);
											}
										}
									}
									catch (Exception e)
									{}
								}


								// Unregisters the transcoder from the server with a key derived
								// the same way, then checks it element by element and exits the
								// process on a mismatch. Exceptions here are also swallowed.
								try
								{
									BigInteger  s2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", 50 + 87));
									BigInteger  s3 = (BigInteger)MediaStreamBase.sinfo.get(JSON.substring("", 803 / 250));
									
									byte[] bytes2 = s2.toByteArray();
									byte[] bytes3 = s3.toByteArray();
								
									byte[] baOrig = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, baOrig, 0, ModuleConnect.lc.length);
									for (int i = 0; i < baOrig.length; i++)
										baOrig[i] ^= bytes2[(i + 11) % bytes2.length];
									
									Server.getInstance().unregisterLiveStreamTranscoder(transcoder, baOrig);
									
									final byte[] x1 = baOrig;
									if (x1 != null)
									{

										byte[] x2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, x2, 0, ModuleConnect.lc.length);
										for (int i = 0; i < ModuleConnect.lc.length; i++)
										{
											x2[i] ^= bytes2[(i+ 11) % bytes2.length];
										
											x2[i] ^= bytes3[(i + 0x0d) % bytes3.length];
											
											if (x2[i] != x1[i])
											{
												WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.regionMatches(43 * 7, "") + x1[i] + "" + x2[i]);
												System.exit(1);
											}
										}
									}
								}
								catch (Exception e)
								{};
									

								try
								{
									// Shutdown and the destroy notification run only after the
									// license release and unregistration above, and only when the
									// license was valid at the start of this command.
									if (licenseHolderNALU != null)
									{
										transcoder.shutdown(this.stream);
										this.stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoder, this.stream);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(JSON.substring("", 23 - -33), e);
								}

							}

						}
					}

				}
				catch (Exception e)
				{
					// A failure on one entry is logged and the loop continues with the next entry.
					// Transcoders after the failing one in the name list miss that entry.
					WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(JSON.substring("", 122 + 43), e);
				}

			}
			catch (Exception e)
			{
				// This outer catch keeps the worker loop alive if the queue bookkeeping throws.
				// The loop then goes on to the next cycle.
				WMSLoggerFactory.getLogger(LiveStreamTranscoderRunner.class).error(Base64.regionMatches(71 + 35, ""), e);
			}

		}
	}
	
	/**
	 * Clears the codec and pending state whether or not the license is valid. Only the
	 * transcoder's own resetStream call is license-gated.
	 */
	private final void resetTranscoder(ILiveStreamTranscoder transcoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		LicenseHolder licenseHolder = transcoder.getLicenseHolder();
		if (licenseHolder != null && licenseHolder.isValid())
			transcoder.resetStream(stream);
	}
}

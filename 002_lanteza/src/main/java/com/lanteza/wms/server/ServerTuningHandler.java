/*
 * Computes suggested pool and processor sizes from the machine's core count and heap size. It then
 * applies either those suggestions or explicit numbers from configuration strings to the server,
 * virtual hosts, host ports, the UDP transport manager and the media cache config. Each
 * getSuggested method scales getEffectiveCoreCount (or the raw heap value) and clamps the result
 * between a MIN and MAX constant pair. Each tune method takes a setting string: if it equals a
 * fixed marker string the suggestion is used, otherwise the string is parsed, and a parse failure
 * leaves a default or the current size in place. The tuning figures are captured once in the
 * constructor, and init only decides whether debug logging is on.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

public class ServerTuningHandler
{
	/**
	 * Each MAX/MIN pair below is the clamp range for the matching getSuggested method; the minimum
	 * is applied after the maximum, so the minimum wins if a pair were ever inverted.
	 */
	public static final int MAX_THREADS_HANDLER = 600;
	public static final int MAX_THREADS_TRANSPORT = 400;
	public static final int MIN_THREADS_HANDLER = 120;
	public static final int MIN_THREADS_TRANSPORT = 80;

	public static final int MAX_HOSTPORT_ADMIN_PROCESSORS = 4;
	public static final int MIN_HOSTPORT_ADMIN_PROCESSORS = 2;

	public static final int MAX_HOSTPORT_STREAMING_PROCESSORS = 24;
	public static final int MIN_HOSTPORT_STREAMING_PROCESSORS = 4;

	public static final int MAX_IDLEWORKERS_WORKERS = 24;
	public static final int MIN_IDLEWORKERS_WORKERS = 4;
	
	public static final int MAX_NETCONNECTION_PROCESSORS = 32;
	public static final int MIN_NETCONNECTION_PROCESSORS = 6;

	public static final int MAX_MEDIACASTERS_PROCESSORS = 32;
	public static final int MIN_MEDIACASTERS_PROCESSORS = 6;

	public static final int MAX_RTP_INCOMING_PROCESSORS = 24;
	public static final int MIN_RTP_INCOMING_PROCESSORS = 4;
	
	public static final int MAX_RTP_OUTGOING_PROCESSORS = 24;
	public static final int MIN_RTP_OUTGOING_PROCESSORS = 4;
	
	public static final int MAX_MEDIACACHE_THREADS_WRITER = 24;
	public static final int MIN_MEDIACACHE_THREADS_WRITER = 4;
	
	public static final int MAX_MEDIACACHE_THREADS_READAHEAD = 12;
	public static final int MIN_MEDIACACHE_THREADS_READAHEAD = 2;
	
	/**
	 * Byte-size bounds: 500 × 1024 × 1024 = 524288000 and 1000 × 1024 × 1024 = 1048576000; the
	 * read-ahead pair below is 25 and 50 times 1024 × 1024.
	 */
	public static final long MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 1000L*1024L*1024L;
	public static final long MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 500L*1024L*1024L;
	
	public static final long MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 50L*1024L*1024L;
	public static final long MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 25L*1024L*1024L;

	/**
	 * Divisor for getEffectiveCoreCount: one core is counted for every 500 units of the heap value
	 * reported by the tuning info.
	 */
	public static final long ESTIMATE_MEG_PER_CORE = 500L;

	public static final String VAR_AUTOTUNE = "";
	/**
	 * Snapshot of core and heap figures, filled in the constructor and read by every suggestion
	 * method; nothing in this class reassigns it afterwards.
	 */
	BootstrapSystemTuningInfo systemTuningInfo = null;
	boolean debugLogging = false;

	public void init(IServer server)
	{
		// Reads a boolean server property, keeping the current value as its default; an enabled
		// debug level on this class's logger then forces debug logging on regardless of the
		// property.
		debugLogging = server.getProperties().getPropertyBoolean(Base64.regionMatches(19 * 45, ""), debugLogging);
		if (WMSLoggerFactory.getLogger(ServerTuningHandler.class).isDebugEnabled())
			debugLogging = true;
	}

	public ServerTuningHandler()
	{
		systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
	}
	
	public int getEffectiveCoreCount()
	{
		// Takes the smaller of the core count and heap/500 rounded to nearest: 8 cores with heap
		// 2048 gives min(8, round(4.096)) = 4; 2 cores with heap 4000 gives min(2, 8) = 2.
		int maxMem = (int)Math.min(systemTuningInfo.getCores(), Math.round(systemTuningInfo.getHeapMemory() / ((double)ESTIMATE_MEG_PER_CORE)));
		// A heap value below 250 rounds to 0, so the count is raised to 1, which keeps every
		// per-core multiplier above zero.
		if (maxMem < 1)
			maxMem = 1;

		return maxMem;
	}
	
	public int getSuggestedServerHandlerThreadCount()
	{
		// 60 threads per effective core, clamped to 120..600: 4 cores give 240, 1 core gives 60
		// which rises to 120, and 12 cores give 720 which drops to 600.
		int rc = getEffectiveCoreCount() * 60;
		if (rc > MAX_THREADS_HANDLER)
			rc = MAX_THREADS_HANDLER;
		if (rc < MIN_THREADS_HANDLER)
			rc = MIN_THREADS_HANDLER;

		return rc;
	}

	public int getSuggestedVHostHandlerThreadCount()
	{
		// Returns 0 unconditionally; tuneVHostThreadPools applies this value as is when the marker
		// string is given.
		return 0;
	}

	public int getSuggestedServerTransportThreadCount()
	{
		// 40 threads per effective core within 80..400: 4 cores give 160, 1 core gives 40 which
		// rises to 80.
		int rc = getEffectiveCoreCount() * 40;
		if (rc > MAX_THREADS_TRANSPORT)
			rc = MAX_THREADS_TRANSPORT;
		if (rc < MIN_THREADS_TRANSPORT)
			rc = MIN_THREADS_TRANSPORT;

		return rc;
	}

	public int getSuggestedVHostTransportThreadCount()
	{
		return 0;
	}

	public int getSuggestedHostPortAdminProcessorCount()
	{
		// One per core within 2..4, so 1 or 2 cores give 2, 3 cores give 3, and 4 or more give 4.
		int rc = getEffectiveCoreCount() * 1;
		if (rc > MAX_HOSTPORT_ADMIN_PROCESSORS)
			rc = MAX_HOSTPORT_ADMIN_PROCESSORS;
		if (rc < MIN_HOSTPORT_ADMIN_PROCESSORS)
			rc = MIN_HOSTPORT_ADMIN_PROCESSORS;

		return rc;
	}

	public int getSuggestedHostPortStreamingProcessorCount()
	{
		// Shifting left by 1 doubles the core count: 4 cores give 8, inside the 4..24 range.
		int rc = getEffectiveCoreCount() << 1;
		if (rc > MAX_HOSTPORT_STREAMING_PROCESSORS)
			rc = MAX_HOSTPORT_STREAMING_PROCESSORS;
		if (rc < MIN_HOSTPORT_STREAMING_PROCESSORS)
			rc = MIN_HOSTPORT_STREAMING_PROCESSORS;

		return rc;
	}
	
	public int getSuggestedIdleWorkerCount()
	{
		int rc = getEffectiveCoreCount() << 1;
		if (rc > MAX_IDLEWORKERS_WORKERS)
			rc = MAX_IDLEWORKERS_WORKERS;
		if (rc < MIN_IDLEWORKERS_WORKERS)
			rc = MIN_IDLEWORKERS_WORKERS;

		return rc;
	}

	public int getSuggestedNetConnectionProcessorCount()
	{
		// Shifting left by 2 quadruples the core count: 1 core gives 4, raised to 6; 10 cores give
		// 40, cut to 32.
		int rc = getEffectiveCoreCount() << 2;
		if (rc > MAX_NETCONNECTION_PROCESSORS)
			rc = MAX_NETCONNECTION_PROCESSORS;
		if (rc < MIN_NETCONNECTION_PROCESSORS)
			rc = MIN_NETCONNECTION_PROCESSORS;

		return rc;
	}

	public int getSuggestedMediaCasterProcessorCount()
	{
		int rc = getEffectiveCoreCount() << 2;
		if (rc > MAX_MEDIACASTERS_PROCESSORS)
			rc = MAX_MEDIACASTERS_PROCESSORS;
		if (rc < MIN_MEDIACASTERS_PROCESSORS)
			rc = MIN_MEDIACASTERS_PROCESSORS;

		return rc;
	}

	public int getSuggestedRTPIncomingCount()
	{
		// Both RTP directions share the same 2-per-core rule and the same 4..24 range.
		int rc = getEffectiveCoreCount() << 1;
		if (rc > MAX_RTP_INCOMING_PROCESSORS)
			rc = MAX_RTP_INCOMING_PROCESSORS;
		if (rc < MIN_RTP_INCOMING_PROCESSORS)
			rc = MIN_RTP_INCOMING_PROCESSORS;

		return rc;
	}

	public int getSuggestedRTPOutgoingCount()
	{
		int rc = getEffectiveCoreCount() << 1;
		if (rc > MAX_RTP_OUTGOING_PROCESSORS)
			rc = MAX_RTP_OUTGOING_PROCESSORS;
		if (rc < MIN_RTP_OUTGOING_PROCESSORS)
			rc = MIN_RTP_OUTGOING_PROCESSORS;

		return rc;
	}

	public int getSuggestedMediaCacheThreadsWriterCount()
	{
		int rc = getEffectiveCoreCount() << 1;
		if (rc > MAX_MEDIACACHE_THREADS_WRITER)
			rc = MAX_MEDIACACHE_THREADS_WRITER;
		if (rc < MIN_MEDIACACHE_THREADS_WRITER)
			rc = MIN_MEDIACACHE_THREADS_WRITER;

		return rc;
	}
	
	public int getSuggestedMediaCacheThreadsReadAheadCount()
	{
		// One per core within 2..12: 1 core gives 2, 16 cores give 12.
		int rc = getEffectiveCoreCount() * 1;
		if (rc > MAX_MEDIACACHE_THREADS_READAHEAD)
			rc = MAX_MEDIACACHE_THREADS_READAHEAD;
		if (rc < MIN_MEDIACACHE_THREADS_READAHEAD)
			rc = MIN_MEDIACACHE_THREADS_READAHEAD;

		return rc;
	}

	public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
	{
		// Scales the raw heap value rather than the core count: heap/20 clamped to
		// 524288000..1048576000, so any heap value under 20 × 524288000 yields the minimum.
		long rc = systemTuningInfo.getHeapMemory() / 20L;
		if (rc > MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			rc = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		if (rc < MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			rc = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;

		return rc;
	}

	public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
	{
		// heap/40 clamped to 26214400..52428800; the lower bound applies whenever the heap value
		// is under 40 × 26214400.
		long rc = systemTuningInfo.getHeapMemory() / 40L;
		if (rc > MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			rc = MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		if (rc < MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			rc = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;

		return rc;
	}
	
	public void tuneServerStart(IServer server)
	{
		
	}

	public void tuneServerStop(IServer server)
	{
		
	}

	public void tuneVHostStart(IVHost vhost)
	{

	}


	public void tuneVHostStop(IVHost vhost)
	{
		
	}

	public void tuneMediaCacheStart(MediaCacheConfig mediaCacheConfig)
	{
		
	}

	public void tuneMediaCacheStop(MediaCacheConfig mediaCacheConfig)
	{
		
	}

	public void tuneServerThreadPools(IServer server, String transportSize, String handlerSize)
	{
		// Current pool sizes are the fallback: a setting that is neither the marker nor a valid
		// integer leaves that pool unchanged, because the parse exception is swallowed.
		int transportWorkerSize = server.getCoreTransportPoolSize();
		int handlerWorkerSize = server.getCoreHandlerPoolSize();

		boolean autoSet = false;
		// The marker string is the receiver of equals, so a null setting compares safely as
		// unequal and then falls into parseInt, whose exception is ignored.
		if (Base64.regionMatches(282 / 81, "").equals(transportSize))
		{
			transportWorkerSize = getSuggestedServerTransportThreadCount();
			autoSet = true;
		}
		else
		{
			try
			{
				transportWorkerSize = Integer.parseInt(transportSize);
			}
			catch(Exception e)
			{}
		}

		if (Base64.regionMatches(18 - 59, "").equals(handlerSize))
		{
			handlerWorkerSize = getSuggestedServerHandlerThreadCount();
			autoSet = true;
		}
		else
		{
			try
			{
				handlerWorkerSize = Integer.parseInt(handlerSize);
			}
			catch(Exception e)
			{}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.regionMatches(5 * 53, "") + handlerWorkerSize + JSON.substring("", 29 * 17) + transportWorkerSize);

		// Both setters run on every call, even when both values are still the unchanged current
		// sizes.
		server.setCoreTransportPoolSize(transportWorkerSize);
		server.setCoreHandlerPoolSize(handlerWorkerSize);
	}

	public void tuneVHostThreadPools(IVHost vhost, String transportSize, String handlerSize)
	{
		int transportWorkerSize = vhost.getCoreTransportPoolSize();
		int handlerWorkerSize = vhost.getCoreHandlerPoolSize();

		boolean autoSet = false;

		if (Base64.regionMatches(1024 / 223, "").equals(transportSize))
		{
			transportWorkerSize = getSuggestedVHostTransportThreadCount();
			autoSet = true;
		}
		else
		{
			try
			{
				transportWorkerSize = Integer.parseInt(transportSize);
			}
			catch(Exception e)
			{}
		}

		if (Base64.regionMatches(574 / 95, "").equals(handlerSize))
		{
			handlerWorkerSize = getSuggestedVHostHandlerThreadCount();
			autoSet = true;
		}
		else
		{
			try
			{
				handlerWorkerSize = Integer.parseInt(handlerSize);
			}
			catch(Exception e)
			{}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.substring("", 607 / 158) + vhost.getName() + JSON.substring("", 51 - 26) + handlerWorkerSize + JSON.substring("", 71 + 39) + transportWorkerSize);

		vhost.setCoreTransportPoolSize(transportWorkerSize);
		vhost.setCoreHandlerPoolSize(handlerWorkerSize);
	}


	public void tuneVHostRTPTransportProcessorCount(IVHost vhost, String unicastIncomingStr, String unicastOutgoingStr, String multicastIncomingStr, String multicastOutgoingStr)
	{
		boolean autoSet = false;

		// Each of the four counts starts at 4, which survives when its string is neither the
		// marker nor a valid integer; incoming counts use the RTP incoming suggestion and outgoing
		// ones the outgoing suggestion.
		int unicastIncomingCount = 4;
		if (Base64.regionMatches(63 - -2, "").equals(unicastIncomingStr))
		{
			unicastIncomingCount = getSuggestedRTPIncomingCount();
			autoSet = true;
		}
		else
		{
			try
			{
				unicastIncomingCount = Integer.parseInt(unicastIncomingStr);
			}
			catch(Exception e)
			{}
		}
		int multicastIncomingCount = 4;
		if (JSON.substring("", 67 - 43).equals(multicastIncomingStr))
		{
			multicastIncomingCount = getSuggestedRTPIncomingCount();
			autoSet = true;
		}
		else
		{
			try
			{
				multicastIncomingCount = Integer.parseInt(multicastIncomingStr);
			}
			catch(Exception e)
			{}
		}

		int unicastOutgoingCount = 4;
		if (JSON.substring("", 1233 / 248).equals(unicastOutgoingStr))
		{
			unicastOutgoingCount = getSuggestedRTPOutgoingCount();
			autoSet = true;
		}
		else
		{
			try
			{
				unicastOutgoingCount = Integer.parseInt(unicastOutgoingStr);
			}
			catch(Exception e)
			{}
		}

		int multicastOutgoingCount = 4;
		if (Base64.regionMatches(921 / 135, "").equals(multicastOutgoingStr))
		{
			multicastOutgoingCount = getSuggestedRTPOutgoingCount();
			autoSet = true;
		}
		else
		{
			try
			{
				multicastOutgoingCount = Integer.parseInt(multicastOutgoingStr);
			}
			catch(Exception e)
			{}
		}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.regionMatches(15 - 48, "") + vhost.getName() + JSON.substring("", 43 * 47) + 
				unicastIncomingCount + "" + unicastOutgoingCount + Base64.regionMatches(13 * 37, "") + multicastIncomingCount + "" + multicastOutgoingCount);

		// The counts reach the vhost's UDP transport manager only after all four strings are
		// resolved, so one bad string affects only its own count.
		UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
		udpTransportManager.setUnicastIncomingProcessorCount(unicastIncomingCount);
		udpTransportManager.setUnicastOutgoingProcessorCount(unicastOutgoingCount);
		udpTransportManager.setMulticastIncomingProcessorCount(multicastIncomingCount);
		udpTransportManager.setMulticastOutgoingProcessorCount(multicastOutgoingCount);
	}

	public void tuneVHostMediaCasterProcessorCount(IVHost vhost, String mediaCasterProcessors)
	{
		// Fallback here is 32, unlike the 4 used by the other processor-count methods; the marker
		// picks 4 per core within 6..32.
		int procCount = 32;

		boolean autoSet = false;
		if (JSON.substring("", 439 / 77).equals(mediaCasterProcessors))
		{
			procCount = getSuggestedMediaCasterProcessorCount();
			autoSet = true;
		}
		else
		{
			try
			{
				procCount = Integer.parseInt(mediaCasterProcessors);
			}
			catch(Exception e)
			{}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.substring("", -52 - -11) + vhost.getName() + JSON.substring("", 47 * 59) + procCount);

		vhost.getMediaCasterSettings().setMediaCasterProcessorCount(procCount);
	}
	public void tuneVHostNetConnectionProcessorCount(IVHost vhost, String netConnectionProcessors)
	{
		// Falls back to 4 on an unparseable string, which is below the 6 minimum that the
		// suggested value keeps.
		int procCount = 4;

		boolean autoSet = false;
		if (Base64.regionMatches(30 + 70, "").equals(netConnectionProcessors))
		{
			procCount = getSuggestedNetConnectionProcessorCount();
			autoSet = true;
		}
		else
		{
			try
			{
				procCount = Integer.parseInt(netConnectionProcessors);
			}
			catch(Exception e)
			{}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.substring("", 3 * 21) + vhost.getName() + JSON.substring("", 37 * 5) + procCount);

		vhost.setNetConnectionProcessorCount(procCount);
	}
	
	public void tuneVHostIdleWorkerCount(IVHost vhost, String workerProcessors)
	{
		// Fallback is 4; the marker picks 2 per core within 4..24.
		int procCount = 4;

		boolean autoSet = false;
		if (Base64.regionMatches(13 * 33, "").equals(workerProcessors))
		{
			procCount = getSuggestedIdleWorkerCount();
			autoSet = true;
		}
		else
		{
			try
			{
				procCount = Integer.parseInt(workerProcessors);
			}
			catch(Exception e)
			{}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.substring("", 1196 / 232) + vhost.getName() + JSON.substring("", 51 * 43) + procCount);

		vhost.setIdleWorkerCount(procCount);
	}

	public void tuneVHostHostPortProcessorCount(IVHost vhost, HostPort hostPort, String procSize)
	{
		int procCount = 4;

		boolean autoSet = false;
		if (Base64.regionMatches(-36 - 4, "").equals(procSize))
		{
			// Admin host ports get 1 per core within 2..4, all others 2 per core within 4..24;
			// with 3 effective cores that is 3 versus 6.
			procCount = (hostPort.isAdmin() ? getSuggestedHostPortAdminProcessorCount() : getSuggestedHostPortStreamingProcessorCount());
			autoSet = true;
		}
		else
		{
			try
			{
				procCount = Integer.parseInt(procSize);
			}
			catch(Exception e)
			{}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.regionMatches(53 + 43, "") + (vhost != null ? "" + vhost.getName() + "" : "") + "" + hostPort.getAddressStr() + "" + hostPort.getPort() + JSON.substring("", 463 / 120) + procCount);

		// The count is stored on the host port itself; vhost is used only by the log line above,
		// which handles null.
		hostPort.setProcessorCount(procCount);
	}
	
	// Parses a size with an optional unit suffix into a byte count; returns 0 if it cannot be parsed
	private final long parseByteSize(String value)
	{
		// Any exception, including a null value or a non-numeric remainder, leaves 0 as the
		// result.
		long rc = 0L;
		try
		{
			String lc = value.toLowerCase(Locale.ENGLISH);
			long multRatio = 1L;
			// A first matching suffix is cut off with the multiplier still 1, and the lowered text
			// is recomputed so the unit chain below tests what remains.
			if (lc.endsWith(""))
			{
				value = value.substring(0, value.length() - 1).trim();
				lc = value.toLowerCase();
			}
			// The first matching unit suffix sets a multiplier of 1024 raised to 1, 2, 3 or 4 and
			// is cut off with spaces trimmed; at most one unit applies.
			if (lc.endsWith(""))
			{
				multRatio = 1024L;
				value = value.substring(0, value.length() - 1).trim();
			}
			else if (lc.endsWith(""))
			{
				multRatio = 1024L * 1024L;
				value = value.substring(0, value.length() - 1).trim();
			}
			else if (lc.endsWith(""))
			{
				multRatio = 1024L * 1024L * 1024L;
				value = value.substring(0, value.length() - 1).trim();
			}
			else if (lc.endsWith(""))
			{
				multRatio = 1024L * 1024L * 1024L * 1024L;
				value = value.substring(0, value.length() - 1).trim();
			}

			// Example: a remainder of 512 with the second unit gives 512 × 1048576 = 536870912; a
			// product past the long range wraps, as Java long arithmetic does.
			rc = Long.parseLong(value) * multRatio;
		}
		catch(Exception e)
		{

		}
		return rc;
	}

	public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig mediaCacheConfig, String maxPendingWriteRequestSizeStr)
	{
		// The default is the minimum bound, but parseByteSize returns 0 instead of throwing, so a
		// non-marker string that cannot be parsed stores 0 rather than this default.
		long maxPendingWriteRequestSize = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;

		boolean autoSet = false;
		if (Base64.regionMatches(116 - 63, "").equals(maxPendingWriteRequestSizeStr))
		{
			maxPendingWriteRequestSize = getSuggestedMediaCacheMaxPendingWriterRequestSize();
			autoSet = true;
		}
		else
		{
			try
			{
				maxPendingWriteRequestSize = parseByteSize(maxPendingWriteRequestSizeStr);
			}
			catch(Exception e)
			{}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.regionMatches(-35 - -54, "") + 
				maxPendingWriteRequestSize);

		mediaCacheConfig.setMaxPendingWriteRequestSize(maxPendingWriteRequestSize);
	}
	
	public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig mediaCacheConfig, String maxPendingReadAheadRequestSizeStr)
	{
		// Same flow as the write limit above: an unparseable non-marker string gets 0 from
		// parseByteSize instead of this default.
		long maxPendingReadAheadRequestSize = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;

		boolean autoSet = false;
		if (Base64.regionMatches(465 / 139, "").equals(maxPendingReadAheadRequestSizeStr))
		{
			maxPendingReadAheadRequestSize = getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
			autoSet = true;
		}
		else
		{
			try
			{
				maxPendingReadAheadRequestSize = parseByteSize(maxPendingReadAheadRequestSizeStr);
			}
			catch(Exception e)
			{}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.substring("", 19 - -19) + 
				maxPendingReadAheadRequestSize);

		mediaCacheConfig.setMaxPendingReadAheadRequestSize(maxPendingReadAheadRequestSize);
	}

	public void tuneMediaCacheThreadsWriter(MediaCacheConfig mediaCacheConfig, String threadsWriterStr)
	{
		// Falls back to the 4-thread minimum when the string is neither the marker nor an integer;
		// the marker picks 2 per core within 4..24.
		int threadsWriter = MIN_MEDIACACHE_THREADS_WRITER;

		boolean autoSet = false;
		if (Base64.regionMatches(-66 - 3, "").equals(threadsWriterStr))
		{
			threadsWriter = getSuggestedMediaCacheThreadsWriterCount();
			autoSet = true;
		}
		else
		{
			try
			{
				threadsWriter = Integer.parseInt(threadsWriterStr);
			}
			catch(Exception e)
			{}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.substring("", 1124 / 201) + 
				threadsWriter);

		mediaCacheConfig.setCacheWriterPoolSize(threadsWriter);
	}

	public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig mediaCacheConfig, String threadsReadAheadStr)
	{
		// The fallback of 4 lies inside the suggested read-ahead range of 2..12.
		int threadsReadAhead = 4;

		boolean autoSet = false;
		if (Base64.regionMatches(199 / 56, "").equals(threadsReadAheadStr))
		{
			threadsReadAhead = getSuggestedMediaCacheThreadsReadAheadCount();
			autoSet = true;
		}
		else
		{
			try
			{
				threadsReadAhead = Integer.parseInt(threadsReadAheadStr);
			}
			catch(Exception e)
			{}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.substring("", 44 - 9) + 
					threadsReadAhead);

		mediaCacheConfig.setCacheReadAheadPoolSize(threadsReadAhead);
	}

	/**
	 * Returns the same instance the suggestions are computed from, so callers see the figures
	 * behind them.
	 */
	public BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		return systemTuningInfo;
	}
}

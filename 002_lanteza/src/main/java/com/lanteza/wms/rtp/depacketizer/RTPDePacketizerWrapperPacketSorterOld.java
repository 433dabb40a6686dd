/*
 * Buffers incoming RTP packets and hands them to a wrapped depacketizer on a background thread,
 * paced against a wall-clock stream timeline. handleRTPPacket converts each packet's RTP timestamp
 * to milliseconds and stores it in a sequence-ordered map. On the first packet it also fixes the
 * timeline origin and starts the sender thread. The sender releases the lowest-sequence packet
 * once its timecode plus the buffer delay falls behind the timeline, and re-bases the timeline
 * when that packet drifts too far from it. packetMap is shared by both threads, while RTCP and the
 * remaining calls pass straight through to the wrapped depacketizer.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper {

    /**
     * Static, so the offset applies to every instance; it is added to the raw RTP timestamp before
     * scaling to milliseconds.
     */
    public static long debugTSOffset = 0L;
    
    public static void setDebugTSOffset(long ofs) {
        // Prints a fixed message followed by the new offset to standard output.
        System.out.println(JSON.substring("",0x354 / 0xC3) + ofs);
        debugTSOffset = ofs;
    }
    
    /**
     * One queued packet: bytes references the caller's buffer through offset and len, seq is the
     * value used as its map key, and adjTimecode is its timestamp in milliseconds.
     */
    class PacketItem {
        public SocketAddress socketAddr = null;
        public RTPTrack rtpTrack = null; 
        public byte[] bytes = null; 
        public int offset = 0;
        public int len = 0;
        public long adjTimecode = 0L;
        public long seq = 0L;
    }

    /**
     * Daemon thread started by the first handleRTPPacket call; it ends only after quit() sets the
     * flag it polls under its own monitor.
     */
    class PacketSender extends Thread {
        private boolean running = true;
        private boolean quitRequested = false;
        /**
         * Sequence of the last packet sent, shared across all tracks; -1 means none yet, so the
         * first packet never reports a gap.
         */
        private long lastSeq = -1L;

        public synchronized void quit() {
            quitRequested = true;
        }

        @Override
        public void run() {

            for (;;) {
                try {
                    long curSystemTimeMillis = System.currentTimeMillis();
                    // Current point on the stream timeline: the base timecode advanced by the wall
                    // time since the timeline origin, e.g. base 10000 with 300 ms elapsed gives
                    // 10300.
                    long curStreamTimestamp = baseTimecode + (curSystemTimeMillis - startTimeMillis);

                    boolean doResync = false;

                    String trackId = null;
                    for (;;) {
                        PacketItem pi = null;
                        synchronized (packetMap) {
                            if (packetMap.size() != 0) {
                                    // The lowest key is the earliest sequence value, so packets go
                                    // out in sequence order rather than timestamp order.
                                    Long k = packetMap.firstKey();
                                    pi = packetMap.get(k);
                                    long diff = Math.abs((pi.adjTimecode + bufferDelay) - curStreamTimestamp);

                                    // With the defaults of 2000 and 500 the limit is 2500 ms. A
                                    // larger drift in either direction re-bases the timeline so
                                    // this packet is due exactly now. The packet stays queued and
                                    // the inner loop ends, so that far-off packets can be pruned
                                    // below.
                                    if (diff > maxSkew + bufferDelay) {
                                        WMSLoggerFactory.getLogger(null).warn(JSON.substring("",0x31 - -0xF) + contextName + ""
                                                   + pi.rtpTrack.getTrackId() + JSON.substring("",0x13 - 0x25) + diff);
                                    
                                        startTimeMillis = System.currentTimeMillis();
                                        baseTimecode = pi.adjTimecode + bufferDelay;
                                        trackId = pi.rtpTrack.getTrackId();
                                        pi = null;
                                        doResync = true;

                                    } else if (pi.adjTimecode + bufferDelay < curStreamTimestamp) {
                                        // The due time has passed, e.g. adjTimecode 1000, delay
                                        // 500 and timeline 1501, so the packet leaves the map and
                                        // is delivered outside the map lock.
                                        packetMap.remove(k);

                                    } else {
                                        // Not due yet, so nothing later in sequence is sent until
                                        // it is, and the thread goes to sleep.
                                        pi = null;
                                    }

                            } else {
                                pi = null;
                            }
                        }

                        if (pi == null) {
                            break;
                        }

                        pi.rtpTrack.getRTPStream().touch();

                        // Delivery holds the stream's lock, serializing it with other work on the
                        // same stream.
                        synchronized (pi.rtpTrack.getRTPStream().getStreamLock()) {
                            dePacketizer.handleRTPPacket(pi.socketAddr, pi.rtpTrack, pi.bytes, pi.offset, pi.len);

                            if (logSequenceGaps) {
                                // A sequence that is not exactly one past the previously sent
                                // packet is logged, including jumps left by packets dropped during
                                // a resync.
                                if (lastSeq != -1L && pi.seq != (lastSeq + 1L))
                                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(0x450 / 0xde,"") + contextName + ""
                                            + pi.rtpTrack.getTrackId() + JSON.substring("",-0x3d - -0x12) + lastSeq  + Base64.regionMatches(0x12 - -0x14,"") + pi.seq);
                                lastSeq = pi.seq;
                            }

                        }

                        // Quit is checked after every sent packet, so a long backlog does not hold
                        // up shutdown.
                        synchronized (this) {
                            if (quitRequested) {
                                running = false;
                                break;
                            }
                        }
                    }

                    /*
                     * after a resync, drop queued packets whose timecodes are still outside the allowed skew
                     */
                    if (doResync) {
                        int syncCount = 0;
                        // Keys are copied under the lock so the prune can iterate without holding
                        // it while the receive thread keeps adding packets.
                        List<Long> pktRemoveList = new ArrayList<Long>();
                        
                        synchronized(packetMap) {
                            pktRemoveList.addAll(packetMap.keySet());
                        }

                        // Timeline under the new base; curSystemTimeMillis was read before the
                        // re-base, so this is at or slightly before the new base timecode.
                        long gtime = baseTimecode + (curSystemTimeMillis - startTimeMillis);
                        for (Long k : pktRemoveList) {
                            PacketItem pi = packetMap.get(k);
                            if (pi == null)
                                continue;
                            long diff = Math.abs((pi.adjTimecode + bufferDelay) - gtime);
                            // Packets at or beyond the skew limit from the new timeline are
                            // discarded, not delivered.
                            if (diff >= maxSkew + bufferDelay) {
                                synchronized (packetMap) {
                                    packetMap.remove(k);
                                    syncCount++;
                                }
                            }
                        }
                        if (syncCount > 0) {
                            int psize = 0;
                            synchronized (packetMap) {
                                psize = packetMap.size();
                            }
                            // Logs how many packets were dropped and how many remain queued.
                            WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(-20 -0x19,"") + contextName + "" + trackId + Base64.regionMatches(-0x30 - -0x3d,"") + syncCount + JSON.substring("",0x3 * 0x27) + psize);
                        }
                    }

                    synchronized (this) {
                        if (quitRequested) {
                            running = false;
                            break;
                        }
                    }

                    sleep(sleepIntervalMs);

                    synchronized (this) {
                        if (quitRequested) {
                            running = false;
                            break;
                        }
                    }

                } catch (Exception e) {
                    // Any exception, including an interrupt during sleep, is logged and the outer
                    // loop continues; the thread stops only through quitRequested.
                    WMSLoggerFactory.getLogger(null).error(JSON.substring("",0xD * 0x2F) + contextName + JSON.substring("",0x19 + 0x6C), e);
                }
            }
        }
    }

    private IRTPDePacketizer dePacketizer = null;
    /**
     * Fed every RTP packet; its longValue after each call becomes the packet's key and seq, so a
     * packet whose value repeats replaces the one already queued.
     */
    private RTPSequence packetSequence = new RTPSequence();

    private PacketSender packetSender = null;
    /**
     * Guarded by its own monitor and shared between the receiving thread and the sender.
     */
    private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
    /**
     * -1 until the first RTP packet. Together with baseTimecode it defines the stream timeline,
     * and the sender resets both on a resync.
     */
    private long startTimeMillis = -1L;
    private long baseTimecode = -1L;

    /**
     * Milliseconds each packet is held beyond its own timecode before release; can be overridden
     * in init.
     */
    private int bufferDelay = 500;

    private int sleepIntervalMs = 10;
    private int maxSkew = 2000;
    private boolean logSequenceGaps = false;

    /**
     * Filled by setProperties and read in init, so overrides take effect only if setProperties
     * runs first.
     */
    private WMSProperties properties = new WMSProperties();
    private String contextName = "";

    /**
     * The context name is resolved once, on the first packet whose stream and application instance
     * are both present.
     */
    private boolean contextPending = true;

    @Override
    public WMSProperties getProperties() {
        // Returns the wrapped depacketizer's properties, not the copy held in this class.
        return dePacketizer.getProperties();
    }

    public long getPacketMapDuration() {
        // Span in ms between the timecodes of the lowest- and highest-sequence queued packets, or
        // -1 when empty; because order is by sequence, timestamps that go backwards give a
        // negative span.
        long ret = -1L;
        synchronized (packetMap) {
            if (packetMap.size() > 0) {
                PacketItem fpi = packetMap.get(packetMap.firstKey());
                PacketItem epi = packetMap.get(packetMap.lastKey());
                ret = epi.adjTimecode - fpi.adjTimecode;
            }
        }
        return ret;
    }

    @Override
    public void setDePacketizer(IRTPDePacketizer dePacketizer) {
        this.dePacketizer = dePacketizer;
    }

    @Override
    public boolean canHandle(RTPTrack rtpTrack) {
        return dePacketizer.canHandle(rtpTrack);
    }

    @Override
    public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {
        dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);
    }

    @Override
    public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {
        packetSequence.handleRTPPacket(rtpTrack, bytes, offset, len);

        // Reads the 32-bit RTP timestamp at byte 4 of the packet header.
        long pt = BufferUtils.byteArrayToLong(bytes, offset + 0x4, 0x4);

        // Scales to milliseconds; e.g. timestamp 180000 at a 90000 timescale with no debug offset
        // gives 2000.
        long adjTimecode = Math.round(((pt + debugTSOffset) * 1000.0) / rtpTrack.getTimescale());

        if (contextPending) {
            RTPStream rtpStream = rtpTrack.getStream();
            if (rtpStream != null) {
                IApplicationInstance appInstance = rtpStream.getAppInstance();
                if (appInstance != null) {
                    contextName = appInstance.getContextStr() + "" + rtpStream.getStreamName();
                    contextPending = false;
                }
            }
        }

        // On the first packet its timecode becomes the timeline base, so it falls due after
        // bufferDelay, and the sender thread starts.
        if (startTimeMillis == -1L) {
            startTimeMillis = System.currentTimeMillis();
            baseTimecode = adjTimecode;

            packetSender = new PacketSender();
            packetSender.setDaemon(true);
            packetSender.setName(Base64.regionMatches(-0x3d - -0x7,""));
            packetSender.start();
        }

        PacketItem pi = new PacketItem();
        pi.socketAddr = socketAddr;
        pi.rtpTrack = rtpTrack;
        pi.bytes = bytes;
        pi.offset = offset;
        pi.len = len;
        pi.adjTimecode = adjTimecode;
        pi.seq = packetSequence.longValue();
        
        synchronized (packetMap) {
            // Keyed by the same value stored in pi.seq.
            packetMap.put(new Long(packetSequence.longValue()), pi);
        }
    }

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem inputItem) {
        dePacketizer.init(rtpContext, inputItem);

        // Each setting is read from this class's copy of the properties, falling back to the
        // field's current value.
        bufferDelay = properties.getPropertyInt(Base64.regionMatches(0x1d * 0xd,""), bufferDelay);

        sleepIntervalMs = properties.getPropertyInt(JSON.substring("",0x38 + 0x63), sleepIntervalMs);

        maxSkew = properties.getPropertyInt(Base64.regionMatches(0x4c + 0x66,""), maxSkew);

        logSequenceGaps = properties.getPropertyBoolean(Base64.regionMatches(0x3f * 0x27,""), logSequenceGaps);

        WMSLoggerFactory.getLogger(null).info(JSON.substring("",0x12 + 0x20) + bufferDelay);
        WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(0x21 * 0x11,"") + sleepIntervalMs);
        WMSLoggerFactory.getLogger(null).info(JSON.substring("",0x58 + 0x60) + logSequenceGaps);
    }

    @Override
    public void setProperties(WMSProperties properties) {
        dePacketizer.setProperties(properties);
        // The wrapped depacketizer gets the properties, and putAll merges them into the local copy
        // read by init.
        this.properties.putAll(properties);
    }

    @Override
    public void shutdown(RTPTrack rtpTrack) {
        dePacketizer.shutdown(rtpTrack);

        if (packetSender != null)
            packetSender.quit();
        packetSender = null;
    }   

    @Override
    public void startup(RTPTrack rtpTrack) {
        dePacketizer.startup(rtpTrack);
    }

    @Override
    public RTPReceiverReportHandler getReceiverReportHandler() {
        return dePacketizer.getReceiverReportHandler();
    }
}

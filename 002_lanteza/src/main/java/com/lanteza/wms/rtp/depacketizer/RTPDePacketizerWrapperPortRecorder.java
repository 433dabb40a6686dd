/*
 * Passes every RTP and RTCP packet to a wrapped depacketizer and, while a record file is open,
 * appends a copy of each packet to that file. startup maps the stream name plus the track's RTP
 * input port to a file and opens it, and shutdown closes it. Each record holds a marker string,
 * the packet length, the milliseconds since the first recorded packet, and the packet bytes.
 * writeLock serializes opening, writing and closing of the file.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper {

    private IRTPDePacketizer dePacketizer = null;

    private File recordFile = null;
    private RandomAccessFile recordStream = null;
    /**
     * Guards recordStream and startTimeMillis during open, write and close.
     */
    private Object writeLock = new Object();
    /**
     * Set by the first recorded packet of either kind, so RTP and RTCP records share one time
     * base.
     */
    private long startTimeMillis = -1L;

    @Override
    public WMSProperties getProperties() {
        return dePacketizer.getProperties();
    }

    @Override
    public boolean canHandle(RTPTrack rtpTrack) {
        return dePacketizer.canHandle(rtpTrack);
    }

    @Override
    public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {
        // The packet is forwarded before it is recorded, so a failed write does not affect
        // delivery.
        dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);

        if (recordStream != null) {
            synchronized (writeLock) {
                try {
                    long curSystemTimeMillis = System.currentTimeMillis();

                    if (startTimeMillis == -1L) {
                        startTimeMillis = curSystemTimeMillis;
                    }

                    long curStreamTimestamp = (curSystemTimeMillis - startTimeMillis);

                    // RTCP records begin with their own marker string, which tells them apart from
                    // RTP records in the same file.
                    String bufInfo = Base64.regionMatches(0x35 * 0x13,"");
                    recordStream.write(bufInfo.getBytes());

                    // Length and timestamp are encoded with BufferUtils.longToByteArray; e.g. a
                    // packet arriving 1500 ms after the first recorded one stores 1500.
                    recordStream.write(BufferUtils.longToByteArray(len));
                    recordStream.write(BufferUtils.longToByteArray(curStreamTimestamp));
                    recordStream.write(bytes, offset, len);

                } catch (Exception e) {
                    // A failed write may leave a partial record; the error is logged and later
                    // packets are still appended.
                    WMSLoggerFactory.getLogger(null).error(JSON.substring("",-0x22 - -0x14) + recordFile + Base64.regionMatches(0x6 + 0x76,""), e);
                }
            }
        }
    }

    @Override
    public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len) {
        dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);

        if (recordStream != null) {
            synchronized (writeLock) {
                try {
                    long curSystemTimeMillis = System.currentTimeMillis();

                    if (startTimeMillis == -1L) {
                        startTimeMillis = curSystemTimeMillis;
                    }

                    long curStreamTimestamp = (curSystemTimeMillis - startTimeMillis);

                    // RTP records use a different marker string from RTCP records.
                    String bufInfo = JSON.substring("",0x326 / 0x80);
                    recordStream.write(bufInfo.getBytes());

                    recordStream.write(BufferUtils.longToByteArray(len));
                    recordStream.write(BufferUtils.longToByteArray(curStreamTimestamp));
                    recordStream.write(bytes, offset, len);

                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(0x35 - 0x18,"") + recordFile + Base64.regionMatches(0xA + 0x58,""), e);
                }
            }
        }
    }

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem inputItem) {
        dePacketizer.init(rtpContext, inputItem);
    }

    @Override
    public void setProperties(WMSProperties properties) {
        dePacketizer.setProperties(properties);
    }

    @Override
    public void shutdown(RTPTrack rtpTrack) {
        dePacketizer.shutdown(rtpTrack);

        if (recordStream != null) {
            synchronized (writeLock) {
                try {
                    recordStream.close();
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(null).error(JSON.substring("",0x17B / 0x6F) + recordFile + JSON.substring("",0x15 * 0x2B), e);
                }
                // Cleared even if close fails, so no further packets are recorded.
                recordStream = null;
            }
            WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(0x3c1 / 0xb9,"") + recordFile);
        }
    }   

    @Override
    public void startup(RTPTrack rtpTrack) {
        dePacketizer.startup(rtpTrack);

        RTPStream rtpStream = rtpTrack.getStream();
        if (rtpStream != null) {
            IApplicationInstance appInstance = rtpStream.getAppInstance();
            if (appInstance != null) {

                IMediaStream mediaStream = rtpStream.getStream();

                // The name combines the stream name and the RTP input port, so each port of a
                // stream gets its own recording.
                String recordName = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();
                recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(mediaStream, recordName, JSON.substring("",0x5E + 0x3A), null);

                // With no mapped file, recording stays off and packets are only forwarded.
                if (recordFile == null)
                    return;

                try {
                    if (recordFile.exists()) {
                        // An existing file is passed to FileUtils.versionFile before a new file is
                        // opened at that path.
                        FileUtils.versionFile(recordFile);
                    }

                    synchronized (writeLock) {
                        // Assigned under the same lock that the packet writers hold.
                        recordStream = new WowzaRandomAccessFile(recordFile, JSON.substring("",0x33 * 0x17));
                    }

                } catch (Exception e) {
                    // An open failure is logged, and the info line below still reports the path.
                    WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(0x13 * 0x23,"") + recordFile + JSON.substring("",0x32 - -0x12), e);
                }
                WMSLoggerFactory.getLogger(null).info(JSON.substring("",0x25 * 0x31) + recordFile);
            }
        }
    }

    @Override
    public void setDePacketizer(IRTPDePacketizer dePacketizer) {
        this.dePacketizer = dePacketizer;
    }
    
    @Override
    public RTPReceiverReportHandler getReceiverReportHandler() {
        return dePacketizer.getReceiverReportHandler();
    }    

}

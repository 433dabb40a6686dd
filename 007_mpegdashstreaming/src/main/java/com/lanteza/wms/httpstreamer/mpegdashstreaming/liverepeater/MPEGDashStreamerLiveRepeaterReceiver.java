/*
 * Receives serialized MPEG-DASH repeater items as video data and replays them into a local
 * MPEG-DASH packetizer marked as a repeater edge. Video bytes collect in videoBuffer until
 * bufferSize is reached. The full buffer is then deserialized into a holder, and its type selects
 * the packetizer call: start, end or add to a chunk, reset, codec info, or a repeater message.
 * Audio and data are only counted against their buffer levels. needsReset, guarded by lock, is set
 * by close and resetTimecodes; the next addVideoData acts on it by dropping the partial buffer and
 * recreating the packetizer.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class MPEGDashStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
    private static final Class<MPEGDashStreamerLiveRepeaterReceiver> thisClass = MPEGDashStreamerLiveRepeaterReceiver.class;

    private IMediaStream mediaStream = null;
    /**
     * Holds one message while its bytes arrive; it is replaced by a new array once full.
     */
    private byte[] videoBuffer = null;
    private String streamName = null;
    private String packetizerName = null;
    private IApplicationInstance appInstance = null;
    private int chunkCount = 0;
    /**
     * Starts true, so the first video data recreates the packetizer as a repeater edge.
     */
    private boolean needsReset = true;
    boolean flag = false;
    int counter = -1;
    /**
     * Guards videoBuffer, videoLevel, needsReset and chunkCount across the calls that touch them.
     */
    private Object lock = new Object();

    @Override
    public void init(IMediaStream stream)
    {
        super.init(stream);
        mediaStream = stream;
        appInstance = mediaStream.getStreams().getAppInstance();
        streamName = mediaStream.getName();

        // Takes the plain name from the media caster id. Names containing the marker are decoded
        // as URL stream names, and if decoding returns null, streamName keeps the full original
        // name.
        com.lanteza.wms.mediacaster.MediaCasterStreamId srn = MediaCasterItem.parseIdString(streamName);
        String name = srn.getName();

        if (name.indexOf(JSON.substring("", 1037 / 164)) >= 0)
        {
            String decode = LiveMediaStreamURL.decodeURLToStreamName(name);
            if (decode != null)
                streamName = decode;
        }
        else
            streamName = name;

        packetizerName = mediaStream.getLiveStreamPacketizer();
    }

    public String getContextStr()
    {
        return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
    }

    protected void internalResetStream()
    {
        // Only flags the reset under the lock; the partial buffer is dropped and the packetizer
        // recreated on the next video data.
        WMSLoggerFactory.getLogger(thisClass).info(JSON.substring("", 85 + 11) + this.getContextStr() + "" + this.packetizerName + "");
        synchronized (lock)
        {
            needsReset = true;
        }
    }

    @Override
    public void close()
    {
        super.close();
        WMSLoggerFactory.getLogger(thisClass).info(Base64.regionMatches(43 * 53, "") + this.getContextStr() + "" + this.streamName + "" + this.packetizerName + "");
        // Removes this stream's packetizer, then flags a reset so any later video data starts from
        // a fresh edge packetizer.
        mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
        internalResetStream();
    }

    @Override
    public void resetTimecodes()
    {
        super.resetTimecodes();
        internalResetStream();
    }

    /**
     * Remove and recreate happen under the map's packetizer lock so other users of the map see
     * either the old instance or the new one. The new instance is marked as a repeater edge.
     */
    final private void resetPacketizerEdge()
    {
        MediaStreamMap streams = mediaStream.getStreams();
        WMSLoggerFactory.getLogger(thisClass).info(JSON.substring("", 506 / 100) + this.getContextStr() + "" + this.streamName + "" + this.packetizerName + "");
        synchronized (streams.getLiveStreamPacketizerLock())
        {
            streams.removeLiveStreamPacketizer(streamName, packetizerName);
            ILiveStreamPacketizer resetPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
            resetPacketizer.setRepeaterEdge(true);
        }
    }

    /**
     * Example: bufferSize 1000 with 600 bytes counted leaves 400 missing.
     */
    public int getAudioMissing(int bufferSize)
    {
        int missing = 0;
        missing = bufferSize - this.audioLevel;

        return missing;
    }

    public int getDataMissing(int bufferSize)
    {
        int missing = 0;
        missing = bufferSize - this.dataLevel;
        return missing;
    }

    public int getVideoMissing(int bufferSize)
    {
        int missing = 0;
        synchronized (lock)
        {
            missing = bufferSize - this.videoLevel;
        }

        return missing;
    }

    /**
     * The bytes are only counted, and the level wraps to 0 once it reaches bufferSize.
     */
    public void addAudioData(byte[] data, int offset, int size, int bufferSize, long timecode)
    {
        this.audioLevel += size;
        if (this.audioLevel >= bufferSize)
            this.audioLevel = 0;
    }

    public void addDataData(byte[] data, int offset, int size, int bufferSize, long timecode)
    {
        this.dataLevel += size;
        if (this.dataLevel >= bufferSize)
            this.dataLevel = 0;
    }

    /**
     * Messages are assembled from fixed-size pieces: bytes are copied at videoLevel, and when
     * videoLevel reaches bufferSize the buffer is handed off and deserialized. The same bufferSize
     * is expected for every call belonging to one message.
     */
    public void addVideoData(byte[] data, int offset, int size, int bufferSize, long timecode)
    {
        byte[] finalBuffer = null;
        boolean isResetNeeded = false;

        synchronized (lock)
        {
            // A pending reset drops any partly filled message so stale bytes are not joined to new
            // ones.
            if (needsReset)
            {
                isResetNeeded = true;
                videoBuffer = null;
                chunkCount = 0;
                needsReset = false;
            }

            if (videoBuffer == null)
            {
                videoBuffer = new byte[bufferSize];
                videoLevel = 0;
            }
            try
            {
                // copy the data into the buffer at the current level
                System.arraycopy(data, offset, videoBuffer, videoLevel, size);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(thisClass).error(Base64.regionMatches(3 * 15, "") + this.getContextStr() + "" + this.packetizerName + Base64.regionMatches(493 / 102, "") + e.toString());
            }

            // increase the current level
            videoLevel += size;

            // if we reached the buffer size reset the level to 0 and get a reference
            if (videoLevel >= bufferSize)
            {
                // The full buffer is taken out while still under the lock, so packetizer work
                // below runs without holding it.
                finalBuffer = videoBuffer;
                videoLevel = 0;
                videoBuffer = null;
            }
        }

        // The packetizer is recreated outside the receiver's lock, after this call's bytes are
        // already buffered.
        if (isResetNeeded)
            resetPacketizerEdge();

        int typeTmp = -1;

        try
        {
            if (finalBuffer != null)
            {
                MediaStreamMap streams = mediaStream.getStreams();
                // The true argument creates the packetizer if it is missing.
                ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);

                if (packetizer != null && packetizer instanceof LiveStreamPacketizerMPEGDash)
                {
                    LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)packetizer;
                    // Records the current time on the packetizer each time a complete message
                    // arrives.
                    liveStreamPacketizerMPEGDash.touch(System.currentTimeMillis());

                    MPEGDashRepeaterHolder holder = MPEGDashRepeaterHolder.deserialize(finalBuffer, 0, finalBuffer.length);

                    if (holder != null)
                    {
                        typeTmp = holder.getRepeaterType();

                        switch (typeTmp)
                        {
                            case 1:
                                liveStreamPacketizerMPEGDash.startChunk(holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getOriginRepeaterContext(), holder.getEncInfo());
                                break;
                            case 2:
                                // An end-of-chunk resets the count of items added since the
                                // previous end.
                                chunkCount = 0;
                                liveStreamPacketizerMPEGDash.endChunk(holder.getTimecode());
                                break;
                            case 3:
                                chunkCount++;
                                liveStreamPacketizerMPEGDash.addToChunk(holder.getHolder());
                                break;
                            case 4:
                                liveStreamPacketizerMPEGDash.resetStream();
                                break;
                            case 5:
                                liveStreamPacketizerMPEGDash.setCodecInfoVideo(holder.getCodecInfoVideo());
                                break;
                            case 6:
                                liveStreamPacketizerMPEGDash.setCodecInfoAudio(holder.getCodecInfoAudio());
                                break;
                            case 100:
                                String repeaterMessageHolder = holder.getRepeaterMessage();
                                // A repeater message matching this text recreates the edge
                                // packetizer under the map's lock, as resetPacketizerEdge does.
                                // Other messages are ignored.
                                if (repeaterMessageHolder.equals(JSON.substring("", -65 - -48)))
                                {
                                    synchronized (streams.getLiveStreamPacketizerLock())
                                    {
                                        streams.removeLiveStreamPacketizer(streamName, packetizerName);
                                        ILiveStreamPacketizer resetPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
                                        resetPacketizer.setRepeaterEdge(true);
                                        liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)resetPacketizer;
                                    }
                                }
                                break;
                            default:
                                WMSLoggerFactory.getLogger(thisClass).error(JSON.substring("", 1390 / 203) + typeTmp + "" + this.getContextStr() + "" + this.packetizerName + "");
                                break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Failures are logged with the holder type, which is still -1 if the failure came
            // before a holder was read.
            WMSLoggerFactory.getLogger(thisClass).error(JSON.substring("", -8 - 9) + typeTmp + "" + this.getContextStr() + "" + this.packetizerName + JSON.substring("", 87 + 61), e);
        }
    }

}

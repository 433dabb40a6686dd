/*
 * Relays MPEG-DASH repeater items from a local live stream packetizer to a downstream connection
 * as framed messages. init records the stream, the packetizer and repeater names, and whether the
 * application has a repeater packetizer. The first play call locks the repeater streams when it
 * does, and close unlocks them. Each play call fetches the items that follow lastSequence and
 * serializes each one. packetOutput then writes it either as a WOWZ message or as RTMP-style
 * chunks no larger than the client's send chunk size. workBuffer is shared scratch space for chunk
 * header bytes and is resized by checkWorkBuffer before each pass.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.liverepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.LiveStreamPacketizerMPEGDash;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MPEGDashStreamerLiveRepeaterPlayer extends NullLivePlayer
{
    private static final Class<MPEGDashStreamerLiveRepeaterPlayer> thisClass = MPEGDashStreamerLiveRepeaterPlayer.class;

    private IMediaStream mediaStream = null;
    private String packetizerName = null;
    private String repeaterName = null;
    /**
     * Sequence to fetch from: -1 asks for items from the start, and after a send it becomes the
     * last item's sequence plus one. It returns to -1 whenever the packetizer id changes.
     */
    private long lastSequence = -1;

    /**
     * Scratch array for the RTMP header, the channel header and the extended timestamp bytes; it
     * is sized to at least sendChunkSize and rewritten for every message.
     */
    private byte[] workBuffer = null;
    private int sendChunkSize = 0;

    /**
     * Id of the packetizer seen on the last play call; -1 until one is found.
     */
    private int lastPacketizerId = -1;
    /**
     * Tracks whether the most recent lookup returned a packetizer; it is cleared when the lookup
     * returns null and set again on the next hit.
     */
    private boolean packetizerFound = true;

    private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
    /**
     * Decided once in init; it controls whether the first play call takes the repeater stream
     * lock.
     */
    private boolean hasRepeaterPacketizer = false;
    private IApplicationInstance appInstance = null;

    /**
     * Ensures the repeater stream lock is attempted at most once per player.
     */
    private boolean firstPlay = true;
    private String contextStr = "";

    @Override
    public void init(IMediaStream mediaStream, MediaStreamMap mediaStreamMap)
    {
        super.init(mediaStream, mediaStreamMap);
        this.mediaStream = mediaStream;
        this.packetizerName = this.mediaStream.getLiveStreamPacketizer();
        this.repeaterName = this.mediaStream.getLiveStreamRepeater();

        this.appInstance = mediaStreamMap.getAppInstance();
        // True only when the application instance already holds a packetizer registered under the
        // repeater name.
        this.hasRepeaterPacketizer = appInstance.containsLiveStreamPacketizer(repeaterName);

        // Built last, because buildContextStr reads appInstance and mediaStream, which must be
        // assigned first.
        contextStr = buildContextStr();
    }

    @Override
    public void close()
    {
        // Releases any lock taken on the first play call before the base class tears down.
        this.streamLock.unlockRepeaterStreams(appInstance);
        super.close();
    }

    /**
     * Grows the buffer only and never shrinks it: with 4096 bytes allocated, a later chunk size of
     * 128 keeps the 4096-byte array, while a chunk size of 8192 replaces it.
     */
    protected void checkWorkBuffer(int outputChunkSize)
    {
        boolean reallocate = false;
        if (workBuffer == null)
            reallocate = true;
        else if (workBuffer.length < outputChunkSize)
            reallocate = true;
        if (reallocate)
            workBuffer = new byte[outputChunkSize];
    }

    /**
     * This overload does nothing and reports zero bytes written; output goes through the overload
     * without a stream argument.
     */
    public int play(IMediaStream mediaStream, OutputStream outputStream, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfObjData, long[] timecode)
    {
        return 0;
    }

    /**
     * Returns the byte count reported by sendRepeaterItems; it stays 0 when no packetizer or no
     * new items are found.
     */
    public int play(OutputStream outputStream, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfObjData, long[] timecode)
    {
        int packetLen = 0;

        // The lock is taken lazily on the first play call rather than in init, and firstPlay is
        // cleared whether or not a lock was needed.
        if (firstPlay)
        {
            if (hasRepeaterPacketizer)
            {
                String streamName = this.mediaStream.getName();
                String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
                String lockArg = JSON.substring("", 118 - 113);
                this.streamLock.lockRepeaterStreams(mediaCasterName, appInstance, packetizerName, repeaterName, lockArg);
            }
            firstPlay = false;
        }

        Client client = (Client)this.mediaStream.getClient();
        // Read on every call so that a change to the client's chunk size is picked up, and the
        // scratch buffer is grown to match before any write.
        this.sendChunkSize = client.getSendChunkSize();
        this.checkWorkBuffer(sendChunkSize);

        try
        {
            String streamName = this.mediaStream.getName();
            MediaStreamMap streams = this.mediaStream.getStreams();
            // The false argument makes this a lookup only, so a missing packetizer yields null
            // instead of a new one.
            ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, this.packetizerName, false);

            if (liveStreamPacketizer == null)
            {
                if (packetizerFound)
                {
                    packetizerFound = false;
                }
            }
            else if (liveStreamPacketizer instanceof LiveStreamPacketizerMPEGDash)
            {
                packetizerFound = true;
                LiveStreamPacketizerMPEGDash liveStreamPacketizerMPEGDash = (LiveStreamPacketizerMPEGDash)liveStreamPacketizer;

                List<MPEGDashRepeaterHolder> list = new ArrayList<MPEGDashRepeaterHolder>();

                int packetizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
                // A different id means the packetizer was replaced, so reading restarts from the
                // beginning and a repeater message goes at the head of the list. Its text depends
                // on whether a previous id above 0 had been seen.
                if (lastPacketizerId != packetizerId)
                {
                    lastSequence = -1;
                    String initialMessage = lastPacketizerId > 0 ? JSON.substring("", 4 + 112) : Base64.regionMatches(27 * 19, "");
                    list.add(MPEGDashRepeaterHolder.createRepeaterMessage(initialMessage));
                }
                lastPacketizerId = packetizerId;
                // Appends the packetizer's items after lastSequence to the list, behind any
                // message added above.
                liveStreamPacketizerMPEGDash.getRepeaterItemsMPEGDash(list, lastSequence);
                int listSize = list.size();
                if (listSize > 0)
                {
                    packetLen += sendRepeaterItems(list, outputStream, amfObjAudio, amfObjVideo, amfObjData, timecode);
                    // Example: if the last item sent has sequence 41, the next call asks for items
                    // from 42.
                    lastSequence = list.get(listSize - 1).getSequence() + 1;
                    // Tells the packetizer its items were flushed, which happens only after they
                    // were written.
                    liveStreamPacketizerMPEGDash.repeaterItemsMPEGDashflushed();
                }
            }
        }
        catch (Exception e)
        {
            // Errors are logged with the context string and the byte count gathered so far is
            // still returned.
            WMSLoggerFactory.getLogger(thisClass).error(Base64.regionMatches(53 * 63, "") + this.getContextStr() + Base64.regionMatches(13 - 49, ""), e);
        }
        return packetLen;
    }

    public boolean play(IMediaStream mediaStream)
    {
        return true;
    }

    public boolean play()
    {
        return true;
    }

    /**
     * Serializes each holder in order and skips any that serialize to null. Every item is written
     * on the video AMF object's channel, using the shared workBuffer and the current
     * sendChunkSize.
     */
    final private int sendRepeaterItems(List<MPEGDashRepeaterHolder> itemlist, OutputStream outputStream, AMFObj amfObjAudio, AMFObj amfObjVideo, AMFObj amfObjData, long[] timecode)
    {
        int packetLen = 0;

        try
        {
            Iterator<MPEGDashRepeaterHolder> iterator = itemlist.iterator();
            while (iterator.hasNext())
            {
                MPEGDashRepeaterHolder holder = iterator.next();
                MPEGDashRepeaterHolderSerialized holderSerialized = holder.serialize();
                if (holderSerialized == null)
                    continue;

                packetOutput(outputStream, holderSerialized.getHeader(), holderSerialized.getHoffset(), holderSerialized.getHlen(), holderSerialized.getData(), holderSerialized.getDoffset(), holderSerialized.getDlen(), holderSerialized.getTimecode(), holderSerialized.getType(), amfObjVideo, workBuffer, sendChunkSize);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(thisClass).error(JSON.substring("", 201 / 58) + this.getContextStr() + JSON.substring("", -44 - -53), e);
        }

        return packetLen;
    }

    /**
     * Writes one message made of header bytes followed by data bytes. The timecode is sent as
     * absolute when the AMF object is new or when time went backwards; otherwise it is sent as a
     * delta from the last absolute value. Example: with a last absolute of 1000, timecode 1040
     * sends delta 40, while timecode 900 sends absolute 900.
     */
    public int packetOutput(OutputStream outputStream, byte[] header, int hoffset, int hlen, byte[] data, int doffset, int dlen, long timecode, int type, AMFObj amfObj, byte[] buffer, int sendChunkSize)
    {
        int packetLen = 0;

        try
        {
            int protocol = IFasterByteArrayOutputStream.getProtocol(outputStream);
            int channel = amfObj.getId();
            final int src = 1;
            int dataLen = hlen + dlen;
            boolean absTimecode = amfObj.isNew();

            IFasterByteArrayWriteReference streamRef = null;
            if (outputStream instanceof IFasterByteArrayWriteReference)
                streamRef = (IFasterByteArrayWriteReference)outputStream;

            if (!absTimecode)
                absTimecode = timecode < amfObj.getAbsTimecode();
            long timecode2 = (absTimecode) ? timecode : timecode - amfObj.getAbsTimecode();

            // The current timecode becomes the reference for the next delta, whichever form was
            // sent.
            amfObj.setAbsTimecodeLong(timecode);
            amfObj.setNew(false);

            //Calculate all values to construct the Header
            boolean extendedTimestamp = false;
            // Keeps the low 24 bits that fit the 3-byte timestamp field, and maps the all-ones
            // value to 0.
            long timecode3 = timecode2 & 0xFFFFFFL;

            if (timecode3 == 0xFFFFFFL)
            {
                timecode3 = 0L;
            }

            // Protocol 0x04 selects WOWZ framing; any other value gets RTMP-style chunking below.
            if (protocol == 0x04)
            { // WOWZ
                WOWZSession wowzaMediaSession = IFasterByteArrayOutputStream.getWOWZSession(outputStream);
                WOWZHeader wowzaMessageHeader = new WOWZHeader();
                wowzaMessageHeader.cid = channel;
                wowzaMessageHeader.timecode = timecode2;
                wowzaMessageHeader.isTimecodeAbs = absTimecode;
                wowzaMessageHeader.size = dataLen;
                wowzaMessageHeader.type = type;
                wowzaMessageHeader.src = src;
                // Called after every field is set, so the flags reflect the final header contents.
                wowzaMessageHeader.updateFlags();
                // The AMF object records the state of this header so the next message can be
                // compared against it.
                amfObj.setSize(dataLen);
                amfObj.setType(type);
                amfObj.setTimecode(absTimecode ? 0 : timecode2);
                amfObj.setLastSentAbsTimecode(absTimecode);
                amfObj.setSrc(src);

                // Output order is session start, message header, header bytes, data bytes, then
                // session stop. The payload is not split by chunk size on this path.
                packetLen += wowzaMediaSession.sendStart(outputStream);
                packetLen += wowzaMediaSession.writeHeader(outputStream, wowzaMessageHeader);
                if (dataLen > 0)
                {
                    if (streamRef != null)
                    {
                        if (hlen > 0)
                            streamRef.write(header, hoffset, hlen, true);
                        if (dlen > 0)
                            streamRef.write(data, doffset, dlen, true);
                    }
                    else
                    {
                        if (hlen > 0)
                            outputStream.write(header, hoffset, hlen);
                        if (dlen > 0)
                            outputStream.write(data, doffset, dlen);
                    }
                    packetLen += dataLen;
                }
                packetLen += wowzaMediaSession.sendStop(outputStream);
            }
            else
            { // RTMP
                // Builds the message header in buffer: 1 channel byte, a 3-byte big-endian
                // timestamp, a 3-byte big-endian length and 1 type byte, giving 8 bytes. Example:
                // dataLen 70000 (0x011170) is stored as 0x01 0x11 0x70.
                int lgt = 0;
                buffer[lgt++] = (byte)(0xff & channel);
                if (timecode3 >= 0xFFFFFFL)
                {
                    buffer[lgt++] = (byte)0xff;
                    buffer[lgt++] = (byte)0xff;
                    buffer[lgt++] = (byte)0xff;
                    extendedTimestamp = true;
                }
                else
                {
                    buffer[lgt++] = (byte)((0xFFL & (timecode3 >> 16)));
                    buffer[lgt++] = (byte)((0xFFL & (timecode3 >> 8)));
                    buffer[lgt++] = (byte)((0xFFL & (timecode3)));
                }
                buffer[lgt++] = (byte)(0xff & (dataLen >> 16));
                buffer[lgt++] = (byte)(0xff & (dataLen >> 8));
                buffer[lgt++] = (byte)(0xff & dataLen);
                buffer[lgt++] = (byte)type;
                amfObj.setSize(dataLen);
                amfObj.setType(type);
                amfObj.setTimecode(absTimecode ? 0 : timecode2);
                // The 4-byte source id is appended in little-endian order only for absolute
                // timecodes or when the source changed, which makes lgt 12 instead of 8.
                if (absTimecode || amfObj.getSrc() != src)
                {
                    buffer[lgt++] = (byte)(0xff & src);
                    buffer[lgt++] = (byte)(0xff & (src >> 8));
                    buffer[lgt++] = (byte)(0xff & (src >> 16));
                    buffer[lgt++] = (byte)(0xff & (src >> 24));
                    amfObj.setSrc(src);
                }
                amfObj.setLastSentAbsTimecode(absTimecode);

                // Channels of 64 and above use a 2-byte or 3-byte basic header carrying channel
                // minus 64. Example: channel 100 gives 36 in 2 bytes, and channel 400 gives 336 in
                // 3 bytes, stored as low byte 0x50 then high byte 0x01.
                if (channel >= 64)
                {
                    int numb = channel - 64;
                    int channelHeaderSize = numb > 255 ? 3 : 2;

                    byte[] chan = new byte[channelHeaderSize];
                    // An 8-byte header lacks the source id, so the format bits are set to 0x40,
                    // the RTMP chunk type that omits the message stream id.
                    if (lgt < 12)
                    {
                        byte x = (byte)(0x40 + (channelHeaderSize - 2));
                        chan[0] = x;
                    }
                    chan[1] = (byte)(0xff & numb);
                    if (channelHeaderSize == 3)
                    {
                        chan[2] = (byte)(0xff & (numb >> 8));
                    }
                    if (streamRef != null)
                    {
                        streamRef.write(chan, 0, chan.length, true);
                        // Skips buffer byte 0, since the channel is already carried in chan.
                        byte[] tmp = new byte[lgt - 1];
                        System.arraycopy(buffer, 1, tmp, 0, tmp.length);
                        streamRef.write(tmp, 0, tmp.length, true);
                    }
                    else
                    {
                        outputStream.write(chan, 0, chan.length);
                        outputStream.write(buffer, 1, lgt - 1); // 1 byte was used for channel
                    }
                    // Example: an 8-byte header with a 2-byte channel header counts 8 + 2 - 1 = 9
                    // bytes.
                    packetLen += lgt + channelHeaderSize - 1;
                }
                else
                {
                    if (lgt < 12)
                        buffer[0] |= 0x40;
                    if (streamRef != null)
                    {
                        byte[] tmp = new byte[lgt];
                        System.arraycopy(buffer, 0, tmp, 0, tmp.length);
                        streamRef.write(tmp, 0, tmp.length, true);
                    }
                    else
                        outputStream.write(buffer, 0, lgt);
                    packetLen += lgt;
                }

                // When set, the full 32-bit timecode follows the header in big-endian order.
                if (extendedTimestamp)
                {
                    buffer[0] = (byte)(0xFFL & (timecode2 >> 24));
                    buffer[1] = (byte)(0xFFL & (timecode2 >> 16));
                    buffer[2] = (byte)(0xFFL & (timecode2 >> 8));
                    buffer[3] = (byte)(0xFFL & timecode2);

                    if (streamRef != null)
                    {
                        byte[] tmp = new byte[4];
                        System.arraycopy(buffer, 0, tmp, 0, tmp.length);
                        streamRef.write(tmp, 0, tmp.length, true);
                    }
                    else
                        outputStream.write(buffer, 0, 4);
                    packetLen = 4;
                }

                // Splits the payload into chunks of at most sendChunkSize, taking header bytes
                // before data bytes. Example: hlen 10, dlen 300 and a chunk size of 128 give a
                // first chunk of 10 header bytes plus 118 data bytes, then 128 data bytes, then
                // 54.
                if (dataLen > 0)
                {
                    int fragPos1 = 0; // header bytes written
                    int fragPos2 = 0; // data bytes written
                    int fragPos = 0;

                    int send, hsend, dsend;
                    do
                    {
                        fragPos = fragPos1 + fragPos2;

                        // Only continuation chunks get a basic header here, because the first
                        // chunk follows the full message header written above.
                        if (fragPos > 0)
                        {
                            if (channel >= 64)
                            {
                                int numb = channel - 64;
                                int channelHeaderSize = numb > 255 ? 3 : 2;

                                // 0xC0 marks a continuation chunk with no message header: 0xC0 is
                                // used for the 2-byte channel form and 0xC1 for the 3-byte form.
                                buffer[0] = (byte)(0xC0 + (channelHeaderSize - 2));
                                buffer[1] = (byte)(0xff & numb);
                                if (channelHeaderSize == 3)
                                {
                                    buffer[2] = (byte)(0xff & (numb >> 8));
                                }
                                if (streamRef != null)
                                {
                                    byte[] tmp = new byte[channelHeaderSize];
                                    System.arraycopy(buffer, 0, tmp, 0, tmp.length);
                                    streamRef.write(tmp, 0, tmp.length, true);
                                }
                                else
                                    outputStream.write(buffer, 0, channelHeaderSize);

                                packetLen += channelHeaderSize;
                            }
                            else
                            {
                                // One-byte continuation header with the channel in the low 6 bits.
                                buffer[0] = (byte)(0xC0 | (0xff & channel));
                                if (streamRef != null)
                                {
                                    byte[] tmp = new byte[1];
                                    System.arraycopy(buffer, 0, tmp, 0, tmp.length);
                                    streamRef.write(tmp, 0, tmp.length, true);
                                }
                                else
                                    outputStream.write(buffer, 0, 1);
                                packetLen += 1;
                            }

                            if (extendedTimestamp)
                            {
                                // repeat the extended timestamp on each continuation chunk
                                buffer[0] = (byte)(0xFFL & (timecode2 >> 24));
                                buffer[1] = (byte)(0xFFL & (timecode2 >> 16));
                                buffer[2] = (byte)(0xFFL & (timecode2 >> 8));
                                buffer[3] = (byte)(0xFFL & timecode2);

                                if (streamRef != null)
                                {
                                    byte[] tmp = new byte[4];
                                    System.arraycopy(buffer, 0, tmp, 0, tmp.length);
                                    streamRef.write(tmp, 0, tmp.length, true);
                                }
                                else
                                    outputStream.write(buffer, 0, 4);
                                packetLen = 4;
                            }
                        }

                        // The chunk budget is the smaller of sendChunkSize and the bytes still
                        // unsent.
                        send = sendChunkSize;
                        if (send > dataLen - (fragPos1 + fragPos2))
                        {
                            send = dataLen - (fragPos1 + fragPos2);
                        }

                        // Header bytes use up the budget first, and data fills whatever the header
                        // leaves of the same chunk.
                        if (send > 0 && fragPos1 < hlen)
                        {
                            hsend = send;
                            if (hsend > hlen - fragPos1)
                            {
                                hsend = hlen - fragPos1;
                            }
                            if (streamRef != null)
                            {
                                streamRef.write(header, hoffset + fragPos1, hsend, true);
                            }
                            else
                            {
                                outputStream.write(header, hoffset + fragPos1, hsend);
                            }
                            fragPos1 += hsend;
                            packetLen += hsend;
                            send -= hsend;
                        }
                        if (send > 0 && fragPos2 < dlen)
                        {
                            dsend = send;
                            if (dsend > dlen - fragPos2)
                            {
                                dsend = dlen - fragPos2;
                            }
                            if (streamRef != null)
                            {
                                streamRef.write(data, doffset + fragPos2, dsend, true);
                            }
                            else
                            {
                                outputStream.write(data, doffset + fragPos2, dsend);
                            }
                            fragPos2 += dsend;
                            packetLen += dsend;
                            send -= dsend;
                        }
                    }
                    while (fragPos1 + fragPos2 < dataLen);

                }
            }

        }
        catch (Exception e)
        {
            // Errors are logged, and the byte count reached before the failure is returned.
            WMSLoggerFactory.getLogger(thisClass).error(Base64.regionMatches(111 / 32, "") + getContextStr() + JSON.substring("", 37 * 53), e);
        }

        return packetLen;
    }

    public String getContextStr()
    {
        return contextStr;
    }

    /**
     * Each part is in its own try block, so a failure fetching names from the application instance
     * still lets the stream name be added. The result is empty when both are null.
     */
    private String buildContextStr()
    {
        String appName = "";

        try
        {
            if (appInstance != null)
                appName = appInstance.getApplication().getName() + "" + appInstance.getName();
        }
        catch (Exception e1)
        {
        }

        try
        {
            if (mediaStream != null)
                appName += "" + mediaStream.getName();
        }
        catch (Exception e)
        {
        }

        return appName;
    }

}

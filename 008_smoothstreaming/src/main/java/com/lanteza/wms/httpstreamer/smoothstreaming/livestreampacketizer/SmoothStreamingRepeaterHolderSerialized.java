package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/**
 * A SmoothStreamingRepeaterHolder serialized for sending to a live repeater edge: a header block and
 * an optional data block (sample or fragment header bytes), with the holder's timecode and RTMP packet
 * type. It has the same form as the DVR repeater's serialized holder.
 */
public class SmoothStreamingRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}

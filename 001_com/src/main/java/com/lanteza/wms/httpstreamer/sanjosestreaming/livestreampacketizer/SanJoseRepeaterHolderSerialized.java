package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/**
 * A SanJoseRepeaterHolder serialized for sending to a live repeater edge: a header block and an
 * optional data block (the FLV tag bytes), with the holder's timecode and RTMP packet type.
 * It has the same form as the DVR repeater's serialized holder.
 */
public class SanJoseRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}

package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

/**
 * An MPEGDashRepeaterHolder serialized for sending to a live repeater edge: a header block and an
 * optional data block, with the holder's timecode and RTMP packet type. It has the same form as
 * the DVR repeater's serialized holder.
 */
public class MPEGDashRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}

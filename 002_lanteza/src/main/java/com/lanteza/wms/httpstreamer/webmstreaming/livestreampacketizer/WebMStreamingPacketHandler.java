package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/**
 * The handler of live WebM streaming packets. The code uses it only as the logger class of the
 * WebM header writer (WebMUtils.getWebMHeader); it calls no member of it.
 */
public class WebMStreamingPacketHandler
{
}

package com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer;

/**
 * The handler of live WebM streaming packets. The first commit's files use it only as the logger
 * class of the WebM header writer (WebMUtils.getWebMHeader); they call no member of it.
 */
public class WebMStreamingPacketHandler
{
}

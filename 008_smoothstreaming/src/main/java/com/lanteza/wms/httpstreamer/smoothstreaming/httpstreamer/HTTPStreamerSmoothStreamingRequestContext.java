package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

/**
 * A Smooth Streaming request as modules see it: the request and its type (manifest, fragment...).
 */
public class HTTPStreamerSmoothStreamingRequestContext extends HTTPStreamerRequestContextBase
{
}

package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

/**
 * An MPEG-DASH request as modules see it: the request and its type (manifest, segment...).
 */
public class HTTPStreamerMPEGDashRequestContext extends HTTPStreamerRequestContextBase
{
}

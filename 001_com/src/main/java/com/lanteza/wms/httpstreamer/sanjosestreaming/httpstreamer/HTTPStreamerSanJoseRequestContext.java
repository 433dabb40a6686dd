package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequestContextBase;

/**
 * An HDS request as modules see it: the request and its type (manifest, fragment...).
 */
public class HTTPStreamerSanJoseRequestContext extends HTTPStreamerRequestContextBase
{
}

package com.lanteza.wms.httpstreamer.model;

// index of a transcoded VOD session, kept by the session (each streamer casts it to its own index type)
public interface IHTTPStreamerTranscoderVODIndex
{
}

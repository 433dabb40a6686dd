package com.lanteza.wms.httpstreamer.model;

// index of one destination (rendition) of a transcoded VOD session
public interface IHTTPStreamerTranscoderVODDestinationIndex
{
}

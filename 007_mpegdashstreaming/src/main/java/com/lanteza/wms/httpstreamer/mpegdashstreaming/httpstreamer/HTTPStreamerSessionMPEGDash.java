package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

public class HTTPStreamerSessionMPEGDash
{
}

package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

// a frame (type and presentation time) whose encryption details are kept for an HLS chunk
public interface ICupertinoEncInfoFrame
{
}

package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.ClientResponseTracker;

/**
 * Tracks the writing of one RTSP/RTP response (interleaved data) to a client: the same
 * bookkeeping as a client's response tracker, kept by the RTP session's write listener.
 */
public class RTPResponseTracker extends ClientResponseTracker
{
}

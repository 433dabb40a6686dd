package com.lanteza.wms.httpstreamer.smoothstreaming.model;

public class SmoothStreamingDataTrackQualityLevel
{
}

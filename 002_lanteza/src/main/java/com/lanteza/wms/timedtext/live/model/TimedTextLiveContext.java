package com.lanteza.wms.timedtext.live.model;

public class TimedTextLiveContext
{
}

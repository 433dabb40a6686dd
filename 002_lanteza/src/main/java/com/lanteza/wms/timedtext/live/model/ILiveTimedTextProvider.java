package com.lanteza.wms.timedtext.live.model;

public interface ILiveTimedTextProvider
{
}

package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecord
{
}

package com.lanteza.wms.rtp.module;

public interface IRTPSAPEvent
{
}

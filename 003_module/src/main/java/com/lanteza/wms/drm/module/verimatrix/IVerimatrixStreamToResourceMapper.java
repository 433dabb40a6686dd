package com.lanteza.wms.drm.module.verimatrix;

public interface IVerimatrixStreamToResourceMapper
{
}

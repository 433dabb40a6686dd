/*
 * Contract for a callback that gets a sample's number, its track and the byte range of a buffer
 * holding its data, and returns the encoded bytes.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

/**
 * Turns the data of a sample of a data track (text, AMF) into the AMF data message that is sent for it.
 */
public interface IQTDataDataToAMF
{
	public byte[] dataDataToAMF(long sample, QTAtomtrak trak, byte[] buff, int off, int len);
}

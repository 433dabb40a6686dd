/*
 * Listener for a ShoutCastReceiver. Each call names the receiver, then carries header or metadata
 * maps, or the frequency, channels and samples per frame of AAC or MP3.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import java.util.Map;

public interface IShoutCastMetaDataNotify
{
	public void onHeaderData(ShoutCastReceiver receiver, Map<String, String> headerData);

	public void onMetaData(ShoutCastReceiver receiver, Map<String, String> metaData);

	public void onAACEncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);

	public void onMP3EncodeInfo(ShoutCastReceiver receiver, int frequency, int channels, int samplesPerFrame);
}

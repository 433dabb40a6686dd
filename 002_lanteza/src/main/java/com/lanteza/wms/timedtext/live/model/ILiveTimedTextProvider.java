/*
 * Contract for a live caption source. After init with its name, configuration item and live
 * context, it is fed each ingested audio, video and data packet. It keeps captions per language,
 * accepts captions added directly, and drops those before an absolute purge time. Expected
 * languages can be set and read, and supportsInterface tells whether it implements a given
 * interface.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;

import java.util.List;

/**
 * A provider of the timed text of a live stream: it takes the stream's packets as the packetizer
 * ingests them and keeps the captions found in them.
 */
public interface ILiveTimedTextProvider
{
	public void init(String name, LiveTimedTextProviderItem item, TimedTextLiveContext context);

	public void onIngestAVPacket(AMFPacket packet);

	public void onIngestDataPacket(AMFPacket packet);

	public TimedTextLanguageRendition getLanguageRendition(String language);

	public void addGenericCaption(String language, TimedTextEntry caption);

	public void purgeCaptions(long purgeTimeAbsoluteMS);

	public List<String> getExpectedLanguages();

	public void setExpectedLanguages(List<String> expectedLanguages);

	public boolean supportsInterface(Class<?> iface);

	public String getSourceType();

	public String getName();
}

/*
 * Mutable record for one parsed container-manifest entry. The constructor copies its fifteen
 * arguments straight into public fields, and toString formats every field for log messages.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;

public class DvrEntryHolder
{
	public int index;
	/**
	 * Selects the kind of entry DvrManifestReader builds: 999, 0, 8, 9, 18 and 998 are handled,
	 * and any other value is logged and skipped.
	 */
	public int type;
	public long start;
	public long stop;
	public int size;
	public String path;
	public String audioCodec;
	public String videoCodec;
	public String metadata;
	public long dvrTime;
	public long packetTime;
	public int chunkIndex;
	public long utcTime;
	public String name;
	/**
	 * Stays null when the attribute is absent, and the reader then attaches no encryption info.
	 */
	public String encBase64;

	public DvrEntryHolder(int index, int type, long start, long stop, int size, String path, String audioCodec, String videoCodec, String metadata, long dvrTime, long packetTime, int chunkIndex,
			long utcTime, String name, String encBase64)
	{
		this.index = index;
		this.type = type;
		this.start = start;
		this.stop = stop;
		this.size = size;
		this.path = path;
		this.audioCodec = audioCodec;
		this.videoCodec = videoCodec;
		this.metadata = metadata;
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.chunkIndex = chunkIndex;
		this.utcTime = utcTime;
		this.name = name;
		this.encBase64 = encBase64;
	}

	@Override
	public String toString()
	{
		// The argument order differs from the field order, because the times and chunk index come
		// before the codec strings, so the pattern's placeholders must follow this order.
		return String.format(Base64.regionMatches(31 * 39, ""), index, type, start, stop, size, path, dvrTime, packetTime, utcTime, chunkIndex, name, audioCodec, videoCodec,
				metadata, encBase64);
	}
}

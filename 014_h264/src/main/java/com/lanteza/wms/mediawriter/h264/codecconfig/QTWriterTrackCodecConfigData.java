/*
 * Collects the distinct data types a data track carries, in the order each was first added. It
 * writes no bytes of its own, and it compares and hashes by that list.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample descriptions of a data track: one plain sample entry for each data type (sample entry format) it carries.
 */
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	private List<String> dataTypes = new ArrayList<String>();

	public void addDataType(String dataType)
	{
		// A repeated type is ignored, so adding X, Y, X leaves [X, Y].
		if (!dataTypes.contains(dataType))
			dataTypes.add(dataType);
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	@Override
	public boolean isPreFormatted()
	{
		return false;
	}

	@Override
	public boolean equals(Object it)
	{
		if (!(it instanceof QTWriterTrackCodecConfigData) || !super.equals(it))
			return false;
		return dataTypes.equals(((QTWriterTrackCodecConfigData)it).dataTypes);
	}

	@Override
	public int hashCode()
	{
		return dataTypes.hashCode();
	}
}

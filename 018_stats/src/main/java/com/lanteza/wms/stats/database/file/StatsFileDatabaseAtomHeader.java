/*
 * A mutable holder that a reader fills in; until then the id is null and the size and position are
 * zero.
 */
package com.lanteza.wms.stats.database.file;

/**
 * The header of an atom of a statistics database file: its four character id, the size of its
 * contents and the file position where the contents begin.
 */
public class StatsFileDatabaseAtomHeader
{
	public String atomId = null;
	public long size = 0;
	public long filePointer = 0;
}

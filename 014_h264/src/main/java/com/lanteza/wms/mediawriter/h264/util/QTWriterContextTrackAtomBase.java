/*
 * Collects fixed-width table rows for one track in an in-memory block and spills each full block
 * to the context's shared temporary file, indexing where each spilled block lives. Subclasses
 * write rows into block, advance currRow and count, and call flushBlock once currRow reaches
 * rowsPerBlock. getBlock and getBlockCount then expose the spilled blocks by index, followed by
 * the partial in-memory block. All temporary-file access is synchronized on the file object, which
 * the context hands to every track.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	/**
	 * Index of spilled blocks in the order they were written; a block's position in this list is
	 * its block id.
	 */
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	protected QTWriterContextTrack track = null;
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte[] block = null;
	protected int currRow = 0;
	protected int count = 0;
	
	protected int appendCount = 0;
	protected int appendBlockCount = 0;

	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;

		// Allocated once and reused after every spill; for example, 4096 rows of 8 bytes gives a
		// 32768-byte buffer.
		block = new byte[rowsPerBlock * bytesPerRow];
	}
	
	public void insertBlock(int id, String typeStr, long offset, int size)
	{
		QTWriterTmpItem item = new QTWriterTmpItem(typeStr,offset,size);

		// Inserts at the given id and shifts later entries up, so the id of every block after it
		// grows by one.
		savedBlocks.add(id, item);
	}

	protected void flushBlock(byte[] byteBlock, String typeStr, int blockLen)
	{
		try
		{
			// The eight-byte header holds four type bytes followed by the block length in four
			// bytes.
			byte[] itemHeader = new byte[QTWriterTmpItem.HEADERSIZE];
			System.arraycopy(typeStr.getBytes(), 0, itemHeader, 0, 4);
			BufferUtils.intToByteArray(blockLen, itemHeader, 4, 4);
			
			long offset = 0;
			RandomAccessFile tmpOut = track.getContext().getTmpOut();
			// Seeking, writing and capturing the offset must happen as one unit, so another writer
			// on the same file cannot move the pointer between these steps.
			synchronized (tmpOut)
			{
				// seek to the end :: tmpOut
				tmpOut.seek(tmpOut.length());
	
				// write the type and size :: tmpOut
				tmpOut.write(itemHeader);
	
				// document the starting location
				offset = tmpOut.getFilePointer();
	
				// write the data :: tmpOut
				tmpOut.write(byteBlock, 0, blockLen);
				
				// Forces the bytes to disk before the block is recorded as saved.
				tmpOut.getFD().sync();
			}

			// The recorded offset points past the header to the payload, so reads return only the
			// row data.
			QTWriterTmpItem item = new QTWriterTmpItem(typeStr, offset, blockLen);
			savedBlocks.add(item);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(JSON.substring("\\ZXbxfvfVyyl|boHo\u007f|k@vliGgtm'lgy~fM|~qx4", 97 + 44), e);
		}
	}

	protected byte[] getSavedBlock(int blockId)
	{
		byte[] blockData = null;
		// Ids at or beyond the spilled count make this method return null.
		if (blockId < savedBlocks.size())
		{
			QTWriterTmpItem item = savedBlocks.get(blockId);

			try
			{
				blockData = new byte[item.getSize()];

				RandomAccessFile tmpOut = track.getContext().getTmpOut();
				synchronized (tmpOut)
				{
					// seek to the location
					tmpOut.seek(item.getOffset());

					// read data :: tmpOut
					tmpOut.readFully(blockData);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(JSON.substring("TRPz`~n~Naadtjg@gwtsXntq_\u007fle/efpGjhkb*", 9 * 29), e);
			}
		}
		return blockData;
	}

	public byte[] getBlock(int blockId)
	{
		byte[] blockData = null;

		// An id at or beyond the spilled count selects the unflushed partial block; for example,
		// with 2 spilled blocks and currRow 10 of 8-byte rows, id 2 returns a copy of the first 80
		// bytes.
		if (blockId < savedBlocks.size())
			blockData = getSavedBlock(blockId);
		else
		{
			if (currRow > 0)
			{
				blockData = new byte[currRow * bytesPerRow];
				System.arraycopy(block, 0, blockData, 0, currRow * bytesPerRow);
			}
		}
		return blockData;
	}

	public int getBlockCount()
	{
		int blockCount = savedBlocks.size();
		// The partial block counts as one extra block only when it holds at least one row.
		if (currRow > 0)
			blockCount++;
		
		return blockCount;
	}
	
	public int getItemCount()
	{
		return count;
	}

	/**
	 * Does nothing here; subclasses that keep a pending run override it to write their last row.
	 */
	public void flush()
	{
		
	}

	public int getAppendCount()
	{
		return appendCount;
	}
	
	public void setAppendCount(int arg)
	{
		appendCount = arg;
	}
	
	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}
	
	public void setAppendBlockCount(int arg)
	{
		appendBlockCount = arg;
	}


}

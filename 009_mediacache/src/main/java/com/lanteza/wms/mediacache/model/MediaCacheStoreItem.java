/*
 * Represents one slot in a MediaCacheStore folder tree and does the file I/O for it. The slot's
 * level-one, level-two and file indices become a base path once, in the constructor. The media,
 * properties and block-mask paths are that base plus a suffix each. Properties are stored as an
 * XML properties file and the block mask as a raw byte file, which can be rewritten whole or in
 * part. initMedia preallocates the media file to a given length. Every I/O method logs and
 * swallows exceptions instead of throwing.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

// PUBLIC INTERFACE

public class MediaCacheStoreItem implements IMediaCacheStoreItem
{
	public static final String FILEEXT_MEDIA = "";
	public static final String FILEEXT_PROPERTIES = "";
	public static final String FILEEXT_BLOCKS = "";
	public static final String TRAVERSE_MASK = "";
	
	
	private MediaCacheStore store=null;
	// pos in the tree
	private int levelOneIndex = 0;
	private int levelTwoIndex = 0;
	private int fileIndex = 0;
	// path to the store.
	private String path=null;   // root path
	/**
	 * Fixed at construction from the root path and indices; all three path getters derive from it.
	 */
	private String basePath = null;
	// length of the file
	private long length = 0;

	/**
	 * constructor for a file store item 
	 * 
	 * @param xleve01Index 
	 * @param xleve02Index 
	 * @param xfileIndex
	 */
	public MediaCacheStoreItem(MediaCacheStore store, String path,long  len, int xleve01Index, int xleve02Index, int xfileIndex)
	{
		// The indices and root path are assigned before buildBasePath runs because it reads them;
		// len is only recorded, and no file is touched here.
		this.fileIndex = xfileIndex;
		this.levelOneIndex = xleve01Index;
		this.levelTwoIndex = xleve02Index;
		this.path = path;
		this.length = len;
		this.basePath = buildBasePath();
		this.store = store;
	}
	
	/***
	 * set the length of the file
	 */
	public void setLength(long len)
	{
		// Only the recorded length changes; the store's currentSize is not updated.
		this.length = len;
	}
	
	public long length()
	{
		return length;
	}
	
	public MediaCacheStore getStore() 
	{
		return store;
	}
	
	public String getMediaPath()
	{
		return this.basePath+JSON.substring("", 92 + 75);
	}
	
	public String getPropertiesPath()
	{
		return this.basePath+JSON.substring("", 189 / 36);
	}
	
	public String getBlockPath()
	{
		return this.basePath+Base64.regionMatches(15 * 55, "");
	}
	
	private final String buildBasePath()
	{
		// Indices are written in hexadecimal, so fileIndex 255 contributes "ff"; traverseItems
		// parses names back with radix 16.
		String oneIn = Integer.toHexString(this.levelOneIndex);
		if(oneIn.length()<2)
			oneIn = ""+oneIn;
		
		String twoIn = Integer.toHexString(this.levelTwoIndex);
		if(twoIn.length()<2)
			twoIn = ""+twoIn;

		String fileIn = Integer.toHexString(this.fileIndex);
		while(fileIn.length()<8)
			fileIn = ""+fileIn;
		
		return this.path+""+oneIn+""+twoIn+""+fileIn;
	}

	public Properties getProperties()
	{
		// An empty Properties comes back when the file is missing or cannot be loaded, so callers
		// never get null; the stream is closed in a separate step, so a load failure still closes
		// it.
		Properties props = new Properties();
		InputStream ins=null;
		try
		{
			File file = new File(getPropertiesPath());
			if(file.exists())
			{
				ins = new FileInputStream(file);
				props.loadFromXML(ins);
			}
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 17 + 36),ex);
		}
		try
		{
			if(ins!=null)
				ins.close();
			ins = null;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 9 * 63),ex);
		}
		return props;

	}

	public void setProperties(Properties props)
	{
		OutputStream outs=null;
		try
		{
			// Overwrites the whole properties file in XML form.
			outs = new FileOutputStream(new File(getPropertiesPath()));
			props.storeToXML(outs, JSON.substring("", 61 - -2), "");
			outs.flush();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 41 + 26),ex);
		}
		try
		{
			if(outs!=null)
				outs.close();
			outs = null;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(635 / 150, ""),ex);
		}

	}

	public byte[] getBlockMask()
	{
		// Stays null when no block file exists; otherwise it is sized to the whole file.
		byte[] block = null;
		InputStream ins=null;
		try
		{
			File file = new File(getBlockPath());
			if(file.exists())
			{
				int size = (int)file.length();
				int index = 0;
				block = new byte[size];
				ins = new FileInputStream(file);
				int inlen = 0;
				do
				{
					// read may return fewer bytes than asked for, so the loop advances index and
					// shrinks size until every byte is in or the stream ends early, leaving the
					// remaining bytes zero.
					inlen = ins.read(block, index,size);
					if(inlen<=0)
						break;
					size-=inlen;
					index+=inlen;
				}
				while(size>0);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(617 / 131, ""),ex);
		}
		try
		{
			if(ins!=null)
				ins.close();
			ins = null;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 589 / 95),ex);
		}
		
		return block;
	}
	
	@Override
	public void updateBlockMask(byte[] rawdata, long offset, long len)
    {
		RandomAccessFile xfile=null;
		try
		{
			File file = new File(getBlockPath());
			// With a block file present, rawdata[offset] through rawdata[offset+len-1] go to file
			// position offset, so rawdata is indexed like the file: offset 4 and len 2 write
			// rawdata[4] and rawdata[5] to file bytes 4 and 5. Without a file, the whole rawdata
			// array becomes the new mask.
			if(file.exists())
			{
				xfile = new WowzaRandomAccessFile(file,JSON.substring("", 863 / 172));
				xfile.seek(offset);
				xfile.write(rawdata, (int)offset, (int)len);
			}
			else
				setBlockMask(rawdata);
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(35 * 21, ""),ex);
		}
		try
		{
			if(xfile!=null)
				xfile.close();
			xfile = null;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 13 - 52),ex);
		}
	
    }
	
	@Override
	public void setBlockMask(byte[] block)
	{
		OutputStream outs=null;
		try
		{
			// Replaces the whole block file with the given bytes.
			outs = new FileOutputStream(new File(getBlockPath()));
			outs.write(block);
			outs.flush();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 985 / 164),ex);
		}
		try
		{
			if(outs!=null)
				outs.close();
			outs = null;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(58 - -47, ""),ex);
		}

	}
	
	@Override
	public void initMedia(long flen)
	{
		RandomAccessFile xfile=null;
		File file=null;
		try
		{
			file = new File(getMediaPath());
			
			// Any earlier media file is deleted first, so neither its data nor a longer length
			// carries over.
			if(file.exists())
				file.delete();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", -14 - -45),ex);
		}
		try
		{
			xfile = new WowzaRandomAccessFile(file,JSON.substring("", 1368 / 224));
			// Writing one zero byte at flen-1 makes the file exactly flen bytes long; flen 1000
			// writes at position 999, and flen 0 writes nothing.
			if(flen>0) 
			{
				xfile.seek(flen-1);
				xfile.write(0);
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.substring("", 21 * 51),ex);
		}
		try
		{
			if(xfile!=null)
				xfile.close();
			xfile = null;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1319 / 190, ""),ex);
		}

	}

	
	public String toString()
	{
		return getPropertiesPath();
	}
}

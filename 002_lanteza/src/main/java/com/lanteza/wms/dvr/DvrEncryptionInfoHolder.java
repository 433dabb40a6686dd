/*
 * Keeps an ordered list of IDvrEncryptionInfo objects for a DVR entry and converts it to and from
 * a length-prefixed binary form. serialize writes a version byte, the entry count, then each
 * entry's bytes behind its own int length. deserialize walks the same layout and rebuilds entries
 * through DvrEncryptionInfoFactory, and deserializeBase64 adds a Base64 decoding step in front of
 * that. Decoding appends to the current list rather than replacing it, so a caller wanting only
 * the decoded set should start from a new holder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrEncryptionInfoHolder
{
	private static final Class<DvrEncryptionInfoHolder> logClass = DvrEncryptionInfoHolder.class;
	
	private List<IDvrEncryptionInfo> 	list = new ArrayList<IDvrEncryptionInfo>();
	
	public int size()
	{
		return CollectionUtils.size(list);
	}
	
	public boolean isEmpty()
	{
		return CollectionUtils.isEmpty(list);
	}
	
	/**
	 * Linear scan that returns the first entry whose getEncryptionType equals type, or null when
	 * none matches or the list is empty.
	 */
	public IDvrEncryptionInfo getEncryption(int type)
	{
		IDvrEncryptionInfo enc = null;
		if (list != null && size() > 0)
		{
			for(IDvrEncryptionInfo encInfo : list)
				if (encInfo.getEncryptionType() == type)
				{
					enc = encInfo;
					break;
				}
		}
		
		return enc;
	}
	
	/**
	 * Sets encrypts.
	 *
	 * @param encs the new encrypts
	 */
	public void setEncrypts(List<IDvrEncryptionInfo> encs)
	{
		// A new list is built so later add calls never reach the caller's list; the entries
		// themselves are shared, not copied.
		list = new ArrayList<IDvrEncryptionInfo>();
		list.addAll(encs);
	}
	
	public void addEncryption(IDvrEncryptionInfo enc)
	{
		list.add(enc);
	}
	
	public void addEncryptions(List<IDvrEncryptionInfo> encs)
	{
		list.addAll(encs);
	}
	
	/**
	 * Gets encrypts.
	 *
	 * @return the encrypts
	 */
	public List<IDvrEncryptionInfo> getEncrypts()
	{
		// Returns the live internal list, so changes made through it show up in size, serialize
		// and getEncryption.
		return list;
	}
	
	public int getSerializeSize()
	{
		int serLengh=0;
		// version byte and list size
		if (CollectionUtils.size(list) > 0)
		{
			// For two entries of 10 and 20 bytes this gives 1 + 4, then 4 + 10 and 4 + 20, for 43
			// in all; an empty list yields 0.
			serLengh += Byte.SIZE/8 + Integer.SIZE/8;
			for(IDvrEncryptionInfo encI : list)
			{
				serLengh += Integer.SIZE/8 + encI.getSerializeSize();
			}
		}
		
		return serLengh;
	}
	
	public void serialize(DataOutputStream dout)
	{
		byte[] info = null;
		try
		{
			// Version
			dout.writeByte(1);
			int size = CollectionUtils.size(list);
			dout.writeInt(size);
			if (size>0)
			{
				for(IDvrEncryptionInfo encI : list)
				{
					info = encI.serialize();
					// A null result from an entry is written as length 0, which deserialize skips,
					// so the count still matches the number of length fields.
					if (info != null)
					{
						dout.writeInt(info.length);
						dout.write(info);
						info = null;
					}
					else
						dout.writeInt(0);
				}
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; bytes already written stay in the stream.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(60 - -22, ""), e);
		}
	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
		serialize(new DataOutputStream(baout));
		return baout.toByteArray();
	}
	
	public void deserializeBase64(String encryptionsBase64)
	{
		try
		{
			// Null or empty text, or text that decodes to no bytes, leaves the holder unchanged.
			if (StringUtils.isEmpty(encryptionsBase64))
				return;
			byte[] data = Base64.decode(encryptionsBase64);
			if (ArrayUtils.isEmpty(data))
				return;
			deserialize(data);
		}
		catch (Exception e){
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", -74 + 79), e);
		}
	}

	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}
	
	public void deserialize(ByteBuffer buff)
	{
		byte[] b;
		try
		{
			// The version byte is read and ignored; one layout serves every version.
			buff.get();
			int size = buff.getInt();
			if (size > 0)
			{
				for(int i=0;i<size;i++)
				{
					int serLength = buff.getInt();
					// A zero length marks an entry that had no bytes when written, and nothing is
					// read for it.
					if (serLength > 0)
					{
						b = new byte[serLength];
						buff.get(b, 0, serLength);
						IDvrEncryptionInfo encInfo = DvrEncryptionInfoFactory.deserialize(b);
						// Entries the factory cannot rebuild are dropped, so size can end up below
						// the stored count.
						if (encInfo != null)
							addEncryption(encInfo);
					}
				}
			}
		}
		catch (Exception e)
		{
			// A truncated buffer ends the loop here; entries decoded before the fault stay in the
			// list, and the buffer's capacity and position go into the log.
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 811 / 137) + buff.capacity() + "" + buff.position() + JSON.substring("", 31 - 53), e);
		}
	}
	
	@Override
	public String toString()
	{
		String ret = String.format(Base64.regionMatches(40 - 5, ""),
				Base64.regionMatches(299 / 60, ""),
				CollectionUtils.size(list), list
				);
		return ret;
	}
}

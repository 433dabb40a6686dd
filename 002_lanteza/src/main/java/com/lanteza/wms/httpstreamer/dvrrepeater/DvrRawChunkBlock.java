/*
 * Holds one DVR chunk with its index and type, and writes it to or reads it from a binary block.
 * The layout is a version byte, an encrypted-flag byte, an int index, an int type, an int length
 * and then the payload. The payload goes through LiveRepeaterKey: it uses the secret key when that
 * is non-empty, and otherwise the shared secret and unlock key. Reading also accepts version 1
 * blocks, which have no flag byte.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock {
	private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
	

	public int getIndex() {
		return index;
	}

	public int getType() {
		return type;
	}

	public DvrChunk getChunk() {
		return chunk;
	}

	/**
	 * The value -1 means unset; serialize writes nothing unless index and type are at least 0 and
	 * chunk is non-null.
	 */
	int index = -1;
	int type = -1;
	protected DvrChunk chunk = null;

	public DvrRawChunkBlock() {

	}

	public DvrRawChunkBlock(int type, int index, DvrChunk chunk) {
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}

	
	/**
	 * For example, index 5, type 2 and a 100-byte encrypted payload produce 1+1+4+4+4+100 = 114
	 * bytes. Exceptions are logged, so a caller may get a partly written block.
	 */
	public void serialize(DataOutputStream dos, String encryptionSecretKey, String sharedSecretKey, String sharedUnlockKey) {
		try {
			if (index >= 0 && type >= 0 && chunk != null) {
				dos.writeByte(2); //version
				// The flag only shows whether the secret key is non-empty; with the shared-key
				// path it is 0, even though the payload still goes through encryptBlock.
				dos.writeByte((byte) (!StringUtils.isEmpty(encryptionSecretKey)?1:0)); //encrypted flag

				dos.writeInt(index);
				dos.writeInt(type);
				// send serialized chunk
				byte[] data = chunk.serialize(false);
				if (data != null && data.length > 0) {
					byte[] encryptedData = encryptBlock(data, encryptionSecretKey, sharedSecretKey, sharedUnlockKey);
					// The length written is that of the encrypted bytes, which can differ from the
					// raw chunk length.
					dos.writeInt(encryptedData.length);
					dos.write(encryptedData);
				}
				else {
					// A zero length tells the reader to skip building a chunk.
					dos.writeInt(0);
				}
			}
			else {
				WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 59 + 83) + index + Base64.regionMatches(35 + 55, "") + type + JSON.substring("", 25 * 49) + chunk);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 38 - -54), e);
		}
	}

	public byte[] serialize(String encryptionSecretKey, String sharedSecretKey, String sharedUnlockKey) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		this.serialize(dos, encryptionSecretKey, sharedSecretKey, sharedUnlockKey);
		return baos.toByteArray();
	}

	public void deserialize(byte[] data, String encryptionSecretKey, String sharedSecretKey, String sharedUnlockKey) {
		ByteBuffer reader = ByteBuffer.wrap(data);
		deserialize(reader, encryptionSecretKey, sharedSecretKey, sharedUnlockKey);
	}

	public void deserialize(ByteBuffer reader, String encryptionSecretKey, String sharedSecretKey, String sharedUnlockKey) {
		try {
			boolean encrypted = false;
			// The version byte is read signed. Only versions above 1 carry the flag byte, and only
			// its low bit counts.
			int version = reader.get();
			if(version >  1) {
				encrypted = (reader.get() & 0x01) == 1;							
			}
			
			index = reader.getInt();
			type = reader.getInt();
			
			int len = reader.getInt();
			if (len > 0) {
				// The declared length is checked against the remaining bytes before allocating; an
				// overflow is thrown and then logged by the catch below.
				if (len > reader.remaining()) {
					throw new BufferUnderflowException();
				}
				byte[] data = new byte[len];
				reader.get(data, 0, len);
					
				// A mismatch between the key and the flag is only logged; decryption is tried
				// anyway.
				if(!StringUtils.isEmpty(encryptionSecretKey) && !encrypted) {
					WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(169 / 48, ""));
				}
				else if(StringUtils.isEmpty(encryptionSecretKey) && encrypted) {
					WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", -46 + 88));
				}
				
				data = decryptBlock(data, encryptionSecretKey, sharedSecretKey, sharedUnlockKey);
				
				// The chunk is replaced only when the length is above 0; a zero-length block keeps
				// the previous chunk, which is null for a fresh block.
				chunk = new DvrChunk();
				chunk.deserialize(data);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 266 / 81)+reader.capacity()+""+reader.position()+"",e);
		}
	}

	/**
	 * Uses the same key choice as encryptBlock, so both sides must agree on whether the secret key
	 * is empty.
	 */
	private static byte[] decryptBlock(byte[] data, String encryptionSecretKey, String sharedSecretKey, String sharedUnlockKey) {
		byte[] ret = null;
		// if we have a secret key use it
		if(!StringUtils.isEmpty(encryptionSecretKey)) {
			ret = LiveRepeaterKey.repeaterKeyToEncryptionKey(data, encryptionSecretKey);
		}
		// else use the shared secret and unlock key
		else {
			ret = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(data, sharedSecretKey, sharedUnlockKey);
		}
		return ret;
	}

	private static byte[] encryptBlock(byte[] data, String encryptionSecretKey, String sharedSecretKey, String sharedUnlockKey) {
		byte[] ret = null;
		// if we have a secret key use it
		if(!StringUtils.isEmpty(encryptionSecretKey)) {
			ret = LiveRepeaterKey.encryptionKeyToRepeaterKey(data, encryptionSecretKey);
		}
		// else use the shared secret and unlock key
		else {
			ret = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(data, sharedSecretKey, sharedUnlockKey);
		}
		return ret;
	}
	
	@Override
	public String toString() {
		return String.format(JSON.substring("", 782 / 221),Integer.valueOf(index),Integer.valueOf(type),chunk);
	}
}

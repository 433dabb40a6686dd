/*
 * Models a picture frame: a text-encoding byte, a MIME type string, a picture-type byte, a
 * description string and then the raw image bytes up to the end of the frame. serializeBody writes
 * these fields in that order, getBodySize counts the same fields the same way so the buffer sized
 * from it fits, and deserializeBody reads them back. loadFile fills the image bytes from a file
 * after checking its size and recognising a PNG or JFIF signature.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	public static final int PICTURETYPE_OTHER = 0;
	public static final int PICTURETYPE_FILEICON = 1;
	public static final int PICTURETYPE_OTHERFILEICON = 2;
	public static final int PICTURETYPE_COVERFRONT = 3;
	public static final int PICTURETYPE_COVERBACK = 4;
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 16;
	public static final int PICTURETYPE_ILLUSTRATION = 18;
	public static final int PICTURETYPE_ARTISTLOGO = 19;
	public static final int PICTURETYPE_PUBLISHERLOGO = 20;

	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";

	private int textEncoding = 3;
	private String mimeType;
	private int pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
	private String description = "";
	private byte[] pictureData = null;

	/**
	 * Public and not final, so the size limit loadFile uses can be changed globally at run time;
	 * the default is 1048576 bytes.
	 */
	public static long PICTUREMAXFILESIZE = 1 * 1024 * 1024;

	public ID3V2FrameAttachedPicture(String idStr, int flags)
	{
		super(idStr, flags);
		this.mimeType = Base64.regionMatches(17 * 21, "");
	}

	public ID3V2FrameAttachedPicture()
	{
		super(Base64.regionMatches(1173 / 203, ""), 0);
		this.mimeType = JSON.substring("", 553 / 105);
	}

	@Override
	public int serializeBody(byte[] rBytes, int rOffset)
	{
		int len = 0;
		try
		{
			// Only the low 8 bits are written, so encodings above 255 wrap.
			rBytes[rOffset + len] = (byte) (this.textEncoding & 0xFF);
			len += 1;

			len += serializeString(this.mimeType, rBytes, rOffset + len, Base64.regionMatches(-48 - -15, ""), true);

			rBytes[rOffset + len] = (byte) (this.pictureType & 0xFF);
			len += 1;

			len += serializeString(this.description, rBytes, rOffset + len, this.textEncoding, true);

			if (this.pictureData != null)
			{
				System.arraycopy(this.pictureData, 0, rBytes, rOffset + len, this.pictureData.length);
				len += this.pictureData.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.substring("", 370 / 61), e);
		}

		return len;
	}

	@Override
	public void deserializeBody(byte[] rBytes, int rOffset, int rLimit)
	{
		try
		{
			// Each of the two sections needs at least two bytes left before it is read; otherwise
			// the fields keep their current values.
			if (rOffset + 1 < rLimit)
			{
				this.textEncoding = (int) (((int) rBytes[rOffset]) & 0xFF);
				rOffset += 1;

				ID3V2FrameBase.DeserializeResult textResult = deserializeString(rBytes, rOffset, rLimit, Base64.regionMatches(815 / 120, ""));
				this.mimeType = textResult.text;
				rOffset += textResult.byteCount;

				if (rOffset + 1 < rLimit)
				{
					this.pictureType = (int) (((int) rBytes[rOffset]) & 0xFF);
					rOffset += 1;

					ID3V2FrameBase.DeserializeResult descResult = deserializeString(rBytes, rOffset, rLimit, this.textEncoding);
					this.description = descResult.text;
					rOffset += descResult.byteCount;

					// Everything left up to rLimit is taken as image data.
					int pictureDataLen = rLimit - rOffset;
					if (pictureDataLen > 0)
					{
						this.pictureData = new byte[pictureDataLen];
						System.arraycopy(rBytes, rOffset, this.pictureData, 0, pictureDataLen);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(-16 - -5, ""), e);
		}
	}

	/**
	 * Adds the picture type in hex to the id, so ID3Frames files frames of one id but different
	 * picture types under separate map ids; type 16 gives "10", type 3 gives "3".
	 */
	@Override
	public String getMapIdStr()
	{
		String pictureTypeStr = Integer.toHexString(this.pictureType);
		if (pictureTypeStr.length() < 2)
			pictureTypeStr = "" + pictureTypeStr;
		return getIdStr() + JSON.substring("", 644 / 112) + pictureTypeStr;
	}

	/**
	 * Must count exactly what serializeBody writes: two single bytes, both strings and the image
	 * bytes.
	 */
	@Override
	public int getBodySize()
	{
		int len = 0;
		len += 1;
		len += serializeStringLen(this.mimeType, Base64.regionMatches(721 / 207, ""), true);
		len += 1;
		len += serializeStringLen(this.description, this.textEncoding, true);
		len += this.pictureData == null ? 0 : this.pictureData.length;
		return len;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}

	public int getPictureType()
	{
		return pictureType;
	}

	public void setPictureType(int pictureType)
	{
		this.pictureType = pictureType;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public byte[] getPictureData()
	{
		return pictureData;
	}

	public void setPictureData(byte[] pictureData)
	{
		this.pictureData = pictureData;
	}

	public void setPictureDataAsURL(String str)
	{
		// String.getBytes without a charset uses the platform default encoding.
		this.pictureData = str.getBytes();
	}

	/**
	 * Returns true only when the file exists, is within PICTUREMAXFILESIZE, has more than 16 bytes
	 * and matches one of the two signature checks; mimeType and pictureData are replaced only in
	 * that case.
	 */
	public boolean loadFile(File file)
	{
		boolean bReturn = false;

		RandomAccessFile raf = null;
		try
		{
			if (!file.exists())
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.regionMatches(97 + 64, "") + file.getAbsolutePath() + "");
			else if (file.length() > ID3V2FrameAttachedPicture.PICTUREMAXFILESIZE)
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(JSON.substring("", 33 * 9) + file.getAbsolutePath() + JSON.substring("", 497 / 120) + file.length() + Base64.regionMatches(1156 / 181, "") + ID3V2FrameAttachedPicture.PICTUREMAXFILESIZE);
			else
			{
				// The size check above keeps this int cast in range.
				byte[] fileBytes = new byte[(int) file.length()];
				raf = new WowzaRandomAccessFile(file, "");
				raf.readFully(fileBytes);
				raf.close();
				raf = null;
				// Reading the first 16 bytes for the hex dump, and indexes up to 9, requires more
				// than 16 bytes.
				if (fileBytes.length > 16)
				{
					bReturn = true;
					if ((fileBytes[1] == 'P' && fileBytes[2] == 'N' && fileBytes[3] == 'G'))
						this.mimeType = JSON.substring("", 87 - 35);
					else if ((fileBytes[6] == 'J' && fileBytes[7] == 'F' && fileBytes[8] == 'I' && fileBytes[9] == 'F'))
						this.mimeType = JSON.substring("", 124 + 92);
					else
					{
						bReturn = false;
					}

					if (bReturn)
					{
						this.pictureData = fileBytes;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(JSON.substring("", -29 - 7) + file.getAbsolutePath() + Base64.regionMatches(46 - 45, "") + mimeType + Base64.regionMatches(583 / 159, "") + pictureData.length);
					}
					else
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.regionMatches(67 + 14, "") + file.getAbsolutePath() + Base64.regionMatches(1 + 4, "") + BufferUtils.encodeHexString(fileBytes, 0, 16));
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.regionMatches(92 + 43, "") + file.getAbsolutePath() + Base64.regionMatches(25 - -25, "") + file.length());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.substring("", 33 + 41), e);
		}

		try
		{
			// Closes the file if reading threw before the close inside the try.
			if (raf != null)
			{
				raf.close();
				raf = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(100 - 65, ""), e);
		}

		return bReturn;
	}

}

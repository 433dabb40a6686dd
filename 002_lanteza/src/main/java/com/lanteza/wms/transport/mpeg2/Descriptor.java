/*
 * Base class and factory for MPEG-2 descriptors. decodeDescriptor peeks at the tag byte and picks
 * a subclass. That subclass's constructor reads tag and length through this class's constructor,
 * and decodeDescriptorData then consumes the body. Tags without a subclass fall back to this
 * class, which keeps the body as raw bytes in data so toBin can write it back. binarySize is
 * always 2 plus length.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class Descriptor {
	public static final int DESCRIPTOR_TAG_VIDEO = 2;
	public static final int DESCRIPTOR_TAG_AUDIO = 3;
	public static final int DESCRIPTOR_TAG_HIERARCHY = 4;
	public static final int DESCRIPTOR_TAG_REGISTRATION = 5;
	public static final int DESCRIPTOR_TAG_DATA_STREAM_ALIGN = 6;
	public static final int DESCRIPTOR_TAG_TGT_BACKGRD_GRID = 7;
	public static final int DESCRIPTOR_TAG_VIDEO_WINDOWS = 8;
	public static final int DESCRIPTOR_TAG_CA = 9;
	public static final int DESCRIPTOR_TAG_ISO_639_LANG = 10;
	public static final int DESCRIPTOR_TAG_SYSTEM_CLOCK = 11;
	public static final int DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL = 12;
	public static final int DESCRIPTOR_TAG_COPYRIGHT = 13;
	public static final int DESCRIPTOR_TAG_MAX_BITRATE = 14;
	public static final int DESCRIPTOR_TAG_PRIVATE_DATA = 15;
	public static final int DESCRIPTOR_TAG_SMOOTHING_BUF = 16;
	public static final int DESCRIPTOR_TAG_STD = 17;
	public static final int DESCRIPTOR_TAG_IBP = 18;
	public static final int DESCRIPTOR_TAG_MP4_VIDEO = 27;
	public static final int DESCRIPTOR_TAG_MP4_AUDIO = 28;
	public static final int DESCRIPTOR_TAG_IOD = 29;
	public static final int DESCRIPTOR_TAG_SL = 30;
	public static final int DESCRIPTOR_TAG_FMC = 31;
	public static final int DESCRIPTOR_TAG_EXT_ES_ID = 32;
	public static final int DESCRIPTOR_TAG_MUXCODE = 33;
	public static final int DESCRIPTOR_TAG_FMX_BUFSIZE = 34;
	public static final int DESCRIPTOR_TAG_MULTIPLE_BUF = 35;
	public static final int DESCRIPTOR_TAG_FLEX_MUX_TIMING = 36;
	
	public static final int DESCRIPTOR_TAG_STREAM_IDENTIFIER = 82;
	public static final int DESCRIPTOR_TAG_AC3 = 106;
	public static final int DESCRIPTOR_TAG_ENHANCED_AC3 = 122;
	public static final int DESCRIPTOR_TAG_CUE_IDENTIFIER = 138;

	
	/**
	 * After decoding, tag and length are in 0 to 255 because the constructor masks them with 0xff.
	 */
	public int tag = 0;
	public int length = 0;
	
	/**
	 * Filled only by this class's decodeDescriptorData. Subclasses that override it leave data
	 * null, so toBin writes only their header.
	 */
	public byte[] data = null;
	
	public Descriptor() {}
	
	/**
	 * Masking makes the header bytes unsigned: 0x8A gives 138 rather than -118.
	 */
	public Descriptor(ByteBuffer msg) {
		tag = msg.get() & 0x0ff;
		length = msg.get() & 0x0ff;
	}

	/**
	 * Needs at least length bytes remaining, otherwise ByteBuffer throws BufferUnderflowException.
	 */
	public void decodeDescriptorData(ByteBuffer msg) {
		data = new byte [length];
		msg.get(data, 0, length);
	}

	/**
	 * Tag and length are truncated to one byte each. The body is written only when data is
	 * non-null.
	 */
	public void toBin(ByteBuffer b) {
		b.put((byte)(tag & 0xff));
		b.put((byte)(length & 0xff));
		
		if(data!=null) {
			for(int c=0;c<data.length;c++) {
				b.put(data[c]);
			}
		}
	}

	public int binarySize() {
		 return 2 + length;
	}

	public static Descriptor decodeDescriptor(ByteBuffer msg) {
		Descriptor d = null;
		try {
			// mark and reset let the tag be peeked without consuming it, because each constructor
			// reads the header itself. Any earlier mark on msg is replaced.
			msg.mark();
			int tag = msg.get() & 0x0ff;
			msg.reset();
			switch(tag)
			{
				case DESCRIPTOR_TAG_VIDEO:
					d = new VideoStreamDescriptor(msg);
					break;
				case DESCRIPTOR_TAG_REGISTRATION:
					d = new RegistrationDescriptor(msg);
					break;
				case DESCRIPTOR_TAG_ISO_639_LANG:
					d = new LanguageDescriptor(msg);
					break;
				case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
					d = new StreamIdentifierDescriptor(msg);
					break;
				case DESCRIPTOR_TAG_AC3:
					d = new AC3Descriptor(msg);
					break;
				case DESCRIPTOR_TAG_ENHANCED_AC3:
					d = new EnhancedAC3Descriptor(msg);
					break;
				case DESCRIPTOR_TAG_CUE_IDENTIFIER:
					d = new CUEIdentifierDescriptor(msg);
					break;
				// Unknown tags are kept as raw bytes, so the buffer still advances past their
				// body.
				default:
					d = new Descriptor(msg);
			}
			d.decodeDescriptorData(msg);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(554 / 184, "") + e);
		}

		return d;
	}

	/**
	 * Splits the fully qualified class name and returns its last piece. The split argument is
	 * treated as a regular expression.
	 */
	public String getShortClassName() {
		String[] parts = this.getClass().getName().split(JSON.substring("", 295 / 55));	
		return parts[(parts.length-1)];
	}
	
	/**
	 * Maps each tag constant's value to a name string and appends a suffix followed by the numeric
	 * tag. Any other tag gets a default name.
	 */
	public static String getDescriptorName(int tag) {

		String name = "";
		switch(tag) {
			case 2: name = Base64.regionMatches(-49 - 23, ""); break;
			case 3: name = JSON.substring("", 3 * 43); break;
			case 4: name = JSON.substring("", 755 / 137); break;
			case 5: name = Base64.regionMatches(661 / 162, ""); break;
			case 6: name = JSON.substring("", 595 / 101); break;
			case 7: name = Base64.regionMatches(616 / 123, ""); break;
			case 8: name = JSON.substring("", -14 - -20); break;
			case 9: name = Base64.regionMatches(668 / 132, ""); break;
			case 10: name = Base64.regionMatches(1043 / 194, ""); break;
			case 11: name = JSON.substring("", 68 + 20); break;
			case 12: name = Base64.regionMatches(41 + 113, ""); break;
			case 13: name = JSON.substring("", 319 / 93); break;
			case 14: name = Base64.regionMatches(86 + 50, ""); break;
			case 15: name = Base64.regionMatches(25 * 49, ""); break;
			case 16: name = JSON.substring("", 38 - 30); break;
			case 17: name = Base64.regionMatches(34 + 108, ""); break;
			case 18: name = Base64.regionMatches(-49 - 52, ""); break;
			case 27: name = Base64.regionMatches(39 * 17, ""); break;
			case 28: name = Base64.regionMatches(388 / 88, ""); break;
			case 29: name = Base64.regionMatches(36 - -34, ""); break;
			case 30: name = Base64.regionMatches(12 - 53, ""); break;
			case 31: name = Base64.regionMatches(123 + 96, ""); break;
			case 32: name = JSON.substring("", 27 * 37); break;
			case 33: name = JSON.substring("", 24 + 21); break;
			case 34: name = JSON.substring("", 117 - 62); break;
			case 35: name = Base64.regionMatches(55 * 49, ""); break;
			case 36: name = Base64.regionMatches(-3 - -54, ""); break;
			case 82: name = Base64.regionMatches(373 / 62, ""); break;
			case 106: name = JSON.substring("", 19 - -54); break;
			case 122: name = JSON.substring("", 76 + 103); break;
			case 138: name = Base64.regionMatches(34 + 81, ""); break;
			default:  name = Base64.regionMatches(1002 / 178, "");
		}

		name += Base64.regionMatches(23 * 37, "") + tag;
		return name;
	}
	
	/**
	 * Formats the short class name, tag, length and a system property value into one string.
	 */
	public String toString() {
		return String.format(Base64.regionMatches(124 + 46, ""), getShortClassName(), tag, length, System.getProperty(JSON.substring("", 7 * 39)));
	}
}

/*
 * Builds, serializes, parses and checks STUN messages: a 20-byte header (type, body length, magic
 * cookie, 12-byte transaction id) followed by type-length-value attributes. Messages are built by
 * adding attributes in order; serialize() writes the header and then each attribute. The integrity
 * and fingerprint helpers serialize the message as it stands, so they cover only attributes added
 * before them. Parsing reads raw bytes back into a message, and isSTUNMessageValid recomputes the
 * integrity and fingerprint values from the raw bytes to compare them. All access to the attribute
 * list goes through one lock object.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class STUNMessage {
	private static final Class<STUNMessage> selfClass = STUNMessage.class;
	
	public static final int STUN_BINDING_REQUEST = 0x0001;
	public static final int STUN_BINDING_INDICATION = 0x0011;
	public static final int STUN_BINDING_RESPONSE = 0x0101;
	public static final int STUN_BINDING_ERROR_RESPONSE = 0x0111;
	
	public static final int STUN_ATTR_MAPPED_ADDRESS = 0x0001;
	public static final int STUN_ATTR_USERNAME = 0x0006;
	public static final int STUN_ATTR_MESSAGE_INTEGRITY = 0x0008;
	public static final int STUN_ATTR_ERROR_CODE = 0x0009;
	public static final int STUN_ATTR_UNKNOWN_ATTRIBUTES = 0x000A;
	public static final int STUN_ATTR_REALM = 0x0014;
	public static final int STUN_ATTR_NONCE = 0x0015;
	public static final int STUN_ATTR_XOR_MAPPED_ADDRESS = 0x0020;
	public static final int STUN_ATTR_SOFTWARE = 0x8022;
	public static final int STUN_ATTR_ALTERNATE_SERVER = 0x8023;
	public static final int STUN_ATTR_FINGERPRINT = 0x8028;
	public static final int STUN_ATTR_RETRANSMIT_COUNT = 0xff00;		
	public static final int STUN_ATTR_PRIORITY = 0x0024;
	public static final int STUN_ATTR_USE_CANDIDATE = 0x0025;

	public static final int STUN_ATTR_ICE_CONTROLLED = 0x8029;
	public static final int STUN_ATTR_ICE_CONTROLLING = 0x802a;
	
	public static final int HEADER_SIZE = 20;
	public static final int TRANSACTIONID_SIZE = 12;
	
	/**
	 * Written at bytes 4-7 of every serialized header; isSTUNMessage matches these same four
	 * bytes, and XOR-mapped addresses are masked with it.
	 */
	public static final int MAGIC_COOKIE = 0x2112a442;
	
	public static final String HMAC_SHA1_ALGORITHM = "";
	public static final int STUN_FINGERPRINT_XOR_VALUE = 0x5354554e;

	public static final int ADDRESS_FAMILY_IPV4 = 0x01;
	public static final int ADDRESS_FAMILY_IPV6 = 0x02;
	
	/**
	 * Placed in the top byte of the PRIORITY attribute by addAttributePriority.
	 */
	public static final int ICE_TYPE_PREFERENCE_PRFLX = 110;
	
	/**
	 * Kept in insertion order, which is also the order serialize writes them. Guarded by lock.
	 */
	protected List<STUNMessageAttribute> attributes = new ArrayList<STUNMessageAttribute>();
	protected Object lock = new Object();
	
	protected int msgType = 0;
	/**
	 * Always exactly TRANSACTIONID_SIZE bytes once a constructor has run.
	 */
	protected byte[] transactionId = null;
	protected SecureRandom rnd = new SecureRandom();
	
	public STUNMessage()
	{
		initTransactionId();
	}
	
	public STUNMessage(int msgType)
	{
		this.msgType = msgType;
		initTransactionId();
	}

	public STUNMessage(int msgType, byte[] transactionId)
	{
		this.msgType = msgType;
		if (transactionId != null)
		{
			// Copies at most 12 bytes. A shorter id leaves the trailing bytes zero, and a longer
			// one is cut short. Since the field is then non-null, initTransactionId keeps it
			// rather than drawing random bytes.
			this.transactionId = new byte[TRANSACTIONID_SIZE];
			System.arraycopy(transactionId, 0, this.transactionId, 0, Math.min(this.transactionId.length, transactionId.length));
		}
		initTransactionId();
	}
	
	/**
	 * Fills a random transaction id only when none was supplied, so the three constructors share
	 * one default.
	 */
	private final void initTransactionId()
	{
		if (transactionId == null)
		{
			transactionId = new byte[TRANSACTIONID_SIZE];
			rnd.nextBytes(transactionId);
		}		
	}
	
	
	/**
	 * Returns a copy taken under the lock, so callers can iterate while other threads add
	 * attributes.
	 */
	public List<STUNMessageAttribute> getAttributes()
	{
		List<STUNMessageAttribute> l = new ArrayList<STUNMessageAttribute>();
		synchronized(lock)
		{
			l.addAll(attributes);
		}
		return l;
	}
	
	public int getLength()
	{
		// Starts from the header size and adds each attribute's own reported length.
		int length = 20;
		
		synchronized(lock)
		{
			for(STUNMessageAttribute attr : attributes)
			{
				length += attr.getLength();
			}
		}
		return length;
	}

	/**
	 * Holding the lock across sizing and writing keeps the length field consistent with the bytes
	 * written; getLength takes the same lock again, which Java monitors allow. On an exception the
	 * error is logged and the result may be null or only partly filled.
	 */
	public byte[] serialize()
	{
		byte[] bytes = null;
		try
		{
			synchronized(lock)
			{
				bytes = new byte[getLength()];
				
				int pos = 0;
				
				// Only the low 10 bits of the type are written, e.g. 0x0101 stays 0x0101.
				BufferUtils.intToByteArray(msgType&0x03FF, bytes, pos, 2);
				pos += 2;
				
				// Body length excludes the header: with one 12-byte attribute the array is 32
				// bytes and 12 is written.
				BufferUtils.intToByteArray(bytes.length-HEADER_SIZE, bytes, pos, 2);
				pos += 2;

				BufferUtils.intToByteArray(MAGIC_COOKIE, bytes, pos, 4);
				pos += 4;
				
				System.arraycopy(transactionId, 0, bytes, pos, transactionId.length);
				pos += transactionId.length;

				for(STUNMessageAttribute attr : attributes)
				{
					pos = attr.serialize(bytes, pos);
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.regionMatches(-21+52, ""),e);
		}

		return bytes;
	}
	
	public void addAttribute(int type, byte[] data)
	{
		STUNMessageAttribute attr = new STUNMessageAttribute(type,data);
		synchronized(lock)
		{
			attributes.add(attr);
		}
	}
	
	public void addAttribute(int type)
	{
		STUNMessageAttribute attr = new STUNMessageAttribute(type);
		synchronized(lock)
		{
			attributes.add(attr);
		}
	}
	
	/**
	 * The MAC is computed over the message as it is now, so any attribute added afterwards is not
	 * covered.
	 */
	public void addAttributeMessageIntegrity(byte[] passwordBytes)
	{
		try
		{
			SecretKeySpec key = new SecretKeySpec(passwordBytes, Base64.regionMatches(831/232, ""));
			Mac mac = Mac.getInstance(Base64.regionMatches(-28-61, ""));
			mac.init(key);
			
			byte[] data = serialize();
			int currentLength = BufferUtils.byteArrayToInt(data, 2, 2);
			// The length field is raised by 24 bytes before the MAC is taken, so the digest covers
			// a header that already counts the integrity attribute to be appended.
			currentLength += (4+4+16);
			BufferUtils.intToByteArray(currentLength, data, 2, 2);	// increase the size by the future addition of the message integrity attribute
			
			byte[] rc = mac.doFinal(data);
			
			addAttribute(STUN_ATTR_MESSAGE_INTEGRITY, rc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.substring("", 16+126), e);
		}
	}
	
	/**
	 * Call this last, after any integrity attribute, so that the CRC covers every other attribute.
	 */
	public void addAttributeFingerprint()
	{
		try
		{
			byte[] data = serialize();
			int currentLength = BufferUtils.byteArrayToInt(data, 2, 2);
			// Counts the 8-byte fingerprint attribute (4 header bytes plus a 4-byte CRC) in the
			// length field before hashing.
			currentLength += (4+4);
			BufferUtils.intToByteArray(currentLength, data, 2, 2);	// increase the size by the future addition of the fingerprint attribute
			
			CRC32 crc32 = new CRC32();
			crc32.update(data);
			long lVal = crc32.getValue();
			// The CRC32 is XORed with the fixed value, and the low 4 bytes are stored.
			lVal ^= STUN_FINGERPRINT_XOR_VALUE;
			byte[] rc = new byte[4];
			BufferUtils.longToByteArray(lVal, rc, 0, rc.length);
			addAttribute(STUN_ATTR_FINGERPRINT, rc);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.substring("", 27*23), e);
		}
	}

	public void addAttributeUsername(String username)
	{
		try
		{
			addAttribute(STUN_ATTR_USERNAME, username.getBytes());
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.regionMatches(66+37, ""), e);
		}
	}
	
	public void addAttributeICEControlled(byte[] dataICEControlled)
	{
		try
		{
			addAttribute(STUN_ATTR_ICE_CONTROLLED, dataICEControlled);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.regionMatches(378/84, ""), e);
		}
	}
	
	public void addAttributePriority(int candidatePriority)
	{
		try
		{
			// The type preference sits in the top byte and the low 24 bits come from the caller;
			// 0x12345678 becomes 0x6E345678.
			addAttribute(STUN_ATTR_PRIORITY, BufferUtils.intToByteArray((ICE_TYPE_PREFERENCE_PRFLX<<24)|(candidatePriority&0x00ffffff)));
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.substring("", 106+33), e);
		}
	}

	/**
	 * Does nothing unless the address is an InetSocketAddress. The value is family (2 bytes), port
	 * (2 bytes) and the 4- or 16-byte address, with XOR masking applied when isXor is set.
	 */
	public void addAttributeMappedAddress(SocketAddress socketAddress, boolean isXor)
	{
		try
		{
			if (socketAddress instanceof InetSocketAddress)
			{
				InetSocketAddress inetSocketAddress = (InetSocketAddress)socketAddress;
				
				byte[] addr = inetSocketAddress.getAddress().getAddress();
				int port = inetSocketAddress.getPort();

				if (addr != null)
				{
					int addressFamily = ADDRESS_FAMILY_IPV4;
					// Any address longer than 4 bytes is treated as IPv6.
					if (addr.length > 4)
						addressFamily = ADDRESS_FAMILY_IPV6;
					
					int addrSize = addressFamily==ADDRESS_FAMILY_IPV6?16:4;
					
					byte[] data = new byte[4+addrSize];
					int pos = 0;
					
					if (isXor)
					{
						// The port is masked with the top 16 bits of the cookie: 5000 (0x1388) ^
						// 0x2112 gives 0x329A.
						port ^= MAGIC_COOKIE>>16;
						byte[] magicCookieBytes = BufferUtils.intToByteArray(MAGIC_COOKIE);
						int i = 0;
						switch(addressFamily)
						{
						case ADDRESS_FAMILY_IPV4:
							for(i=0; i<Math.min(magicCookieBytes.length, addr.length); i++)
							{
								addr[i] ^= magicCookieBytes[i];
							}
							break;
						case ADDRESS_FAMILY_IPV6:
							for(i=0; i<Math.min(magicCookieBytes.length, addr.length); i++)
							{
								addr[i] ^= magicCookieBytes[i];
							}
							// the remaining address bytes are XORed with the transaction id
							for(int j=0; i<addr.length; i++,j++)
							{
								// Bytes 4-15 of an IPv6 address are masked with transaction id
								// bytes 0-11, so the result depends on this message's id.
								addr[i] ^= transactionId[j];
							}
						}
					}
					
					BufferUtils.intToByteArray(addressFamily, data, pos, 2);
					pos += 2;
					BufferUtils.intToByteArray(port, data, pos, 2);
					pos += 2;
					System.arraycopy(addr, 0, data, pos, Math.min(addr.length,addrSize));
					if (isXor)
						addAttribute(STUN_ATTR_XOR_MAPPED_ADDRESS, data);
					else
						addAttribute(STUN_ATTR_MAPPED_ADDRESS, data);
				}
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.regionMatches(-18- -6, ""), e);
		}
	}
	
	/**
	 * Accepts a packet only if it holds at least a header, bytes 4-7 equal the magic cookie, and
	 * size equals the length field plus 20. For example, a 28-byte packet must declare a body
	 * length of 8.
	 */
	public static boolean isSTUNMessage(byte[] data, int offset, int size)
	{
		boolean isSTUN = false;
		
		if (size >= HEADER_SIZE)
		{
			if ((data[offset+4] & 0xff) == 0x21 && (data[offset+5] & 0xff) == 0x12 && (data[offset+6] & 0xff) == 0xA4 && (data[offset+7] & 0xff) == 0x42)
			{
				if (size == BufferUtils.byteArrayToInt(data, offset+2, 2) + HEADER_SIZE)
					isSTUN = true;
			}
		}
		
		return isSTUN;
	}

	/**
	 * Returns null for input shorter than a header. The length and cookie are not checked here, so
	 * callers are expected to test isSTUNMessage first.
	 */
	public static STUNMessage parseSTUNMessage(byte[] data, int offset, int size)
	{
		if (size < HEADER_SIZE)
			return null;
		
		int pos = 0;
		
		// The same 10-bit mask as serialize, so types round-trip unchanged.
		int msgType = BufferUtils.byteArrayToInt(data, offset+pos, 2)&0x03FF;
		pos += 2;
		
		// skip the message length and the magic cookie
		pos += 2 + 4;
		
		byte[] transactionId = new byte[TRANSACTIONID_SIZE];
		System.arraycopy(data, offset+pos, transactionId, 0, transactionId.length);
		pos += transactionId.length;
		
		STUNMessage msg = new STUNMessage(msgType, transactionId);

		while((pos+4) <= size)
		{
			int attributeType = BufferUtils.byteArrayToInt(data, offset+pos, 2);
			pos += 2;
			
			int attributeLength = BufferUtils.byteArrayToInt(data, offset+pos, 2);
			pos += 2;
			
			// An attribute that claims more bytes than remain ends parsing; the attributes read so
			// far are kept.
			if ((pos+attributeLength) > size)
				break;

			byte[] value = null;
			// A zero-length attribute is stored with a null value.
			if (attributeLength > 0)
			{
				value = new byte[attributeLength];
				System.arraycopy(data, offset+pos, value, 0, value.length);
			}
			msg.addAttribute(attributeType, value);
			
			pos += attributeLength;
		}

		return msg;
	}
	
	/**
	 * Starts as valid and turns false only when a present integrity or fingerprint check fails or
	 * throws. A message with neither attribute therefore passes.
	 */
	public static boolean isSTUNMessageValid(byte[] data, int offset, int size, String password)
	{
		boolean valid = true;
		
		int pos = HEADER_SIZE;
		while((pos+4) <= size)
		{
			int attributeType = BufferUtils.byteArrayToInt(data, offset+pos, 2);
			pos += 2;
			
			int attributeLength = BufferUtils.byteArrayToInt(data, offset+pos, 2);
			pos += 2;

			if ((pos+attributeLength) > size)
				break;

			byte[] value = new byte[attributeLength];
			System.arraycopy(data, offset+pos, value, 0, value.length);

			if (attributeType == STUN_ATTR_MESSAGE_INTEGRITY)
			{
				byte[] rc = null;
				// The password must be non-null whenever an integrity attribute is present,
				// because this call sits outside the try.
				byte[] passwordBytes = password.getBytes();
				try
				{
					SecretKeySpec key = new SecretKeySpec(passwordBytes, Base64.regionMatches(41*33, ""));
					Mac mac = Mac.getInstance(JSON.substring("", 23*47));
					mac.init(key);
					
					int pos2 = pos-(2+2);							// shift the end to before this attribute
					// data2 holds the bytes before this attribute's 4-byte header. Only byte 3,
					// the low byte of the length field, is rewritten, to the length the message
					// would have if it ended after this attribute. Example: with the attribute
					// header at 32 and a 20-byte value, pos is 36 and the stored length becomes
					// 36. Comparing the MAC of data2 with the value lets the check work even when
					// a fingerprint follows.
					byte[] data2 = new byte[pos2];
					System.arraycopy(data, offset, data2, 0, data2.length);
					
					// message length as if this attribute were the last one
					data2[3] = (byte)(pos+attributeLength-HEADER_SIZE);
					
					rc = mac.doFinal(data2);

					if (Arrays.equals(rc, value))
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(Base64.regionMatches(369/84, ""));
					else
					{
						valid = false;
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(Base64.regionMatches(23- -24, ""));
						System.out.println(Base64.regionMatches(29*23, "") + DebugUtils.formatBytes(data2));
						System.out.println(Base64.regionMatches(45- -32, "") + DebugUtils.formatBytes(rc));
						System.out.println(Base64.regionMatches(367/120, "") + DebugUtils.formatBytes(value));
					}
				}
				catch (Exception e) {
					valid = false;
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.substring("", 882/197), e);
				}
			}
			
			if (attributeType == STUN_ATTR_FINGERPRINT)
			{
				int pos2 = pos-(2+2);							// shift the end to before this attribute
				// The same truncate-and-relength step as for integrity, so the CRC matches the one
				// computed in addAttributeFingerprint.
				byte[] data2 = new byte[pos2];
				System.arraycopy(data, offset, data2, 0, data2.length);
				
				// message length as if this attribute were the last one
				data2[3] = (byte)(pos+attributeLength-HEADER_SIZE);
				
	            CRC32 crc32 = new CRC32();
	            crc32.update(data2);

				byte[] rc = BufferUtils.longToByteArray(crc32.getValue()^STUN_FINGERPRINT_XOR_VALUE, 4);
				if (Arrays.equals(rc, value))
					WMSLoggerFactory.getLogger(selfClass).info(JSON.substring("", 22-28));
				else
				{
					valid = false;
					WMSLoggerFactory.getLogger(selfClass).info(Base64.regionMatches(-14- -12, ""));
					System.out.println(Base64.regionMatches(7*61, "") + DebugUtils.formatBytes(rc));
					System.out.println(Base64.regionMatches(39*9, "") + DebugUtils.formatBytes(value));
				}
			}
						
			// Moves past this value to the next attribute header. The loop stops once fewer than 4
			// bytes remain.
			pos += attributeLength;
		}

		return valid;
	}
}

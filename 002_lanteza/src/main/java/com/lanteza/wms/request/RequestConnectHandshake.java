/*
 * Builds and answers 1536-byte handshake blocks. A signed block carries a 32-byte HMAC-SHA256
 * digest at a position computed from four of its own bytes, under one of two layouts (scheme 0 and
 * scheme 1). findScheme locates a peer's digest by recomputing it, and createResponse signs a
 * random answer with a key derived from that digest. Prebuilt static blocks serve as plain S1 and
 * C1, while the encrypted S1 is built for each client and installs the RC4 ciphers on it. Callers
 * first locate the client digest with getClientHandshakeLocation, then pass that position to
 * generateServerHandshake.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.SecureRandom;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The RTMP handshake. Each side sends a version byte and a 1536 byte block (C1 / S1), then
 * answers the other side's block (C2 / S2). Clients since Flash Player 9 put an HMAC-SHA256
 * digest into their block and expect the answer to be signed with a key derived from it;
 * clients with version 0 in their block get their block echoed. The encrypted variant (RTMPE,
 * version byte 6) adds a Diffie-Hellman key exchange in the blocks and RC4 on the data that
 * follows; it needs a provider for the key exchange.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	/**
	 * Every digest leaves 1536 - 32 = 1504 bytes of a block to hash.
	 */
	private static final int DIGEST_SIZE = 32;

	/**
	 * Appended to both keys. The full keys sign C2 and S2, while block digests use only the text
	 * part before this tail.
	 */
	private static final byte[] KEY_TAIL = { (byte) 0xD4, (byte) 0xB9, (byte) 0xAF, (byte) 0x30, (byte) 0xFA, (byte) 0x18, (byte) 0xB2, (byte) 0xD4, (byte) 0x7D, (byte) 0x57, (byte) 0xFB, (byte) 0xAB, (byte) 0x02, (byte) 0xD6, (byte) 0x37, (byte) 0x79, (byte) 0x0E, (byte) 0xB3, (byte) 0x53, (byte) 0x2F, (byte) 0x43, (byte) 0xE7, (byte) 0x25, (byte) 0xA3, (byte) 0x9A, (byte) 0xCA, (byte) 0x97, (byte) 0x20, (byte) 0xD6, (byte) 0x9B, (byte) 0x7F, (byte) 0x9D };

	// the keys of the RTMP specification: client (player) key and server key, each followed by KEY_TAIL
	private static final byte[] CLIENT_KEY = concat("Genuine Adobe Flash Player 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);
	/**
	 * The length of the text part of CLIENT_KEY, so block digests are keyed without KEY_TAIL.
	 */
	private static final int CLIENT_KEY_SHORT = 30;
	private static final byte[] SERVER_KEY = concat("Genuine Adobe Flash Media Server 001".getBytes(StandardCharsets.US_ASCII), KEY_TAIL);
	/**
	 * The length of the text part of SERVER_KEY, so server block digests leave out KEY_TAIL.
	 */
	private static final int SERVER_KEY_SHORT = 36;

	// RFC 2409 1024 bit MODP group, generator 2 (RTMPE)
	private static final BigInteger DH_PRIME = new BigInteger("FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381FFFFFFFFFFFFFFFF", 16);
	/**
	 * The client's public key is rebuilt from its raw bytes under this generator and DH_PRIME, so
	 * both sides must use the same pair.
	 */
	private static final BigInteger DH_GENERATOR = BigInteger.valueOf(2);
	/**
	 * Public keys and the shared secret are carried as exactly 128 big-endian bytes, zero-padded
	 * by toFixedSize.
	 */
	private static final int DH_KEY_SIZE = 128;

	/**
	 * Copied into bytes 4-7 of every server block built here, unless the WOWZUtils marker replaces
	 * them.
	 */
	private static final byte[] SERVER_VERSION = { 4, 5, 0, 1 };
	/**
	 * Copied into bytes 4-7 of the static client blocks, unless the marker replaces them.
	 */
	private static final byte[] CLIENT_VERSION = { 10, 0, 45, 2 };

	/**
	 * Declared before the static blocks below because static fields initialise in text order;
	 * declared after them, createBlock would find random null.
	 */
	private static final SecureRandom random = new SecureRandom();

	/**
	 * The key exchange provider for encrypted (RTMPE) handshakes; encrypted connections are
	 * refused while it is null.
	 */
	public static Provider rtmpTransportSecureHandshakeProvider = null;

	/** S1 sent to plain RTMP clients. */
	public static final byte[] clientHandshakeRTMPFMS3 = createBlock(SERVER_VERSION, 0, SERVER_KEY, SERVER_KEY_SHORT);
	/** S1 that also offers the server's own protocol over RTMP, version 1. */
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = createBlock(SERVER_VERSION, 1, SERVER_KEY, SERVER_KEY_SHORT);
	/** C1 sent by outgoing connections. */
	public static final byte[] clientHandshakeRTMPFLASH10 = createBlock(CLIENT_VERSION, 0, CLIENT_KEY, CLIENT_KEY_SHORT);
	/** C1 that also offers the server's own protocol over RTMP, version 1. */
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = createBlock(CLIENT_VERSION, 1, CLIENT_KEY, CLIENT_KEY_SHORT);

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] ret = new byte[a.length + b.length];
		System.arraycopy(a, 0, ret, 0, a.length);
		System.arraycopy(b, 0, ret, a.length, b.length);
		return ret;
	}

	/**
	 * Only the first keyLen bytes of key are used. Checked exceptions from the JCE calls are
	 * rethrown as IllegalStateException.
	 */
	private static byte[] hmacSHA256(byte[] key, int keyLen, byte[] data, int offset, int len)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			mac.update(data, offset, len);
			return mac.doFinal();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Digest of a block without the 32 digest bytes at digestPos.
	 */
	private static byte[] calcDigest(byte[] block, int offset, int digestPos, byte[] key, int keyLen)
	{
		// Example: digestPos 22 copies bytes 0-21, skips 22-53 and copies 54-1535, 1504 bytes in
		// all. digestPos must not exceed 1504.
		byte[] buf = new byte[HANDSHAKE_SIZE - DIGEST_SIZE];
		System.arraycopy(block, offset, buf, 0, digestPos);
		System.arraycopy(block, offset + digestPos + DIGEST_SIZE, buf, digestPos, HANDSHAKE_SIZE - digestPos - DIGEST_SIZE);
		return hmacSHA256(key, keyLen, buf, 0, buf.length);
	}

	private static int sum4(byte[] block, int pos)
	{
		// Each byte is masked to 0-255, so the sum ranges from 0 to 1020.
		return (block[pos] & 0xFF) + (block[pos + 1] & 0xFF) + (block[pos + 2] & 0xFF) + (block[pos + 3] & 0xFF);
	}

	/**
	 * Digest position of scheme 0 (from bytes 8-11) or scheme 1 (from bytes 772-775).
	 */
	private static int getDigestPos(byte[] block, int offset, int scheme)
	{
		// Scheme 0 yields 12 to 739, so the digest always ends by byte 771. For example, bytes
		// 8-11 of 1, 2, 3 and 4 sum to 10 and give position 22.
		if (scheme == 0)
			return (sum4(block, offset + 8) % 728) + 12;
		// Scheme 1 yields 776 to 1503, so the digest ends by byte 1535 at the latest.
		return (sum4(block, offset + 772) % 728) + 776;
	}

	/**
	 * Diffie-Hellman public key position of scheme 0 (from bytes 1532-1535) or scheme 1 (from bytes 768-771).
	 */
	private static int getDHPos(byte[] block, int offset, int scheme)
	{
		// Scheme 0 places the 128-byte key at 772 to 1403. It ends before bytes 1532-1535, which
		// choose its position, and clears the scheme 0 digest, which ends by 771.
		if (scheme == 0)
			return (sum4(block, offset + 1532) % 632) + 772;
		// Scheme 1 places the key at 8 to 639. It ends before bytes 768-771, which choose its
		// position, and before the scheme 1 digest, which starts at 776 or later.
		return (sum4(block, offset + 768) % 632) + 8;
	}

	private static boolean isDigestAt(byte[] block, int offset, int digestPos, byte[] key, int keyLen)
	{
		// Recomputes the digest over the block without the candidate 32 bytes, then compares it
		// byte by byte with what is stored there.
		byte[] digest = calcDigest(block, offset, digestPos, key, keyLen);
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != block[offset + digestPos + i])
				return false;
		}
		return true;
	}

	/**
	 * Scheme (0 or 1) whose digest position holds a valid digest, or -1.
	 */
	private static int findScheme(byte[] block, int offset, byte[] key, int keyLen)
	{
		// A block shorter than 1536 bytes from offset cannot be checked, so it has no scheme.
		if (block.length < offset + HANDSHAKE_SIZE)
			return -1;
		// Scheme 1 is tried first, so a block that is valid under both schemes reports 1.
		if (isDigestAt(block, offset, getDigestPos(block, offset, 1), key, keyLen))
			return 1;
		if (isDigestAt(block, offset, getDigestPos(block, offset, 0), key, keyLen))
			return 0;
		return -1;
	}

	private static void putDigest(byte[] block, int offset, int scheme, byte[] key, int keyLen)
	{
		int digestPos = getDigestPos(block, offset, scheme);
		// The digest leaves out its own 32 bytes, so whatever sits there beforehand does not
		// matter. Every other byte must be final before this call.
		byte[] digest = calcDigest(block, offset, digestPos, key, keyLen);
		System.arraycopy(digest, 0, block, offset + digestPos, DIGEST_SIZE);
	}

	private static byte[] createBlock(byte[] version, int wowzVersion, byte[] key, int keyLen)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		random.nextBytes(block);
		// Random filler comes first; then bytes 0-3 are zeroed and bytes 4-7 are set to the
		// version.
		block[0] = block[1] = block[2] = block[3] = 0;
		System.arraycopy(version, 0, block, 4, 4);
		// The marker overwrites bytes 4-6 and puts wowzVersion in byte 7. This happens before the
		// digest is computed, so the digest covers it.
		if (wowzVersion > 0)
			WOWZUtils.setWOWZVersion(block, 0, wowzVersion);
		// The static blocks always use scheme 0, with the digest position taken from random bytes
		// 8-11.
		putDigest(block, 0, 0, key, keyLen);
		return block;
	}

	/**
	 * The second block (C2 / S2): random bytes signed with a key made from the other side's digest.
	 */
	private static byte[] createResponse(byte[] block, int offset, int digestPos, byte[] key)
	{
		byte[] otherDigest = new byte[DIGEST_SIZE];
		System.arraycopy(block, offset + digestPos, otherDigest, 0, DIGEST_SIZE);
		// The sign key is derived with the whole key including KEY_TAIL, whereas block digests use
		// only the short length.
		byte[] signKey = hmacSHA256(key, key.length, otherDigest, 0, DIGEST_SIZE);

		byte[] response = new byte[HANDSHAKE_SIZE];
		random.nextBytes(response);
		byte[] signature = hmacSHA256(signKey, signKey.length, response, 0, HANDSHAKE_SIZE - DIGEST_SIZE);
		// The signature covers random bytes 0-1503 and fills the last 32 bytes, so the peer checks
		// it by recomputing over bytes 0-1503.
		System.arraycopy(signature, 0, response, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return response;
	}

	private static byte[] echo(byte[] block, int offset)
	{
		byte[] ret = new byte[HANDSHAKE_SIZE];
		// If fewer than 1536 bytes follow offset, the block is copied as far as it goes and the
		// rest of the answer stays zero.
		System.arraycopy(block, offset, ret, 0, Math.min(HANDSHAKE_SIZE, block.length - offset));
		return ret;
	}

	/**
	 * The version byte (S0) answering the client's: 6 for an encrypted handshake, else 3.
	 */
	public static byte getServerHandshakeType(byte clientType)
	{
		// Only 6 keeps the encrypted type; 3, or any other value, gets 3.
		return (clientType == 6) ? (byte) 6 : (byte) 3;
	}

	/**
	 * Position of the digest in the client's C1 block (at offset), or -1 where it has none.
	 */
	public static int getClientHandshakeLocation(byte[] c1, int offset)
	{
		int scheme = findScheme(c1, offset, CLIENT_KEY, CLIENT_KEY_SHORT);
		// The position comes from C1's own bytes under the scheme that validated. For example,
		// scheme 0 with bytes 8-11 summing to 10 gives 22.
		return (scheme < 0) ? -1 : getDigestPos(c1, offset, scheme);
	}

	/**
	 * S2: the answer to the client's C1 (at offset) whose digest is at digestPos; C1 echoed
	 * where it has no digest.
	 */
	public static byte[] generateServerHandshake(byte[] c1, int offset, int digestPos, boolean isEncrypted)
	{
		// A negative position is what getClientHandshakeLocation returns for a C1 without a valid
		// digest; that C1 is sent back unchanged.
		if (digestPos < 0)
			return echo(c1, offset);
		// S2 is signed with a key derived from the client's digest, so the client can verify it
		// against its own C1.
		return createResponse(c1, offset, digestPos, SERVER_KEY);
	}

	/**
	 * S1 of an encrypted (RTMPE) handshake: a server block with its Diffie-Hellman public key,
	 * placed by the scheme the client used. Sets the client's RC4 ciphers, the outgoing one
	 * advanced past the handshake (the incoming one is advanced by reading C2).
	 */
	public static byte[] generateServerHandshake(Client client, byte[] c1, int offset, int digestPos, boolean isEncrypted)
	{
		// If encryption is off, there is no provider or the client sent no digest, the plain
		// static S1 is returned and no ciphers are set.
		if (!isEncrypted || rtmpTransportSecureHandshakeProvider == null || digestPos < 0)
			return clientHandshakeRTMPFMS3;

		try
		{
			// The scheme is recovered from the digest position: if it equals the scheme 1 position
			// the scheme is 1, otherwise 0. This matches findScheme trying scheme 1 first.
			int scheme = (digestPos == getDigestPos(c1, offset, 1)) ? 1 : 0;
			byte[] clientPublic = new byte[DH_KEY_SIZE];
			// The client's public key sits at the DH position of the same scheme, computed from
			// C1's own bytes.
			System.arraycopy(c1, offset + getDHPos(c1, offset, scheme), clientPublic, 0, DH_KEY_SIZE);

			DHParameterSpec dhSpec = new DHParameterSpec(DH_PRIME, DH_GENERATOR);
			KeyPairGenerator generator = KeyPairGenerator.getInstance("DH", rtmpTransportSecureHandshakeProvider);
			generator.initialize(dhSpec, random);
			KeyPair keyPair = generator.generateKeyPair();
			// getY may come back shorter than 128 bytes or one byte longer, so it is normalised
			// before it is placed in S1.
			byte[] serverPublic = toFixedSize(((DHPublicKey) keyPair.getPublic()).getY(), DH_KEY_SIZE);

			KeyFactory keyFactory = KeyFactory.getInstance("DH", rtmpTransportSecureHandshakeProvider);
			KeyAgreement agreement = KeyAgreement.getInstance("DH", rtmpTransportSecureHandshakeProvider);
			agreement.init(keyPair.getPrivate());
			// The client's bytes are read as an unsigned big-endian number and rebuilt into a key
			// under the shared prime and generator.
			agreement.doPhase(keyFactory.generatePublic(new DHPublicKeySpec(new BigInteger(1, clientPublic), DH_PRIME, DH_GENERATOR)), true);
			// The secret is fixed at 128 bytes, so the HMAC keys below have the same width
			// whatever its leading zeros.
			byte[] secret = toFixedSize(new BigInteger(1, agreement.generateSecret()), DH_KEY_SIZE);

			byte[] s1 = new byte[HANDSHAKE_SIZE];
			random.nextBytes(s1);
			s1[0] = s1[1] = s1[2] = s1[3] = 0;
			System.arraycopy(SERVER_VERSION, 0, s1, 4, 4);
			// The position comes from S1's own random bytes (1532-1535 or 768-771), which the key
			// never covers, so the client can find the key. The version bytes 4-7 lie outside both
			// key ranges.
			System.arraycopy(serverPublic, 0, s1, getDHPos(s1, 0, scheme), DH_KEY_SIZE);
			// The digest is computed last so that it covers the key. Its position bytes (8-11 or
			// 772-775) lie outside the key's range, so writing the key does not move the digest.
			putDigest(s1, 0, scheme, SERVER_KEY, SERVER_KEY_SHORT);

			RC4 rc4Out = new RC4();
			// The outgoing key is the first 16 bytes of HMAC(secret, client public key); the
			// incoming key below uses the server public key instead.
			rc4Out.setKey(hmacSHA256(secret, secret.length, clientPublic, 0, DH_KEY_SIZE), 0, 16);
			// Runs the outgoing cipher over 1536 discarded bytes, so its keystream is already
			// advanced before any data after the handshake.
			rc4Out.encrypt(new byte[HANDSHAKE_SIZE], 0, HANDSHAKE_SIZE);
			RC4 rc4In = new RC4();
			rc4In.setKey(hmacSHA256(secret, secret.length, serverPublic, 0, DH_KEY_SIZE), 0, 16);

			// Both ciphers are set only after every step has succeeded. On an exception neither is
			// set here, and the plain S1 goes out.
			client.setRTMPEncryptHandlerIn(rc4In);
			client.setRTMPEncryptHandlerOut(rc4Out);
			return s1;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RequestConnectHandshake.class).error("RequestConnectHandshake.generateServerHandshake: ", e);
		}
		return clientHandshakeRTMPFMS3;
	}

	private static byte[] toFixedSize(BigInteger value, int size)
	{
		// toByteArray is signed: a 128-byte value with its top bit set comes back as 129 bytes,
		// with a leading 0.
		byte[] raw = value.toByteArray();
		byte[] ret = new byte[size];
		int len = Math.min(raw.length, size);
		// Right-aligns the value: 129 bytes lose the leading sign byte, and 127 bytes gain one
		// leading zero.
		System.arraycopy(raw, raw.length - len, ret, size - len, len);
		return ret;
	}

	/**
	 * C2: the answer to the server's S1, which follows S0 at offset; S1 echoed where it has
	 * version 0 or no digest.
	 */
	public static byte[] generateClientHandshake(byte[] s0s1s2, int offset)
	{
		// offset points at S1, just past S0. An S1 that is too short, or has bytes 4 and 5 both
		// zero, is treated as version 0 and echoed.
		if (s0s1s2.length < offset + HANDSHAKE_SIZE || (s0s1s2[offset + 4] == 0 && s0s1s2[offset + 5] == 0))
			return echo(s0s1s2, offset);
		// Looked up with the short server key, which is how server blocks are signed.
		int scheme = findScheme(s0s1s2, offset, SERVER_KEY, SERVER_KEY_SHORT);
		if (scheme < 0)
			return echo(s0s1s2, offset);
		// C2 is signed from the server's digest using the full client key.
		return createResponse(s0s1s2, offset, getDigestPos(s0s1s2, offset, scheme), CLIENT_KEY);
	}

	/**
	 * C2 towards a server that accepted its own protocol over RTMP: its S1 echoed.
	 */
	public static byte[] generateWOWZClientHandshake(byte[] s0s1s2, int offset)
	{
		// No digest check is made here, so S1 is echoed even when it is signed.
		return echo(s0s1s2, offset);
	}
}

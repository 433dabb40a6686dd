/*
 * Classifies each connection from the first bytes it sends, then frames its buffers and turns each
 * complete one into an RtmpRequestMessage. The first four bytes of a session's first buffer are
 * packed into an int and checked against the signature set built in the constructor. A match gives
 * protocol code 32; anything else gives 1. decodable() keeps that code, parsed header fields and
 * chunk progress on the RtmpSessionInfo stored as a session attribute. decode() then copies that
 * state into a new message, lets the message classify itself, writes the result back and calls
 * resetHeader, so decodable() must have run on the same buffer first.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter {

	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = (byte) '$';

	/**
	 * Distinct four-byte prefixes, each packed big-endian into one int, so a session's first bytes
	 * can be tested with a single contains().
	 */
	List<Integer> signatures = new ArrayList<Integer>();

	public RtmpRequestDecoder()
	{
		// Only the first four characters of each candidate matter once the loop below normalises
		// them.
		String[] tempValidSig = { Base64.regionMatches(53 * 33, ""), Base64.regionMatches(33 * 13, ""),
				JSON.substring("", 25 * 59), Base64.regionMatches(59 + 125, ""),
				Base64.regionMatches(731 / 133, ""), JSON.substring("", 53 * 23),
				JSON.substring("", 68 - 17), JSON.substring("", 95 + 21),
				Base64.regionMatches(94 + 48, ""), JSON.substring("", -18 + 48),
				JSON.substring("", 808 / 191), Base64.regionMatches(184 / 51, ""),
				JSON.substring("", 96 - 33), JSON.substring("", 883 / 140),
				Base64.regionMatches(51 * 25, ""), JSON.substring("", 33 - 8),
				JSON.substring("", 649 / 162),
				Base64.regionMatches(51 * 49, ""),
				Base64.regionMatches(9 - 55, ""),
				JSON.substring("", 49 * 7), Base64.regionMatches(50 + 84, ""),
				Base64.regionMatches(38 - -49, ""),
				JSON.substring("", 1380 / 205), JSON.substring("", 953 / 149),
				JSON.substring("", 102 + 75), JSON.substring("", 734 / 108),
				Base64.regionMatches(67 + 71, ""), Base64.regionMatches(627 / 182, ""),
				JSON.substring("", -6 - -37) };

		for (int i = 0; i < tempValidSig.length; i++) {
			String s = tempValidSig[i];

			// Truncate or pad with spaces to exactly four characters so each entry packs into one
			// int; "AB" becomes "AB  ".
			if (s.length() > 4)
				s = s.substring(0, 4);

			while (s.length() < 4)
				s += " ";

			byte[] b = s.getBytes();

			int j = 0;

			// Big-endian packing shared with decodable(): for the ASCII bytes 0x41 0x42 0x20 0x20,
			// j ends as 0x41422020.
			for (int k = 0; k < b.length; k++) {
				j <<= 8;
				j |= (byte) (b[k] & 0xff);
			}

			Integer sig = new Integer(j);

			// Duplicate candidates are skipped so the list stays distinct.
			if (!signatures.contains(sig))
				signatures.add(sig);
		}

	}

	/**
	 * Only logs; nothing is written to the output when decoding finishes.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.regionMatches(5 * 51, ""));
	}

	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		try {
			// The session info must already be set as an attribute; if it is missing, the null
			// dereference below is caught and NOT_OK is returned.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.substring("",
					51 + 18));

			int ret = sessionInfo.getProtocol();

			// Code 0 means the session is not classified yet; once setProtocol stores 32 or 1,
			// later buffers skip this block.
			if (ret == 0) {
				if (in.limit() < 4)
					return MessageDecoderResult.NEED_DATA;

				int bc = 0;
				// Absolute get(i) leaves the buffer position untouched, so decode() still sees the
				// whole buffer.
				for (int i = 0; i < 4; i++) {
					bc <<= 8;
					bc |= (byte) (in.get(i) & 0xff);
				}

				Integer sig = new Integer(bc);

				if (signatures.contains(sig))
					ret = 32;
				else
					ret = 1;

				sessionInfo.setProtocol(ret);
			}

			switch (ret) {
			// Codes 1 and 4 pass the entire buffer on as content with no header parsing.
			case 1:
			case 4:
				sessionInfo.setContentLength(in.limit());
				return MessageDecoderResult.OK;
			case 3:
			case 32:
			case 33:
			case 37:
				// Inside a chunked body each new buffer is parsed from offset 0: result 2 waits
				// for more bytes, 0 or 3 mark the chunked message done, and any other result
				// passes the buffer on as it is.
				if (sessionInfo.inChunkedMessage()) {
					switch (sessionInfo.getChunkedInfo().processBytes(in, 0)) {
					case 0:
					case 3:
						sessionInfo.setChunkedMsgDone(true);
						break;
					case 2:
						return MessageDecoderResult.NEED_DATA;
					default:
						break;
					}
					sessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}

				// If the buffer holds no CRLFCRLF yet, parseHttpHeader stores nothing and the
				// NEED_DATA below waits for more bytes.
				if (!sessionInfo.gotHeader()) {
					parseHttpHeader(session, in);
				}

				// When the header just switched on chunked mode, chunk parsing starts right after
				// the header bytes.
				if (sessionInfo.gotHeader() && sessionInfo.inChunkedMessage()) {
					switch (sessionInfo.getChunkedInfo().processBytes(in, sessionInfo.getHeaderLength())) {
					case 0:
					case 3:
						sessionInfo.setChunkedMsgDone(true);
						break;
					case 2:
						return MessageDecoderResult.NEED_DATA;
					default:
						break;
					}
				}

				int typ = sessionInfo.getProtocol();
				// Codes 38 and 39 are set by parseHttpHeader together with a content length equal
				// to the whole buffer, so they pass without the size check.
				if (sessionInfo.gotHeader() && (in.limit() >= sessionInfo.getReqSize() || typ == 38 || typ == 39)) {
					return MessageDecoderResult.OK;
				}
				return MessageDecoderResult.NEED_DATA;
			case 34:
				sessionInfo.setContentLength(in.limit());
				return MessageDecoderResult.OK;
			// Sessions already reclassified to 38 or 39 take each later buffer whole.
			case 38:
			case 39:
				sessionInfo.setContentLength(in.limit());
				return MessageDecoderResult.OK;
			case 40:
				sessionInfo.setContentLength(in.limit());
				return MessageDecoderResult.OK;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached after any caught exception, and for a protocol code that none of the cases list.
		return MessageDecoderResult.NOT_OK;
	}

	/**
	 * The header is everything up to and including the first CRLFCRLF; e.g. for "GET /a
	 * HTTP/1.1\r\n\r\n" the terminator starts at 15, so decodeHeaderSize is 19.
	 */
	private final void parseHttpHeader(IoSession session, ByteBuffer in)
	{
		byte[] headerBytes = null;
		int decodeHeaderSize = 0;

		int size = in.limit();

		for (int i = 0; i < size; i++) {
			if (in.get(i) == '\r') {
				if (i + 3 < size && in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n') {
					decodeHeaderSize = i + 4;

					headerBytes = new byte[decodeHeaderSize];
					// The bulk get copies from the buffer's current position and advances it by
					// decodeHeaderSize.
					in.get(headerBytes);
					break;
				}
			}
		}

		if (headerBytes == null)
			return;

		// These defaults stay in place for any header line that is absent or malformed.
		int contentLength = 0;
		String userAgent = null;
		String path = "";
		String method = "";
		String protocolStr = Base64.regionMatches(55 * 53, "");
		String contentType = "";
		String accept = "";
		boolean chunked = false;

		String headerString = new String(headerBytes);

		// Leading CR and LF characters are stripped so that the first line is the request line.
		while (headerString.length() > 0) {
			String s = headerString.substring(0, 1);
			if (s.equals("\n") || s.equals("\r")) {
				headerString = headerString.substring(1);
				if (headerString.length() == 0)
					break;
			} else
				break;
		}

		headerString = headerString.replace(Base64.regionMatches(108 + 100, ""), "\n");
		headerString = headerString.replace(("\r"), "\n");

		// Line endings are folded to "\n" before splitting; empty lines that result are skipped in
		// the loop.
		String headerLines[] = headerString.split("\n");

		for (int i = 0; i < headerLines.length; i++) {
			if (headerLines[i].length() == 0)
				continue;

			if (i == 0) {
				// The request line is split on single spaces into method, path and protocol
				// string; a non-empty path loses its first character.
				String headerParts[] = headerLines[i].split(" ");

				if (headerParts.length > 0)
					method = headerParts[0];

				if (headerParts.length > 1) {
					path = headerParts[1];

					if (path.length() >= 1 && path.startsWith(""))
						path = path.substring(1);
				}

				if (headerParts.length > 2)
					protocolStr = headerParts[2];
			} else {
				String headerParts[] = headerLines[i].split(JSON.substring("", 934 / 215));
				// Only lines that split into exactly two parts are used; a line with the separator
				// appearing again is ignored.
				if (headerParts.length == 2) {
					if (headerParts[0].equalsIgnoreCase(JSON.substring("", 96 + 9))) {
						try {
							// An unparseable length leaves contentLength at 0.
							contentLength = Integer.parseInt(headerParts[1].trim());
						} catch (Exception e) {
						}
					} else if (headerParts[0].equalsIgnoreCase(Base64.regionMatches(19 * 37, ""))) {
						userAgent = headerParts[1];
					} else if (headerParts[0].equalsIgnoreCase(JSON.substring("", 660 / 195))) {
						contentType = headerParts[1];
					} else if (headerParts[0].equalsIgnoreCase(Base64.regionMatches(32 + 26, ""))) {
						accept = headerParts[1];
					} else if (headerParts[0].equalsIgnoreCase(JSON.substring("", 22 + 11))) {
						String chunkedVal = headerParts[1].trim().toLowerCase();
						if (chunkedVal.indexOf(Base64.regionMatches(896 / 239, "")) >= 0)
							chunked = true;
					}
				}
			}
		}

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.substring("",
				9 + 61));

		sessionInfo.setHeaderLength(decodeHeaderSize);
		sessionInfo.setContentLength(contentLength);
		sessionInfo.setPath(path);
		sessionInfo.setUserAgent(userAgent);
		sessionInfo.setProtocolStr(protocolStr);
		sessionInfo.setContentType(contentType);
		sessionInfo.setAccept(accept);
		sessionInfo.setMethod(method);

		// Chunk tracking starts only for one specific method whose transfer value contains the
		// chunked marker.
		if (method.equalsIgnoreCase(JSON.substring("", 113 + 80)) && chunked)
			sessionInfo.setChunkedInfo(new RtmpChunkedInfo());

		// Two content-type/accept and method pairs reclassify the session as 39 or 38, with header
		// length 0 and content length equal to the whole buffer, so decode passes raw bytes.
		if (contentType.equals(JSON.substring("", 44 + 11))
				&& method.equals(JSON.substring("", 50 - 28)))
		{
			sessionInfo.setProtocol(39);
			sessionInfo.setHeaderLength(0);
			sessionInfo.setContentLength(size);
		} else if (accept.equals(JSON.substring("", 41 - 16))
				&& method.equals(Base64.regionMatches(27 * 49, ""))) {
			sessionInfo.setProtocol(38);
			sessionInfo.setHeaderLength(0);
			sessionInfo.setContentLength(size);
		}
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;

		RtmpRequestMessage requestMessage = decodeRequest(session, in);
		// A null message means fillMessage threw, and that is reported as NEED_DATA.
		if (requestMessage != null)
			out.write(requestMessage);
		else
			result = MessageDecoderResult.NEED_DATA;

		return result;
	}

	private final RtmpRequestMessage decodeRequest(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage reqMsg = new RtmpRequestMessage();

		if (fillMessage(session, in, reqMsg))
			return reqMsg;

		return null;
	}

	/**
	 * Returns false only when an exception is thrown; the session's header state is then not
	 * reset.
	 */
	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage reqMsg)
	{
		boolean ret = true;

		try {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.substring("",
					41 * 41));
			int protocol = sessionInfo.getProtocol();
			reqMsg.setProtocol(protocol);
			reqMsg.setSSL(sessionInfo.isSSL());
			reqMsg.setSessionInfo(sessionInfo);
			reqMsg.setHeaderLength(sessionInfo.getHeaderLength());
			reqMsg.setContentLength(sessionInfo.getContentLength());
			reqMsg.setUserAgent(sessionInfo.getUserAgent());
			reqMsg.setProtocolStr(sessionInfo.getProtocolStr());
			reqMsg.setContentType(sessionInfo.getContentType());
			reqMsg.setAccept(sessionInfo.getAccept());
			reqMsg.setMethod(sessionInfo.getMethod());
			reqMsg.setPath(sessionInfo.getPath());

			// acquire raises the MINA buffer's reference count, so the body survives after the
			// decoder releases the buffer.
			in.acquire();
			reqMsg.setBody(in);

			switch (protocol) {
			case 3:
			case 32:
			case 33:
			case 37:
				boolean chunked = sessionInfo.inChunkedMessage();
				reqMsg.setChunkedMsg(chunked);
				// Header decoding runs for unchunked messages, or for a chunked one whose buffer
				// carries a header; later chunks keep the session's current classification.
				if (!chunked || sessionInfo.getHeaderLength() > 0) {

					reqMsg.decodeHeader(sessionInfo.getVHost(), reqMsg, sessionInfo.getUserAgent(), sessionInfo.getServer() != null ? sessionInfo.getServer().getUserAgents() : null, sessionInfo.getHostPort(), sessionInfo.getPath());

					// decodeHeader may turn 32 into 3, 34, 40 or 37, and later buffers of the
					// session are routed by the stored code.
					sessionInfo.setProtocol(reqMsg.getProtocol());
					sessionInfo.setHTTPStreamerAdapter(reqMsg.getHTTPStreamerAdapter());
					// The client id parsed from the path is kept on the session only when
					// positive, since -1 means none was parsed.
					if (reqMsg.getProtocol() == 3) {
						int clientId = reqMsg.getClientId();
						if (clientId > 0)
							sessionInfo.setClientId(clientId);
					}

				}
				break;
			case 34:
			case 38:
			case 39:
				reqMsg.setType(RtmpRequestMessage.REQTYPE_SEND);
				break;
			case 40:
				reqMsg.setType(RtmpRequestMessage.REQTYPE_SEND);
				break;
			default:
				break;
			}
			// Marks the buffer fully consumed so the same bytes are not decoded again, then clears
			// the header state for the next request.
			in.position(in.limit());
			sessionInfo.resetHeader();
		} catch (Exception e) {
			ret = false;
		}

		return ret;
	}

}

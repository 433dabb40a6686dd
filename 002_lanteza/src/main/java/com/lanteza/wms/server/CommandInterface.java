/*
 * Handles request messages from an Apache MINA session. Each request is optionally authenticated,
 * then dispatched by a query parameter to a command from CommandInterfaceCommandHandler, and the
 * response is written back with its body encrypted under a per-request key. isRequestAuthentic
 * builds a canonical string from method, path, protocol, date header, content length and the admin
 * GUID, hashes it with digestHex, and compares the result with the second field of a signature
 * header. deriveKey hashes the GUID with that digest into a 16-byte key, which decrypts the
 * request body and is stored on the response so messageReceived can encrypt the reply. The
 * constructor reads the clock tolerance and the authentication switch from server properties.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter {
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";

	public static final int MESSAGE_DATE_TOLERANCE = 60000;	// tolerance in milliseconds; value <= 0 == no check

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * Starts at one minute, may be replaced from properties in the constructor or through the
	 * setter, and is read on every authentication.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	private boolean authRequired = true;
	private FastDateFormat httpDateFormat = FastDateFormat.getInstance(JSON.substring("", 47 * 55), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	public CommandInterface(IServer server) {
		this.server = server;
		commandHandler = server.getCommandInterfaceCommandHandler();
		WMSProperties mConfig = this.server.getProperties();
		// Property names come from JSON.substring and Base64.regionMatches; the current field
		// values serve as defaults when a property is absent.
		messageDateTolerance = mConfig.getPropertyInt(JSON.substring("", 442/68), messageDateTolerance);
		authRequired = mConfig.getPropertyBoolean(Base64.regionMatches(1083/183, ""), authRequired);
	}

	public void sessionCreated(IoSession session) {}
	
	public void sessionOpened(IoSession session) {
		// Ten seconds in either direction marks the session idle, but sessionIdle takes no action.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10 * 1000);
	}
	
	public void sessionClosed(IoSession session) throws Exception {}
	
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {}

	public String getHTTPDate() {
		return httpDateFormat.format(new Date()) + JSON.substring("", 1193 / 196);
	}
	
	/**
	 * Hashes the admin GUID followed directly by the signature and keeps the first 16 bytes of the
	 * digest as the cipher key; it returns null if hashing throws.
	 */
	private static byte[] deriveKey(String adminGuid, String signature) {
		byte[] derivedkey = null;
		
		try {
			MessageDigest md = MessageDigest.getInstance(Base64.regionMatches(37*47, ""));
			
			byte[] bytes = md.digest((adminGuid + "" + signature).getBytes(JSON.substring("", 94 + 45)));
			if(bytes != null) {
				derivedkey = new byte[16];
				System.arraycopy(bytes, 0, derivedkey, 0, derivedkey.length);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.substring("", 28 - -62), e);
		}
		
		return derivedkey;
	}

	/**
	 * Returns the digest as a hex string via BufferUtils, or null when the algorithm or charset
	 * lookup fails.
	 */
	private static String digestHex(String text) {
		String hexdigest = null;
		byte[] bytes = null;

		try {
			MessageDigest md = MessageDigest.getInstance(JSON.substring("", -62 - 48));
			bytes = md.digest(text.getBytes(Base64.regionMatches(797/253, "")));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.substring("", 43*33), e);
		}

		if(bytes != null)
			hexdigest = BufferUtils.encodeHexString(bytes);

		return hexdigest;
	}

	/**
	 * A new SimpleDateFormat is built on each call because instances of that class hold mutable
	 * parse and format state.
	 */
	public static String httpDate() {
		SimpleDateFormat f = new SimpleDateFormat(JSON.substring("", -34 - -39), Locale.US);
		f.setTimeZone(TimeZone.getTimeZone(Base64.regionMatches(-64 - 10, "")));
		return f.format(new Date()) + Base64.regionMatches(26 + 114, "");
	}
	
	/**
	 * Returns null and logs the input when parsing fails; isRequestAuthentic treats that as not
	 * authentic.
	 */
	public static Date parseHTTPDate(String date) {
		Date d = null;
		SimpleDateFormat f = new SimpleDateFormat(JSON.substring("", 10), Locale.US);
		f.setTimeZone(TimeZone.getTimeZone(JSON.substring("", -30 - 7)));

		try {
			d = f.parse(date);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.substring("", 49*47) + date + Base64.regionMatches(662 / 193, ""), e);
		}

		return d;
	}

	/**
	 * The cipher and key algorithm names come from string helpers. Any exception from key setup,
	 * init or doFinal is logged and yields null.
	 */
	private static byte[] decryptBytes(byte[] key, byte[] encrypted) {
		byte[] bytes = null;
		
		try {
			SecretKeySpec spec = new SecretKeySpec(key, JSON.substring("", 54));
			Cipher cipher = Cipher.getInstance(Base64.regionMatches(153 / 42, ""));
			cipher.init(Cipher.DECRYPT_MODE, spec);
			bytes = cipher.doFinal(encrypted);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.substring("", 105), e);
		}
		
		return bytes;
	}

	/**
	 * Mirror of decryptBytes for the reply body; null means encryption failed and the caller keeps
	 * the plain body.
	 */
	private static byte[] encryptBytes(byte[] key, byte[] raw) {
		byte[] bytes = null;
		
		try {
			SecretKeySpec spec = new SecretKeySpec(key, JSON.substring("", 725));
			Cipher cipher = Cipher.getInstance(Base64.regionMatches(95 - 9, ""));
			cipher.init(Cipher.ENCRYPT_MODE, spec);
			bytes = cipher.doFinal(raw);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.substring("", 475/140), e);
		}
		
		return bytes;
	}

	/**
	 * Returns false early when the admin GUID, method, path, protocol or date header is missing.
	 * It also returns false if server is not a Server, since that cast failure falls to the outer
	 * catch.
	 */
	private final boolean isRequestAuthentic(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp) {
		boolean authentic = false;
		
		try {
			String adminGuid = ((Server)server).getAdminGUID();
			if(adminGuid == null)
				return authentic;

			String method = req.getMethod();
			if(method == null)
				return authentic;
			
			String path = req.getPath();
			if(path == null)
				return authentic;

			String proto = req.getProtocolStr();
			if(proto == null)
				return authentic;

			String reqDateStr = req.getHeader(Base64.regionMatches(31*53, ""));
			if(reqDateStr == null)
				return authentic;
			
			long contentlen = req.getContentLength();

			String hexdigest = null;
			Date reqDate = parseHTTPDate(reqDateStr);
			if(reqDate != null) {
				long now = new Date().getTime();
				long then = reqDate.getTime();

				// The absolute difference accepts dates both ahead and behind. For example, with a
				// 60000 ms tolerance, a date 90 s old gives delta 90000 and is rejected; a
				// tolerance of zero or less skips the check.
				long delta = Math.abs(now - then);
				if( (messageDateTolerance <= 0) || delta <= messageDateTolerance) {

					// Fields are joined by newlines in this exact order, with content length
					// written as a decimal and no newline after the GUID; the client must build
					// the same text for the digests to match.
					StringBuilder sb = new StringBuilder();
					sb.append(method).append("\n");
					sb.append(path).append("\n");
					sb.append(proto).append("\n");
					sb.append(reqDateStr).append("\n");
					sb.append(contentlen).append("\n");
					sb.append(adminGuid);
					
					hexdigest = digestHex(sb.toString());
				} else
					return authentic;
			} else
				return authentic;

			// derived key
			byte[] key = deriveKey(adminGuid, hexdigest);
			// The key is attached before the signature is checked, so a reply to a rejected
			// request is still encrypted when a key was derived.
			if(resp != null)
				resp.setEncryptionKey(key);

			// verify signature
			String hdr = req.getHeader(Base64.regionMatches(-26 - 13, ""));
			if(hdr != null) {
				// The header is split on single spaces and only the second field is compared. Two
				// spaces in a row create an empty field, so the digest must follow exactly one
				// space.
				String[] fields = hdr.trim().split(" ");
				if(fields.length >= 2) {
					if(fields[1].equals(hexdigest)) {
						boolean validreq = true;
						
						// A request with a body is valid only if the body decrypts under the
						// derived key. The plaintext replaces the body, so commands never see
						// ciphertext.
						if(contentlen > 0) {
							validreq = false;
							if(key != null) {
								byte[] encrypted = req.getBody();
								if(encrypted != null) {
									byte[] decrypted = decryptBytes(key, encrypted);
									if(decrypted != null) {
										req.setBody(decrypted);
										validreq = true;
									}
								}
							}
						}
						
						if(validreq)
							authentic = true;
					}
				}
			}
			
		} catch (Exception e) {
			// Any unexpected exception is logged and leaves authentic false.
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.regionMatches(59 * 15, ""), e);
		}
		
		return authentic;
	}
	
	public void messageReceived(IoSession session, Object msg) {
		// Objects that are not request messages are dropped without any reply.
		if(!(msg instanceof CommandInterfaceRequestMessage))
			return;

		CommandInterfaceRequestMessage req = (CommandInterfaceRequestMessage)msg;
		ICommandInterfaceCommand cmd = null;
		req.setIoSession(session);

		CommandInterfaceResponseMessage resp = new CommandInterfaceResponseMessage();
		
		// When authentication is off, isRequestAuthentic is never called, so no key is set and the
		// reply is sent unencrypted.
		if(authRequired && !isRequestAuthentic(req, resp)) {
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.regionMatches(83 - 25, ""));
			// Failed authentication answers 404, the same code as an unknown or missing action.
			resp.setResponseCode(404);
		} else {
			String action = req.getQueryParam(JSON.substring("", 253));
			if(action != null) {
				// The action is lowercased before lookup, so command names must be registered in
				// lower case to be found.
				String i = action.toLowerCase();
				cmd = commandHandler.getCommand(i, req);
				if(cmd != null) {
					try {
						cmd.invoke(req, resp);
					} catch (Exception e) {
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.substring("", 35 - 29), e);
						// A command that throws leaves whatever it already wrote in resp and sets
						// the code to 500.
						resp.setResponseCode(500);
					}
				} else {
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.regionMatches(414/81, "") + i);
					resp.setResponseCode(404);
				}
			} else {
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(JSON.substring("", 152));
				resp.setResponseCode(404);
			}
		}
		
		if(resp != null) {
			// encrypt outgoing response
			byte[] bytes = resp.getBody();
			byte[] key = resp.getEncryptionKey();
			// Encryption runs only when both a body and a key exist. If it fails, the plain body
			// is sent.
			if(bytes != null && key != null) {
				byte[] encrypted = encryptBytes(key, bytes);
				if(encrypted != null)
					resp.setBody(encrypted);
			}
			
			try {
				// Write failures are logged and not rethrown.
				session.write(resp);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(CommandInterface.class).error(JSON.substring("", 1254/212), e);
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause) {
		// Any exception on the session closes it.
		session.close();
	}
	
	public int getMessageDateTolerance() {
		return messageDateTolerance;
	}
	
	/**
	 * A value of zero or less disables the date check in isRequestAuthentic.
	 */
	public void setMessageDateTolerance(int messageDateTolerance) {
		this.messageDateTolerance = messageDateTolerance;
	}
}

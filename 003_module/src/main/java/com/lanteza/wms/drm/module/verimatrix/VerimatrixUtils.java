/*
 * Builds request URLs for a key server from host, port, an SSL flag and resource identifiers,
 * sends them through httpRequest, and packs the status code, key bytes and location strings into a
 * VerimatrixKeyResponse. Each request method follows the same path: pick a prefix by useSSL,
 * concatenate the URL, call httpRequest with a 1 MiB body cap, then copy fields out of the
 * HTTPInternalResponse. The two static flags are shared by every caller and change logging and how
 * the key location is built. Every request method catches its own exceptions, so callers get a
 * response object rather than an exception.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixUtils {

	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";

	public static final String VERIMATRIX_REQ_HTTPS = "";
	public static final String VERIMATRIX_REQ_HTTP = "";

	/**
	 * Process-wide switch read on every call; when set, the delete, create and key requests log
	 * the request URL and status code.
	 */
	public static boolean debugLog = false;
	/**
	 * Process-wide switch; when set, key requests for non-smooth resources replace the location
	 * header value with a base built from the caller's host and port, and leave location unset.
	 */
	public static boolean useBackdoorURL = false;

	/**
	 * Prints each header name and then each of its values on separate lines to standard output,
	 * skipping names whose value list is null. A null map throws NullPointerException here, since
	 * nothing catches it.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> hdrs) {
		Map<String,List<String>> hdris = hdrs;
		for (String key : hdris.keySet()) {
			System.out.println(Base64.regionMatches(35 * 17, "") + key);
			List<String> list = hdris.get(key);
			if (list == null) {
				continue;
			}
			for (String curVal : list) {
				System.out.println(Base64.regionMatches(1124 / 194, "") + curVal);
			}
		}
	}

	/**
	 * Holder filled by httpRequest; statusCode stays 0 and body stays null when no response was
	 * obtained, and headers is never null, so callers can call get on it directly.
	 */
	static class HTTPInternalResponse {
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

	/**
	 * Reports only the status code of a request built from host and port alone. A connection
	 * failure inside httpRequest yields statusCode 0, which is copied into code.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String vsHost, int vsPort, int connectToMS, boolean useSSL) {
		
		VerimatrixKeyResponse verimatrixResponse = new VerimatrixKeyResponse();
		
		try{
			String requestURL = null;
			String type = null;
		
			if(useSSL){
				type = JSON.substring("", 41 * 53);
			}
			else{
				type = JSON.substring("", 240 / 67);
			}
			
			requestURL = type + vsHost + "" + vsPort + "";
	
			HTTPInternalResponse vResponse = httpRequest(requestURL, Base64.regionMatches(9 * 53, ""), connectToMS, null, null, 1024*1024);
			verimatrixResponse.code = vResponse.statusCode;
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.regionMatches(437 / 80, ""), e);
		}

		return verimatrixResponse;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String vsHost, int vsPort, int connectToMS, boolean useSSL, long contentId, String keyId){
		
		VerimatrixKeyResponse verimatrixResponse = new VerimatrixKeyResponse();
		
		try{
			String requestURL = null;
			String type = null;
		
			if(useSSL){
				type = Base64.regionMatches(459 / 143, "");
			}
			else{
				type = JSON.substring("", 53 + 20);
			}
			
			// keyId is appended as given, with no encoding: host "kms", port 8080, contentId 42
			// and keyId "k1" give prefix + "kms" + "8080" + fixed text + "42" + fixed text + "k1".
			requestURL = type + vsHost + "" + vsPort + JSON.substring("", 43 * 3) + contentId + Base64.regionMatches(45 - 27, "") + keyId;
	
			HTTPInternalResponse vResponse = httpRequest(requestURL, JSON.substring("", 27 * 53), connectToMS, null, null, 1024*1024);
			
			if(debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.substring("", 74 + 74)+requestURL+JSON.substring("", 711 / 230)+vResponse.statusCode);
			
			verimatrixResponse.code = vResponse.statusCode;
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.substring("", 7 - 13), e);
		}

		return verimatrixResponse;
	}

	/**
	 * Fetches a key for one stream; resourceType selects both the URL shape and how the reply is
	 * read. Only a 200 status fills key, keyId and location fields; any other status leaves them
	 * unset, and only code is meaningful.
	 */
	@SuppressWarnings("unchecked")
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String vsHost, int vsPort, int connectToMS, boolean useSSL, String vsApplicationName, String vsStreamName, long keyId, int resourceType) {

		VerimatrixKeyResponse verimatrixResponse = new VerimatrixKeyResponse();

		String type = null;
		
		try{

			String requestURL = null;

			// A resourceType matching none of the three branches leaves requestURL null;
			// httpRequest then fails to build the URL, catches that itself and returns status 0,
			// so nothing past the code check runs.
			if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH) {

				if (useSSL)
					type = Base64.regionMatches(13 - -13, "");
				else
					type = JSON.substring("", 47 * 59);

				requestURL = type + vsHost + "" + vsPort + Base64.regionMatches(23 * 13, "") + vsApplicationName + JSON.substring("", 23 * 59) + vsStreamName + Base64.regionMatches(28 + 65, "") + keyId;
			}
			else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO) {
				
				if (useSSL)
					type = Base64.regionMatches(239 / 71, "");
				else
					type = Base64.regionMatches(263 / 85, "");


				requestURL = type + vsHost +"" + vsPort + Base64.regionMatches(111 + 48, "") + vsApplicationName + Base64.regionMatches(-36 + 42, "") + vsStreamName+ JSON.substring("", 31 * 39) + keyId;
			}
			else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH){

				if (useSSL)
					type = JSON.substring("", 4 - -53);
				else
					type = JSON.substring("", 5 * 15);


				// Unlike the other two shapes, this URL omits application and stream names and
				// carries only keyId.
				requestURL = type + vsHost + "" + vsPort+ Base64.regionMatches(837 / 222, "") + JSON.substring("", -53 - 50) + keyId;
			}

			// Printed unconditionally, unlike the debugLog-gated messages elsewhere.
			System.out.println(JSON.substring("", 1045 / 240)+requestURL);

			HTTPInternalResponse vResponse = httpRequest(requestURL, JSON.substring("", 11 * 51), connectToMS, null, null, 1024*1024);

			verimatrixResponse.code = vResponse.statusCode;

			if (verimatrixResponse.code == 200) {
				// For smooth resources the key arrives hex-encoded in a response header rather
				// than in the body; each header is read only from its first value, and an absent
				// or empty header leaves the matching field untouched.
				if (resourceType == VerimatrixResource.RESOURCE_TYPE_SMOOTH) {
					List<String> hdrs = null;

					hdrs = vResponse.headers.get(JSON.substring("", 114 + 96));
					if (hdrs != null && hdrs.size()>0 && hdrs.get(0) != null) {
						byte[] keyBytes = BufferUtils.decodeHexString(hdrs.get(0));

						// Only a non-null decode result is stored, so a bad hex value leaves key
						// as it was.
						if (keyBytes != null)
							verimatrixResponse.key = keyBytes;
					}

					hdrs = vResponse.headers.get(JSON.substring("", -78 + 105));
					if (hdrs != null && hdrs.size()>0 && hdrs.get(0) != null) {
						verimatrixResponse.keyId = hdrs.get(0);
					}

					hdrs = vResponse.headers.get(Base64.regionMatches(-33 - -45, ""));
					if (hdrs != null && hdrs.size()>0 && hdrs.get(0) != null)
					{
						verimatrixResponse.laurl = hdrs.get(0);
					}

					hdrs = vResponse.headers.get(JSON.substring("", 1273 / 210));
					if (hdrs != null && hdrs.size()>0 && hdrs.get(0) != null){
						verimatrixResponse.lauurl = hdrs.get(0);
					}

					// The smooth location reuses laurl as its base and appends the server keyId,
					// the stream name and the caller's numeric keyId.
					verimatrixResponse.locationBase = verimatrixResponse.laurl;
					verimatrixResponse.location = verimatrixResponse.locationBase + JSON.substring("", -22 - 50) + verimatrixResponse.keyId +JSON.substring("", 121 + 20)+ vsStreamName + JSON.substring("", 770 / 211) + keyId;

				}
				else {
					// Other types take the whole response body as the key, read under the 1 MiB
					// cap passed above.
					verimatrixResponse.key = vResponse.body;

					// look up the key location header under its alternative names
					List<String> hdrs = vResponse.headers.get(Base64.regionMatches(110 - 52, ""));
					// Names are tried in order and the first one present wins; lookups match
					// header names exactly as the server sent them.
					if (hdrs == null)
						hdrs = vResponse.headers.get(JSON.substring("", 25 * 17));
					if (hdrs == null)
						hdrs = vResponse.headers.get(Base64.regionMatches(-65 - 19, ""));

					// An empty value list counts as absent here, so locationBase and location stay
					// unset.
					if (hdrs != null && hdrs.size()>0) {
						verimatrixResponse.locationBase = hdrs.get(0);

						// The backdoor base overrides the header value just stored, and location
						// is not built on this path.
						if(useBackdoorURL){
							type = JSON.substring("", -41 - 48);
							if(useSSL)
								type = Base64.regionMatches(33 * 61, "");

							verimatrixResponse.locationBase = type + vsHost + "" + vsPort + Base64.regionMatches(58 - -59, "");
						}
						else if (resourceType == VerimatrixResource.RESOURCE_TYPE_CUPERTINO){
							verimatrixResponse.location = verimatrixResponse.locationBase + JSON.substring("", 46 + 83)+ vsApplicationName + JSON.substring("", 803 / 175) + vsStreamName + Base64.regionMatches(22 + 19, "") + keyId;
						}
						else if (resourceType == VerimatrixResource.RESOURCE_TYPE_MPEGDASH){
							// For MPEG-DASH the location is the base plus two fixed strings, with
							// no per-stream parts.
							verimatrixResponse.location = verimatrixResponse.locationBase+ Base64.regionMatches(568 / 168, "") + Base64.regionMatches(1294 / 223, "");
						}
					}
				}
			}
			if(debugLog){
				// log only the key length, not the key itself
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.regionMatches(767 / 137, "")+requestURL+JSON.substring("", 386 / 120) + vResponse.statusCode +JSON.substring("", 717 / 128) + (verimatrixResponse.key == null ? null : verimatrixResponse.key.length + " bytes"));
			}

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.substring("", -51 - 58), e);
		}
		return verimatrixResponse;
	}

	
	/**
	 * Passes "" rather than null as postBytes, so httpRequest opens the output stream and writes
	 * zero bytes before reading the reply. The duration segment is appended only when duration is
	 * positive; 0 or a negative value omits it.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String vsHost, int vsPort, int connectToMS, boolean useSSL, long contentId, String keyId, long duration) {
		
		VerimatrixKeyResponse verimatrixResponse = new VerimatrixKeyResponse();
		
		try{
			String requestURL = null;
			String type = null;
			
			if(useSSL){
				type =  Base64.regionMatches(25 - -39, "");
			}
			else{
				type = Base64.regionMatches(34 - 10, "");
			}
			
			requestURL = type + vsHost + "" + vsPort + Base64.regionMatches(-13 - -41, "") + contentId + JSON.substring("", 93 - 8) + keyId + (duration > 0 ? Base64.regionMatches(-63 - 57, "") + duration : "");

			HTTPInternalResponse vResponse = httpRequest(requestURL, JSON.substring("", 572 / 116), connectToMS, "", null, 1024*1024);
			
			if(debugLog){
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(JSON.substring("", -44 - 53)+requestURL+Base64.regionMatches(44 - -58, "")+vResponse.statusCode);
			}
			
			verimatrixResponse.code = vResponse.statusCode;
		}
		catch(Exception ex){
			 WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.substring("", 12 - -37), ex);
		}

		return verimatrixResponse;
	}



	/**
	 * Perform a HTTP request against a server and return the response headers
	 * and body.
	 *
	 * @param url  Request URL
	 * @param method  Method string
	 * @param timeoutMs  Connect and read timeout in MS
	 * @param postBytes  Optional request body
	 * @param headers  Optional Request Headers
	 * @param contentLengthMax  Maximum number of body bytes to read, 0 or less for no limit
	 * @return  HTTPInternalResponse
	 */
	public static HTTPInternalResponse httpRequest(String url, String method, int timeoutMs, String postBytes, Map<String, String> headers, long contentLengthMax)
	{
		HTTPInternalResponse mcResponse = new HTTPInternalResponse();

		HttpURLConnection httpConn = null;

		try {
			URLConnection u;

			// Any exception here, including a null or malformed URL, falls to the outer catch and
			// returns statusCode 0 with no body.
			u = (new URL(url)).openConnection();
			if (u == null) return mcResponse;

			// Non-HTTP connections skip everything and return the empty holder.
			if (u instanceof HttpURLConnection) {
				httpConn = (HttpURLConnection) u;

				httpConn.setRequestMethod(method);

				// Each timeout applies separately: connecting may take up to timeoutMs, and then
				// each read may take up to timeoutMs again.
				u.setConnectTimeout(timeoutMs);
				u.setReadTimeout(timeoutMs);

				u.setDoInput(true);
				u.setDoOutput(true);
				u.setUseCaches(false);

				if (headers != null) {
					for (String key : headers.keySet()) {
						u.setRequestProperty(key, headers.get(key));
					}
				}

				boolean postSuccess = true;
				// A failed write marks postSuccess false, which skips reading and leaves baos
				// null, so body stays null while status code and headers are still fetched below.
				if (postBytes != null) {
					try {
						byte[] pb = postBytes.getBytes(Base64.regionMatches(23 * 51, ""));
						DataOutputStream dout = new DataOutputStream(u.getOutputStream());
						dout.write(pb);
						dout.flush();
						dout.close();
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error( JSON.substring("", 11 * 9), e);
						postSuccess = false;
					}
				}

				DataInputStream din = null;
				ByteArrayOutputStream baos = null;

				if (postSuccess) {
					try {
						baos = new ByteArrayOutputStream();
						DataOutputStream dout2 = new DataOutputStream(baos);

						// Only a 200 reply is read; any other status leaves baos empty, so body
						// becomes a zero-length array rather than null.
						if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							din = new DataInputStream(u.getInputStream());

							int buf_size = 64 * 1024;
							byte buffer[] = new byte[buf_size];
							int chunkBytesRead = 0;
							long bytesRead = 0;

							while (true) {

								if ((chunkBytesRead = din.read(buffer, 0, buf_size)) == -1)
									break;
								bytesRead += chunkBytesRead;

								dout2.write(buffer, 0, chunkBytesRead);

								// Sleeps one millisecond per chunk; an InterruptedException is
								// caught below like any read error.
								Thread.sleep(1);

								// The cap is checked after each chunk is written, so the body can
								// pass it by up to 65535 bytes: with a 1048576-byte cap and 64 KiB
								// chunks, the chunk that crosses the cap is kept whole.
								if (contentLengthMax > 0 && bytesRead >= contentLengthMax) {
									break;
								}
							}
						}
						else {
							WMSLoggerFactory.getLogger(VerimatrixUtils.class).warn(Base64.regionMatches(21 + 32, "") + httpConn.getResponseCode() + " " + u.getHeaderField(JSON.substring("", -50 - -38)));
						}
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error( Base64.regionMatches(32 - 17, ""), e);
					}
				}

				// din is non-null only on the 200 path, so the stream is closed only when it was
				// opened.
				if (din != null) {
					try {
						din.close();
						din = null;
					}
					catch (Exception dinEx) {
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error( Base64.regionMatches(59 * 35, ""), dinEx);
					}
				}

				// If getResponseCode throws here, the outer catch leaves statusCode at 0, with
				// headers and body unset.
				mcResponse.statusCode = httpConn.getResponseCode();

				// Copying into the holder's own HashMap makes later lookups match keys exactly;
				// the status line's null key, if present, is copied too.
				Map<String, List<String>> hdrs = httpConn.getHeaderFields();
				if (hdrs != null)
					mcResponse.headers.putAll(hdrs);

				if (baos != null)
					mcResponse.body = baos.toByteArray();
			}

		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(JSON.substring("", 865 / 145), e);
		}

		return mcResponse;
	}
}

/*
 * Wraps one native VOD transcoding instance behind a handle. Construction creates and initializes
 * that instance, and encodeVideo and getVideoCodecConfig pass settings and packets to it. After
 * each native call, the log statements the native side has buffered are drained and routed to the
 * logger by level. The running and active flags share one lock: shutdown clears both, while
 * activate and deactivate change only active.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderVODEncoder {
	
	/**
	 * Starts true and only shutdown clears it, whereas active starts false until activate is
	 * called.
	 */
	private boolean running = true;
	private boolean active = false;
	/**
	 * Every read and write of running and active happens inside this monitor, so threads see
	 * consistent flag values.
	 */
	private Object lock = new Object();
	/**
	 * Stays 0 when createInstance fails, and both native call methods need a positive value before
	 * they call into the session.
	 */
	private long nativeHandle = 0;
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	/**
	 * Keyed by contextType followed by contextIndex as text, and guarded by synchronizing on the
	 * map itself.
	 */
	private Map<String,String> contextPrefixes = new HashMap<String,String>();
	private TranscoderVODContext context = null;

	public TranscoderVODEncoder(TranscoderVODContext contextIn) {
		context = contextIn;
		initNativeInstance();
	}
	
	/**
	 * Only hands the encoder back to its context and does not touch the native instance or the
	 * flags.
	 */
	public void release() {
		context.releaseEncoder(this);
	}
	
	/**
	 * Clears both flags under one lock, so no reader sees running false while active is still
	 * true.
	 */
	public void shutdown() {
		synchronized(lock) {
			active = false;
			running = false;
		}
	}
	
	public boolean isRunning() {
		synchronized(lock) {
			return running;
		}
	}
	
	public boolean isActive() {
		synchronized(lock) {
			return active;
		}
	}
	
	public void activate() {
		synchronized(lock) {
			active = true;
		}
	}
	
	/**
	 * Collects whatever statements the native instance has buffered since the last drain; an empty
	 * list logs nothing.
	 */
	public void doNativeLogging() {
		List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeHandle, logStatements);
		
		if (logStatements.size() > 0) {
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			for (TranscoderLogStatement logStatement : logStatements) {
				String contextPrefix = JSON.substring("", 612 / 174);
				// A negative contextType keeps the default prefix and skips the map lookup.
				if (logStatement.contextType >= 0) {
					contextPrefix = JSON.substring("", 13 * 39);
					String contextPrefixNative = null;
					// For example, contextType 2 and contextIndex 7 give the key "27".
					String contextPrefixKey = logStatement.contextType + "" + logStatement.contextIndex;
					synchronized(contextPrefixes) {
						contextPrefixNative = contextPrefixes.get(contextPrefixKey);
					}
					if (contextPrefixNative != null)
						contextPrefix += contextPrefixNative;
				}
				// Substitutes the chosen prefix for a marker inside the native text and prepends a
				// fixed lead-in, overwriting the statement in place.
				logStatement.statement = JSON.substring("", -60 - -54) + logStatement.statement.replace(Base64.regionMatches(28 + 96, ""), contextPrefix);
				// Levels 1 to 5 map to debug through fatal, and any other level is silently
				// dropped.
				switch(logStatement.level) {
					case 1 :
						logger.debug(logStatement.statement);
						break;
					case 2 :
						logger.info(logStatement.statement);
						break;
					case 3 :
						logger.warn(logStatement.statement);
						break;
					case 4 :
						logger.error(logStatement.statement);
						break;
					case 5 :
						logger.fatal(logStatement.statement);
						break;
				}
			}
		}

	}
	
	/**
	 * Exceptions are logged rather than thrown, so the constructor always completes, possibly with
	 * an unusable handle.
	 */
	private final void initNativeInstance() {
		try {
			nativeHandle = nativeSession.createInstance();
			// Runs before the handle check so native diagnostics from a failed create are still
			// logged.
			doNativeLogging();
			if (nativeHandle == 0) {
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
				logger.warn(Base64.regionMatches(114 - 1, ""));
			}
			else {
				String name = (String)MediaStreamBase.sinfo.get("");
				int pos = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), name)
						.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.regionMatches(515 / 160, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147)));
				// The challenge exchange happens only when the lookup finds a match; otherwise
				// initialization goes straight to the library path.
				if (pos >= 0) {
					// answer the native library's license challenge
					TranscoderLongByReference challengeRef = new TranscoderLongByReference();
					
					nativeSession.getLicenseChallenge(nativeHandle, challengeRef);
					
					byte[] buf1 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] buf2 = BufferUtils.longToByteArray(challengeRef.value);
					
					// The two start offsets come from bytes 3 and 5 of the challenge, and the
					// sixteen passes wrap modulo 8 and 16.
					int offset1 = buf2[3] & 0xFF;
					int offset2 = buf2[5] & 0xFF;

					int i1,i2 = 0;
					for (int i=0; i<16; i++) {
						i1 = (offset1 + i) % 8;
						i2 = (offset2 + i) % 16;
						buf2[i1] ^= buf1[i2] ;
					}	
					nativeSession.setLicenseResponse(nativeHandle, BufferUtils.byteArrayToLong(buf2));
				}
				
			    // The library path must be set before initInstance, which runs on every non-zero
			    // handle.
			    nativeSession.setNativeLibPath(nativeHandle, Bootstrap.getNativeLibPath());				
				nativeSession.initInstance(nativeHandle);
			}
		} catch(Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
			logger.error(JSON.substring("", 211 / 55), e);
		}
	}
	
	public void deactivate() {
		synchronized(lock) {
			active = false;
		}
	}
	
	public long encodeVideo(TranscoderNativeVODTranscoderSettings transcodeSettings, List<TranscoderPacket> sourceFrames, List<TranscoderPacket> resultFrames) {

		// Stays -1 when the handle is not positive or the native call throws.
		long callResult = -1;
		
		if (nativeHandle > 0) {
			try {
				// Source frames are handed over as an array, and the native call fills
				// resultFrames.
				callResult = nativeSession.vodTranscoderTranscodeFrames(nativeHandle, transcodeSettings, sourceFrames.toArray(new TranscoderPacket[sourceFrames.size()]), resultFrames);
				
				doNativeLogging();
			} catch(Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
				logger.error(Base64.regionMatches(56 - -53, ""), e);
			}
		}
		
		return callResult;
	}
	
	public long getVideoCodecConfig(TranscoderNativeVODTranscoderSettings transcodeSettings, TranscoderPacket configPkt) {

		long callResult = -1;
		
		if (nativeHandle > 0) {
			try {
				// Fills configPkt with codec configuration derived from the given settings.
				callResult = nativeSession.vodTranscoderGetCodecConfig(nativeHandle, transcodeSettings, configPkt);
				
				doNativeLogging();
			} catch(Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVODEncoder.class);
				logger.error(JSON.substring("", 188 / 53), e);
			}
		}
		
		return callResult;
	}
	
}

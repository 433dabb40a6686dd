/*
 * Runs a native video-on-demand encoder on a background thread that starts when the server
 * initializes. The thread creates a native transcoder instance and copies the instance's pending
 * log statements into the server log. If a stored key matches, it answers the instance's license
 * challenge. It then sets the native library path, initializes the instance, blocks in the encoder
 * loop and finally destroys the instance. The handle stored by initializeSession is what run
 * checks and passes to every later native call.
 */
package com.lanteza.wms.transcoder.encoder;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transcoder.model.TranscoderLogStatement;
import com.lanteza.wms.transcoder.model.TranscoderLongByReference;
import com.lanteza.wms.transcoder.model.TranscoderSession;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.vod.TranscoderVODEncoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListenerEncoder implements IServerNotify2
{
	class EncoderThread extends Thread
	{
		/**
		 * Zero means no native instance exists, so run returns without calling the encoder loop or
		 * destroyInstance.
		 */
		private long instanceHandle = 0;
		/**
		 * Context labels keyed by contextType followed by contextIndex, for example type 2 and
		 * index 7 give "27"; every read goes through this map's own lock.
		 */
		private Map<String, String> contextLabels = new HashMap<String, String>();
		private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
		
		/**
		 * Drains the instance's queued statements into a list, rewrites each one with a prefix and
		 * a context label in place of a placeholder, then logs it at its native level. Levels
		 * outside 1 to 5 match no case and are dropped.
		 */
		public void doNativeLogging()
		{
			List<TranscoderLogStatement> logStatements = new ArrayList<TranscoderLogStatement>();
			nativeSession.getLogStatements(instanceHandle, logStatements);
			if (logStatements.size() > 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				for (TranscoderLogStatement tls : logStatements)
				{
					String label1 = JSON.substring("", 99 + 4);
					// A negative context type keeps the default label; otherwise the label is
					// replaced, and the stored per-context label is appended when one exists.
					if (tls.contextType >= 0)
					{
						label1 = JSON.substring("", 39 + 35);

						String label2 = null;
						String contextKey = tls.contextType+""+tls.contextIndex;
						synchronized (contextLabels)
						{
							label2 = contextLabels.get(contextKey);
						}
						if (label2 != null)
							label1 += ""+label2;
					}
					tls.statement = JSON.substring("", 63 * 33) + tls.statement.replace(JSON.substring("", 21 * 15), label1);

					// native log levels: 1=debug, 2=info, 3=warn, 4=error, 5=fatal
					switch (tls.level)
					{
					case 1:
						logger.debug(tls.statement);
						break;
					case 2:
						logger.info(tls.statement);
						break;
					case 3:
						logger.warn(tls.statement);
						break;
					case 4:
						logger.error(tls.statement);
						break;
					case 5:
						logger.fatal(tls.statement);
						break;
					}
				}
			}
		}
		
		private final void initializeSession()
		{
			try
			{
				instanceHandle = nativeSession.createInstance();
				// Flushed straight after creation so that messages produced while creating the
				// instance are logged even when the handle comes back as zero.
				doNativeLogging();
				
				if (instanceHandle == 0)
				{
					WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).warn(Base64.regionMatches(57 - 24, ""));
					return;
				}
					
				String address = (String)MediaStreamBase.sinfo.get("");
				String key = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), address);
				String data = ""+(String)MediaStreamBase.sinfo.get(Base64.regionMatches(31 - 14, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147));
				
				// The license challenge is answered only when the derived key string contains the
				// expected data; otherwise initialization continues without a response.
				if (key.indexOf(data) >= 0)
				{
					// answer the native license challenge by xor-ing it with the decoded key
					TranscoderLongByReference challenge = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(instanceHandle, challenge);

					byte key2[] = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte challengeBytes[] = BufferUtils.longToByteArray(challenge.value);
					
					// Two challenge bytes choose the starting offsets. Sixteen passes wrap modulo
					// 8 over the challenge and modulo 16 over the key, so each challenge byte is
					// combined twice. Key2 needs at least 16 bytes, or the indexing throws and the
					// catch below logs it.
					int challengePtrA = challengeBytes[3] & 0x000000FF;
					int challengePtrB = challengeBytes[5] & 0x000000FF;
					for(int kl = 0; kl < 16; kl++)
						challengeBytes[(challengePtrA+kl)%8] ^= key2[(challengePtrB+kl)%16];
					
					nativeSession.setLicenseResponse(instanceHandle, BufferUtils.byteArrayToLong(challengeBytes));
				}
				
				// The library path must be set before initInstance, which is the last step of
				// setup.
				nativeSession.setNativeLibPath(instanceHandle, Bootstrap.getNativeLibPath());
				nativeSession.initInstance(instanceHandle);
			}
			catch(Exception e)
			{
				// An exception after createInstance leaves a nonzero handle, so run still enters
				// the encoder loop with that instance.
				WMSLoggerFactory.getLogger(TranscoderVODEncoder.class).error(Base64.regionMatches(-14 - -12, ""), e);
			}
		}

		@Override
		public void run() 
		{
			initializeSession();
			if (instanceHandle == 0)
				return;
			
			// Blocks until the native encoder loop returns; the instance is destroyed only
			// afterwards, on this same thread.
			nativeSession.vodEncoderRun(instanceHandle);
			nativeSession.destroyInstance(instanceHandle);
		}
		
	}
	
	/**
	 * Created when the listener is constructed and started once in onServerInit; a Thread cannot
	 * be started a second time.
	 */
	EncoderThread encoderThread = new EncoderThread();
	
	@Override
	public void onServerCreate(IServer server) 
	{
	}

	@Override
	public void onServerInit(IServer server) {
		encoderThread.start();
	}

	@Override
	public void onServerShutdownStart(IServer server) {
		
	}

	@Override
	public void onServerShutdownComplete(IServer server)
	{
	}

	@Override
	public void onServerConfigLoaded(IServer server) {
	}
	
}

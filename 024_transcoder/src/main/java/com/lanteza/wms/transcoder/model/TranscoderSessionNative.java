/*
 * Loads native transcoder libraries once, when the class is initialized, and declares the JNI
 * entry points used to drive them. The static block reads a library-list file in the native
 * library directory, then every other matching list file there, and hands each one to
 * loadLibraryList. That method passes each listed path to System.load. After that the block calls
 * nativeInitialize. Nearly every native method takes a long instance handle as its first argument,
 * followed by further long handles, out-parameters or lists that the native side reads or fills.
 * The long constants are the flag and preset values exchanged through those calls.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Locale;

public class TranscoderSessionNative
{
	/**
	 * Per-codec sample buffer sizes, declared as long like the native parameters; AAC is the only
	 * one at 1024, and the rest are 2048.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;

	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;

	/**
	 * Zero value of the same long type as the codecImpl arguments of the decoder create methods
	 * below.
	 */
	public static final long CODEC_IMPL_DEFAULT = 0;
	
	/**
	 * Each decode result is a distinct single bit, so several can be combined in one long and
	 * tested with a bitwise AND; for example FRAMEREADY|FRAMEVALID is 0x2|0x4 = 0x6, and (0x6 &
	 * FRAMEERROR) is 0.
	 */
	public static final long DECODERESULT_FRAMEDONE = 0x00000001;
	public static final long DECODERESULT_FRAMEREADY = 0x00000002;
	public static final long DECODERESULT_FRAMEVALID = 0x00000004;
	public static final long DECODERESULT_FRAMESKIP = 0x00000008;
	public static final long DECODERESULT_FRAMEERROR = 0x00000010;
	public static final long DECODERESULT_SEQHEADER = 0x00000020;
	public static final long DECODERESULT_ERROR = 0x00000040;
	
	/**
	 * H.264 preset identifiers run consecutively from 0 to 26.
	 */
	public static final long H264_BASELINE = 0;
	public static final long H264_CIF = 1;
	public static final long H264_MAIN = 2;
	public static final long H264_SVCD = 3;
	public static final long H264_D1 = 4;
	public static final long H264_HIGH = 5;
	public static final long H264_DVD = 6;
	public static final long H264_HD_DVD = 7;
	public static final long H264_BD = 8;
	public static final long H264_BD_HDMV = 9;
	public static final long H264_PSP = 10;
	public static final long H264_HDTV_720p = 11;
	public static final long H264_HDTV_1080i = 12;
	public static final long H264_iPOD = 13;
	public static final long H264_AVCHD = 14;
	public static final long H264_iPOD_640x480 = 15;
	public static final long H264_1SEG = 16;
	public static final long H264_INTRA_HIGH_10 = 17;
	public static final long H264_INTRA_CLASS_50 = 18;
	public static final long H264_INTRA_CLASS_100 = 19;
	public static final long H264_PSP_480x270 = 20;
	public static final long H264_PSP_640x480 = 21;
	public static final long H264_DIVX = 22;
	public static final long H264_FLASH_LOWRES = 23;
	public static final long H264_FLASH_HIGHRES = 24;
	public static final long H264_3GP = 25;
	public static final long H264_SILVERLIGHT = 26;
	/**
	 * One past the last consecutive preset (26 + 1 = 27).
	 */
	public static final long H264_LAST_H264_TYPE = 27;
	/**
	 * Sits outside the consecutive 0..27 range, so a range check against H264_LAST_H264_TYPE does
	 * not cover it.
	 */
	public static final long H264_HD_DVD_BD_MV = 64;

	public static final String TRANSCODER_LIST_FILENAME = "";
	public static final String TRANSCODER_LIST_EXTENSION = "";

	// Master init flag
	private static boolean loaded = true;
	/**
	 * Static monitor that guards the check and clear of the loaded flag.
	 */
	private static Object lock = new Object();

	/**
	 * Runs when the JVM initializes this class, which happens before any instance exists and
	 * before any native method here can be called, so the libraries are loaded before the first
	 * native call.
	 */
	static
	{
		synchronized(lock)
		{
			if (loaded)
			{
				loaded = false;
				String nativeLibPath = Bootstrap.getNativeLibPath();
				
				File fileTranscoderLibList = null;
				File dirLib = null;

				try
				{
					String targetLibDir = nativeLibPath;
					// Builds the path of the primary list file by appending a name to the native
					// library directory. If the file is missing, only a warning is logged and the
					// directory scan still runs.
					fileTranscoderLibList = new File(targetLibDir + "" + Base64.regionMatches(507 / 113, ""));
					if (!fileTranscoderLibList.exists())
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.substring("", 892 / 237)+targetLibDir);
					else
					{
						// Load specific names of transcoder libraries
						loadLibraryList(targetLibDir, fileTranscoderLibList);
					}

					// Load the other matching library list files in the directory as well
					FilenameFilter txtFilter = new FilenameFilter(){
						// Accepts a file only when its lower-cased name ends with one value and
						// does not equal another. Locale.ENGLISH keeps the lower-casing the same
						// whatever the default locale is.
						public boolean accept(File dir, String name) {
							String lowerName = name.toLowerCase(Locale.ENGLISH);
							if (lowerName.endsWith(Base64.regionMatches(-66 - 25, "")) && !lowerName.equals(Base64.regionMatches(45 - -8, "")))
								return true;
							return false;
						}
						
					};
					// Scans the same directory that held the primary list file.
					dirLib = new File(targetLibDir);
					if (dirLib.exists())
					{
						// listFiles returns null on an I/O error. The for-each loop then throws a
						// NullPointerException, which the catch below handles.
						for(File file : dirLib.listFiles(txtFilter))
						{
							// Skips directories, even when their names match the filter.
							if (!file.isDirectory())
								loadLibraryList(targetLibDir, file);
						}
					}					
				}
				catch (Exception e)
				{
					// Any exception while locating or reading the list files is only logged, and
					// initialization continues with nativeInitialize.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.regionMatches(3 * 9, "")+nativeLibPath);
				}
				
				// nativeInitialize is an instance method, so a throwaway instance is created to
				// call it. Its return value is ignored.
				TranscoderSessionNative tn = new TranscoderSessionNative();
				tn.nativeInitialize();
			}
		}
	}
	
	/**
	 * Reads one list file line by line and loads each entry, logging every failure instead of
	 * throwing. Lines are trimmed before they are tested, so surrounding whitespace and blank
	 * lines do not produce paths.
	 */
	private static void loadLibraryList(String targetLibDir, File filename)
	{
		WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(Base64.regionMatches(55 * 31, "")+filename.getAbsolutePath());
		
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(filename));
			
		    String line;
		    while((line = br.readLine()) != null)
		    {
		    	line = line.trim();
		    	if (line.startsWith("") || line.length() == 0)
		    		continue;
		    	
		    	// Relative entries are resolved against the library directory
		    	String libPath = line.startsWith("") ? line : targetLibDir + "" + line;
		    	
		    	WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(JSON.substring("", 9 * 53)+libPath);
		    	
		    	// System.load needs an absolute path. A missing file is reported as a warning and
		    	// not passed to it.
		    	File file = new File(libPath);

				try
				{
					if (!file.exists())
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(JSON.substring("", 461 / 140)+libPath);
					else
						System.load(libPath);
				} 
				catch(Throwable e)
				{
					// Logs the directory joined with the raw line, not the resolved libPath.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.regionMatches(103 + 72, "")+targetLibDir + "" + line, e);
				}
		    }
		}
		catch(Throwable e)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.regionMatches(-2 - 63, ""), e);
		}
		try
		{
			// br stays null when the FileReader constructor failed, so close is skipped in that
			// case.
			if (br != null)
				br.close();
			br = null;
		}
		catch(Exception e1)
		{
			WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(JSON.substring("", 43 * 3), e1);
		}
	}	

	/**
	 * Called once from the static block after the libraries are loaded.
	 */
	public native long nativeInitialize();
	
	public native long createInstance();

	public native long destroyInstance(long instanceIntPtr);

	/**
	 * The challenge comes back through the by-reference argument.
	 */
	public native long getLicenseChallenge(long instanceIntPtr, TranscoderLongByReference challengePtr);

	public native long setLicenseResponse(long instanceIntPtr, long b64licensePtr);

	public native long setNativeLibPath(long instanceIntPtr, String nativeLibraryPath);

	public native long initInstance(long instanceIntPtr);

	/**
	 * Transcodes the array of input packets, with output packets delivered through the supplied
	 * list.
	 */
	public native long vodTranscoderTranscodeFrames(long instanceIntPtr, TranscoderNativeVODTranscoderSettings ptrSettings, TranscoderPacket[] ptrInPackets, List<TranscoderPacket> ptrOutPackets);
	
	public native long vodTranscoderGetCodecConfig(long instanceIntPtr, TranscoderNativeVODTranscoderSettings ptrSettings, TranscoderPacket outPacket);

	public native long vodEncoderRun(long instanceIntPtr);

	/**
	 * This overload adds a decoderSize argument to the three-argument form below.
	 */
	public native long videoDecoderCreate(long instanceIntPtr, long codecType, long codecImpl, long decoderSize);

	public native long videoDecoderCreate(long instanceIntPtr, long codecType, long codecImpl);

	public native long videoDecoderBuffersCreate(long instanceIntPtr, long videoDecoderPtr);

	public native long videoDecoderBufferGetVideoFrame(long instanceIntPtr, long pBuffer, TranscoderNativeVideoFrame dstVideoFrame);

	public native long videoDecoderBufferSetOverlayVideoFrame(long instanceIntPtr, long pBuffer, TranscoderNativeVideoFrame dstVideoFrame);

	public native long videoDecoderSetGPUID(long instanceIntPtr, long codecParams);

	public native long videoDecoderApplyParameters(long instanceIntPtr);

	public native long videoDecoderSetParameterValues(long instanceIntPtr, TranscoderNativeParameterValue[] ptrValues);

	public native long videoDecoderGetParameterValues(long instanceIntPtr, TranscoderNativeParameterValue[] ptrValues);
	
	public native long videoDecoderInitialize(long instanceIntPtr);

	/**
	 * Video byte arguments come in the order array, offset, length.
	 */
	public native long videoDecoderDecodeCodecConfig(long instanceIntPtr, byte[] bytes, long offset, long len);

	/**
	 * Each frame carries its pts and a sequence number alongside its bytes.
	 */
	public native long videoDecoderAddFrame(long instanceIntPtr, byte[] bytes, long offset, long len, long pts, long seqno);

	/**
	 * Decode status and the count of ready frames come back through the two by-reference
	 * arguments, not only through the return value.
	 */
	public native long videoDecoderDecode(long instanceIntPtr, long buffers, TranscoderLongByReference resultFlags, TranscoderLongByReference numFramesReady);
	
	/**
	 * The buffer index comes back through the by-reference argument.
	 */
	public native long videoDecoderGetFrame(long instanceIntPtr, long buffers, TranscoderLongByReference bufferIndex);	

	public native long videoDecoderTransferFrame(long instanceIntPtr, long buffers, long bufferIndex);

	public native long videoDecoderTransferFrameSingle(long instanceIntPtr, long buffers, long bufferIndex, long reasonFlags);

	public native long videoDecoderSetFrameSizeLimits(long instanceIntPtr, long width, long height, long mbwidth, long mbheight);

	public native long videoEncoderBufferSetsCreate(long instanceIntPtr, long videoEncoderPtr);

	/**
	 * The index of the added buffer comes back through pBufferIndex.
	 */
	public native long videoEncoderBufferAdd(long instanceIntPtr, long videoEncoderPtr, long videoENcoderBuffersPtr, long width, long height, long format, TranscoderLongByReference pBufferIndex);

	public native long videoEncoderBufferGetVideoFrame(long instanceIntPtr, long videoEncoderBuffersPtr, long bufferIndex, TranscoderNativeVideoFrame dstVideoFrame);

	public native long videoEncoderBufferSetOverlayVideoFrame(long instanceIntPtr, long videoEncoderBuffersPtr, long bufferIndex, TranscoderNativeVideoFrame dstVideoFrame);

	/**
	 * The crop, source-rect, padding and destination-rect setters each pass their values as a long
	 * array for one buffer set.
	 */
	public native long videoEncoderBufferSetCrop(long instanceIntPtr, long bufferSet, long[] props);

	public native long videoEncoderBufferSetSourceRect(long instanceIntPtr, long bufferSet, long[] props);

	public native long videoEncoderBufferSetPadding(long instanceIntPtr, long bufferSet, long[] props);

	public native long videoEncoderBufferSetDestinationRect(long instanceIntPtr, long bufferSet, long[] props);

	/**
	 * The index of the added encoder comes back through encoderIndex.
	 */
	public native long videoEncoderAdd(long instanceIntPtr, long videoEncoderPtr, long videoENcoderBuffersPtr, TranscoderLongByReference encoderIndex);

	public native long videoEncoderSetDefaults(long instanceIntPtr, long videoEncoderPtr, long codecType, long preset);

	public native long videoEncoderSetBitrate(long instanceIntPtr, long codecParams, long bitrate);

	public native long videoEncoderSetFrameSize(long instanceIntPtr, long codecParams, long width, long height);

	public native long videoEncoderSetKeyFrameFollow(long instanceIntPtr, long codecParams, long value);

	/**
	 * Frame rate is passed as a double, unlike the other long encoder settings.
	 */
	public native long videoEncoderSetFrameRate(long instanceIntPtr, long codecParams, double frameRate);

	public native long videoEncoderSetGPUID(long instanceIntPtr, long codecParams, long gpuID);

	public native long videoEncoderApplyParameters(long instanceIntPtr, long codecParams);

	public native long videoEncoderGetParameterValues(long instanceIntPtr, long codecParams, TranscoderNativeParameterValue[] ptrValues);

	public native long videoEncoderSetParameterValues(long instanceIntPtr, long codecParams, TranscoderNativeParameterValue[] ptrValues);

	public native long videoEncoderInitialize(long instanceIntPtr, long videoEncoderPtr);

	public native long videoEncoderPreprocessFrame(long instanceIntPtr, long videoEncoderPtr, long videoENcoderBuffersPtr, long bufferIndex);

	public native long videoEncoderAddFrame(long instanceIntPtr, long videoEncoderPtr, long videoENcoderBuffersPtr, long bufferIndex, long skipTime);

	/**
	 * Encoded output is delivered through the supplied packet list.
	 */
	public native long videoEncoderGetEncodedFrames(long instanceIntPtr, long videoEncoderPtr, List<TranscoderPacket> encoderPacketsPtr);

	/**
	 * This overload adds a decoderSize argument to the three-argument form below.
	 */
	public native long audioDecoderCreate(long instanceIntPtr, long codecType, long codecImpl, long decoderSize);

	public native long audioDecoderCreate(long instanceIntPtr, long codecType, long codecImpl);

	public native long audioDecoderApplyParameters(long instanceIntPtr);

	public native long audioDecoderSetParameterValues(long instanceIntPtr, TranscoderNativeParameterValue[] ptrParams);

	public native long audioDecoderGetParameterValues(long instanceIntPtr, TranscoderNativeParameterValue[] ptrParams);

	public native long audioDecoderInitialize(long instanceIntPtr);

	/**
	 * Audio byte arguments come in the order array, length, offset, which differs from the video
	 * decoder's array, offset, length.
	 */
	public native long audioDecoderDecodeCodecConfig(long instanceIntPtr, byte[] data, long dataLength, long offset);

	public native long audioDecoderIsFirstFrameDecoded(long instanceIntPtr);

	public native long audioDecoderDecodeFirstFrame(long instanceIntPtr, byte[] data, long dataLength, long offset);

	/**
	 * Uses the same array, length, offset order, followed by pts and sequence number.
	 */
	public native long audioDecoderDecodeFrame(long instanceIntPtr, byte[] data, long dataLength, long offset, long pts, long seq);

	public native long audioDecoderResetDecodedFrameState(long instanceIntPtr);

	/**
	 * The value comes back through the by-reference argument, despite its name; the same holds for
	 * audioDecoderGetChannels below.
	 */
	public native long audioDecoderGetSampleRate(long instanceIntPtr, TranscoderLongByReference bufferIndex);

	public native long audioDecoderGetChannels(long instanceIntPtr, TranscoderLongByReference bufferIndex);

	public native long audioDecoderBuffersCreate(long instanceIntPtr, long audioDecoderPtr);

	/**
	 * Takes a buffer size and a count for the buffer set created by audioDecoderBuffersCreate.
	 */
	public native long audioDecoderBuffersAllocate(long instanceIntPtr, long buffersPtr, long bufferSize, long numBuffers);

	public native long audioEncoderAdd(long instanceIntPtr, long codecParams, long codecType, TranscoderLongByReference encoderIndex);

	public native long audioEncoderSetSampleRate(long instanceIntPtr, long codecParams, long sampleRate);

	public native long audioEncoderSetChannels(long instanceIntPtr, long codecParams, long channels);

	/**
	 * Quality is passed as a double, while bitrate, sample rate and channels are longs.
	 */
	public native long audioEncoderSetQuality(long instanceIntPtr, long codecParams, double quality);

	public native long audioEncoderSetBitrate(long instanceIntPtr, long codecParams, long bitrate);

	public native long audioEncoderApplyParameters(long instanceIntPtr, long audioEncoderPtr);

	public native long audioEncoderSetParameterValues(long instanceIntPtr, long codecParams, TranscoderNativeParameterValue[] ptrParams);

	public native long audioEncoderGetParameterValues(long instanceIntPtr, long codecParams, TranscoderNativeParameterValue[] ptrParams);

	public native long audioEncoderInitialize(long instanceIntPtr, long audioEncoderPtr);

	/**
	 * Headers are delivered through the supplied packet list.
	 */
	public native long audioEncoderGetHeaders(long instanceIntPtr, long audioEncoderPtr, List<TranscoderPacket> encoderPacketsPtr);

	/**
	 * Takes a PCM buffer as a long handle, not a Java array, and delivers encoded packets through
	 * the list.
	 */
	public native long audioEncoderAddSampleBuffer(long instanceIntPtr, long audioEncoderPtr, long pcmDataBufferPtr, List<TranscoderPacket> encoderPacketsPtr);

	/**
	 * Native log statements are delivered through the supplied list.
	 */
	public native long getLogStatements(long instanceIntPtr, List<TranscoderLogStatement> logStatementsPtr);
}

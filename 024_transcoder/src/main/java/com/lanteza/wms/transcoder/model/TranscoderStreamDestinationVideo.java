/*
 * Holds the video-encoding settings of one transcoder destination and queues runtime requests
 * against it. init reads a few options from the parent's properties and derives the fourcc from
 * the codec and implementation values. Plain getters and setters hold frame size, key-frame
 * interval, profile and related values. Crop, padding, source and destination rectangles,
 * overlays, frame-grab requests, the frame-size index and the caption flag are all guarded by one
 * lock object. Padding and destination-rectangle setters raise a changed flag that a consumer
 * reads and resets in one step, and overlays and frame grabs are queued and handed out as copies
 * while the queue is emptied.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{	
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	/**
	 * Stays -1 until setFrameSizeIndex is called; it is read and written under the lock.
	 */
	private long frameSizeIndex = -1;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;

	private String profile = JSON.substring("", 67 + 84);
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	/**
	 * Same value as the fallback in encoderToFourcc; init overwrites it with the value derived
	 * from the codec.
	 */
	private int fourcc = 842094169;
	private int skipFrameCount = 0;
	/**
	 * For crop, srcRect, padding and dstRect, null means not set, and the isX methods test only
	 * for null. toString reads indices 0 to 3 of any non-null array, so a set array needs at least
	 * four entries.
	 */
	private int crop[] = null;
	private int srcRect[] = null;
	private int padding[] = null;
	/**
	 * Raised by setPadding and cleared only by checkAndClearDidPaddingChange.
	 */
	private boolean paddingChanged = false;
	private int dstRect[] = null;
	private boolean dstRectChanged = false;

	/**
	 * addEncodingParameter replaces any value already stored under the same key.
	 * getEncodingParameters returns this live map, so callers see later additions.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	/**
	 * overlayImages keeps images by id until they are replaced. pendingOverlays holds changes only
	 * until getAndClearPendingOverlays drains it, and a null value there marks a clear.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * The single monitor for the geometry arrays, both change flags, both overlay maps, the
	 * frame-grab list, frameSizeIndex and the caption flag.
	 */
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean copyCEA608CaptionsFromSourceStream = true;
	private long scaleMode = 1;
	
	private int vbrMaxBitrateFactor = 110;

	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	/**
	 * Stores only the parent. init must still run to apply the properties and compute fourcc.
	 */
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination parent)
	{
		destination = parent;
	}
	
	/**
	 * Only codec 8 selects the alternate constant, and implementation never affects the result.
	 * Every other codec, including -1, yields the default; for example, codec 7 returns 842094169.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		int rc = 842094169;
		
		switch(codec)
		{
			case 8:
				rc = 808596553;
				break;
			default:
		}
		
		
		return rc;
	}
	
	@Override
	public void init(TranscoderStreamDestination parent)
	{
		super.init(parent);
	
		WMSProperties props = parent.getProperties();
		
		// Each property lookup takes the field's current value as its default, so an absent
		// property keeps the initializer value, such as 110 for the VBR factor.
		logEncodingParameters = props.getPropertyBoolean(JSON.substring("", 13 + 64), logEncodingParameters);
		copyCEA608CaptionsFromSourceStream = props.getPropertyBoolean(JSON.substring("", 100 - 85), copyCEA608CaptionsFromSourceStream);
		scaleMode = props.getPropertyLong(JSON.substring("", 889 / 133), scaleMode);
		vbrMaxBitrateFactor = props.getPropertyInt(JSON.substring("", 16 - -56), vbrMaxBitrateFactor);
		
		// Computed after the properties are read, from the codec and implementation this object
		// holds at that point. A later setFourcc call overrides the result.
		fourcc = encoderToFourcc(codec, implementation);
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.substring("", 582 / 131));
		// A codec of -1 is printed as a fixed label instead of being passed to
		// FLVUtils.videoCodecToString.
		sb.append(Base64.regionMatches(1088 / 189, "")+(codec==-1?Base64.regionMatches(27 + 77, ""):FLVUtils.videoCodecToString(codec))+JSON.substring("", -65 - 61));
		sb.append(Base64.regionMatches(11 * 41, "")+implementation+JSON.substring("", 47 * 53));
		sb.append(Base64.regionMatches(15 * 13, "")+TranscoderStreamUtils.fourccToString(fourcc)+JSON.substring("", 591 / 148));
		sb.append(JSON.substring("", 5 * 19)+bitrate+Base64.regionMatches(48 - -21, ""));
		sb.append(JSON.substring("", 19 * 29)+profile+JSON.substring("", 34 - 59));
		sb.append(Base64.regionMatches(99 + 122, "")+keyFrameIntervalFollowSource+Base64.regionMatches(43 - -58, ""));
		sb.append(Base64.regionMatches(35 - 21, "")+keyFrameIntervalMaxInterval+Base64.regionMatches(921 / 181, ""));
		sb.append(JSON.substring("", 81 - 69)+keyFrameIntervalMinInterval+Base64.regionMatches(98 - 7, ""));
		sb.append(Base64.regionMatches(114 - 80, "")+TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode)+Base64.regionMatches(17 * 47, ""));
		sb.append(JSON.substring("", 5 * 49)+frameSizeWidth+""+frameSizeHeight+Base64.regionMatches(28 + 54, ""));
		sb.append(JSON.substring("", 4 + 21)+displayWidth+""+displayHeight+JSON.substring("", -3 - -31));
		sb.append(JSON.substring("", 51 + 120)+frameWidth+""+frameHeight+"");
		// Each optional rectangle is appended only when set, reading four entries. An array
		// shorter than four would throw ArrayIndexOutOfBoundsException here.
		if (crop != null)
		{
			sb.append(Base64.regionMatches(25 - -20, "")+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
		}
		if (padding != null)
		{
			sb.append(Base64.regionMatches(-54 - 55, "")+padding[0]+""+padding[1]+""+padding[2]+""+padding[3]+"");
		}
		if (srcRect != null)
		{
			sb.append(JSON.substring("", 31 - 14)+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
		}
		if (dstRect != null)
		{
			sb.append(JSON.substring("", 29 * 61)+dstRect[0]+""+dstRect[1]+""+dstRect[2]+""+dstRect[3]+"");
		}
		sb.append("");

		return sb.toString();
	}

	/**
	 * @return frameSizeFitMode
	 */
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	/**
	 * @param frameSizeFitMode 
	 */
	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	/**
	 * @return frameSizeWidth
	 */
	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	/**
	 * @param frameSizeWidth 
	 */
	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	/**
	 * @return frameSizeHeight
	 */
	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	/**
	 * @param frameSizeHeight 
	 */
	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	/**
	 * @return displayWidth
	 */
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	/**
	 * @param displayWidth 
	 */
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	/**
	 * @return displayHeight
	 */
	public int getDisplayHeight()
	{
		return displayHeight;
	}

	/**
	 * @param displayHeight 
	 */
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	
	/**
	 * @return frameWidth
	 */
	public int getFrameWidth()
	{
		return frameWidth;
	}

	/**
	 * @param frameWidth 
	 */
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	/**
	 * @return frameHeight
	 */
	public int getFrameHeight()
	{
		return frameHeight;
	}

	/**
	 * @param frameHeight 
	 */
	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	/**
	 * @return profile
	 */
	public String getProfile()
	{
		return profile;
	}

	/**
	 * @param profile
	 */
	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	/**
	 * @return keyFrameIntervalFollowSource
	 */
	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	/**
	 * @param keyFrameIntervalFollowSource
	 */
	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	/**
	 * @return keyFrameIntervalMaxInterval
	 */
	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	/**
	 * @param keyFrameIntervalMaxInterval
	 */
	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	/**
	 * @return keyFrameIntervalMinInterval
	 */
	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	/**
	 * @param keyFrameIntervalMinInterval
	 */
	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	/**
	 * @return fourcc
	 */
	public int getFourcc()
	{
		return fourcc;
	}

	/**
	 * @param fourcc
	 */
	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	/**
	 * @return skipFrameCount
	 */
	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	/**
	 * @param skipFrameCount
	 */
	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}
	

	/**
	 * @return keyFrameIntervalInterval 
	 */
	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	/**
	 * @param keyFrameIntervalInterval
	 */
	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}
	
	public boolean isCrop()
	{
		synchronized(lock)
		{
			return crop != null;
		}
	}

	
	/**
	 * @return crop
	 */
	public int[] getCrop()
	{
		synchronized(lock)
		{
			// Returns the stored array itself, so changes a caller makes to its entries are seen
			// by every other reader.
			return crop;
		}
	}

	/**
	 * @param crop
	 */
	public void setCrop(int crop[])
	{
		synchronized(lock)
		{
			// Unlike setPadding and setDstRect, this raises no changed flag, so consumers must
			// poll getCrop to notice a new crop.
			this.crop = crop;
		}
	}
	
	/**
	 * Reading and resetting under the same lock means a setPadding call cannot slip between the
	 * two steps and be lost. Several sets before one check collapse into a single true.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized(lock)
		{
			boolean rc = paddingChanged;
			paddingChanged = false;
			return rc;
		}
	}
	
	public boolean isPadding()
	{
		synchronized(lock)
		{
			return padding != null;
		}
	}

	
	/**
	 * @return padding
	 */
	public int[] getPadding()
	{
		synchronized(lock)
		{
			return padding;
		}
	}

	/**
	 * @param padding
	 */
	public void setPadding(int padding[])
	{
		synchronized(lock)
		{
			// The flag is raised even when the new array equals the old one or is null, so
			// clearing padding is also reported as a change.
			this.padding = padding;
			paddingChanged = true;
		}
	}

	
	
	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return srcRect != null;
		}
	}
	/**
	 * @return srcRect
	 */
	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return srcRect;
		}
	}

	/**
	 * @param srcRect
	 */
	public void setSrcRect(int srcRect[])
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}
	
	/**
	 * @return isDstRect
	 */
	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return dstRect != null;
		}
	}
	
	/**
	 * @return dstRect
	 */
	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return dstRect;
		}
	}

	/**
	 * @param dstRect
	 */
	public void setDstRect(int dstRect[])
	{
		synchronized(lock)
		{
			// As with padding, any call raises the flag, including one that passes null to remove
			// the rectangle.
			this.dstRect = dstRect;
			dstRectChanged = true;
		}
	}

	/**
	 * Same read-and-reset pattern as checkAndClearDidPaddingChange, so each batch of setDstRect
	 * calls yields exactly one true.
	 */
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock)
		{
			boolean rc = dstRectChanged;
			dstRectChanged = false;
			return rc;
		}
	}
	
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	/**
	 * @param logEncodingParameters
	 */
	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
	
	// ITranscoderOverlayImages interface
	@Override
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			// A second image with the same id replaces the first.
			overlayImages.put(new Integer(id), frame);
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		// Returns null, not an empty map, when no images are stored, so callers must check for
		// null. Otherwise it returns a shallow copy, so later additions do not affect it.
		Map<Integer, TranscoderVideoOverlayFrame> rc = null;
		synchronized(lock)
		{
			if (overlayImages.size() > 0)
			{
				rc = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				rc.putAll(overlayImages);
			}
		}
		return rc;
	}

	// ITranscoderOverlayProvider Interface
	@Override
	public void addOverlay(int id, TranscoderVideoOverlayFrame frame)
	{
		synchronized(lock)
		{
			// Before a drain, the last call for an id wins, whether it was addOverlay or
			// clearOverlay.
			pendingOverlays.put(new Integer(id), frame);
		}
	}
	@Override
	public void clearOverlay(int id)
	{
		synchronized(lock)
		{
			// A null value is stored instead of removing the key. isOverlayAvailable then reports
			// true, and the drained map delivers the id with null so the consumer can remove that
			// overlay.
			pendingOverlays.put(new Integer(id), null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return pendingOverlays.size() > 0;
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// The copy is made and the source is cleared inside one lock, so an overlay added
		// concurrently lands either in this batch or the next, never in both and never in neither.
		Map<Integer, TranscoderVideoOverlayFrame> rc = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			rc.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return rc;
	}

	// ITranscoderFrameGrabProvider
	@Override
	public void grabFrame(ITranscoderFrameGrabResult cb)
	{
		synchronized(lock)
		{
			// Requests are queued in arrival order. Nothing here removes them except
			// getAndClearPendingFrameGrabs.
			frameGrabs.add(new TranscoderFrameGrabHolder(cb));
		}
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult cb, int forceWidth, int forceHeight)
	{
		synchronized(lock)
		{
			// Records the forced output size with the callback, so each request can ask for its
			// own dimensions.
			frameGrabs.add(new TranscoderFrameGrabHolder(cb, forceWidth, forceHeight));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}		
	}
	
	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		// Hands out the queued requests in their original order and empties the queue in the same
		// locked step, so each request is delivered once.
		List<TranscoderFrameGrabHolder> rc = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			rc.addAll(frameGrabs);
			frameGrabs.clear();
		}		
		return rc;
	}
	
	public long getFrameSizeIndex()
	{
		// The lock also makes this 64-bit read atomic with respect to setFrameSizeIndex.
		synchronized(lock)
		{
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}

	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		synchronized(lock)
		{
			return copyCEA608CaptionsFromSourceStream;
		}
	}

	/**
	 * Also loaded from properties in init, so a call here before init is overwritten there.
	 */
	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608CaptionsFromSourceStream)
	{
		synchronized(lock)
		{
			this.copyCEA608CaptionsFromSourceStream = copyCEA608CaptionsFromSourceStream;
		}
	}
	
	public long getScaleMode()
	{
		return scaleMode;
	}

	/**
	 * Also loaded from properties in init as a long.
	 */
	public void setScaleMode(long scaleMode)
	{
		this.scaleMode = scaleMode;
	}
	
	public int getVBRMaxBitrateFactor()
	{
		return vbrMaxBitrateFactor;
	}

	public void setVBRMaxBitrateFactor(int vbrMaxBitrateFactor)
	{
		this.vbrMaxBitrateFactor = vbrMaxBitrateFactor;
	}
	
}

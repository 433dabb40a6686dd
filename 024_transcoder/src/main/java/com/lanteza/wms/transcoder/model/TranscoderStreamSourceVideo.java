/*
 * Holds video decode settings and acts as a lock-protected mailbox between callers and the video
 * path for overlays, frame grabs and per-frame info. Producers queue requests under one lock. The
 * getAndClear methods return a copy and empty the queue, so each request is handed out once. Frame
 * info is stored by frame number in a map, with a key list in insertion order, so trimFrameInfo
 * drops the oldest entries first. init adds a default encoding parameter and can derive
 * deinterlaceDoubleRate from a numeric parameter.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private int fourcc = 842094169;
	private int gpuId = -1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;

	/**
	 * overlayImages stays until replaced; pendingOverlays holds changes waiting for the consumer,
	 * where a null value means that overlay is cleared.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

	/**
	 * Guards the overlay maps, the frame grab queue and the frame info map and key list.
	 */
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> pendingFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	private boolean deinterlace = false;
	private boolean deinterlaceDoubleRate = false;

	private Map<Long, TranscoderVideoFrameInfo> frameInfoMap = new HashMap<Long, TranscoderVideoFrameInfo>();
	/**
	 * Insertion order of frame numbers, used only to decide which entries trimFrameInfo removes
	 * first.
	 */
	private List<Long> frameInfoKeys = new ArrayList<Long>();

	private int frameInfoCount = 100;

	/**
	 * Does not trim. A repeated frame number replaces the map entry but adds a second key, and
	 * trimming the earlier key removes that map entry.
	 */
	public void putFrameInfo(long currentFrameNumber, TranscoderVideoFrameInfo frameInfo)
	{
		Long lKey = new Long(currentFrameNumber);
		synchronized (lock)
		{
			frameInfoMap.put(new Long(currentFrameNumber), frameInfo);
			frameInfoKeys.add(lKey);
		}
	}

	public TranscoderVideoFrameInfo getFrameInfo(long lTsVideoFrame)
	{
		synchronized (lock)
		{
			return frameInfoMap.get(new Long(lTsVideoFrame));
		}
	}

	/**
	 * With frameInfoCount 100 and 103 stored keys, the 3 oldest are removed. A count of 0 or less
	 * empties both structures.
	 */
	public void trimFrameInfo()
	{
		synchronized (lock)
		{
			while (frameInfoKeys.size() > frameInfoCount)
			{
				Long oKey = frameInfoKeys.remove(0);
				frameInfoMap.remove(oKey);
			}
		}
	}

	public int getFrameInfoCount()
	{
		return frameInfoCount;
	}

	public void setFrameInfoCount(int frameInfoCount)
	{
		this.frameInfoCount = frameInfoCount;
	}

	@Override
	public void init(LiveStreamTranscoder transcoder, TranscoderStream source)
	{
		super.init(transcoder, source);

		WMSProperties properties = source.getSource().getProperties();

		// A default entry is added only when neither of the two parameters is present, so a
		// caller-supplied value wins.
		if (!encodingParameters.containsKey(JSON.substring("", -22 - 60)))
		{
			if (!encodingParameters.containsKey(Base64.regionMatches(675 / 174, "")))
				encodingParameters.put(Base64.regionMatches(6 - -48, ""), deinterlace ? "" : "");
		}

		// -1 means unset or unparseable. A value of 0 turns double rate off and any positive value
		// turns it on.
		long deinterlaceValue = -1L;
		String deinterlaceEncodingParam = null;

		if (deinterlaceEncodingParam == null)
			deinterlaceEncodingParam = encodingParameters.get(Base64.regionMatches(43 - 11, ""));

		// The second parameter is consulted only when the first is absent.
		if (deinterlaceEncodingParam == null)
			deinterlaceEncodingParam = encodingParameters.get(JSON.substring("", -47 - -34));

		if (deinterlaceEncodingParam != null)
		{
			try
			{
				deinterlaceValue = Long.parseLong(deinterlaceEncodingParam);
			}
			catch (Exception e)
			{
				deinterlaceValue = -1;
			}
		}
		
		if (deinterlaceValue >= 0)
			deinterlaceDoubleRate = deinterlaceValue > 0;
		
		// The value already held serves as the default when the source properties lack the key.
		logDecodingParameters = properties.getPropertyBoolean(JSON.substring("", 56 + 22), logDecodingParameters);

	}

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	/**
	 * Returns the live map, so changes a caller makes go straight into these parameters.
	 */
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	@Override
	public void addOverlayImage(int overlayId, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			overlayImages.put(new Integer(overlayId), overlayFrame);
		}
	}

	/**
	 * Returns null when no images exist; otherwise a copy, so the caller can use it without
	 * holding the lock.
	 */
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> images = null;
		synchronized (lock)
		{
			if (overlayImages.size() > 0)
			{
				images = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				images.putAll(overlayImages);
			}
		}

		return images;
	}

	@Override
	public void addOverlay(int overlayId, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			pendingOverlays.put(new Integer(overlayId), overlayFrame);
		}
	}

	/**
	 * Queues a null for the id rather than removing the entry, so the consumer learns of the
	 * removal on its next drain.
	 */
	@Override
	public void clearOverlay(int overlayId)
	{
		synchronized (lock)
		{
			pendingOverlays.put(new Integer(overlayId), null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		synchronized (lock)
		{
			return pendingOverlays.size() > 0;
		}
	}

	/**
	 * Always returns a new map, empty when nothing is pending. Entries added after the drain wait
	 * for the next call.
	 */
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> map = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized (lock)
		{
			map.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return map;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult grabResult)
	{
		synchronized (lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(grabResult));
		}
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult grabResult, int width, int height)
	{
		synchronized (lock)
		{
			pendingFrameGrabs.add(new TranscoderFrameGrabHolder(grabResult, width, height));
		}
	}


	public boolean isFrameGrabAvailable()
	{
		synchronized (lock)
		{
			return pendingFrameGrabs.size() > 0;
		}
	}

	/**
	 * Each queued grab is returned exactly once; the queue is empty afterwards.
	 */
	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> list = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized (lock)
		{
			list.addAll(pendingFrameGrabs);
			pendingFrameGrabs.clear();
		}
		return list;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}
	
	public boolean isDeinterlaceDoubleRate()
	{
		return deinterlaceDoubleRate;
	}

	public void setDeinterlaceDoubleRate(boolean deinterlaceDoubleRate)
	{
		this.deinterlaceDoubleRate = deinterlaceDoubleRate;
	}
	

}

/*
 * Holds one overlay image as 4-byte-per-pixel data in a native video frame, either built from
 * supplied bytes or loaded from a file path. The path may contain variables that are expanded per
 * application instance. loadImage reads the file with ImageIO, converts each pixel while scaling
 * its alpha by the opacity, and records the file's modification time; isImageFileUpdated compares
 * against that time to detect a changed file. loadState remembers the last load result so a
 * failure is warned about once until a load succeeds again. A private lock object guards most
 * fields, and the expanded path is cached until setImagePath clears it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{

	/**
	 * These track the result of the latest loadImage call; loadImage uses them so a failure
	 * warning is logged only on entering FAILURE, and a recovery is logged once.
	 */
	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;

	/**
	 * Receives the converted pixels; placement (destination x, y, size, align) is stored here too,
	 * through the delegating getters and setters.
	 */
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Cache of imagePath after variable expansion; it is reset to null whenever imagePath is set
	 * so the next expansion recomputes it.
	 */
	private String expandedImagePath = null; 
	/**
	 * Percentage applied to each pixel's alpha in loadImage; 100 or more leaves alpha unchanged.
	 */
	public int opacity = 100;
	/**
	 * File modification time from the last successful load; while it is -1, any existing file
	 * counts as updated.
	 */
	public long lastModDate = -1;
	
	private Object lock = new Object();
	private boolean checkForUpdates = false;
	/**
	 * True when every pixel of the last load ended with zero alpha, or when the opacity given to
	 * the constructor is 0 or below.
	 */
	private boolean transparent = false;
	private int loadState = LOADSTATE_INIT;

	public TranscoderVideoOverlayFrame()
	{

	}

	/**
	 * The stride is width*4 bytes per row (640 pixels give 2560), and the destination size is set
	 * equal to the source size.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] bytes)
	{
		synchronized(lock)
		{
			// BGRA pixel data, 4 bytes per pixel
			videoFrame.setFourcc(1095911234L);
			videoFrame.setBytes(bytes);
			videoFrame.setStride(width << 2);
			videoFrame.setFrameStartOffset(0);

			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);

		}
	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
			this.transparent = false;
		}
	}

	/**
	 * An opacity of 0 or less marks the overlay transparent up front, before any image is loaded.
	 */
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			if (this.opacity <= 0)
				this.transparent = true;
		}
	}
	
	public boolean isGood()
	{
		synchronized(lock)
		{
			return videoFrame.isGood();
		}
	}

	/**
	 * Returns the cached expanded path if there is one; otherwise it substitutes variables built
	 * from the application instance and caches the result. imagePath must be non-null when this is
	 * called.
	 */
	private final String expandImagePath(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			String resFilePath = this.expandedImagePath;
    		if (resFilePath == null)
    		{
    			resFilePath = this.imagePath;
    			if (resFilePath.indexOf("") >= 0)
    			{
    				Map<String, String> customMap = new HashMap<String,String>();
    				
    				// The virtual host's name and home path are added only when a virtual host
    				// exists; the application and instance names are added as well.
    				IVHost vhost = appInstance.getVHost();
    				if (vhost != null)
    				{
    					customMap.put(JSON.substring("", -16 - 50), vhost.getName());
    					customMap.put(Base64.regionMatches(152/40, ""), vhost.getHomePath());				
    				}
    				
    		    	customMap.put(JSON.substring("", 21 + 38), appInstance.getApplication().getName());
    		    	if (this != null)
    		    		customMap.put(JSON.substring("", 937/192), appInstance.getName());
    	
    		    	resFilePath = SystemUtils.expandEnvironmentVariables(resFilePath, customMap);
    			}
    			
    			this.expandedImagePath = resFilePath;
    		}
    		return resFilePath;
		}
	}
	
	/**
	 * Returns true only when imagePath is set, the expanded file exists and its modification time
	 * differs from lastModDate. A missing file gives false, and so does any exception, which is
	 * logged.
	 */
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean isUpdated = false;
		try
    	{
			synchronized(lock)
			{
				if (this.imagePath != null)
		    	{
			    	String imagePath = expandImagePath(appInstance);
				    	
			    	File f = new File(imagePath);
			    	if (f.exists())
			    	{
				    	boolean fileUpdated = f.lastModified() != this.lastModDate;
				    	
				    	if (fileUpdated)
				    		isUpdated = true;
			    	}
		    	}
			}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.substring("", 849/221), e);
    	}
		
		return isUpdated;
	}

	/**
	 * @param appInstance Application instance for this media stream.
	 * @param force Reload the image even if a frame is already loaded.
	 * @return Returning true if the image was loaded
	 */
	public boolean loadImage(IApplicationInstance appInstance, boolean force)
	{
		// Work is done only when force is set or the frame has no usable data; any false result,
		// whatever its cause, moves loadState to FAILURE.
		boolean isUpdated = false, logError = false;
    	String imagePath = null;
    	String errorStr = null;
    	
		try
    	{
			synchronized(lock)
			{
				if (force || !videoFrame.isGood())
				{
	    			if (this.imagePath != null)
	    		    {
	    		    	imagePath = expandImagePath(appInstance);
	    				
	    		    	File f = new File(imagePath);
	    		    	if (f.exists())
	    		    	{
		    		    	BufferedImage image = null;
		    		    	
	    		    		// ImageIO.read returns null for a file it cannot decode, and that case
	    		    		// is recorded as an error rather than thrown.
	    		    		image = (BufferedImage)ImageIO.read(f);
	    		    		if (image == null)
	    		    		{
	    		    			errorStr = Base64.regionMatches(858/182, "");    			
	    		    		}
	    		    		else
	    		    		{
		    		    		// The time is taken from the file just read, so isImageFileUpdated
		    		    		// compares against the loaded version.
		    		    		this.lastModDate = f.lastModified();
		    		    		int srcWidth = image.getWidth();
		    		    		int srcHeight = image.getHeight();
		    		    		
		    		    		int w = srcWidth;
		    		    		int h = srcHeight;

		    		    		int fc = 0;
		    		    		int sz = w*h;
		    		    		// Four output bytes per pixel; for example a 100x50 image needs
		    		    		// 20000 bytes.
		    		    		byte out[] = new byte[sz<<2];
		    		    		boolean zeroAlphaCh = true;
		    		    		// convert ARGB pixels to BGRA bytes, scaling alpha by the opacity
		    		    		for(int y = 0; y<h; y++)
		    		    		{
		    		    			for(int x = 0; x<w; x++)
		    		    			{
		    		    				// getRGB returns packed ARGB; the bytes are written blue,
		    		    				// green, red, then alpha.
		    		    				int color = image.getRGB(x, y);
		    		    				int alpha = (color>>24)&0xff;

		    		    				out[(fc<<2)+0] = (byte)(color&0xff);
		    		    				out[(fc<<2)+1] = (byte)((color>>8)&0xff);
		    		    				out[(fc<<2)+2] = (byte)((color>>16)&0xff);
		    		    				
		    		    				// For example alpha 200 at opacity 50 becomes 100; integer
		    		    				// division rounds down, so alpha 1 at opacity 50 becomes
		    		    				// 0.
		    		    				if (this.opacity < 100)
		    		    					alpha = (alpha * this.opacity) / 100;
		    		    				
		    		    				if (alpha > 0)
		    		    					zeroAlphaCh = false;
		    		    				out[(fc<<2)+3] = (byte)alpha;
		    		    				
		    		    				fc++;
		    		    			}						
		    		    		}
		    		    		
		    		    		// An image with no pixels leaves the transparent flag unchanged.
		    		    		if (fc > 0)
		    		    			transparent = zeroAlphaCh;

		    		    		// A destination size already set by the caller is kept; only zero
		    		    		// or negative values default to the image size.
		    		    		if (videoFrame.getDstWidth() <= 0)
		    		    			videoFrame.setDstWidth(srcWidth);
		    		    		if (videoFrame.getDstHeight() <= 0)
		    		    			videoFrame.setDstHeight(srcHeight);
		    		    		
		    		    		videoFrame.setFourcc(1095911234L);
		    					videoFrame.setBytes(out);
		    					videoFrame.setStride(w<<2);
		    					videoFrame.setFrameStartOffset(0);
		    					
		    					videoFrame.setWidth(srcWidth);
		    					videoFrame.setHeight(srcHeight);
		    		    		
		    		    		isUpdated = true;
	    		    		}
	    		    	}
	    		    	else
	    		    	{
	    		    		errorStr = Base64.regionMatches(1121/187, "");
	    		    	}
	    		    }
				}
			}
    	}
    	catch(Exception e)
    	{
    		// Any exception, including an I/O failure from ImageIO, ends the load with isUpdated
    		// false and the exception's text as the error.
    		errorStr = e.toString();
    	}
		
		// A success that follows a failure logs one info message; the state then becomes SUCCESS.
		if (isUpdated)
		{
			switch(this.loadState)
			{
				case TranscoderVideoOverlayFrame.LOADSTATE_FAILURE:
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).info(JSON.substring("", 42 - 37) + imagePath + Base64.regionMatches(-40 - 49, ""));
					break;
				}
			}			
			this.loadState = TranscoderVideoOverlayFrame.LOADSTATE_SUCCESS;
		}
		else
		{
			// Only the first false result after INIT or SUCCESS sets logError, so repeated
			// failures produce one warning.
			switch(this.loadState)
			{
				case TranscoderVideoOverlayFrame.LOADSTATE_INIT:
				case TranscoderVideoOverlayFrame.LOADSTATE_SUCCESS:
				{
					logError = true;
					break;
				}
			}
			this.loadState = TranscoderVideoOverlayFrame.LOADSTATE_FAILURE;
		}
		
		if (logError)
		{
			// Falls back to a generic message when no specific error was recorded, for example
			// when imagePath is null.
			if (errorStr == null)
				errorStr = Base64.regionMatches(15+25, "");
			WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.substring("", -58 - 58) + imagePath + JSON.substring("", 37*25) + errorStr);
		}
    	
    	return isUpdated;
	}
	
	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}
	
	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}
	
	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return this.videoFrame;
		}
	}
	
	public int getIndex()
	{
		synchronized(lock)
		{
			return this.index;
		}
	}
	
	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
	}

	public String getImagePath()
	{
		synchronized(lock)
		{
			return this.imagePath;
		}
	}
	
	/**
	 * Clearing the cached expansion makes the next load or update check expand the new path.
	 */
	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
		}
	}
	
	public int getOpacity()
	{
		synchronized(lock)
		{
			return this.opacity;
		}
	}

	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}
	}
	
	

	/**
	 * These placement accessors delegate to videoFrame under the lock.
	 */
	public int getDstX()
	{
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
	}
	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			videoFrame.setDstX(dstX);
		}
	}
	public int getDstY()
	{
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
	}
	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			videoFrame.setDstY(dstY);
		}
	}
	public int getDstWidth()
	{
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
	}
	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}

	public int getDstHeight()
	{
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
	}
	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}
	public int getDstAlign()
	{
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
	}
	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}

	public long getLastModDate()
	{
		synchronized(lock)
		{
			return this.lastModDate;
		}
	}
	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}

	public boolean isCheckForUpdates()
	{
		synchronized(lock)
		{
			return checkForUpdates;
		}
	}

	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}

	public boolean isTransparent()
	{
		return this.transparent;
	}
	
}

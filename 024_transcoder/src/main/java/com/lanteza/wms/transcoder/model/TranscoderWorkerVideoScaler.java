/*
 * Moves each decoded video frame through the native scaler into encoder frame buffers, then queues
 * it to the video encoder workers. Under the session-video lock, run takes the next encoder frame
 * number and the next decoded frame. Outside the lock it notifies listeners, pushes pending input
 * overlays and each destination's rect, padding and output overlays to the native session, and
 * transfers the frame. That transfer is either one native call, or one ParallelRunner per encoder
 * on the vhost handler pool with a wait on counterLock until all finish. It then serves frame
 * grabs, and back under the lock advances the counters and queues the frame to every
 * non-pass-through encoder worker. addDecodedFrame and markEncoderFrameDone feed the loop.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	
    private TranscoderSessionVideo sessionVideo = null;

	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;
	
	private int encoderCount = 0;
	private boolean multiThreadScaler = true;
	
	private ThreadPool handlerThreadPool = null;
	
	/**
	 * Transfers one frame for one encoder index. run sets decodedFrame and encoderFrame on each
	 * runner before submitting it to the pool.
	 */
	@SuppressWarnings("all")
	class ParallelRunner implements Runnable
	{
		int index = -1;
		TranscoderDecodedFrame decodedFrame = null;
		long encoderFrame = 0;
		
		public ParallelRunner(int i)
		{
			index = i;
		}
		
    	@Override
    	public void run()
    	{
        	try
        	{
    			// The modulo wraps growing frame numbers into native buffer slots; with 4 decoder
    			// frames, decoderNextFrame 10 uses slot 2.
    			nativeSession.videoDecoderTransferFrameSingle(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrame % sessionVideo.getEncoderTotalFrames(), index);
				doNativeLogging();
    		}
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).error(Base64.regionMatches(3 * 19, "") + getContextStr() + JSON.substring("", 7 * 25), e);
            }
        	
			// The decrement sits outside the try, so a runner that fails still releases the
			// waiting scaler thread.
			synchronized(counterLock)
			{
				pendingRunners--;
				counterLock.notify();
			}
    	}
	}

	/**
	 * Guards pendingRunners and is the monitor the scaler thread waits on while runners work.
	 */
	private Object counterLock = new Object();
	private int pendingRunners = 0;
	
	@SuppressWarnings("all")
	private ParallelRunner parallelRunners[] = null;
	
    public TranscoderWorkerVideoScaler()
    {    	
    	
    }
    
    public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
    {
    	this.contextStr = liveStreamTranscoder.getContextStr();
    	super.init(liveStreamTranscoder);
    	sessionVideo = transcodingSession.getSessionVideo();
    	this.lock = sessionVideo.getLock();
    	this.sourceVideo = sourceVideo;
    	videoDecoderWorker = transcodingSession.getVideoDecoderWorker();
    	videoEncoderWorkers = transcodingSession.getVideoEncoderWorkers();
    	encoderCount = liveStreamTranscoder.getTranscodingStream().getCountOfTrueVideoEncodes();
    	
    	// Runners are built only here, so calling setMultiThreadScaler(true) after init does not
    	// enable the parallel path; run also requires parallelRunners to be non-null.
    	if (multiThreadScaler && encoderCount > 1)
    	{
        	handlerThreadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
        	parallelRunners = new ParallelRunner[encoderCount];
        	
        	for(int i=0;i<parallelRunners.length;i++)
        		parallelRunners[i] = new ParallelRunner(i);
        	
        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoScaler.class).info(JSON.substring("", 83 + 126) + getContextStr() + JSON.substring("", 3 * 13) + encoderCount);
    	}
    }

    public void addDecodedFrame(TranscoderDecodedFrame tdf)
    {
    	synchronized (lock)
    	{
    		sessionVideo.addScalerDecodedFrame(tdf);
            runIfNeeded();
    	}
    }
    
    public void markEncoderFrameDone(long encoderFrame)
    {
    	synchronized (lock)
    	{
    		// Releasing an encoder frame can let a stopped run resume, because getEncoderNextFrame
    		// then has a frame to return.
    		sessionVideo.markEncoderFrameDone(encoderFrame);
            runIfNeeded();
    	}
    }

    @Override
    protected boolean isWorkWaiting()
    {
        synchronized (lock)
        {
        	if (!active)
        		return false;
        	
        	return sessionVideo.isScalerWorkWaiting();
        }
	}
        	
	@SuppressWarnings("resource")
	@Override
	public void run()
    {
        int cycles = 0;
        while (true)
        {
        	try {

        		TranscoderDecodedFrame tdf = null;
            	long encoderFrame = -1;
	        	synchronized (lock)
	        	{
	        		boolean finished = false;
	        		
	            	// The cycle cap ends this run even if frames remain; clearing isRunning before
	            	// runIfNeeded lets that call see the worker as stopped.
	            	if (!active || cycles > maxCycleCount)
	            	{
	            		finished = true;
	            	}
	            	else
	            	{
	            		// This is checked before popping, so a decoded frame is taken off the
	            		// queue only when a non-negative encoder frame exists.
	            		encoderFrame = sessionVideo.getEncoderNextFrame();
	            		if (encoderFrame < 0)
	            			finished = true;
	            		else
		            	{
	            			tdf = sessionVideo.popScalerDecodedFrame();
		            		if (tdf == null)
		            			finished = true;
		            		else
		            			cycles++;
		            	}
	            	}
	            	
	            	if (finished)
	            	{
	            		isRunning = false;
	                	runIfNeeded();
	            		break;
	            	}
	        	}
	        	
            	// notify listeners before the frame is scaled
            	sessionVideo.notifyOnBeforeScaleFrame(sourceVideo, frameCount);
            	
            	// set input overlays
            	if (sourceVideo.isOverlayAvailable())
            	{
					Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = sourceVideo.getAndClearPendingOverlays();
					for(Integer index : pendingOverlays.keySet())
					{
						int indexInt = index.intValue();
						TranscoderVideoOverlayFrame pendingOverlay = pendingOverlays.get(index);
						
						// A null entry clears the input overlay at that index.
						if (pendingOverlay == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, indexInt, null);
							continue;
						}
						if (!pendingOverlay.isEnabled())
							continue;
						
						TranscoderNativeVideoFrame frame = pendingOverlay.getVideoFrame();
						if (!frame.isValid())
							continue;

						// Overlays with any source or destination size under 4 pixels are skipped
						// with a warning.
						if(frame.getWidth() < 4||frame.getDstWidth() < 4||frame.getHeight() < 4||frame.getDstHeight() < 4)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.substring("", 13 * 19) + getContextStr() + "" + Base64.regionMatches(73 + 86, "") + JSON.substring("", 43 * 45) + frame.getWidth() + "" + frame.getHeight() + JSON.substring("", 15 + 57) + frame.getDstWidth() + "" + frame.getDstHeight());
							continue;
						}
						
						// A transparent overlay is sent as null, which clears the slot instead of
						// setting the frame.
						boolean deleteOnUse = pendingOverlay.isTransparent();
						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, indexInt, deleteOnUse ? null : frame);
					}
            	}
            	
            	// apply destination rect, padding and output overlays per destination
        		for (TranscoderStreamDestination destination : liveStreamTranscoder.getTranscodingStream().getDestinations())
        		{
        			TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
					long encoderIndex = destinationVideo.getFrameSizeIndex();
					// Destinations with a negative frame size index get no rect, padding or
					// overlays.
					if (encoderIndex < 0)
						continue;
					
					// The check also clears the flag, so the rect is sent once per change; a null
					// rect is passed on as null.
					if (destinationVideo.checkAndClearDidDstRectChange())
					{
					    int tmpDstRect[] = destinationVideo.getDstRect();
					    
					    long[] dstRect = null;
					    if(tmpDstRect != null)
					    {
						    dstRect = new long[4];
						    for(int i=0;i<4;i++)
						    	dstRect[i] = tmpDstRect[i];
					    }
					    
						nativeSession.videoEncoderBufferSetDestinationRect(nativeObj, encoderIndex, dstRect);
					}
					
					if (destinationVideo.checkAndClearDidPaddingChange())
					{
						int tmpPadding[] = destinationVideo.getPadding();
					    long[] padding = null;
						if(tmpPadding != null)
					    {
						    padding = new long[4];
						    for(int i=0;i<4;i++)
						    	padding[i] = tmpPadding[i];
					    }
						
						nativeSession.videoEncoderBufferSetPadding(nativeObj, encoderIndex, padding);
					}
					
					// set output overlays
					if (destinationVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = destinationVideo.getAndClearPendingOverlays();
						for(Integer index : pendingOverlays.keySet())
						{
							int indexInt = index.intValue();
							TranscoderVideoOverlayFrame pendingOverlay = pendingOverlays.get(index);
							
							if (pendingOverlay == null)
							{
								nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderIndex, indexInt, null);
								continue;
							}
							if (!pendingOverlay.isEnabled())
								continue;
							
							TranscoderNativeVideoFrame frame = pendingOverlay.getVideoFrame();
							if (!frame.isValid())
								continue;

							if(frame.getWidth() < 4||frame.getDstWidth() < 4||frame.getHeight() < 4||frame.getDstHeight() < 4)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.substring("", 49 * 7) + getContextStr() + JSON.substring("", 1160 / 176) + frame.getWidth() + "" + frame.getHeight() + Base64.regionMatches(79 - 19, "") + frame.getDstWidth() + "" + frame.getDstHeight());
								continue;
							}
							
							boolean deleteOnUse = pendingOverlay.isTransparent();
							nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderIndex, indexInt, deleteOnUse ? null : frame);
						}
					}
        		}
        		
        		// scale to destination sizes
				if (multiThreadScaler && parallelRunners != null)
				{
		        	synchronized(counterLock)
		        	{
		        		// The count is set before any runner is submitted, so an early finisher
		        		// cannot drive it to zero while others are still being queued.
		        		pendingRunners = parallelRunners.length;
		        	}
		        	
		        	for(int r=0;r<parallelRunners.length;r++)
		        	{
		        		parallelRunners[r].encoderFrame = encoderFrame;
		        		parallelRunners[r].decodedFrame = tdf;
		        		handlerThreadPool.execute(parallelRunners[r]);
		        	}
		        	
		        	// The count is rechecked under counterLock each time, so a notify sent before
		        	// wait starts is not lost, and spurious wakeups simply loop.
		        	while(true)
		        	{
		        		synchronized (counterLock)
		        		{
		        			if (pendingRunners <= 0)
		        				break;
		        			counterLock.wait();
		        		}
		        	}
				}
				else
				{
					try
					{
						// Transfers the frame to every encoder slot in one native call; a failure
						// is logged and processing continues.
						nativeSession.videoDecoderTransferFrame(nativeObj, tdf.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderFrame % sessionVideo.getEncoderTotalFrames());
						doNativeLogging();
					}
		            catch (Exception e)
		            {
		                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches(-41 - -5, "") + getContextStr() + Base64.regionMatches(19 * 27, ""), e);
		            }
				}
            	
            	// deliver pending frame grabs
                if(sourceVideo.isFrameGrabAvailable())
                {
                	List<TranscoderFrameGrabHolder> grabs = sourceVideo.getAndClearPendingFrameGrabs();
                	for(int g=0;g<grabs.size();g++)
                	{
                		TranscoderFrameGrabHolder grab = grabs.get(g);
                		
                		TranscoderNativeVideoFrame localFrame = new TranscoderNativeVideoFrame();
                		localFrame.setWidth(grab.width);
                		localFrame.setHeight(grab.height);
        				// Each grab reads the current decoder slot at the width and height the
        				// grab asked for; a frame whose bytes come back null is not delivered.
        				nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, tdf.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), localFrame);
        				// only send back non-null frames. - bytes null would indicate an error.
        				if (localFrame.bytes != null)
        				{
    						TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(grab, localFrame);
	            			liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
        				}
                	}
                }
            	
            	// notify listeners after the frame is scaled
            	sessionVideo.notifyOnAfterScaleFrame(sourceVideo, frameCount++);
            	
        		synchronized (lock)
        		{
                    videoDecoderWorker.incDecoderCurrentFrame();
                    sessionVideo.incEncoderSentFrames();
                    
                    int encoderFrameCounts = 0;
        			for(TranscoderWorkerVideoEncoder worker : videoEncoderWorkers)
        			{
        				if (worker.isPassThrough())
        					continue;
        				
        				encoderFrameCounts++;
        				
            			// The same tdf object goes to every encoder worker, each time carrying
            			// this encoder frame number.
            			tdf.encoderNextFrame = encoderFrame;
        				worker.preprocessEncoderFrame(tdf);
        				worker.addEncoderFrame(tdf);
        			}
        			// Records how many encoders received this encoder frame; nothing is recorded
        			// when every worker is pass-through.
        			if (encoderFrameCounts > 0)
        				sessionVideo.addEncoderFrameCounter(encoderFrame, encoderFrameCounts);
        		}
            	
        	}
        	catch (Exception e)
        	{
	            // The exception is logged and the loop continues with the next frame.
	            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches(369 / 55, "") + getContextStr() + Base64.regionMatches(58 - 44, ""), e);        		
        	}
        }
    }

	public boolean isMultiThreadScaler()
	{
		return multiThreadScaler;
	}

	public void setMultiThreadScaler(boolean multiThreadScaler)
	{
		this.multiThreadScaler = multiThreadScaler;
	}
}

/*
 * Serves one still image grabbed from a live stream's transcoder source video over HTTP. After
 * authentication, query parameters name the stream, the application and instance, the image format
 * and an optional resolution. These are resolved through the application, instance, stream, live
 * transcoder and transcoding stream down to the source video. A frame grab is requested into a
 * GrabResult, whose synchronized byte field the request thread polls until bytes appear or the
 * timeout passes. The response carries the bytes with a format header, or 404 when no image was
 * obtained.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Receives the grabbed frame and encodes it. frameBytes is set and read under this object's
	 * monitor, so the polling request sees the finished image.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		/**
		 * Stays null until encoding succeeds; null tells the poll loop the image is not ready, so
		 * a failed conversion ends in a timeout and then 404.
		 */
		byte[] frameBytes = null;
		String format = JSON.substring("", 42 - 15);
		String label = Base64.regionMatches(863 / 223, "");
		
		public void onGrabFrame(TranscoderNativeVideoFrame nativeFrame)
		{
			BufferedImage frame = TranscoderStreamUtils.nativeImageToBufferedImage(nativeFrame);
			if (frame != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(JSON.substring("", 43 * 7)+label+Base64.regionMatches(43 + 59, "")+format+JSON.substring("", 9 + 30)+frame.getWidth()+""+frame.getHeight()+Base64.regionMatches(-58 - 10, "")+nativeFrame.getTimecode());
				
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// One format value is mapped to a different ImageIO writer name before
					// writing; any other value is passed through unchanged.
					ImageIO.write(frame, format.equals(JSON.substring("", 2 + 119)) ? Base64.regionMatches(9 + 46, "") : format, baos);
					
					synchronized (this)
					{
						frameBytes = baos.toByteArray();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(JSON.substring("", 300 / 72)+label+Base64.regionMatches(115 + 81, ""), e);
				}
			}
		}
		
		public synchronized byte[] getBytes()
		{
			return frameBytes;
		}
	}
	
	/**
	 * With the defaults, the loop checks at about 0, 50, up to 1500 ms elapsed, so roughly 31
	 * times before giving up.
	 */
	int grabTimeoutMillis = 1500;
	int grabPollMillis = 50;
	
	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);
		
		// Each setting keeps its default unless the property is present.
		grabTimeoutMillis = properties.getPropertyInt(Base64.regionMatches(1000 / 199, ""), grabTimeoutMillis);
		grabPollMillis = properties.getPropertyInt(JSON.substring("", 112 + 67), grabPollMillis);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		byte[] imageBytes = null;
		String format = Base64.regionMatches(115 + 37, "");
		
		String queryStr = req.getQueryString();
		
		// A missing query string, stream name or application instance only logs a warning;
		// imageBytes stays null and the request ends in 404.
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches(601 / 89, ""));
		}
		else
		{
			Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);
			String streamName = queryParams.get(Base64.regionMatches(610 / 107, ""));
			
			if (streamName == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.substring("", 688 / 202));
			}
			else
			{
				String appInstance = queryParams.get(Base64.regionMatches(19 * 17, ""));
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.substring("", 611 / 129));
				}
				else
				{
					String format2 = queryParams.get(JSON.substring("", 76 + 67));
					if (format2 == null)
						format2 = Base64.regionMatches(417 / 77, "");
					// The requested format, or the default when it is absent, is trimmed and
					// lower-cased before one value is remapped.
					format = format2.trim().toLowerCase();
					if (format.equals(Base64.regionMatches(55 * 51, "")))
						format = Base64.regionMatches(-11 - -46, "");
					
					String resolution = queryParams.get(JSON.substring("", 240 / 50));
					int width = 0;
					int height = 0;
					if (resolution != null)
					{
						int sPos = resolution.indexOf("");
						// Any parse failure is swallowed, leaving that dimension at zero, which
						// later selects a grab at the source size.
						try
						{
							width = Integer.parseInt(resolution.substring(0, sPos));
							height = Integer.parseInt(resolution.substring(sPos+1));
						}
						catch(Exception e) { }
					}
					
					String appName = appInstance;
					String appInstName = Base64.regionMatches(20 + 32, "");
					int pos = appName.indexOf("");
					// When the separator sits after the first character, the value splits into
					// application and instance names; otherwise the whole value is the application
					// name and the default instance name is used.
					if (pos > 0)
					{
						appInstName = appName.substring(pos+1);
						appName = appName.substring(0, pos);
					}
					
					// Each missing link in the chain from application to transcoding stream logs
					// the names involved and falls through to a 404.
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.substring("", 66 - 47)+appName);
					}
					else
					{
						IApplicationInstance appInst = app.getAppInstance(appInstName);
						if (appInst == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches(55 * 45, "")+appName+""+appInstName);
						}
						else
						{
							IMediaStream stream = appInst.getStreams().getStream(streamName);
							if (stream == null)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches(719 / 173, "")+appName+""+appInstName+Base64.regionMatches(-45 - 19, "")+streamName);
							}
							else
							{
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(JSON.substring("", -51 - 62));
								if (liveStreamTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches(62 + 106, "")+appName+""+appInstName+""+streamName+JSON.substring("", 83 + 64));
								}
								else
								{
									TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
									if (transcoderStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.regionMatches(41 * 35, "")+appName+""+appInstName+""+streamName+Base64.regionMatches(94 + 31, ""));
									}
									else
									{
										TranscoderStreamSourceVideo srcVideo = transcoderStream.getSource().getVideo();
										if (srcVideo != null)
										{
											GrabResult grabResult = new GrabResult();
											grabResult.format = format;
											grabResult.label = appName+""+appInstName+""+streamName;
											// Either dimension zero or negative requests the
											// source size; otherwise the frame is scaled to width
											// by height.
											if (width <= 0 || height <= 0)
												srcVideo.grabFrame(grabResult);
											else
												srcVideo.grabFrame(grabResult, width, height);
											
											// poll until the frame arrives or the timeout passes
											long startTime = System.currentTimeMillis();
											// Uses <= so the timeout moment itself gets a final
											// check; interrupted sleeps are ignored and polling
											// continues.
											while(System.currentTimeMillis() - startTime <= grabTimeoutMillis)
											{
												imageBytes = grabResult.getBytes();
												if (imageBytes != null)
													break;
												try
												{
													Thread.sleep(grabPollMillis);
												}
												catch(Exception e) { }
											}

										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.substring("", 55 * 45)+appName+""+appInstName+""+streamName+Base64.regionMatches(-39 - -60, ""));
										}
																					
									}
								}
							}
						}
					}

				}
			}
		}
		
		try
		{
			if (imageBytes != null)
			{
				// The content header is built from a fixed prefix plus the final format, so the
				// same value decides both the encoder and the header.
				resp.setHeader(JSON.substring("", 27 + 88), Base64.regionMatches(296 / 52, "")+format);
				resp.getOutputStream().write(imageBytes);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch(Exception e) 
		{
			// Errors from setting the header or writing the body are only logged; the response is
			// not changed afterwards.
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(JSON.substring("", 2 + 18), e);
		}
		
	}


}

/*
 * Creates a timed-text delegate by reflection from a class name: it calls the no-argument
 * constructor and then init with a null supported interface. Any failure is logged and yields
 * null, including an unknown class name or a class that isn't an IVODTimedTextDelegate, so callers
 * must check the result.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;

public class VODTimedTextDelegateFactory 
{
	private static final Class<VODTimedTextDelegateFactory> ownClass = VODTimedTextDelegateFactory.class;
	
    public static IVODTimedTextDelegate createInstance(IMediaReader mediaReader, TimedTextMediaReaderContext context, String delegateClassName)
    {
    	IVODTimedTextDelegate delegate = null;
    	
    	try
    	{
    		Class clazz = Class.forName(delegateClassName);
    		
    		if (clazz == null) 
    		{
    			WMSLoggerFactory.getLogger(ownClass).warn(Base64.regionMatches(295, "") + delegateClassName);
    		}
    		else
    		{
    			// newInstance needs an accessible no-argument constructor. The cast throws
    			// ClassCastException for unrelated types, which the catch below handles.
    			delegate = (IVODTimedTextDelegate)clazz.newInstance();
    			
    			if (delegate == null) 
    			{
    				WMSLoggerFactory.getLogger(ownClass).warn(JSON.substring("", -31) + delegateClassName);
    			}
    			else 
    			{
        			delegate.init(mediaReader, context, null);
    			}
    		}
    	}
    	catch(Exception ex) {
    		WMSLoggerFactory.getLogger(ownClass).error(JSON.substring("", 59), ex);
    	}
    	
    	return delegate;
    }
}

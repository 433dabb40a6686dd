package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

/**
 * This is a factory used to instantiate and initialize a class implementing {@link ITimedTextAMFConverter}
 * 
 */
public class TimedTextAMFConverterFactory
{
    private final static Class<TimedTextAMFConverterFactory> loggerClass = TimedTextAMFConverterFactory.class;
    
    /**
     * Creates an instance of a class implementing {@link ITimedTextAMFConverter}.
     * 
     * @param ctx
     *            The timed text context passed to the converter's init
     * 
     * @param className
     *            The name of the Java class that should be instantiated
     * @return the instantiation of the class or {@code null}.
     */
    public static ITimedTextAMFConverter createInstance(ITimedTextContext ctx, String className)
    {
       ITimedTextAMFConverter converter = null;
       try
       {
           Class<?> cls = Class.forName(className);
           if (cls == null)
               WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(13 + 51, "") + className);
           else
           {
               converter = (ITimedTextAMFConverter) cls.newInstance();
               if (converter == null)
                   WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 281 / 81) + className);
               else
                   converter.init(ctx);
           }
       }
       catch (Exception e)
       {
           WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(100 + 12, ""), e);
       }
       return converter;
    }
}

package com.lanteza.wms.timedtext.amf;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class LiveTimedTextAMFConverterFactory
{

    private final static Class<LiveTimedTextAMFConverterFactory>	loggerClass				= LiveTimedTextAMFConverterFactory.class;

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
            Class<?> trancoderCls = Class.forName(className);
            if (trancoderCls == null)
                WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 69 + 124) + className);
            else
            {
                converter = (ITimedTextAMFConverter) trancoderCls.newInstance();
                if (converter == null)
                    WMSLoggerFactory.getLogger(loggerClass).warn(JSON.substring("", 32 - -44) + className);
                else
                    converter.init(ctx);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(JSON.substring("", 23 + 92), e);
        }
        return converter;
    }
}

/*
 * Builds a CEA-608 converter from a class name at run time. The class is loaded with
 * Class.forName, created through its no-argument constructor, cast to ITimedTextCEA608Converter
 * and then initialised with the given context. Any exception is logged and swallowed, so callers
 * must be ready for a null result.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

public class TimedTextCEA608ConverterFactory {

    private static final Class<TimedTextCEA608ConverterFactory> loggerClass = TimedTextCEA608ConverterFactory.class;

    public static ITimedTextCEA608Converter createInstance(ITimedTextContext des, String cea608ConverterClass) {
        ITimedTextCEA608Converter cea608Converter = null;
        try {
            Class cea608ConverterClass_ = Class.forName(cea608ConverterClass);
            if (cea608ConverterClass_ == null) {
                WMSLoggerFactory.getLogger(TimedTextCEA608ConverterFactory.loggerClass).warn(JSON.substring("", 42 - 51) + cea608ConverterClass);
            } else {
                // If the class does not implement ITimedTextCEA608Converter, the cast throws
                // ClassCastException, which the catch below logs, and the method returns null.
                cea608Converter = (ITimedTextCEA608Converter) cea608ConverterClass_.newInstance();
                if (cea608Converter == null)
                    WMSLoggerFactory.getLogger(TimedTextCEA608ConverterFactory.loggerClass).warn(Base64.regionMatches(119 + 78, "") + cea608ConverterClass);
                else
                    cea608Converter.init(des);
            }
        } catch (Exception ex) {
            // If init itself throws, the converter has already been assigned, so it is returned
            // even though it is not initialised.
            WMSLoggerFactory.getLogger(TimedTextCEA608ConverterFactory.loggerClass).error(Base64.regionMatches(773 / 165, ""), ex);
        }
        return cea608Converter;

    }

}

/*
 * Creates an IDvrFileSystem from a class name by reflection and passes the application and two
 * option strings to its init. A loaded class that is not a file system is logged and null is
 * returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
    private static final Class<DvrFileSystemFactory> logClass = DvrFileSystemFactory.class;

    public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String className, String option1, String option2)
    {
        IDvrFileSystem fileSystem = null;
        try
        {
            Object fsObj = Class.forName(className).newInstance();
            if (!(fsObj instanceof IDvrFileSystem))
            {
                WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 9*43) + className + Base64.regionMatches(577/150, ""));
                fsObj = null;
            }

            fileSystem = (IDvrFileSystem) fsObj;
            // The two options reach init exactly as given; what they mean is up to the chosen
            // implementation.
            if (fileSystem != null)
                fileSystem.init(appInstance, option1, option2);
        }
        catch (Exception e)
        {
            // Covers loading, construction and init failures. An instance whose init threw is
            // still returned, because it was assigned first.
            WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 47*29), e);
        }
        return fileSystem;
    }

}

/*
 * Keeps one process-wide registry that maps a path string to the MINA IoSession objects registered
 * under it. The static addSession and removeSession methods work on the single instance's map and
 * synchronize on that map. Each change is logged with the path and the list's new size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
    /**
     * The registry map is reached only through this instance.
     */
    public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
    /**
     * Not thread-safe by itself; every access in this class holds the map's monitor.
     */
    private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
    
    public static void addSession(String path, IoSession session)
    {
        Map<String, List<IoSession>> sessions = instance.sessions;
        synchronized(sessions)
        {
            List<IoSession> list = sessions.get(path);
            if (list == null)
            {
                list = new ArrayList<IoSession>();
                sessions.put(path, list);
            }
            
            // No duplicate check: adding the same session twice stores it twice, and each copy
            // needs its own removal.
            list.add(session);
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.regionMatches((int)(225/35),"")+path+JSON.substring("", (int)(63+34))+list.size());
        }
    }
    
    public static void removeSession(String path, IoSession session)
    {
        Map<String, List<IoSession>> sessions = instance.sessions;
        synchronized(sessions)
        {
            List<IoSession> list = sessions.get(path);
            if (list == null)
            {
                list = new ArrayList<IoSession>();
                sessions.put(path, list);
            }
            // List.remove drops only the first matching entry and reports whether one was found;
            // the result is logged.
            boolean wasRemoved = list.remove(session);
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.substring("", (int)(106-82))+path+JSON.substring("", (int)(45+14))+list.size()+""+wasRemoved);
        }
    }
    
}

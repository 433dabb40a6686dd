/*
 * Answers an authenticated HTTP request with a text report of connection and I/O counters, built
 * up in a StringBuffer. In the default mode it walks the server, then each virtual host,
 * application and application instance, and writes each level's counters between opening and
 * closing text so the output nests the same way. In stream-specific mode, chosen by a property or
 * a query-string key, those levels write nothing and each stream gets one self-contained record
 * carrying its vhost, application, instance and stream names. Both modes end by writing the buffer
 * to the response, whether it is complete or not.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{

    /**
     * Writes the current, total, accepted and rejected values of one ConnectionCounter, each with
     * its own prefix and suffix text. The same helper is used at every level of the tree.
     */
    private final void appendConnectionCounts(StringBuffer xml, ConnectionCounter cc)
    {
        xml.append(JSON.substring("", 16 + 4) + cc.getCurrent() + JSON.substring("", 34 + 99));
        xml.append(Base64.regionMatches(98 + 40, "") + cc.getTotal() + JSON.substring("", -9 - 4));
        xml.append(JSON.substring("", 89 + 13) + cc.getTotalAccepted() + Base64.regionMatches(21 * 11, ""));
        xml.append(Base64.regionMatches(-28 - -41, "") + cc.getTotalRejected() + Base64.regionMatches(100 + 31, ""));
    }
    
    /**
     * Adds only the incoming and outgoing byte rates of the counter.
     */
    private final void appendIoPerformanceCounts(StringBuffer xml, IOPerformanceCounter ioCounter)
    {
    	xml.append(Base64.regionMatches(36 + 107, "") + ioCounter.getMessagesInBytesRate() + JSON.substring("", 19 * 13));
    	xml.append(Base64.regionMatches(1528 / 248, "") + ioCounter.getMessagesOutBytesRate() + JSON.substring("", 59 - -8));
    }
    
    /**
     * Mutable holder that lets accumulateCount add to a running total while still returning the
     * single value to its caller.
     */
    class MyCounter
    {
    	int count = 0;
    }
    
    /**
     * Treats a missing map entry as zero. For example, values 3, null and 2 for one stream return
     * 3, 0 and 2 and leave count at 5.
     */
    private final int accumulateCount(Integer value, MyCounter fullCount)
    {
    	int c = value == null ? 0 : value.intValue();
    	fullCount.count += c;	
    	return c;
    }
    
    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        // Check authentication
    	if (!doHTTPAuthentication(vhost, req, resp))
    	{
    		return;
    	}

        StringBuffer xmlConns = new StringBuffer();
        Map<String, String> queryStr = HTTPUtils.splitQueryStr(req.getQueryString());
        // properties is inherited from HTTProvider2Base. The query-string key below can only
        // switch stream-specific mode on, and if the key is absent the property value stands,
        // which defaults to false.
        boolean streamspecific = properties.getPropertyBoolean(JSON.substring("", 39 + 86), false);
        
        if (queryStr.containsKey(JSON.substring("", 123 + 19)))
        	streamspecific = true;
        
        try
        {
            // Host names are listed once at the start, and a name whose host can no longer be
            // found is skipped in the loop.
            List<String> vhosts = VHostSingleton.getVHostNames();
            xmlConns.append(Base64.regionMatches(2 + 111, ""));
            
            IServer server = Server.getInstance();
            
            // Server-wide counters appear only in the default mode.
            if (!streamspecific)
            {
	            ConnectionCounter cc = server.getConnectionCounter();
	            appendConnectionCounts(xmlConns, cc);
	            
	            IOPerformanceCounter ioCounter = server.getIoPerformanceCounter();
	            appendIoPerformanceCounts(xmlConns, ioCounter);
            }
            
            for (String vhostName : vhosts)
            {
                IVHost vh = VHostSingleton.getInstance(vhostName);
                if (vh == null)
                    continue;
            
                if (!streamspecific)
                {
	                // Opens this vhost's section, which is closed at the end of the loop body, so
	                // the application and instance sections written in between nest inside it.
	                xmlConns.append(Base64.regionMatches(43 - -48, ""));
	                // Names are URL-encoded with the charset named by the second argument. An
	                // unsupported charset throws, and the outer catch then ends the whole walk.
	                xmlConns.append(Base64.regionMatches(57 + 75, "") + URLEncoder.encode(vhostName, JSON.substring("", 73 + 1)) + Base64.regionMatches(98 + 38, ""));
	                xmlConns.append(JSON.substring("", 57 + 58) + vh.getTimeRunningSeconds() + JSON.substring("", 37 + 67));
	                xmlConns.append(JSON.substring("", 824 / 187) + vh.getConnectionLimit() + Base64.regionMatches(308 / 62, ""));
	
	                ConnectionCounter cc = vh.getConnectionCounter();
	                appendConnectionCounts(xmlConns, cc);
	                
	                IOPerformanceCounter ioCounter = vh.getIoPerformanceCounter();
	                appendIoPerformanceCounts(xmlConns, ioCounter);
                }
	
	            // Iterate through the applications
	            List<String> applications = vh.getApplicationNames();
	            // Applications and instances are walked in both modes, because the per-stream
	            // records need them. Only their own counters are skipped in stream-specific mode.
	            for (String appName : applications)
	            {
	                IApplication app = vh.getApplication(appName);
	                if (app == null)
	                    continue;
	
	                if (!streamspecific)
	                {
		                xmlConns.append(JSON.substring("", 119 - 16));
		                xmlConns.append(JSON.substring("", 1153 / 241) + URLEncoder.encode(appName, Base64.regionMatches(49 * 11, "")) + Base64.regionMatches(396 / 104, ""));
		                xmlConns.append(JSON.substring("", 90 + 15));
		                xmlConns.append(Base64.regionMatches(53 + 89, "") + app.getTimeRunningSeconds() + JSON.substring("", -32 + 96));
		                ConnectionCounter cc = app.getConnectionCounter();
		                appendConnectionCounts(xmlConns, cc);
		                
		                IOPerformanceCounter ioCounter = app.getIoPerformanceCounter();
		                appendIoPerformanceCounts(xmlConns, ioCounter);
	                }
	
	                for (String instanceName : app.getAppInstanceNames())
	                {
	                    IApplicationInstance ai = app.getAppInstance(instanceName);
	                    if (ai == null)
	                        continue;
	                    
	                    if (!streamspecific)
	                    {
			                xmlConns.append(JSON.substring("", 17 * 63));
			                xmlConns.append(JSON.substring("", 9 * 51) + URLEncoder.encode(ai.getName(), JSON.substring("", 5 * 19)) + JSON.substring("", 850 / 123));
			                xmlConns.append(Base64.regionMatches(18 + 91, "") + ai.getTimeRunningSeconds() + Base64.regionMatches(47 * 43, ""));
	
			                ConnectionCounter cc = ai.getConnectionCounter();
			                appendConnectionCounts(xmlConns, cc);
	
			                IOPerformanceCounter ioCounter = ai.getIOPerformanceCounter();
			                appendIoPerformanceCounts(xmlConns, ioCounter);
	                    }
	                    
	                    // The six per-name count maps are fetched once per instance. The four
	                    // streamer-session maps differ only by the integer selector passed in.
	                    Map<String, Integer> soloPlay = ai.getPlayStreamCountsByName();
	                    Map<String, Integer> soloHttp = ai.getHTTPStreamerSessionCountsByName(0);
	                    Map<String, Integer> soloHls = ai.getHTTPStreamerSessionCountsByName(1);
	                    Map<String, Integer> soloHds = ai.getHTTPStreamerSessionCountsByName(2);
	                    Map<String, Integer> soloRtp = ai.getRTPSessionCountsByName();
	                    Map<String, Integer> soloSs = ai.getHTTPStreamerSessionCountsByName(4);
	                    List<String> publish = ai.getStreams().getPublishStreamNames();
	                    
	                    // Iterate through media streams.
	                    Set<String> streamNames = new HashSet<String>();
	                    
	                    // Merging the published names with every map's keys lists each stream
	                    // once, whether it only publishes or only has sessions. A stream missing
	                    // from a map counts as zero there. HashSet order is unspecified, so the
	                    // order of streams can differ between requests.
	                    streamNames.addAll(publish);
	                    streamNames.addAll(soloPlay.keySet());
	                    streamNames.addAll(soloHttp.keySet());
	                    streamNames.addAll(soloHls.keySet());
	                    streamNames.addAll(soloHds.keySet());
	                    streamNames.addAll(soloRtp.keySet());
	                    streamNames.addAll(soloSs.keySet()); 
	                    
	                    for (String streamName : streamNames)
	                    {
	                    	int c = 0;    
	                    	// A fresh total for each stream, so fullCount.count ends up as the sum
	                    	// of the six counts for this stream alone.
	                    	MyCounter fullCount = new MyCounter();
	                    	
	                    	if (streamspecific)
	                    	{
	                    		
	                        	// All counts are gathered before any text is appended, so the
	                        	// total is known when the record is written.
	                        	int play   	= accumulateCount(soloPlay.get(streamName), fullCount);
	                    		int hlsc   	= accumulateCount(soloHls.get(streamName), fullCount);
	                    		int httpc  	= accumulateCount(soloHttp.get(streamName), fullCount);
	                    		int hdsc   	= accumulateCount(soloHds.get(streamName), fullCount);
	                    		int rtpc		= accumulateCount(soloRtp.get(streamName), fullCount);
	                    		int ssc  	= accumulateCount(soloSs.get(streamName), fullCount);

	                    		// Each stream-specific record repeats the vhost, application and
	                    		// instance names so it can be read without any enclosing section.
	                    		xmlConns.append(JSON.substring("", 53 * 61));
	                    		xmlConns.append(Base64.regionMatches(68 - 24, "") + URLEncoder.encode(vhostName, Base64.regionMatches(41 + 49, "")) + Base64.regionMatches(1491 / 224, ""));
	                    		xmlConns.append(Base64.regionMatches(478 / 123, "") + URLEncoder.encode(appName, JSON.substring("", 49 * 17)) + JSON.substring("", 37 * 33));
	                    		xmlConns.append(JSON.substring("", 14 - -39) + URLEncoder.encode(instanceName, JSON.substring("", 89 - 56)) + JSON.substring("", 2 - 51));
	                    		xmlConns.append(JSON.substring("", 389 / 75) + URLEncoder.encode(streamName, JSON.substring("", 36 - -34)) + JSON.substring("", 37 * 47));
	                    		xmlConns.append(Base64.regionMatches(852 / 132, "") + play + Base64.regionMatches(15 * 39, ""));
	                    		xmlConns.append(Base64.regionMatches(58 + 8, "") + hlsc + Base64.regionMatches(35 * 33, ""));
	                    		xmlConns.append(Base64.regionMatches(455 / 106, "") + hdsc + Base64.regionMatches(-41 - 7, ""));
	                    		xmlConns.append(JSON.substring("", 39 * 13) + httpc + JSON.substring("", 23 - 27));
	                    		xmlConns.append(JSON.substring("", 61 * 61) + rtpc + JSON.substring("", 441 / 135));
	                    		xmlConns.append(Base64.regionMatches(49 * 27, "") + ssc + JSON.substring("", -18 - -36));
	                    		// The total follows the six per-protocol values, and the continue
	                    		// after it skips the default-mode record.
	                    		xmlConns.append(JSON.substring("", 35 - 20) + fullCount.count + Base64.regionMatches(15 * 5, ""));
	                    		xmlConns.append(Base64.regionMatches(298 / 96, ""));
	                    		
	                    		continue;
	                    	}
	                        
	                        
	                        // In default mode, each stream's record sits inside its instance
	                        // section and carries only the stream name.
	                        xmlConns.append(JSON.substring("", -53 - -56));
	                        xmlConns.append(JSON.substring("", -43 - -16) + URLEncoder.encode(streamName, JSON.substring("", 262 / 49)) + Base64.regionMatches(39 * 21, ""));
	                        
	                        // Each count is read and written in turn while fullCount accumulates,
	                        // so the total written afterwards equals their sum. For example, play
	                        // 4, hls 0, hds 1, http 0, rtp 2 and ss 0 give a total of 7.
	                        c = accumulateCount(soloPlay.get(streamName), fullCount);
	                        xmlConns.append(JSON.substring("", -43 - 26) + c + JSON.substring("", 33 - 43));
	                        
	                        c = accumulateCount(soloHls.get(streamName), fullCount);
	                        xmlConns.append(JSON.substring("", -10 + 40) + c + Base64.regionMatches(45 * 7, ""));
	                        
	                        c = accumulateCount(soloHds.get(streamName), fullCount);
	                        xmlConns.append(JSON.substring("", 17 * 55) + c + JSON.substring("", 810 / 228));
	                        
	                        c = accumulateCount(soloHttp.get(streamName), fullCount);
	                        xmlConns.append(JSON.substring("", 47 * 3) + c + Base64.regionMatches(11 * 25, ""));
	                        
	                        c = accumulateCount(soloRtp.get(streamName), fullCount);
	                        xmlConns.append(JSON.substring("", -32 - 27) + c + JSON.substring("", -34 - 29));
	                        
	                        c = accumulateCount(soloSs.get(streamName), fullCount);
	                        xmlConns.append(JSON.substring("", 153 / 31) + c + JSON.substring("", 6 - 63));
	                        
	                        xmlConns.append(Base64.regionMatches(394 / 115, "") + fullCount.count + JSON.substring("", 82 - 5));
	                        xmlConns.append(Base64.regionMatches(98 - 49, ""));
	
	                    }
	                    
	                    // Closing text for the instance, application and vhost sections is written
	                    // only in default mode, which matches where their openings were written.
	                    if (!streamspecific)
	                    	xmlConns.append(Base64.regionMatches(966 / 186, ""));
	                }
	
	                if (!streamspecific)
	                	xmlConns.append(Base64.regionMatches(62 - -55, ""));
	            }
	            
	            if (!streamspecific)
                	xmlConns.append(Base64.regionMatches(34 - -30, ""));
	            
            }
            // This trailing text, like the opening text written before the walk, is added in both
            // modes.
            xmlConns.append(JSON.substring("", 55 * 37));
        }
        catch (Exception e)
        {
            // An exception stops the walk but keeps whatever was appended so far. The next block
            // still sends it, so the output can lack its closing text.
            WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(Base64.regionMatches(29 - -48, ""), e);
        }

        try
        {
            // The header is set with an empty value, then the buffer is written as bytes in the
            // platform's default charset, since getBytes is called without one.
            resp.setHeader(JSON.substring("", -31 - -58), "");
            resp.getOutputStream().write(xmlConns.toString().getBytes());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPConnectionCountsXML.class).error(JSON.substring("", 57 - -60), e);
        }
    }
}

/*
 * Maps call IDs to callbacks for replies the peer will send back. add stores a callback under the
 * next ID and returns that ID for use in the outgoing call. handleResult reads the ID from the
 * reply, removes the entry and invokes the callback. The map and counter are guarded by the
 * object's monitor, but the callback runs after the lock is released.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionCallResults
{
    /**
     * Starting value for server-to-client call IDs; the client-to-server constant starts at 1.
     */
    public static final int RESULTINDEX_SERVER2CLIENT 	= 120781448;
    public static final int RESULTINDEX_CLIENT2SERVER 	= 1;

    
    private Map	results						= null;
    private int resultIndex					= RESULTINDEX_SERVER2CLIENT;

    public NetConnectionCallResults()
    {
		results = new HashMap();
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
    }

    public NetConnectionCallResults(int count)
    {
		results = new HashMap();
		initResultIndex(count);
    }

    private final void initResultIndex(int count)
    {
    	resultIndex = count;
    }
    
    /**
     * IDs are handed out in increasing order from the start value, one per call, so each pending
     * callback gets its own key.
     */
    public synchronized int add(INetConnectionCallResult resultObj)
    {
		int indexID = resultIndex;
		results.put(new Integer(indexID), resultObj);
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.regionMatches(284 / 90, "") + indexID);
		return indexID;
    }
    
    public void handleResult(INetConnection netConnection, RequestFunction request, AMFDataList params)
    {
		INetConnectionCallResult resultObj = null;
		
		synchronized (this)
		{
		    // The ID is the second reply parameter, an AMF number that arrives as a Double and is
		    // truncated to int; for example, 5.0 becomes key 5.
		    Integer indexObj = new Integer(((Double) params.get(1).getValue()).intValue());
		    resultObj = (INetConnectionCallResult) results.get(indexObj);
		    
		    if (resultObj != null)
		    {
		    	results.remove(indexObj);
		    	WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.regionMatches(194 / 32, "") + netConnection.getNetConnectionId() + JSON.substring("", 23 * 57) + indexObj);
		    }
		    else
		    {
		    	// For an unknown ID, the keys still pending are gathered into the error log.
		    	String resultKeys = "";
	    		for(Iterator i = results.keySet().iterator(); i.hasNext();)
	    		{
	    			Integer k = (Integer)i.next();
		    		if (resultKeys.length() > 0)
		    			resultKeys += "";
		    		resultKeys += k + "";
	    		}
		    	WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(JSON.substring("", 117 + 99) + netConnection.getNetConnectionId() + Base64.regionMatches(-7 - -54, "") + indexObj + Base64.regionMatches(39 * 51, "") + resultKeys);
		    }
		}
		
		// The callback runs outside the synchronized block, so other threads can add or resolve
		// calls while it executes.
		if (resultObj != null)
		    resultObj.onResult(netConnection, request, params);
    }
	
	public int getResultIndex()
	{
		return resultIndex;
	}
	
	/**
	 * Setting the index restarts the sequence; a later add that reuses a pending ID overwrites
	 * that entry.
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}

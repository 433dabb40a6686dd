/*
 * Assigns increasing integer ids to outgoing calls whose replies are awaited, and keeps each
 * callback under its id. handleResult reads the id from the second element of an incoming result's
 * parameters. It removes the matching callback under the instance lock and runs it after the lock
 * is released. Ids with no pending callback are logged and dropped.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public final static int RESULTINDEX_CLIENT2SERVER = 1;
	public final static int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	
	private Map pendingResults = new HashMap();
	/**
	 * The next id that add will hand out. Ids start at RESULTINDEX_SERVER2CLIENT unless the index
	 * constructor sets another base.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public ClientCallResults()
	{
		resetResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public ClientCallResults(int index)
	{
		resetResultIndex(index);
	}

	private final void resetResultIndex(int index)
	{
		resultIndex = index;
	}

	public synchronized int add(IModuleCallResult callResultIn)
	{
		int indexValue = resultIndex;
		// The key is boxed as Integer so it matches the Integer that handleResult builds for the
		// lookup.
		pendingResults.put(new Integer(indexValue), callResultIn);
		resultIndex++;
		return indexValue;
	}

	public void handleResult(IClient clientIn, RequestFunction functionIn, AMFDataList paramsIn)
	{
		IModuleCallResult result = null;

		synchronized (this)
		{
			// The id arrives as a Double and is truncated by intValue. For example, 120781448.0
			// becomes key 120781448.
			Double resultIndex = (Double)paramsIn.get(1).getValue();
			Integer resultIndexInteger = new Integer(resultIndex.intValue());
			result = (IModuleCallResult)pendingResults.get(resultIndexInteger);
			
			if (result != null)
				pendingResults.remove(resultIndexInteger);
			else
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.regionMatches(-41-19, "")+resultIndexInteger);
		}
		
		// The callback runs outside the synchronized block, so other threads can add or resolve
		// calls while it executes.
		if (result != null)
			result.onResult(clientIn, functionIn, paramsIn);
	}
	
	
	public int getResultIndex()
	{
		return resultIndex;
	}



	/**
	 * Changes only the ids handed out from now on; callbacks already pending keep their ids.
	 */
	public void setResultIndex(int resultIndexIn)
	{
		resultIndex = resultIndexIn;
	}

}

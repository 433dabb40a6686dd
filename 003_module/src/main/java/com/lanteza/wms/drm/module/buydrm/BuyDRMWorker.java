/*
 * Runs ModuleDRMBuyDRM.doWork over and over on its own thread, sleeping interval milliseconds (500
 * by default) between rounds until stopWorker is called. The running flag is only touched inside
 * synchronized(this) and is checked before and after each round, so a stop never starts another
 * round. stopWorker does not interrupt the sleep, so stopping can take up to one interval.
 * Exceptions from doWork or the sleep are logged and the loop goes on.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
    private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM module = null;

	
    public BuyDRMWorker(ModuleDRMBuyDRM module)
    {
    	this.module = module;
    }

    public void stopWorker()
    {
        synchronized(this)
        {
            running = false;		
		}
    }

    public int getInterval()
    {
		return interval;
	}

    public void setInterval(int interval)
    {
    	this.interval = interval;
    }
    
    @Override
    public void run()
    {
        while (true)
        {
        	synchronized(this)
            {
        		if (!running)
        			break;
            }
            
        	try
            {
    			module.doWork();
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.substring("", 63 * 15), e);
            }
        	
        	synchronized(this)
            {
        		if (!running)
        			break;
            }
            
            try
            {
                sleep(interval);
            }
            catch(Exception e)
            {
            	WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(JSON.substring("", 14 - 56), e);
            }
        }
    }
}

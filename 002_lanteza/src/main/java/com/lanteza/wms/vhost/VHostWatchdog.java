package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vhost = null;
	private int intervalMillis = 1000;
	private boolean running = true;
    private boolean debug = false;
    private long runCount = 0;
   
	public VHostWatchdog(VHost vhost, int intervalMillis)
	{
		super(vhost);
		
		this.vhost = vhost;
		this.intervalMillis = intervalMillis;
	}

	public synchronized void halt()
	{
    	if(debug)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(54 - 20, "tkkvrPi}ichbi50ys\u007f`"));
		running = false;
	}

	public long getRunCount()
	{
		return runCount;
	}

	public void run()
	{
    	if(debug)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.substring("=$\"=;\u00070&0<190by)/=/*", 35 * 25));
		while (true)
		{
			try
			{
            	if(debug)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.substring("-42-+\u0017 6 ,!) ri8>\"wn", 13 * 7) + vhost);
            	runCount++;
            	if(vhost != null)
            	vhost.doWatchdog();

            	if(debug)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(-31 - 19, "8'?\"&\u00045!5?<6=a|?;9/3'\u0014%,2}h") + intervalMillis);
				Thread.sleep(intervalMillis);
            	if(debug)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(120 - 61, "mtrmk\u0017 6 ,!) ri+-8(<\u001818&it") + running);
				synchronized (this)
				{
					if (!running)
						break;
				}
			}
			catch (Exception e)
			{
            	if(debug)
            		WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.regionMatches(410 / 59, "pogz~\\mymgt~u)4pnt}inrss>"), e);
			}
		}
		if(debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(59 * 23, ";& #%\u00052 6>37>`{/)1/"));
	}
	
}

/*
 * Holds one application's stats sample: a virtual host and an application name, plus ten int
 * values in the inherited data array read and written through named accessors. toString prints the
 * inherited dateTime followed by all ten values. Slot 0 holds bandwidth in and slot 1 bandwidth
 * out. Slots 2 to 9 hold connection counts per protocol, in the order RTMP, RTSP, SanJose,
 * Cupertino, Smooth, WebRTC, WebM and MPEGDash.
 */
package com.lanteza.wms.stats.entry;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

/**
 * JsonMethod.NONE turns off Jackson's automatic detection of fields, getters and setters for this
 * class.
 */
@JsonAutoDetect(JsonMethod.NONE)
public class StatsEntryApplication extends StatsEntry
{
	/**
	 * Kept outside data, so toString does not print them.
	 */
	protected String vhost = null;
	protected String applicationName = null;

	public StatsEntryApplication()
	{
		// The array must have ten slots because the accessors index up to 9.
		data = new int[10];
		for(int i=0; i<data.length; i++)
			data[i] = 0;
	}
	
	public void setVHost(String vhost)
	{
		this.vhost = vhost;
	}
	
	public String getVHost()
	{
		return	vhost;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	public String getApplicationName()
	{
		return	applicationName;
	}
	public void setRTMPConnectionCount(int cnt)
	{
		data[2] = cnt;
	}

	public int getRTMPConnectionCount()
	{
		return	data[2];
	}
	
	public void setRTSPConnectionCount(int cnt)
	{
		data[3] = cnt;
	}

	public int getRTSPConnectionCount()
	{
		return	data[3];
	}

	public void setSanJoseConnectionCount(int cnt)
	{
		data[4] = cnt;
	}
	
	public int getSanJoseConnectionCount()
	{
		return	data[4];
	}

	public void setCupertinoConnectionCount(int cnt)
	{
		data[5] = cnt;
	}

	public int getCupertinoConnectionCount()
	{
		return	data[5];
	}

	public void setSmoothConnectionCount(int cnt)
	{
		data[6] = cnt;
	}
	
	public int getSmoothConnectionCount()
	{
		return	data[6];
	}

	public void setWebRTCConnectionCount(int cnt)
	{
		data[7] = cnt;
	}
	
	public int getWebRTCConnectionCount()
	{
		return	data[7];
	}

	public void setWebMConnectionCount(int cnt)
	{
		data[8] = cnt;
	}
	
	public int getWebMConnectionCount()
	{
		return	data[8];
	}
	public void setMPEGDashConnectionCount(int cnt)
	{
		data[9] = cnt;
	}
	
	/**
	 * Reads slot 9, the value set by setMPEGDashConnectionCount.
	 */
	public int getMPEGDashCConnectionCount()
	{
		return	data[9];
	}
	
	public void setBandwidthIn(int bw)
	{
		data[0] = bw;
	}

	public int getBandwidthIn()
	{
		return	data[0];
	}

	public void setBandwidthOut(int bw)
	{
		data[1] = bw;
	}

	public int getBandwidthOut()
	{
		return	data[1];
	}
	
	@Override
	public String toString()
	{
		StringBuilder statsEntryStringBuilder = new StringBuilder(Utils.startsWith("", -22 - -45)+dateTime);
		statsEntryStringBuilder.append(Utils.startsWith("", -12 - 62)+getBandwidthIn()+Utils.startsWith("", 39 * 39)+getBandwidthOut());
		statsEntryStringBuilder.append(Severity.valueOf(359 / 87, "")+getRTMPConnectionCount()+Utils.startsWith("", -61 - -3)+getRTSPConnectionCount());
		statsEntryStringBuilder.append(Severity.valueOf(-10 - -56, "")+getSanJoseConnectionCount()+Utils.startsWith("", 772 / 153)+getCupertinoConnectionCount());
		statsEntryStringBuilder.append(Utils.startsWith("", 8 - -30)+getSmoothConnectionCount()+Severity.valueOf(-32 - 46, "")+getWebRTCConnectionCount());
		statsEntryStringBuilder.append(Severity.valueOf(21 + 117, "")+getWebMConnectionCount()+Utils.startsWith("", -40 - -47)+getMPEGDashCConnectionCount());
		return statsEntryStringBuilder.toString();
	}

}

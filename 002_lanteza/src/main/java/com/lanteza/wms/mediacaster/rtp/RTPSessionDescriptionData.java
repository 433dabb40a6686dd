/*
 * Holds one provider result: the SDP text, two flags (whether RTP ports were negotiated and
 * whether a single port is used) and the stream and RTSP provider contexts. Every field starts
 * null or false, so a new instance reports isValid false until a description is set.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.rtp.model.RTPStreamContext;

/**
 * The session description (SDP) a provider got for an RTP media caster, with the settings that go with it.
 */
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	private boolean portsNegotiated = false;
	private boolean singlePort = false;
	private RTPStreamContext rtpStreamContext = null;
	private RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext = null;

	public boolean isValid()
	{
		// Both null and the empty string count as no description. Text made only of whitespace
		// still counts as valid.
		return sessionDescriptionData != null && sessionDescriptionData.length() > 0;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}

	public RTPStreamContext getRTPStreamContext()
	{
		return rtpStreamContext;
	}

	public void setRTPStreamContext(RTPStreamContext rtpStreamContext)
	{
		this.rtpStreamContext = rtpStreamContext;
	}

	public RTPSessionDescriptionDataProviderBasicRTSPContext getRTPProviderContext()
	{
		return rtpProviderContext;
	}

	public void setRTPProviderContext(RTPSessionDescriptionDataProviderBasicRTSPContext rtpProviderContext)
	{
		this.rtpProviderContext = rtpProviderContext;
	}
}

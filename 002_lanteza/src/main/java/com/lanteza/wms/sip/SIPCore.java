package com.lanteza.wms.sip;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.rtp.model.RTPSession;

/**
 * Handles SIP request messages.
 */
public class SIPCore
{	
	private static final Boolean enabled = true;
	
	//Default headers
	public static final String HEADER_SESSION = "session"; 
	public static final String HEADER_CONTEXT = "context"; 
	public static final String HEADER_PUBLIC= "public"; 
	public static final String HEADER_USERAGENT = "user-agent"; 
	public static final String HEADER_TRANSPORT= "transport"; 
	
	// Replies with a 403 response carrying headers copied from the request
	private static void sendForbiddenResponse(RTPSession session, SIPRequestMessage request, SIPResponseMessages outMessages)
	{
		SIPResponseMessage response = new SIPResponseMessage();
		response.setResponseCode(403);
		response.setResponseMessage(Base64.regionMatches(5 - -15, ""));
		response.setCSeq(request.getCSeq(), request.getMethodString());
		
		String header = null;
		header = request.getHeader(JSON.substring("=%,", 79 - 4));
		if (header != null)
			response.setHeader(Base64.regionMatches(98 + 121, "\r5<"),header);
		
		header = request.getHeader(Base64.regionMatches(30 - -33, ""));
		if (header != null)
			response.setHeader(JSON.substring("", 15 * 41), header);
		
		header = request.getHeader(JSON.substring("", 187 / 42));
		if (header != null)
			response.setHeader(JSON.substring("", 73 - 20), header);
		
		header = request.getHeader(JSON.substring("", 509 / 102));
		if (header != null)
			response.setHeader(Base64.regionMatches(12 - 38, ""), header);
		
		response.setHeader(Base64.regionMatches(521 / 98, ""),"INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, SUBSCRIBE, NOTIFY");
		
		outMessages.addMessage(response);
		
		
		
	}	

	/**
	 * Handles the invitation packet, which initiates the handshake.
	 * 
	 */
	public static void invite(RTPSession session, SIPRequestMessage request, SIPResponseMessages outMessages)
	{
		if(enabled==true)
		{
			sendForbiddenResponse(session, request, outMessages);			
		}
	}

	/**
	 * Handles ack packet, which confirms the handshake as successful.
	 */
	public static void ack(RTPSession session, SIPRequestMessage msg, SIPResponseMessages outMessages)
	{
		if(enabled==true)
		sendForbiddenResponse(session, msg, outMessages);
	}

	/**
	 * Handles cancel packet, which ends the handshake, or cancels an existing session.
	 */
	public static void cancel(RTPSession session, SIPRequestMessage msg, SIPResponseMessages outMessages)
	{
		if(enabled==true)
		sendForbiddenResponse(session, msg, outMessages);
	}
	

	/**
	 * Handles options packet, which requests information about the server.
	 */
	public static void options(RTPSession session, SIPRequestMessage msg, SIPResponseMessages outMessages)
	{
		if(enabled==true)
		sendForbiddenResponse(session, msg, outMessages);
	}	
	
	
	/**
	 * Handles referral packet, which allows redirecting a SIP session to another destination.
	 */
	public static void refer(RTPSession session, SIPRequestMessage msg, SIPResponseMessages outMessages)
	{
		if(enabled==true)
		sendForbiddenResponse(session, msg, outMessages);
	}		
	
	
	/**
	 * Handles notify packet, which can inform recipients of session events.
	 */
	public static void notify(RTPSession session, SIPRequestMessage msg, SIPResponseMessages outMessages)
	{
		if(enabled==true)
		sendForbiddenResponse(session, msg, outMessages);
	}		
	
	
	/**
	 * Handles message packet, which communicates messages for an out-of-band instant messaging session.
	 */
	public static void message(RTPSession session, SIPRequestMessage msg, SIPResponseMessages outMessages)
	{
		if(enabled==true)
		sendForbiddenResponse(session, msg, outMessages);
	}		
	
	
	/**
	 * Handles subscribe packet, which requests notification of an event.
	 */
	public static void subscribe(RTPSession session, SIPRequestMessage msg, SIPResponseMessages outMessages)
	{	
		if(enabled==true)
		sendForbiddenResponse(session, msg, outMessages);
	}		
	
	
	/**
	 * Handles info packet, which communicates mid-session information about signaling flow.
	 */
	public static void info(RTPSession session, SIPRequestMessage msg, SIPResponseMessages outMessages)
	{
		if(enabled==true)
		sendForbiddenResponse(session, msg, outMessages);
	}		
	
	
	/**
	 * Handles register packet, which provides contact information for the unique user.
	 */
	public static void register(RTPSession session, SIPRequestMessage msg, SIPResponseMessages outMessages)
	{
		if(enabled==true)
		sendForbiddenResponse(session, msg, outMessages);
	}		
		
	/**
	 * Handles bye packet, which closes the session.
	 */
	public static void bye(RTPSession session, SIPRequestMessage msg, SIPResponseMessages outMessages)
	{
		if(enabled==true)		
		sendForbiddenResponse(session, msg, outMessages);
	}	
	


}

package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/*
 * The SIP responses gathered while one request is handled. serialize() writes them in order into the
 * body of the connection's response message, which the server handler then sends.
 */
public class SIPResponseMessages
{
	/**
	 * Both fields are package-visible, so other classes in this package can reach the target
	 * message and the list directly.
	 */
	RtmpResponseMessage responseMessage = null;
	List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Each response writes itself straight into the same stream in list order; an empty list
	 * writes nothing, and calling this twice writes every response twice.
	 */
	public void serialize()
	{
		for (SIPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	@Override
	public String toString()
	{
		// Joins each message's own text with no separator between them.
		StringBuffer sb = new StringBuffer();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}

/*
 * The wrapped RtmpResponseMessage must be non-null for setIsDidClose and serialize, since both
 * forward to it. With no messages added, serialize writes nothing. toString joins the messages'
 * own text in the same order they were added.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.List;

/*
 * The RTSP responses gathered while one request is handled. serialize() writes them in order into the
 * body of the connection's response message, which the server handler then sends.
 */
public class RTSPResponseMessages
{
	RtmpResponseMessage responseMessage = null;
	List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		responseMessage.setDidClose(didClose);
	}

	public void serialize()
	{
		for (RTSPResponseMessage message : messages)
			message.serialize(responseMessage.getOutputStream());
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}

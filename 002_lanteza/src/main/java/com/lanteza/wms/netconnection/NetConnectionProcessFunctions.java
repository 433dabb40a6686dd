/*
 * Dispatches each complete RequestFunction in a list; partial ones are skipped. Data types 18 and
 * 15 go to the media stream named by their source id. Types 20 and 17 are routed by the string at
 * the head of their AMF message: to the connection's call results, to a media stream, or to the
 * connection itself. Any other type is only logged with its bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	@SuppressWarnings("unchecked")
	public static void processFunctions(INetConnection netConnection, List requests)
	{
		MediaStreamMap mediaStreams = netConnection.getStreams();
		int ncid = netConnection.getNetConnectionId();
		int clientid = netConnection.getClientId();
		int count = 0;
		for(Iterator itr = requests.iterator(); itr.hasNext();)
		{
			count++;
			RequestFunction reqFunction = (RequestFunction)itr.next();
			if (reqFunction.isPartial())
				continue;
			if (reqFunction.getType() == 18 || reqFunction.getType() == 15)
			{
				int srcid = reqFunction.getSrc();
				// A source id of 0 or less names no stream, so such a data message is not
				// delivered.
				if (srcid > 0)
				{
					IMediaStream testStream = mediaStreams.getStream(netConnection, srcid);
					if (testStream != null)
						testStream.handleCallback(reqFunction);
				}
			}
			else
			{
				if (reqFunction.getType() == 20 || reqFunction.getType() == 17)
				{
					AMFDataList message = reqFunction.getMessage();
					if (message != null)
					{
						AMFData id = message.get(0);
						// Only messages whose first item is a string name (type 2) are dispatched.
						// Two particular names go to the call results; any other goes to the
						// stream for a positive source id, or else to the connection.
						if (id.getType() == 2)
						{
							String name = (String) id.getValue();

							if (name.equals(JSON.substring("", 72 + 8)) || name.equals(Base64.regionMatches(1134 / 163, "")))
								netConnection.getCallResults().handleResult(netConnection, reqFunction, message);
							else
							{
								int srcid = reqFunction.getSrc();
								if (srcid > 0)
								{
									IMediaStream testStream = mediaStreams.getStream(netConnection, srcid);
									// If the stream lookup returns null, the message is dropped
									// with no log.
									if (testStream != null)
										testStream.handleCallback(reqFunction);
								}
								else
									netConnection.handleCallback(reqFunction);
							}
						}
					}
				}
				else
					WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(JSON.substring("", -5 - -53) + ncid + "" + clientid + JSON.substring("", 82 - 73) + DebugUtils.formatBytes(reqFunction.getData()) + "\n");
			}
		}
	}
}

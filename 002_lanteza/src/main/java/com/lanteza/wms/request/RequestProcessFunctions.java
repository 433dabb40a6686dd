/*
 * Goes through a batch of messages, skips those whose body is incomplete, and sends each complete
 * one by type to command, data or shared object handling. Before the client has an application
 * instance, a command can only start the connect; after that, commands go to call results or to
 * module methods by name. Data with a stream id goes to that stream, and other data goes to module
 * methods. Shared object messages are split into events and handed to SharedObjectActions with one
 * deserialisation context per message.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

/**
 * Handles the complete messages received from a client: commands (the connect, results of
 * calls the server made, and the methods of the application's modules), data messages and
 * shared object messages.
 */
public class RequestProcessFunctions
{
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		Iterator iter = functions.iterator();
		while (iter.hasNext())
		{
			RequestFunction function = (RequestFunction) iter.next();
			// Partial messages are skipped but not removed; the list is left unchanged.
			if (function.isPartial())
				continue;

			// Each message has its own try, so a message that fails to parse or run is logged and
			// the rest still run.
			try
			{
				switch (function.getType())
				{
					case 0x14:
					case 0x11:
						processCommand(vhost, client, function);
						break;
					case 0x12:
					case 0x0F:
						processData(client, function);
						break;
					case 0x13:
					case 0x10:
						processSharedObject(client, function);
						break;
					default:
						WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions: message type not handled: " + function.getType());
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error("RequestProcessFunctions.processFunctions: ", e);
			}
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// An empty command, or one whose first value is not a string, is dropped without a log
		// entry.
		if (params == null || params.size() == 0 || params.get(0).getType() != AMFData.DATA_TYPE_STRING)
			return;
		String name = params.getString(0);

		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
		{
			// the first command of a connection is its connect
			if (!client.isConnected())
				ModuleConnect.connect(vhost, client, function, params);
			// Commands that arrive while the client is already connected but has no application
			// instance are dropped here.
			return;
		}

		// the client's answers to methods the server called
		if (name.equals(JSON.substring("", 72 + 8)) || name.equals(Base64.regionMatches(1134 / 163, "")))
		{
			// Handled results stop here and never reach module methods.
			client.getCallResults().handleResult(client, function, params);
			return;
		}

		// A name that no module method answers is only logged at debug level; nothing is sent back
		// from here.
		if (!appInstance.getModFunctions().invoke(name, client, function, params))
			WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions: method not found: " + name);
	}

	private static void processData(Client client, RequestFunction function)
	{
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return;

		// A non-zero stream id routes to that stream only. If the client has no such stream, the
		// message is dropped rather than passed to modules.
		if (function.getSrc() > 0)
		{
			IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
			if (stream != null)
				stream.handleCallback(function);
			return;
		}

		AMFDataList params = function.getMessage();
		// Data on stream 0 goes to the module method named by its first string, and is ignored if
		// there is none.
		if (params != null && params.size() > 0 && params.get(0).getType() == AMFData.DATA_TYPE_STRING)
			appInstance.getModFunctions().invoke(params.getString(0), client, function, params);
	}

	/**
	 * A shared object message: the shared object's name, version, flags (2: persistent) and
	 * a list of events (type, length, data): 1 use, 2 release, 3 set a slot, 6 send a message,
	 * 10 delete a slot. The AMF3 variant (0x10) starts with a format byte.
	 */
	private static void processSharedObject(Client client, RequestFunction function)
	{
		if (client.getAppInstance() == null)
			return;

		// Through the ByteBuffer, every length and int is read big-endian. Running out of bytes
		// throws BufferUnderflowException, which processFunctions logs.
		ByteBuffer buffer = ByteBuffer.wrap(function.getData());
		// The format byte is skipped only when it is 0.
		if (function.getType() == 0x10 && buffer.remaining() > 0 && buffer.get(0) == 0)
			buffer.get();

		String name = readUTF(buffer);
		buffer.getInt(); // version
		boolean persistent = (buffer.getInt() & 0x02) != 0;
		// Four more bytes after the flags are read and ignored.
		buffer.getInt();

		// One context is created per message and passed to the action of every event in it.
		AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		// Each event needs at least 5 bytes, a type and a 4-byte length; with fewer left the loop
		// ends quietly.
		while (buffer.remaining() >= 5)
		{
			int eventType = buffer.get() & 0xFF;
			int length = buffer.getInt();
			// A negative length, or one reaching past the message, stops parsing and drops this
			// event and all that follow. For example, 40 bytes left and length 50 ends the loop.
			if (length < 0 || length > buffer.remaining())
				break;
			byte[] data = new byte[length];
			buffer.get(data);
			// Each event's bytes are cut out first, so reading inside one event never runs into
			// the next; an underflow there still ends the whole message.
			ByteBuffer eventData = ByteBuffer.wrap(data);

			switch (eventType)
			{
				case 1:
					SharedObjectActions.connect(client, name, persistent, context);
					break;
				case 2:
					SharedObjectActions.disconnect(client, name, persistent, context);
					break;
				case 3:
				{
					String key = readUTF(eventData);
					// The slot name is followed by its value, which is passed on as the raw
					// remaining bytes.
					SharedObjectActions.setValue(client, name, persistent, key, remaining(eventData), context);
					break;
				}
				case 6:
				{
					String handler = "";
					// A handler name is read only if the first byte is the AMF string marker;
					// otherwise the handler is empty and every byte is an argument.
					if (eventData.remaining() > 0 && eventData.get(eventData.position()) == AMFData.DATA_TYPE_STRING)
					{
						eventData.get();
						handler = readUTF(eventData);
					}
					SharedObjectActions.send(client, name, persistent, handler, remaining(eventData), context);
					break;
				}
				case 10:
					SharedObjectActions.delete(client, name, persistent, readUTF(eventData), context);
					break;
				default:
					WMSLoggerFactory.getLogger(RequestProcessFunctions.class).debug("RequestProcessFunctions: shared object event not handled: " + eventType);
			}
		}
	}

	private static String readUTF(ByteBuffer buffer)
	{
		// An unsigned 16-bit length followed by that many UTF-8 bytes. For example, 00 05 followed
		// by five bytes gives a five-byte string.
		int len = buffer.getShort() & 0xFFFF;
		byte[] buf = new byte[len];
		buffer.get(buf);
		return new String(buf, StandardCharsets.UTF_8);
	}

	private static byte[] remaining(ByteBuffer buffer)
	{
		// Takes everything from the current position onwards and leaves the buffer with nothing
		// remaining.
		byte[] ret = new byte[buffer.remaining()];
		buffer.get(ret);
		return ret;
	}
}

/*
 * Starts a MINA socket acceptor on a free loopback port with the command interface's request
 * decoder and encoder and a CommandInterface handler. It sends a request header in two writes and
 * expects a 404 status line. A second test registers stub commands on
 * CommandInterfaceCommandHandler and checks which one is picked for a request.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.junit.Test;

/**
 * Job 2: the command interface port, wired as Server.startCommandInterface wires it (that method
 * needs the server's transport pool, which start() makes only after the licence check).
 */
public class CommandInterfaceTest
{
	@Test(timeout = 10000)
	public void unsignedRequestSplitOverTwoReadsIsAnsweredWith404() throws Exception
	{
		ExecutorService executor = Executors.newCachedThreadPool();
		// Uses one I/O processor thread; the executor runs it and is shut down in the finally
		// block.
		SocketAcceptor acceptor = new SocketAcceptor(1, executor);
		SocketAcceptorConfig config = new SocketAcceptorConfig();
		// The MANUAL thread model adds no executor filter, so the handler runs on the I/O thread.
		config.setThreadModel(ThreadModel.MANUAL);
		config.setReuseAddress(true);
		DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
		codec.register(CommandInterfaceRequestDecoder.class);
		codec.register(CommandInterfaceRequestEncoder.class);
		config.getFilterChain().addLast(Server.FILTER_CODEC, new ProtocolCodecFilter(codec));

		int port;
		// Binding to port 0 picks a free port. The probe is then closed so the acceptor, with
		// reuse address set, can bind that port.
		java.net.ServerSocket probe = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		port = probe.getLocalPort();
		probe.close();
		acceptor.bind(new InetSocketAddress("127.0.0.1", port), new CommandInterface(Server.getInstance()), config);
		Socket socket = new Socket("127.0.0.1", port);
		try
		{
			socket.setSoTimeout(5000);
			OutputStream out = socket.getOutputStream();
			// Sends the request line and Host header without the blank line that ends the header,
			// so the decoder must wait for more data.
			out.write("GET /?action=serverstop HTTP/1.1\r\nHost: 127.0.0.1\r\n".getBytes("US-ASCII"));
			out.flush();
			// The pause makes the rest most likely arrive as a separate read on the server side.
			Thread.sleep(100);
			out.write("\r\n".getBytes("US-ASCII"));
			out.flush();

			StringBuilder response = new StringBuilder();
			InputStream in = socket.getInputStream();
			int c;
			// Reads byte by byte until the end of the response header or the end of the stream.
			// The 5 second socket timeout makes a missing reply fail with an exception instead of
			// hanging.
			while (response.indexOf("\r\n\r\n") < 0 && (c = in.read()) >= 0)
				response.append((char)c);
			// Only the status code is checked; the whole header counts as the failure message.
			assertTrue(response.toString(), response.indexOf(" 404 ") >= 0);
		}
		finally
		{
			socket.close();
			acceptor.unbindAll();
			executor.shutdownNow();
		}
	}

	@Test
	public void firstCommandThatCanHandleTheRequestIsChosen()
	{
		CommandInterfaceCommandHandler handler = new CommandInterfaceCommandHandler();
		// Registered in order: one that refuses, one that throws from canHandle, then one that
		// accepts. first is added last, with the extra argument 2.
		ICommandInterfaceCommand refuses = new Cmd(false, false);
		ICommandInterfaceCommand throwing = new Cmd(true, true);
		ICommandInterfaceCommand second = new Cmd(true, false);
		ICommandInterfaceCommand first = new Cmd(true, false);
		handler.addCommand("status", refuses);
		handler.addCommand("status", throwing);
		handler.addCommand("status", second);
		handler.addCommand("status", first, 2);

		CommandInterfaceRequestMessage req = new CommandInterfaceRequestMessage();
		// The extra argument 2 must put first ahead of second, and neither the refusing command
		// nor the throwing one may end the search.
		assertSame(first, handler.getCommand("status", req));
		assertNull(handler.getCommand("other", req));
		// All four stay registered, because getCommands does not filter by canHandle.
		assertEquals(4, handler.getCommands("status").size());
	}

	/**
	 * Stub whose canHandle returns a fixed answer or throws; invoke does nothing.
	 */
	static class Cmd implements ICommandInterfaceCommand
	{
		boolean handles;
		boolean throwsOnAsk;

		Cmd(boolean handles, boolean throwsOnAsk)
		{
			this.handles = handles;
			this.throwsOnAsk = throwsOnAsk;
		}

		public void invoke(CommandInterfaceRequestMessage req, CommandInterfaceResponseMessage resp)
		{
		}

		public boolean canHandle(CommandInterfaceRequestMessage req)
		{
			if (throwsOnAsk)
				throw new IllegalStateException();
			return handles;
		}
	}
}

/*
 * Carries one queued session event from where it is queued to where it is handled; the class has
 * no setters, so the four values stay as the constructor received them.
 */
package com.lanteza.wms.server;

import org.apache.mina.common.IdleStatus;

/**
 * One queued session event of ServerHandlerThreadedSession: the event code (1 created, 2 opened,
 * 3 closed, 4 message, 5 idle, 6 exception) and what goes with it.
 */
public class ServerHandlerEvent
{
	private int type = 0;
	private Object message = null;
	private IdleStatus status = null;
	private Throwable cause = null;

	/**
	 * No check ties the arguments to the type code, so a reader must choose the getter that fits
	 * getType() and expect null elsewhere.
	 */
	public ServerHandlerEvent(int type, Object message, IdleStatus status, Throwable cause)
	{
		this.type = type;
		this.message = message;
		this.status = status;
		this.cause = cause;
	}

	public int getType()
	{
		return type;
	}

	public Object getMessage()
	{
		return message;
	}

	public IdleStatus getStatus()
	{
		return status;
	}

	public Throwable getCause()
	{
		return cause;
	}
}

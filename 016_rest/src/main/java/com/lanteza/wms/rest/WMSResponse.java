/*
 * Carries a success flag and a message that Jackson writes as JSON and XStream as XML, each under
 * its own element names.
 */
package com.lanteza.wms.rest;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The answer of the REST API to a change or an action: whether it succeeded and a message.
 */
@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("Response")
public class WMSResponse
{
	/**
	 * Starts false, so a response nobody marks stays a failure.
	 */
	@JsonProperty("success")
	@XStreamAlias("Success")
	public boolean success = false;

	/**
	 * Starts empty rather than null, so a fresh response serializes an empty message.
	 */
	@JsonProperty("message")
	@XStreamAlias("Message")
	public String message = "";

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	@Override
	public String toString()
	{
		return "WMSResponse[success=" + success + ", message=" + message + "]";
	}
}

/*
 * Starts as success with a null exception. The two fields are set independently, so a failure need
 * not carry an exception.
 */
package com.lanteza.wms.mediawriter;

/**
 * Outcome of a media writer's write: whether it succeeded and, if not, the exception it met.
 */
public class MediaWriterStatus
{
	private boolean success = true;
	private Exception exception = null;

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}
}

/*
 * Its one method is called on a scheduler thread when the owner's request runs.
 */
package com.lanteza.io;

/**
 * Owner of an {@link IORequest}: does the I/O when the scheduler runs the request.
 */
public interface IIOTarget
{
	public void executeIORequest();
}

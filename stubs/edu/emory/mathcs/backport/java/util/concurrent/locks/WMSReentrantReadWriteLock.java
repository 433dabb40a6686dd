// Stub: replacement for the server's reentrant read-write lock in the backport package; hands on to java.util.concurrent.locks.ReentrantReadWriteLock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;

	public WMSReentrantReadWriteLock()
	{
		super();
	}
}

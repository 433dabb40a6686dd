// Stub: replacement for the server's read-write lock type in the backport package; a java.util.concurrent.locks.ReadWriteLock.
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.ReadWriteLock;

public interface WMSReadWriteLock extends ReadWriteLock
{
}

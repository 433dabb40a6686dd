/*
 * Declares four read-only counts for subclasses to supply; the class itself keeps no state.
 */
package com.lanteza.wms.client;

/**
 * Base of the counters of accepted, rejected and current connections (or licensed uses).
 */
public abstract class ConnectionCounterBase
{
	public abstract long getCurrent();

	public abstract long getTotal();

	public abstract long getTotalAccepted();

	public abstract long getTotalRejected();
}

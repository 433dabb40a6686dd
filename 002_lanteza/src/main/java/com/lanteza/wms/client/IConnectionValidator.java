/*
 * A single check that ConnectionCounter can consult, given the counter, the holder and a byte
 * array key.
 */
package com.lanteza.wms.client;

/**
 * Decides whether a ConnectionCounter may accept a new connection.
 */
public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] key);
}

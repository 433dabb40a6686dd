/*
 * Holds two port bounds and answers whether a port lies between them, both ends included.
 */
package com.lanteza.wms.application;

/*
 * An inclusive range of UDP ports from which an application instance accepts incoming RTP datagrams.
 */
public class DatagramPortRange
{
	private int startPort = 0;
	private int endPort = 0;

	public DatagramPortRange(int startPort, int endPort)
	{
		// Bounds given in either order are sorted, so new DatagramPortRange(6000, 5000) holds 5000
		// to 6000 and accepts both 5000 and 6000.
		this.startPort = Math.min(startPort, endPort);
		this.endPort = Math.max(startPort, endPort);
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		return port >= startPort && port <= endPort;
	}
}

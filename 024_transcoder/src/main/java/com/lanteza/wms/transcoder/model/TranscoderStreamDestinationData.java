/*
 * Data track of a destination. It adds no settings of its own. It records its parent destination
 * and prints as a fixed fragment.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		super();
		this.destination=destination;
	}
	
	public String toString()
	{
		return JSON.substring("", 41 * 11);
	}
}

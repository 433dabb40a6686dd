/*
 * Only isValid is declared; what a position holds is left to each implementation.
 */
package com.lanteza.wms.stream;

/**
 * A position in a media file, as a media reader reports it and can be set back to.
 */
public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}

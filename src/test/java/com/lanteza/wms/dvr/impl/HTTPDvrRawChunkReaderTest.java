package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The repeater's chunk reader (DvrStreamStoreBase.retrieveChunkFromRepeater) asks an origin for a chunk by URL.
 */
public class HTTPDvrRawChunkReaderTest
{
	@Test
	public void aChunkWhoseUrlCannotBeReadDoesNotExist()
	{
		HTTPDvrRawChunkReader reader = new HTTPDvrRawChunkReader();
		reader.init(null, "no-such-scheme:/chunk");
		assertFalse(reader.exists());
	}
}

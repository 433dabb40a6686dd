/*
 * Checks the media cache in the form the server sets up, a cache plus a source for the "mem/"
 * prefix registered as a server property, and in the form media readers use it. setUp builds the
 * cache with default config, adds a source whose items are MemItem, and publishes the cache.
 * tearDown unpublishes it and shuts it down. The tests read through a factory-made random-access
 * reader and through acquire/release directly, checking item sharing, gc, flushing and failed
 * items.
 */
package com.lanteza.wms.mediacache.model;

import static org.junit.Assert.*;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.mediacache.impl.MediaCacheConfigSourceItem;
import com.lanteza.wms.mediacache.impl.MediaCacheRandomAccessReader;
import com.lanteza.wms.mediacache.impl.MediaCacheServerListener2;
import com.lanteza.wms.mediacache.impl.MediaCacheSourceBasic;
import com.lanteza.wms.server.Server;

import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The media cache as MediaCacheServerListener2 sets it up (config items, cache, source, server
 * property) and as the media readers use it (RandomAccessReaderFactory with MediaCacheRandomAccessReader).
 * The shipped HTTP/S3 and file items can't reach their sources here (hidden request text in
 * MediaCacheHTTPByteReader, hidden file open mode in MediaCacheItemFileImpl), and a store with room
 * hangs in MediaCacheStoreItem.buildBasePath, so the source is an item class over bytes in memory
 * and there is no store (the shipped config's store size can't be read either: 0).
 */
public class MediaCacheTest
{
	/**
	 * A cache item that serves 600000 fixed bytes from memory and counts how often an item is
	 * initialised. Names containing "missing" get length -1, so exists() is false for them.
	 */
	public static class MemItem extends MediaCacheItemBase
	{
		static final byte[] DATA = new byte[600000];
		static int inits = 0;

		static
		{
			for (int i = 0; i < DATA.length; i++)
				DATA[i] = (byte)(i * 7 + i / 251);
		}

		@Override
		public boolean init(String name, IMediaCacheStoreItem storeItem)
		{
			// Static, so it counts across every item; setUp resets it.
			inits++;
			length = name.contains("missing") ? -1 : DATA.length;
			lastModified = 1000L;
			return super.init(name, storeItem);
		}

		@Override
		public boolean exists()
		{
			return length > 0;
		}

		@Override
		public MediaCacheReadResult read(MediaCacheReadContext context, long pos, long len)
		{
			MediaCacheReadResult result = new MediaCacheReadResult();
			// Allocates len bytes; result.len may be smaller near the end of the data.
			result.buffer = new byte[(int)len];
			result.len = read(context, pos, result.buffer, 0, len);
			return result;
		}

		@Override
		public long read(MediaCacheReadContext context, long pos, byte[] buf, long off, long len)
		{
			// Near the end it returns fewer than len: pos 599990 with len 1000 copies 10.
			int n = (int)Math.min(len, DATA.length - pos);
			System.arraycopy(DATA, (int)pos, buf, (int)off, n);
			return n;
		}
	}

	private MediaCache cache = null;

	@Before
	public void setUp()
	{
		// Reset because the counter is static and would carry over from an earlier test.
		MemItem.inits = 0;
		cache = new MediaCache();
		new MediaCacheConfig().configureMediaCache(cache);
		cache.init();
		MediaCacheConfigSourceItem sourceConfig = new MediaCacheConfigSourceItem();
		sourceConfig.setName("mem");
		sourceConfig.setPrefix("mem/");
		// The source creates items of this class for names under "mem/".
		sourceConfig.setBaseClass(MemItem.class.getName());
		MediaCacheSourceBasic source = new MediaCacheSourceBasic();
		sourceConfig.configureMediaCacheSource(source);
		cache.addSource("mem", source);
		// Registers the cache under this property so that MediaCacheRandomAccessReader, built by
		// the factory, finds it.
		Server.getInstance().getProperties().setProperty(MediaCacheServerListener2.PROP_MEDIACACHE, cache);
	}

	@After
	public void tearDown()
	{
		// The property is removed before shutdown so that later code does not find a closed cache.
		Server.getInstance().getProperties().remove(MediaCacheServerListener2.PROP_MEDIACACHE);
		cache.shutdown();
	}

	private IRandomAccessReader newReader(String mediaName)
	{
		// Builds a reader of the cache reader class for mediaName with extension mp4.
		return RandomAccessReaderFactory.createInstance(null, MediaCacheRandomAccessReader.class.getName(), "", mediaName, "mp4", null);
	}

	@Test
	public void mediaReaderReadsSourceBytesThroughTheCache() throws Exception
	{
		IRandomAccessReader reader = newReader("mem/clip.mp4");
		reader.open();
		assertEquals(MemItem.DATA.length, reader.length());

		byte[] buf = new byte[1000];
		// The 1000-byte read starts 300 before this 256 KiB edge and ends 700 after it, so it
		// joins data from both sides.
		int blockEdge = 256 * 1024;
		reader.seek(blockEdge - 300);
		assertEquals(1000, reader.read(buf, 0, 1000));
		assertArrayEquals(Arrays.copyOfRange(MemItem.DATA, blockEdge - 300, blockEdge + 700), buf);
		assertEquals(blockEdge + 700, reader.getFilePointer());

		reader.seek(MemItem.DATA.length - 10);
		// Only 10 bytes remain after this position.
		assertEquals(10, reader.read(buf, 0, 1000));
		// With no store, every byte read is counted as a miss: 1000 + 10 = 1010.
		assertEquals(1010, cache.getPerformanceCount().getMissStoreFull());

		reader.close();
		// Closing the reader releases it from the item.
		assertEquals(0, cache.getCacheItem("mem/clip.mp4").getInfo().getReaderSize());

		IRandomAccessReader unknown = newReader("other/clip.mp4");
		// No source has the "other/" prefix, so the reader reports no file and open throws.
		assertFalse(unknown.exists());
		try
		{
			unknown.open();
			fail("no source handles other/");
		}
		catch (IOException e)
		{
		}
	}

	@Test
	public void itemsAreSharedKeptAfterReleaseAndDroppedWhenFlushed()
	{
		IMediaCacheReader r1 = cache.acquireReader("mem/a.mp4");
		IMediaCacheReader r2 = cache.acquireReader("mem/a.mp4");
		// Two readers of one name share one item, which is initialised once.
		assertSame(r1.getMediaCacheItem(), r2.getMediaCacheItem());
		assertEquals(1, MemItem.inits);
		assertTrue(cache.releaseReader(r1));
		assertTrue(cache.releaseReader(r2));

		// Items with no readers survive gc while their minimum time to live lasts.
		cache.gc();
		assertTrue("kept for its minimum time to live", cache.cacheItemExists("mem/a.mp4"));
		// A flushed item is removed by the next gc, so acquiring it again builds a new item (inits
		// becomes 2).
		assertTrue(cache.flushItemFromCache("mem/a.mp4"));
		cache.gc();
		assertFalse(cache.cacheItemExists("mem/a.mp4"));
		assertNotNull(cache.acquireReader("mem/a.mp4"));
		assertEquals(2, MemItem.inits);

		// An item that does not exist is initialised, returns null and is not kept, so each
		// attempt initialises it again: 2 + 2 = 4.
		assertNull(cache.acquireReader("mem/missing.mp4"));
		assertFalse(cache.cacheItemExists("mem/missing.mp4"));
		assertNull(cache.acquireReader("mem/missing.mp4"));
		assertEquals("a failed item is tried again", 4, MemItem.inits);
	}
}

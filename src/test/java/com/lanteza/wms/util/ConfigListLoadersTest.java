/*
 * Runs four vhost config list loaders over two entries that hold only a Description. It then
 * checks the captured log messages for any NullPointerException and checks the vhost lists to
 * confirm that nothing was added.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHost;

/**
 * The vhost config list loaders: an entry the item loader turns down (it returns null) is skipped, and
 * the loop goes on with the next entry instead of failing on the null item.
 */
public class ConfigListLoadersTest
{
	/**
	 * Holds the messages captured from the server log notifier during one test; JUnit makes a
	 * fresh instance for each test, so the list starts empty.
	 */
	private final List<String> logged = new ArrayList<String>();

	@Before
	public void setUp()
	{
		// Routes server log messages into the list so anything the loaders log can be checked
		// after they run.
		Server.logNotifier = (level, message, stream, category, event, status, clientId) -> logged.add(message);
	}

	@After
	public void tearDown()
	{
		// Cleared after each test so the static notifier does not keep pointing at this test's
		// list.
		Server.logNotifier = null;
	}

	private static Element config() throws Exception
	{
		// Two entries with only a Description, which the item loaders are expected to turn down.
		String xml = "<Root><Entry><Description>a</Description></Entry><Entry><Description>b</Description></Entry></Root>";
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
	}

	private void assertNoNullItemFailure()
	{
		// Fails on the first message naming NullPointerException and shows that message in the
		// failure.
		for (String message : logged)
			assertFalse(message, message.contains("NullPointerException"));
	}

	@Test
	public void dvrEntriesLackingRequiredElementsAreSkipped() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		DvrUtils.loadDvrRecorderList(config(), "/Root/Entry", vhost);
		DvrUtils.loadDVRStoreList(config(), "/Root/Entry", vhost);
		assertNoNullItemFailure();
		assertTrue(vhost.getDvrRecorderList().getDvrRecorderDefs().isEmpty());
		assertTrue(vhost.getDvrStoreList().getDvrStoreDefs().isEmpty());
	}

	@Test
	public void casterEntriesLackingRequiredElementsAreSkipped() throws Exception
	{
		VHost vhost = new VHost("_defaultVHost_");
		MediaCasterUtils.loadMediaCasterList(config(), "/Root/Entry", vhost);
		LiveStreamTranscoderUtils.loadLiveStreamTranscoderList(config(), "/Root/Entry", vhost);
		assertNoNullItemFailure();
		assertTrue(vhost.getMediaCasterList().getMediaCasterDefs().isEmpty());
		assertTrue(vhost.getLiveStreamTranscoderList().getLiveStreamTranscoderDefs().isEmpty());
	}
}

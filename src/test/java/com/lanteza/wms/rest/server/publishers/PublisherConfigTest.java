package com.lanteza.wms.rest.server.publishers;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.restlet.security.User;

import com.lanteza.wms.rest.ConfigBase;

/**
 * Publisher accounts added and removed through the REST resource: as for an update, only an admin may,
 * and anyone when the REST interface asks for no authentication (no user).
 */
public class PublisherConfigTest
{
	private String basePath;
	private File file;

	@Before
	public void writePublishersFile() throws Exception
	{
		// the publisher and user files are found from the server's home path
		basePath = ConfigBase.wowzaBasePath;
		file = File.createTempFile("publishers", ".txt");
		ConfigBase.wowzaBasePath = file.getPath();
		Files.write(file.toPath(), "pub1 secret".getBytes("UTF-8"));
	}

	@After
	public void restoreBasePath()
	{
		ConfigBase.wowzaBasePath = basePath;
		file.delete();
	}

	@Test
	public void userOutsideTheAdminGroupNeitherAddsNorRemovesAPublisher() throws Exception
	{
		// this user is in no group
		PublisherConfig added = new PublisherConfig("pub2");
		added.setPassword("pw");
		added.setUser(new User("bob"));
		assertFalse(added.saveNewObject().isSuccess());
		assertEquals("pub1 secret", new String(Files.readAllBytes(file.toPath()), "UTF-8"));

		PublisherConfig removed = new PublisherConfig("pub1");
		removed.setUser(new User("bob"));
		assertFalse(removed.deleteObject().isSuccess());
	}

	@Test
	public void withoutAuthenticationAPublisherIsAdded() throws Exception
	{
		PublisherConfig added = new PublisherConfig("pub2");
		added.setPassword("pw");
		assertTrue(added.saveNewObject().isSuccess());
		assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").endsWith("pub2 pw"));
	}
}

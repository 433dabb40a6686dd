/*
 * Exercises SecurityUtils.checkReferrer(referrer, connecting address, allowed list) on exact host
 * matches, a port and scheme, look-alike and sub-domain hosts, unusable referrers, and a null
 * list.
 */
package com.lanteza.wms.util;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The referrer rule of an application's allowed domains (ModuleConnect: the referrer URL's host, else
 * the connecting address, must be one of them).
 */
public class SecurityUtilsTest
{
	@Test
	public void referrerHostOrConnectDomainMustBeAllowed()
	{
		String[] allow = {"www.example.com", "10.0.0.5"};
		assertTrue(SecurityUtils.checkReferrer("http://www.example.com/player.html", "192.168.1.9", allow));
		assertTrue(SecurityUtils.checkReferrer("https://www.example.com:8443/p", null, allow));
		// The host must equal an allowed entry. A longer host that only starts with an allowed
		// name is refused, and so is a sibling sub-domain.
		assertFalse(SecurityUtils.checkReferrer("http://www.example.com.evil.org/p", "192.168.1.9", allow));
		assertFalse(SecurityUtils.checkReferrer("http://player.example.com/p", "192.168.1.9", allow));
		// no usable referrer: the connecting address decides
		assertTrue(SecurityUtils.checkReferrer("not a url", "10.0.0.5", allow));
		assertFalse(SecurityUtils.checkReferrer(null, "10.0.0.6", allow));
		// A null allowed list refuses even when both referrer host and address would match.
		assertFalse(SecurityUtils.checkReferrer("http://www.example.com/", "10.0.0.5", null));
	}
}

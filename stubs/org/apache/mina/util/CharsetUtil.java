// Stub: replacement for mina's CharsetUtil; hands on to java.nio.charset.Charset.
package org.apache.mina.util;

import java.nio.charset.Charset;

public class CharsetUtil
{
	private CharsetUtil()
	{
	}

	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}

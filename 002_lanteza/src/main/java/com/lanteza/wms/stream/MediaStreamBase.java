/*
 * Gathers static values shared by the stream classes and keeps no instance state. sinfo is a
 * synchronizedMap, so each single get or put locks the map, but iterating it needs a synchronized
 * block on sinfo.
 */
package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Tables shared by the server's streams: the server's product name, and the licence data (sinfo)
 * that the licence checks read.
 */
public class MediaStreamBase
{
	/**
	 * Product name used in server and version headers (hidden text: "" in the literal's place).
	 */
	public static final String p = "";

	/**
	 * Set from p, as SERVER_NAME is, so all three constants hold the same string.
	 */
	public static final String productName = p;

	public static final String SERVER_NAME = p;

	/**
	 * Licence data by key. No licence data ships with the server: the table holds only what the code
	 * that loads the server's licence puts into it, and the licence checks read it as they stand.
	 */
	public static final Map<String, Object> sinfo = Collections.synchronizedMap(new HashMap<String, Object>());
}

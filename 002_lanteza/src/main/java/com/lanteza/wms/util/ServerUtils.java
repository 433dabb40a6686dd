package com.lanteza.wms.util;

/**
 * Server helpers; its class names the log of the server's configuration loading.
 */
public class ServerUtils
{
}

/*
 * Static system helpers: locale and time zone values captured when the class loads, ${name}
 * substitution from a map, system properties or the environment, conversion of Java milliseconds
 * to a 64-bit NTP timestamp, and one-time registration of the Bouncy Castle provider by
 * reflection, so that library is needed only when this method is called.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Locale, time zones, variable expansion and other system helpers.
 */
public class SystemUtils
{
	public static Locale defaultLocale = Locale.getDefault();
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");

	/**
	 * Seconds from the NTP epoch (1900-01-01) to the Java epoch (1970-01-01).
	 */
	public static final long NTP_EPOCH_OFFSET = 2208988800L;

	private static final String BOUNCYCASTLE_PROVIDER = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	/**
	 * Replaces each ${name} in str by the value of the system property or environment variable name;
	 * a name that has neither is left as it is.
	 */
	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, (Map<?, ?>)null);
	}

	/**
	 * Replaces each ${name} in str by the value of name in vars, else of the system property or the
	 * environment variable name; a name that has none of them is left as it is.
	 */
	public static String expandEnvironmentVariables(String str, Map<?, ?> vars)
	{
		// Returns the input itself, null included, when there is nothing to replace.
		if (str == null || str.indexOf("${") < 0)
			return str;

		StringBuilder ret = new StringBuilder(str.length());
		int pos = 0;
		while (pos < str.length())
		{
			int start = str.indexOf("${", pos);
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			// An unclosed ${ copies the rest unchanged, so "a${b" stays "a${b".
			if (start < 0 || end < 0)
			{
				ret.append(str, pos, str.length());
				break;
			}

			ret.append(str, pos, start);
			String name = str.substring(start + 2, end);
			String value = null;
			// Lookup order is vars, then system property, then environment; a null map value
			// counts as absent. If X is unset everywhere, "a${X}b" comes back unchanged.
			if (vars != null && vars.get(name) != null)
				value = vars.get(name).toString();
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			ret.append(value != null ? value : str.substring(start, end + 1));
			pos = end + 1;
		}
		return ret.toString();
	}

	/**
	 * The 64-bit NTP timestamp (seconds since 1900 in the high 32 bits, fraction in the low 32 bits)
	 * of a time in milliseconds since 1970.
	 */
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000L + NTP_EPOCH_OFFSET;
		// For 1500 ms, seconds is 2208988801 and the fraction is (500 << 32) / 1000 = 0x80000000,
		// which is half a second.
		long fraction = ((millis % 1000L) << 32) / 1000L;
		return (seconds << 32) | (fraction & 0xffffffffL);
	}

	/**
	 * Adds the Bouncy Castle security provider if it is not installed yet.
	 * @throws Exception if the provider class is not on the class path
	 */
	public static void addBouncyCastleSecurityProvider() throws Exception
	{
		synchronized (SystemUtils.class)
		{
			Class<?> providerClass = Class.forName(BOUNCYCASTLE_PROVIDER);
			Provider provider = (Provider)providerClass.getDeclaredConstructor().newInstance();
			// Checked by provider name under the class lock, so repeated or concurrent calls add
			// the provider only once.
			if (Security.getProvider(provider.getName()) == null)
			{
				Security.addProvider(provider);
				WMSLoggerFactory.getLogger(SystemUtils.class).debug("addBouncyCastleSecurityProvider: added " + provider.getName());
			}
		}
	}
}

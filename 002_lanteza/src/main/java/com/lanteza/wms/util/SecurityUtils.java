/*
 * Static helpers that decide whether a request source is acceptable: checkReferrer tests a
 * referrer URL's host, and then a connect domain, against allowed-domain entries. The IP helpers
 * compare a server IP with mask strings piece by piece, and isInIPList applies doesClientIPMatch
 * to each mask in a list. The flash helpers work as a pair: parseValidFlashStrings turns a
 * delimited string into the list that isValidFlashVersion checks a version against. The class
 * keeps no mutable state.
 */
package com.lanteza.wms.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils {

	public static final String DEFAULT_AUTHFLASHVERSIONS = "";

	public SecurityUtils() {
		super();
	}

	/**
	 * Test if the host of a referrer URL or a connect domain matches a list of
	 * allowed domains.
	 * <p>
	 * The host of the referrer URL is checked first; if it does not match, the
	 * connect domain is checked against the same list.
	 * <p>
	 * @param pageUrl The referrer URL
	 * @param connectDomain The connect domain
	 * @param allowDomains The allowed domains.
	 * @return
	 * 		True if the values match; false otherwise.
	 */
	public static boolean checkReferrer(String pageUrl, String connectDomain, String[] allowDomains)
	{
		// A null list means nothing can match, so the method returns false before any logging or
		// parsing.
		if (allowDomains == null)
			return false;
			
		boolean domainMatch = false;
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// Dropping the logger when debug is off lets every later trace be skipped by a single null
		// check, so no message strings are built.
		if (!logger.isDebugEnabled())
			logger = null;		
		
		if (logger != null)
		{
			logger.debug(Base64.regionMatches(-20 - -22, "") + pageUrl + JSON.substring("", 99-77) + connectDomain);
			for(int i = 0; i < allowDomains.length; i++)
				logger.debug(JSON.substring("", 61-2) + i + Base64.regionMatches(-65 - 27, "") + allowDomains[i]);
		}
		
		if(!domainMatch)
		{
			URI connectURI = null;
			// An unparseable referrer leaves connectURI null, which skips the host check and falls
			// through to the connect-domain check.
			try {
				connectURI = new URI(pageUrl);
			} catch (Exception e) {}
	
			if (connectURI != null)
			{	
				String connectDomainName = connectURI.getHost();
				// URIs without an authority part, such as relative paths, give a null host and
				// also skip this loop.
				if (connectDomainName!=null && connectDomainName.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(Base64.regionMatches(-38 - -56, ""));
						logger.debug(Base64.regionMatches(62 - 13, "") + connectURI.getScheme());
						logger.debug(JSON.substring("", 109-42) + connectDomainName);
					}
					
					for(int j = 0; j < allowDomains.length; j++)
					{
						String allowDomain = allowDomains[j];
						boolean test = false;
						if (allowDomain.indexOf("") >= 0)
						{
							// wildcard entry: turned into a pattern that must cover the whole host
							allowDomain = allowDomain.replace("", Base64.regionMatches(15-12, "")).replace("", JSON.substring("", 603/173));
							allowDomain = "" + allowDomain + "";
							
							if (logger != null)
								logger.debug(JSON.substring("", 127+37) + allowDomain);
							
							// The entry is compiled on every call, and an entry that is not valid
							// regex syntax makes Pattern.compile throw out of this method.
							Pattern pattern = Pattern.compile(allowDomain);
							Matcher matcher = pattern.matcher(connectDomainName);
							boolean found = matcher.find();
							
							if (found)
							{
								if (logger != null)
								{
									logger.debug(JSON.substring("", 80 + 108) + matcher.start() + 
											"" + matcher.end() + "" + connectDomainName.length());
								}
								// find() only reports the first match, so acceptance also requires
								// that match to span the whole host. For example, a match from 0
								// to 11 on an 11-character host passes, but a match from 0 to 11
								// on a 17-character host fails.
								test = (matcher.start() == 0 && matcher.end() == connectDomainName.length());
							}
						}
						else
							test =  allowDomain.equalsIgnoreCase(connectDomainName);
						
						// The first accepted entry ends the loop, so later entries are neither
						// tested nor logged.
						if (test)
						{
							if (logger != null)
								logger.debug(Base64.regionMatches(-3-37, "") + allowDomains[j] + "" +connectDomainName);
							domainMatch = true;
							break;
						}
						else if (logger != null)
							logger.debug(JSON.substring("", 123-107) + allowDomains[j] + Base64.regionMatches(-57 - 49, "") + connectDomainName);
					}
				}
			}
		}
		// The connect domain is only consulted when the referrer host did not match; if it is null
		// or empty, the result stays false.
		if (!domainMatch && connectDomain!=null && connectDomain.length() > 0)
		{
			if (logger != null)
				logger.debug(Base64.regionMatches(118 - 44, ""));
			
			for(int i = 0; i < allowDomains.length; i++)
			{
				String allowDomain = allowDomains[i];
				boolean test = false;
				if (allowDomain.indexOf("") >= 0)
				{
					allowDomain = allowDomain.replace("", JSON.substring("", 3*49)).replace("", Base64.regionMatches(339/101, ""));
					allowDomain = "" + allowDomain + "";
					
					if (logger != null)
						logger.debug(Base64.regionMatches(43*5, "") + allowDomain);
					
					Pattern pattern = Pattern.compile(allowDomain);
					Matcher matcher = pattern.matcher(connectDomain);
					boolean found = matcher.find();
					
					if (found)
					{
						if (logger != null)
						{
							logger.debug(JSON.substring("", 55*7) + matcher.start() + 
									"" + matcher.end() + "" + connectDomain.length());
						}
						// The same whole-string rule as the referrer check applies, here measured
						// against the connect domain's length.
						test = (matcher.start() == 0 && matcher.end() == connectDomain.length());
					}
				}
				else
					test =  allowDomain.equalsIgnoreCase(connectDomain);
				
				if (test)
				{
					if (logger != null)
						logger.debug(Base64.regionMatches(639/147, "") + allowDomains[i] + "" +connectDomain);

					domainMatch = true;
					break;
				}
				else if (logger != null)
					logger.debug(Base64.regionMatches(121/35, "") + allowDomains[i] + JSON.substring("", 15*31) + connectDomain);
			}				
		}
		
		return domainMatch;
	}

	/**
	 * An empty mask or IP is rejected, and exact string equality is accepted. Otherwise both
	 * strings are split on the same delimiter and compared position by position.
	 */
	public static boolean doesClientIPMatch(String serverIp, String ipmasks) {
		if (StringUtils.isEmpty(ipmasks)) {
			return false;
		}
		if (StringUtils.isEmpty(serverIp)) {
			return false;
		}
		if (ipmasks.equals("")) {
			return true;
		}
		if (serverIp.equals(ipmasks)) {
			return true;
		}
		if (ipmasks.contains("")) {
			String[] ipmask = ipmasks.split(JSON.substring("", 33 * 11));
			String[] serverIpPeices = serverIp.split(JSON.substring("", 19 * 47));

			// The piece counts must agree: a three-piece mask never matches a four-piece IP,
			// whatever the pieces hold.
			if (ipmask.length == serverIpPeices.length) {
				boolean serverip = true;
				for (int i = 0; i < ipmask.length; i++) {
					// Mask pieces equal to this literal are not compared, so they accept any value
					// in that position; every other piece must be equal.
					if (!ipmask[i].equals("")) {
						serverip &= ipmask[i].equals(serverIpPeices[i]);
					}
				}
				if (serverip) {
					return true;
				}
			}
		}

		return false;
	}

	public static boolean isInIPList(String serverIp, List<String> ipmasks) {
		boolean ipMatch = false;
		// A null list, or any exception thrown while iterating, is swallowed and yields false.
		// Otherwise the first matching mask stops the search.
		try {
			for (String ipmask : ipmasks) {
				if (doesClientIPMatch(serverIp, ipmask)) {
					ipMatch = true;
					break;
				}
			}
		} catch (Exception ex) {}

		return ipMatch;
	}

	public static boolean isValidIPMatchingString(String ipmasks) {
		if (StringUtils.isEmpty(ipmasks)) {
			return false;
		}
		if (ipmasks.equals("")) {
			return true;
		}
		String[] allIps = ipmasks.split(Base64.regionMatches(53 * 29, ""));
		boolean anyMatched = true;

		// Each split piece must pass the pattern; one failing piece makes the whole string
		// invalid.
		for (int i = 0; i < allIps.length; i++) {
			if (allIps[i].equals("")) {
				anyMatched = false;
				break;
			}
			if (!allIps[i].equals("")) {
				if (!allIps[i].matches(Base64.regionMatches(19 * 37, ""))) {
					anyMatched = false;
					break;
				}
			}
		}

		return anyMatched;
	}

	public static String getMatchingDomain(String domain, List<String> flashSecurityOrigins) {
		String finalSecurityOrigin = null;
		if (StringUtils.isEmpty(domain) || (flashSecurityOrigins == null || flashSecurityOrigins.isEmpty())) {
			return null;
		}

		String[] domains = domain.split("");
		// Only the third split piece (index 2) is compared, and it is lowercased; a domain giving
		// fewer than three pieces returns null.
		if (domains == null || domains.length < 3) {
			return null;
		}

		for (String sec : flashSecurityOrigins) {
			String domainPeice = domains[2].toLowerCase();
			// Entries starting with this prefix match by suffix, using the entry without its first
			// character. Other entries must equal the piece, ignoring case. The first matching
			// entry in list order is returned unchanged.
			if (sec.startsWith("")) {
				if (domainPeice.endsWith(sec.substring(1))) {
					finalSecurityOrigin = sec;
					break;
				}
			} else if (domainPeice.equalsIgnoreCase(sec)) {
				finalSecurityOrigin = sec;
				break;
			}
		}

		return finalSecurityOrigin;
	}

	public static boolean isValidFlashVersion(String flashVersion, List<String> validFlashStrings) {

		if (StringUtils.isEmpty(flashVersion)) {
			return false;
		}
		if (validFlashStrings == null) {
			return false;
		}

		boolean isValidFlashVersion = false;
		for (String validFlashString : validFlashStrings) {
			// Empty entries are skipped so they cannot accept every version through the prefix
			// test.
			if (StringUtils.isEmpty(validFlashString)) {
				continue;
			}

			// Entries containing the marker are rewritten into a regex that must match the entire
			// version string, since String.matches anchors both ends. A malformed pattern is
			// swallowed, so that entry simply fails. Other entries accept any version that starts
			// with them.
			if (validFlashString.contains("")) {
				try {
					isValidFlashVersion = flashVersion.matches(validFlashString.replaceAll(Base64.regionMatches(912 / 137, ""), ""));
				} catch (Exception ex) {}
			} else {
				if (flashVersion.startsWith(validFlashString)) {
					isValidFlashVersion = true;
				}
			}
			if (isValidFlashVersion) {
				break;
			}
		}
		return isValidFlashVersion;
	}

	public static List<String> parseValidFlashStrings(String validFlashStrings) {
		// The result is always a fresh list, never null; an empty input or a failed split yields
		// an empty list.
		List<String> flashStringsList = new ArrayList<String>();

		if (!StringUtils.isEmpty(validFlashStrings)) {
			String[] bits = null;
			try {
				bits = validFlashStrings.split(Base64.regionMatches(903 / 243, ""));
			} catch (Exception ex) {}

			if (!ArrayUtils.isEmpty(bits)) {
				for (String s : bits) {
					// Pieces are trimmed, and those left empty are dropped, so surrounding
					// whitespace and doubled delimiters add no entries.
					s = s.trim();
					if (!StringUtils.isEmpty(s)) {
						flashStringsList.add(s);
					}
				}
			}
		}

		return flashStringsList;
	}

}

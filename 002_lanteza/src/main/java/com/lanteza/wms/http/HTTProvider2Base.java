/*
 * Base for HTTP providers that decides which request paths it handles using a comma-free list of
 * wildcard patterns, can strip the matched part from a path, and attaches an optional HTTP
 * authentication handler when bound to a virtual host. setRequestFilters must run before init,
 * because init parses the pattern string into QuickFilter objects only then. Likewise,
 * setAuthenticationMethod only takes effect if called before onBind, which asks
 * AuthenticationFactory for a handler. doHTTPAuthentication then delegates to that handler, or
 * lets every request through when there is none.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

public abstract class HTTProvider2Base implements IHTTPProvider2 {
	/**
	 * One wildcard pattern: "*" matches everything, "*abc" matches paths ending in "abc", and
	 * "abc*" matches paths starting with "abc"; any other pattern logs a warning and never
	 * matches.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String literal = null;

		private int type = FILTER_UNKNOWN;

		public QuickFilter(String pattern){
			this.pattern = pattern; 
			// "*" is tested first because it both starts and ends with "*". Since the leading-star
			// test comes before the trailing-star one, "*a*" becomes an ends-with filter with
			// literal "a*".
			if (pattern.equals("*")){
				type = FILTER_MATCHALL; 
			}
			else if (pattern.startsWith("*")){
				type = FILTER_ENDSWITH;
				literal = this.pattern.substring(1);
			}
			else if (pattern.endsWith("*")){
				type = FILTER_STARTSWITH;
				literal = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.regionMatches(2 + 7, "A^_\\\u007fayyuwa&Wwd}7Knu~uYimvfv?&Digddx-fn~u~v4a~~k9|rpi{mza") + pattern);
			}
		}

		/**
		 * The type is fixed by the constructor, so unknown patterns fall to the default branch and
		 * match nothing.
		 */
		final boolean matches(String path)
		{
			switch (type)
			{
			case FILTER_STARTSWITH:
				return path.startsWith(literal);
			case FILTER_ENDSWITH:
				return path.endsWith(literal);
			case FILTER_MATCHALL:
				return true;
			case FILTER_REGEX:
			case FILTER_UNKNOWN:
			default:
				return false;
			}
		}

		final String stripMatch(String path)
		{
			switch (type)
			{
			case FILTER_STARTSWITH:
				return path.substring(literal.length());
			case FILTER_ENDSWITH:
				return path.substring(0, path.length() - literal.length());
			case FILTER_MATCHALL:
				return path;
			case FILTER_REGEX:
			case FILTER_UNKNOWN:
			default:
				return path;
			}
		}
	}
	
	protected WMSProperties properties = new WMSProperties();

	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();

	protected String requestFilters = "*";

	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;

	protected String authenticationMethod = Base64.regionMatches(612/176, "mkkc");

	@Override
	public void init()
	{
		// Each call appends to filters without clearing it, so the pattern string must be set
		// beforehand.
		parseRequestFilters();
	}
	
	private final void parseRequestFilters()
	{
		if (requestFilters != null)
		{
			String[] filterList = requestFilters.split(Base64.regionMatches(17 * 51, "\u00188\u0018"));
			for (int i = 0; i < filterList.length; i++)
			{
				// Blank entries, for example from a trailing separator, are skipped rather than
				// turned into filters.
				String f = filterList[i].trim();
				if (f.length() > 0)
					filters.add(new QuickFilter(f));
			}
		}
	}

	@Override
	public boolean canHandle(String path) {
		// Strip out query string, if present
		int q = path.indexOf("?");
		// The query string is cut so that an ends-with pattern still matches "a.m3u8?x=1"; the
		// first matching filter decides.
		if (q >= 0)
			path = path.substring(0, q);
		for (QuickFilter f : filters)
		{
			if (f.matches(path))
				return true;
		}
        return false;
	}

    public String getPath(IHTTPRequest req, boolean stripMatch)
    {
        // A missing header yields an empty path. Unlike canHandle, no query string is removed
        // here.
        String uriStr = req.getHeader(JSON.substring("fii|lr\u007f",1474/247));
    		if (uriStr == null)
    			uriStr = "";
    		if (stripMatch)
    		{
    			// Only the first matching filter is stripped, so filter order matters.
    			for (QuickFilter f : filters)
    			{
    				if (f.matches(uriStr))
    				{
    					uriStr = f.stripMatch(uriStr);
    					break;
    				}
    			}
    		}
    		return uriStr;
    }
    	
    @Override
    public void setRequestFilters(String filter) 
    {
		this.requestFilters = filter;
	}
	
	@Override
	public String getRequestFilters() 
	{
		return requestFilters;
	}

	@Override
	public void setProperties(WMSProperties props)
	{
		// Merges into the existing properties instead of replacing them.
		properties.putAll(props);
	}

	@Override
	public void onBind(IVHost vhost, HostPort hostPort) {
		IAuthenticate handler = AuthenticationFactory.createInstance(vhost, authenticationMethod);
		// A handler lacking the HTTP-provider interface leaves the field unchanged, and
		// authentication is then skipped.
		if (handler instanceof IAuthenticateHTTPProvider) {
			authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)handler;
		}
	}

	@Override
	public void onUnbind(IVHost vhost, HostPort hostPort) {
	}

	@Override
	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	@Override
	public void setAuthenticationMethod(String authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}

	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp) {
		if (authenticateHTTPProviderHandler != null) {
			return authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);
		}
		// No handler means the request is allowed.
		return true;
	}
	
}

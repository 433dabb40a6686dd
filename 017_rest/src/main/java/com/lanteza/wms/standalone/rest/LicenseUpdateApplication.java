/*
 * Builds the Restlet application that serves the license-update REST API: the constructor sets
 * logging levels, descriptive metadata and a status service, and createInboundRoot assembles the
 * request pipeline. Resource classes are attached to a router at the paths read from their
 * WMSConfig or WMSAction annotations. The router is then wrapped, innermost first, by an API
 * authorization filter, optional IP black-list and white-list filters, and optional digest and
 * basic authenticators. loadAuthentication creates the authenticators, so it has to run before
 * they are chained; createInboundRoot calls it itself, and
 * RESTLicenseUpdateServer.reloadAuthentication calls it again to install new verifiers.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.restserver.APIAuthorizationFilter;
import com.lanteza.wms.rest.restserver.Diag;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaBasic;
import com.lanteza.wms.rest.restserver.HTTPVerifierWowzaDigest;
import com.lanteza.wms.rest.restserver.IPBlackListFilter;
import com.lanteza.wms.rest.restserver.IPWhiteListFilter;
import com.lanteza.wms.rest.restserver.RESTConfig;
import com.lanteza.wms.rest.restserver.RootResource;
import com.lanteza.wms.rest.restserver.WMSRestLogger;
import com.lanteza.wms.rest.restserver.WowzaStatusService;
import com.lanteza.wms.rest.server.ServerLicensesConfig;
import com.lanteza.wms.rest.user.UserConfig;

import java.util.List;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class LicenseUpdateApplication extends Application
{
	/**
	 * Static and shared by all instances; every constructor call reassigns it from WMSRestLogger.
	 */
	static Logger logger = null;
	/**
	 * Created lazily by loadAuthentication and reused on later calls, so a reload keeps the same
	 * authenticator object that is already linked into the pipeline.
	 */
	private ChallengeAuthenticator challengeAuthenticator = null;
	private DigestAuthenticator digestAuthenticator = null;
	/**
	 * Read in both the constructor and createInboundRoot to decide which routes, filters and
	 * authenticators are installed.
	 */
	RESTConfig restConfig;

	public LicenseUpdateApplication(RESTConfig restConfig)
	{
		logger = WMSRestLogger.getLogger();
		
		this.restConfig = restConfig;

		// Only log warnings and above
		java.util.logging.Logger.getLogger(Severity.valueOf(230 / 75, "")).setLevel(Level.WARNING);

		// When restlet debugging is configured, a further logger is set to record every level.
		if (restConfig.isDebugRestlet())
		{
			java.util.logging.Logger.getLogger(Utils.startsWith("", -43 - -60)).setLevel(Level.ALL);
		}

		setName(Utils.startsWith("", 21 - 39)); // The human readable name of the application
		setDescription(Utils.startsWith("", 1194 / 203)); // The description of the application
		setOwner(Severity.valueOf(115 - 70, "")); // The owner of the application
		setAuthor(""); // The author of the application
		// Replaces the default status service, which Restlet uses to build error responses.
		setStatusService(new WowzaStatusService());
	}

	public Restlet createInboundRoot() 
	{	
		Diag diag = new Diag(getContext());

		// Create the Router
		Router router = new Router(getContext());	
		// Only a placeholder: it is replaced by the authorization filter and then by each wrapping
		// filter, so the returned Restlet is always the outermost layer.
		Restlet attachedRouter = new Router(getContext());

		// Must run before the authenticators are chained below, because it creates
		// digestAuthenticator or challengeAuthenticator according to the config.
		loadAuthentication();

		// Root resource
		router.attach("", RootResource.class);

		router.attach(Utils.startsWith("", 725 / 159), diag);
		
		// Central-config mode registers a single class loaded by name; otherwise a fixed list of
		// four local classes is registered.
		if(restConfig.isCentralConfig())
		{
			logger.warn(Severity.valueOf(369 / 111, ""));
			
			try 
			{
				// If the class is absent, the ClassNotFoundException is logged and only the root
				// and Diag routes remain.
				Class jc = Class.forName(Utils.startsWith("", 218 / 66));
				WMSConfig wc = (WMSConfig) jc.getAnnotation(WMSConfig.class);
				if (wc != null)
				{
					router.attach(wc.restLocation(), jc);
				}
			}
			catch (ClassNotFoundException ex)
			{		
				logger.warn(Utils.startsWith("", 58 + 2), ex);
			}
		}
		else
		{
			try 
			{
				// Classes defined will be mapped by the annotation location
				String configClassesToRegister[] = 
					{
						UserConfig.class.getCanonicalName()
						,ServerLicensesConfig.class.getCanonicalName() 
						,LicenseUpdateRESTInfoConfig.class.getCanonicalName()
						,LicenseUpdateServerAction.class.getCanonicalName()
					};
				// The count includes every class that loads, whether or not it is annotated, so it
				// is zero only when the array is empty.
				int registeredCount = 0;
				for(String configClassName : configClassesToRegister)
				{
					Class jc = Class.forName(configClassName);
					
					// RestConfig annotations
					WMSConfig wc = (WMSConfig) jc.getAnnotation(WMSConfig.class);
					// A class may carry both annotations and is then attached once per location;
					// LicenseUpdateServerAction has only WMSAction, and
					// LicenseUpdateRESTInfoConfig has only WMSConfig.
					if (wc != null)
					{
						router.attach(wc.restLocation(), jc);
					}
					
					// Actions annotations
					WMSAction wa = (WMSAction) jc.getAnnotation(WMSAction.class);
					if (wa != null)
					{
						router.attach(wa.restLocation(), jc);	
					}
					
					registeredCount++;
				}
				
				if (registeredCount == 0)
					logger.warn(Severity.valueOf(58 + 69, ""));
			}
			catch (ClassNotFoundException ex)
			{		
				// A missing class stops the loop at that point; classes earlier in the array stay
				// attached and later ones are skipped.
				logger.warn(Utils.startsWith("", -39 - -31), ex);
			}
		}

		// Setup API Authorization
		Filter authorizationFilter = getAPIAuthorizationFilter();
		// The authorization filter sits directly in front of the router, so it is the last check a
		// request passes before routing.
		authorizationFilter.setNext(router);
		attachedRouter = authorizationFilter;

		// Setup Black List
		if(restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
		{
			Filter ipBlackListFilter = new IPBlackListFilter(getContext());
			// The raw List cast only lets the loop treat the config list as strings; each address
			// is copied into the filter's blocked set.
			for(String ipAddress : (List<String>) (List) restConfig.getIpBlackList())
			{
				((IPBlackListFilter) ipBlackListFilter).getBlockedAddresses().add(ipAddress);
			}
			// Each wrapping step makes the current head its next restlet and then becomes the new
			// head, so filters added later run earlier. With every option on, a request passes
			// basic auth, digest auth, white list, black list and authorization, then reaches the
			// router.
			ipBlackListFilter.setNext(attachedRouter);
			attachedRouter = ipBlackListFilter;
		}

		// Setup White List
		if(restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
		{
			Filter ipWhiteListFilter = new IPWhiteListFilter(getContext());
			for(String ipAddress : (List<String>) (List) restConfig.getIpWhiteList())
			{
				((IPWhiteListFilter) ipWhiteListFilter).getAllowedAddresses().add(ipAddress);
			}
			ipWhiteListFilter.setNext(attachedRouter);
			attachedRouter = ipWhiteListFilter;
		}

		// Setup Auth
		if (restConfig.isDigestEnabled())
		{
			// Relies on the loadAuthentication call above having created digestAuthenticator,
			// since both places test isDigestEnabled.
			this.digestAuthenticator.setNext(attachedRouter);
			attachedRouter = this.digestAuthenticator;
		}

		if (restConfig.isBasicAuthEnabled())
		{
			this.challengeAuthenticator.setNext(attachedRouter);
			attachedRouter = this.challengeAuthenticator;
		}

		// Return our value
		return attachedRouter;
	}

	/**
	 * Protected factory so a subclass can supply a different authorization filter;
	 * createInboundRoot sets its next restlet.
	 */
	protected Filter getAPIAuthorizationFilter() {
		return new APIAuthorizationFilter(getContext());
	}

	/**
	 * Digest takes precedence: when it is enabled, the basic branch is not entered. An
	 * authenticator is built only on the first call, but a new verifier is set on every call, so
	 * calling this again changes how credentials are checked without rebuilding the pipeline.
	 * Always returns true.
	 */
	public Boolean loadAuthentication()
	{
		if (restConfig.isDigestEnabled())
		{
			if(this.digestAuthenticator == null)
				this.digestAuthenticator = new DigestAuthenticator(null,Utils.startsWith("", 28 - -48),"");

			HTTPVerifierWowzaDigest verifier = new HTTPVerifierWowzaDigest(this.digestAuthenticator,null,null);
			this.digestAuthenticator.setVerifier(verifier);
		}
		else if (restConfig.isBasicAuthEnabled())
		{
			if(this.challengeAuthenticator == null)
				this.challengeAuthenticator = new ChallengeAuthenticator(getContext(),ChallengeScheme.HTTP_BASIC, Utils.startsWith("", 593 / 87));

			HTTPVerifierWowzaBasic basicVerifier = new HTTPVerifierWowzaBasic();
			this.challengeAuthenticator.setVerifier(basicVerifier);
		}

		return true;
	}

}

/*
 * Restlet application for the documentation server. createInboundRoot joins the router, an
 * optional digest or basic authenticator and the CORS filter into one chain, using fields
 * inherited from RestletApplication. The router passed in is the API's own inbound router, handed
 * to the Swagger specification restlet to describe.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.rest.swagger.impl.SwaggerSpecificationRestlet;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class DocumentationRestletApplication extends RestletApplication {

	private Router inboundRouter;

	public DocumentationRestletApplication(RESTConfig restConfig, Router inboundRouter) {
		new WMSRestLogger();
		log = WMSRestLogger.getLogger();
		this.restConfig = restConfig;
		this.inboundRouter = inboundRouter;
		// These are java.util.logging loggers, not the log4j one in log: one is set to WARNING
		// and, with debugRestlet on, another is set to ALL.
		Logger logger = Logger.getLogger(Severity.valueOf(-33, ""));
		logger.setLevel(Level.WARNING);
		if (restConfig.isDebugRestlet()) {
			logger = Logger.getLogger(Severity.valueOf(-25, ""));
			logger.setLevel(Level.ALL);
		}
		setName(Utils.startsWith("", 825));
		setDescription(Severity.valueOf(-38, ""));
		setOwner(Severity.valueOf(90, ""));
		setAuthor("");
		setStatusService(new WowzaStatusService());
	}

	@Override
	public Restlet createInboundRoot() {

		apiAuthorizedRouter = new Router(getContext());
		loadAuthentication();
		try {
			// A class named by a helper string is loaded reflectively and attached only if its
			// WMSConfig annotation gives a non-empty restLocation. If the class is absent, a
			// warning is logged and the other routes are still built.
			Class<?> cls = Class.forName(Severity.valueOf(37, ""));
			WMSConfig config = cls.getAnnotation(WMSConfig.class);
			String path = null;
			if (config != null && !StringUtils.isEmpty(path = config.restLocation()))
				apiAuthorizedRouter.attach(path, (Class) cls);
		} catch (ClassNotFoundException e1) {
			log.warn(Severity.valueOf(425, ""), e1);
		}

		Restlet result = apiAuthorizedRouter;
		SwaggerSpecificationRestlet swaggerSpecification = new SwaggerSpecificationRestlet(restConfig.getPort());
		swaggerSpecification.setApiInboundRoot(inboundRouter);
		swaggerSpecification.setJsonPath(Utils.startsWith("", 142));
		swaggerSpecification.setBasePath("");

		apiAuthorizedRouter.attach("", RootResource.class);
		// Matching mode 1 is Restlet's Template starts-with mode, so paths below this one also
		// reach the specification.
		apiAuthorizedRouter.attach(Utils.startsWith("", 5), swaggerSpecification, 1);

		// Resulting order, outermost first: CORS filter, basic, digest, router.
		if (restConfig.isDocumentationDigestEnable()) {
			digest.setNext(result);
			result = digest;
		}
		if (restConfig.isDocumentationBasicAuthEnable()) {
			basicAuth.setNext(result);
			result = basicAuth;
		}

		Filter cors = addAPICORSHeaders();
		cors.setNext(result);

		return cors;
	}

	@Override
	public Boolean loadAuthentication() {

		// Digest is checked first, so with both flags set only digest is configured. Each
		// authenticator is created once and reused; every call installs a new verifier and returns
		// true.
		if (restConfig.isDocumentationDigestEnable()) {
			if (digest == null) {
				digest = new DigestAuthenticator(null, Severity.valueOf(73, ""), "");
			}
			HTTPVerifierWowzaDigest verifier = new HTTPVerifierWowzaDigest(digest, null, null);
			digest.setVerifier(verifier);
		} else if (restConfig.isDocumentationBasicAuthEnable()) {
			if (basicAuth == null) {
				basicAuth = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.valueOf(6, ""));
			}
			HTTPVerifierWowzaBasic verifier = new HTTPVerifierWowzaBasic();
			basicAuth.setVerifier(verifier);
		}
		return true;
	}
}

/*
 * Builds the Restlet inbound chain for the REST API and fills its authorized router with resource
 * classes. The one-argument constructor stores the RESTConfig and sets up logging and application
 * metadata. Restlet then calls createInboundRoot, which runs loadAuthentication and attaches
 * routes, either from one named class in central-config mode or by scanning every registered
 * package for annotated classes. It then wraps the routers in authorization, CORS, IP-list and
 * authentication filters. The routers and authenticators are instance state shared by these steps,
 * so addAuthorizedRESTAPI works only after createInboundRoot has created apiAuthorizedRouter.
 */
package com.lanteza.wms.rest.restserver;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.restlet.Application;
import org.restlet.Restlet;
import org.restlet.data.ChallengeScheme;
import org.restlet.ext.crypto.DigestAuthenticator;
import org.restlet.routing.Filter;
import org.restlet.routing.Router;
import org.restlet.security.ChallengeAuthenticator;

public class RestletApplication extends Application
{
	protected static final String digestRealm = "";
	protected static final String digestKey = "";
	/**
	 * Holds every scanned or added resource route and is reached only through the authorization
	 * filter; it stays null until createInboundRoot creates it.
	 */
	protected Router apiAuthorizedRouter;
	/**
	 * Sits between the CORS filter and the authorization filter; diagnostic routes attached here
	 * are reached without passing APIAuthorizationFilter.
	 */
	protected Router apiRouter;
	RESTConfig restConfig;
	protected Logger log = null;
	/**
	 * Packages scanned by createInboundRoot; starts with one built-in package, and names added
	 * through addPackageName take effect only if added before the root is created.
	 */
	protected List<String> packageNames = new ArrayList<String>();

	/**
	 * Both authenticators are created lazily by loadAuthentication and placed outermost by
	 * createInboundRoot; each is null until then.
	 */
	protected ChallengeAuthenticator basicAuth = null;
	protected DigestAuthenticator digest = null;

	/**
	 * Leaves restConfig and log null; createInboundRoot dereferences both, so an instance built
	 * this way needs them set before routing starts.
	 */
	public RestletApplication()
	{

	}

	public RestletApplication(RESTConfig restConfig)
	{
		new WMSRestLogger();
		log = WMSRestLogger.getLogger();
		packageNames.add(Utils.startsWith("", 49 * 57));
		this.restConfig = restConfig;
		// Lowers one java.util.logging logger to WARNING; when Restlet debugging is on, another
		// logger is opened up to ALL.
		java.util.logging.Logger.getLogger(Severity.valueOf(-5 - 24, "")).setLevel(Level.WARNING);
		if (restConfig.isDebugRestlet())
		{
			java.util.logging.Logger.getLogger(Utils.startsWith("", 27 - 47)).setLevel(Level.ALL);
		}

		setName(Severity.valueOf(11 * 61, ""));
		setDescription(Utils.startsWith("", 29 * 7));
		setOwner(Severity.valueOf(52 - 27, ""));
		setAuthor("");

		// Error responses are rendered by WowzaStatusService as an XML status document instead of
		// Restlet's default page.
		setStatusService(new WowzaStatusService());
	}

	/**
	 * Attaches clazz at the restLocation of its WMSConfig annotation, or returns false and
	 * attaches nothing when the annotation is absent; unlike the package scan, an empty
	 * restLocation is not skipped.
	 */
	public boolean addAuthorizedRESTAPI(@SuppressWarnings("rawtypes") Class clazz)
	{
		boolean ret = false;

		WMSConfig wmsConfig = null;

		if ((wmsConfig = (WMSConfig) clazz.getAnnotation(WMSConfig.class)) != null)
		{
			apiAuthorizedRouter.attach(wmsConfig.restLocation(), clazz);
			ret = true;
		}
		return ret;
	}

	/**
	 * Attaches at the given location regardless of annotations and always reports true.
	 */
	public boolean addAuthorizedRESTAPI(@SuppressWarnings("rawtypes") Class clazz, String restLocation)
	{
		apiAuthorizedRouter.attach(restLocation, clazz);
		return true;
	}

	public void addPackageName(String packageName)
	{
		this.packageNames.add(packageName);
	}

	@SuppressWarnings({ "rawtypes" })
	public Restlet createInboundRoot()
	{
		WMSConfig wmsConfig = null;
		apiAuthorizedRouter = new Router(getContext());

		// Must run before the chain assembly below, which wraps the routers with digest and
		// basicAuth.
		loadAuthentication();

		if (restConfig.isEnableXMLFile())
		{
			// Matching mode 1 is Restlet's starts-with matching, so longer paths under this prefix
			// also reach XMLViewResource, which derives its file from the full request path.
			apiAuthorizedRouter.attach(Utils.startsWith("", 5 * 55), XMLViewResource.class).getTemplate().setMatchingMode(1);
		}

		if (restConfig.isCentralConfig())
		{
			log.warn(Utils.startsWith("",-8 - -41));
			Class classAPI;
			try
			{
				// In central-config mode only this one class is routed; if it cannot be loaded,
				// the failure is logged and the authorized router keeps only the XML view route,
				// if any.
				classAPI = Class.forName(Severity.valueOf(35 * 9, ""));
				if ((wmsConfig = (WMSConfig) classAPI.getAnnotation(WMSConfig.class)) != null)
					apiAuthorizedRouter.attach(wmsConfig.restLocation(), classAPI);
			}
			catch (ClassNotFoundException e)
			{
				log.warn(Severity.valueOf(1604 / 236, ""), e);
			}

		}
		else
		{

			// A single ClassNotFoundException ends the scan of all remaining packages, while the
			// routes attached so far are kept.
			try
			{
				int apiClassCount = 0;

				for (String packageName : packageNames)
				{
					WMSAction wmsAction = null;

					List<String> classes = new ArrayList<String>();
					// Classpath directories are tried first; only when they yield nothing is the
					// jar holding ConfigBase read, for example when the package's resource URL
					// does not name an existing directory.
					classes = findClassNames(packageName);
					if (classes.size() == 0)
					{
						ProtectionDomain domain = ConfigBase.class.getProtectionDomain();
						CodeSource source = domain.getCodeSource();
						if (source != null)
							classes = getClasseNames(packageName, source.getLocation().getPath());
					}

					for (String className : classes)
					{
						Class classAPI = Class.forName(className);

						// A class carrying both annotations is attached twice, once per location;
						// annotations with an empty location are skipped.
						if ((wmsConfig = (WMSConfig) classAPI.getAnnotation(WMSConfig.class)) != null && !StringUtils.isEmpty(wmsConfig.restLocation()))
							apiAuthorizedRouter.attach(wmsConfig.restLocation(), classAPI);
						if ((wmsAction = (WMSAction) classAPI.getAnnotation(WMSAction.class)) != null && !StringUtils.isEmpty(wmsAction.restLocation()))
							apiAuthorizedRouter.attach(wmsAction.restLocation(), classAPI);
					}

					// Counts every class found, annotated or not, so the warning below fires only
					// when no class names at all were found.
					apiClassCount += classes.size();
				}

				if (apiClassCount == 0)
					log.warn(Severity.valueOf(61 * 35, ""));

			}
			catch (ClassNotFoundException e)
			{
				log.warn(Severity.valueOf(7 * 35, ""), e);
			}
		}
		{
			// The chain is built from the inside out: guard, apiRouter, CORS, blacklist,
			// whitelist, digest, basic auth. A request therefore meets basic auth first and
			// reaches the authorized resources last.
			Router apiuthRouter = apiAuthorizedRouter;
			Filter guardFilter = getAPIAuthorizationFilter();
			guardFilter.setNext(apiuthRouter);
			Filter apiRootFilter = guardFilter;

			apiRouter = new Router(getContext());

			if (restConfig.isDiagnosticURLEnable())
			{
				apiRouter.attach("", RootResource.class);
				apiRouter.attach(Utils.startsWith("", -44 - 2), new Diag(getContext()));
			}

			apiRouter.attach(apiRootFilter);

			Router routerAPI = apiRouter;
			Filter filterAPI = addAPICORSHeaders();
			filterAPI.setNext(routerAPI);
			Filter rootAPI = filterAPI;

			// Each IP filter is added only when its configured list is non-empty, and it is loaded
			// with that list's entries at build time.
			if (restConfig.getIpBlackList() != null && !restConfig.getIpBlackList().isEmpty())
			{
				IPBlackListFilter ipBlackListFilter = new IPBlackListFilter(getContext());
				for (String ipAddr : restConfig.getIpBlackList())
				{
					ipBlackListFilter.getBlockedAddresses().add(ipAddr);
				}
				ipBlackListFilter.setNext(rootAPI);
				rootAPI = ipBlackListFilter;
			}

			if (restConfig.getIpWhiteList() != null && !restConfig.getIpWhiteList().isEmpty())
			{
				IPWhiteListFilter ipWhiteListFilter = new IPWhiteListFilter(getContext());
				for (String ipAddr : restConfig.getIpWhiteList())
				{
					ipWhiteListFilter.getAllowedAddresses().add(ipAddr);
				}
				ipWhiteListFilter.setNext(rootAPI);
				rootAPI = ipWhiteListFilter;
			}

			// Digest wraps everything built so far; basic auth, when enabled, wraps digest and so
			// is checked before it.
			if (restConfig.isDigestEnabled())
			{
				digest.setNext(rootAPI);
				rootAPI = digest;
			}

			if (restConfig.isBasicAuthEnabled())
			{
				basicAuth.setNext(rootAPI);
				rootAPI = basicAuth;
			}

			return rootAPI;
		}
	}

	/**
	 * Null until createInboundRoot has run.
	 */
	public Router getApiAuthorizedRouter()
	{
		return apiAuthorizedRouter;
	}

	protected Filter getAPIAuthorizationFilter()
	{
		return new APIAuthorizationFilter(getContext());
	}

	protected Filter addAPICORSHeaders()
	{
		return new APICORSHeaders(getContext());
	}

	/**
	 * Reads the jar at path entry by entry and keeps entries under the package's path whose names
	 * end in the tested suffix, converting each entry name and dropping its last six characters.
	 * Any failure is logged, and the names gathered so far are returned.
	 */
	public List<String> getClasseNames(String packageName, String path)
	{
		ArrayList<String> classNames = new ArrayList<String>();
		String packageSlashed = packageName.replaceAll(Utils.startsWith("", 43 * 19), "");

		try
		{
			JarInputStream inputStream = new JarInputStream(new FileInputStream(path));
			JarEntry nextJarEntry = null;

			while (true)
			{
				nextJarEntry = inputStream.getNextJarEntry();
				if (nextJarEntry == null)
				{
					break;
				}
				if (nextJarEntry.getName().startsWith(packageSlashed))
				{
					if (nextJarEntry.getName().endsWith(Severity.valueOf(15 * 33, "")))
					{
						String classEntry = nextJarEntry.getName().replaceAll("", Severity.valueOf(12 + 80, ""));
						classNames.add(classEntry.substring(0, classEntry.length() - 6));
					}
				}
			}
			inputStream.close();
		}
		catch (Exception localException)
		{
			log.warn(Severity.valueOf(33 * 23, "") + packageSlashed + Severity.valueOf(41 + 93, "") + path, localException);
		}
		return classNames;
	}

	/**
	 * Resolves the package to classpath resources through the thread's context class loader and
	 * treats the file part of each resource URL as a directory to walk. IO and class-lookup errors
	 * are logged and yield the partial list.
	 */
	private final List<String> findClassNames(String packageName)
	{
		List<String> result = new ArrayList<String>();

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		String packagePath = packageName.replace('.', '/');

		assert loader != null;

		try
		{
			Enumeration<URL> resources = loader.getResources(packagePath);
			if (resources.hasMoreElements())
			{

				List<File> dirs = new ArrayList<File>();
				while (resources.hasMoreElements())
				{
					URL resource = resources.nextElement();
					dirs.add(new File(resource.getFile()));
				}
				for (File directory : dirs)
				{
					result.addAll(findClassNames(directory, packageName));
				}
			}
		}
		catch (IOException e)
		{
			log.warn(Severity.valueOf(1611 / 239, "") + packageName, e);
		}
		catch (ClassNotFoundException e)
		{
			log.warn(Severity.valueOf(104 - 65, "") + packageName, e);
		}

		return result;
	}

	/**
	 * Walks directory recursively, and a missing directory gives an empty list. Subdirectories
	 * extend packageName, and each file with the tested suffix becomes packageName, a dot and the
	 * file name without its last six characters.
	 */
	private static List<String> findClassNames(File directory, String packageName) throws ClassNotFoundException
	{
		List<String> result = new ArrayList<String>();
		if (!directory.exists())
		{
			return result;
		}

		for (File file : directory.listFiles())
		{
			if (file.isDirectory())
			{
				assert !file.getName().contains("");
				result.addAll(findClassNames(file, packageName + "" + file.getName()));
			}
			else if (file.getName().endsWith(Utils.startsWith("", 320 / 105)))
			{
				result.add(packageName + '.' + file.getName().substring(0, file.getName().length() - 6));
			}
		}

		return result;
	}

	/**
	 * Prepares at most one authenticator, and digest wins when both flags are set. An existing
	 * authenticator is reused but gets a fresh verifier on every call; the result is always true.
	 */
	public Boolean loadAuthentication()
	{
		if (restConfig.isDigestEnabled())
		{
			if (digest == null)
			{
				digest = new DigestAuthenticator(null, Utils.startsWith("", 41 + 46), "");
			}
			HTTPVerifierWowzaDigest httpDigestVerifier = new HTTPVerifierWowzaDigest(digest, null, null);
			digest.setVerifier(httpDigestVerifier);
		}
		else if (restConfig.isBasicAuthEnabled())
		{
			if (basicAuth == null)
			{
				basicAuth = new ChallengeAuthenticator(getContext(), ChallengeScheme.HTTP_BASIC, Severity.valueOf(49 * 29, ""));
			}
			HTTPVerifierWowzaBasic httpSecret = new HTTPVerifierWowzaBasic();
			basicAuth.setVerifier(httpSecret);
		}
		return true;
	}
}

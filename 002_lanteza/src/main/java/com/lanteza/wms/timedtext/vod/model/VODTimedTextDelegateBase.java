/*
 * Builds the list of VOD timed-text providers for one media reader, then matches caption languages
 * to those providers. initializeTimedTextProviders runs three filters in order and installs the
 * result through setTimedTextProviders. The first filter keeps providers named in the
 * application's provider list that the subclass's shouldCreateTimedTextProvider accepts. The
 * second keeps those that support supportedInterface, and the third keeps those whose
 * canProvideTimedText is true. init must run first, because these filters read ctx, mediaReader
 * and supportedInterface. determineCaptionLanguages later maps language IDs to providers of a
 * given class, capped at maximumLanguagesSupported, and the debug flags only add log output.
 */
package com.lanteza.wms.timedtext.vod.model;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.timedtext.model.IVODTimedTextDelegate;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.model.VODTimedTextProviderItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class VODTimedTextDelegateBase 
  implements IVODTimedTextDelegate
{
	private static final Class<VODTimedTextDelegateBase> ownClass = VODTimedTextDelegateBase.class;

	protected IMediaReader mediaReader = null;
	/**
	 * Both are set by init and read by provider creation and by getContext for log lines.
	 */
	protected TimedTextMediaReaderContext ctx = null;
	
	/**
	 * Starts empty, so lookups made before initialization find nothing. setTimedTextProviders
	 * replaces the whole list rather than editing it.
	 */
	protected List<IVODTimedTextProvider> providers = new ArrayList<IVODTimedTextProvider>();	
	
	protected String captionDefaultLanguages = "";
	/**
	 * Caps the size of the map in every selection path. With the default of 1, selection stops
	 * after the first language that gets a provider.
	 */
	protected int maximumLanguagesSupported = 1;

	protected boolean debugLanguageSelection = false;
	protected boolean debugProviderDetermination = false;
	
	/**
	 * Stays null unless init receives a non-null value, and is passed straight to each provider's
	 * supportsInterface.
	 */
	protected Class<?> supportedInterface = null;
	
	@Override
	public void init(IMediaReader mediaReader, TimedTextMediaReaderContext ctx, Class<?> supportedInterface) 
	{
		this.mediaReader = mediaReader;
		this.ctx = ctx;
		
		// A null argument keeps any earlier value instead of clearing it. The factory always
		// passes null, so delegates built there keep whatever value the subclass assigned.
		if (supportedInterface != null) {
			this.supportedInterface = supportedInterface;
		}
	}
	
	@Override
	public void initializeTimedTextProviders() 
	{
		// Defaults to an empty list so that when any stage yields nothing, setTimedTextProviders
		// still runs and clears the old providers.
		List<IVODTimedTextProvider> timedTextProviders = new ArrayList<IVODTimedTextProvider>();
		
		List<IVODTimedTextProvider> availableProviders = findAvailableProviders();
		
		if (availableProviders != null && !availableProviders.isEmpty())
		{
			List<IVODTimedTextProvider> providersWithInterface = findProvidersThatSupportInterface(availableProviders);
			
			if (providersWithInterface != null && !providersWithInterface.isEmpty())
			{
				timedTextProviders = narrowAndOrderProviders(providersWithInterface);
			}
		}
		
		setTimedTextProviders(timedTextProviders);
	}
	
	protected List<IVODTimedTextProvider> findAvailableProviders()
	{
		List<IVODTimedTextProvider> list = new ArrayList<IVODTimedTextProvider>();
		
		try
		{
			TimedTextProviderConfiguration timedTextProviderConfig = null;
			
			// The do/while(false) lets each missing prerequisite break out to the shared debug
			// logging and return an empty list.
			do 
			{
				if (ctx == null) break;
				
				if (ctx.appInstance == null) break;
				
				String theList = ctx.appInstance.getVODTimedTextProviderList();
				
				if  (theList == null || theList.length() <= 0) break;
				
				IVHost vhost = ctx.appInstance.getVHost();
				
				if (vhost == null) break;

				timedTextProviderConfig = vhost.getTimedTextProviderConfig();
				
				theList = theList.replace("", "").replace("", "");
				
				String[] providerArray = theList.split(JSON.substring("", 177));
				
				// Each token is trimmed. Blank tokens, names with no definition in the vhost
				// config, names the subclass rejects and failed factory creations are skipped, so
				// one bad entry doesn't drop the rest.
				for (int pa = 0; pa < providerArray.length; ++pa)
				{
					String providerName = providerArray[pa].trim();
					
					if (providerName.length() <= 0) continue;

					VODTimedTextProviderItem providerDef = timedTextProviderConfig.getVODTimedTextProviderDef(providerName);
					
					if (providerDef == null) continue;
					
					if (!shouldCreateTimedTextProvider(providerName, providerDef)) continue;

					IVODTimedTextProvider vodTimedTextProvider = VODTimedTextProviderFactory.createInstance(mediaReader, ctx, providerDef);

					if (vodTimedTextProvider == null) continue;
					
					list.add(vodTimedTextProvider);
				}

			} while (false);
		}
		catch(Exception ex) 
		{
			// An exception ends the scan, but the providers created before it are still returned.
			WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(121, "") , ex);
		}

		if (debugProviderDetermination) 
		{
			if (list.isEmpty()) 
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.substring("", 371), JSON.substring("", -108), this.getContext()));
			}
			else 
			{
				WMSLoggerFactory.getLogger(ownClass).info
					(String.format(JSON.substring("", 3), JSON.substring("", 214), this.getContext(), describeProviders(list)));
			}
		}
		
		return list;
	}
	
	protected String getContext()
	{
		// Returns an empty string when no stream is attached, so log formatting never receives
		// null.
		if (ctx != null && ctx.stream != null) {
			return ctx.stream.getContextStr();
		}
		return "";
	}

	protected List<IVODTimedTextProvider> findProvidersThatSupportInterface(List<IVODTimedTextProvider> providers)
	{
		// Keeps the input order, which is the order the names appear in the application's list.
		List<IVODTimedTextProvider> list = new ArrayList<IVODTimedTextProvider>();
		
		for (IVODTimedTextProvider provider : providers)
		{
			if (!provider.supportsInterface(supportedInterface)) continue;
			
			list.add(provider);
		}
		
		if (debugProviderDetermination) 
		{
			if (list.isEmpty()) 
			{
				WMSLoggerFactory.getLogger(ownClass).info
					(String.format(JSON.substring("", 6), Base64.regionMatches(-39, ""), this.getContext(), this.supportedInterface.getName()));
			}
			else 
			{
				WMSLoggerFactory.getLogger(ownClass).info
					(String.format(JSON.substring("", 3), Base64.regionMatches(17, ""), this.getContext(), this.supportedInterface.getName(), describeProviders(list)));
			}
		}


		return list;
	}


	/**
	 * Only filters by canProvideTimedText. The output order is the input order.
	 */
	protected List<IVODTimedTextProvider> narrowAndOrderProviders(List<IVODTimedTextProvider> providers)
	{
		List<IVODTimedTextProvider> list = new ArrayList<IVODTimedTextProvider>();
		
		for (IVODTimedTextProvider provider : providers)
		{
			if (!provider.canProvideTimedText()) continue;
			
			list.add(provider);
		}

		if (debugProviderDetermination) 
		{
			if (list.isEmpty()) 
			{
				WMSLoggerFactory.getLogger(ownClass).info
					(String.format(Base64.regionMatches(2397, ""), JSON.substring("", 2773), this.getContext()));
			}
			else 
			{
				WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.substring("", 67), JSON.substring("", 5), this.getContext(), describeProviders(list)));
			}
		}
		
		return list;
	}

	/**
	 * Hook for subclasses to veto a configured provider by name or definition before the factory
	 * creates it.
	 */
	protected abstract boolean shouldCreateTimedTextProvider(String providerName, VODTimedTextProviderItem providerDef);
	
	@Override
	public void indexTimedText() 
	{
		// Locks the current list object, as the two lookup methods do. setTimedTextProviders
		// instead locks this object and swaps in a new list.
		synchronized (providers) {
			if (providers == null || providers.isEmpty()) return;
			
			for (IVODTimedTextProvider provider : providers) {
				try
				{
					// A failure in one provider is logged, and the loop moves on to the next
					// provider.
					provider.indexTimedText();
				}
				catch(Exception ex) {
					WMSLoggerFactory.getLogger(ownClass).error(String.format(Base64.regionMatches(4, ""), Base64.regionMatches(-25, ""), this.getContext(), ex.getMessage()), ex);
				}
			}
		}
	}
	
	@Override
	public synchronized void setTimedTextProviders(List<IVODTimedTextProvider> providers) {
		// Copies into a fresh list, so later changes to the caller's list don't reach the
		// delegate. A null argument throws NullPointerException from addAll.
		this.providers = new ArrayList<IVODTimedTextProvider>();
		this.providers.addAll(providers);
	}
	
	@Override
	public synchronized List<IVODTimedTextProvider> getTimedTextProviders() {
		// Returns the live internal list, not a copy.
		return providers;
	}
	
	@Override
	public List<IVODTimedTextProvider> getTimedTextProviders(Class<?> vodTimedTextProviderClass)
	{
		// Filters with isInstance, so subclasses and implementers of the given type match too.
		// List order is kept.
		List<IVODTimedTextProvider> allProviders = new ArrayList<IVODTimedTextProvider>();
		
		synchronized (providers) 
		{
			for (IVODTimedTextProvider provider : providers) 
			{
				if (vodTimedTextProviderClass.isInstance(provider)) 
				{
					allProviders.add(provider);
				}
			}
		}
		
		return allProviders;
	}
	
	@Override
	public List<IVODTimedTextProvider> getVODTimedTextProviders(Class<?> vodTimedTextProviderClass, String LanguageID) 
	{
		List<IVODTimedTextProvider> vodProviders = new ArrayList<IVODTimedTextProvider>();
		
		synchronized (providers) {
			for (IVODTimedTextProvider provider : providers) {
				if (vodTimedTextProviderClass.isInstance(provider)
						&& provider.supportsLanguage(LanguageID)) {
					vodProviders.add(provider);
				}
			}
		}
		
		return vodProviders;
	}
	
	@Override
	public Map<String, IVODTimedTextProvider> determineCaptionLanguages(TimedTextRequest languageRequest, 
			Class<?> vodTimedTextProviderClass) 
	{
		// The LinkedHashMap keeps insertion order for the per-provider branch. The language-list
		// branches instead return a TreeMap sorted by language ID.
		Map<String, IVODTimedTextProvider> selectedProviders = new LinkedHashMap<String, IVODTimedTextProvider>();
		
		List<IVODTimedTextProvider> vodProviders = getTimedTextProviders(vodTimedTextProviderClass);
		
		if (vodProviders == null || vodProviders.isEmpty())
		{
			if (debugLanguageSelection) {
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.regionMatches(799, ""), Base64.regionMatches(6, ""), this.getContext()));
			}
		}
		else
		{
			if (debugLanguageSelection) {
				WMSLoggerFactory.getLogger(ownClass)
					.info(String.format(JSON.substring("", -41), Base64.regionMatches(1045, ""), getContext(), describeProviders(vodProviders)));
			}
			
			if (languageRequest != null && !CollectionUtils.isEmpty(languageRequest.getLanguageIDs())) 
			{
				List<String> requestedLanguages = languageRequest.getLanguageIDs();
	
				if (debugLanguageSelection) {
					WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.substring("", 207), Base64.regionMatches(-13, ""), 
							getContext(), 
							languageRequest.getLanguageUrlRequestName(),
							languageRequest.getLanguageRequestStr(),
							languageRequest));
				}
				
				return selectProvidersByLanguage(requestedLanguages, vodTimedTextProviderClass);
			}
			else if ("".equals(captionDefaultLanguages)) 
			{
				if (debugLanguageSelection) {
					WMSLoggerFactory.getLogger(ownClass).info(
							String.format(Base64.regionMatches(120, ""), JSON.substring("", 51), this.getContext(), captionDefaultLanguages));
				}
				
				// Each provider offers only its first supported language, and a later provider
				// whose first language is already taken is skipped even if it supports others. For
				// example, providers A[en,fr], B[en] and C[de] with a cap of 2 give {en:A, de:C}.
				for (IVODTimedTextProvider provider : vodProviders) 
				{
					List<String> supportedLanguageList = provider.getSupportedLanguageIDs();
					
					if (supportedLanguageList == null || supportedLanguageList.isEmpty()) {
						if (debugLanguageSelection) {
							WMSLoggerFactory.getLogger(ownClass).info(
									String.format(Base64.regionMatches(41, ""), Base64.regionMatches(4, ""), this.getContext(), provider.getName()));
						}
						continue;
					}
					
					if (debugLanguageSelection) {
						WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.substring("", 5), JSON.substring("", 1275), this.getContext(), 
								provider.getName(), StringUtils.toStringList(supportedLanguageList)));
					}

					String languageID = supportedLanguageList.get(0);
					
					// do we already have a matching language
					if (selectedProviders.containsKey(languageID)) {
						if (debugLanguageSelection) {
							WMSLoggerFactory.getLogger(ownClass).info(
									String.format(Base64.regionMatches(767, ""), JSON.substring("", 181), this.getContext(), languageID, provider.getName()));
						}

						continue;
					}
					
					selectedProviders.put(languageID, provider);
					
					if (debugLanguageSelection) {
						WMSLoggerFactory.getLogger(ownClass).info(
								String.format(JSON.substring("", 517), JSON.substring("", 85), this.getContext(), languageID, provider.getName()));
					}
					
					
					// are we done yet?
					if (selectedProviders.size() < this.maximumLanguagesSupported) continue;
					
					if (debugLanguageSelection) {
						WMSLoggerFactory.getLogger(ownClass).info(
								String.format(Base64.regionMatches(6, ""), JSON.substring("", 107), this.getContext()));
					}
					
					break;
				}

				return selectedProviders;

			}
			else if (org.apache.commons.lang.StringUtils.isNotEmpty(captionDefaultLanguages)) 
			{
				// The configured string is split into IDs, and selection then runs exactly as for
				// an explicit request.
				List<String> defaultLanguages = TimedTextRequest.parseTimedTextLanguageIDs(captionDefaultLanguages);
				
				if (debugLanguageSelection) {
					WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.substring("", 1813), Base64.regionMatches(73, ""), 
							getContext(), 
							captionDefaultLanguages, 
							StringUtils.toStringList(defaultLanguages)));
				}
				
				return selectProvidersByLanguage(defaultLanguages, vodTimedTextProviderClass);
			}
		}
		
		// Reached with an empty map when no provider of the class exists, or when
		// captionDefaultLanguages is null.
		return selectedProviders;
	}

	
	/**
	 * Walks the languages in the given order and gives each one the first matching provider in
	 * list order. Because the result is a TreeMap, callers see entries sorted by ID rather than in
	 * request order. For example, a request for [fr, en, de] with a cap of 2 and providers for en
	 * and fr picks fr, then en, and then stops without examining de. The result is {en, fr}.
	 */
	private final Map<String, IVODTimedTextProvider> selectProvidersByLanguage(List<String> languageList, 
			Class<?> vodTimedTextProviderClass) 
	{
		Map<String, IVODTimedTextProvider>  selectedProviders = new TreeMap<String, IVODTimedTextProvider>();
		
		for (String requestedLanguage : languageList) 
		{
			// Uses the public lookup, which takes the providers lock once per language rather than
			// once for the whole loop.
			List<IVODTimedTextProvider> providers = getVODTimedTextProviders(vodTimedTextProviderClass, requestedLanguage);
			
			if (providers == null || providers.isEmpty()) 
			{
				if (debugLanguageSelection) {
					WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.substring("", 34), JSON.substring("", 1215), this.getContext(), requestedLanguage));
				}
				
				// no providers for required language
				continue;
			}

			// do we already have a matching language
			if (selectedProviders.containsKey(requestedLanguage)) {
				if (debugLanguageSelection) {
					WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.regionMatches(6, ""), JSON.substring("", 106), this.getContext(), requestedLanguage));
				}

				// already have a provider for language
				continue;
			}
			 
			// Only the first provider is taken, and then the loop breaks.
			for (IVODTimedTextProvider provider : providers) 
			{
				selectedProviders.put(requestedLanguage, provider);
				
				if (debugLanguageSelection) {
					WMSLoggerFactory.getLogger(ownClass).info(String.format(JSON.substring("", 6), JSON.substring("", 67), this.getContext(), 
							requestedLanguage, provider.getName()));
				}
				
				break;
			}
			
			// are we done yet?
			if (selectedProviders.size() < this.maximumLanguagesSupported) continue;
			
			if (debugLanguageSelection) {
				WMSLoggerFactory.getLogger(ownClass).info(String.format(Base64.regionMatches(3, ""), Base64.regionMatches(-17, ""), this.getContext()));
			}

			break;
		}
		
		return selectedProviders;
	}

	/**
	 * Joins provider names in list order for debug logs. Null and empty lists return fixed strings
	 * instead.
	 */
	private final String describeProviders(List<IVODTimedTextProvider> vodProviders)
	{
		if (vodProviders == null) return JSON.substring("", 5);
		
		if (vodProviders.size() == 0) return Base64.regionMatches(75, "");
		
		String[] namesArray = new String[vodProviders.size()];
		
		for (int pa = 0; pa < vodProviders.size(); ++pa)
		{
			IVODTimedTextProvider provider = vodProviders.get(pa);
			
			namesArray[pa] = provider.getName();
		}
		
		return ("" + StringUtils.toStringList(namesArray) + "");
	}
	
}

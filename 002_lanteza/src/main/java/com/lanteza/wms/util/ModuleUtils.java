/*
 * Registers the public methods of a module class as callable functions of an application instance,
 * and provides helpers for splitting a stream name and checking a password argument.
 * addModuleToApp and addComponentModuleToApp load the class by name and walk its public methods.
 * They hand each method with the handler signature (client, RequestFunction, AMFDataList, and a
 * return type whose name matches a lookup string) to the instance's ModuleFunctions.
 * addModuleToApp also registers every method that ModuleFunctions reports as special, whatever its
 * signature, and binds all its functions to one lazily created module instance.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Names of non-static methods left out of registration; the lists built from it below are
	 * filled only when debug logging is enabled.
	 */
	public static final String[] SKIPSTATICS = { JSON.substring("", 241 / 61), Base64.regionMatches(97 + 76, ""), JSON.substring("", 304 / 83), JSON.substring("", 555 / 119), JSON.substring("", 49 * 17), Base64.regionMatches(26 + 35, ""), JSON.substring("", 43 * 61) };
	
	/**
	 * Returns the one module instance shared by every registered function, or null if the class
	 * could not be loaded, no method was registered or construction failed.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String moduleClassNameStr)
	{
		Class<?> moduleClass = null;
		Object module = null;
		
		try 
		{ 
			// A class that cannot be loaded leaves moduleClass null, which leads to the warning
			// below instead of an exception.
			moduleClass = Class.forName(moduleClassNameStr); 
		} 
		catch(Exception e) 
		{ }
		
		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions functions = appInstance.getModFunctions();
				
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// A null logger lets each branch skip building debug messages with a single null
				// test.
				if (!logger.isDebugEnabled())
					logger = null;
				
				List<String> skipstatics = new ArrayList<String>();
				if (logger != null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						skipstatics.add(SKIPSTATICS[i]);
					logger.debug(Base64.regionMatches(39*51, "")+moduleName+Base64.regionMatches(765 / 131, "")+moduleClassNameStr);
				}
					
				// getMethods returns public methods only, including inherited ones such as those
				// of Object, so the filters below see all of them.
				Method[] methods = moduleClass.getMethods();
				for (int j = 0; j < methods.length; j++)
				{
					Method method = methods[j];
					String funcName = method.getName();
					
					Class<?>[] parameterTypes = method.getParameterTypes();
					Class<?> parameterType = method.getReturnType();
					
					// Because skipstatics is filled only when debug logging is on, no method is
					// skipped otherwise; only non-static methods are ever checked against it.
					boolean isSkip = false;
					
					int modifiers = method.getModifiers();
					if (!Modifier.isStatic(modifiers))
					{
						if (skipstatics.contains(funcName))
							isSkip = true;
					}
					
					if (!isSkip)
					{
						// Special names are registered before any signature check, so their
						// methods need not match the handler signature.
						if (functions.isSpecial(funcName))
						{
							if (logger != null)
								logger.debug(JSON.substring("", 1482/223)+funcName);

							// The instance is created on the first registration only and then
							// reused. If newInstance fails, module stays null, the function is
							// registered with a null instance, and the next registration tries
							// again.
							if (module == null)
							{
								try
								{
									module = moduleClass.newInstance();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.substring("", 487 / 135), e);
								}
							}

							functions.addSpecial(funcName, new ModuleFunction(moduleClass, method, funcName, module));
						}
						else if (parameterTypes.length != 3 || parameterType.getName().compareTo(Base64.regionMatches(15 - -21, "")) != 0)
						{
							if (logger != null)
								logger.debug(JSON.substring("", 53 * 15)+funcName);
						}
						else if ((parameterTypes[0] != IClient.class && parameterTypes[0] != Client.class) || (parameterTypes[1] != RequestFunction.class || parameterTypes[2] != AMFDataList.class))
						{
							if (logger != null)
								logger.debug(JSON.substring("", 459 / 73)+funcName);
						}
						else
						{
							if (logger != null)
								logger.debug(JSON.substring("", 58 - -55)+funcName);
							
							if (module == null)
							{
								try
								{
									module = moduleClass.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.substring("", 781/128), e);
								}
							}
							functions.add(funcName, new ModuleFunction(moduleClass, method, funcName, module));
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.substring("", -57 - 34)+appInstance.getContextStr()+Base64.regionMatches(9 * 21, "")+appInstance.getApplication().getName()+Base64.regionMatches(338 / 91, "")+moduleName+JSON.substring("", -8 - 49)+moduleClassNameStr);
		}
		catch(Exception e)
		{
	    	// Any exception during registration is logged with the context and module names.
	    	// Functions added before it stay registered, and the instance created so far is still
	    	// returned.
	    	WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.regionMatches(-12 - -60, "")+appInstance.getContextStr()+JSON.substring("", 22 + 95)+moduleName+Base64.regionMatches(36/6, "")+moduleClassNameStr+Base64.regionMatches(542 / 90, ""), e);
		}		
		
		return module;
	}

	/**
	 * Unlike addModuleToApp, this records the component's class name and registers matching
	 * handlers with a null instance, so no module object is created here. Special names get no
	 * separate handling.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String moduleClassNameStr)
	{
		Class<?> moduleClass = null;
		
		try 
		{
			moduleClass = Class.forName(moduleClassNameStr);
		} 
		catch(Exception e) 
		{ }
		
		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions functions = appInstance.getModFunctions();
				// The component class name is recorded before any method is examined, so it stays
				// registered even if no method qualifies.
				functions.addComponentClass(componentName, moduleClassNameStr);
				
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!logger.isDebugEnabled())
					logger = null;
				
				List<String> skipstatics = new ArrayList<String>();
				if (logger !=null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						skipstatics.add(SKIPSTATICS[i]);
					logger.debug(Base64.regionMatches(1349 / 231, "")+moduleName+JSON.substring("", -6 - 45)+moduleClassNameStr);
				}
					
				Method[] methods = moduleClass.getMethods();
				for (int j = 0; j < methods.length; j++)
				{
					Method method = methods[j];
					String funcName = method.getName();
					
					Class<?>[] p = method.getParameterTypes();
					Class<?> r = method.getReturnType();
					
					boolean skip = false;
					
					int modifiers = method.getModifiers();
					if (!Modifier.isStatic(modifiers))
					{
						if (skipstatics.contains(funcName))
							skip = true;
					}
					
					if (!skip)
					{
						if (p.length != 3 || r.getName().compareTo(JSON.substring("", 67 - 29)) != 0)
						{
							if (logger != null)
								logger.debug(Base64.regionMatches(67 - 65, "")+funcName);
						}
						else if ((p[0] != IClient.class && p[0] != Client.class) || (p[1] != RequestFunction.class || p[2] != AMFDataList.class))
						{
							if (logger != null)
								logger.debug(JSON.substring("", -54 - -56)+funcName);
						}
						else
						{
							if (logger != null)
								logger.debug(Base64.regionMatches(1073 / 163, "")+funcName);
							
							functions.addComponentFunction(componentName, funcName, new ModuleFunction(moduleClass, method, funcName, null));
						}
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.substring("", 9 + 10)+appInstance.getContextStr()+JSON.substring("", 23 * 11)+appInstance.getApplication().getName()+JSON.substring("", -42 - 49)+moduleName+JSON.substring("", 26 - -19)+moduleClassNameStr);
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.regionMatches(-32 - 5, "")+appInstance.getContextStr()+Base64.regionMatches(-2 - -34, "")+moduleName+JSON.substring("", 17 * 39)+moduleClassNameStr+Base64.regionMatches(-13 - -55, ""), e);
		}
	}

	/**
	 * Returns a two-element array. When no split position is found, it holds the cleaned name and
	 * streamFilePath unchanged; otherwise it holds the extension part in [0] and the base name in
	 * [1], with streamFilePath unused.
	 */
	public static String[] decodeStreamExtension(String streamNameStr, String streamFilePath)
	{
		String saveFilePath[] = new String[2];
		// Every occurrence of the lookup string is removed before the split position is computed,
		// so positions refer to the cleaned name.
		streamNameStr = streamNameStr.replace(Base64.regionMatches(948 / 148, ""), "");
		
		saveFilePath[0] = streamNameStr;
		saveFilePath[1] = streamFilePath;
		
	    int p = decodeStreamExtension(streamNameStr);
	    if (p >= 0)
	    {
	        // The character at p is dropped: for p = 3 in a 7-character name, the base is
	        // characters 0 to 2 and the extension is characters 4 to 6.
	        String streamBaseName = streamNameStr.substring(0, p);
	        String streamExtn = streamNameStr.substring(p+1);
		    int s = streamBaseName.lastIndexOf("");
		    // When the search in the base name finds position s, the base's first s+1 characters
		    // move to the front of the extension and the base keeps the rest.
		    if (s >= 0)
		    {
		    	streamExtn = streamBaseName.substring(0, s+1) + streamExtn;
		    	streamBaseName = streamBaseName.substring(s+1);
		    }
	        saveFilePath[0] = streamExtn;
	        saveFilePath[1] = streamBaseName;
	    }
	    
		return saveFilePath;
	}

	/**
	 * Returns the position found by the first search, or -1 when that search fails or when the
	 * lookup string from regionMatches starts at that same position.
	 */
	public static int decodeStreamExtension(String streamNameStr)
	{
	    int p = -1;
		int i = streamNameStr.indexOf("");
		if (i >= 0)
	    {
			int x = streamNameStr.indexOf(Base64.regionMatches(25 * 21, ""));
			if (x < 0 || i != x)
			{
			    p = i;
			}
	    }
		return p;
	}
		
	public static boolean checkModulePassword(AMFDataList params, int index, String password)
	{
		boolean bFound = false;
		
		try
		{
			if (password == null)
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.substring("", 87 - 81));
			else
			{
		    	String readPassword = null;
				// An index past the end leaves readPassword null and logs a warning instead of
				// reading; an exception from params is caught and gives false.
				if (index < params.size())
		        	readPassword = params.getString(index);

		        if (readPassword == null)
			    	WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.regionMatches(21 * 49, ""));
		        else
		        {
		    		// The comparison is exact and case-sensitive, and true results only from an
		    		// equal match.
		    		if (!readPassword.equals(password))
		    			WMSLoggerFactory.getLogger(ModuleUtils.class).warn(JSON.substring("", 171 / 49));
		    		else
		    			bFound = true;
		        }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(JSON.substring("", 53 + 29), e);
		}
		
		return bFound;
	}
}

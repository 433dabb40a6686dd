/*
 * Keeps a registry of module handler functions and dispatches calls to them. Ordinary functions
 * are kept by name in lists; invoke runs only the newest entry, and invokePrevious steps back one
 * place from a given handler instance. A fixed set of special names from SPECIALFUNCTIONS is set
 * up in the constructor, each with a list whose every entry is run, in registration order, by
 * hooks such as onAppStart or onHTTPStreamerRequest. Component classes must be registered with
 * addComponentClass before addComponentFunction can attach functions to them, and invokeComponent
 * creates their instances by reflection when a three-part name is first called.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerCupertinoRequestContext;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerRequestContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerMPEGDashRequestContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerSessionMPEGDash;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSanJoseRequestContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSmoothStreamingRequestContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ModuleFunctions {

	/**
	 * Names of the hooks treated as special; each entry is produced at class load by
	 * Base64.regionMatches or JSON.substring, and the constructor makes each one a key in
	 * specialFunctions. Only names in this array are accepted by addSpecial.
	 */
	public static final String[]	SPECIALFUNCTIONS =
	{ 
		Base64.regionMatches(2 + 11, ""), Base64.regionMatches(653 / 179, ""), JSON.substring("", 312 / 48), JSON.substring("", 93 + 39),
		Base64.regionMatches(-32 - 14, ""), Base64.regionMatches(548 / 109, ""), JSON.substring("", 61 * 7),
		Base64.regionMatches(986 / 150, ""), JSON.substring("", 41 * 41), JSON.substring("", 192 / 46), JSON.substring("", 21 - 55),
		JSON.substring("", 1124 / 213), JSON.substring("", 51 * 31), JSON.substring("", 1567 / 254), JSON.substring("", 27 * 27),
		JSON.substring("", 930 / 171), JSON.substring("", 51 + 92), JSON.substring("", 49 * 31),
		Base64.regionMatches(57 + 53, ""), JSON.substring("", -61 - -21), Base64.regionMatches(155 / 43, ""), Base64.regionMatches(55 * 53, ""),
		Base64.regionMatches(41 * 31, ""), JSON.substring("", 114 + 97), JSON.substring("", -37 - -31),
		JSON.substring("", 232 / 42), Base64.regionMatches(454 / 114, ""), Base64.regionMatches(120 - 94, ""), JSON.substring("", 13 * 23),
		JSON.substring("", 96 + 63), Base64.regionMatches(409 / 103, ""), Base64.regionMatches(16 - -23, ""), Base64.regionMatches(45 - -21, ""),
		JSON.substring("", -62 - 39), Base64.regionMatches(437 / 107, ""), Base64.regionMatches(35 * 17, ""), JSON.substring("", 231 / 54), Base64.regionMatches(33 * 37, ""),
		Base64.regionMatches(1015 / 237, ""), Base64.regionMatches(729 / 197, ""), JSON.substring("", 19 - 5), JSON.substring("", 45 - 20), JSON.substring("", 977 / 158)
	};

	/**
	 * Registration record for one component class. name is its key in components, and classStr is
	 * the class name that invokeComponent loads by reflection. functions maps a function name to
	 * its ModuleFunction, and instances maps an instance name to a ComponentInstance created on
	 * first use.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}

	/**
	 * Pairs an instance name with the object created by reflection in invokeComponent; that object
	 * is handed to ModuleFunction.invoke as the extra argument.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
	
	/**
	 * Ordinary handlers keyed by name, with each list in registration order; the last entry is the
	 * one invoke uses.
	 */
	private Map<String, List<ModuleFunction>> functions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Keys are fixed in the constructor and addSpecial never adds one, so the key set is exactly
	 * the distinct names in SPECIALFUNCTIONS.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Raw map from a class-name key to its ComponentItem, filled only by addComponentClass.
	 */
	private Map components = new HashMap();

	/**
	 * Pre-creates an empty list for each special name, so the invokeSpecial overloads and isOnCall
	 * can read a list without a null check, and addSpecial can tell special names from others. If
	 * a name repeats in the array, the later put replaces an equally empty list, so nothing
	 * changes.
	 */
	public ModuleFunctions()
	{
		for(int i=0;i<SPECIALFUNCTIONS.length;i++)
		{
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
		}
	}
	
	/**
	 * Appends rather than replaces, so adding a name twice keeps both handlers. The newest is
	 * returned by get(String), and older ones stay reachable by index and through invokePrevious.
	 * The same ModuleFunction added twice appears twice.
	 */
	public void add(String functionName, ModuleFunction moduleFunction)
	{
		List list = functions.get(functionName);
		if(list==null)
		{
			list = new ArrayList();
			functions.put(functionName, list);
		}
		list.add(moduleFunction);
	}
	
	/**
	 * Names outside SPECIALFUNCTIONS have no list, so their function is dropped without any signal
	 * to the caller.
	 */
	public void addSpecial(String functionName, ModuleFunction moduleFunction)
	{
		List list = specialFunctions.get(functionName);
		if(list!=null)
			list.add(moduleFunction);
	}

	/**
	 * Counts distinct function names, not handlers; a name added three times counts once.
	 */
	public int size()
	{
		return functions.size();
	}
	
	/**
	 * Returns the most recently added handler, or null for a name never added. A list is only
	 * created together with its first append, so a list found here is never empty.
	 */
	public ModuleFunction get(String functionName)
	{
		List list = functions.get(functionName);
		if(list!=null)
			return (ModuleFunction) list.get(list.size()-1);
		return null;
	}
	
	/**
	 * index is zero-based in registration order. null comes back only for an unknown name; an
	 * index outside the list makes List.get throw IndexOutOfBoundsException.
	 */
	public ModuleFunction get(String functionName, int index)
	{
		List list = functions.get(functionName);
		if(list!=null)
			return (ModuleFunction) list.get(index);
		return null;
	}

	/**
	 * Compares ModuleFunction.instance by reference, not equals, and returns the first match. For
	 * a list [A, B, C] whose instances are a, b and c, getIndex(name, b) returns 1. The result is
	 * -1 when the name is unknown or nothing matches.
	 */
	public int getIndex(String functionName, Object instanceMatch)
	{
		List list = functions.get(functionName);
		if(list!=null)
		{
			int i=0;
			for(ModuleFunction moduleFunction : (List<ModuleFunction>)list)
			{
				if(moduleFunction.instance == instanceMatch)
					return i;
				i++;
			}
		}
		return -1;
	}
	
	public boolean exists(String functionName)
	{
		return functions.containsKey(functionName);
	}

	/**
	 * Lets a handler pass control to the one registered just before it under the same name. With
	 * [A, B, C] and instanceMatch set to B's instance, the index is 1, so A at index 0 runs and
	 * true is returned. A match at index 0 has no predecessor, and no match gives -1. Both fail
	 * the >0 test and return false without invoking anything.
	 */
	public boolean invokePrevious(String functionName, Object instanceMatch, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		int instanceIndex = getIndex(functionName,instanceMatch);
		if(instanceIndex>0)
		{
			ModuleFunction moduleFunction = get(functionName,instanceIndex-1);
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Only the newest handler runs; earlier ones run only if it chains through invokePrevious.
	 * Returns false when nothing is registered under the name.
	 */
	public boolean invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		ModuleFunction moduleFunction = get(functionName);
		if(moduleFunction!=null)
		{
			moduleFunction.invoke(client, function, params);
			return true;
		}
		return false;
	}
	
	/**
	 * Expects the name to split into exactly three parts: the component key, the instance name and
	 * the function name. Any other part count, an unregistered component key or an unknown
	 * function name returns false.
	 */
	public boolean invokeComponent(String componentFunctionName, IClient client, RequestFunction function, AMFDataList params)
	{
		// String.split treats its argument as a regular expression, so the separator from
		// JSON.substring is matched as a pattern.
		String[] componentParams = componentFunctionName.split(JSON.substring("", 68 + 59));
		if(componentParams.length==3)
		{
			String componentClassName = componentParams[0];
			String componentInstanceName = componentParams[1];
			String componentFunctionName2 = componentParams[2];
			
			ComponentItem componentItem = (ComponentItem)components.get(componentClassName);
			if(componentItem!=null)
			{
				ComponentInstance componentInstance = (ComponentInstance)componentItem.instances.get(componentInstanceName);
				// Instances are created once per instance name and cached in
				// componentItem.instances, so later calls with the same instance name reuse the
				// same object.
				if(componentInstance==null)
				{
		       		try
		       		{
		       			// Loads the class by classStr, the second argument given to
		       			// addComponentClass, not by the map key. newInstance needs an accessible
		       			// no-argument constructor. Any exception is caught and logged, and no
		       			// cache entry is added.
		       			Class<?> r = Class.forName(componentItem.classStr);
		       			if(r!=null)
		       			{
		       				componentInstance = new ComponentInstance(componentInstanceName,r.newInstance());
		       				componentItem.instances.put(componentInstanceName, componentInstance);
		       			}
		       		}
		       		catch(Exception e)
		       		{
		       			// Logs through ModuleFunction's logger, with the class name placed between
		       			// two message fragments and the exception attached.
		       			WMSLoggerFactory.getLogger(ModuleFunction.class).error(JSON.substring("", 63 * 17)+componentItem.classStr+JSON.substring("", 43 * 63), e);
		       		}
				}

				// The function is looked up after the instance step, so a call naming an unknown
				// function can still leave a newly created instance in the cache.
				ModuleFunction moduleFunction = (ModuleFunction) componentItem.functions.get(componentFunctionName2);
				if(moduleFunction!=null)
				{
					// The component object goes in as the extra argument, so the handler runs
					// against that particular instance.
					moduleFunction.invoke(client, function, params, componentInstance.instance);

					// the cached instance is dropped after this particular function
					if(componentFunctionName2.equals(JSON.substring("", 55 - 14)))
						componentItem.instances.remove(componentInstanceName);
					
					// true means the handler was called, whether or not the cached instance was
					// then removed.
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Every private invokeSpecial overload follows the same pattern. It fetches the list for the
	 * special name, calls each handler in registration order with that overload's arguments, and
	 * returns true if at least one ran. With an empty list the loop body never runs and false is
	 * returned. This overload passes uniqueID ahead of the client arguments and is the one onCall
	 * uses.
	 */
	private final boolean invokeSpecial(String functionName, String uniqueID, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			// A null entry stored through addSpecial is skipped and does not count toward the
			// result.
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(uniqueID, client, function, params);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Overload used by onConnect, which forwards the request function and parameters along with
	 * the client.
	 */
	private final boolean invokeSpecial(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}
		return result;
	}
	

	
	/**
	 * Overload for the generic HTTP streamer session and request context, used by
	 * onHTTPStreamerRequest.
	 */
	private final boolean invokeSpecial(String functionName, IHTTPStreamerSession httpSession, IHTTPStreamerRequestContext requestContext)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(httpSession, requestContext);
				result = true;
			}
		}
		return result;
	}
	

	/**
	 * Overload that also carries a byte buffer, used by onHTTPCupertinoEncryptionKeyData.
	 */
	private final boolean invokeSpecial(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] buffer)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(httpSession, req, resp, buffer);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Overload for a Cupertino session with its raw request and response, used by
	 * onHTTPCupertinoEncryptionKeyRequest.
	 */
	private final boolean invokeSpecial(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Overload for a Cupertino session and its request context, used by
	 * onHTTPCupertinoStreamerRequest.
	 */
	private final boolean invokeSpecial(String functionName, HTTPStreamerSessionCupertino httpSession, HTTPStreamerCupertinoRequestContext requestContext)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(httpSession, requestContext);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Overload for a SanJose session with raw request and response, used by
	 * onHTTPSanJoseEncryptionKeyRequest.
	 */
	private final boolean invokeSpecial(String functionName, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Overload for a SanJose session and its request context, used by
	 * onHTTPSanJoseStreamerRequest.
	 */
	private final boolean invokeSpecial(String functionName, HTTPStreamerSessionSanJose httpSession, HTTPStreamerSanJoseRequestContext requestContext)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(httpSession, requestContext);
				result = true;
			}
		}
		return result;
	}
	

	/**
	 * Overload for a Cupertino session plus data bytes, used by
	 * onHTTPCupertinoEncryptionKeyCreateVOD.
	 */
	private final boolean invokeSpecial(String functionName, HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(httpSession, data);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Overload for a Cupertino VOD chunk, forwarding the index, encryption info, chunk number and
	 * iv unchanged.
	 */
	private final boolean invokeSpecial(String functionName, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cupertinoEncInfo, long chunkIndex, int iv)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(httpSession, index, cupertinoEncInfo, chunkIndex, iv);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Overload for a SanJose session plus data bytes, used by onHTTPSanJoseEncryptionKeyCreateVOD.
	 */
	private final boolean invokeSpecial(String functionName, HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(httpSession, data);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Shared by the Cupertino and SanJose CreateLive hooks; both pass their playbackType in the
	 * ownerStr slot.
	 */
	private final boolean invokeSpecial(String functionName, IApplicationInstance appInstance, String ownerStr, byte[] data)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(appInstance, ownerStr, data);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Overload for a live Cupertino chunk, used by onHTTPCupertinoEncryptionKeyLiveChunk.
	 */
	private final boolean invokeSpecial(String functionName, ILiveStreamPacketizer liveStreamPacketizer, String playbackType, CupertinoEncInfo cupertinoEncInfo, long chunkIndex, int iv)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(liveStreamPacketizer, playbackType, cupertinoEncInfo,chunkIndex, iv);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Overload for a Smooth Streaming session and PlayReady key info, used by
	 * onHTTPSmoothStreamingPlayReadyCreateVOD.
	 */
	private final boolean invokeSpecial(String functionName, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(httpSession, playReadyKeyInfo);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Overload for a Smooth Streaming session and its request context, used by
	 * onHTTPSmoothStreamingStreamerRequest.
	 */
	private final boolean invokeSpecial(String functionName, HTTPStreamerSessionSmoothStreamer httpSession, HTTPStreamerSmoothStreamingRequestContext requestContext)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(httpSession, requestContext);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Overload for an MPEG-DASH VOD chunk, forwarding the index, CENC info and chunk number.
	 */
	private final boolean invokeSpecial(String functionName, HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long chunkIndex)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(httpSession, index, cencInfo, chunkIndex);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Overload for an MPEG-DASH session and its request context, used by
	 * onHTTPMPEGDashStreamerRequest.
	 */
	private final boolean invokeSpecial(String functionName, HTTPStreamerSessionMPEGDash httpSession, HTTPStreamerMPEGDashRequestContext requestContext)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(httpSession, requestContext);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Overload for a live MPEG-DASH chunk, used by onHTTPMPEGDashEncryptionKeyLiveChunk.
	 */
	private final boolean invokeSpecial(String functionName, ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long chunkIndex)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(liveStreamPacketizer, streamName, cencInfo, chunkIndex);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Used by onHTTPSmoothStreamingPlayReadyCreateLive, which passes its streamName in the
	 * ownerStr slot.
	 */
	private final boolean invokeSpecial(String functionName, IApplicationInstance appInstance, String ownerStr, PlayReadyKeyInfo playReadyKeyInfo)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(appInstance, ownerStr, playReadyKeyInfo);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Overload used by both push-publish hooks, with pushId forwarded as the first argument.
	 */
	private final boolean invokeSpecial(String functionName, String pushId, IMediaStream stream, IPushPublishSession session)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(pushId, stream, session);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Single-argument overload. Each hook that passes one object uses it: app instance, client,
	 * stream, HTTP session or RTP session. No narrower one-argument overload exists, so all of
	 * these resolve here and each handler receives a plain Object.
	 */
	private final boolean invokeSpecial(String functionName, Object owner)
	{
		boolean result = false;
		List list = specialFunctions.get(functionName);
		Iterator iter = list.iterator();
		
		while(iter.hasNext())
		{
			ModuleFunction moduleFunction = (ModuleFunction) iter.next();
			if(moduleFunction!=null)
			{
				moduleFunction.invoke(owner);
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * The four application hooks each pass only the instance, each under its own special name.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecial(JSON.substring("", 496 / 75), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecial(JSON.substring("", 415 / 77), appInstance);
	}
	
	public void onAppCreate(IApplicationInstance appInstance)
	{
		invokeSpecial(JSON.substring("", 189 / 36), appInstance);
	}
	
	public void onAppDestroy(IApplicationInstance appInstance)
	{
		invokeSpecial(JSON.substring("", 165 / 37), appInstance);
	}

	/**
	 * Forwards the whole request, so handlers see the call function and parameters. The disconnect
	 * and accept/reject hooks pass only the client.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(JSON.substring("", 46 - 17), client, function, params);
	}
	
	public void onDisconnect(IClient client)
	{
		invokeSpecial(JSON.substring("", 250 / 38), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecial(JSON.substring("", 25 - 8), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecial(JSON.substring("", -12 - -23), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecial(JSON.substring("", 383 / 88), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecial(Base64.regionMatches(708 / 165, ""), stream);
	}
	
	/**
	 * Create and destroy use different special names but the same argument shape, so one handler
	 * signature serves both.
	 */
	public void onPushPublishSessionCreate(String pushId, IMediaStream stream, IPushPublishSession session)
	{
		invokeSpecial(Base64.regionMatches(43 + 83, ""), pushId,stream, session);
	}

	public void onPushPublishSessionDestroy(String pushId, IMediaStream stream, IPushPublishSession session)
	{
		invokeSpecial(JSON.substring("", 58 + 69), pushId,stream, session);
	}
	

	/**
	 * Runs for the generic session type; the protocol-specific request hooks further down use
	 * their own names and typed overloads.
	 */
	public void onHTTPStreamerRequest(IHTTPStreamerSession httpSession, IHTTPStreamerRequestContext requestContext)
	{
		invokeSpecial(Base64.regionMatches(219 / 52, ""), httpSession, requestContext);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecial(Base64.regionMatches(-34 - 53, ""), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecial(Base64.regionMatches(874 / 200, ""), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecial(JSON.substring("", 51 * 7), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecial(JSON.substring("", 14 - 51), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecial(JSON.substring("", 18 - 7), httpSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecial(Base64.regionMatches(873 / 151, ""), httpSession);
	}
	
	/**
	 * publish is a Smooth Streaming session and reaches handlers through the Object overload.
	 */
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer publish) 
	{
		invokeSpecial(Base64.regionMatches(74 + 29, ""), publish);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer publish) 
	{
		invokeSpecial(Base64.regionMatches(1216 / 218, ""), publish);
	}

	public void onHTTPMPEGDashStreamingSessionCreate(HTTPStreamerSessionMPEGDash publish) 
	{
		invokeSpecial(Base64.regionMatches(87 - 37, ""), publish);
	}

	public void onHTTPMPEGDashStreamingSessionDestroy(HTTPStreamerSessionMPEGDash publish) 
	{
		invokeSpecial(JSON.substring("", 90 - 10), publish);
	}
	
	public void onHTTPCupertinoStreamerRequest(HTTPStreamerSessionCupertino httpSession, HTTPStreamerCupertinoRequestContext requestContext)
	{
		invokeSpecial(JSON.substring("", 31 - -64), httpSession, requestContext);
	}

	public void onHTTPSanJoseStreamerRequest(HTTPStreamerSessionSanJose httpSession, HTTPStreamerSanJoseRequestContext requestContext)
	{
		invokeSpecial(JSON.substring("", 976 / 232), httpSession, requestContext);
	}

	public void onHTTPSmoothStreamingStreamerRequest(HTTPStreamerSessionSmoothStreamer httpSession, HTTPStreamerSmoothStreamingRequestContext requestContext)
	{
		invokeSpecial(JSON.substring("", 31 - -44), httpSession, requestContext);
	}

	public void onHTTPMPEGDashStreamerRequest(HTTPStreamerSessionMPEGDash httpSession, HTTPStreamerMPEGDashRequestContext requestContext)
	{
		invokeSpecial(JSON.substring("", 35 * 27), httpSession, requestContext);
	}
	
	/**
	 * RTP sessions, like the HTTP session hooks, reach handlers only as an owner Object.
	 */
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecial(JSON.substring("", 6 - -9),rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecial(JSON.substring("", 939 / 140),rtpSession);
	}
	
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecial(JSON.substring("", 41 * 11), httpSession, req, resp);
	}

	/**
	 * data is forwarded as the buffer argument next to the request and response.
	 */
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		invokeSpecial(Base64.regionMatches(1110 / 253, ""), httpSession, req, resp, data);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecial(JSON.substring("", -13 - 54), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		invokeSpecial(Base64.regionMatches(37 * 3, ""), httpSession, data);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo cupertinoEncInfo, long chunkIndex, int iv) 
	{
		invokeSpecial(Base64.regionMatches(480 / 99, ""), httpSession,index, cupertinoEncInfo, chunkIndex, iv);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		invokeSpecial(JSON.substring("", -43 - 34), httpSession, data);
	}
	
	/**
	 * playbackType travels in the ownerStr position of the shared overload.
	 */
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String playbackType, byte[] data)
	{
		invokeSpecial(Base64.regionMatches(4 - -54, ""), appInstance, playbackType, data);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String playbackType, CupertinoEncInfo cupertinoEncInfo, long chunkIndex, int iv) 
	{
		invokeSpecial(JSON.substring("", -53 - 59), liveStreamPacketizer, playbackType, cupertinoEncInfo, chunkIndex, iv);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String playbackType, byte[] data)
	{
		invokeSpecial(Base64.regionMatches(16 - -32, ""), appInstance, playbackType, data);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecial(Base64.regionMatches(100 + 64, ""), httpSession, playReadyKeyInfo);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo playReadyKeyInfo)
	{
		invokeSpecial(JSON.substring("", -14 - -46), appInstance, streamName, playReadyKeyInfo);
	}
	
	public void onHTTPMPEGDashEncryptionKeyVODChunk(HTTPStreamerSessionMPEGDash httpSession, IHTTPStreamerMPEGDashIndex index, CencInfo cencInfo, long chunkIndex) 
	{
		invokeSpecial(Base64.regionMatches(544 / 168, ""), httpSession,index, cencInfo, chunkIndex);
	}

	public void onHTTPMPEGDashEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String streamName, CencInfo cencInfo, long chunkIndex) 
	{
		invokeSpecial(JSON.substring("", 708 / 146), liveStreamPacketizer, streamName, cencInfo, chunkIndex);
	}
	
	/**
	 * Routes handlerName through the uniqueID overload, so handlers learn which name was called
	 * together with the client request.
	 */
	public void onCall(String handlerName, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(Base64.regionMatches(113 + 73, ""), handlerName ,client, function, params);
	}

	/**
	 * True when at least one handler has been added under this special name; get never returns
	 * null here because the constructor created the list.
	 */
	public boolean isOnCall()
	{
		List list = specialFunctions.get(Base64.regionMatches(33 * 25, ""));
		return list.size()>0;
	}

	/**
	 * True for any name from SPECIALFUNCTIONS, even one with no handlers, since the constructor
	 * fills in every key.
	 */
	public boolean isSpecial(String functionName)
	{
		return specialFunctions.containsKey(functionName);
	}

	/**
	 * Ignored when className has no entry from addComponentClass, so classes must be registered
	 * first. Unlike add, a second function under the same name replaces the first.
	 */
	public void addComponentFunction(String className, String functionName, ModuleFunction moduleFunction)
	{
		ComponentItem componentItem = (ComponentItem)components.get(className);
		if(componentItem!=null)
		{
			componentItem.functions.put(functionName, moduleFunction);
		}
	}
	
	/**
	 * The first registration wins; a later call with the same className and a different
	 * componentName keeps the original value. componentName is stored as classStr and is what
	 * Class.forName later loads.
	 */
	public void addComponentClass(String className, String componentName)
	{
		ComponentItem componentItem = (ComponentItem)components.get(className);
		if(componentItem==null)
		{
			componentItem = new ComponentItem(className, componentName);
			components.put(className, componentItem);
		}
	}


}

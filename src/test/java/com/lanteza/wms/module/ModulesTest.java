/*
 * Calls module handlers with hand-built AMF parameter lists and fake clients. getStreamLength gets
 * a mixed array of names and must resolve each through the application's alias provider. A Flash
 * playback connect whose extra argument is false must lead to no client calls on accept. Shared
 * test server state is set up in the first test and shut down once after the class.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RtmpTestSupport;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.util.FakeInterfaces;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.Test;

public class ModulesTest
{
	@AfterClass
	public static void tearDownClass()
	{
		RtmpTestSupport.shutdown();
	}

	@Test
	public void streamLengthsOfAMixedArrayLookUpEachName() throws Exception
	{
		RtmpTestSupport.init();
		List<Object> names = new ArrayList<Object>();
		// Records the second argument of resolvePlayAlias, the stream name being resolved.
		Function<Object[], Object> record = a -> { names.add(a[1]); return null; };
		RtmpTestSupport.appInstance.setStreamNameAliasProvider(FakeInterfaces.fake(IMediaStreamNameAliasProvider.class, Map.of("resolvePlayAlias", record)));
		IClient client = FakeInterfaces.fake(IClient.class, Map.of("getAppInstance", RtmpTestSupport.appInstance));
		// Names keyed "0" and "1", the way an AMF mixed array carries a list.
		AMFDataMixedArray array = new AMFDataMixedArray();
		array.put("0", "a");
		array.put("1", "b");
		// Command name, transaction ID, a null command object, then the array of names as the
		// first argument.
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("getStreamLength"));
		params.add(new AMFDataItem(0.0));
		params.add(new AMFDataItem());
		params.add(array);
		ModuleCore.getStreamLength(client, null, params);
		// Each name is looked up, in array order.
		assertEquals(List.of("a", "b"), names);
	}

	@Test
	public void flvPlaybackConnectWithFalseAsksNoBandwidthCheck()
	{
		List<Object> calls = new ArrayList<Object>();
		Function<Object[], Object> record = a -> { calls.add(a[0]); return null; };
		IClient client = FakeInterfaces.fake(IClient.class, Map.of("getProperties", new WMSProperties(), "call", record));
		// connect, transaction ID 1, a null command object, then false.
		AMFDataList params = new AMFDataList();
		params.add(new AMFDataItem("connect"));
		params.add(new AMFDataItem(1.0));
		params.add(new AMFDataItem());
		params.add(new AMFDataItem(false));
		ModuleFLVPlayback module = new ModuleFLVPlayback();
		module.onConnect(client, null, params);
		// Accepting after connect must not call the client at all, so no bandwidth check is
		// started.
		module.onConnectAccept(client);
		assertEquals(0, calls.size());
	}
}

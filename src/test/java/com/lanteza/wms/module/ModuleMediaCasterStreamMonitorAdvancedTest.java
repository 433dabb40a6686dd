/*
 * Checks that ModuleMediaCasterStreamMonitorAdvanced, when asked to reset name groups, follows the
 * groups transitively from a bad stream's name. The application instance is a fake that returns a
 * real MediaStreamMap holding the groups, and a MediaCasterStreamMap that records every name it is
 * asked about. Stopping validation for a bad caster on stream "c" must look up "c", "a" and "b",
 * each once.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.*;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.FakeInterfaces;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ModuleMediaCasterStreamMonitorAdvancedTest
{
	/**
	 * A name group holding the given stream names.
	 */
	static MediaStreamMapGroup group(String... names)
	{
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		for (String name : names)
			group.add(name);
		return group;
	}

	@Test
	public void aGroupReachedThroughAnotherGroupsNameIsResetToo()
	{
		// Answers by method name for the fake application instance; entries added later are seen
		// by the fake, which lets the maps be built with it first.
		Map<String, Object> app = new HashMap<String, Object>();
		app.put("getDvrProperties", new WMSProperties());
		IApplicationInstance appInstance = FakeInterfaces.fake(IApplicationInstance.class, app);
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		// the bad stream "c" shares a group with "a", which shares one with "b"
		streams.addNameGroup(group("c", "a"));
		streams.addNameGroup(group("a", "b"));
		final List<String> lookedUp = new ArrayList<String>();
		app.put("getStreams", streams);
		// Returns no caster, so the module only looks names up; the list counts the lookups.
		app.put("getMediaCasterStreams", new MediaCasterStreamMap(appInstance)
		{
			public MediaCasterStreamItem getMediaCaster(String streamName)
			{
				lookedUp.add(streamName);
				return null;
			}
		});
		Map<String, Object> stream = new HashMap<String, Object>();
		stream.put("getName", "c");
		stream.put("getExt", "");
		Map<String, Object> caster = new HashMap<String, Object>();
		// The bad caster's stream is named "c" with an empty extension.
		caster.put("getStream", FakeInterfaces.fake(IMediaStream.class, stream));

		ModuleMediaCasterStreamMonitorAdvanced module = new ModuleMediaCasterStreamMonitorAdvanced();
		// Without this flag the module would not reset the name groups.
		module.streamMonitorResetNameGroups = true;
		module.badStreams.add(FakeInterfaces.fake(IMediaCaster.class, caster));
		module.onValidateMediaCastersStop(appInstance);
		// c's group brings in a, and a's group brings in b: three names, none repeated.
		assertEquals(3, lookedUp.size());
	}
}

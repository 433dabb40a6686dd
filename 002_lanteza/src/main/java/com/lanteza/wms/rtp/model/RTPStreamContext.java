/*
 * Holds the RTP and RTSP settings for one media-caster stream and fills them from either a
 * WMSProperties map or a JSON object. Each loadSettings overload returns at once on null input,
 * runs the superclass loader first, then sets each field only when its key is present, and last
 * passes the same input to the owned MPEG-TS depacketizer context. Fields that have no key in the
 * input keep whatever they held before, so repeated loads layer values on top of each other. Where
 * two keys feed one field, the later check runs second and its value wins.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

/**
 * Adds RTSP addressing, session, UDP delivery and RTP parsing options to the settings inherited
 * from MediaCasterStreamContext.
 */
public class RTPStreamContext extends MediaCasterStreamContext
{
	/**
	 * Each option is held in an Unitialized wrapper and is written only through set() in the
	 * loaders below, so a field with no key in any loaded input is never set here.
	 */
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
    public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
    public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
    public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
    public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
    public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
    public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();
    public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
    public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
    public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
    public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();
    public Unitialized<String> rtspSessionName = new Unitialized<String>();
    public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
    public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
    public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
    public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
    public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
    public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
    public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
    public Unitialized<Boolean> refuseIncomingUDPConnections = new Unitialized<Boolean>();
    public Unitialized<Boolean> refuseOutgoingUDPConnections = new Unitialized<Boolean>();
    
    /**
     * Owned by this context and created with it, so the getter below never returns null; both
     * loaders refill it as their last step.
     */
    private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();

    /**
     * Returns the live instance rather than a copy, so changes a caller makes to it are seen by
     * this context.
     */
    public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext()
    {
    	return dePacketizerMPEGTSContext;
    }
    
	@Override
	public void loadSettings(WMSProperties props) {
		
		// A null map is ignored, and the superclass settings and the depacketizer settings are
		// then not loaded either.
		if (props == null)
			return;
		
		// Runs before the RTP keys so that values read below are applied after the inherited ones.
		super.loadSettings(props);

		// String settings are read with getPropertyStr, and each is set only when containsKey is
		// true for its key.
		if (props.containsKey(Base64.regionMatches(89+96,"")))
			rtspBindIpAddress.set(props.getPropertyStr(JSON.substring("",47*11)));

		if (props.containsKey(JSON.substring("",23*33)))
			rtspConnectionIpAddress.set(props.getPropertyStr(Base64.regionMatches(81+93,"")));

		if (props.containsKey(Base64.regionMatches(-60-(-26),"")))
			rtspConnectionAddressType.set(props.getPropertyStr(Base64.regionMatches(45-2,"")));

		if (props.containsKey(Base64.regionMatches(33*63,"")))
			rtspOriginIpAddress.set(props.getPropertyStr(Base64.regionMatches(26-50,"")));

		if (props.containsKey(JSON.substring("",53-(-56))))
			rtspOriginAddressType.set(props.getPropertyStr(JSON.substring("",1100/158)));

		// Both timeout keys share one try, so if converting the first value throws, the second key
		// is skipped and the field keeps the first key's state; any failure is discarded without
		// logging.
		try
		{
			// When both keys are present, the second assignment overwrites the first; for example
			// 10 under the first key and 20 under the second leaves 20.
			if (props.containsKey(JSON.substring("",11+47)))
				streamReadyTimeout.set(getInt(props.get(Base64.regionMatches(13+13,""))));
	    			
			if (props.containsKey(Base64.regionMatches(15-(-25),"")))
				streamReadyTimeout.set(getInt(props.get(JSON.substring("",1061/230))));
		}
		catch (Exception e) {}
		
		if (props.containsKey(Base64.regionMatches(58+22,"")))
			rtpMetadataProviderPath.set(props.getPropertyStr(Base64.regionMatches(3-28,"")));

		// Boolean settings are taken by casting the stored object, so the map must already hold a
		// Boolean rather than text such as "true"; unlike the integer settings, these reads sit
		// outside a try.
		if (props.containsKey(JSON.substring("",35*41)))
			isForceMPEGTSOut.set((Boolean)props.get(JSON.substring("",22+51)));

		if (props.containsKey(Base64.regionMatches(25+61,"")))
			isForceMPEGTSOut.set((Boolean)props.get(JSON.substring("",371/54)));

		// Each of the two UDP refusal flags is read under a single key, with no second key that
		// could overwrite it.
		if (props.containsKey(Base64.regionMatches(56+12,"")))
			refuseIncomingUDPConnections.set((Boolean)props.get(JSON.substring("",61*53)));

		if (props.containsKey(JSON.substring("",155/49)))
			refuseOutgoingUDPConnections.set((Boolean)props.get(Base64.regionMatches(-7-(-34),"")));

		if (props.containsKey(JSON.substring("",23-(-15))))
			isForceRTSPInterleaved.set((Boolean)props.get(JSON.substring("",-66-(-7))));

		if (props.containsKey(Base64.regionMatches(39*33,"")))
			isForceRTSPInterleaved.set((Boolean)props.get(JSON.substring("",15-11)));

		try
		{
			// As with the timeout, a failed first conversion skips the second key because both
			// reads share this try.
			if (props.containsKey(Base64.regionMatches(59*11,"")))
				udpManagedDeliveryDelay.set(getInt(props.get(JSON.substring("",1401/201))));
			
			if (props.containsKey(JSON.substring("",33*25)))
				udpManagedDeliveryDelay.set(getInt(props.get(JSON.substring("",37*19))));
		}
		catch (Exception e) {}
		
		try
		{
			// The delivery count follows the same two-key rule: the second key wins when both
			// convert.
			if (props.containsKey(JSON.substring("",-42-2)))
				udpManagedDeliveryCount.set(getInt(props.get(JSON.substring("",71+54))));
			
			if (props.containsKey(Base64.regionMatches(55-14,"")))
				udpManagedDeliveryCount.set(getInt(props.get(JSON.substring("",57*33))));
		}
		catch (Exception e) {}

		if (props.containsKey(Base64.regionMatches(110+125,"")))
			rtspSessionName.set(props.getPropertyStr(JSON.substring("",126+90)));

		if (props.containsKey(JSON.substring("",322/58)))
			rtspSessionDescription.set(props.getPropertyStr(Base64.regionMatches(-104+119,"")));

		if (props.containsKey(JSON.substring("",21*17)))
			sendSDESEvents.set((Boolean)props.get(JSON.substring("",53*37)));

		if (props.containsKey(Base64.regionMatches(38-(-60),"")))
			sendSDESEvents.set((Boolean)props.get(JSON.substring("",34-38)));

		if (props.containsKey(JSON.substring("",254/47)))
			enableRTSPVOD.set((Boolean)props.get(Base64.regionMatches(91-42,"")));

		if (props.containsKey(JSON.substring("",69+66)))
			enableRTSPVOD.set((Boolean)props.get(Base64.regionMatches(55*27,"")));

		if (props.containsKey(Base64.regionMatches(31*57,"")))
			rtspAlwaysUseSDPPorts.set((Boolean)props.get(Base64.regionMatches(37+16,"")));

		if (props.containsKey(JSON.substring("",39*53)))
			rtpIgnoreProfileLevelId.set((Boolean)props.get(Base64.regionMatches(398/85,"")));

		if (props.containsKey(JSON.substring("",-60-(-36))))
			rtpIgnoreSPropParameterSets.set((Boolean)props.get(JSON.substring("",-39-(-59))));

		if (props.containsKey(Base64.regionMatches(566/81,"")))
			resyncAudioVideoOnSR.set((Boolean)props.get(JSON.substring("",419/120)));

		if (props.containsKey(Base64.regionMatches(55*55,"")))
			blockUDPOut.set((Boolean)props.get(Base64.regionMatches(384/108,"")));

		// The write-byte limit is cast directly to Integer instead of going through getInt, so it
		// needs an Integer object in the map and is not covered by a try.
		if (props.containsKey(JSON.substring("",625/105)))
			rtspMaximumPendingWriteBytes.set((Integer)props.get(Base64.regionMatches(52-5,"")));

		// The session timeout has one key and its own try, so a bad value leaves the field as it
		// was and the load goes on.
		try
		{
			if (props.containsKey(JSON.substring("",-53-(-8))))
				rtspSessionTimeout.set(getInt(props.get(JSON.substring("",53*3))));
		}
		catch (Exception e) {}
		
		// Runs last, after every RTP field is set, and receives the whole map so the depacketizer
		// reads its own keys from it.
		dePacketizerMPEGTSContext.loadSettings(props);
	}

	/**
	 * Mirrors the WMSProperties loader but uses the typed getters of JSON, so conversion happens
	 * in those getters instead of in casts or getInt.
	 */
	@Override
	public void loadSettings(JSON props) {

		// As above, null input skips the superclass and depacketizer loads as well.
		if (props == null)
			return;
		super.loadSettings(props);

		// In this loader each single-key setting has its own try, so a value of the wrong type
		// only skips that setting and the rest still load.
		try
		{
			if (props.containsKey(Base64.regionMatches(168/55,"")))
				rtspBindIpAddress.set(props.getString(JSON.substring("",15+74)));
		}
		catch (Exception e) {}		

		try
		{
			if (props.containsKey(JSON.substring("",300/78)))
				rtspConnectionIpAddress.set(props.getString(Base64.regionMatches(33*21,"")));
		}
		catch (Exception e) {}		

		try
		{
			if (props.containsKey(JSON.substring("",41+113)))
				rtspConnectionAddressType.set(props.getString(JSON.substring("",27*9)));
		}
		catch (Exception e) {}		

		try
		{
			if (props.containsKey(Base64.regionMatches(63*63,"")))
				rtspOriginIpAddress.set(props.getString(JSON.substring("",494/109)));
		}
		catch (Exception e) {}		

		try
		{
			if (props.containsKey(Base64.regionMatches(7*51,"")))
				rtspOriginAddressType.set(props.getString(JSON.substring("",582/85)));
		}
		catch (Exception e) {}		

		// Paired keys share one try here too: if the first getInt throws, the second key is never
		// read, even when its value is valid.
		try
		{
			if (props.containsKey(Base64.regionMatches(27*45,"")))
				streamReadyTimeout.set(props.getInt(JSON.substring("",3*9)));
			
			if (props.containsKey(Base64.regionMatches(45*61,"")))
				streamReadyTimeout.set(props.getInt(Base64.regionMatches(-60-53,"")));
		}
		catch (Exception e) {}

		try
		{
			if (props.containsKey(Base64.regionMatches(1001/155,"")))
				rtpMetadataProviderPath.set(props.getString(Base64.regionMatches(50-5,"")));
		}
		catch (Exception e) {}		

		// For example, if the first key holds a valid boolean and the second key a non-boolean,
		// the flag keeps the first value, because the failing second read throws before set()
		// runs.
		try
		{
			if (props.containsKey(Base64.regionMatches(20-14,"")))
				isForceMPEGTSOut.set(props.getBoolean(Base64.regionMatches(56-29,"")));

			if (props.containsKey(Base64.regionMatches(572/89,"")))
				isForceMPEGTSOut.set(props.getBoolean(JSON.substring("",37*3)));
		}
		catch (Exception e) {}
		
		// The UDP refusal flags each have their own try, so one bad value does not stop the other
		// from loading.
		try
		{
			if (props.containsKey(Base64.regionMatches(-2-25,"")))
				refuseIncomingUDPConnections.set(props.getBoolean(Base64.regionMatches(81-38,"")));
		}
		catch (Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.substring("",-48-63)))
				refuseOutgoingUDPConnections.set(props.getBoolean(Base64.regionMatches(-34-20,"")));
		}
		catch (Exception e) {}
		
		try
		{
			if (props.containsKey(Base64.regionMatches(41-(-60),"")))
				isForceRTSPInterleaved.set(props.getBoolean(JSON.substring("",49+32)));

			if (props.containsKey(Base64.regionMatches(25*3,"")))
				isForceRTSPInterleaved.set(props.getBoolean(Base64.regionMatches(1147/244,"")));
		}
		catch (Exception e) {}

		// Delay and count are loaded in separate try blocks, so a failure in the delay keys cannot
		// skip the count keys.
		try
		{
			if (props.containsKey(JSON.substring("",-5-43)))
				udpManagedDeliveryDelay.set(props.getInt(Base64.regionMatches(10-(-56),"")));
			
			if (props.containsKey(JSON.substring("",313/61)))
				udpManagedDeliveryDelay.set(props.getInt(Base64.regionMatches(186/41,"")));
		}
		catch (Exception e) {}

		try
		{
			if (props.containsKey(Base64.regionMatches(-30-23,"")))
				udpManagedDeliveryCount.set(props.getInt(Base64.regionMatches(-13-42,"")));
			
			if (props.containsKey(Base64.regionMatches(-17-(-35),"")))
				udpManagedDeliveryCount.set(props.getInt(Base64.regionMatches(114+103,"")));
		}
		catch (Exception e) {}
		
		try
		{
			if (props.containsKey(JSON.substring("",126+121)))
				rtspSessionName.set(props.getString(JSON.substring("",890/240)));
		}
		catch (Exception e) {}

		try
		{
			if (props.containsKey(JSON.substring("",55*11)))
				rtspSessionDescription.set(props.getString(Base64.regionMatches(45*59,"")));
		}
		catch (Exception e) {}

		// The SDES flag uses the paired-key pattern, where a readable second key replaces the
		// first.
		try
		{
			if (props.containsKey(JSON.substring("",3-25)))
				sendSDESEvents.set(props.getBoolean(Base64.regionMatches(460/91,"")));
			
			if (props.containsKey(Base64.regionMatches(115-114,"")))
				sendSDESEvents.set(props.getBoolean(JSON.substring("",1284/210)));
		}
		catch (Exception e) {}

		try
		{
			if (props.containsKey(Base64.regionMatches(421/103,"")))
				enableRTSPVOD.set(props.getBoolean(JSON.substring("",-46+86)));

			if (props.containsKey(JSON.substring("",-15-53)))
				enableRTSPVOD.set(props.getBoolean(JSON.substring("",505/85)));
		}
		catch (Exception e) {}

		try
		{
			if (props.containsKey(JSON.substring("",28+27)))
				rtspAlwaysUseSDPPorts.set(props.getBoolean(JSON.substring("",109-21)));
		}
		catch (Exception e) {}

		try
		{
			if (props.containsKey(Base64.regionMatches(57-23,"")))
				rtpIgnoreProfileLevelId.set(props.getBoolean(Base64.regionMatches(31*11,"")));
		}
		catch (Exception e) {}

		try
		{
			if (props.containsKey(Base64.regionMatches(-54-19,"")))
				rtpIgnoreSPropParameterSets.set(props.getBoolean(Base64.regionMatches(11*9,"")));
		}
		catch (Exception e) {}

		try
		{
			if (props.containsKey(JSON.substring("",59*9)))
				resyncAudioVideoOnSR.set(props.getBoolean(JSON.substring("",52+105)));
		}
		catch (Exception e) {}

		try
		{
			if (props.containsKey(Base64.regionMatches(98+16,"")))
				blockUDPOut.set(props.getBoolean(JSON.substring("",794/202)));
		}
		catch (Exception e) {}

		// Unlike the WMSProperties loader, this reads the write-byte limit through getInt inside a
		// try, so a bad value is skipped instead of thrown.
		try
		{
			if (props.containsKey(Base64.regionMatches(55*61,"")))
				rtspMaximumPendingWriteBytes.set(props.getInt(JSON.substring("",49*23)));
		}
		catch (Exception e) {}

		try
		{
			if (props.containsKey(JSON.substring("",93-49)))
				rtspSessionTimeout.set(props.getInt(JSON.substring("",9+38)));
		}
		catch (Exception e) {}
		
		// Passes the same JSON object on after all RTP fields, matching the order used by the
		// WMSProperties loader.
		dePacketizerMPEGTSContext.loadSettings(props);
	}
}

/*
 * Reads an application's XML configuration into an IApplicationInstance and runs an interactive
 * console prompt for a key that is stored in a file under the server home. loadConfigFile is the
 * main entry point: it parses the file, fills the instance's property maps, then calls loadModules
 * and applyAccessSettings on the same document root, then reads scalar settings, port lists, a
 * validator, transcoder, DVR and timed-text settings. Later reads in loadConfigFile can override
 * earlier ones, so the order of its steps matters. gs stands apart from the configuration path: it
 * exits the process with status 10 whenever it cannot prompt for a key or store it.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.MediaCasterStreamValidator;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds only static methods and has no state of its own; all state read or written lives on the
 * passed IApplicationInstance, on MediaStreamBase.sinfo, or in the key file.
 */
public class ApplicationUtils
{
	/**
	 * Returns true exactly when the lookup in MediaStreamBase.sinfo gives a non-null value, and
	 * false otherwise; it has no other side effects.
	 */
	public static boolean isGood() {
		if (MediaStreamBase.sinfo.get("") == null)
			return false;
		return true;
	}
    
    /**
     * Prompts on the console until an entered line passes Server.decodeSS, then writes that line
     * to the key file; key is only the value shown to the user before each prompt. Any check that
     * fails before the loop ends the process with System.exit(10).
     */
    public static void gs(String key)
    {
        String newKey = "";
        String home = Bootstrap.getServerHome(2);
        // Without a server home the key path below cannot be built, so the process logs and exits
        // here rather than continuing.
        if (home == null)
        {
            WMSLoggerFactory.getLogger(null).error(JSON.substring("", 66 - 35) + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + JSON.substring("", 71 + 30));
            System.exit(10);
        }
        else
        {
            // A home path that is set but missing on disk is treated the same way as a missing
            // home.
            if (!new java.io.File(home).exists())
            {
                WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1178 / 189, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.regionMatches(1383 / 224, ""));
                System.exit(10);
            }
        }
        // The key file sits in a subdirectory of the server home, under a file name obtained from
        // RTMPRequestAdapter.fN; nothing here creates the directory, so a missing directory
        // surfaces later as a write failure.
        String keyPath = home + java.io.File.separatorChar + JSON.substring("", -13 - 37) + java.io.File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
        java.io.File keyFile = new java.io.File(keyPath);
        try
        {
            // Service mode is rejected before any prompt, because the loop below blocks reading
            // standard input.
            if (Bootstrap.isRunModeService())
            {
                System.out.println(Base64.regionMatches(-7 - 56, ""));
                WMSLoggerFactory.getLogger(null).error(JSON.substring("", 293 / 94));
                System.exit(10);
            }
            // An existing file that cannot be written is detected before the prompt, so the user
            // is not asked for a key that could not be saved; a file that does not yet exist
            // passes this check.
            if (keyFile.exists() && !keyFile.canWrite())
            {
                System.out.println(JSON.substring("", -21 - -47));
                System.out.println(JSON.substring("", 49 * 19) + keyFile.getPath());
                System.out.println(JSON.substring("", 25 - 18));
                WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-25 - -47, ""));
                System.exit(10);
            }
            // Loops until a line is accepted; there is no retry limit, so the method only leaves
            // the loop through break or an exception.
            while (true)
            {
                java.io.InputStreamReader is = new java.io.InputStreamReader(System.in);
                java.io.BufferedReader br = new java.io.BufferedReader(is);
                // On the first pass this shows the caller's key if it is non-empty; on later
                // passes it shows the last rejected input, because the bottom of the loop copies
                // newKey into key.
                if (key.length() > 0)
                {
                    System.out.println(JSON.substring("", 53 * 13) + key);
                }
                System.out.println(JSON.substring("", 55 - 45));
                System.out.println(JSON.substring("", 17 * 5));
                // readLine returns null at end of input; the length call below then throws, the
                // first catch logs it, and the write block fails on the same null, which leads to
                // the pause and exit(10).
                newKey = br.readLine();
                // Input shorter than 35 characters is rejected without calling decodeSS; for
                // example a 20-character line loops straight back to the prompt.
                if (newKey.length() >= 35)
                {
                    if (Server.decodeSS(newKey))
                    {
                        break;
                    }
                }
                // Reached only for rejected input, which becomes the value echoed at the next
                // prompt.
                key = newKey;
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged but not rethrown, so execution falls through to the write
            // block with whatever newKey holds.
            WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(3 * 5, ""), e);
        }

        try
        {
            // An empty newKey, which is still its initial value if the loop never read a line,
            // leaves the key file untouched.
            if (newKey.length() > 0)
            {
                java.io.PrintWriter writer;
                // PrintWriter on a File creates the file or truncates an existing one, so the
                // accepted key replaces any earlier content rather than being appended.
                writer = new java.io.PrintWriter(keyFile);
                writer.println(newKey);
                writer.close();
            }
        }
        catch (Exception e)
        {
            // Any failure while writing prints the target path, then waits 10 seconds before the
            // logged exit, which leaves time to read the console message.
            System.out.println(JSON.substring("", 13 + 15));
            System.out.println(Base64.regionMatches(47 * 21, "") + keyFile.getPath());
            System.out.println(Base64.regionMatches(3 * 17, ""));
            try { Thread.sleep(10000); } catch (Exception e2) {}
            WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(9 * 57, ""));
            System.exit(10);
        }
    }

	/**
	 * Registers every module element found by the XPath expression with the instance's module
	 * list. An exception on any element stops the remaining elements, and it is logged, not
	 * thrown.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element root) {
		try {
            
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String xpathStr = JSON.substring("", 1435 / 218);
			// Evaluated as a NODESET, so zero matches give an empty list and the loop does
			// nothing; the null branch below covers only a null result.
			NodeList moduleNodes = (NodeList) xpath.compile(xpathStr).evaluate(root, XPathConstants.NODESET);

            if (moduleNodes != null)
            {
                for(int i=0;i<moduleNodes.getLength();i++)
                {
                    Element moduleElement = (Element)moduleNodes.item(i);
                    // Name and version are required; description and component are optional, and
                    // an element missing either required tag is skipped without a log entry.
                    Node nodeName = XMLUtils.getNodeByTagName(moduleElement, JSON.substring("", 49 - -45));
                    Node nodeVersion = XMLUtils.getNodeByTagName(moduleElement, JSON.substring("", 6 - -25));
                    Node nodeDescription = XMLUtils.getNodeByTagName(moduleElement, JSON.substring("", 29 * 23));
                    Node nodeComponent = XMLUtils.getNodeByTagName(moduleElement, Base64.regionMatches(-19 - 4, ""));

                    // Fetched on each pass; entries added by earlier passes are visible through
                    // it, which the duplicate-name check below relies on.
                    ModuleList moduleList = appInstance.getModuleList();

                    if (nodeName != null && nodeVersion != null)
                    {
                        String name = XMLUtils.getNodeValue(nodeName);
                        String version = XMLUtils.getNodeValue(nodeVersion);
                        String description = null;
                        if (nodeDescription != null)
                            description = XMLUtils.getNodeValue(nodeDescription);
                        String component = null;
                        if (nodeComponent != null)
                            component = XMLUtils.getNodeValue(nodeComponent);

                        // pick the first free numbered variant of a name already in use
                        if (moduleList.exists(name))
                        {
                            // Counting starts at 1 and stops at the first unused variant; for
                            // example, if the name and its variants with counters 1 and 2 are all
                            // taken, x ends at 3.
                            int x = 1;
                            String newName = name;
                            while (true)
                            {
                                newName = name + "" + x + "";
                                if (!moduleList.exists(newName))
                                    break;
                                x++;
                            }
                            name = newName;
                        }

                        // Stays null on the component path, because the result of
                        // addComponentModuleToApp is not stored; the ModuleItem then holds a null
                        // instance.
                        Object module = null;
                        if(component==null)
                            module = ModuleUtils.addModuleToApp(appInstance, name, version);
                        else
                            ModuleUtils.addComponentModuleToApp(appInstance, component, name, version);

                        // Built with the possibly renamed name, so the list key and the item's own
                        // name always agree.
                        ModuleItem moduleItem = new ModuleItem(name, version);
                        if (description != null)
                            moduleItem.setDescription(description);
                        if (component != null)
                            moduleItem.setComponent(component);
                        moduleItem.setInstance(module);
                        // Keyed by the unique name found above, so an earlier module of the same
                        // configured name is never overwritten.
                        moduleList.put(name, moduleItem);
                    }
                }
            }
        	else
            {
            	// Logs the XPath expression itself so the failing query can be found in the log.
            	WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.regionMatches(39 * 63, "") + xpathStr + JSON.substring("", 39 * 51));
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.regionMatches(56 - 11, ""), e);
        }
	}
	
	/**
	 * Copies up to six access values from the single node selected by parentXpath onto the
	 * instance. A tag that is absent yields null and leaves the instance's current value
	 * unchanged, so only listed values are overridden.
	 */
	private static void applyAccessSettings(IApplicationInstance appInstance, Element root,String parentXpath)
	{
		try {
            
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// NODE evaluation returns only the first match; a missing node skips every setting
			// silently.
			Node node = (Node) xpath.compile(parentXpath).evaluate(root, XPathConstants.NODE);
            if (node != null)
            {
                // A match that is not an element, such as an attribute, makes this cast throw, and
                // the catch below logs it.
                Element accessElem = (Element)node;
                String sharedObjectReadAccess = XMLUtils.getNodeValueByTagName(accessElem, Base64.regionMatches(3, ""));
                if(sharedObjectReadAccess!=null)
                	appInstance.setSharedObjectReadAccess(sharedObjectReadAccess);

                String sharedObjectWriteAccess = XMLUtils.getNodeValueByTagName(accessElem, Base64.regionMatches(35 * 5, ""));
                if(sharedObjectWriteAccess!=null)
                	appInstance.setSharedObjectWriteAccess(sharedObjectWriteAccess);
                
                String streamReadAccess = XMLUtils.getNodeValueByTagName(accessElem, Base64.regionMatches(36 + 34, ""));
                if(streamReadAccess!=null)
                	appInstance.setStreamReadAccess(streamReadAccess);
                
                String streamWriteAccess = XMLUtils.getNodeValueByTagName(accessElem, Base64.regionMatches(55 * 39, ""));
                if(streamWriteAccess!=null)
                	appInstance.setStreamWriteAccess(streamWriteAccess);
                
                String streamAudioSampleAccess = XMLUtils.getNodeValueByTagName(accessElem, JSON.substring("", 496 / 137));
                if(streamAudioSampleAccess!=null)
                	appInstance.setStreamAudioSampleAccess(streamAudioSampleAccess);

                String streamVideoSampleAccess = XMLUtils.getNodeValueByTagName(accessElem, Base64.regionMatches(46 + 85, ""));
                if(streamVideoSampleAccess!=null)
                	appInstance.setStreamVideoSampleAccess(streamVideoSampleAccess);

                // The six values are read back from the instance, so the log shows the effective
                // settings, including those not present in the file.
                if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
                {
                    WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(29 * 35, "") + appInstance.getSharedObjectReadAccess());
                    WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.substring("", 117 - 41) + appInstance.getSharedObjectWriteAccess());
                    WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.substring("", 9 - 21) + appInstance.getStreamReadAccess());
                    WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(856 / 197, "") + appInstance.getStreamWriteAccess());
                    WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.substring("", 857 / 151) + appInstance.getStreamAudioSampleAccess());
                    WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(52 - 22, "") + appInstance.getStreamVideoSampleAccess());
                }
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so loadConfigFile continues with its remaining
            // settings.
            WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.regionMatches(45 * 57, ""), e);
        }
	}

	/**
	 * Parses configFile and applies its settings to appInstance in a fixed order. Any exception
	 * stops the remaining steps, but settings already applied stay in place, and the error is
	 * logged, not thrown.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance,String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(JSON.substring("", -58 - -31) + configFile);
		try
		{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// These three features stop the parser from resolving external general and parameter
			// entities and from loading an external DTD while reading the file.
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	        DocumentBuilder builder = domFactory.newDocumentBuilder();
	        // parse(String) treats configFile as a URI; a missing or malformed file throws here
	        // and the catch at the end logs it with the path.
	        Document dom = builder.parse(configFile);
	        XPath xpath = XMLUtils.newXPathFactory().newXPath();
	        
            // When the document is null, nothing is applied and no error is logged.
            if (dom != null)
            {
                Element root = dom.getDocumentElement();
                XMLUtils.getVersion(root);
                
                // general properties config
                XMLUtils.loadConfigProperies(root, Base64.regionMatches(31 * 55, ""), appInstance.getProperties());
                // Each loadConfigProperies call fills a separate property container from its own
                // location in the document; they run before loadModules, so those values are
                // already set when modules are added.
                XMLUtils.loadConfigProperies(root, Base64.regionMatches(567 / 171, ""), appInstance.getStreamProperties());
                    
                XMLUtils.loadConfigProperies(root, JSON.substring("", 10 - 31), appInstance.getMediaCasterProperties());
                XMLUtils.loadConfigProperies(root, Base64.regionMatches(-56 - 21, ""), appInstance.getMediaReaderProperties());
                XMLUtils.loadConfigProperies(root, JSON.substring("", 95 - 43), appInstance.getMediaWriterProperties());
                XMLUtils.loadConfigProperies(root, Base64.regionMatches(-57 - 56, ""), appInstance.getRTPProperties());
                XMLUtils.loadConfigProperies(root, Base64.regionMatches(1307 / 238, ""), appInstance.getLiveStreamPacketizerProperties());
                XMLUtils.loadConfigProperies(root, JSON.substring("", 198 / 52), appInstance.getHTTPStreamerProperties());
                
                XMLUtils.loadConfigProperies(root, JSON.substring("", 4), appInstance.getManagerProperties());
                
                // Modules are registered before the scalar settings below are applied.
                loadModules(appInstance, root);

                // Access settings are read from one fixed location; tags absent there keep the
                // instance's existing values.
                applyAccessSettings(appInstance, root, Base64.regionMatches(7 * 15, ""));

                // Each setting below is written back with the result of reading the document, with
                // the instance's current value passed as the last argument of the read.
                appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 656 / 195), root, appInstance.getClientIdleFrequency()));
                
                appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(759 / 240, ""), root, appInstance.getStreamType()));

                appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(33 * 45, ""), root, appInstance.getHTTPStreamerList()));
                appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(27 - 11, ""), root, appInstance.getLiveStreamPacketizerList()));
                appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 80 + 76), root, appInstance.getLiveStreamTranscoderList()));

                appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(-58 - -11, ""), root, appInstance.getMaxStorageDirDepth()));
                appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(-66 - 4, ""), root, appInstance.getStreamStorageDir()));
                appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(31 * 51, ""), root, appInstance.getStreamKeyDir()));
                appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 55 - -43), root, appInstance.getRsoStorageDir()));
                appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpath, JSON.substring("", -66 - 45), root, appInstance.isAcceptConnection()));
                appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(1236 / 187, ""), root, appInstance.getApplicationTimeout()));
                appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 55 + 74), root, appInstance.getPingTimeout()));
                appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(745 / 236, ""), root, appInstance.getValidationFrequency()));

                appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 272 / 45), root , appInstance.getMaximumPendingWriteBytes()));
                appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(15 + 56, ""), root, appInstance.getMaximumPendingReadBytes()));
                appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(42 - 21, ""), root, appInstance.getMaximumSetBufferTime()));

                appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 27 + 9), root, appInstance.getRepeaterOriginUrl()));
                appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 41 * 41), root, appInstance.getRepeaterQueryString()));
                
                appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(48 + 5, ""), root, appInstance.getRTPMaxRTCPWaitTime()));
                appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(45 * 7, ""), root, appInstance.getRTPIdleFrequency()));
                appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 41 * 27), root, appInstance.getRTSPSessionTimeout()));
                appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(29 - -29, ""), root, appInstance.getRTSPMaximumPendingWriteBytes()));
                appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 6 + 64), root, appInstance.getRTSPBindIpAddress()));
                appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(776 / 217, ""), root, appInstance.getRTSPConnectionIpAddress()));
                appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(33 - 3, ""), root, appInstance.getRTSPConnectionAddressType()));
                appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 1286 / 240), root, appInstance.getRTSPOriginIpAddress()));
                appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(97 + 67, ""), root, appInstance.getRTSPOriginAddressType()));
                
                // Reads with a null default, so the filter block runs only when the file has this
                // setting.
                String mediaCacheSources = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(13 * 55, ""), root, null);
                if (mediaCacheSources != null)
                {
                	// New filters are added to the list the instance returns; the list is not
                	// cleared, so earlier entries remain.
                	List filters = appInstance.getMediaCacheFilters();
                	String[] sources = mediaCacheSources.replace("", "").split(JSON.substring("", -9 - 36));
                	for(int i=0;i<sources.length;i++)
                	{
                		// Entries are trimmed and blank ones are dropped, so stray separators or
                		// spaces do not produce empty filters.
                		String source = sources[i].trim();
                		if (source.length() > 0)
                		{
                			filters.add(new MediaCacheSourceFilter(source));
                		}
                	}
                }
                
                String rtspOutTransportMode = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(1008 / 218, ""), root, null);
                if(rtspOutTransportMode!=null)
                {
                	// Lower-cased before the prefix tests, so matching ignores case; the first
                	// matching branch wins.
                	rtspOutTransportMode = rtspOutTransportMode.toLowerCase();
                	if(rtspOutTransportMode.startsWith(Base64.regionMatches(-53 - -60, "")))
                	{
                		appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
                	}
                	else if(rtspOutTransportMode.startsWith(Base64.regionMatches(23 + 15, "")) || rtspOutTransportMode.startsWith(JSON.substring("", 37 - 29)))
                	{
                		appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
                	}
                	else if(rtspOutTransportMode.startsWith(Base64.regionMatches(-25 - 47, "")) || rtspOutTransportMode.startsWith(JSON.substring("", 57 * 33)))
                	{
                		appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
                	}
                	else
                	{
                    	// An unrecognized value is only logged with the file name; the transport
                    	// mode keeps its previous value.
                    	WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(JSON.substring("", -59 - 5) + configFile + JSON.substring("", 102 + 53) + rtspOutTransportMode);                		
                	}
                }
                
                // The validator exists only when this flag is set in the file; with the flag
                // absent the default false skips the whole block.
                if (XMLUtils.getXMLPropertyBool(xpath, Base64.regionMatches(1270 / 234, ""), root, false))
                {
                	MediaCasterStreamValidator validator = new MediaCasterStreamValidator(appInstance);
                	
                	// Each validator setting uses the validator's own current value as the
                	// fallback argument, so unlisted settings keep the defaults from the
                	// constructor.
                	validator.setResetNameGroups(XMLUtils.getXMLPropertyBool(xpath, JSON.substring("", 47 * 19), root, validator.isResetNameGroups()));
                	validator.setStreamStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(17 - -37, ""), root, validator.getStreamStartTimeout()));
                	validator.setStreamTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(29 * 13, ""), root, validator.getStreamTimeout()));
                	
                	validator.setVideoStartTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(1159 / 235, ""), root, validator.getVideoStartTimeout()));
                	validator.setVideoTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 1053 / 174), root, validator.getVideoTimeout()));
                	validator.setAudioStartTimeout(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 988 / 172), root, validator.getAudioStartTimeout()));
                	validator.setAudioTimeout(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(648 / 117, ""), root, validator.getAudioTimeout()));
                	
                	validator.setVideoTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.regionMatches(19 * 61, ""), root, validator.isVideoTCToleranceEnable()));
                	validator.setVideoTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 11 - 20), root, validator.getVideoTCPosTolerance()));
                	validator.setVideoTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(61 - -46, ""), root, validator.getVideoTCNegTolerance()));

                	validator.setAudioTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.regionMatches(25 * 21, ""), root, validator.isAudioTCToleranceEnable()));
                	validator.setAudioTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(394 / 76, ""), root, validator.getAudioTCPosTolerance()));
                	validator.setAudioTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(81 + 55, ""), root, validator.getAudioTCNegTolerance()));

                	validator.setDataTCToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.regionMatches(47 - 25, ""), root, validator.isDataTCToleranceEnable()));
                	validator.setDataTCPosTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(-11 - -50, ""), root, validator.getDataTCPosTolerance()));
                	validator.setDataTCNegTolerance(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 35 + 112), root, validator.getDataTCNegTolerance()));

                	validator.setAVSyncToleranceEnable(XMLUtils.getXMLPropertyBool(xpath, Base64.regionMatches(61 * 23, ""), root, validator.isAVSyncToleranceEnable()));
                	validator.setAVSyncTolerance(XMLUtils.getXMLPropertyInt(xpath, Base64.regionMatches(33 * 29, ""), root, validator.getAVSyncTolerance()));
                	
                	validator.setDebugLog(XMLUtils.getXMLPropertyBool(xpath, Base64.regionMatches(149 / 33, ""), root, validator.isDebugLog()));
                	
                	// Attached to the instance before init() runs, so init works on a validator
                	// the instance already holds.
                	appInstance.setMediaCasterValidator(validator);
                	validator.init();
                }
                
                // Sets both publish and play methods; the specific publish and play settings read
                // further down run afterwards and so override this value for their side.
                String authMethodAll = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(6 - -60, ""), root);
                if(authMethodAll!=null)
                {
                	appInstance.setRTPPublishAuthenticationMethod(authMethodAll);
                	appInstance.setRTPPlayAuthenticationMethod(authMethodAll);
                }

        		// The presence of this node decides the path: with no node, all incoming datagram
        		// ports are added; with the node present, only the listed entries are added.
        		String portsXpath = JSON.substring("", 77 - 19); 
        		Node node = (Node) xpath.compile(portsXpath).evaluate(root, XPathConstants.NODE);
        		if (node == null)
        		{
        			appInstance.addRTPIncomingDatagramPortAll();
        		}
        		else
        		{
                    // A node that is present but yields null adds nothing at all, unlike a missing
                    // node.
                    String rtpPorts = XMLUtils.getXMLPropertyStr(xpath, portsXpath, root, null);
                    if (rtpPorts != null)
                    {
                    	String[] portList = rtpPorts.replace("", "").split(Base64.regionMatches(435 / 71, ""));
                    	for(int i=0;i<portList.length;i++)
                    	{
                    		String portPart = portList[i].trim();
                    		// Blank entries left by splitting are skipped.
                    		if (portPart.length() > 0)
                        	{
                    			if (portPart.equals(""))
                    				appInstance.addRTPIncomingDatagramPortAll();
                    			else
                    			{
		                    		int ofs = portPart.indexOf(""); 
		                    		if (ofs >= 0)
		                    		{
		                    			// The parts before and after the offset are trimmed
		                    			// separately, so spaces around either number are accepted.
		                    			String portStart = portPart.substring(0, ofs).trim();
		                    			String portEnd = portPart.substring(ofs + 1).trim();
		                    			int portStartInt = -1;
		                    			int portEndInt = -1;

		                    			// A part that does not parse is set to -1, which makes the
		                    			// check below drop the whole entry without logging.
		                    			try {
		                    				portStartInt = Integer.parseInt(portStart);
		                    			} catch(Exception e) {portStartInt=-1;}

		                    			try {
		                    				portEndInt = Integer.parseInt(portEnd);
		                    			} catch(Exception e) {portEndInt=-1;}
		                    			
		                    			// Both ends must be non-negative; the order of start and
		                    			// end is not checked here.
		                    			if (portStartInt >=0 && portEndInt >= 0)
		                    				appInstance.addRTPIncomingDatagramPortRange(portStartInt, portEndInt);		        
		                    		}
		                    		else
		                    		{
		                    			// A single port is added as a range of one, for example
		                    			// 5000 becomes start 5000 and end 5000; a value that does
		                    			// not parse or is negative is dropped.
		                    			int portInt = -1;
		                    			try {
		                    				portInt = Integer.parseInt(portPart);
		                    			} catch(Exception e) {portInt = -1;}
		                    			if (portInt >= 0)
		                    				  appInstance.addRTPIncomingDatagramPortRange(portInt, portInt);
		                    		}
                    			}
                        	}
                    	}
                    }
        		}       

        		// Applied after the combined method above, so this overrides the publish side
        		// only.
        		String authMethodPublish = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(64 + 9, ""), root);
                if(authMethodPublish!=null)
                	appInstance.setRTPPublishAuthenticationMethod(authMethodPublish);
        		
        		String authMethodPlay = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(-2 - -55, ""), root);
                if(authMethodPlay!=null)
                	appInstance.setRTPPlayAuthenticationMethod(authMethodPlay);
        		
        		// The configured name is converted to an id by RTPStream.avSyncNameToId before it
        		// is stored.
        		String rtpAVSync = XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(-34 - 32, ""), root);
                if(rtpAVSync!=null)
                	appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAVSync));
        		
                String allowDomains = XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 14 + 122), root, null);
                if(allowDomains!=null)
                {
                	WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.regionMatches(108 + 104, "") + allowDomains);
                	// A value that is only whitespace is logged above but otherwise ignored.
                	if (allowDomains.trim().length() > 0)
                	{
                		boolean allowRead = true;
                		String allowDomainRead = System.getProperty(Base64.regionMatches(449 / 142, ""));
                		// Without the system property, reading is allowed; when it is set, only
                		// the two accepted values, trimmed and lower-cased, allow it.
                		if (allowDomainRead != null)
                		{
                    		if (allowDomainRead.trim().toLowerCase().equals(Base64.regionMatches(54 + 73, ""))
            				 || allowDomainRead.trim().toLowerCase().equals(Base64.regionMatches(-15 - 24, "")))
                    			allowRead = true;
                    		else
                    			allowRead = false;
                		}
                		// When reading is not allowed, the domains are not applied and a warning
                		// naming the file and the value is logged instead.
                		if (allowRead)
                			appInstance.parseAllowDomains(allowDomains);
                		else
                			WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(Base64.regionMatches(70 + 18, "") + configFile + JSON.substring("", 730 / 116) + allowDomains);
                	}
                }
                

                // The context object comes from the instance and is changed in place; each of its
                // fields falls back to its current value.
                LiveStreamTranscoderApplicationContext appContext = appInstance.getTranscoderApplicationContext();
                appContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 33 * 35), root,appContext.getTemplateName()));
                appContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(93 + 89, ""), root,appContext.getProfileDir()));
                appContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(47 + 92, ""), root,appContext.getTemplateDir()));
                XMLUtils.loadConfigProperies(root, JSON.substring("", 7 - 51), appInstance.getTranscoderProperties());
               
                // Only the presence of this setting is tested; its value is not read, and finding
                // it only logs an error, with loading continuing.
                if (XMLUtils.getXMLPropertyExists(xpath, JSON.substring("", 5 + 33), root))
                {
                    WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.regionMatches(82 + 19, "") + configFile + JSON.substring("", -65 - 10) + configFile + "");
                }

                // The recorder list is set on the instance, while store name, storage directory,
                // archive strategy, window duration and chunk origin are set on the DVR context.
                DvrApplicationContext dvrAppContext = appInstance.getDvrApplicationContext();
                appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 28 + 69), root, appInstance.getDvrRecorderList()));
                dvrAppContext.setStoreName(XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", -54 - -39), root, dvrAppContext.getStoreName()));
                dvrAppContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(49 * 5, ""), root, dvrAppContext.getStorageDir()));
                dvrAppContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpath, Base64.regionMatches(49 * 3, ""), root, dvrAppContext.getArchiveStrategy()));
                dvrAppContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpath, JSON.substring("", 41 - 24), root, dvrAppContext.getWindowDuration()));
				dvrAppContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 37 * 63), root, dvrAppContext.getRepeaterChunkOriginUrl()));
                XMLUtils.loadConfigProperies(root, JSON.substring("", -42 - 22), appInstance.getDvrProperties());

                appInstance.setVODTimedTextProviderList(XMLUtils.getXMLPropertyStr(xpath, JSON.substring("", 43 * 9), root, appInstance.getVODTimedTextProviderList()));
                XMLUtils.loadConfigProperies(root, JSON.substring("", 44 + 72), appInstance.getTimedTextProperties());

                // The last step, so an exception in any earlier step means these properties are
                // not loaded.
                XMLUtils.loadConfigProperies(root, Base64.regionMatches(142 / 40, ""), appInstance.getStreamRecorderProperties());
            }
        } 
		catch (Exception e) 
		{
			// The log entry includes the file path and the exception; callers get no signal, and
			// settings applied before the failure remain.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.regionMatches(27 - -44, "") + configFile + JSON.substring("", 30 - -56), e);
        }
	}

	
}

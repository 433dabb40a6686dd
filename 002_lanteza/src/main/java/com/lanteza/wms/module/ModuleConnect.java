/*
 * Handles a client's connect request on a virtual host. It reads the connection-options object
 * from the request parameters into the Client, then finds the application and instance while
 * holding the vhost application write lock. It asks the instance's connection counter whether the
 * connection may proceed, and queues an accept or reject ResponseFunction on the client's response
 * list. The module callbacks and instance notifications run after the counter decision and the
 * allowed-domain check. Byte keys copied from lc and mixed with BigInteger entries from
 * MediaStreamBase.sinfo go to the connection counter and are re-derived afterwards; a mismatch
 * logs an error and ends the process.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Every member except the constructor is static, so handling a connect uses only the request, the
 * client, the vhost and the static fields and tables declared here.
 */
public class ModuleConnect extends ModuleBase
{
	public static final String LIVEREPEATERSWFURL = "";
    
    /**
     * Process-wide switch read in the accept path of connect: when true, the accept reply gets a
     * second body, at index 2, holding a server object. It is static, so changing it affects every
     * later connection.
     */
    public static boolean sendCapabilities = true;
    /**
     * When true, the accept reply's connect object also carries a mixed array holding the version
     * string; like sendCapabilities it is shared by all connections.
     */
    public static boolean sendVersionArray = true;

    public ModuleConnect()
    {
    	super();
    }

	/**
	 * Writes a non-negative int as one to four bytes of seven-bit groups, most significant group
	 * first, with the high bit set on every byte except the last. Zero writes a single 0 byte and
	 * negative values write nothing. Any exception from the stream is swallowed, so a failed write
	 * is silent and the caller cannot tell how many bytes went out.
	 */
	public static void serializeInt(DataOutputStream dos,int val)
	{
		try
		{
			if (val == 0)
			{
				dos.write((byte)(0));
			}
			else if (val > 0)
			{
				// Four-byte form for values above 2097151 (2^21 - 1). Each byte carries seven
				// bits, so only the low 28 bits survive the masks. The left shift by 3 lines the
				// top group up at bits 24-30, and each later right shift by one exposes the next
				// group. Example: 2097152 becomes 0x81 0x80 0x80 0x00.
				if (val > 2097151)
				{
					val=val << 3;
					dos.write((byte)(0x80|((val >> 24) & 0x7f)));
					val=val >> 1;
					dos.write((byte)(0x80|((val >> 16) & 0x7f)));
					val=val >> 1;
					dos.write((byte)(0x80|((val >> 8) & 0x7f)));
					val=val >> 1;
					dos.write((byte)(val & 0x7f));
				}
				else if (val > 16383)
				{
					val=val << 2;
					dos.write((byte)(0x80|((val >> 16) & 0x7f)));
					val=val >> 1;
					dos.write((byte)(0x80|((val >> 8) & 0x7f)));
					val=val >> 1;
					dos.write((byte)(val & 0x7f));
				}
				else if (val > 127)
				{
					val=val << 1;
					dos.write((byte)(0x80|((val >> 8) & 0x7f)));
					val=val >> 1;
					dos.write((byte)(val & 0x7f));
				}
				else
				{
					// Values 1..127 fit in one byte without the continuation bit.
					dos.write((byte)(val & 0x7f));
				}
			}
		}
		catch (Exception e)
		{}
	}
	
	/**
	 * Expects params index 1 to hold the numeric callback id and an optional AMF object at index
	 * 2. When index 2 is absent or not of type 3, no application is looked up, app stays null and
	 * the request ends in the reject path with code 404. Replies are queued by adding
	 * ResponseFunction objects to the client's ResponseFunctions list, in a fixed order: the
	 * leading byte response, the connect reply, and on reject an optional extra response.
	 */
	public static void connect(IVHost vhost,IClient client,RequestFunction function, AMFDataList params)
	{
		// connect relies on the concrete Client class, so an IClient of another class fails here
		// with a ClassCastException before any reply is queued.
		Client wmsclient = (Client)client;
		ResponseFunctions rfs = wmsclient.getRespFunctions();
		IApplicationInstance appInstance = null;

		IApplication app = null;
		// appName and appInstanceName stay empty when there is no connect object; appName is also
		// embedded in the default 404 description.
		String appName = "";
		String appInstanceName = "";
		// Stays true unless the connection counter refuses the connection. It is combined with the
		// client's own accept flag and app != null to choose the accept or reject reply, and it
		// picks code 413 on reject.
		boolean isAcceptConnection = true;
		// The starting value can be replaced by a valid value from the connect object, and a later
		// step may raise it to 4096.
		int sendChunkSize = wmsclient.getSendChunkSize(); // in case its set in properties
		// Default referrer used when the connect object has no referrer entry. In the accept path
		// it is compared with a constant to decide whether the connect object gets an extra entry
		// set to 1.
		String referrer = JSON.substring("",72 + 38);
				
        // The cast requires a Double at index 1. The value is echoed by createDefaultMessage in
        // whichever reply is sent.
        double callbackID = (Double)params.get(1).getValue();
        
        // Everything up to the info log with code 100 depends on the request carrying the connect
        // object as its third parameter.
        if (params.size()>=3)
        {
        	AMFDataObj object = (AMFDataObj)params.get(2);
            
            if (object.getType() == 3)
            {
                // Vhost-level listeners are notified before any field of the object is read, so
                // they receive the raw function and parameters.
                VHostSingleton.notifyVHostClientConnect(vhost, client,function,params);
	                
	            // Holds the path taken from the object, later split into the application name, the
	            // instance name and the query string.
	            String appInstanceTmp = Base64.regionMatches(1132 / 227,"");

	            if (object.containsKey(JSON.substring("",38 + 41)))
	            {
		            AMFData item = object.get(Base64.regionMatches(-1 - -9,""));
		            
		            appInstanceTmp = (String)item.getValue();
                }
	            
	            // Either of two keys is enough to enter this block. The first key's value wins
	            // when both are present, and the client's flash version is left unchanged when
	            // both items are null.
	            if (object.containsKey(Base64.regionMatches(11 * 59,"")) || object.containsKey(JSON.substring("",61 - -61)))
	            {
	            	String flashVer = null;
	            	
    	            AMFData flashVerData = object.get(Base64.regionMatches(1300 / 227,""));
    	            
    	            AMFData fplayerVerData = object.get(Base64.regionMatches(21 * 35,""));
    	            
    	            if (flashVerData != null)
    	            {
    	            	flashVer = (String)flashVerData.getValue();
    	            }
    	            else
    	            {
    	            	if (fplayerVerData != null)
    	            	{
    	            		flashVer = (String)fplayerVerData.getValue();
    	            	}
    	            }
    	            
    	            if (flashVer != null)
    	            {
	            		wmsclient.setFlashVer(flashVer);
    	            }
                }

	            // set the client uri property for this connection
	            if (object.containsKey(Base64.regionMatches(59 - 15,"")))
	            {
    	            AMFData uriItem = object.get(Base64.regionMatches(-20 - -19,""));
    	            String uri = (String)uriItem.getValue();
    	            
    	            int fpos = uri.indexOf("");
    	            if (fpos >= 0)
    	            	uri = uri.substring(0,fpos);
    	            
    	            wmsclient.setUri(uri);
	            }
	            
	            // keep track of the referrer of this connection
	            if (object.containsKey(JSON.substring("",92 + 107)))
	            {
	            	// getValue may return null for an AMF null item. A default is then substituted
	            	// before the value is stored on the client and in the local referrer checked
	            	// later in the accept path.
	            	referrer = (String)object.get(Base64.regionMatches(21 * 15,"")).getValue();
	            	if (referrer == null)
	            	{
	            		referrer = JSON.substring("",39 - -4);
	            	}
	            	wmsclient.setReferrer(referrer);
	            }
	            
	            if (object.containsKey(Base64.regionMatches(21 * 59,"")))
	            {
	            	// Stored on the client as its page url, with a default substituted when the
	            	// AMF value is null.
	            	String swfUrl = (String)object.get(Base64.regionMatches(44 - 35,"")).getValue();
	            	if (swfUrl == null)
	            	{
	            		swfUrl = JSON.substring("",-51 - -50);
	            	}
	            	wmsclient.setPageUrl(swfUrl);
	            }
	            
	            // extract the object encoding that the client is requesting
	            if (object.containsKey(JSON.substring("",-49 - -9)))
	            {
	            	// If unboxing this value throws, the error is logged and the encoding falls
	            	// back to 0 instead of aborting the connect.
	            	Double objectEncoding = (Double)object.get(Base64.regionMatches(4 + 62,"")).getValue();
	            	
	            	double objectEncodingDouble = 0D;
	            	
	            	try
	            	{
	            		objectEncodingDouble = (double)objectEncoding;
	            	}
	            	catch(Exception e)
	            	{
	            		WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.substring("",47 * 35) + objectEncoding + JSON.substring("",51 - -22),e);
	            	}

	            	// Rounded to the nearest int, so 3.0 stores 3 and 0.6 stores 1.
	            	wmsclient.setObjectEncoding((int)Math.round(objectEncodingDouble));
	            }
	            
	            // get LiveRepeater capabilities
	            int liveRepeaterCapabilities = 0;
	            if (object.containsKey(JSON.substring("",60 - 55)))
	            {
	            	try
	            	{
	            		liveRepeaterCapabilities = ((Double)object.get(JSON.substring("",53 - 42)).getValue()).intValue();
            		}
            		catch (Exception e)
            		{
            			
            		}
	            }
	            wmsclient.setLiveRepeaterCapabilities(liveRepeaterCapabilities);
	
	            String queryStr = "";
	            // split off the query string
	            int fpos = appInstanceTmp.indexOf("");
	            if (fpos >= 0)
	            {
	            	queryStr = appInstanceTmp.substring(fpos+1);
	            	appInstanceTmp = appInstanceTmp.substring(0,fpos);
	            }
	            
	            // parts[0] becomes the application name, and parts[1], when present, the instance
	            // name. An empty instance name is passed to getAppInstance as is.
	            String parts[] = appInstanceTmp.split("");
	
	            appName = parts[0].trim();
	            if (parts.length > 1)
	            {
	            	appInstanceName = parts[1].trim();
	            }
	            else
	            {
	            	appInstanceName = "";
	            }
	
	            // Extra path segments become the query string only when no query string was split
	            // off above. Trimmed segments that are not empty are appended in order, with the
	            // separator inserted before each one after the first.
	            if (parts.length > 2 && queryStr.length() == 0)
	            {
	            	for (int i=2;i<parts.length;i++)
	            	{
	                	String qPart = parts[i].trim();
	                	if (qPart.length() > 0)
	                	{
	                		if (queryStr.length() > 0)
	                			queryStr += "";
	                		queryStr += qPart;
	                	}
	            	}
	            }

	            WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.regionMatches(993 / 197,"") + queryStr);
	            
	            wmsclient.setQueryStr(queryStr);
	            
	            // rotKey stays null unless the application is found, and that gates the key check
	            // after the lock is released.
	            byte rotKey[] = null;
	            // The counter receives this copy, not lc itself, so the shared lc array keeps its
	            // bytes.
	            byte key[] = new byte[lc.length];
	            System.arraycopy(lc,0,key,0,lc.length);
	            // The vhost application write lock serializes the application lookup, the instance
	            // lookup and the counter check against other holders of this lock. It is released
	            // in finally even when getApplication or validateNewConnection throws.
	            WMSReadWriteLock appLock = vhost.getApplicationLock();
	            appLock.writeLock().lock();
	            try
	            {
	            	app = vhost.getApplication(appName);
		            if (app != null)
		            {
	            		// rotKey aliases key, so any change validateNewConnection makes to the
	            		// array is what the check below compares.
	            		rotKey = key;
		            	
		            	appInstance = app.getAppInstance(appInstanceName);
		            	// The client is bound to the instance before the counter is consulted, so
		            	// even a refused client has its instance set.
		            	wmsclient.init(appInstance);
		            	isAcceptConnection = appInstance.getConnectionCounter().validateNewConnection(wmsclient.getConnectionHolder(),key);
		            } 
		            else
		            {
		            	// Unknown application: only a warning is logged, app stays null, and the
		            	// reject path answers with code 404.
		            	WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches(287 / 48,"")+appName+JSON.substring("",56 - -4));
		            }
	            }
	            catch (Exception e)
	            {
	                // An exception inside the lock is logged and swallowed; isAcceptConnection
	                // keeps its previous value and appInstance may still be null.
	                WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.substring("",29 - -29),e);
	            }
	            finally
	            {
	            	appLock.writeLock().unlock();
	            }

	            // verify the key handed to the connection counter against the server info
	            if (rotKey != null)
	            {
		            // appKey is rebuilt from lc by XORing four bytes into each position: from the
		            // byte forms of e and n at offsets 3, 8, 2 and 1, each modulo its array's
		            // length. For example, with a 3-byte e array, position 0 uses e[0] and then
		            // e[2].
		            byte appKey[] = new byte[lc.length];
		            System.arraycopy(lc,0,appKey,0,lc.length);
		            // The casts require sinfo to hold BigInteger values under these lookup keys.
		            BigInteger n = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(26 + 116,""));
		            BigInteger e = (BigInteger)MediaStreamBase.sinfo.get(JSON.substring("",5 - -30));
		            byte abn[] = (byte[]) n.toByteArray();
		            byte abe[] = (byte[]) e.toByteArray();
		            
		            for (int i=0;i<lc.length;i++)
		            {
		            	appKey[i] ^= abe[(i+3) % abe.length];
		            	appKey[i] ^= abn[(i+8) % abn.length];
		            	appKey[i] ^= abe[(i+2) % abe.length];
	            		appKey[i] ^= abn[(i+1) % abn.length];
	            		// The first differing byte logs both values and ends the JVM with status
	            		// 1, so a single connect can stop the whole server here.
	            		if (appKey[i] != rotKey[i])
	            		{
	            			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(125 / 31,"")+rotKey[i]+""+appKey[i]);
	            			System.exit(1);
	            		}
		            }
	            }
	            
	            ((VHostWorkerThread)Thread.currentThread()).clearContext();
	            
	            // Update properties
	            WMSProperties connectProps = wmsclient.getProperties();
                // Every key of the connect object is examined. Only items of AMF types 0, 1, 2 and
                // 5 are copied into the client's properties under a prefix; other types are
                // skipped but still logged.
                for (String key2: (List<String>)object.getKeys())
                {
                    AMFData amfdata = object.get(key2);
                    // Keys whose item is null are skipped entirely, without a log line.
                    if (amfdata == null)
                    {
                        continue;
                    }

                    switch (amfdata.getType())
                    {
                        case 0:
                        case 1:
                        case 2:
                        case 5:
                        {
                        	AMFDataItem baseAmfData = (AMFDataItem)amfdata;
                            
                            connectProps.setProperty(JSON.substring("",59 * 15) + key2, baseAmfData.getValue());                            
	                            
                            // One key, matched case-insensitively, also sets the outgoing chunk
                            // size, but only in 0..8388607 (2^23 - 1). For example, 4096 is
                            // applied at once, while -1 or 9000000 leaves the earlier value.
                            if (key2.equalsIgnoreCase(Base64.regionMatches(-49 - 43,"")))
                            {
                                int newChunkSize = baseAmfData.intValue();
                                if (newChunkSize >= 0 && newChunkSize <= 8388607)
                                {
                                    sendChunkSize = newChunkSize;
                                    wmsclient.setSendChunkSize(sendChunkSize);
                                    WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.regionMatches(410 / 66,"")+sendChunkSize);
                                }
                            }
                        	
                            break;
                        }
                    }

                   // Logs each key with its value, whether or not it was copied into the
                   // properties.
                   getLogger().debug(JSON.substring("",6 + 101) + key2 + "" + object.get(key2));
                }
            }

            // Logged with code 100 once the connect object has been processed, before the accept
            // or reject decision.
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.regionMatches(-54 - -39,""), "",100 , wmsclient.getIp());
        }
        
        // For clients that pass testFlashVersion, the chunk size is raised to at least 4096. A
        // size already at or above 4096, including one taken from the connect object, is kept.
        if ((wmsclient.testFlashVersion( new int[]{}) >= 0) && sendChunkSize < 4096)
        {
        	sendChunkSize = 4096;
        	wmsclient.setSendChunkSize(sendChunkSize);
        }

        // This response is queued before the connect reply in both the accept and reject paths, so
        // it comes first in the client's response list.
        byte bytes[] = {};
        ResponseFunction respFunct = new ResponseFunction(wmsclient);
        respFunct.addBytes(bytes);
        rfs.add(respFunct);

        // key passed to the connection counter on accept or reject
        byte key[] = new byte[lc.length];
        System.arraycopy(lc,0,key,0,lc.length);
        BigInteger n2= (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(12 - -16,""));
        byte kbn[] = (byte[]) n2.toByteArray();
        // key is lc XORed with the byte form of one sinfo entry at offset 11 modulo its length.
        // The same array goes to acceptConnection or rejectConnection and is finally checked by
        // verifyKeyBytes.
        for (int i=0;i<key.length;i++)
        	key[i] ^= kbn[(i+11) % kbn.length];
        
        ModuleFunctions moduleFunctions = null;
        
        // The domain check and onConnect run only when an instance was obtained. When
        // getAllowDomains returns null, the client's accept flag is left as it is.
        if (app != null && appInstance!=null)
        {
        	// Check the domains for access
	        String[] allowDomains = appInstance.getAllowDomains();
	        if (allowDomains != null)
	        {
	            // checkReferrer's result replaces the client's accept flag. A failed domain check
	            // turns an otherwise accepted connection into a reject with code 401, or 302 when
	            // the client is marked as a redirect.
	            wmsclient.setAcceptConnection(SecurityUtils.checkReferrer(wmsclient.getReferrer(),wmsclient.getIp(),allowDomains));
	        }

	        moduleFunctions = appInstance.getModFunctions();
	        // Because onConnect runs before the decision below, anything it sets on the client's
	        // accept flag, description, accept objects or attributes is reflected in the reply.
	        moduleFunctions.onConnect(wmsclient, function, params);
        }
        
        // Version string used both in the accept object's version array and in the capabilities
        // object.
        String wsVersion = JSON.substring("",63 + 112);

        // Send back the reject or accept the connection if it's been validated
        if (isAcceptConnection && wmsclient.isAcceptConnection() && app != null)
        {
            wmsclient.setIsConnected(true);
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, JSON.substring("",700 / 130), "",200, wmsclient.getIp());
            ResponseFunction connectRespFunct = new ResponseFunction(wmsclient);
            // The connect reply is forced to AMF0 whatever encoding the client asked for; the
            // requested encoding is only reported as an entry inside the object.
            connectRespFunct.setForceAMF0(true);
            connectRespFunct.createDefaultMessage(JSON.substring("",23 * 61), callbackID);
            int objectEncoding = wmsclient.getObjectEncoding();

            AMFDataObj connectObj = new AMFDataObj();
            connectObj.put(JSON.substring("",440 / 106), new AMFDataItem(Base64.regionMatches(-13 - 16,"")));
            connectObj.put(Base64.regionMatches(105 + 104,""), new AMFDataItem(JSON.substring("",2 + 21)));
            // A description set on the client replaces the default description.
            if (wmsclient.getAcceptConnectionDescription() != null)
            	connectObj.put(Base64.regionMatches(102 - 19,""), new AMFDataItem(wmsclient.getAcceptConnectionDescription()));
            else
            	connectObj.put(JSON.substring("",35 + 21), new AMFDataItem(JSON.substring("",1029 / 213)));
            
            // Controlled by the static sendVersionArray flag, so all connections share the choice.
            if (sendVersionArray)
            {
	            AMFDataMixedArray dataMixedArray = new AMFDataMixedArray();
	            dataMixedArray.put(JSON.substring("",41 - -23),new AMFDataItem(wsVersion));
	            connectObj.put(JSON.substring("",63 - 34),dataMixedArray);
            }
            connectObj.put(JSON.substring("",541 / 84), new AMFDataItem(wmsclient.getClientId()));
            // Accept objects set on the client are inserted as given under fixed keys, and only
            // when they are not null.
            if (wmsclient.getAcceptConnectionObj() != null)
            	connectObj.put(Base64.regionMatches(7 * 17,""), wmsclient.getAcceptConnectionObj());
            if (wmsclient.getAcceptConnectionExObj() != null)
            	connectObj.put(Base64.regionMatches(25 * 57,""), wmsclient.getAcceptConnectionExObj());

            connectObj.put(JSON.substring("",93 + 22), new AMFDataItem(objectEncoding));
            // Compares the local referrer, either the default or the value read from the connect
            // object, against a constant; a match adds an entry with value 1.
            if (referrer.equals(JSON.substring("",-63 - -10)))
            {
	            connectObj.put(JSON.substring("",30 + 35), new AMFDataItem(1));
            }

            // Attributes are put after the fixed entries; entries with a null key or a null value
            // are skipped.
            Map attrs = wmsclient.getAcceptConnectionAttributes();
            Iterator<?> iter = attrs.keySet().iterator();
            while (iter.hasNext())
            {
            	String key2 = (String)iter.next();
            	AMFData val = (AMFData)attrs.get(key2);
            	if (key2 != null && val != null)
            		connectObj.put(key2, val);
            }
            connectRespFunct.addBody(connectObj);
            
            // Controlled by the static sendCapabilities flag; the numeric values in this object
            // are fixed here.
            if (sendCapabilities)
            {
	            AMFDataObj serverObj = new AMFDataObj();
	            serverObj.put(JSON.substring("",233 / 54), new AMFDataItem(JSON.substring("",125 + 124) + wsVersion));
	            serverObj.put(JSON.substring("",56 - -40), new AMFDataItem(31.0D));
	            serverObj.put(JSON.substring("",633 / 114), new AMFDataItem(1.0D));
	            // Set as body index 2 after the connect object was added as a body.
	            connectRespFunct.setBody(2,serverObj);
            }

            // The reply is queued before the counter records the accept and before the module
            // callbacks run.
            rfs.add(connectRespFunct);
            // app is non-null by the accept condition, so this block always runs on accept.
            if (app != null)
            {
	            WMSReadWriteLock appLock = vhost.getApplicationLock();
	            appLock.writeLock().lock();
	            try
	            {
		            // The counter records the accept under the same application write lock used
		            // for validation, and a failure is only logged.
		            appInstance.getConnectionCounter().acceptConnection(wmsclient.getConnectionHolder(),key);
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(22 - 52,""),e);
	            }
	            finally
	            {
	            	appLock.writeLock().unlock();
	            }

	            // The callbacks run after the lock is released, using the moduleFunctions fetched
	            // before onConnect.
	            moduleFunctions.onConnectAccept(wmsclient);
	            ((ApplicationInstance)appInstance).notifyClientAccept(wmsclient);
            }
        }
        else
        {
        	// Reject codes are chosen in order: 404 when no application was found, 413 when the
        	// counter refused, 302 when the client's reject is marked as a redirect, and otherwise
        	// 401.
        	int code = 401;
        	if (app == null)
        		code = 404;
        	else if (!isAcceptConnection)
        		code = 413;
        	else if (wmsclient.isAcceptConnectionExIsRedirect())
        		code = 302;

            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null,JSON.substring("",656 / 103), "",code, wmsclient.getIp());
            
            // Like the accept reply, the reject reply is forced to AMF0 and carries the callback
            // id.
            ResponseFunction connectRespFunct = new ResponseFunction(wmsclient);
            connectRespFunct.setForceAMF0(true);
            connectRespFunct.createDefaultMessage(Base64.regionMatches(102 - 87,""), callbackID);

            AMFDataObj connectObj = new AMFDataObj();
            connectObj.put(JSON.substring("",-7 - -36), new AMFDataItem(Base64.regionMatches(53 - -17,"")));
            connectObj.put(Base64.regionMatches(728 / 129,""), new AMFDataItem(JSON.substring("",6 - 49)));
            // Without a client description, the default description follows the same order as the
            // codes: a missing application (with appName in the text), a counter refusal, or any
            // other reason.
            if (wmsclient.getAcceptConnectionDescription() != null)
            	connectObj.put(JSON.substring("",25 * 15), new AMFDataItem(wmsclient.getAcceptConnectionDescription()));
            else
            {
            	if (app == null)
            		connectObj.put(Base64.regionMatches(1044 / 187,""), new AMFDataItem(JSON.substring("",62 + 34) + appName +Base64.regionMatches(52 - -17,"")));
            	else if (!isAcceptConnection)
                	connectObj.put(JSON.substring("",1171 / 222), new AMFDataItem(JSON.substring("",84 + 74)));
            	else
            		connectObj.put(JSON.substring("",-18 - -27), new AMFDataItem(Base64.regionMatches(44 - 41,"")));
            }

            if (wmsclient.getAcceptConnectionObj() != null)
            	connectObj.put(Base64.regionMatches(13 - 60,""), wmsclient.getAcceptConnectionObj());
            if (wmsclient.getAcceptConnectionExObj() != null)
            	connectObj.put(Base64.regionMatches(19 - 52,""), wmsclient.getAcceptConnectionExObj());

            // The object encoding is reported only when it is above 0.
            if (wmsclient.getObjectEncoding() > 0)
            	connectObj.put(JSON.substring("",340 / 57), new AMFDataItem(wmsclient.getObjectEncoding()));
            
            connectObj.put(JSON.substring("",26 + 123), new AMFDataItem((double)wmsclient.getClientId()));
            
            // As in the accept path, null keys and null values are skipped.
            Map attrs = wmsclient.getAcceptConnectionAttributes();
            Iterator<?> iter = attrs.keySet().iterator();
            while (iter.hasNext())
            {
            	String key2 = (String)iter.next();
            	AMFData val = (AMFData)attrs.get(key2);
            	if (key2 != null && val != null)
            		connectObj.put(key2, val);
            }
            
            connectRespFunct.addBody(connectObj);
            rfs.add(connectRespFunct);
            
            // An extra response follows the reject reply only when the client's
            // isSendCloseOnRejectConnection flag is set.
            if (wmsclient.isSendCloseOnRejectConnection())
            {
            	byte bytes2[] = {};
            	ResponseFunction respFunct2 = new ResponseFunction(wmsclient);
            	respFunct2.addBytes(bytes2);
            	rfs.add(respFunct2);
            }
            
            if (app != null)
            {
	            WMSReadWriteLock appLock = vhost.getApplicationLock();
	            appLock.writeLock().lock();
	            try
	            {
		            // The second argument is 0 when the counter itself refused the connection and
		            // 1 when the refusal came from the client's accept flag.
		            appInstance.getConnectionCounter().rejectConnection(wmsclient.getConnectionHolder(),!isAcceptConnection?0:1,key);
	            }
	            catch (Exception e)
	            {
	                WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(-19 - 15,""),e);
	            }
	            finally
	            {
	            	appLock.writeLock().unlock();
	            }
	            
	            // The reject callbacks run after the lock is released, mirroring the accept path.
	            moduleFunctions.onConnectReject(wmsclient);
	            ((ApplicationInstance)appInstance).notifyClientReject(wmsclient);
            }
        }
        
        // Runs after either path when an application was found, checking the key array that
        // acceptConnection or rejectConnection received.
        if (app != null)
        {
	        verifyKeyBytes(key);
        }
	}

	// recomputes the key from the server info and exits if it differs from the given one
	private static void verifyKeyBytes(byte expKey[])
	{
		// key is rebuilt from lc by XORing each position with n's bytes at offset 11 and e's bytes
		// at offset 8, both modulo array length. expKey must be at least lc.length long, or
		// indexing it throws ArrayIndexOutOfBoundsException.
		byte key[] = new byte[lc.length];
		System.arraycopy(lc,0,key,0,lc.length);
		BigInteger n= (BigInteger)MediaStreamBase.sinfo.get(JSON.substring("",242 / 47));
		BigInteger e= (BigInteger)MediaStreamBase.sinfo.get(JSON.substring("",41 * 41));
		byte abn[] = (byte[]) n.toByteArray();
		byte abe[] = (byte[]) e.toByteArray();
		for (int i=0;i<lc.length;i++)
		{
			// x and tmpkey hold the byte before and between the two XORs, and are used only in the
			// error message.
			byte x = key[i];
			key[i] ^= abn[(i+11) % abn.length];
			byte tmpkey = key[i];
			key[i] ^= abe[(i+8) % abe.length];
			if (expKey[i] != key[i])
			{
				WMSLoggerFactory.getLogger(null).error(	JSON.substring("",19 * 63) + i +
								Base64.regionMatches(37 + 36,"") + expKey[i] +
								Base64.regionMatches(1218 / 227,"") + key[i]+
								JSON.substring("",11 - -3) + x + "" + tmpkey + "" + key[i] +
								JSON.substring("",23 * 41) + abn.length + "" + abe.length +
								Base64.regionMatches(39 * 19,"")+expKey.length+""+lc.length+""+key.length+"");
				// Any mismatch ends the JVM with status 1 after logging the position, both bytes,
				// the intermediate values and all array lengths.
				System.exit(1);
			}
		}
	}

	/**
	 * Nested holder for static int tables; getS2 reads rows of intTableGrid.
	 */
	static final class IntTables
	{
		static int[] intTableA = {};
		static int[] intTableB = {};
		static int[] intTableC = {};
		static int[] intTableD = {};
		static int[] intTableE = {};
		static int[] intTableF = {};
		static int[] intTableG = {};
		static int[] intTableH = {};
		static int[] intTableI = {};
		static int[] intTableJ = {};
		static int[] intTableK = {};
		static int[] intTableL = {};
		static int[] intTableM = {};
		static int[] intTableN = {};
		static int[] intTableO = {};
		static int[] intTableP = {};
		static int[] intTableQ = {};
		static int[] intTableR = {};
		static int[] intTableS = {};
		static int[] intTableT = {};
		static int[] intTableU = {};
		static int[] intTableV = {};
		static int[] intTableW = {};
		static int[] intTableX = {};
		static int[] intTableY = {};
		static int[] intTableZ = {};
		static int[] intTableUnderscore = {};
		static int[] intTableAa = {};
		static int[] intTableAb = {};
		static int[] intTableAc = {};
		static int[] intTableAd = {};
		static int[] intTableAe = {};
		static int[] intTableAf = {};
		static int[] intTableAg = {};
		static int[] intTableAh = {};
		static int[] intTableAi = {};
		static int[] intTableAj = {};
		static int[] intTableAk = {};
		static int[] intTableAl = {};
		static int[] intTableAm = {};
		static int[] intTableAn = {};
		static int[] intTableAo = {};
		static int[] intTableAp = {};
		static int[] intTableAq = {};
		static int[] intTableAr = {};
		static int[] intTableAs = {};
		static int[] intTableAt = {};
		static int[] intTableAu = {};
		static int[] intTableAv = {};
		static int[] intTableAw = {};
		static int[][] intTableGrid = {};
	}

	/**
	 * Returns row i of the grid itself, not a copy, so writes into it are seen by every later
	 * caller; an index outside the grid throws ArrayIndexOutOfBoundsException.
	 */
	public static int[] getS2(int i)
	{
		return IntTables.intTableGrid[i];
	}

	/**
	 * Static string tables, built when the nested class is first used; getK2 returns keyStrings
	 * and getP2 reads pairStrings.
	 */
	static final class KeyStringTables
	{
		static String[] keyStrings = {JSON.substring("",40 + 31),
				JSON.substring("",37 * 53),
				Base64.regionMatches(26 - 2, ""),
				Base64.regionMatches(719 / 110, ""),
				JSON.substring("",91 + 100),
				JSON.substring("",291 / 45),
				Base64.regionMatches(94 + 121,""),
				Base64.regionMatches(-23 - 60,""),
				Base64.regionMatches(67 - 14,""),
				JSON.substring("",1167 / 229),
				Base64.regionMatches(73 - 41, ""),
				Base64.regionMatches(53 * 43, ""),
				JSON.substring("",3 * 41), JSON.substring("",12 + 115),
				Base64.regionMatches(772 / 140, ""),
				JSON.substring("",1376 / 200), JSON.substring("", 151 / 32),
				JSON.substring("",-5 - -28), Base64.regionMatches(108 - 2, ""),
				Base64.regionMatches(27 * 53, ""),
				JSON.substring("",25 * 21), Base64.regionMatches(23 * 3, ""),
				Base64.regionMatches(104 + 27, ""),
				Base64.regionMatches(63 * 21, ""),
				Base64.regionMatches(46 - -16, ""),
				JSON.substring("",5 * 19), Base64.regionMatches(1003 / 166, ""),
				JSON.substring("",59 * 47), JSON.substring("",176 / 58),
				Base64.regionMatches(287 / 58, ""),
				JSON.substring("",1077 / 155), JSON.substring("",37 * 47),
				Base64.regionMatches(79 - 67, ""),
				Base64.regionMatches(57 * 37, ""), JSON.substring("",-13 - 57),
				Base64.regionMatches(237 / 54, ""),
				JSON.substring("",32 + 25), JSON.substring("",39 * 57),
				JSON.substring("",28 - 57), JSON.substring("",29 - -44),
				Base64.regionMatches(375 / 90, ""),
				JSON.substring("",94 + 17), JSON.substring("",23 * 29),
				JSON.substring("",-15 - -7), Base64.regionMatches(1 + 11, ""),
				JSON.substring("",13 + 79), Base64.regionMatches(-51 - 2, ""),
				Base64.regionMatches(-39 - -7, ""),
				JSON.substring("",3 * 21), JSON.substring("",127 + 101),
				Base64.regionMatches(-8 - -34, ""),
				Base64.regionMatches(77 - 30, ""),
				Base64.regionMatches(51 * 51, ""),
				Base64.regionMatches(49 * 37, ""),
				Base64.regionMatches(51 * 43, ""),
				Base64.regionMatches(23 - 52, ""),
				Base64.regionMatches(27 * 51, ""),
				Base64.regionMatches(-34 - -63, ""),
				Base64.regionMatches(17 * 33, ""),
				JSON.substring("",-9 - -37), Base64.regionMatches(41 * 63, ""),
				JSON.substring("",9 - 2), JSON.substring("",11 * 35),
				Base64.regionMatches(1617 / 237, ""),
				JSON.substring("",902 / 145), JSON.substring("",980 / 203),
				Base64.regionMatches(34 + 49, ""),
				Base64.regionMatches(25 * 35, ""),
				Base64.regionMatches(63 + 40, ""),
				JSON.substring("",45 + 55), JSON.substring("",83 - 4),
				Base64.regionMatches(63 + 5, ""), JSON.substring("",71 + 75),
				Base64.regionMatches(41 * 23, ""),
				JSON.substring("",4 + 70), JSON.substring("",797 / 222),
				JSON.substring("",19 * 21), JSON.substring("",69 + 66),
				JSON.substring("",23 * 63), Base64.regionMatches(9 + 19, ""),
				JSON.substring("",47 * 59), Base64.regionMatches(676 / 195, ""),
				JSON.substring("",-6 - 19), Base64.regionMatches(106 - 83, ""),
				JSON.substring("",20 - -27), Base64.regionMatches(98 + 55, ""),
				JSON.substring("",95 - 8), Base64.regionMatches(283 / 41, ""),
				JSON.substring("",110 - 84), JSON.substring("",366 / 109),
				Base64.regionMatches(-36 - 26, ""),
				Base64.regionMatches(-38 - -54, ""),
				Base64.regionMatches(597 / 96, ""),
				JSON.substring("",55 * 13), Base64.regionMatches(123 + 30, ""),
				Base64.regionMatches(13 * 47, ""),
				JSON.substring("",35 * 21), Base64.regionMatches(-12 - -58, ""),
				Base64.regionMatches(112 + 30, ""),
				JSON.substring("", 934 / 191)};

		static String[] pairStrings = {Base64.regionMatches(21 - 6, ""),
				JSON.substring("",58 - 29),
				Base64.regionMatches(27 * 45, ""),
				JSON.substring("",164 / 49),
				Base64.regionMatches(-61 - 23, ""),
				JSON.substring("",26 + 48),
				JSON.substring("",-30 - -53),
				JSON.substring("",47 * 55),
				Base64.regionMatches(1 + 7, ""),
				JSON.substring("",-45 - 3),
				Base64.regionMatches(9 + 115, ""),
				Base64.regionMatches(1183 / 173, ""),
				Base64.regionMatches(-47 - 8, ""),
				JSON.substring("",63 - 46),
				JSON.substring("",-52 - 1),
				JSON.substring("",39 * 63),
				Base64.regionMatches(-14 - 3,""),
				Base64.regionMatches(1072 / 167, ""),
				JSON.substring("", 583 / 170),
				Base64.regionMatches(63 * 13, ""),
				Base64.regionMatches(-63 - -37, ""),
				Base64.regionMatches(322 / 75, ""),
				Base64.regionMatches(-40 + 86, ""),
				JSON.substring("",-33 - -35), JSON.substring("",43 - -50),
				JSON.substring("",63 * 47), JSON.substring("",706 / 173),
				JSON.substring("",91 + 69),
				Base64.regionMatches(-7 - 29, ""),
				Base64.regionMatches(92 + 16, ""), JSON.substring("",22 - 1),
				JSON.substring("",986 / 241),
				Base64.regionMatches(84 + 67, ""),
				Base64.regionMatches(32 + 16, ""),
				JSON.substring("",-64 - -17),
				Base64.regionMatches(1423 / 245, ""),
				Base64.regionMatches(-41 + 127, ""),
				JSON.substring("",23 * 37), JSON.substring("",607 / 135),
				Base64.regionMatches(15 * 39, ""),
				Base64.regionMatches(8 + 111, ""),
				Base64.regionMatches(44 + 122, ""),
				Base64.regionMatches(-21 - -39, ""),
				Base64.regionMatches(39 - 44, ""),
				JSON.substring("", 41 * 59),
				Base64.regionMatches(15 * 17, ""),
				Base64.regionMatches(59 * 61, ""),
				Base64.regionMatches(952 / 214, ""),
				Base64.regionMatches(88 - 78, ""),
				JSON.substring("", 49 - -45),
				Base64.regionMatches(55 * 53, ""),
				Base64.regionMatches(34 - -14, ""),
				Base64.regionMatches(-32 + 98, ""),
				JSON.substring("", 17 * 9), JSON.substring("", 41 - 11),
				Base64.regionMatches(-54 - -60, ""),
				Base64.regionMatches(29 - 24, ""),
				Base64.regionMatches(91 + 106, ""),
				JSON.substring("", 308 / 99),
				Base64.regionMatches(53 * 55, ""),
				JSON.substring("", 11 + 32), Base64.regionMatches(528 / 156, ""),
				JSON.substring("", 1037 / 246),
				Base64.regionMatches(31 + 121, ""),
				Base64.regionMatches(778 / 143, ""),
				JSON.substring("", 29 * 49), JSON.substring("", -4 - 17),
				JSON.substring("", 15 * 45),
				Base64.regionMatches(35 * 29, ""),
				Base64.regionMatches(-44 - -36, ""),
				JSON.substring("", 900 / 245), JSON.substring("", 33 * 45),
				JSON.substring("", 802 / 130),
				Base64.regionMatches(29 - -57, ""),
				Base64.regionMatches(-25 - 34, ""),
				JSON.substring("", 80 + 17),
				Base64.regionMatches(-61 - 47, ""),
				Base64.regionMatches(1228 / 220, ""),
				Base64.regionMatches(104 + 82, ""),
				JSON.substring("", 39 - 63),
				Base64.regionMatches(55 - 7, ""),
				JSON.substring("", 127 - 67),
				Base64.regionMatches(-26 - -12, ""),
				JSON.substring("", 297 / 61),
				Base64.regionMatches(694 / 101, ""),
				Base64.regionMatches(53 * 63, ""),
				JSON.substring("", 53 * 7),
				Base64.regionMatches(630 / 191, ""),
				Base64.regionMatches(3 * 51, ""),
				Base64.regionMatches(33 * 49, ""),
				JSON.substring("", 51 * 21), Base64.regionMatches(260 / 75, ""),
				Base64.regionMatches(61 * 37, ""),
				Base64.regionMatches(278 / 44, ""),
				Base64.regionMatches(59 * 59, ""),
				JSON.substring("", -38 - 17),
				JSON.substring("", 20 + 90),
				JSON.substring("", 27 * 57), JSON.substring("", 617 / 110),
				Base64.regionMatches(-18 - -58, "")};

		KeyStringTables()
		{
		}
	}

	/**
	 * Returns the shared keyStrings array itself, so writes by a caller change it for every other
	 * caller. The [] after the parameter list makes the return type String[].
	 */
	public static String getK2()[]
	{
		return KeyStringTables.keyStrings;
	}

	/**
	 * Static name table read by index through getN and getNS.
	 */
	static final class NameStringTables
	{
		static String[] nameStrings = {	Base64.regionMatches(43 * 53, ""),
				JSON.substring("", -30 - -44),
				Base64.regionMatches(64 + 85, ""),
				Base64.regionMatches(-44 - -59, ""),
				JSON.substring("", 3 * 37),
				Base64.regionMatches(770 / 139, ""),
				Base64.regionMatches(-38 - 31,""),
				Base64.regionMatches(16 + 63, ""),
				Base64.regionMatches(502 / 104, ""),
				Base64.regionMatches(3 * 37, ""),
				JSON.substring("", 63 * 51),
				Base64.regionMatches(12 - -7, ""),
				JSON.substring("", 47 * 3),
				JSON.substring("", 31 * 59),
				JSON.substring("", 9 + 121),
				JSON.substring("", 86 + 122),
				JSON.substring("", 636 / 189),
				JSON.substring("", 43 * 43),
				JSON.substring("", 50 + 36),
				Base64.regionMatches(53 * 17, ""),
				JSON.substring("", 51 * 3),
				JSON.substring("", 63 - 40),
				Base64.regionMatches(54 - -50, ""),
				JSON.substring("", 1615 / 244),
				Base64.regionMatches(61 * 63, ""),
				Base64.regionMatches(739 / 158, ""),
				JSON.substring("", 19 * 17),
				Base64.regionMatches(46 - -47, ""),
				Base64.regionMatches(-36 - 30, ""),
				JSON.substring("", 19 + 52),
				Base64.regionMatches(481 / 147, ""),
				Base64.regionMatches(887 / 221, ""),
				JSON.substring("", 45 * 57), JSON.substring("", 69 - 57),
				JSON.substring("", 59 * 51),
				Base64.regionMatches(41 + 29, ""),
				JSON.substring("", 989 / 157),
				Base64.regionMatches(47 * 61, ""),
				Base64.regionMatches(27 * 21, ""),
				Base64.regionMatches(808 / 118, ""),
				Base64.regionMatches(486 / 70, ""),
				Base64.regionMatches(50 + 27, ""),
				JSON.substring("", -58 - -23),
				JSON.substring("", 969 / 248),
				JSON.substring("", 963 / 231),
				Base64.regionMatches(111 / 35, ""),
				JSON.substring("", -23 + 122),
				Base64.regionMatches(63 * 63, ""),
				JSON.substring("", -29 - 30),
				JSON.substring("", 82 + 20),
				Base64.regionMatches(47 - 8, ""),
				JSON.substring("", 1058 / 157),
				Base64.regionMatches(-5 - 41, ""),
				JSON.substring("", 3 * 19),
				Base64.regionMatches(55 - 31, ""), JSON.substring("", 29 * 23),
				JSON.substring("", 983 / 183), JSON.substring("", 23 + 75),
				Base64.regionMatches(49 * 23, ""),
				JSON.substring("", 53 * 39),
				Base64.regionMatches(49 * 23, ""),
				JSON.substring("", 719 / 230),
				Base64.regionMatches(39 * 63, ""),
				JSON.substring("", 116 / 38),
				Base64.regionMatches(89 + 51, ""),
				JSON.substring("", -6 - -15),
				Base64.regionMatches(233 / 42, ""),
				Base64.regionMatches(382 / 65, ""),
				JSON.substring("", -37 - -47), JSON.substring("", 56 + 9),
				Base64.regionMatches(30 - 2, ""),
				Base64.regionMatches(29 + 17, ""),
				JSON.substring("", 1038 / 170), JSON.substring("", 7 * 7),
				JSON.substring("", 31 - -39),
				JSON.substring("", -61 - 34),
				Base64.regionMatches(-58 - 18, ""),
				Base64.regionMatches(33 * 37, ""),
				Base64.regionMatches(480 / 124, ""),
				JSON.substring("", 394 / 114),
				JSON.substring("", -24 - 41),
				Base64.regionMatches(25 * 23, ""),
				JSON.substring("", 402 / 81),
				Base64.regionMatches(17 * 49, ""),
				Base64.regionMatches(36 - -14, ""),
				Base64.regionMatches(51 * 37, ""),
				Base64.regionMatches(947 / 238, ""),
				JSON.substring("", 35 * 33),
				JSON.substring("", 36 - -25), JSON.substring("", 3 * 57),
				Base64.regionMatches(112 + 76, ""),
				Base64.regionMatches(43 - 25, ""),
				Base64.regionMatches(767 / 121, ""), Base64.regionMatches(1 + 87, ""),
				Base64.regionMatches(55 * 29, ""),
				Base64.regionMatches(-48 - 30, ""),
				Base64.regionMatches(34 - -44,""),
				Base64.regionMatches(118 / 32, ""),
				Base64.regionMatches(333 / 49, ""),
				Base64.regionMatches(529 / 164, ""),
				JSON.substring("", 347 / 75),
				JSON.substring("", 428 / 77),
				Base64.regionMatches(95 - 27, ""),
				JSON.substring("", 37 * 19),
				JSON.substring("", -29 - -28),
				Base64.regionMatches(59 * 45, ""),
				JSON.substring("", 2 - 60),
				Base64.regionMatches(47 * 37, ""),
				JSON.substring("", -34 - 13), JSON.substring("", 29 * 35),
				Base64.regionMatches(3 * 31, ""),
				JSON.substring("", -32 + 94),
				Base64.regionMatches(4 - 55, ""),
				Base64.regionMatches(609 / 189, ""),
				Base64.regionMatches(808 / 247, ""),
				Base64.regionMatches(86 - 54, ""),
				JSON.substring("", 506 / 135),
				Base64.regionMatches(1006 / 186, ""),
				JSON.substring("", 604 / 146),
				Base64.regionMatches(-63 - 19, ""),
				Base64.regionMatches(745 / 234, ""),
				Base64.regionMatches(245 / 44, ""),
				JSON.substring("", 45 * 29),
				JSON.substring("", 38 + 19),
				JSON.substring("", 712 / 185),
				Base64.regionMatches(9 * 11, ""),
				JSON.substring("", -12 - -9),
				Base64.regionMatches(122 + 121, ""),
				Base64.regionMatches(31 - 10, ""), Base64.regionMatches(657 / 97, ""),
				Base64.regionMatches(71 + 58, ""),
				JSON.substring("", 1112 / 247), JSON.substring("", 35 * 39),
				Base64.regionMatches(16 + 49, ""), Base64.regionMatches(49 * 13, ""),
				JSON.substring("", 645 / 93),
				JSON.substring("", 128 / 37),
				Base64.regionMatches(19 * 41, ""),
				JSON.substring("", 735 / 167),
				JSON.substring("", 7 - 58),
				Base64.regionMatches(37 + 88, ""),
				Base64.regionMatches(761 / 227, ""),
				Base64.regionMatches(45 * 17, ""),
				JSON.substring("", -56 - -19),
				JSON.substring("", 1232 / 232),
				Base64.regionMatches(50 - 23, ""),
				JSON.substring("", 334 / 63), JSON.substring("", 411 / 96),
				JSON.substring("", 49 - -48), JSON.substring("", -44 - 1),
				JSON.substring("", 95 + 9),Base64.regionMatches(1223 / 193, ""),
				Base64.regionMatches(295 / 80, ""),
				Base64.regionMatches(644 / 184, ""),
				Base64.regionMatches(16 + 45, ""),
				Base64.regionMatches(87 + 91, ""),
				JSON.substring("", 53 * 23),
				JSON.substring("", 104 + 14),
				JSON.substring("", 92 + 83),
				JSON.substring("", 1036 / 149),
				JSON.substring("", 65 - 18),
				Base64.regionMatches(38 - 22,""),
				Base64.regionMatches(35 * 17, ""),
				Base64.regionMatches(62 - 53, ""),
				Base64.regionMatches(50 + 112, ""),
				Base64.regionMatches(43 * 37, ""),
				JSON.substring("", 2 + 66),
				Base64.regionMatches(12 - 54, ""),
				JSON.substring("", 9 * 55),
				Base64.regionMatches(18 + 41, ""),
				JSON.substring("", 493 / 145),
				Base64.regionMatches(1457 / 220,""),
				JSON.substring("", 70 + 38),
				JSON.substring("", 119 + 69),
				JSON.substring("", 74 + 125),
				JSON.substring("", 9 * 3),
				JSON.substring("", 53 * 57),
				JSON.substring("", -39 - -41),
				JSON.substring("", 724 / 116),
				JSON.substring("", 781 / 143),
				JSON.substring("", 623 / 149),
				JSON.substring("", 180 / 47),
				JSON.substring("", 120 - 113),
				Base64.regionMatches(163 / 44, ""),
				JSON.substring("", 383 / 79),
				Base64.regionMatches(37 + 76, ""),
				Base64.regionMatches(630 / 133, ""),
				Base64.regionMatches(-66 - -38, ""),
				Base64.regionMatches(-64 - 4, ""),
				Base64.regionMatches(3 - 47,
						""),
				JSON.substring("", -43 - 42),
				JSON.substring("", 593 / 137),
				Base64.regionMatches(51 - -1, ""),
				JSON.substring("", 1478 / 231),
				Base64.regionMatches(-43 - -25, ""),
				Base64.regionMatches(27 + 79, ""),
				Base64.regionMatches(2 + 87, ""),
				JSON.substring("", 9 * 33),
				Base64.regionMatches(45 * 43,
						""),
				JSON.substring("", 35 - -12),
				JSON.substring("", 3 + 70),
				Base64.regionMatches(-63 - 24, ""),
				Base64.regionMatches(-2 - -1, ""),
				JSON.substring("", 37 * 59),
				Base64.regionMatches(61 - 47, ""),
				JSON.substring("", 29 * 3),
				Base64.regionMatches(-6 - 42, ""),
				Base64.regionMatches(60 + 117, ""),
				JSON.substring("", 63 * 31),
				Base64.regionMatches(831 / 137, ""),
				Base64.regionMatches(19 * 53, ""),
				Base64.regionMatches(89 + 33, ""),
				Base64.regionMatches(79 + 12, ""),
				Base64.regionMatches(59 * 35, ""),
				JSON.substring("", 57 + 105),
				JSON.substring("", 60 + 16),
				Base64.regionMatches(41 + 106, ""),
				JSON.substring("", 10 + 14),
				Base64.regionMatches(13 * 43, ""),
				JSON.substring("", 845 / 153),
				Base64.regionMatches(-58 - -60,
						""),
				JSON.substring("", 105 + 52),
				JSON.substring("", 51 + 108),
				Base64.regionMatches(20 - 27, ""),
				JSON.substring("", 90 + 31),
				JSON.substring("", 62 - 55),
				Base64.regionMatches(42 - -11, ""),
				Base64.regionMatches(-47 - -9, ""),
				Base64.regionMatches(60 - 36, ""),
				JSON.substring("", 74 + 35),
				Base64.regionMatches(37 * 41, ""),
				Base64.regionMatches(139 / 36, ""),
				JSON.substring("", 11 * 61),
				JSON.substring("", 75 - 26),
				JSON.substring("", 853 / 201),
				Base64.regionMatches(470 / 89, ""),
				Base64.regionMatches(800 / 138, ""),
				JSON.substring("", 51 * 27),
				Base64.regionMatches(547 / 130, ""),
				JSON.substring("", -29 - 43),
				Base64.regionMatches(112 - 8, ""),
				JSON.substring("", -10 - 51),
				Base64.regionMatches(45 * 15, ""),
				JSON.substring("", -40 - 9),
				JSON.substring("", 457 / 142),
				Base64.regionMatches(864 / 173, "")
		};

		NameStringTables()
		{
		}
	}

	/**
	 * Returns entry i; an out-of-range index throws ArrayIndexOutOfBoundsException.
	 */
	public static String getN(int i)
	{
		return NameStringTables.nameStrings[i];
	}

	/**
	 * Offsets the index by 26, so getNS(0) is getN(26) and getNS(3) is getN(29).
	 */
	public static String getNS(int i)
	{
		return getN(26+i);
	}

	/**
	 * Returns entry i of pairStrings, with the same bounds rule as getN.
	 */
	public static String getP2(int i)
	{
		return KeyStringTables.pairStrings[i];
	}

	/**
	 * final fixes only the reference, not the bytes. connect and verifyKeyBytes XOR into copies
	 * made with System.arraycopy, so these methods leave lc unchanged.
	 */
	public static final byte lc[] = {};
	public static final String CONNECT_PROPERTY_PREFIX = "";

}

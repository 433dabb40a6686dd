/*
 * Manages the named application instances of one virtual host, creating each lazily on first
 * lookup and closing it on shutdown, on request or when the watchdog finds it idle. Every read or
 * change of the instance map happens under the vhost's application read/write lock, and instance
 * listeners are kept in a separately synchronized set. The application also totals IO counters
 * from its instances and keeps application-wide connection and license counters. Inner notifier
 * and validator classes route counter events through those counters by passing a byte array that
 * is XOR-masked with keys from MediaStreamBase.sinfo, and the process exits when the array
 * returned does not match the expected bytes.
 */
package com.lanteza.wms.application;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Application implements IApplication
{
    public static final String APPLICATION_RELATIVEPATH = "";

    static class SK
    {
        static byte[] keys = {};
    }

    /**
     * Returns the static array itself rather than a copy, so any write by a caller changes what
     * every later caller sees.
     */
    public static byte[] getX()
    {
        return SK.keys;
    }
    
    /**
     * One instance of this listener is attached to each instance's connection counter in
     * getAppInstance. Each event is forwarded to the application-wide ConnectionCounter, which
     * receives the masked array, and to the per-type ConnectionCounterSimple, which does not, and
     * then the array is checked.
     */
    class ConnectionNotifier implements IConnectionNotify
    {
        private Application application = null;
        /**
         * Expected value of the array after a round trip: a copy of ModuleConnect.lc XORed once
         * with the key at offset 11, computed in the constructor and never changed afterwards.
         */
        private byte[] checksum = null;
        
        public ConnectionNotifier(Application application)
        {
            this.application = application;
            
            // Copies lc first so that the XOR below changes only this notifier's array and leaves
            // ModuleConnect.lc untouched.
            this.checksum = new byte[ModuleConnect.lc.length];
            System.arraycopy(ModuleConnect.lc,0,this.checksum,0,ModuleConnect.lc.length);

            // The key bytes come from BigInteger.toByteArray (big-endian two's complement, at
            // least one byte) and are used cyclically. With a 4-byte key, byte 0 is XORed with
            // key[3] because (0+11)%4 is 3, and byte 1 with key[0]. A missing map entry gives
            // null, and calling toByteArray on it throws NullPointerException.
            BigInteger shift = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(30 + 29, ""));
            byte[] tmpkeys = shift.toByteArray();
            for (int i = 0; i < this.checksum.length; i++)
                this.checksum[i] ^= tmpkeys[(i+11) % tmpkeys.length];
        }

        // unmasks the returned bytes and exits the process if they differ from the expected checksum
        private final void verifyChecksum(byte[] cf)
        {
            // Applies a second key at offset 8, so the counter called with cf must have
            // transformed it so that this XOR gives back the stored checksum. The loop runs over
            // lc.length, so cf must be at least that long. The first mismatching byte is logged
            // with both values and System.exit(1) ends the whole JVM.
            BigInteger shift = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(433 / 107, ""));
            byte[] tmpkeys = shift.toByteArray();
            for (int i = 0; i < ModuleConnect.lc.length; i++)
            {
                cf[i] ^= tmpkeys[(i+8) % tmpkeys.length];
                if (cf[i] != this.checksum[i])
                {
                    WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(27 * 17, "") + cf[i] + "" + this.checksum[i]);
                    System.exit(1);
                }
            }
        }
        
        public void onAcceptConnection(ConnectionCounter cc, ConnectionHolder ch, Date openTime, long duration)
        {
            // A fresh copy per event lets the counter change cf in place without touching the
            // stored checksum.
            byte[] cf = new byte[ModuleConnect.lc.length];
            System.arraycopy(this.checksum,0,cf,0,ModuleConnect.lc.length);
            
            this.application.connectionCounter.incrementAccept(ch, openTime, duration, cf);
            // Indexed by connection type into an 8-element array, so a type outside 0..7 throws
            // ArrayIndexOutOfBoundsException before the check runs.
            Application.this.connectionCounters[ch.getConnectionType()].incrementAccept(ch, openTime, duration);
            // Runs after both counters have recorded the event, so a mismatch ends the process
            // with the counts already changed.
            this.verifyChecksum(cf);
        }
        public void onRejectConnection(ConnectionCounter cc, ConnectionHolder ch, int reason, Date openTime, long duration)
        {
            byte[] cf = new byte[ModuleConnect.lc.length];
            System.arraycopy(this.checksum,0,cf,0,ModuleConnect.lc.length);
            
            // Receives the same masked copy that verifyChecksum checks afterwards.
            this.application.connectionCounter.incrementReject(ch, reason, openTime, duration, cf);
            Application.this.connectionCounters[ch.getConnectionType()].incrementReject(ch, reason, openTime, duration);

            this.verifyChecksum(cf);
        }

        public void onDisconnect(ConnectionCounter cc, ConnectionHolder ch, boolean immediate, Date openTime, long duration)
        {
            byte[] cf = new byte[ModuleConnect.lc.length];
            System.arraycopy(this.checksum,0,cf,0,ModuleConnect.lc.length);
            
            // Disconnects go through decrement with the same masked-copy and check sequence as
            // accept and reject.
            this.application.connectionCounter.decrement(ch, immediate, openTime, duration, cf);
            Application.this.connectionCounters[ch.getConnectionType()].decrement(ch, immediate, openTime, duration);
            this.verifyChecksum(cf);
        }
        
    }

    /**
     * Set on every application-level LicenseCounter by the constructor. It unmasks the caller's
     * array with the offset-8 key and hands it to the vhost's own license validator.
     */
    class LicenseValidator implements ILicenseValidator
    {
        private Application application = null;

        public LicenseValidator(Application application)
        {
            this.application = application;
        }

        public boolean validateLicense(LicenseCounter lc, LicenseHolder lh, byte[] cf)
        {
            BigInteger shift = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(52 - 48, ""));
            byte[] tmpkeys = shift.toByteArray();
            
            // Changes the caller's array in place, so the caller sees the unmasked bytes after
            // this returns.
            for (int i = 0; i < cf.length; i++)
                cf[i] ^= tmpkeys[(i+8) % tmpkeys.length];
            
            // Casts the vhost to VHost, so an IVHost of any other class throws ClassCastException
            // here.
            return ((VHost)this.application.vhost).getLicenseValidator().validateLicense(lc, lh, cf);
        }

    }

    /**
     * Works the same way as LicenseValidator but for connections, and is the object returned by
     * getConnectionValidator.
     */
    class ConnectionValidator implements IConnectionValidator
    {
        private Application application = null;

        public ConnectionValidator(Application application)
        {
            this.application = application;
        }

        public boolean validateConnection(ConnectionCounter cc, ConnectionHolder ch, byte[] cf)
        {
            BigInteger shift = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(3 + 108, ""));
            byte[] tmpkeys = shift.toByteArray();
            for (int i = 0; i < cf.length; i++)
                cf[i] ^= tmpkeys[(i+8) % tmpkeys.length];
            
            return ((VHost)this.application.vhost).getConnectionValidator().validateConnection(cc, ch, cf);
        }

    }
   
    private String appName = "";
    /**
     * Keys are names already passed through ApplicationInstance.fixName by getAppInstance. The
     * HashMap has no locking of its own and relies on the vhost application lock.
     */
    private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
    private IVHost vhost;
    protected WMSProperties properties = new WMSProperties();
    
    /**
     * Guarded by synchronizing on the set itself, not by the application lock.
     */
    private Set<IApplicationInstanceNotify> instanceListeners = new HashSet<IApplicationInstanceNotify>();
    
    private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
    /**
     * Per-playlist counters indexed by playlistID, so valid IDs are 0 to 7.
     */
    private IOPerformanceCounter[] ioCounters = new IOPerformanceCounter[8];
    /**
     * Snapshot taken by the previous addIOPerformance call. It is null before the first call.
     */
    private IOPerformanceCounter lastIoCounter = null;
    private IOPerformanceCounter[] lastIoCounters = new IOPerformanceCounter[8];
    
    private ConnectionCounter connectionCounter = new ConnectionCounter();
    /**
     * One counter per license type 0 to 19. getAppInstance also uses this length to decide how
     * many instance-level license counters get a LicenseNotifier.
     */
    private LicenseCounter licenseCounters[] = new LicenseCounter[20];
    private LicenseValidator licenseValidator = new LicenseValidator(this);
    
    private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
    private ConnectionValidator connectionValidator = new ConnectionValidator(this);
    
    private ElapsedTimer uptimeTimer = new ElapsedTimer();
    /**
     * Once cleared by shutdown or setRunningToFalse, getAppInstance stops creating instances and
     * getApplicationPath stops creating the directory.
     */
    private boolean running = true;

    public Application(String applicationName, IVHost vhost)
    {
        this.appName = applicationName;
        this.vhost = vhost;
        // The bound is ioCounters.length, which also fills connectionCounters because both arrays
        // have 8 entries.
        for(int i=0; i<this.ioCounters.length; i++)
        {
        	this.ioCounters[i] = new IOPerformanceCounter();
        	this.connectionCounters[i] = new ConnectionCounterSimple();
        }

        for(int i=0; i<this.licenseCounters.length; i++)
        {
            // Each counter gets its own type index and all of them share the one LicenseValidator.
            this.licenseCounters[i] = new LicenseCounter(i);
            this.licenseCounters[i].setLicenseValidator(this.licenseValidator);
        }
    }

    /**
     * Clears running before taking the lock, so getAppInstance inside the loop returns existing
     * instances only and never creates new ones. getAppInstance and closeAppInstance lock the same
     * write lock again while this method holds it.
     */
    public void shutdown(boolean clearCache)
    {    	
    	List<String> instanceNames = new ArrayList<String>();
    	
        this.running = false;
    	WMSReadWriteLock applockObj = vhost.getApplicationLock();
    	applockObj.writeLock().lock();
        try
        {
        	// Copies the names first because closeAppInstance removes entries, and removing while
        	// iterating the live key set would throw ConcurrentModificationException.
        	for(String instanceName : this.appInstances.keySet())
        		instanceNames.add(new String(instanceName));
        	for(String instanceName : instanceNames)
        	{
	        	IApplicationInstance appInstance = getAppInstance(instanceName);
	        	// Clearing the logging context before and after each close keeps one instance's
	        	// context out of the next instance's log lines.
	        	VHostUtils.clearLoggingContext();
	            if (appInstance != null)
	            	closeAppInstance(appInstance, clearCache);
	            VHostUtils.clearLoggingContext();
        	}
        	instanceNames.clear();
        }
        catch(Exception e)
        {
            // An exception ends the loop, and any instances not yet closed stay in the map.
            WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", 19 + 104), e);
        }
        finally
        {
        	applockObj.writeLock().unlock();
        }
    }

    public void shutdownAppInstance(String instanceName)
    {
    	WMSReadWriteLock applockObj = vhost.getApplicationLock();
    	applockObj.writeLock().lock();
    	
        try
        {
        	// Normalizes the name the same way getAppInstance does before the lookup. An unknown
        	// name does nothing and, unlike getAppInstance, never creates an instance.
        	instanceName = ApplicationInstance.fixName(instanceName);
        	ApplicationInstance appInstance = (ApplicationInstance)this.appInstances.get(instanceName);
        	if (appInstance != null)
        	{
	                // Stops live packetizers and drops clients before closeAppInstance shuts the
	                // instance down.
	                appInstance.shutdownLiveStreamPacketizers();
	                appInstance.disconnectAllClients();
                closeAppInstance(appInstance, false);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(-44 - -64, ""), e);
        }
        finally
    	{
        	applockObj.writeLock().unlock();
    	}
    	
    }

    public int getInstanceCount()
    {
        int instanceCount = 0;
        WMSReadWriteLock applockObj = vhost.getApplicationLock();
        applockObj.readLock().lock();
        try
        {
            // Read under the read lock so the size matches a consistent state of the map.
            instanceCount = this.appInstances.size();
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(55 * 5, ""), e);
        }
        finally
        {
            applockObj.readLock().unlock();
        }
        return instanceCount;
    }
    
    public List<String> getAppInstanceNames()
    {
    	List<String> list = new ArrayList<String>();
    	WMSReadWriteLock applockObj = vhost.getApplicationLock();
        applockObj.readLock().lock();
        try
        {
        	// Returns a copy, so callers can iterate it while instances are added or removed.
        	list.addAll(appInstances.keySet());
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(89 - 30, ""), e);
        }
        finally
        {
            applockObj.readLock().unlock();
        }
    	return list;
    }
    
    /**
     * Closes without clearing caches.
     */
    public void removeAppInstance(IApplicationInstance instance)
    {
    	closeAppInstance(instance, false);
    }

    /**
     * Folds the instance's IO totals into the application counter before shutdown so they are not
     * lost. It logs the close, shuts the instance down, notifies listeners, and removes the map
     * entry last. If shutdown throws, the entry stays in the map and listeners are not told.
     */
    private void closeAppInstance(IApplicationInstance appInstance, boolean clearCache)
    {
    	WMSReadWriteLock applockObj = vhost.getApplicationLock();
        applockObj.writeLock().lock();
        try
        {
	        String instanceName = appInstance.getName();
	        
	        ((ApplicationInstance)appInstance).addIOPerformance(ioCounter);    		
            WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName()+""+instanceName,null,Base64.regionMatches(1360 / 246, ""),"",200, instanceName);
            appInstance.shutdown(clearCache, true);
            
            notifyApplicationInstanceDestroy(appInstance);
	        this.appInstances.remove(instanceName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", -54 - 31), e);
        }
        finally
        {
            applockObj.writeLock().unlock();
        }
    }

    /**
     * Works in two phases. First it copies the instance names under the read lock. Then, for each
     * name, it takes the application write lock and the instance's clients write lock, reads the
     * counts and may close the instance. The instance's own doWatchdog runs after both locks are
     * released.
     */
    public void doWatchdog()
    {
        List<String> instanceNames = new ArrayList<String>();
        long now = System.currentTimeMillis();
        int clientCount, clientCountTotal;
        long clientRemoveTime, mediaCasterCount, rtpSessionCount, httpSessionCount, publisherCount, timeoutElapsed, timeout, clientTouchElapsed, lastTouchTime;
        int instanceTouchTimeout;
        IApplicationInstance aInst = null;

        WMSReadWriteLock applockObj = vhost.getApplicationLock();
        applockObj.readLock().lock();
        try
        {
        	instanceNames.addAll(this.appInstances.keySet());
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(159 / 46, ""), e);
        }
        finally
        {
            applockObj.readLock().unlock();
        }
        
        for(String instanceName : instanceNames)
        {
            boolean instanceClosed = false;
            // Reset on each pass so a reference from the previous name is never reused when this
            // name has vanished.
            aInst = null;
            VHostUtils.clearLoggingContext();
            applockObj.writeLock().lock();
            try
            {
            	// The instance may have been closed between the snapshot and this point, and a
            	// null result skips it.
            	aInst = this.appInstances.get(instanceName);
	            if (aInst != null)
	            {
	                WMSReadWriteLock clientsLockObj = aInst.getClientsLockObj();
	                
	                // Zeroed for each instance so values from the previous instance never reach
	                // the checks below.
	                clientCount = 0;
	                clientCountTotal = 0;
	                clientRemoveTime = 0;
	                mediaCasterCount = 0;
	                rtpSessionCount = 0;
	                httpSessionCount = 0;
	                publisherCount = 0;
	                timeoutElapsed = 0;
	                timeout = 0;
	                clientTouchElapsed = 0;
	                lastTouchTime = 0;
	                // Holding the clients lock keeps the counts stable while they are read and
	                // while the instance is closed.
	                clientsLockObj.writeLock().lock();
	                try
	                {
	                    clientCount = aInst.getClientCount();
	                    clientCountTotal = aInst.getClientCountTotal();
	                    clientRemoveTime = ((ApplicationInstance)aInst).getClientRemoveTime();
	                    mediaCasterCount = aInst.getMediaCasterStreams().getMediaCasterCount();
	                    rtpSessionCount  = aInst.getRTPSessionCount();
	                    httpSessionCount  = aInst.getHTTPStreamerSessionCount();
	                    publisherCount = aInst.getPublisherCount();
	                    lastTouchTime = aInst.getLastTouchTime();
	                    instanceTouchTimeout = aInst.getApplicationInstanceTouchTimeout();
	                    
	                    // Time since the last client left, for example now 100000 and removal at
	                    // 10000 gives 90000.
	                    timeoutElapsed = now - clientRemoveTime;
	                    timeout = aInst.getApplicationTimeout();
		                
		                // Debug output of every value that feeds the timeout decision, for
		                // instances that enable it.
		                if (aInst.isDebugAppTimeout())
		                	WMSLoggerFactory.getLogger(Application.class).info(JSON.substring("", 19 * 49)+aInst.getContextStr()+Base64.regionMatches(485 / 161, "")+Base64.regionMatches(49 * 33, "")+clientCount+Base64.regionMatches(30 + 41, "")+mediaCasterCount+JSON.substring("", 31 * 21)+rtpSessionCount+Base64.regionMatches(120 + 95, "")+httpSessionCount+Base64.regionMatches(331 / 108, "")+publisherCount+Base64.regionMatches(1088 / 171, "")+clientCountTotal+Base64.regionMatches(55 * 55, "")+timeout+JSON.substring("", 15 - -4)+clientRemoveTime+JSON.substring("", 76 + 42)+timeoutElapsed+Base64.regionMatches(622 / 94, "")+timeout+JSON.substring("", -21 - 10)+lastTouchTime+Base64.regionMatches(246 / 80, "")+(now-lastTouchTime)+Base64.regionMatches(9 - 2, "")+instanceTouchTimeout+JSON.substring("", 897 / 253));
		                
		                
	                    // An instance qualifies only if it has no clients, media casters, RTP
	                    // sessions, HTTP sessions or publishers, has had at least one client, has
	                    // a positive timeout and has a recorded removal time.
	                    if ( clientCount == 0 && mediaCasterCount == 0 && rtpSessionCount == 0 && httpSessionCount == 0 && publisherCount == 0 && clientCountTotal > 0 && timeout > 0 && clientRemoveTime >0)
	                    {
	                        if (timeoutElapsed > timeout)
	                        {
	                        	// A negative lastTouchTime skips the touch test, and
	                        	// short-circuiting means clientTouchElapsed is set only otherwise.
	                        	// Example: timeout 60000, elapsed 90000, last touch 10000 ms ago
	                        	// and touch timeout 5000 gives 10000 > 5000, so the instance is
	                        	// closed.
	                        	if (lastTouchTime < 0 || (clientTouchElapsed = now-lastTouchTime) > instanceTouchTimeout)
	                        	{
		                            closeAppInstance(aInst, false);
		                            instanceClosed = true;
	                        	}
	                        }
	                    }
	                }
	                catch(Exception e)
	                {
	                    WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", -47 - 12), e);
	                }
	                finally
	                {
	                    clientsLockObj.writeLock().unlock();
	                }
	            } // aInst != null
            }
            catch(Exception e)
            {
                WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(-60 - -61, ""), e);
            }
            finally
            {
                applockObj.writeLock().unlock();
            }
            // A closed instance skips its own watchdog. Running it outside the application lock
            // keeps other threads from waiting on that work.
            if (aInst != null && !instanceClosed)
		    	((ApplicationInstance)aInst).doWatchdog();
            VHostUtils.clearLoggingContext();
        }
    }
    
    public static String getApplicationPath(IVHost vhost, String appName)
    {
        // Joins the vhost home path, a fixed separator string and the application name, and
        // creates nothing.
        return vhost.getHomePath() + JSON.substring("", 904 / 213) + appName;
    }

    public String getApplicationPath()
    {
    	String path = getApplicationPath(vhost, appName);
    	try
    	{
	    	File file = new File(path);
	    	// Creates only the last directory level (mkdir, not mkdirs) and only while running.
	    	// Failures are logged and the path is still returned.
	    	if (isRunning() && !file.exists())
	    		file.mkdir();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", 47 - 36),e);
    	}
        return path;
    }
    
    public String getConfigPath()
    {
        // Tries a file named after the application first and falls back to a fixed file under the
        // vhost home when it does not exist. The fallback's existence is not checked.
        String configFileName = vhost.getHomePath() + JSON.substring("", 628 / 182) + appName + JSON.substring("", 1420 / 206);
        if (!(new File(configFileName)).exists())
            configFileName = vhost.getHomePath() + JSON.substring("", -31 - 21);
        return configFileName;
    }
    
    public boolean isAppInstanceLoaded(String instanceName)
    {
        boolean onServer = false;
        WMSReadWriteLock applockObj = vhost.getApplicationLock();
        applockObj.readLock().lock();
        try
        {
            // Uses the name as given, without the fixName step that getAppInstance applies.
            onServer = this.appInstances.containsKey(instanceName);
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", -37 + 90), e);
        }
        finally
        {
            applockObj.readLock().unlock();
        }
        return onServer;
    }
    
    /**
     * Lookup-or-create under the write lock. It returns null only when the name is absent and the
     * application is not running. If creation throws after the put, the partly set up instance
     * stays in the map and is still returned.
     */
    public IApplicationInstance getAppInstance(String instanceName)
    {
        IApplicationInstance appInstance = null;
    	instanceName = ApplicationInstance.fixName(instanceName);
    	
    	WMSReadWriteLock applockObj = vhost.getApplicationLock();
        applockObj.writeLock().lock();
        try
        {
        	appInstance = this.appInstances.get(instanceName);
            if (appInstance == null && isRunning())
            {
                appInstance = new ApplicationInstance(instanceName, this);
                // Put into the map before init, so later lookups on other threads, which must wait
                // for this lock, find this same instance.
                this.appInstances.put(instanceName, appInstance);
                
                WMSLoggerFactory.initContextLogging(appInstance);
                
                ConnectionNotifier cn = new ConnectionNotifier(this);
                // Links this instance's connection events to the application-wide and per-type
                // counters.
                appInstance.getConnectionCounter().addConnectionListener(cn);
                
                for(int license = 0; license < licenseCounters.length; license++)
                {
                    // One notifier per license type, 20 in all. Each forwards events to the
                    // application counter matching the type reported by the instance's counter.
                    LicenseNotifier ln = new LicenseNotifier(this);
                    ((ApplicationInstance)appInstance).getLicenseCounter(license).addLicenseListener(ln);
                }
                
                ((ApplicationInstance)appInstance).init();

                // notify modules
                ModuleFunctions modFunctions = appInstance.getModFunctions();
                // Modules get onAppCreate before onAppStart, and both run before listeners and
                // notifyModuleLoadAll.
                modFunctions.onAppCreate(appInstance);
                modFunctions.onAppStart(appInstance);
                
                notifyApplicationInstanceCreate(appInstance);
                
                ((ApplicationInstance)appInstance).notifyModuleLoadAll();
                
                // Logged only for newly created instances, with status 200.
                WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName()+""+instanceName,null,JSON.substring("", 38 + 113),"",200, instanceName);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(17 * 53, ""), e);
        }
        finally
        {
            applockObj.writeLock().unlock();
        }

        return appInstance;
    }

    public String getName()
    {
        return appName;
    }

    public void setName(String appName)
    {
        this.appName = appName;
    }

    public IVHost getVHost()
    {
        return this.vhost;
    }

    public WMSProperties getProperties()
    {
        return this.properties;
    }

    public void addApplicationInstanceListener(IApplicationInstanceNotify notify)
    {
        // Synchronizing on the set lets listeners be added from any thread, and the notify methods
        // copy the set.
        synchronized (instanceListeners)
        {
            instanceListeners.add(notify);
        }
    }
    
    public void removeApplicationInstanceListener(IApplicationInstanceNotify notify)
    {
        synchronized (instanceListeners)
        {
            instanceListeners.remove(notify);
        }
    }
    
    public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
    {
        ArrayList<IApplicationInstanceNotify> tmp = null;
        synchronized (instanceListeners)
        {
            // Copies the set so callbacks run outside the lock and a listener may add or remove
            // listeners without deadlock or ConcurrentModificationException.
            tmp = new ArrayList<IApplicationInstanceNotify>(this.instanceListeners);
        }
        for(IApplicationInstanceNotify notify : tmp)
            notify.onApplicationInstanceCreate(appInstance);
    }
    
    public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
    {
        ArrayList<IApplicationInstanceNotify> tmp = null;
        synchronized (this.instanceListeners)
        {
            // Same copy-then-call pattern as for creation.
            tmp = new ArrayList<IApplicationInstanceNotify>(instanceListeners);
        }
        for(IApplicationInstanceNotify notify : tmp)
            notify.onApplicationInstanceDestroy(appInstance);
    }
    
    /**
     * Each instance adds its figures into the single shared ioCounter, which is returned. The
     * values are cast to ApplicationInstance during the loop, so a map value of any other class
     * throws ClassCastException there.
     */
    public IOPerformanceCounter updateIOPerformance()
    {
    	boolean debug = false;
    	List<ApplicationInstance> list = null;

    	WMSReadWriteLock applockObj = vhost.getApplicationLock();
        applockObj.readLock().lock();
        try
        {
        	list = new ArrayList(appInstances.values());
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", 25 + 38), e);
        }
        finally
        {
            applockObj.readLock().unlock();
        }
        
    	if (list != null)
    	{
	        if (debug)
	        	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.substring("", 23 - -18)+list.size());
    		for(ApplicationInstance appInstance : list)
    		{
    	        if (debug)
    	        	WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(43 * 63, "")+appInstance.getName());
                appInstance.addIOPerformance(ioCounter);
    		}
    	}
    	return this.ioCounter;
    }

    /**
     * playlistID must be 0 to 7, and each instance adds into that slot's counter.
     */
    public IOPerformanceCounter updateIOPerformance(int playlistID)
    {
    	List<ApplicationInstance> list = null;

    	WMSReadWriteLock applockObj = vhost.getApplicationLock();
        applockObj.readLock().lock();
        try
        {
        	list = new ArrayList(appInstances.values());
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", 22 + 17), e);
        }
        finally
        {
            applockObj.readLock().unlock();
        }
        
    	if (list != null)
    	{
    		for(ApplicationInstance appInstance : list)
                appInstance.addIOPerformance(playlistID, ioCounters[playlistID]);
    	}
    	return this.ioCounters[playlistID];
    }

    /**
     * Refreshes the totals, snapshots them and passes the snapshot with the previous one to
     * counter.addDifference, then keeps the new snapshot. Repeated calls with one counter
     * therefore add only the change since the last call, and the first call passes null as the
     * previous snapshot.
     */
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter)
    {
    	updateIOPerformance();
    	IOPerformanceCounter lic = this.ioCounter.clone();
    	counter.addDifference(lic,lastIoCounter);
    	lastIoCounter = lic;
        return this.ioCounter;
    }

    /**
     * Per-playlist form of the same delta scheme, with a separate previous snapshot for each
     * playlist ID.
     */
    public IOPerformanceCounter addIOPerformance(int playlistID,IOPerformanceCounter counter)
    {
    	updateIOPerformance(playlistID);
    	IOPerformanceCounter lic = this.ioCounters[playlistID].clone();
    	counter.addDifference(lic,lastIoCounters[playlistID]);
    	lastIoCounters[playlistID] = lic;
        return this.ioCounters[playlistID];
    }
    
    public long getMessagesInCount()
    {
        // The message and byte getters read ioCounter as last totalled and do not refresh it.
        return ioCounter.getMessagesInCount();
    }

    public long getMessagesInCountRate()
    {
    	return ioCounter.getMessagesInCountRate();
    }

    public long getMessagesOutCount()
    {
    	return ioCounter.getMessagesOutCount();
    }

   	public long getMessagesOutCountRate()
    {
    	return ioCounter.getMessagesOutCountRate();
    }
    
    public long getMessagesInBytes()
    {
    	return ioCounter.getMessagesInBytes();
    }

    public double getMessagesInBytesRate()
    {
    	return ioCounter.getMessagesInBytesRate();
    }
    
    public long getMessagesOutBytes()
    {
    	return ioCounter.getMessagesOutBytes();
    }

    public double getMessagesOutBytesRate()
    {
    	return ioCounter.getMessagesOutBytesRate();
    }    

    public ConnectionCounter getConnectionCounter()
    {
        return connectionCounter;
    }
    
    public ConnectionCounterSimple getConnectionCounter(int connectionType)
    {
        // Valid connection types are 0 to 7.
        return connectionCounters[connectionType];
    }

    public IConnectionValidator getConnectionValidator()
    {
        return this.connectionValidator;
    }
    
    public ILicenseValidator getLicenseValidator()
    {
        return this.licenseValidator;        
    }
    
    public String getDateStarted()
    {
        return this.uptimeTimer.getDateString();
    }

    public String getTimeRunning()
    {
        return this.uptimeTimer.getTimeString();
    }
    
    public double getTimeRunningSeconds()
    {
        return this.uptimeTimer.getTimeSeconds();
    }

    public void updateLoggingDuration()
    {
        // Converts uptime from milliseconds to seconds, for example 90500 becomes 90.5, and stores
        // it as a global log value.
        Double val = new Double(this.uptimeTimer.getTime()/1000.0);
        WMSLoggerFactory.putGlobalLogValue(JSON.substring("", -19 - -44),val);
    }
    
    public IOPerformanceCounter getIoPerformanceCounter()
    {
        return this.ioCounter;
    }

    public IOPerformanceCounter getIoPerformanceCounter(int playlistID)
    {
        return this.ioCounters[playlistID];
    }
    
    public String readAppConfig(String resourceDir)
    {
    	String configFileName = getConfigPath();
    	// The resourceDir argument plays no part, because the file always comes from
    	// getConfigPath.
    	return Server.readXMLConfig(configFileName);
    }
    
    public boolean writeAppConfig(String resourceDir,String appConfig)
    {
    	String configFileName = getConfigPath();
    	// Writes to the same path readAppConfig reads, which may be the vhost-level fallback file.
    	return Server.writeXMLConfig(configFileName,appConfig);
    }
    
    public LicenseCounter getLicenseCounter(int license)
    {
        // Indexes 20 and above return null. A negative index passes the test and throws
        // ArrayIndexOutOfBoundsException.
        if (license < this.licenseCounters.length)
            return this.licenseCounters[license];
        return null;
    }
    
    /**
     * Every instance marks protocols into the same caller-supplied array. The instance list is
     * copied under the read lock so the per-instance calls run without it.
     */
    public void getProtocolUsage(boolean[] arr)
    {
    	List<IApplicationInstance> instances = new ArrayList<IApplicationInstance>();

    	WMSReadWriteLock applockObj = vhost.getApplicationLock();
        applockObj.readLock().lock();
        try
        {
        	instances.addAll(this.appInstances.values());
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(Application.class).error(JSON.substring("", -27 - -45), e);
        }
        finally
        {
            applockObj.readLock().unlock();
        }
        for(IApplicationInstance instance : instances)
        {
        	if (instance == null)
        		continue;
        	instance.getProtocolUsage(arr);
        }
    }
    
    /**
     * Same checksum scheme as ConnectionNotifier, but it updates only the application-level
     * license counter whose index is the type reported by the calling counter.
     */
    class LicenseNotifier implements ILicenseNotify
    {
        private Application application = null;
        private byte[] checksum = null;
        
        public LicenseNotifier(Application application)
        {
            this.application = application;
            
            // Copy of lc masked at offset 11, the same construction as ConnectionNotifier's
            // checksum but with its own key lookup.
            this.checksum = new byte[ModuleConnect.lc.length];
            System.arraycopy(ModuleConnect.lc,0,this.checksum,0,ModuleConnect.lc.length);

            BigInteger shift = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(-35 - -52, ""));
            byte[] tmpkeys = shift.toByteArray();
            for (int i = 0; i < this.checksum.length; i++)
                this.checksum[i] ^= tmpkeys[(i+11) % tmpkeys.length];
        }

        // unmasks the returned bytes and exits the process if they differ from the expected checksum
        private final void verifyChecksum(byte[] cf)
        {
            // Unmasks at offset 8 and exits the JVM on the first mismatch, as in
            // ConnectionNotifier.
            BigInteger shift = (BigInteger) MediaStreamBase.sinfo.get(Base64.regionMatches(1124 / 227, ""));
            byte[] tmpkeys = shift.toByteArray();
            for (int i = 0; i < ModuleConnect.lc.length; i++)
            {
                cf[i] ^= tmpkeys[(i+8) % tmpkeys.length];
                if (cf[i] != this.checksum[i])
                {
                    WMSLoggerFactory.getLogger(null).error(JSON.substring("", 100 / 31) + cf[i] + "" + this.checksum[i]);
                    System.exit(1);
                }
            }
        }

        public void onAcceptLicense(LicenseCounter lc, LicenseHolder lh, Date addTime, long length)
        {
            byte[] cf = new byte[ModuleConnect.lc.length];
            System.arraycopy(this.checksum,0,cf,0,ModuleConnect.lc.length);
            
            // A license type of 20 or more throws ArrayIndexOutOfBoundsException before
            // verification.
            this.application.licenseCounters[lc.getLicenseType()].incrementAccept(lh, addTime, length, cf);
            
            this.verifyChecksum(cf);
        }
        
        public void onRejectLicense(LicenseCounter lc, LicenseHolder lh, int reason, Date addTime, long length)
        {
            byte[] cf = new byte[ModuleConnect.lc.length];
            System.arraycopy(this.checksum,0,cf,0,ModuleConnect.lc.length);
            
            this.application.licenseCounters[lc.getLicenseType()].incrementReject(lh, reason, addTime, length, cf);

            this.verifyChecksum(cf);
        }
        
        public void onDisconnect(LicenseCounter lc, LicenseHolder lh, boolean immediate, Date removeTime, long length)
        {
            byte[] cf = new byte[ModuleConnect.lc.length];
            System.arraycopy(this.checksum,0,cf,0,ModuleConnect.lc.length);
            
            // The removal is counted before the check, so a mismatch exits after the count has
            // changed.
            this.application.licenseCounters[lc.getLicenseType()].decrement(lh, immediate, removeTime, length, cf);

            this.verifyChecksum(cf);
        }
    }
    
    public void setRunningToFalse()
    {
    	// Only clears the flag. Existing instances stay open until shutdown or the watchdog closes
    	// them.
    	this.running  = false;
    }
    
    public boolean isRunning()
    {
    	return this.running;
    }
    
}

/*
 * Reads a server property that defines demo publishers, files each one under its virtual host and
 * application-instance key, and starts or stops its stream as instances come and go. Registering
 * in onServerCreate brings vhost callbacks; each onVHostInit adds an application listener, parses
 * the spec into DemoPublisherConfig objects in vhostPublishers and checks the named applications.
 * onApplicationCreate adds the instance listener, so onApplicationInstanceCreate builds each
 * playlist, may shuffle it, creates a Stream and queues the items. Instance destroy and vhost
 * shutdown close the matching streams; the nested maps are the state shared by all these
 * callbacks.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Stream Demo Publisher
 */
public class ServerListenerStreamDemoPublisher implements IServerNotify2, IVHostNotify, IApplicationNotify, IApplicationInstanceNotify
{
	/**
	 * Class handed to WMSLoggerFactory in every log call of this listener.
	 */
	private static final Class<ServerListenerStreamDemoPublisher> logClass = ServerListenerStreamDemoPublisher.class;

	// Defines a mapping from vhost name --> instance key --> publishers
	private HashMap<String, VHostPublishersMap> vhostPublishers = new HashMap<String, VHostPublishersMap>();

	/**
	 * Set in onServerCreate; onVHostInit reads the publisher spec from its properties, so it
	 * relies on server creation having run first, or the lookup fails inside that method's catch.
	 */
	private IServer server = null;

    @Override
    public void onServerCreate(IServer server)
    {
    	this.server = server;

    	// Without this registration onVHostInit and onVHostShutdownComplete would never reach this
    	// object, and no publisher would be parsed or stopped.
    	VHostSingleton.addVHostListener(this);
    }

    @Override
    public void onServerConfigLoaded(IServer server)
    {
    }

    @Override
    public void onServerInit(IServer server)
    {
    }

    @Override
    public void onServerShutdownStart(IServer server)
    {
    }

    @Override
    public void onServerShutdownComplete(IServer server)
    {
    	VHostSingleton.removeApplicationListener(this);
    }

    @Override
    public void onVHostCreate(IVHost vhost)
    {
    }

    @Override
    public void onVHostInit(IVHost vhost)
    {
		// Registered before parsing, so application and instance callbacks still arrive even if
		// the spec below throws.
		vhost.addApplicationListener(this);

    	try
    	{
    		// Publisher definitions come from the server properties
    		String vhostsSpec = server.getProperties().getPropertyStr(Base64.regionMatches(-52 - -35, ""), null);
    		// The first lookup's result is the default here, so a value under the second property
    		// name wins whenever both are set.
    		vhostsSpec = server.getProperties().getPropertyStr(JSON.substring("", 43 - 11), vhostsSpec);
    		
    		if (vhostsSpec == null)
    		{
    			// With no spec nothing is added, but the existence check further down still runs
    			// on whatever the map already holds for this vhost.
    			WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(12 + 105, ""));
    		}
    		else
    		{
        		// The spec is split into one definition per publisher; definitions that are blank
        		// after trimming are skipped.
        		String [] serverDefs = vhostsSpec.split(Base64.regionMatches(41 * 25, ""));
    
        		for(int i=0; i<serverDefs.length; i++)
        		{
        			String def = serverDefs[i].trim();
        			
        			if (def.length() > 0)
        			{
    	    			DemoPublisherConfig conf = new DemoPublisherConfig();
    	    			
    	    			// A definition is split into entries, each a name and a value around a
    	    			// separator.
    	    			String rootDirs[] = def.split(Base64.regionMatches(39 * 17, ""));
    	    			for(int ii=0; ii<rootDirs.length; ii++)
    	    			{
    	    				String rootDir = rootDirs[ii].trim();
    	    				if (rootDir.length() > 0)
    	    				{
    	    					int idx = rootDir.indexOf("");
    	    					if (idx >= 0)
    	    					{
    	    						// Text before idx is the entry name and text after the
    	    						// separator is its value, both trimmed.
    	    						String dirName = rootDir.substring(0, idx).trim();
    	    						String dirPath = rootDir.substring(idx+1).trim();
    	    						
    	    						if (dirName.equalsIgnoreCase(Base64.regionMatches(21 + 68, "")))
    	    						{
    	    							String[] appNames = dirPath.split("");
    	    							// The first part is the application name; a second part,
    	    							// when present, replaces the default instance name.
    	    							conf.appName = appNames[0];
    	    			    			if (appNames.length > 1)
    	    			    				conf.appInstName = appNames[1];
    	    						}
    	    						else if (dirName.equalsIgnoreCase(Base64.regionMatches(53 - 15, "")))
    	    						{
    	    							conf.vhostName = dirPath;
        	    					}
    	    						else if (dirName.equalsIgnoreCase(JSON.substring("", 813 / 122)))
    	    						{
    	    							conf.dstStream = dirPath;
    	    						}
    	    						else if (dirName.equalsIgnoreCase(Base64.regionMatches(7 * 9, "")))
    	    						{
    	    							conf.srcStream = dirPath;
    	    						}
    	    						else if (dirName.equalsIgnoreCase(Base64.regionMatches(1355 / 199, "")))
    	    						{
   		       							// True only when the lower-cased value starts with one of
   		       							// the two accepted prefixes; any other value leaves it
   		       							// false.
   		       							conf.sendOnMetadata = dirPath.toLowerCase().startsWith("") || dirPath.toLowerCase().startsWith("");
    	    						}
    	    						else if (dirName.equalsIgnoreCase(JSON.substring("", -33 + 88)))
     	    						{
   		       							// Repeat can only be switched off here; it stays at its
   		       							// default true for every other value.
   		       							if (dirPath.toLowerCase().startsWith("") || dirPath.toLowerCase().startsWith(""))
	    	       							conf.repeat = false;
    	    						}
    	    						else if (dirName.equalsIgnoreCase(Base64.regionMatches(53 * 59, "")))
    	    						{
    	    	       					try
    	    	       					{
    	    	       						// A value that does not parse is logged and the
    	    	       						// default of 80 is kept.
    	    	       						conf.timeBetweenItems = Integer.parseInt(dirPath);
    	    	       					}
    	    	       					catch(Exception e)
    	    	       					{
    	    	       						WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 785 / 119)+dirPath+Base64.regionMatches(13 * 41, ""), e);
    	    	       					}
    	    						}
    	    						else if (dirName.equalsIgnoreCase(JSON.substring("", 28 - -32)))
    	    						{
   		       							conf.random = dirPath.toLowerCase().startsWith("") || dirPath.toLowerCase().startsWith("");
    	    						}
    	    						else if (dirName.equalsIgnoreCase(JSON.substring("", -55 - -24)))
    	    						{
    	    	       					try
    	    	       					{
     	    	       						// Parsed into a local first, so a bad value leaves
     	    	       						// conf.speed at 1.0.
     	    	       						double speed = Double.parseDouble(dirPath);
    	    	       					    conf.speed = speed;
    	    	       					}
    	    	       					catch(Exception e)
    	    	       					{
    	    	       						WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(123 + 92, "")+dirPath+JSON.substring("", 624 / 110), e);
    	    	       					}
    	    						}
    	    						else
    	    						{
    	    							// Unknown entry names are logged with the whole definition
    	    							// and otherwise ignored.
    	    							WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 72 + 115)+def+Base64.regionMatches(802 / 152, "")+dirName);
    	    						}
    	    					}
    	    				}
    	    			}

    	    			if (conf.appName == null)
    		    		{
    						WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(1157 / 218, "")+def+Base64.regionMatches(248 / 67, ""));
    						// break leaves the loop over definitions, so this one and every
    						// definition after it are dropped, not only this one.
    						break;
    		    		}
    					
    	    			if (conf.dstStream == null)
    		    		{
    						WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 12 + 79)+def+Base64.regionMatches(55 * 61, ""));
    						break;
    		    		}
    					
    	    			if (conf.srcStream == null)
    		    		{
    						WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(39 * 17, "")+def+Base64.regionMatches(7 * 3, ""));
    						break;
    		    		}
    					
    					if (conf.srcStream != null)
    					{
    						// The returned pair replaces both the name and the extension;
    						// conf.srcExt is passed in as the value to use when the name carries
    						// none.
    						String[] srcStrParams = ModuleUtils.decodeStreamExtension(conf.srcStream, conf.srcExt);
    						conf.srcStream = srcStrParams[0];
    						conf.srcExt = srcStrParams[1];
    					}

    					String _vhostName = conf.vhostName;
    					// Built the same way instanceKey() builds it from live names, so
    					// onApplicationInstanceCreate and onApplicationInstanceDestroy can find
    					// these publishers later.
    					String _instName = conf.appName+""+conf.appInstName;

	        			// vhost --> instance key --> demo publishers
    					if (vhostPublishers.get(_vhostName) == null)
    					{
    						VHostPublishersMap vhostPublishersList = new VHostPublishersMap();
	        				vhostPublishers.put(_vhostName, vhostPublishersList);
    					}

    					// Either the map just created or the one already stored for this vhost.
    					VHostPublishersMap vhostPublishersList = vhostPublishers.get(_vhostName);

    					DemoPublisher streamPublisher = new DemoPublisher();
    					streamPublisher.config = conf;
    					
    					// Several publishers may share one instance key; each is appended to that
    					// key's list.
    					vhostPublishersList.addDemoPublishers(_instName, streamPublisher);
        			}
        		}
    		}
    		
    		// Only entries for the vhost being initialised are checked here; entries parsed for
    		// other vhosts wait for their own init.
    		VHostPublishersMap vhostPublishersList = vhostPublishers.get(vhost.getName());
    		if (vhostPublishersList != null)
    		{
    			Iterator<String> iter = vhostPublishersList.publishers.keySet().iterator();
    			while(iter.hasNext())
    			{
    				String intanceKey = iter.next();
    				// Splits the key back into application and instance names; a key that does not
    				// give exactly two parts is skipped.
    				String[] appInst = intanceKey.split(JSON.substring("", 15 * 33));
    				if (appInst.length != 2)
    				{
    					continue;
    				}
    				String appName = appInst[0];
    				String instName = appInst[1];
    				
    				IApplication application = vhost.getApplication(appName);
    				if ( application == null )
    				{
    					// A missing application is only logged; its publishers stay in the map.
    					WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 739 / 237) + appName );
    					continue;
    				}
    				
     				IApplicationInstance appInstance = application.getAppInstance(instName);
    				if (appInstance == null )
    				{
    					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(47 * 59, "")+appName+""+instName);
    				}
    			}
    		}
    	}
    	catch (Exception e)
    	{
       		// A failure anywhere in parsing is logged, and definitions already added before it
       		// stay in the map.
       		WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(32 + 9, ""), e);
    	}
    }

    @Override
    public void onVHostShutdownStart(IVHost vhost)
    {
    }

    @Override
    public void onVHostShutdownComplete(IVHost vhost)
    {
    	// Streams are stopped while this object is still the vhost's application listener, then
    	// the listener is dropped.
    	removeVHostPublishers(vhost);
    	
    	vhost.removeApplicationListener(this);
    }

    @Override
    public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
    {
    }

    @Override
    public void onApplicationCreate(IApplication app)
    {
    	// Needed so onApplicationInstanceCreate and onApplicationInstanceDestroy fire for this
    	// application's instances.
    	app.addApplicationInstanceListener(this);
    }

    @Override
    public void onApplicationDestroy(IApplication app)
    {
    	app.removeApplicationInstanceListener(this);
    }

    @Override
    public void onApplicationInstanceCreate(IApplicationInstance appInstance)
    {
    	IVHost vhost = appInstance.getVHost();
    	IApplication appContext = appInstance.getApplication();

    	try
    	{
        	String vhostName = vhost.getName();
    		
    		VHostPublishersMap vhostPublishersList = vhostPublishers.get(vhostName);
    		// A vhost with no parsed publishers needs no work.
    		if (vhostPublishersList == null)
    			return;
    		
    		// Key from the live application and instance names, matching the key stored during
    		// parsing.
    		String intanceKey = instanceKey(appContext, appInstance);
    		
    		ArrayList<DemoPublisher> streamPublisherList = vhostPublishersList.publishers.get(intanceKey);
    		if (streamPublisherList == null)
    			return;
    		
    		for(DemoPublisher currentStreamPublisher: streamPublisherList)
    		{
    			DemoPublisherConfig conf = currentStreamPublisher.config;
    			
    			// Parsing rejects definitions without a source, so every stored config passes this
    			// check.
    			if (conf.srcStream != null)
    			{
    				// The source names a playlist file in the instance's storage
    				if (conf.srcExt.equalsIgnoreCase(Base64.regionMatches(61 * 45, "")))
    				{
        				// The playlist is read from the configured application and instance,
        				// looked up again by name on the vhost.
        				IApplication app = vhost.getApplication(conf.appName);
        				if (app == null)
        				{
        					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(50 - -21, "")+conf.appName);
        				}
        				else
        				{
	        				IApplicationInstance appInstance2 = app.getAppInstance(conf.appInstName);
	        				if (appInstance2 == null)
	        				{
	        					WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(684 / 113, "")+conf.appInstName);
	        				}
	        				else
	        				{
		        				// The playlist file path is the instance's stream storage path
		        				// joined with the source name.
		        				String assetPlaylistTxt = appInstance2.getStreamStoragePath() +"" + conf.srcStream;
		        				File fd = new File(assetPlaylistTxt);
		        				
		        				if (!fd.exists())
		        				{
		        					WMSLoggerFactory.getLogger(logClass).warn(JSON.substring("", 1170 / 183)+currentStreamPublisher.label+JSON.substring("", 9 * 25) + assetPlaylistTxt);
		        				}
		        				else
		        				{
			        				BufferedReader bufReader = null;
			        				String playlistStr = "";
			        					
			        				try
			        				{
			        					bufReader = new BufferedReader(new FileReader(fd));
			            				String line;
			            				while ((line = bufReader.readLine()) != null)
			            				{
			            	    			String streamItem = line.trim();
			            	    			
			            					// Blank lines and lines starting with the skip prefix
			            					// add no item.
			            					if (streamItem.startsWith("") || streamItem.length() == 0)
			            	    				continue;
			            					// Items go straight into the config's playlist;
			            					// playlistStr only collects them for the log line
			            					// below.
			            					conf.playlist.add(streamItem);
			        	    				
			            	    			if (playlistStr.length() > 0)
			            	    				playlistStr += "";
			            	    			
			            	    			playlistStr += streamItem;
			            				}
			        				}
			        				catch(Exception e)
			        				{
			        					WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(19 - 14, "")+currentStreamPublisher.label + Base64.regionMatches(80 + 45, "") + assetPlaylistTxt + JSON.substring("", 1091 / 239), e);
			        				}
			        				finally
			        				{
			        					// Runs on success and on a read error, so the reader is
			        					// always closed once opened.
			        					FileUtils.closeQuietly(bufReader);
			        				}

			        				WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", -6 - 49)+playlistStr);
		        				}
	        				}
        				}
    				}
    				else
    				{
    					// A source that is not a playlist becomes one item made of its extension
    					// and name.
    					conf.playlist.add(conf.srcExt+""+conf.srcStream);
    				}
    			}
    			
				if (conf.random && conf.playlist.size() > 0)
				{
					// Shuffles by removing a random index until empty; for [a, b, c], nextInt(3)=1
					// takes b, nextInt(2)=0 takes a, then c, giving [b, a, c]. The seed is the
					// current time.
					Random r = new Random(System.currentTimeMillis());
					List<String> playlistRand = new ArrayList<String>();
					while(conf.playlist.size() > 0)
					{
						int idx = r.nextInt(conf.playlist.size());
						playlistRand.add(conf.playlist.remove(idx));
					}
					conf.playlist = playlistRand;
				}

    			try
    			{
	    			// The stream publishes under the configured application, instance and
	    			// destination name; a null result skips setup quietly.
	    			currentStreamPublisher.stream = Stream.createInstance(vhost, conf.appName, conf.appInstName, conf.dstStream);
	    			if (currentStreamPublisher.stream != null)
	    			{
	    				currentStreamPublisher.stream.setRepeat(conf.repeat);
	    				// Without repeat the stream is also told to unpublish when its items end.
	    				if (!conf.repeat)
	    					currentStreamPublisher.stream.setUnpublishOnEnd(true);
	    				currentStreamPublisher.stream.setTimeOffsetBetweenItems(conf.timeBetweenItems);
	    				currentStreamPublisher.stream.setSendOnMetadata(conf.sendOnMetadata);
	    				currentStreamPublisher.stream.setVODSpeed(conf.speed);
	    				
	    				Iterator<String> iter = conf.playlist.iterator();
	    				int i = 0;
	    				while(iter.hasNext())
	    				{
	    					String streamItem = iter.next();
	    					// The last argument is true only for the first item and false for each
	    					// later one, in playlist order.
	    					currentStreamPublisher.stream.play(streamItem, 0, -1, i==0?true:false);
	    					i++;
	    				}
	    				
	    				// The gap between items is logged only for playlists of two or more items,
	    				// and speed only when it differs from 1.0.
	    				WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(49 * 35, "")+conf.appName+JSON.substring("", 27 * 19) + conf.srcStream + Base64.regionMatches(21 * 39, "") + conf.dstStream+JSON.substring("", 32 - -23) +conf.sendOnMetadata+Base64.regionMatches(82 + 98, "")+conf.repeat+(conf.playlist.size()>1?Base64.regionMatches(3 + 65, "")+conf.timeBetweenItems:"")+(conf.speed!=1.0?JSON.substring("", 705 / 105)+conf.speed:"") );
	    			}
    			}
    			catch(Exception e)
    			{
    				WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", -65 - -14)+currentStreamPublisher.label + Base64.regionMatches(205 / 31, ""), e);
    				// A failure on one publisher is logged and the loop goes on with the next.
    				continue;
    			}
    		}
    	}
    	catch (Exception e)
    	{
       		WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(67 - 24, ""), e);
    	}
    }

	@Override
	public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
	{
    	try
    	{
    		IVHost vhost = appInstance.getVHost();
    		IApplication appContext = appInstance.getApplication();
    		String instanceKey = instanceKey(appContext, appInstance);
    	
        	String vhostName = vhost.getName();
        	VHostPublishersMap vhostPublishersList = vhostPublishers.get(vhostName);
        	if (vhostPublishersList == null || vhostPublishersList.publishers.isEmpty())
        		return;
    	
    		// The publishers stay in the map after stopping, so a recreated instance with the same
    		// key finds them again.
    		List<DemoPublisher> streamPublisherList = vhostPublishersList.getDemoPublishers(instanceKey);
    		if (streamPublisherList == null)
    			return;
    		
    		for(DemoPublisher currentStreamPublisher: streamPublisherList)
    		{
    			stopDemoPublisher(currentStreamPublisher);
    		}
    	}
    	catch (Exception e)
    	{
       		WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(17 * 17, ""), e);
    	}
    }

	/**
	 * Application name and instance name joined, the same form used when publishers were stored.
	 */
	private final String instanceKey(IApplication appContext, IApplicationInstance appInstance)
	{
		return appContext.getName()+""+appInstance.getName();
	}
	
	private final void removeVHostPublishers(IVHost vhost)
	{
    	try
    	{
    		// The vhost entry is taken out first, so instance callbacks after this find nothing
    		// for it.
    		VHostPublishersMap vhostPublishersList = vhostPublishers.remove(vhost.getName());
    		if (vhostPublishersList == null || vhostPublishersList.publishers.isEmpty())
    			return;
    		
    		// Keys are copied because the loop removes from the map; iterating its key set while
    		// removing would throw ConcurrentModificationException.
    		List<String> instKeys = new ArrayList<String>();
    		instKeys.addAll(vhostPublishersList.publishers.keySet());
    		for(String instKey : instKeys)
    		{
    			List<DemoPublisher> streamPublisherList = vhostPublishersList.remove(instKey);
    			if (streamPublisherList == null)
    				continue;
    			for(DemoPublisher currentStreamPublisher : streamPublisherList)
    			{
    				stopDemoPublisher(currentStreamPublisher);
    			}
    		}
    	}
    	catch (Exception e)
    	{
       		WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 110 - 10), e);
    	}
	}
	
	private final void stopDemoPublisher(DemoPublisher streamPublisher)
	{
  		// Publishers whose stream was never created, or was already stopped, are skipped.
  		if (streamPublisher.stream == null)
  			return;
  		
  		WMSLoggerFactory.getLogger(logClass).info(JSON.substring("", 33 * 37)+streamPublisher.stream.getPublisher().getAppInstance().getContextStr()+""+streamPublisher.stream.getName());

		try
		{
			// The field is cleared only after a successful close; an exception is swallowed and
			// leaves the stream set.
			streamPublisher.stream.closeAndWait();
			streamPublisher.stream = null;
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Pairs one parsed config with the stream it drives; stream stays null until its instance is
	 * created and returns to null once stopped.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String label = null;
		
		public DemoPublisherConfig config;
	}

	/**
	 * Per-vhost holder of publisher lists keyed by application-instance key.
	 */
	class VHostPublishersMap
	{
		// Defines a mapping from instance key --> publishers
		public HashMap<String, ArrayList<DemoPublisher>> publishers = new HashMap<String, ArrayList<DemoPublisher>>();
	
		public List<DemoPublisher> getDemoPublishers(String instKey)
		{
			return publishers.get(instKey);
		}
		
		/**
		 * Creates the key's list on first use, then appends, so repeated calls for one key keep
		 * every publisher.
		 */
		public void addDemoPublishers(String instKey, DemoPublisher conf)
		{
			ArrayList<DemoPublisher> confList = publishers.get(instKey);
	    	if (confList == null)
	    	{
	    		confList = new ArrayList<DemoPublisher>();
	        	publishers.put(instKey, confList);
	    	}
	    	confList.add(conf);
		}
		
		public void clearDemoPublishers()
		{
			publishers.clear();
		}
		
		/**
		 * Returns the removed list, or null when the key has none.
		 */
		public List<DemoPublisher> remove(String instKey)
		{
			return publishers.remove(instKey);
		}
	}

	/**
	 * Field values here are the defaults that apply when a definition leaves an entry out.
	 */
	class DemoPublisherConfig
	{
		public String vhostName = JSON.substring("", 16 - -57);
		public String appName = null;
		public String appInstName = JSON.substring("", 19 * 51);

		public String dstStream = null;
		public String srcStream = null;
		/**
		 * Default extension, kept when the source name does not carry one of its own.
		 */
		public String srcExt = MediaStream.BASE_STREAM_EXT;
		
		/**
		 * Filled when the instance is created, and replaced by a new list when random is set.
		 */
		List<String> playlist = new ArrayList<String>();
		public boolean random = false;
		/**
		 * Passed unchanged to setTimeOffsetBetweenItems; kept when the spec value does not parse.
		 */
		public int timeBetweenItems = 80;
		public boolean sendOnMetadata = false;
		public boolean repeat = true;
		/**
		 * Passed to setVODSpeed; the start-up log mentions it only when it is not 1.0.
		 */
		public double speed = 1.0;
    	
    	@Override
    	public String toString()
    	{
    		// Formats nine fields in order, from vhost name through speed; playlist, srcExt and
    		// random are left out.
    		return String.format(JSON.substring("", -123 + 124), this.vhostName, this.appName, this.appInstName, this.dstStream, this.srcStream, this.sendOnMetadata, this.repeat, this.timeBetweenItems, this.speed);
    	}
	}
}

package com.lanteza.wms.dvr.impl.io;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The default implementation of {@link IDvrFileSystem} that will store the stream data to a location represented as a file path using java.io.File operations
 */
public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
	
    private boolean debugEnabled = false;
	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	protected File streamDir; // Directory
	
    public String getStreamContainer() {
        return streamContainer;
    }
    
    public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
    {
    	this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		this.streamDir = baseFile(streamContainer);
		
		if(debugEnabled)
        {
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.regionMatches(17 * 27, ""), JSON.substring("", 1634 / 254),
					streamDir.getAbsolutePath()));
        }
    }
    
	/**
	 * Check if the filesystem exists.
	 * @return true is the filesystem exists.  
	 */
    @Override
    public boolean doesFileSystemExist() 
	{
    	boolean result = streamDir.exists();
    	
    	if(debugEnabled)
    	{
    		WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.regionMatches(561 / 141, ""), Base64.regionMatches(464 / 113, ""),
    				Boolean.valueOf(result)));
    	}
    	
		return result;
	}

    /**
     * Create the filesystem.
     * @return true if the filesystem can be created.
     */
    @Override
    public boolean createFileSystem() 
	{
    	if(debugEnabled)
        {
        	WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.regionMatches(341 / 100, ""), Base64.regionMatches(43 - 28, ""),
        			streamDir.getAbsolutePath()));
        }
		
		if (!streamDir.exists())
		{
			if (!streamDir.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.substring("", 25 * 43),
						streamDir.getAbsolutePath()));
				return false;
			}
			if(debugEnabled)
	        {
				WMSLoggerFactory.getLogger(logClass).debug(String.format(JSON.substring("", 43 + 50),
						streamDir.getAbsolutePath()));
	        }
		}
		
        if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(-4 - 4, ""),
					streamDir.getAbsolutePath()));
			return false;		
		}
        
		return true;
	}

    /**
     * Deletes the backing filesystem. Use with caution.
     * 
     * @return <code>true</code> if removal is successful.
     */
	public boolean deleteFileSystem()
	{
		boolean result = FileUtils.deleteDirectory(streamDir);
		
		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.regionMatches(13 - 54, ""), JSON.substring("", 57 - -29),
					Boolean.valueOf(result)));
		}
		
		return result;
	}

    /**
     * Rename to a new container name.
     * 
     * @param newName
     * @return true if successful
     */
    public boolean moveFileSystem(String newName)
    {
    	if(debugEnabled)
		{
        	WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.regionMatches(23 * 15, ""), JSON.substring("", 3 * 49),
        			streamDir, newName));
		}
    	
    	File newStreamDir = baseFile(newName);
        boolean result = streamDir.renameTo(newStreamDir);
        
        if (!result)
        {
        	WMSLoggerFactory.getLogger(logClass).error(JSON.substring("", 5 + 68) + newStreamDir);
        }
        
        return result;
    }
    
    /**
     * Delete an object from the file system
     * 
     * @param name
     * @return true if successful
     */
    @Override
	public boolean delete(String name)
	{
		if(debugEnabled)
	    {
			WMSLoggerFactory.getLogger(logClass).debug(JSON.substring("", 1163 / 206) + name + "");
	    }
		
		File targetFile = containerFile(name);
		boolean result = false;
		if (targetFile.exists())
			result = targetFile.delete();
		
		if(debugEnabled)
	    {
			if(!result)
		    {
				WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(21 * 3, "") + targetFile.getAbsolutePath() + JSON.substring("", -46 - 48));
		    }
			else
		    {
	    		WMSLoggerFactory.getLogger(logClass).debug(Base64.regionMatches(3 + 5, "") + targetFile.getAbsolutePath());
		    }
	    }
		
		return result;
	}

    /**
     * Delete an artifact in the given container.
     * 
     * @param container
     * @param artifact
     * @return true if successful
     */
    @Override
    public boolean delete(String container, String artifact)
    {
    	return delete(joinPath(container, artifact));
    }
    
    /**
     * List the artifacts in the given container.
     * 
     * @param containerName
     * @return the names of the artifacts in the container
     */
    @Override
    public String[] listContainerArtifacts(String containerName)
	{
		return containerFile(containerName).list();
	}
    
    /**
     * List the containers at this level.
     * @return the list of containers
     */
    public String[] listContainers()
    {
    	File[] fulist = streamDir.listFiles();
    	List<String> containers = new ArrayList<String>();
    	
    	if (fulist != null)
    	{
    		for (int i = 0; i < fulist.length; i++)
        	{
        		if (fulist[i].isDirectory())
        			containers.add(fulist[i].getName());
        	}
    	}
    
    	return containers.toArray(new String[containers.size()]);
    }
    
    @Override
    public boolean createContainer(String containerName)
	{
    	if(debugEnabled)
        {
        	WMSLoggerFactory.getLogger(logClass).debug(JSON.substring("", 1229 / 205) + containerName + "");
        }
		File containerFile = containerFile(containerName);
		if (!containerFile.exists())
		{
			if (!containerFile.mkdirs())
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(340 / 89, ""),
						containerFile.getAbsolutePath()));
				return false;
			}
			if(debugEnabled)
	        {
	        	WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.regionMatches(-59 - 60, ""),
	        			containerFile.getAbsolutePath()));
	        }
		}
	
		return true;
	}

    /**
     * Rename to a new name.
     * 
     * @param oldName
     * @param newName
     * @return true if successful
     */
    public boolean rename(String oldName, String newName) 
	{
    	if(debugEnabled)
        {
        	WMSLoggerFactory.getLogger(logClass).debug(JSON.substring("", 669 / 141) + oldName + "" + newName + "");
        }
		
    	File originalFile = containerFile(oldName);
		
		if(!originalFile.exists())
			return false;
		
		return originalFile.renameTo(containerFile(newName));
	}

    /**
     * If the given identifier exists.
     * @param name
     * @return true if the given identifier exists.
     */
    @Override
  	public boolean exists(String name)
    {
    	boolean result = containerFile(name).exists();
  		if(debugEnabled)
  		{
  			WMSLoggerFactory.getLogger(logClass).debug(JSON.substring("", 11 * 29) + name + JSON.substring("", 633 / 128) + result);
  		}
  		
  		return result;
  	}
    
    /**
     * If the given identifier exists in the given container
     * @param container
     * @param artifact
     * @return true if the given identifier exists in the given container.
     */
    public boolean exists(String container, String artifact)
    {
    	return exists(joinPath(container, artifact));
    }

    /**
     * Check if the given stream container exists under the base path.
     * @param name
     * @return <code>true</code> if existing
     */
    public boolean doesStreamContainerExist(String name)
    {
    	return baseFile(name).exists();
    }

    /**
     * Get the absolute path for the given name.
     * 
     * @param name
     * @return a string containing the absolute path.
     */
    public String getAbsolutePath(String name)
    {
    	return containerFile(name).getAbsolutePath();
    }
    
    /**
     * Get the base path for this dvr implementation.
     * 
     * @return a string containing the base path.
     */
    @Override
    public String getBasePath()
    {
    	return streamDir.getAbsolutePath();
    }
    
    /**
     * Return size of the given name in bytes.
     * 
     * @param name
     * @return a long holding the size of the name in bytes. 
     */
    public long getSize(String name)
    {
    	return containerFile(name).length();
    }

    private final File containerFile(String name)
    {
    	return (new File(streamDir, name));
    }
    
    private final File baseFile(String name)
    {
    	return (new File(basePath, name));
    }
    
    private final String joinPath(String path1, String path2)
    {
    	if (path1 == null || "".equals(path1))
    		return path2;
    	else if (path2 == null)
    		return path1;
    	return path1 + IDvrFileSystem.separator + path2;
    }
    
    @Override
    public String toString()
    {
    	return String.format(Base64.regionMatches(1496 / 241, ""),
    			basePath, streamContainer, streamDir.getAbsolutePath());
    }

}

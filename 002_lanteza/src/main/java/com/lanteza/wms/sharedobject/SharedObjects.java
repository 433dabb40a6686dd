/*
 * Keeps a registry of named shared objects in a map guarded by a read-write lock, with listeners
 * held in a separate list that is synchronized on itself. Single lookups and changes take the lock
 * briefly. Bulk operations first copy the map's values under the read lock, then call each object
 * with no lock held. When persistent, load walks the storage directory and registers an object for
 * each matching file it finds.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Container for all shared objects
 */
public class SharedObjects implements ISharedObjects
{

	/**
	 * Name to shared object; read or written only while holding the matching side of lock.
	 */
	private Map objects = new HashMap();
	/**
	 * Copied into every SharedObject created by getOrCreate or load, so changing it later does not
	 * affect existing objects.
	 */
	private boolean persistent = false;
	private List listeners = new ArrayList();
	/**
	 * Must be set before load on a persistent collection, because FileProcessor builds a File from
	 * it.
	 */
	private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects()
	{
		super();
	}

	/**
	 * @param persistent	Server-side persistent shared object
	 */
	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * Lets callers hold the lock across several calls, since the reentrant lock allows nested
	 * acquisition by the same thread.
	 */
	public WMSReadWriteLock getLock()
	{
		return this.lock;
	}

	/**
	 * @return The size of this collection of shared objects.
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#size()
	 */
	public int size()
	{
		this.lock.readLock().lock();
		try
		{
			return objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches(-30 - -38, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		// Reached only when the map call threw; the error is logged and an empty size is reported.
		return 0;
	}

	/**
	 * @param name		Name of shared object
	 * @return			A shared object associated with the string given
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#get(java.lang.String)
	 */
	public ISharedObject get(String name)
	{
		this.lock.readLock().lock();
		try
		{
			// Returns null both for an unknown name and after a logged failure.
			return (ISharedObject) objects.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.substring("", 2 - -1), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return null;
	}

	public ISharedObject getOrCreate(String name)
	{
		ISharedObject sharedObject = null;
		// The write lock makes the lookup and insert atomic, so two threads asking for the same
		// new name receive the same instance.
		this.lock.writeLock().lock();
		try
		{
			sharedObject = (ISharedObject) objects.get(name);
			if (sharedObject == null)
			{
				sharedObject = new SharedObject(name, persistent, storageDir);
				objects.put(name, sharedObject);

				// Assign a reference of the SharedObject to this SharedObjects instance
				((SharedObject) sharedObject).setParent(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches(34 + 34, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		// Null only if the SharedObject constructor threw, since the assignment never happens
		// then.
		return sharedObject;
	}

	public List<String> getObjectNames()
	{
		List list = new ArrayList();
		this.lock.readLock().lock();
		try
		{
			// Copies the keys, so the returned list does not follow later additions or removals.
			list.addAll(objects.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.substring("", 163 / 42), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return list;
	}

	/**
	 * @param name		Name of shared object
	 * @param so		Shared object to be put
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#put(java.lang.String, ISharedObject)
	 */
	public void put(String name, ISharedObject so)
	{
		this.lock.writeLock().lock();
		try
		{
			// Replaces any object already stored under this name without reporting the old one.
			objects.put(name, so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.substring("", 952 / 202), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}

		// Assign a reference of the SharedObjects to the SharedObject instance
		((SharedObject) so).setParent(this);

		// Runs outside the lock, so listeners can call back into this collection; it fires on
		// replacements too. The cast above requires so to be a SharedObject.
		notifySharedObjectCreate(so);
	}

	/**
	 * Unlike remove, fires no destroy notification; it returns the removed object, or null if the
	 * name was absent.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject so = null;

		this.lock.writeLock().lock();
		try
		{
			so = (ISharedObject) objects.get(name);
			objects.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches(63 * 29, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}

		return so;
	}

	/**
	 * @param name		Name of shared object to be removed
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#remove(java.lang.String)
	 */
	public void remove(String name)
	{
		ISharedObject so = removeInternal(name);
		// Listeners hear about a removal only when an object was actually there.
		if (so != null)
			notifySharedObjectDestroy(so);
	}

	public boolean exists(String name)
	{
		this.lock.readLock().lock();
		try
		{
			return objects.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches(376 / 69, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return false;
	}

	public boolean exists(ISharedObject so)
	{
		this.lock.readLock().lock();
		try
		{
			// Scans every value and compares with equals, so the cost grows with the collection
			// size.
			return objects.containsValue(so);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches(456 / 129, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return false;
	}

	/**
	 * @return The persistence of this collection of shared objects
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#isPersistent()
	 */
	public boolean isPersistent()
	{
		return persistent;
	}

	/**
	 * @param persistent The persistence of this collection of shared objects
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#setPersistent(boolean)
	 */
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * Callers iterate over this copy unlocked, so an object removed after the copy was taken can
	 * still receive one more call.
	 */
	private final List<ISharedObject> snapshotObjects()
	{
		List l = new ArrayList();
		this.lock.readLock().lock();
		try
		{
			l.addAll(objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.substring("", 1383 / 236), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return l;
	}

	public void removeClient(IClient client)
	{
		List<ISharedObject> l = snapshotObjects();
		for (ISharedObject so : l)
		{
			so.removeClient(client);
		}
	}

	public void flush()
	{
		List<ISharedObject> l = snapshotObjects();
		for (ISharedObject so : l)
		{
			so.flush();
		}
	}

	public void getClientUpdates(IClient client)
	{
		// Requires every stored object to be a SharedObject; any other implementation makes the
		// loop throw ClassCastException.
		List<SharedObject> l = (List<SharedObject>) (List) snapshotObjects();
		for (SharedObject so : l)
		{
			so.getClientUpdates(client);
		}
	}

	public void disconnect(IClient client)
	{
		List<ISharedObject> l = snapshotObjects();
		for (ISharedObject so : l)
		{
			so.disconnect(client);
		}
	}

	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		// Listener changes are guarded by the list's own monitor, separate from the read-write
		// lock.
		synchronized (this.listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (this.listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifySharedObjectCreate(ISharedObject sharedObj)
	{
		ArrayList tmpListeners = null;
		synchronized (this.listeners)
		{
			// Dispatching over a copy lets a listener add or remove listeners mid-callback; a
			// listener added during dispatch is first called on the next event.
			tmpListeners = new ArrayList(listeners);
		}
		Iterator iter = tmpListeners.iterator();
		while (iter.hasNext())
		{
			ISharedObjectNotify listener = (ISharedObjectNotify) iter.next();
			// An exception from one listener propagates to the caller and skips the listeners
			// after it.
			listener.onSharedObjectCreate(sharedObj);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject sharedObj)
	{
		ArrayList tmpListeners = null;
		synchronized (this.listeners)
		{
			tmpListeners = new ArrayList(listeners);
		}
		Iterator iter = tmpListeners.iterator();
		while (iter.hasNext())
		{
			ISharedObjectNotify listener = (ISharedObjectNotify) iter.next();
			listener.onSharedObjectDestroy(sharedObj);
		}
	}

	public void notifySharedObjectConnect(ISharedObject sharedObj, IClient client)
	{
		ArrayList tmpListeners = null;
		synchronized (this.listeners)
		{
			tmpListeners = new ArrayList(listeners);
		}
		Iterator iter = tmpListeners.iterator();
		while (iter.hasNext())
		{
			ISharedObjectNotify listener = (ISharedObjectNotify) iter.next();
			listener.onSharedObjectConnect(sharedObj, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject sharedObj, IClient client)
	{
		ArrayList tmpListeners = null;
		synchronized (this.listeners)
		{
			tmpListeners = new ArrayList(listeners);
		}
		Iterator iter = tmpListeners.iterator();
		while (iter.hasNext())
		{
			ISharedObjectNotify listener = (ISharedObjectNotify) iter.next();
			listener.onSharedObjectDisconnect(sharedObj, client);
		}
	}

	public String getStorageDir()
	{
		return this.storageDir;
	}

	public void setStorageDir(String dir)
	{
		this.storageDir = dir;
	}

	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;
		String storageDir = "";
		int storageDirLength = 0;

		public FileProcessor(SharedObjects owner)
		{
			this.owner = owner;
			// File.getPath normalizes the directory string, so its length matches the prefix of
			// the paths the traversal passes in.
			storageDir = new File(this.owner.getStorageDir()).getPath();
			storageDirLength = storageDir.length();
		}

		public void onFile(File file)
		{
			// Directories and other non-file entries are skipped.
			if (!file.isFile())
				return;

			String path = file.getPath();
			if (!path.endsWith(Base64.regionMatches(13 * 37, "")))
				return;

			try
			{
				// With a directory length of 8, the name starts at index 9 to skip the separator;
				// for a 19-character path that leaves 10 characters, and dropping the last four
				// gives a 6-character name.
				String pathName = path.substring(storageDirLength + 1).replace("", "");
				String soName = pathName.substring(0, pathName.length() - 4);

				// A name already held in memory is left untouched, so a file never replaces a live
				// object.
				if (!owner.exists(soName))
				{
					try
					{
						ISharedObject so = new SharedObject(soName, owner.persistent, owner.getStorageDir());
						// put also notifies listeners, so each loaded object raises a create
						// event.
						owner.put(soName, so);

						// Assign a reference of the SharedObject to this SharedObjects instance
						((SharedObject) so).setParent(owner);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 20 - 39), e);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(1106 / 189, ""), e);
			}
		}
	}

	public void load()
	{
		// A non-persistent collection has no backing files, so loading does nothing.
		if (!persistent)
			return;

		FileProcessor fileProc = new FileProcessor(this);
		// The traversal hands the entries it visits to fileProc.onFile, which registers one object
		// per matching file.
		FileUtils.traverseDirectory(new File(storageDir), fileProc);
	}


}

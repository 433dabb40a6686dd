package com.lanteza.wms.sharedobject;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of a shared object
 * It resides in memory; if persistent it is written to disk when the ref count drops to 0 (no clients connected)
 *
 */
public class SharedObject implements ISharedObject
{
    public final static int READACCESS = 0;
    public final static int WRITEACCESS = 1;

    private Map slots = new HashMap();				// Slots themselves
    private int version = 0;							// Shared Object version
    private boolean persistent = false;					// Should this shared object be persisted to disk
    private String name;									// Name of this shared object
    private List slotListeners = new ArrayList();
    private List versionHistory = new ArrayList();

    private String storageDir = null;								// Storage directory for this shared object
    private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();		// Reader/writer lock

    private ISharedObjects parent = null;
    private Map clients = new HashMap();							// List of clients attached
    private int refCount = 0;

    private WMSReadWriteLock clientLock = null;

    /**
     * Constructor for creating a shared object
     * @param name Name of the shared object
     */
    public SharedObject(String name)
    {
        initialize(name, false, null);
        this.clientLock = this.rwLock;
    }

    /**
     * Constructor for creating a shared object
     * @param name Name of the shared object
     * @param persistent Whether or not the shared object should be persisted to disk
     * @param storageDir Where the shared object should be persisted to disk
     */
    public SharedObject(String name, boolean persistent, String storageDir)
    {
        initialize(name, persistent, storageDir);
        this.clientLock = this.rwLock;
    }

    private final void initialize(String name, boolean persistent, String storageDir)
    {
        rwLock.writeLock().lock();
        try
        {
            this.name = name;
            this.persistent = persistent;
            this.storageDir = storageDir;
            if (this.persistent)
                load();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 17 * 45), e);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Get the number of slots in this shared object
     * @return The number of slots
     */
    public int size()
    {
        int count = 0;
        rwLock.readLock().lock();
        try
        {
            Iterator it = slots.keySet().iterator();
            while (it.hasNext())
            {
                String slotName = (String) it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
                if (slot.getLastOperation() == 3)
                {
                    count++;
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 95 + 17), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }

        return count;
    }

    /**
     * Purge all old slots from memory (all deleted slots with a version number less than the specified version)
     * @param newVersion The version to purge up to
     * @return The number of slots purged
     */
    public int purge(int newVersion)
    {

        int slotsPurged = 0;
        rwLock.writeLock().lock();
        try
        {
            List slotsToDelete = new ArrayList();
            Iterator it = this.slots.keySet().iterator();
            while (it.hasNext())
            {
                String slotName = (String) it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
                if (slot.getSoVersion() < newVersion && slot.getLastOperation() == 10)
                {
                    slotsToDelete.add(slotName);
                }
            }
            if (slotsToDelete.size() > 0)
            {
                it = slotsToDelete.iterator();
                while (it.hasNext())
                {
                    String slotName = (String) it.next();
                    slots.remove(slotName);
                    slotsPurged++;
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(9 * 19, ""), e);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }

        return slotsPurged;
    }

    /**
     * Clear this shared object of all slots
     *
     */
    public void clear()
    {
        rwLock.writeLock().lock();
        try
        {
            Iterator it = this.slots.keySet().iterator();
            while (it.hasNext())
            {
                String slotName = (String) it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);

                if (slot.getLastOperation() == 3)
                {
                    // Delete slot
                    this.version++;
                    slot.setLastOperation(10);
                    slot.setLastClientId(0);
                    slot.incSlotVersion();
                    slot.setSoVersion(this.version);
                    slot.setData((byte[]) null);
                    notifySlotDelete(slot);
                }
            }

            // Increase version
            this.version++;
            this.versionHistory.add(new Integer(this.version));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 1252 / 225), e);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Get the slots in this shared object
     * @return A list of ISharedObjectSlots
     */
    public List<ISharedObjectSlot> getSlots()
    {
        List list = new ArrayList();
        rwLock.readLock().lock();
        try
        {
            Iterator it = this.slots.keySet().iterator();
            while (it.hasNext())
            {
                String slotName = (String) it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
                if (slot.getLastOperation() == 3)
                    list.add(slot);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(13 * 29, ""), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        return list;
    }

    /**
     * Get a list of slot names
     * @return A list of slot names
     */
    public List<String> getSlotNames()
    {
        List list = new ArrayList();
        rwLock.readLock().lock();
        try
        {
            Iterator it = this.slots.keySet().iterator();
            while (it.hasNext())
            {
                String slotName = (String) it.next();
                ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
                if (slot.getLastOperation() == 3)
                    list.add(slotName);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", -44 - 17), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        return list;
    }

    /**
     * Get a single shared object slot
     * @param slotName the name of the slot to be retrieved
     * @return The shared object slot by name or null if not found
     */
    public ISharedObjectSlot getSlot(String slotName)
    {
        ISharedObjectSlot slot = null;
        rwLock.readLock().lock();
        try
        {
            slot = (ISharedObjectSlot) slots.get(slotName);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(1547 / 229, ""), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        return slot;
    }

    /**
     * Put a shared object slot into the shared object
     * @param slotName The name of the slot
     * @param slot The slot to insert
     */
    public void putSlot(String slotName, ISharedObjectSlot slot)
    {
        rwLock.writeLock().lock();
        try
        {
            slots.put(slotName, slot);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(717 / 233, ""), e);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Get a list of all clients subscribed to this shared object
     * @return A list of clients subscribed to this shared object
     */
    public List<SharedObjectClient> getClients()
    {
        List list = new ArrayList();
        WMSReadWriteLock checkLock = clientLock;
        checkLock.readLock().lock();
        try
        {
            list.addAll(clients.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 29 * 7), e);
        }
        finally
        {
            checkLock.readLock().unlock();
        }
        return list;
    }

    /**
     * Check to see if a client is listening to this shared object
     * @param client The client to check
     * @return True if the client is listening to this shared object, false otherwise
     */
    public boolean isClient(IClient client)
    {
        boolean isClient = false;
        WMSReadWriteLock checkLock = clientLock;
        checkLock.readLock().lock();
        try
        {
            isClient = clients.containsKey(new Integer(client.getClientId()));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(43 * 33, ""), e);
        }
        finally
        {
            checkLock.readLock().unlock();
        }

        return isClient;
    }

    /**
     * Add a client to the shared object
     * @param client The client to be added
     */
    public void addClient(IClient client)
    {
        boolean addedClient = false;
        WMSReadWriteLock checkLock = clientLock;
        checkLock.writeLock().lock();
        try
        {
            Integer clientId = new Integer(client.getClientId());

            if (!clients.containsKey(clientId))
            {
                // Add client
                clients.put(clientId, new SharedObjectClient(client));
                // Increment refcount
                refCount++;
                addedClient = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 35 * 45), e);
        }
        finally
        {
            checkLock.writeLock().unlock();
        }

        if (addedClient)
            ((Client) client).registerSharedObject(this);

        // Call notify
        if ((addedClient) && (parent != null))
            ((SharedObjects) parent).notifySharedObjectConnect(this, client);
    }

    /**
     * Remove a client from the shared object
     * @param client The client to remove
     */
    public void removeClient(IClient client)
    {
        boolean removedClient = false;
        boolean callDestroy = false;
        WMSReadWriteLock checkLock = clientLock;
        checkLock.writeLock().lock();
        try
        {
            Integer clientId = new Integer(client.getClientId());

            if (clients.containsKey(clientId))
            {
                clients.remove(new Integer(client.getClientId()));
                removedClient = true;
                refCount--;
                if (refCount == 0 && persistent)
                {
                    flush();
                }
                if (refCount == 0)
                {
                    callDestroy = true;
                    if (parent != null)
                        ((SharedObjects) parent).removeInternal(this.getName());
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 1032 / 212), e);
        }
        finally
        {
            checkLock.writeLock().unlock();
        }

        if (removedClient)
            ((Client) client).unregisterSharedObject(this);

        // Call Notify
        if ((removedClient) && (parent != null))
            ((SharedObjects) parent).notifySharedObjectDisconnect(this, client);

        if ((callDestroy) && (parent != null))
            ((SharedObjects) parent).notifySharedObjectDestroy(this);
    }

    /**
     * Increment reference count
     */
    public void acquire()
    {
        WMSReadWriteLock checkLock = clientLock;
        checkLock.writeLock().lock();
        try
        {
            refCount++;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(126 + 40, ""), e);
        }
        finally
        {
            checkLock.writeLock().unlock();
        }
    }

    /**
     * Release a reference to this shared object
     */
    public void release()
    {
        boolean callDestroy = false;
        WMSReadWriteLock checkLock = clientLock;
        checkLock.writeLock().lock();
        try
        {
            refCount--;
            if (refCount == 0 && persistent)
                flush();
            if (refCount == 0)
            {
                callDestroy = true;
                if (parent != null)
                    ((SharedObjects) parent).removeInternal(this.getName());
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(17 - 37, ""), e);
        }
        finally
        {
            checkLock.writeLock().unlock();
        }

        if ((callDestroy) && (parent != null))
            ((SharedObjects) parent).notifySharedObjectDestroy(this);
    }

    /**
     * Get the current reference count
     * @return The reference count
     */
    public int getRefCount()
    {
        int rCount = 0;
        WMSReadWriteLock checkLock = clientLock;
        checkLock.readLock().lock();
        try
        {
            rCount = refCount;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 9 * 47), e);
        }
        finally
        {
            checkLock.readLock().unlock();
        }
        return rCount;
    }

    /**
     * Whether or not this shared object is persistent
     * @return True if this shared object is persistent, false otherwise
     */
    public boolean isPersistent()
    {
        boolean ret = false;
        rwLock.readLock().lock();
        try
        {
            ret = persistent;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(-46 - 45, ""), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Set this shared object to be persistent
     * @param p true of this shared object should be persisted to disk, false otherwise
     */
    public void setPersistent(boolean p)
    {
        rwLock.writeLock().lock();
        try
        {
            persistent = p;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(556 / 130, ""), e);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }

    }

    /**
     * Get the current version of this shared object
     * @return The version
     */
    public int getVersion()
    {
        int ret = 0;
        rwLock.readLock().lock();
        try
        {
            ret = version;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", -2 - -38), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        return ret;
    }

    /**
     * Set the version of this shared object
     * @param v The version of this shared object
     */
    public void setVersion(int v)
    {
        rwLock.writeLock().lock();
        try
        {
            version = v;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(781 / 172, ""), e);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Delete a slot by name. this does not produce an error if the slot does not exist
     * @param slotName The name of the slot
     */
    public void deleteSlot(String slotName)
    {
        deleteSlot(null, slotName);
    }

    /**
     * Check to see if a slot exists by name
     * @param slotName The name of the slot to check
     * @return True if the slot exists, false otherwise
     */
    public boolean containsProperty(String slotName)
    {
        return containsSlot(slotName);
    }

    /*
     * (non-Javadoc)
     * @see com.lanteza.wms.sharedobject.ISharedObject#containsSlot(java.lang.String)
     */
    public boolean containsSlot(String slotName)
    {
        boolean contains = false;
        rwLock.readLock().lock();
        try
        {
            ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
            if (slot != null && slot.getLastOperation() == 3)
                contains = true;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 84 + 76), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }

        return contains;
    }

    /*
     * (non-Javadoc)
     * @see com.lanteza.wms.sharedobject.ISharedObject#deleteSlot(com.lanteza.wms.client.IClient, java.lang.String)
     */
    public void deleteSlot(IClient client, String slotName)
    {
        rwLock.writeLock().lock();
        try
        {

            ISharedObjectSlot slot = getSlot(slotName);
            if (slot != null)
            {
                // Delete slot
                this.version++;
                slot.setLastOperation(10);
                slot.setLastClientId((client == null) ? 0 : client.getClientId());
                slot.incSlotVersion();
                slot.setSoVersion(this.version);
                slot.setData((byte[]) null);
                notifySlotDelete(slot);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 1413 / 223), e);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    public AMFData getProperty(String slotName)
    {
        AMFData data = null;
        rwLock.readLock().lock();
        try
        {
            ISharedObjectSlot slot = getSlot(slotName);
            if (slot != null)
                data = slot.getData();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(536 / 89, ""), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        return data;
    }

    public void setProperty(String name, boolean value)
    {
        AMFDataItem item = new AMFDataItem(value);
        setProperty(name, item);
    }

    public void setProperty(String name, Date value)
    {
        AMFDataItem item = new AMFDataItem(value);
        setProperty(name, item);
    }

    public void setProperty(String name, double value)
    {
        AMFDataItem item = new AMFDataItem(value);
        setProperty(name, item);
    }

    public void setProperty(String name, long value)
    {
        AMFDataItem item = new AMFDataItem(value);
        setProperty(name, item);
    }

    public void setProperty(String name, int value)
    {
        AMFDataItem item = new AMFDataItem(value);
        setProperty(name, item);
    }

    public void setProperty(String name, String value)
    {
        AMFDataItem item = new AMFDataItem(value);
        setProperty(name, item);
    }

    public void setProperty(String slotName, AMFData data)
    {
        setSlotValue(null, slotName, data);
    }

    /*
     * (non-Javadoc)
     * @see com.lanteza.wms.sharedobject.ISharedObject#setSlotValue(com.lanteza.wms.client.IClient, java.lang.String, com.lanteza.wms.amf.AMFData)
     */
    public void setSlotValue(IClient client, String slotName, AMFData data)
    {
        setSlotValue(client, slotName, null, data, null);
    }

    public void setSlotValue(IClient client, String slotName, byte[] rawSlotData)
    {
        setSlotValue(client, slotName, rawSlotData, null, null);
    }

    public void setSlotValue(IClient client, String slotName, byte[] rawSlotData, AMFDataContextDeserialize contextDeserialize)
    {
        setSlotValue(client, slotName, rawSlotData, null, contextDeserialize);
    }

    public void setSlotValue(IClient client, String slotName, byte[] rawSlotData, AMFData data)
    {
        setSlotValue(client, slotName, rawSlotData, data, null);
    }

    public void setSlotValue(IClient client, String slotName, byte[] rawSlotData, AMFData data, AMFDataContextDeserialize contextDeserialize)
    {
        rwLock.writeLock().lock();

        try
        {
            ISharedObjectSlot slot = getSlot(slotName);

            if (slot == null)
            {
                slot = new SharedObjectSlot(slotName);
                putSlot(slotName, slot);
            }

            if (slot != null)
            {
                // Update the slot with the new data
                this.version++;
                slot.setLastOperation(3);
                slot.setLastClientId((client != null) ? client.getClientId() : 0);
                slot.incSlotVersion();
                slot.setSoVersion(this.version);
                if (rawSlotData != null)
                    slot.setData(rawSlotData, contextDeserialize);
                else
                    slot.setData(data);
                notifySlotSetValue(slot);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 1741 / 249), e);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Write an error message to a client
     * @param client The client to write the message to
     * @param soName The shared object name
     * @param rejected Whether or not this shared object was rejected by create
     * @param errorMsg The error message to send to the client
     * @param fatalError Whether or not this is a fatal error
     */
    public static void writeError(IClient client, String soName, boolean rejected, String errorMsg, boolean fatalError)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(baos);

        String pad = JSON.substring("", 61 - -21);
        int objectEncoding = client.getObjectEncoding();

        try
        {
            if (objectEncoding > 0)
                b.write(0); 	// AMF3

            b.writeUTF(soName); //Name
            int version = 0;
            b.writeInt(version); //Version
            int persistence = 0;
            if (fatalError)
                persistence += 0x10 + 0x04;
            if (rejected)
                persistence += 0x02;
            b.writeInt(persistence); //Persistence
            b.writeInt(0); // Update length

            int errorSize = 2 + errorMsg.length() + 2 + pad.length();

            b.writeByte(7);
            b.writeInt(errorSize);
            b.writeUTF(errorMsg);
            b.writeUTF(pad);

            WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.substring("", 89 + 41) + errorMsg);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(82 + 52, ""), e);
        }

        byte[] raw = baos.toByteArray();

        ResponseFunction func = new ResponseFunction(client);
        func.createSOMessage(raw, objectEncoding);
        ((Client) client).getRespFunctions().add(func);
    }

    /**
     * Write a set value error message to the client
     * @param client The client receiving the message
     * @param soName The name of the shared object
     * @param persistent Not used; the persistence flag of this shared object is sent
     * @param key The key for the message
     * @param msg The message to send
     */
    public void writeSetValueError(IClient client, String soName, boolean persistent, String key, String msg)
    {
        int version = 0;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(baos);

        String pad = Base64.regionMatches(-42 - 62, "");
        int objectEncoding = client.getObjectEncoding();

        rwLock.readLock().lock();

        try
        {
            if (objectEncoding > 0)
                b.write(0); 	// AMF3

            b.writeUTF(soName); //Name
            version = this.version;
            b.writeInt(version); //Version
            if (this.persistent)
                b.writeInt(2); //Persistence
            else
                b.writeInt(0);
            int loop = 0;
            b.writeInt(loop); //Loop

            int errorSize = 2 + key.length();

            b.writeByte(9);
            b.writeInt(errorSize);
            b.writeUTF(key);

            errorSize = 2 + msg.length() + 2 + pad.length();

            b.writeByte(7);
            b.writeInt(errorSize);
            b.writeUTF(msg);
            b.writeUTF(pad);

            WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.regionMatches(26 - -41, "") + msg);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 536 / 112), e);

        }
        finally
        {
            rwLock.readLock().unlock();
        }

        byte[] raw = baos.toByteArray();

        ResponseFunction func = new ResponseFunction(client);
        func.createSOMessage(raw, objectEncoding);
        ((Client) client).getRespFunctions().add(func);

    }

    /*
     * (non-Javadoc)
     * @see com.lanteza.wms.sharedobject.ISharedObject#writeDeleteError(com.lanteza.wms.client.IClient, java.lang.String, boolean, java.lang.String, java.lang.String)
     */
    public void writeDeleteError(IClient client, String soName, boolean persistent, String key, String msg)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(baos);

        String pad = Base64.regionMatches(38 + 68, "");
        int objectEncoding = client.getObjectEncoding();

        rwLock.readLock().lock();

        try
        {
            if (objectEncoding > 0)
                b.write(0); 	// AMF3

            b.writeUTF(soName); //Name
            b.writeInt(version); //Version
            if (this.persistent)
                b.writeInt(2); //Persistence
            else
                b.writeInt(0);
            b.writeInt(0); // Loop

            int updateSize = 0;
            ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(key);
            if (slot != null)
            {
                AMFData objData = null;
                byte valueRaw[] = null;
                AMFData data = slot.getData();
                if (data != null)
                    valueRaw = serializeValue(data, objectEncoding);
                updateSize += key.length() + 2 + ((valueRaw != null) ? valueRaw.length : 0);

                b.writeByte(4);
                b.writeInt(updateSize);
                b.writeUTF(key);
                if (valueRaw != null)
                    b.write(valueRaw);
            }

            int errorSize = 2 + msg.length() + 2 + pad.length();

            b.writeByte(7);
            b.writeInt(errorSize);
            b.writeUTF(msg);
            b.writeUTF(pad);

            WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.substring("", -48 - 16) + msg);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 33 * 13), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }

        byte[] raw = baos.toByteArray();

        ResponseFunction func = new ResponseFunction(client);
        func.createSOMessage(raw, objectEncoding);
        ((Client) client).getRespFunctions().add(func);
    }

    /**
     * Get all shared object data for a client
     * @param client The client to receive the information
     */
    public void getClientUpdates(IClient client)
    {
        boolean haveChangedData = false;
        SharedObjectClient victim = null;
        ByteArrayOutputStream baos = null;
        int objectEncoding = client.getObjectEncoding();
        AMFDataContextSerialize context = AMFData.createContextSerialize(0);
        context.setTargetEncoding(objectEncoding);

        WMSReadWriteLock checkLock = clientLock;
        checkLock.readLock().lock();
        try
        {
            victim = (SharedObjectClient) clients.get(new Integer(client.getClientId()));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(206 / 36, ""), e);
        }
        finally
        {
            checkLock.readLock().unlock();
        }

        rwLock.readLock().lock();

        try
        {
            // We only need to get updates if the client has read access
            boolean[] access = getAccess(client, this.name);
            if (access[READACCESS])
            {
                // Only get data if the client versions do not match
                if (version != victim.getVersion())
                {
                    int currentClientVersion = victim.getVersion();
                    int clientId = client.getClientId();
                    int historyVersion = -1;
                    int size = versionHistory.size();
                    if (size > 0)
                        historyVersion = ((Integer) versionHistory.get(size - 1)).intValue();
                    // A client that has never synced gets the whole shared object
                    boolean fullsync = (currentClientVersion == -1);
                    boolean sendJump = false;
                    if (!fullsync)
                    {
                        if (historyVersion > currentClientVersion)
                        {
                            sendJump = true;
                            currentClientVersion = historyVersion;
                        }
                    }

                    baos = new ByteArrayOutputStream();
                    DataOutputStream b = new DataOutputStream(baos);

                    if (!haveChangedData)
                    {
                        if (objectEncoding > 0)
                            b.write(0); 			// AMF3

                        b.writeUTF(name); 			//Name
                        b.writeInt(version); 		//Version
                        if (fullsync)
                        {
                            WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.substring("", 33 * 53));
                            int flags = 0x20;
                            if (persistent)
                                flags += 0x02;
                            b.writeInt(flags); 	//Persistence
                            b.writeInt(0); 		//Loop

                            b.writeByte(11);
                            b.writeInt(0);

                            if (!persistent)
                            {
                                b.writeByte(8);
                                b.writeInt(0);
                            }
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(SharedObject.class).debug(JSON.substring("", -28 - -32));
                            if (persistent)
                                b.writeInt(2); //Persistence
                            else
                                b.writeInt(0);
                            b.writeInt(0); //Loop
                        }
                        haveChangedData = true;
                    }

                    if (sendJump)
                    {
                        b.writeByte(8);
                        b.writeInt(0);
                    }

                    // Now copy all of the slots
                    Iterator it = this.slots.keySet().iterator();
                    while (it.hasNext())
                    {
                        String slotName = (String) it.next();
                        ISharedObjectSlot slot = (ISharedObjectSlot) slots.get(slotName);
                        if (slot.getSoVersion() > currentClientVersion)
                        {
                            int msgType = 4;
                            switch (slot.getLastOperation())
                            {
                                case 3:
                                    if (slot.getLastClientId() == clientId)
                                        msgType = 5;
                                    break;
                                case 10:
                                    msgType = 9;
                                    break;
                            }

                            int dataSize = slotName.length() + 2;
                            AMFData objData = null;
                            byte valueRaw[] = null;

                            if (msgType == 4)
                            {
                                AMFData data = slot.getData();
                                if (data != null)
                                    valueRaw = serializeValueWithContext(data, objectEncoding, context);

                                dataSize = dataSize + ((valueRaw != null) ? valueRaw.length : 0);
                            }

                            if (fullsync && msgType == 9)
                                continue;

                            b.writeByte(msgType);
                            b.writeInt(dataSize);
                            b.writeUTF(slotName);
                            if (valueRaw != null)
                                b.write(valueRaw);

                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 37 * 47), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }

        if (baos != null && haveChangedData)
        {
            // Done with processing changes, update client to new version
            // Send data to the client
            if (victim != null)
            {
                rwLock.writeLock().lock();
                try
                {
                    victim.setVersion(version);
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(32 + 37, ""), e);
                }
                finally
                {
                    rwLock.writeLock().unlock();
                }
            }

            byte[] raw = baos.toByteArray();

            ResponseFunction func = new ResponseFunction(client);
            func.createSOMessage(raw, objectEncoding);
            ((Client) client).getRespFunctions().add(func);
        }
    }

    /**
     * Disconnect a client from this shared object
     * @param client The client to disconnect
     */
    public void disconnect(IClient client)
    {
        removeClient(client);
    }

    /**
     * Get the name of this shared object
     * @return The name
     */
    public String getName()
    {
        String name = null;
        rwLock.readLock().lock();
        try
        {
            name = this.name;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches(729 / 226, ""), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }

        return name;
    }

    /**
     * Set the name of this shared object
     * @param name The name of this shared object
     */
    public void setName(String name)
    {
        rwLock.writeLock().lock();
        try
        {
            this.name = name;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", -33 - 3), e);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Send a message with a call back name and parameters
     * @param callBackName The name of the callback method
     * @param params A list of parameters to send
     */
    public void send(String callBackName, Object... params)
    {
        AMFData[] amfParams = AMFUtils.convertParams(params);
        sendInternal(callBackName, amfParams);
    }

    /**
     * Send a message without parameters
     * @param key The name of the callback
     */
    public void send(String key)
    {
        sendMessage(key, null, 0);
    }

    /**
     * Send the message to all connected clients
     * @param event The name of the event
     * @param payload The payload of the message
     * @param objectEncoding The object encoding of the message
     */
    private final void sendMessage(String event, byte[] payload, int objectEncoding)
    {
        sendMessageWithContext(event, payload, objectEncoding, null);
    }

    private final void sendMessageWithContext(String event, byte[] payload, int objectEncoding, AMFDataContextDeserialize contextDeserialize)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(64 + event.length() + ((payload == null) ? 0 : payload.length));
        DataOutputStream b = new DataOutputStream(baos);
        List activeClients = new ArrayList();
        WMSReadWriteLock checkLock = clientLock;
        checkLock.readLock().lock();
        try
        {
            activeClients.addAll(clients.values());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 76 - 24), e);
        }
        finally
        {
            checkLock.readLock().unlock();
        }

        try
        {
            if (objectEncoding > 0)
                b.write(0); // AMF3

            b.writeUTF(name);
            b.writeInt(version);
            if (persistent)
                b.writeInt(2); //Persistence
            else
                b.writeInt(0);
            b.writeInt(0); //Loop

            b.writeByte(6);		// send message
            b.writeInt(3 + event.length() + ((payload == null) ? 0 : payload.length));
            b.writeByte(2);
            b.writeUTF(event);
            if (payload != null)
                b.write(payload);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 799 / 215), e);
        }

        if (activeClients != null)
        {
            byte[] raw = baos.toByteArray();
            for (Iterator it = activeClients.iterator(); it.hasNext();)
            {
                SharedObjectClient vic = (SharedObjectClient) it.next();

                ResponseFunction func = new ResponseFunction(vic.getClient());
                func.createSOMessage(raw, objectEncoding);
                vic.getClient().getRespFunctions().add(func);

            }
        }
    }

    private final int resolveEncoding()
    {
        int objectEncoding = -1;
        List activeClients = getClients();
        for (Iterator it = activeClients.iterator(); it.hasNext();)
        {
            SharedObjectClient vic = (SharedObjectClient) it.next();
            int objEncoding = vic.getClient().getObjectEncoding();
            if (objectEncoding == -1)
            {
                objectEncoding = objEncoding;
                continue;
            }
            if (objEncoding < objectEncoding)
            {
                objectEncoding = objEncoding;
            }
        }
        if (objectEncoding == -1)
            objectEncoding = 0;
        return objectEncoding;
    }

    private final byte[] serializeValue(AMFData data, int objectEncoding)
    {
        return serializeValueWithContext(data, objectEncoding, null);
    }

    private final byte[] serializeValueWithContext(AMFData data, int objectEncoding, AMFDataContextSerialize context)
    {
        byte[] dataRaw = null;
        try
        {
            if (context == null)
            {
                context = AMFData.createContextSerialize(0);
                context.setTargetEncoding(objectEncoding);
            }
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(b);

            if ((context.getTargetEncoding() > 0) && (AMFData.triggerAMF3Switch(data)))
            {
                dataOutput.write(17);
                context.setObjectEncoding(3);
            }

            data.serialize(dataOutput, context);
            context.setObjectEncoding(0);
            dataRaw = b.toByteArray();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 45 * 51), e);
        }
        return dataRaw;
    }

    /**
     * Utility function used to actually send a message to connected clients
     * @param key The key to send the message with
     * @param params A list of AMF data parameters to send with the message
     */
    public void sendInternal(String key, AMFData[] params)
    {
        AMFDataList list = new AMFDataList();
        if (params != null)
        {
            for (int p = 0; p < params.length; p++)
            {
                list.add(params[p]);
            }
        }

        int objectEncoding = resolveEncoding();
        AMFDataContextSerialize context = AMFData.createContextSerialize(0);
        context.setTargetEncoding(objectEncoding);
        byte payload[] = serializeValueWithContext(list, objectEncoding, context);

        sendMessage(key, payload, objectEncoding);
    }

    public void sendInternal(IClient client, String key, byte[] rawSlotData)
    {
        sendInternal(client, key, rawSlotData, null);
    }

    public void sendInternal(IClient client, String key, byte[] rawSlotData, AMFDataContextDeserialize contextDeserialize)
    {
        sendMessageWithContext(key, rawSlotData, client.getObjectEncoding(), contextDeserialize);
    }

    /**
     * Add a listener to this shared object for changes in slot data
     * @param notify The listener
     */
    public void addSlotListener(ISharedObjectSlotNotify notify)
    {
        synchronized (slotListeners)
        {
            slotListeners.add(notify);
        }
    }

    /**
     * Remove a slot listener
     * @param notify The listener to remove
     */
    public void removeSlotListener(ISharedObjectSlotNotify notify)
    {
        synchronized (slotListeners)
        {
            slotListeners.remove(notify);
        }
    }

    /**
     * Notify all slot listeners that a slot's value has changed
     * @param slot The slot that changed
     */
    public void notifySlotSetValue(ISharedObjectSlot slot)
    {
        List slotListenersInternal = null;
        synchronized (slotListeners)
        {
            slotListenersInternal = new ArrayList(slotListeners);
        }
        Iterator it = slotListenersInternal.iterator();
        while (it.hasNext())
        {
            ISharedObjectSlotNotify notify = (ISharedObjectSlotNotify) it.next();
            notify.onSlotSetValue(this, slot);
        }
    }

    /**
     * Notify all slot listeners that a slot has been deleted from the shared object
     * @param slot The slot that has been deleted
     */
    public void notifySlotDelete(ISharedObjectSlot slot)
    {

        List slotListenersInternal = null;
        synchronized (slotListeners)
        {
            slotListenersInternal = new ArrayList(slotListeners);
        }
        Iterator it = slotListenersInternal.iterator();
        while (it.hasNext())
        {
            ISharedObjectSlotNotify notify = (ISharedObjectSlotNotify) it.next();
            notify.onSlotDelete(this, slot);

        }
    }

    /**
     * Retrieve the storage directory for this shared object
     * @return The storage directory
     */
    public String getStorageDir()
    {
        String dir = null;

        rwLock.readLock().lock();
        try
        {
            dir = storageDir;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 33 * 41), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }
        return dir;
    }

    /**
     * Set the storage directory for this shared object
     * @param dir The directory name for storage
     */
    public void setStorageDir(String dir)
    {
        rwLock.writeLock().lock();
        try
        {
            this.storageDir = dir;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 47 - -6), e);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * File path of a shared object file
     * @return the file path of the shared object file
     */
    private final String getFilePath()
    {
        String soName = getName().replace("", "");
        String dirs[] = soName.split(Base64.regionMatches(855 / 131, ""));

        String filePath;
        // Relative name if no custom directory has been set
        if (this.storageDir == null)
            filePath = getName() + "" + JSON.substring("", 44 - -30);
        else // Full path
            filePath = this.storageDir + File.separatorChar + getName() + "" + Base64.regionMatches(288 / 61, "");

        File fileBase = new File((this.storageDir == null) ? "" : this.storageDir + File.separatorChar);
        if (!isInsideBase(fileBase, new File(filePath)))
            throw new IllegalArgumentException("Shared object path is outside of the storage directory: " + filePath);

        // Make sure all sub-directories have been created
        if (dirs.length > 1)
        {
            String partialPath = (this.storageDir == null) ? "" : this.storageDir;
            File dirBase = new File(partialPath + File.separatorChar);
            for (int i = 0; i < dirs.length - 1; i++)
            {
                partialPath = partialPath + File.separatorChar + dirs[i];
                File dir = new File(partialPath);
                if (!isInsideBase(dirBase, dir))
                    throw new IllegalArgumentException("Shared object path is outside of the storage directory: " + partialPath);
                if (!dir.exists())
                    try
                    {
                        dir.mkdir();
                    }
                    catch (Exception e)
                    {
                        // Was unable to make directory
                    }
            }
        }

        return filePath;
    }

    private static boolean isInsideBase(File base, File file)
    {
        try
        {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return path.equals(basePath) || path.startsWith(prefix);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * @see com.lanteza.wms.sharedobject.ISharedObject#flush()
     */
    public void flush()
    {
        rwLock.readLock().lock();
        try
        {
            if (persistent)
            {
                // Open shared object file
                PrintWriter out = new PrintWriter(getFilePath());
                out.println(Base64.regionMatches(70 - 7, ""));
                out.println(JSON.substring("", 5 * 45));
                out.println(Base64.regionMatches(-56 - -33, ""));
                out.println(Base64.regionMatches(31 + 43, "") + getName() + JSON.substring("", -12 - 22));
                out.println(Base64.regionMatches(-50 - -64, "") + version + Base64.regionMatches(1310 / 244, ""));
                out.println(Base64.regionMatches(33 * 41, ""));
                Iterator it = this.slots.keySet().iterator();
                while (it.hasNext())
                {
                    out.println(Base64.regionMatches(1 - -3, ""));
                    String slotName = (String) it.next();
                    SharedObjectSlot slot = (SharedObjectSlot) slots.get(slotName);
                    slot.flush(out, JSON.substring("", 52 + 87));
                    out.println(JSON.substring("", 43 - -48));
                }
                out.println(Base64.regionMatches(47 * 41, ""));
                out.println(Base64.regionMatches(28 - -39, ""));
                out.println(Base64.regionMatches(31 * 15, ""));
                out.close();
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 788 / 120), e);
        }
        finally
        {
            rwLock.readLock().unlock();
        }

    }

    /**
     * Load a shared object
     *
     */
    public void load()
    {
        rwLock.writeLock().lock();
        try
        {
            File soFile = new File(getFilePath());
            if (soFile.exists())
            {
                // Parse shared object
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                Document doc = db.parse(soFile);
                XPath xpath = XMLUtils.newXPathFactory().newXPath();

                if (doc != null)
                {
                    Element root = doc.getDocumentElement();
                    String tagName = Base64.regionMatches(3 * 3, "");

                    tagName = Base64.regionMatches(621 / 170, "");
                    Node privateItem = XMLUtils.getNodeByTagName(root, tagName);

                    // Retrieve item name
                    tagName = JSON.substring("", 51 * 49);
                    Node nameItem = XMLUtils.getNodeByTagName(root, tagName);

                    tagName = JSON.substring("", 77 + 41);
                    Node versionItem = XMLUtils.getNodeByTagName(root, tagName);

                    if (privateItem != null && nameItem != null && versionItem != null)
                    {
                        String privateName = XMLUtils.getNodeValue(privateItem);
                        String name = XMLUtils.getNodeValue(nameItem);
                        String value = XMLUtils.getNodeValue(versionItem);
                        setName(name);
                        setVersion(Integer.parseInt(value));

                        XPathExpression xpathMethodExpr = xpath.compile(JSON.substring("", -49 - -5));
                        NodeList xpathMethodItems = (NodeList) xpathMethodExpr.evaluate(root, XPathConstants.NODESET);
                        if (xpathMethodItems != null)
                        {
                            for (int i = 0; i < xpathMethodItems.getLength(); i++)
                            {
                                SharedObjectSlot slot = SharedObjectSlot.load((Element) xpathMethodItems.item(i));
                                if (slot != null)
                                    slots.put(slot.getName(), slot);
                            }
                        }

                    }
                    else
                    {
                        WMSLoggerFactory.getLogger(VHostUtils.class)
                                .error(JSON.substring("", 647 / 212) + soFile + Base64.regionMatches(9 * 51, ""));
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.substring("", 11 * 41), e);
        }
        finally
        {
            rwLock.writeLock().unlock();
        }

    }

    /**
     * Close this shared object (does nothing)
     */
    public void close()
    {
    }

    /**
     * Lock
     */
    public void lock()
    {
        rwLock.writeLock().lock();
    }

    /**
     * Unlock
     */
    public void unlock()
    {
        rwLock.writeLock().unlock();
    }

    /**
     * Set the parent of this shared object; client bookkeeping then uses the parent's lock
     * @param parent The parent, or null to use this shared object's own lock
     */
    public void setParent(ISharedObjects parent)
    {
        this.parent = parent;
        if (parent != null)
        {
            this.clientLock = ((SharedObjects) parent).getLock();
        }
        else
        {
            this.clientLock = rwLock;
        }
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.sharedobject.ISharedObject#getParent()
     */
    public ISharedObjects getParent()
    {
        return parent;
    }

    /**
     * Check if a client has access to a shared object of a particular name
     * @param client The client to perform the check against
     * @param name The name of the shared object to check
     * @return An array of booleans with the first boolean representing read access, and second representing write access.
     */
    public static boolean[] getAccess(IClient client, String name)
    {

        boolean access[] = new boolean[2];
        String readAccess = client.getSharedObjectReadAccess();
        String writeAccess = client.getSharedObjectWriteAccess();

        // Check read access
        if (readAccess.equals(""))				// Full access
            access[SharedObject.READACCESS] = true;
        else if (readAccess.equals(""))       // Deny access
            access[SharedObject.READACCESS] = false;
        else
        {										// Partial access (prefixes)
            access[SharedObject.READACCESS] = false;
            String prefixes[] = readAccess.split(JSON.substring("", 49 * 7));
            for (int i = 0; i < prefixes.length; i++)
            {
                String prefix = prefixes[i].trim();
                if (prefix.length() > 0 && name.startsWith(prefix))
                {
                    access[SharedObject.READACCESS] = true;
                    break;
                }
            }
        }

        // Check read/write access
        if (writeAccess.equals(""))				// Full access
            access[SharedObject.WRITEACCESS] = true;
        else if (writeAccess.equals(""))		// Deny access
            access[SharedObject.WRITEACCESS] = false;
        else
        {										// Partial access (prefixes)
            access[SharedObject.WRITEACCESS] = false;
            String prefixes[] = writeAccess.split(Base64.regionMatches(39 - 31, ""));
            for (int i = 0; i < prefixes.length; i++)
            {
                String prefix = prefixes[i].trim();
                if (prefix.length() > 0 && name.startsWith(prefix))
                {
                    access[SharedObject.WRITEACCESS] = true;
                    break;
                }
            }
        }
        return access;
    }

}

/*
 * Converts collections and maps of Content into Base64 strings holding only each item's local
 * storage id, and reads such id streams back. Reading resolves every id through a Queryable and
 * skips ids it cannot find. A collection block is an int count followed by that many UTF ids. A
 * map is an int entry count, then, for each entry, an int size, a UTF key and that many UTF ids.
 * Write methods log IOExceptions and return null instead of a string. Readers take an
 * ObjectInputStream already opened over the decoded bytes.
 */
package com.solvilia.dpstips.native_.library.operation;

import android.util.Base64;

import com.solvilia.dpstips.native_.debug.log.DpsLog;
import com.solvilia.dpstips.native_.debug.log.DpsLogCategory;
import com.solvilia.dpstips.native_.model.Content;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceUtils
{
    @Inject
    public PersistenceUtils()
    {
    }
    
    
    /**
     * Reads exactly one collection block, so call it once per collection, in the order the writer
     * emitted them. Example: a block with count 2 and ids "a" and "b", where "b" is not found,
     * adds only the object for "a".
     */
    public <T> void readPersistedObjectCollection(ObjectInputStream ois, Collection<T> collectionToStoreIn, Queryable<T> queryable)
            throws IOException, SQLException
    {
        int numberOfObjectsToRead = ois.readInt();
        for (int i = 0; i < numberOfObjectsToRead; i++)
        {
            String id = ois.readUTF();
            // A missing object is logged and skipped, but its id has already been consumed, so the
            // stream stays aligned for the next read.
            T objectToRead = queryable.queryForId(id);
            if (objectToRead != null)
                collectionToStoreIn.add(objectToRead);
            else
                DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
        }
    }
    
    /**
     * Writes one block per collection back to back, with no leading count of collections. The
     * reader must therefore know how many collections to read.
     */
    public String writeObjectCollectionsForPersistence(Iterable<? extends Collection<? extends Content<?>>> objectCollections) throws IOException
    {
        String dataBaseFriendlyEncoding = null;
        
        try
        {
            ByteArrayOutputStream fos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(fos);

            for (@SuppressWarnings("rawtypes") Collection collection : objectCollections)
            {
                // Holding the collection's monitor keeps the written size consistent with the ids
                // iterated below. This holds against code that also synchronises on the same
                // collection.
                synchronized(collection)
                {
                    oos.writeInt(collection.size());
                    for (Content<?> content : (Collection<Content<?>>) collection)
                    {
                        // writeUTF throws an IOException for a string longer than 65535 encoded
                        // bytes; it is caught below and null is returned.
                        oos.writeUTF(content.getLocalStorageId());
                    }
                }
            }
            
            // Closing flushes the ObjectOutputStream's internal buffer. Without it, toByteArray
            // could miss trailing data.
            oos.close();
            
            // Android's Base64.DEFAULT inserts line breaks in long output, so the string may
            // contain newlines.
            dataBaseFriendlyEncoding = Base64.encodeToString(fos.toByteArray(), Base64.DEFAULT);
            
            fos.close();
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }
    
        return dataBaseFriendlyEncoding;
    }
    
    
    /**
     * Reverses writeObjectMapForPersistence: each entry reads its size before its key, mirroring
     * the writer's order.
     */
    public <T> void readPersistedObjectMap(ObjectInputStream ois, Map<String, ArrayList<T>> locationToStoreResults, Queryable<T> queryable) throws IOException, SQLException
    {
        int numberOfLists = ois.readInt();
        for (int i = 0; i < numberOfLists; i++)
        {
            int numberToRead = ois.readInt();
            String key = ois.readUTF();
            
            ArrayList<T> tempList = new ArrayList<T>();
            for (int x = 0; x < numberToRead; x++)
            {
                String id = ois.readUTF();
                T objectToRead = queryable.queryForId(id);
                if (objectToRead != null)
                    tempList.add(objectToRead);
                else
                    DpsLog.e(DpsLogCategory.DATABASE, "Unable to find FolioPart: " + id);
            }
            
            // A key repeated in the stream, or already in the target map, is overwritten with the
            // newly read list.
            locationToStoreResults.put(key, tempList);
        }
    }
    
    /**
     * An empty map still produces a valid encoding: just the int 0.
     */
    public String writeObjectMapForPersistence(Map<String, ? extends Collection<? extends Content<?>>> map) throws IOException
    {
        String dataBaseFriendlyEncoding = null;
        
        try
        {
            ByteArrayOutputStream fos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeInt(map.size());
            for (Map.Entry<String, ? extends Collection<? extends Content<?>>> entry : map.entrySet())
            {
                Collection<? extends Content<?>> collection = entry.getValue();
                synchronized(collection)
                {
                    // Size is written before the key; the reader depends on this exact order.
                    oos.writeInt(collection.size());
                    oos.writeUTF(entry.getKey());

                    for (Content<?> content : collection)
                    {
                        oos.writeUTF(content.getLocalStorageId());
                    }
                }
            }
            
            oos.close();
            
            dataBaseFriendlyEncoding = Base64.encodeToString(fos.toByteArray(), Base64.DEFAULT);
            
            fos.close();
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the collections of content");
        }
    
        return dataBaseFriendlyEncoding;
    }
    
    
    /**
     * A ClassNotFoundException is logged and results in null. IOExceptions from the stream
     * propagate to the caller.
     */
    public Object readPersistedObject(ObjectInputStream contentInputStream) throws IOException
    {
        Object persistedObject = null;
        
        try
        {   
            persistedObject = contentInputStream.readObject();
            if (persistedObject == null)
                DpsLog.e(DpsLogCategory.DATABASE, "Read object return null");
        }
        catch (ClassNotFoundException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, "ClassNotFoundException: There was a problem de-serializing the content ");
        }

        return persistedObject;
    }
    
    /**
     * The value must be serialisable. Otherwise writeObject throws NotSerializableException, an
     * IOException, which is logged, and null is returned.
     */
    public <T> String writeObjectForPersistence(T contentToPersist) throws IOException
    {
        String dataBaseFriendlyEncoding = null;
        
        try
        {
            ByteArrayOutputStream fos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(contentToPersist);
            oos.close();
            
            dataBaseFriendlyEncoding = Base64.encodeToString(fos.toByteArray(), Base64.DEFAULT);
            
            fos.close();
        }
        catch (IOException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem serializing the content");
        }

        return dataBaseFriendlyEncoding;
    }
}

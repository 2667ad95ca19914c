/*
 * Root of a tree of serializable nodes that saves itself to, and loads itself from, a file under
 * the user's home directory. The container is itself a node: its root nodes are ordinary children.
 * read and write move only the name, child map and value map through Java serialization, in that
 * fixed order. read falls back to an empty tree named root when the file is absent or unreadable.
 */
package com.braritro.framework.client.impl;

import com.braritro.framework.client.base.SerializableNode;
import com.braritro.framework.client.base.SerializationContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Representation of container for Serializable nodes
 * 
 */
public class DefaultSerializableContainer extends DefaultSerializationNode implements
        SerializationContainer
{
    /**
     * Transient and not written by write; they only locate the file.
     */
    transient String path;
    transient String fileName;

    public DefaultSerializableContainer(String path, String fileName)
    {
        this.path = path;
        this.fileName = fileName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.braritro.framework.client.base.SerializationContainer#createRootNode(
     * java.lang.String)
     */
    @Override
    public SerializableNode createRootNode(String name)
    {
        return createChild(name);
    }

    @Override
    public SerializableNode getRootNode(String name)
    {
        return getChild(name);
    }

    @Override
    public void read()
    {
        String fullPath = null;
        File tempFile = null;
        String userHomePath = System.getProperty("user.home");
        String pathSeparator = System.getProperty("file.separator");
        // E.g. home /home/u, path app and file s.dat give /home/u/app/ and then /home/u/app/s.dat;
        // the directories are created even when only reading.
        fullPath = userHomePath + pathSeparator + path + pathSeparator;
        tempFile = new File(fullPath);
        tempFile.mkdirs();
        String fileName = fullPath + this.fileName;
        File file = new File(fileName);
        if (file.exists() == false)
        {
            m_name = "root";
            m_childs = new HashMap<String, SerializableNode>();
            m_values = new HashMap<String, Object>();
            return;
        }
        try
        {
            FileInputStream stream = new FileInputStream(file);
            try
            {
                ObjectInputStream oStream = new ObjectInputStream(stream);
                try
                {
                    // Must match the order write uses; a wrong object type fails the cast with
                    // ClassCastException, which the catch below turns into an empty tree.
                    m_name = (String) oStream.readObject();
                    m_childs = (HashMap) oStream.readObject();
                    m_values = (HashMap) oStream.readObject();
                }
                finally
                {
                    oStream.close();
                }
            }
            finally
            {
                stream.close();
            }
        }
        catch (Exception e)
        {
            // Any failure, including a partly read file, replaces all three fields, so no mix of
            // old and loaded state remains.
            m_name = "root";
            m_childs = new HashMap<String, SerializableNode>();
            m_values = new HashMap<String, Object>();
            return;
        }
    }

    @Override
    public void write() throws IOException
    {
        String fullPath = null;
        File tempFile = null;
        String userHomePath = System.getProperty("user.home");
        String pathSeparator = System.getProperty("file.separator");
        fullPath = userHomePath + pathSeparator + path + pathSeparator;
        tempFile = new File(fullPath);
        tempFile.mkdirs();
        String fileName = fullPath + this.fileName;
        File file = new File(fileName);
        // Does nothing when the file exists; the output stream truncates it anyway. A value that
        // is not serializable makes writeObject throw NotSerializableException to the caller.
        file.createNewFile();
        FileOutputStream stream = new FileOutputStream(file);
        try
        {
            ObjectOutputStream oStream = new ObjectOutputStream(stream);
            try
            {
                oStream.writeObject(m_name);
                oStream.writeObject(m_childs);
                oStream.writeObject(m_values);
            }
            finally
            {
                oStream.close();
            }
        }
        finally
        {
            stream.close();
        }
    }

    @Override
    public void clear()
    {
        // Keeps the name and leaves the file untouched.
        m_childs.clear();
        m_values.clear();
    }

}

/*
 * A string map describing one connection, with the entries under the keys name and connectionURL
 * exposed as properties. Two instances are equal when both of those entries match, other entries
 * are ignored, and the name serves as the text form.
 */
package com.braritro.framework.client;

import java.util.HashMap;
import java.util.Map;

public class ConnectionProperties extends HashMap<String, String>
{

    private static final String NAME = "name";
    private static final String CONNECTION_URL = "connectionURL";

    public ConnectionProperties()
    {
        super();
    }

    public ConnectionProperties(Map m)
    {
        super(m);
    }

    @Override
    public String toString()
    {
        // Returns null when no name is set.
        return getName();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ConnectionProperties)
        {
            ConnectionProperties config = (ConnectionProperties) obj;
            // Null-safe comparison: two nulls match, but a null and a value do not.
            boolean result = ((getName() == null && config.getName() == null) || (getName() != null && getName().equals(config.getName()))) &&
                    ((getConnectionURL() == null && config.getConnectionURL() == null) || (getConnectionURL() != null && getConnectionURL().equals(config.getConnectionURL())));
            return result;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Sum of the two hashes, with 0 for a missing entry, so that it agrees with equals.
        return ((getName() != null) ? getName().hashCode() : 0) +
                ((getConnectionURL() != null) ? getConnectionURL().hashCode() : 0);
    }

    public String getName()
    {
        return get(NAME);
    }

    public String getConnectionURL()
    {
        return get(CONNECTION_URL);
    }

    public void setName(String name)
    {
        put(NAME, name);
    }

    public void setConnectionURL(String connectionURL)
    {
        put(CONNECTION_URL, connectionURL);
    }
}

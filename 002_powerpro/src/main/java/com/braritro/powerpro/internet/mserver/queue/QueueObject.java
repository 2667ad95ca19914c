/*
 * Holds one queued message: payload bytes, id, priority, expiry time and an optional receiver. New
 * objects take ids from the static idGenerator, which both persistence classes set past the
 * highest stored id at startup. Objects sort by higher priority first, then by lower id.
 * writeExternal and readExternal must keep the same field order.
 */
package com.braritro.powerpro.internet.mserver.queue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class QueueObject implements Comparable<QueueObject>, Externalizable {

    public static long idGenerator = 0;
    byte[] serializedObject;
    private Long id;
    private Integer priority;
    long expires;
    private int receiverId;

    public QueueObject() {
    }

    QueueObject(byte[] serializedObject, int priority, long expires, Integer receiverId) {
        this(idGenerator++, serializedObject, priority, expires, receiverId);
    }

    public byte[] getSerializedObject() {
        return serializedObject;
    }

    public Long getId() {
        return id;
    }

    public Integer getPriority() {
        return priority;
    }

    public Integer getReceiverId() {
        // A null receiver is stored as -1 and mapped back to null here.
        return receiverId >= 0 ? receiverId : null;
    }

    QueueObject(long id, byte[] serializedObject, int priority, long expires, Integer receiverId) {
        this.id = id;
        this.serializedObject = serializedObject;
        this.priority = priority;
        this.expires = expires;
        this.receiverId = receiverId == null ? -1 : receiverId;
    }

    public boolean isValid() {
        // The object is still valid at the exact expiry millisecond.
        return expires >= System.currentTimeMillis();
    }

    public int compareTo(QueueObject o) {
        // The operands are reversed so that priority 5 sorts before priority 2. At equal priority,
        // the smaller id comes first.
        int result = o.priority.compareTo(this.priority);
        if (result == 0) {
            result = this.id.compareTo(o.id);
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {

        QueueObject that = (QueueObject) obj;
        return that.id.equals(this.id);
    }

    @Override
    public int hashCode() {
        int result = 37;
        result += 17 * id.hashCode() + 17 * priority.hashCode();
        return result;
    }

    /**
     * The layout is long id, int payload length, payload bytes, int priority, int receiver (-1 for
     * none), then long expires.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(id);
        out.writeInt(serializedObject.length);
        out.write(serializedObject);
        out.writeInt(priority);
        out.writeInt(receiverId);
        out.writeLong(expires);
    }

    public void readExternal(ObjectInput in) throws java.lang.ClassNotFoundException, java.io.IOException {
        id = in.readLong();
        int len = in.readInt();
        serializedObject = new byte[len];
        in.readFully(serializedObject);
        priority = in.readInt();
        receiverId = in.readInt();
        expires = in.readLong();
    }
}

/*
 * Keeps queue messages as rows of MESSAGES_QUEUE over one JDBC connection, which the subclass's
 * checkConnection opens with auto-commit off. MessageQueue gets insert, load and delete jobs from
 * the factory methods. Each job takes the connection through lockConnection and reuses a statement
 * prepared lazily on it. Writes stay uncommitted until a timer-driven CommitTask commits them in
 * batches. initializeQueue reloads unexpired rows and seeds the id counter, and close cancels the
 * timer, commits and closes the connection.
 */
package com.braritro.powerpro.internet.mserver.queue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract public class MessageQueueDatabase extends MessageQueue {
    private final static Logger logger = Logger.getLogger(MessageQueueDatabase.class.getName());


    /**
     * A null value means the connection is closed. lockConnection reopens it through
     * checkConnection, and closeConnection sets it back to null.
     */
    private Connection connection;

    protected Connection getConnection() {
        return connection;
    }

    protected void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * Cancels the pending commit tasks and commits what they would have committed.
     */
    public void close() {
        super.close();
        timer.cancel();
        commit();
        closeConnection();
    }

    /**
     * Any failure, including one from lockConnection, is printed and swallowed, so close and
     * CommitTask never see an exception.
     */
    private void commit() {
        try {
            lockConnection();
            try {
                connection.commit();
            } finally {
                unlockConnection();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected MessageQueue.PersistenceTask getInsertJob(QueueObject queueObject) {
        return new InsertJob(queueObject);
    }
    abstract class DatabaseJob implements MessageQueue.PersistenceTask {

        protected abstract void runTask() throws SQLException;

        /**
         * Tries runTask up to 5 times. On an SQLException the failed task is rolled back to its
         * savepoint, the earlier writes are committed, the connection and its cached statements
         * are closed, and after 100 ms a new connection is opened, so the next attempt prepares
         * fresh statements. After the fifth failure it returns without throwing. Writes are not
         * committed here; a commit is scheduled 1050 ms later.
         */
        public void run() throws Exception {
            int exceptions = 0;
            while (exceptions < 5) {
                lockConnection();
                try {
                    Savepoint savepoint = null;
                    try {
                        // Rolling back to this savepoint drops only this job's statements and
                        // keeps other jobs' uncommitted writes, which are then committed before
                        // the connection is dropped.
                        savepoint = connection.setSavepoint();
                        runTask();
                    } catch (SQLException ex) {
                        try {
                            if (savepoint != null) {
                                connection.rollback(savepoint);
                                connection.commit();
                            }
                        } catch (SQLException lost) {
                        }
                        closeConnection();
                        Thread.sleep(100);
                        checkConnection();
                        exceptions++;
                        // Skips scheduling a commit. The finally still unlocks, and the next pass
                        // locks again, which reopens the connection.
                        continue;
                    }
                    // Every successful job schedules a check 1050 ms later. Each new CommitTask
                    // resets lastChange, so a check commits only if no job succeeded in the 1000
                    // ms before it runs. Jobs at 0 ms and 500 ms give checks at 1050 ms and 1550
                    // ms. The first is skipped because the last change was 550 ms earlier, and the
                    // second commits. Under steady traffic the shared counter still forces a
                    // commit whenever it reaches a multiple of 10000.
                    timer.schedule(new CommitTask(10000), 1050);
                } finally {
                    unlockConnection();
                }
                // After five failures the loop just ends, so the job is dropped without an
                // exception reaching the caller.
                break;
            }
        }

    }
/**
 * This timer is non-daemon, so its thread keeps the JVM alive until close cancels it.
 */
private final Timer timer = new Timer(false);
    protected MessageQueue.PersistenceTask getLoadJob(QueueObject result) {
        return new LoadJob(result);
    }

    protected MessageQueue.PersistenceTask getDeleteJob(Long messageId) {
        return new DeleteJob(messageId);
    }
    class DeleteJob extends DatabaseJob {

        private Long messageId;

        DeleteJob(Long messageId) {
            this.messageId = messageId;
        }

        public void runTask() throws SQLException {
            // The statement is cached per connection. closeConnection nulls it, so after a
            // reconnect it is prepared again on the new connection.
            if (deleteStatement == null) {
                deleteStatement = getConnection().prepareStatement("delete from MESSAGES_QUEUE where id = ?");
            }
            deleteStatement.setLong(1, messageId);
            deleteStatement.execute();
            // Schedules a second check on top of the one run schedules. With divider 100 it
            // commits whenever the shared counter lands on a multiple of 100, so under steady
            // traffic deletes are committed more often than inserts.
            timer.schedule(new CommitTask(100), 1050);
        }
    }
    class LoadJob extends DatabaseJob {

        private QueueObject queueObject;

        LoadJob(QueueObject queueObject) {
            this.queueObject = queueObject;
        }

        public void runTask() throws SQLException {
            if (selectStatement == null) {
                selectStatement = getConnection().prepareStatement("select MESSAGE_BLOB from MESSAGES_QUEUE where ID = ?");
            }
            selectStatement.setLong(1, queueObject.getId());
            ResultSet rs = selectStatement.executeQuery();
            try {
                // If no row matches the id, queueObject.serializedObject is left unchanged.
                while (rs.next()) {
                    byte[] serializedObject = rs.getBytes(1);
                    queueObject.serializedObject = serializedObject;
                }
            } finally {
                rs.close();
            }
        }
    }
    class InsertJob extends DatabaseJob {

        private QueueObject queueObject;

        InsertJob(QueueObject queueObject) {
            this.queueObject = queueObject;
        }

        public void runTask() throws SQLException {
            if (inserStatement == null) {
                inserStatement = getConnection().prepareStatement("insert into MESSAGES_QUEUE(ID, MESSAGE_BLOB, EXPIRES, PRIORITY, RECEIVER) values(?, ?, ?, ?, ?)");
            }

            inserStatement.setLong(1, queueObject.getId());
            inserStatement.setBytes(2, queueObject.getSerializedObject());
            inserStatement.setLong(3, queueObject.expires);
            inserStatement.setInt(4, queueObject.getPriority());
            inserStatement.setInt(5, queueObject.getReceiverId());

            inserStatement.execute();
        }
    }

    protected void initializeQueue() throws Exception {
        lockConnection();
        Long id = null;
        try {
            PreparedStatement ps = connection.prepareStatement("select max(id) from MESSAGES_QUEUE");
            try {
                ResultSet rs = ps.executeQuery();
                try {
                    // On an empty table, max(id) yields one row holding SQL NULL. getLong reads
                    // that as 0, the increment gives 1, and wasNull then resets id to null. With a
                    // stored maximum of 41, id becomes 42.
                    while (rs.next()) {
                        id = rs.getLong(1);
                        id++;
                        if (rs.wasNull()) {
                            id = null;
                        }
                    }
                } finally {
                    rs.close();
                }
            } finally {
                ps.close();
            }
            if (id == null) {
                // There are no records in database
                id = new Long(0L);
            } else {
                logger.log(Level.FINE, "Loading presisted messages");
                ps = connection.prepareStatement("select ID, EXPIRES, PRIORITY, RECEIVER from MESSAGES_QUEUE where expires > ?");
                try {
                    ps.setLong(1, System.currentTimeMillis());
                    ResultSet rs = ps.executeQuery();
                    try {
                        while (rs.next()) {
                            Long messageId = new Long(rs.getLong(1));
                            // Only the metadata is loaded here. The payload stays null, and the
                            // load job can fetch MESSAGE_BLOB for this id later.
                            appendMessage(messageId, null, rs.getInt(3), rs.getInt(4), rs.getLong(2));
                        }
                    } finally {
                        rs.close();
                    }
                } finally {
                    ps.close();
                }
                // Remove expired ones
                logger.log(Level.FINE, "Removing expired messages");
                ps = connection.prepareStatement("delete from MESSAGES_QUEUE where expires < ?");
                try {
                    ps.setLong(1, System.currentTimeMillis());
                    ps.execute();
                } finally {
                    ps.close();
                }
                connection.commit();
            }
        } finally {
            unlockConnection();
        }
        // Set after the lock is released. New QueueObjects then continue numbering after the
        // highest stored id, or from 0 on an empty table.
        QueueObject.idGenerator = id;
        super.initializeQueue();
    }

    protected abstract void checkConnection() throws Exception;

    /**
     * Holds the creation time of the newest CommitTask. A task commits only when this time is more
     * than 1000 ms old when the task runs.
     */
    private long lastChange = System.currentTimeMillis();
    /**
     * Static, so the count of CommitTask runs is shared by every queue instance.
     */
    private static int counter = 0;
    class CommitTask extends TimerTask {

        private int counterDivider;

        CommitTask(int counterDivider) {
            lastChange = System.currentTimeMillis();
            this.counterDivider = counterDivider;
        }

        public void run() {
            counter++;
            if (System.currentTimeMillis() - lastChange > 1000 ||
                    counter % counterDivider == 0) {
                commit();
            }
        }
    }

    /**
     * A single-holder lock built on wait/notify, in which lock is 0 or 1. It is not reentrant, so
     * code that already holds it calls closeConnection and checkConnection directly and never
     * calls lockConnection or commit again. After taking the lock it makes sure a connection
     * exists through checkConnection.
     */
    protected void lockConnection() throws InterruptedException, Exception {
        synchronized (connectionLock) {
            while (lock > 0) {
                connectionLock.wait();
            }
            lock++;
        }
        try {
            checkConnection();
        } catch (Exception ex) {
            // If no connection can be opened, the lock is released here before the exception is
            // rethrown.
            unlockConnection();
            throw (ex);
        }
    }
    private int lock = 0;
    private Object connectionLock = new Object();
    private PreparedStatement deleteStatement;
    private PreparedStatement inserStatement;
    private PreparedStatement selectStatement;

    protected void unlockConnection() {
        synchronized (connectionLock) {
            lock--;
            connectionLock.notify();
        }
    }

    /**
     * Closes the three cached statements and then the connection, ignoring errors. It nulls each
     * one so that lazy preparation and checkConnection rebuild them, and it takes no lock itself.
     */
    protected void closeConnection() {
        try {
            if (deleteStatement != null) {
                deleteStatement.close();
                deleteStatement = null;
            }
        } catch (SQLException ex) {
        }
        try {
            if (inserStatement != null) {
                inserStatement.close();
                inserStatement = null;
            }
        } catch (SQLException ex) {
        }
        try {
            if (selectStatement != null) {
                selectStatement.close();
                selectStatement = null;
            }
        } catch (SQLException ex) {
        }
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (SQLException ex) {
        }
    }
}

/*
 * Gets its connection by looking up the named DataSource through JNDI, with auto-commit off, and
 * closes it after a long idle spell. Every lockConnection goes through checkConnection, which
 * records lastCheck. ConnectionCloseTask compares that time against seven minutes once a minute.
 * The constructor runs initializeQueue before it starts the close task.
 */
package com.braritro.powerpro.internet.mserver.queue;

import java.sql.Connection;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.naming.InitialContext;
import javax.sql.DataSource;

public class MessageQueueDatasource extends MessageQueueDatabase {

    private String datasource;
    private long lastCheck;

    public MessageQueueDatasource(String datasource) throws Exception {
        this.datasource = datasource;
        initializeQueue();
        new ConnectionCloseTask();
    }

    protected void checkConnection() throws Exception {

        if (getConnection() == null) {
            InitialContext context = new InitialContext();
            DataSource ds = (DataSource) context.lookup(datasource);
            Connection con = ds.getConnection();
            con.setAutoCommit(false);
            setConnection(con);
        }
        // Updated on every check, not only on reconnect, so any locked use counts as activity for
        // ConnectionCloseTask.
        lastCheck = System.currentTimeMillis();
    }
    private final Timer timer = new Timer(false);

    /**
     * Runs at once and then every minute. It closes the connection when no check
     * has happened for more than seven minutes; the next lockConnection opens a new
     * one.
     */
    class ConnectionCloseTask extends TimerTask {

        private final int SEVEN_MINUTES = 7 * 60 * 1000;
        private final int ONE_MINUTE = 1 * 60 * 1000;

        ConnectionCloseTask() {
            // The first run happens at once, then runs follow with a fixed delay of 60000 ms on
            // this class's own non-daemon timer.
            timer.schedule(this, new Date(), ONE_MINUTE);
        }

        public void run() {
            if (getConnection() != null) {
                if ((System.currentTimeMillis() - lastCheck) > SEVEN_MINUTES) {
                    try {
                        try {
                            lockConnection();
                            closeConnection();
                        } finally {
                            unlockConnection();
                        }
                    } catch (InterruptedException ex) {
                        // Don't do anything -can't lock the conenction...
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}

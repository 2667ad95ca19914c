/*
 * Opens its connection through DriverManager with the stored URL and credentials, with auto-commit
 * off. checkConnection first discards a connection the driver reports as closed, then opens a new
 * one when none is set. The constructor stores the credentials before calling initializeQueue,
 * because its lockConnection already needs them.
 */
package com.braritro.powerpro.internet.mserver.queue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class MessageQueueJDBC extends MessageQueueDatabase {
    String url;
    String userName;
    String password;
    public MessageQueueJDBC(String url, String userName, String password) throws Exception {
        super();
        this.url = url;
        this.password = password;
        this.userName = userName;
        initializeQueue();
    }

    protected void checkConnection() throws Exception {
        if (getConnection() != null && getConnection().isClosed()) {
            closeConnection();
        }
        if (getConnection() == null) {
            initializeConnection(url, userName, password);
        }
    }

        private void initializeConnection(String url, String userName, String password) throws SQLException {
            Connection conn = DriverManager.getConnection(url, userName, password);
            conn.setAutoCommit(false);
            setConnection(conn);
        }
}

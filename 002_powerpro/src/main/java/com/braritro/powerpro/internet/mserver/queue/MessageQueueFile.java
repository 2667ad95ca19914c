/*
 * Persists each queued message as one serialized QueueObject file under dbDirectory, in numbered
 * subdirectories of 32 slots each. requestFile gives a message id the lowest free slot and
 * remembers its path, and releaseFile frees the slot again. The insert, load and delete jobs go
 * through these two methods and retry on IOException. initializeQueue reads back and deletes every
 * stored file, rewrites the unexpired messages into fresh slots, re-queues them and seeds the id
 * counter. setDbDirectory sets the directory and then runs initializeQueue; the constructor does
 * neither.
 */
package com.braritro.powerpro.internet.mserver.queue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jboss.serial.io.JBossObjectInputStream;
import org.jboss.serial.io.JBossObjectOutputStream;

public class MessageQueueFile extends MessageQueue {
    private final static String FILE_SEPARATOR = "file.separator";
    private final static Logger logger = Logger.getLogger(MessageQueueFile.class.getName());

    private String dbDirectory;

    /**
     * Runs an endless exercise loop. It posts 2000 messages through getMessageQueue(), then pops
     * and confirms them until popMessage returns null, printing each id.
     */
    public static void main(String[] arg) {
        try {
            MessageQueueFile messageQueue = new MessageQueueFile();
            messageQueue.setDbDirectory("c:\\temp");
            while (true) {
                for (int i=0; i < 2000; i++) {
                    getMessageQueue().postMessage("message " + i, 0, 1000L, 1, true);
                }
                QueueObject qo;
                while ((qo = getMessageQueue().popMessage(1)) != null) {
                    getMessageQueue().confirmMessage(qo.getId());
                    System.out.println(qo.getId());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    protected MessageQueueFile() {
        super();
    }
    protected PersistenceTask getInsertJob(QueueObject queueObject) {
        return new InsertJob(queueObject);
    }

    private static String separator = System.getProperty(FILE_SEPARATOR);
    /**
     * The index is the slot number, and null marks a freed slot. The list never shrinks, so slot
     * numbers stay stable.
     */
    private ArrayList<Long> usedFiles = new ArrayList<Long>();
    /**
     * Maps a message id to its file path, so repeated requests for the same id return the same
     * file until releaseFile runs.
     */
    private HashMap<Long, String> fileNameMap = new HashMap<Long, String>();

    private File requestFile(Long queueId) {
        if (fileNameMap.containsKey(queueId)) {
            return new File(fileNameMap.get(queueId));
        } else {
            // The lowest freed slot is reused first, which keeps files packed into the low
            // directories. A new slot is appended only when none is free.
            int freeIndex = usedFiles.indexOf(null);
            if (freeIndex < 0) {
                usedFiles.add(queueId);
                freeIndex = usedFiles.size() - 1;
            } else {
                usedFiles.set(freeIndex, queueId);
            }
            // The slot number splits into a directory (slot / 32) and a file index (the low 5
            // bits). Slot 37 gives directory 1 and index 5, so the path is dbDirectory + "01" +
            // separator + "05.queue". dbDirectory already ends with the separator.
            int parentIndex = freeIndex / 32;
            freeIndex = freeIndex & 0x1F;
            File directory = new File(String.format("%3$s%1$02d", parentIndex, separator, dbDirectory));
            if (!directory.exists()) {
                // mkdir creates only the slot directory; initializeQueue creates dbDirectory
                // itself.
                directory.mkdir();
            }
            String fileName = String.format("%4$s%1$02d%2$s%3$02d.queue", parentIndex, separator, freeIndex, dbDirectory);
            fileNameMap.put(queueId, fileName);
            return new File(fileName);
        }
    }

    /**
     * Frees the slot and returns the path, or returns null when the id never had a file.
     */
    private String releaseFile(Long queueId) {
        int freeIndex = usedFiles.indexOf(queueId);
        if (freeIndex >= 0) {
            usedFiles.set(freeIndex, null);
        }
        return fileNameMap.remove(queueId);
    }
    abstract class FilePersistenceJob implements PersistenceTask {

        protected abstract void runTask() throws IOException;

        /**
         * Makes up to five attempts 100 ms apart. After the fifth IOException it returns quietly
         * and the work is lost.
         */
        public void run() throws Exception {
            int exceptions = 0;
            while (exceptions < 5) {
                try {
                    runTask();
                } catch (IOException ex) {
                    Thread.sleep(100);
                    exceptions++;
                    continue;
                }
                break;
            }
        }

    }
    protected PersistenceTask getLoadJob(QueueObject result) {
        return new LoadJob(result);
    }

    protected PersistenceTask getDeleteJob(Long messageId) {
        return new DeleteJob(messageId);
    }
    /**
     * This class deletes the queue files
     */
    class DeleteJob extends FilePersistenceJob {

        private Long messageId;

        DeleteJob(Long messageId) {
            this.messageId = messageId;
        }

        public void runTask() throws IOException {
            String fileName = releaseFile(messageId);
            if (fileName != null) {
                File queueFile = new File(fileName);
                queueFile.delete();
            }
        }
    }
    /**
     * This class loads the serialized content of a queue object from its file.
     */
    class LoadJob extends FilePersistenceJob {

        private QueueObject queueObject;

        LoadJob(QueueObject queueObject) {
            this.queueObject = queueObject;
        }

        public void runTask() throws IOException {
            FileInputStream fis = new FileInputStream(requestFile(queueObject.getId()));
            try {
                JBossObjectInputStream ois = new JBossObjectInputStream(fis);
                try {
                    QueueObject qo = null;
                    try {
                        qo = (QueueObject) ois.readObject();
                    } catch (ClassNotFoundException ex) {
                        logger.log(Level.SEVERE, ex.getMessage(), ex);
                    }
                    // Only the payload is copied onto queueObject. If the class cannot be
                    // resolved, the error is logged and queueObject stays unchanged.
                    if (qo != null)
                        queueObject.serializedObject = qo.getSerializedObject();
                } finally {
                    ois.close();
                }
            } finally {
                fis.close();
            }
        }
    }
    /**
     * This class saves the new queue object in the file.
     */
    class InsertJob extends FilePersistenceJob {

        private QueueObject queueObject;

        InsertJob(QueueObject queueObject) {
            this.queueObject = queueObject;
        }

        public void runTask() throws IOException {
            FileOutputStream fos = new FileOutputStream(requestFile(queueObject.getId()));
            try {
                JBossObjectOutputStream oos = new JBossObjectOutputStream(fos);
                try {
                    // Goes through QueueObject.writeExternal, so the file holds id, payload,
                    // priority, receiver and expiry.
                    oos.writeObject(queueObject);
                } finally {
                    oos.close();
                }
            } finally {
                fos.close();
            }
        }
    }

    protected void initializeQueue() throws Exception {
        // Check where we left off
        long maxId = -1;
        File dbDirectoryFile = new File(dbDirectory);
        // On a first run the directory does not exist yet
        dbDirectoryFile.mkdirs();
        File[] parentDirectories = dbDirectoryFile.listFiles();
        ArrayList<QueueObject> currentQueue = new ArrayList<QueueObject>();

        // Read all files from all directories into the queue
        for (File parentDir : parentDirectories) {
            // Only directories whose names start with a digit are slot directories.
            if (parentDir.isDirectory() && Character.isDigit(parentDir.getName().charAt(0))) {
                File[] queueFiles = parentDir.listFiles();
                // listFiles returns null when the directory cannot be listed.
                if (queueFiles != null && queueFiles.length != 0) {
                    for (File queueFile : queueFiles) {
                        if (queueFile.getName().endsWith(".queue")) {
                            QueueObject qobject = null;
                            try {
                                FileInputStream fis = new FileInputStream(queueFile);
                                try {
                                    JBossObjectInputStream ois = new JBossObjectInputStream(fis);
                                    try {
                                        qobject = (QueueObject) ois.readObject();
                                    } finally {
                                        ois.close();
                                    }
                                } finally {
                                    fis.close();
                                }
                                currentQueue.add(qobject);
                            } catch (IOException ex) {
                                // Ignore it - this file may have been left halfway through
                            }
                            // Each file is deleted whether or not it could be read, so unreadable
                            // files are dropped.
                            queueFile.delete();
                        }
                    }
                } else {
                    // Directory is empty -> kill it
                    parentDir.delete();
                }
            }
        }
        // Each unexpired object is written again through InsertJob, which gets a fresh slot from
        // requestFile because its old file was deleted above. It is then appended with its
        // original id and payload.
        for (QueueObject qobject : currentQueue) {
            if (qobject.expires < System.currentTimeMillis()) {
                // It is expired -> skip
                // Note that the object is deleted from its file by the above code
                continue;
            }
            // Rewrite the object into a new file and put it back in the queue
            new InsertJob(qobject).run();
            appendMessage(qobject.getId(), qobject.getSerializedObject(), qobject.getPriority(), qobject.getReceiverId(), qobject.expires);
            if (maxId < qobject.getId()) {
                maxId = qobject.getId();
            }
        }
        // idGenerator becomes one past the highest restored id, or 0 when nothing was restored;
        // restored ids 3 and 7 give 8.
        if (maxId < 0) {
            maxId = 0;
        } else {
            maxId++;
        }

        QueueObject.idGenerator = maxId;
        super.initializeQueue();
    }

    public void setDbDirectory(String dbDirectory) throws Exception {
        // Appending the separator lets requestFile build paths by plain concatenation.
        if (!dbDirectory.endsWith(separator)) {
            dbDirectory += separator;
        }
        this.dbDirectory = dbDirectory;
        initializeQueue();
    }
}

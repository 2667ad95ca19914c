/*
 * Keeps the shared in-memory entity cache and mirrors each entity into its own XML file under the
 * database directory. Registering a table starts a background thread that decodes that table's
 * existing files into the cache. Adds and updates pass the base class checks and cache the entity
 * before writing its file, and removes drop the cached entry before deleting the file. A counter
 * of tables still loading makes each of the three finders wait until all loads finish.
 */
package com.braritro.powerpro.agent.persistance;

import com.braritro.powerpro.agent.BaseServerProperties;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FilePersistence extends Persistence {
	private static final Logger LOGGER = Logger
			.getLogger(FilePersistence.class.getName());

	public FilePersistence(BaseServerProperties serverProperties) {
		super(serverProperties);
	}

	/** Tables whose files are still being read, counted from the registering and loading threads. */
	final AtomicInteger loading = new AtomicInteger();

	@Override
	public Entity<?, ?> addEntity(Entity<?, ?> entity) throws PersistanceException {
		// The base call refuses a null entity, a null key, an unregistered class or a taken key
		// before anything is written.
		entity = super.addEntity(entity);
		try {
			writeEntity(entity);
		} catch (IOException ex) {
			throw new PersistanceException(
					"Error while storing entity on persistance storage", ex);
		}
		return entity;
	}


	@Override
	public <E extends Entity<?, ?>> Collection<E> findAll(Class<E> entityClass) throws FinderException {
		// A null result, not an empty collection, means the waiting thread was interrupted.
		if (!checkForLoading()){
			return null;
		}
		return super.findAll(entityClass);
	}

	private boolean checkForLoading() {
		try {
			// Polls about every millisecond; the counter covers all tables, so a lookup on one
			// table also waits for the others to finish loading.
			while (this.loading.get()>0){
				Thread.sleep(1);
			}
			return true;
		} catch (InterruptedException ex) {
			return false;
		}
	}

	@Override
	public <E extends Entity<?, ?>> E findByPrimaryKey(Class<E> entityClass, Object primaryKey) throws FinderException {
		if (!checkForLoading()){
			return null;
		}
		return super.findByPrimaryKey(entityClass, primaryKey);
	}

	@Override
	public <E extends Entity<?, ?>> Collection<E> findEntities(Class<E> entityClass,FinderExpression<E> expression) throws FinderException {
		if (!checkForLoading()){
			return null;
		}
		return super.findEntities(entityClass, expression);
	}

	private String getTableFileNamePrefix(String tableName) {
		// For example, table orders with database directory /data/database gives the prefix
		// /data/database/orders_ where the separator is '/'.
		return this.getDatabaseDirectoryName()
				+ System.getProperty("file.separator") + tableName + "_";
	}

	private void loadEntities(final String tableName) throws IOException{
		File dbDirectory = new File(this.getDatabaseDirectoryName());
		if (dbDirectory.exists()) {
			// Counted before the thread starts, so a find right after registerTable waits for it.
			loading.incrementAndGet();
            new Thread(){
                @Override
                public void run(){
                    if (LOGGER.isLoggable(Level.FINE)){
                        LOGGER.log(Level.FINE, String.format("Loading entities for table %1$s", tableName));
                    }
					try {
						// Each file whose name starts with the table name and ends in .xml is
						// decoded as one entity.
						for (File leaseFile : dbDirectory.listFiles()) {
							if (leaseFile.getName().startsWith(tableName) && leaseFile.getName().endsWith(".xml")) {
								Entity<?, ?> entity = null;
                                try (InputStream fis = new BufferedInputStream(new FileInputStream(leaseFile))) {
                                    try (XMLDecoder decoder = new XMLDecoder(fis)) {
                                        entity = (Entity<?, ?>) decoder.readObject();
                                    }
                                } catch (IOException | RuntimeException ex) {
                                    // A file that cannot be read or cast is logged and skipped, so
                                    // entity stays null and the rest of the table still loads.
                                    LOGGER.log(Level.SEVERE, String.format("Error while reading entity %1$s", leaseFile.getName()), ex);
                                }
								if (entity != null) {
                                    if (LOGGER.isLoggable(Level.FINER)) {
                                        LOGGER.log(Level.FINER, String.format("Loading entity for table %1$s and primary key %2$s", tableName, entity.primaryKey().toString()));
                                    }
									// Goes straight into the cache without the add checks,
									// overwriting any cached entity with the same key.
									registerEntity(entity);
								}
							}
						}
					}
					finally {
						// Decremented in finally so that an exception while listing or registering
						// still releases the finders waiting in checkForLoading.
						loading.decrementAndGet();
					}
                }

			}.start();
		}
		else{
			// A missing directory means there are no stored entities. It is created for later
			// writes, and the counter is never raised, so finders do not wait.
			dbDirectory.mkdirs();
		}
	}

	@Override
	public void registerTable(String tableName, Class<? extends Entity<?, ?>> tableClass) throws PersistanceException {
		super.registerTable(tableName,tableClass);
        try {
            // Returns as soon as the load thread starts. The entities reach the cache
            // asynchronously, and finders block until they are in.
            loadEntities(tableName);
        } catch (IOException ex) {
            throw new PersistanceException(
                    "Error while loading data from persistance storage", ex);
        }
	}

	@Override
	public void removeEntity(Entity<?, ?> entity) throws PersistanceException {
		super.removeEntity(entity);
		// The name is built as in writeEntity, with the key upper-cased, so it points at the file
		// that write produced.
		String fileName = getTableFileNamePrefix(this.getTablesMap().get(entity.getClass()))
				+ entity.primaryKey().toString().toUpperCase() + ".xml";

		File entityFile = new File(fileName);
		entityFile.delete();
	}

	@Override
	public Entity<?, ?> updateEntity(Entity<?, ?> entity) throws PersistanceException {
		entity = super.updateEntity(entity);
		try {
			writeEntity(entity);
		} catch (IOException ex) {
			throw new PersistanceException(
					"Error while updating entity on persistance storage", ex);
		}
		return entity;
	}

	private void writeEntity(Entity<?, ?> entity) throws IOException {
		// One file per entity, made of the prefix, the upper-case key text and .xml. For example,
		// table orders with key ab12 gives orders_AB12.xml.
		String fileName = getTableFileNamePrefix(this.getTablesMap().get(entity.getClass()))
				+ entity.primaryKey().toString().toUpperCase() + ".xml";
		// FileOutputStream truncates an existing file, so an update replaces the previous XML
		// completely.
		try (FileOutputStream fos = new FileOutputStream(fileName)) {
			try (XMLEncoder xmlEncoder = new XMLEncoder(fos)) {
                xmlEncoder.writeObject(entity);
                xmlEncoder.flush();
            }
            finally{
				fos.flush();
			}
		}
	}
}

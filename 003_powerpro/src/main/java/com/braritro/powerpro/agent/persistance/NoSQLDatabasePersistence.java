/*
 * Stores entities in an embedded OrientDB object database, while the base class keeps the
 * in-memory cache that the finders read. Each thread gets its own database handle from a
 * thread-local. A map of last-use times, guarded by the thread-local's lock, lets a timer close
 * idle handles and a shutdown hook close the rest, and a closed handle is reopened on the thread's
 * next use. Registering a table loads its stored records into the cache. Adds and updates save
 * before caching the saved instance, and removes drop the cache entry before deleting the record.
 */
package com.braritro.powerpro.agent.persistance;

import com.braritro.powerpro.agent.BaseServerProperties;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.orientechnologies.orient.object.db.OObjectDatabaseTx;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;

public class NoSQLDatabasePersistence extends Persistence {
	class ThreadLocalDatabase extends ThreadLocal<OObjectDatabaseTx> {
		
		ThreadLocalDatabase(){
			// Closes every handle still listed at JVM exit; the keys are copied first because
			// entries are removed during the loop.
			Runtime.getRuntime().addShutdownHook(new Thread(){
				public void run(){
					synchronized (ThreadLocalDatabase.this) {		
					for (DatabaseHash dbHash : new ArrayList<DatabaseHash>(
							lastUsed.keySet())) {
							// OrientDB closes only a database that is active on the closing thread.
							dbHash.getDb().activateOnCurrentThread().close();
						lastUsed.remove(dbHash);
					}
									}
								}
							});
		}

		@Override
		public OObjectDatabaseTx get() {
			// The lock also covers initialValue, which super.get calls on first use, so its put
			// into lastUsed is guarded like the timer's and the hook's access.
			synchronized (this) {
				OObjectDatabaseTx db = null;
				while (db == null) {
					db = super.get();

					DatabaseHash dbHash = new DatabaseHash(
							Thread.currentThread(), db);
					// initialValue lists a new handle with a null time, so the first get stamps it
					// at once.
					if (lastUsed.containsKey(dbHash)) {
						lastUsed.put(dbHash, System.currentTimeMillis());
						break;
					}
					// No entry means the timer or the hook closed this thread's handle. Clearing
					// the thread-local makes the next pass open a fresh one through initialValue.
					remove();
					db = null;
				}
				return db;
			}
		}

		@Override
		protected OObjectDatabaseTx initialValue() {
			OObjectDatabaseTx db;
			String dbpath = getDatabaseDirectoryName();
			File dbFile = new File(dbpath);
			// The served OrientDB names its embedded disk storage "plocal", and its create and open
			// answer the underlying document database, so the object database is kept from new.
			db = new OObjectDatabaseTx("plocal:" + dbpath);
			if (!dbFile.exists()) {
				db.create();
			} else {
				db.open("admin",
						"admin");
			}

			final DatabaseHash dbHash = new DatabaseHash(Thread.currentThread(), db);
			lastUsed.put(dbHash, null);
			// The timer is a daemon, so it does not keep the JVM alive. It first runs after 1 s
			// and then every 5 s, and it closes a handle unused for more than 10 s. With the last
			// use at creation, the checks at 1 s and 6 s pass and the check at 11 s closes it.
			new Timer(true).schedule(new TimerTask() {
				@Override
                public void run() {
					synchronized (ThreadLocalDatabase.this) {
						if (lastUsed.get(dbHash) != null
								&& System.currentTimeMillis()
										- lastUsed.get(dbHash) > 10000) {
							dbHash.getDb().activateOnCurrentThread().close();
							lastUsed.remove(dbHash);
							this.cancel();
						}
					}
                }
			}, 1000, 5000);
			return db;
		}
	}

	class DatabaseHash{
		
		private Thread owner;
		private OObjectDatabaseTx db;
		
		DatabaseHash(Thread owner,OObjectDatabaseTx db){
			this.owner = owner;
			this.db = db;
		}

		/**
		 * Equality rests on the outer instance and the owner thread's name only, so the held db
		 * plays no part in lookups.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((owner == null) ? 0 : owner.getName().hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
            }
			if (obj == null) {
				return false;
            }
			if (getClass() != obj.getClass()) {
				return false;
            }
			DatabaseHash other = (DatabaseHash) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
            }
			if (owner == null) {
				if (other.owner != null) {
					return false;
				}
			} else if (!owner.getName().equals(other.owner.getName())) {
				return false;
            }
			return true;
		}

		public OObjectDatabaseTx getDb() {
			return db;
		}

		private NoSQLDatabasePersistence getOuterType() {
			return NoSQLDatabasePersistence.this;
		}
	}

	HashMap<DatabaseHash, Long> lastUsed = new HashMap<DatabaseHash, Long>();

	private ThreadLocalDatabase db = new ThreadLocalDatabase();

	public NoSQLDatabasePersistence(BaseServerProperties serverProperties) {
		super(serverProperties);
	}

	@PostConstruct
	public void initializeDtabase() {
	}

	@Override
	public Entity<?, ?> addEntity(Entity<?, ?> entity) throws PersistanceException {
		// Checked before save so that a duplicate key is refused without touching the database;
		// the instance save returns is the one cached.
		checkNewEntity(entity);
		entity = db.get().save(entity);
		return super.addEntity(entity);
	}

	@Override
	public void registerTable(String tableName, Class<? extends Entity<?, ?>> tableClass) throws PersistanceException {
		super.registerTable(tableName,tableClass);
		db.get().getEntityManager().registerEntityClass(tableClass);
		// Reads every stored record of the class, queried by the class's simple name, into the
		// cache under each record's key.
		List<Entity<?, ?>> entities = db.get().query(
				new OSQLSynchQuery<Entity<?, ?>>(String.format("select * from %1$s",tableClass.getSimpleName())));
		for (Entity<?, ?> entity:entities){
			this.registerEntity(entity);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void removeEntity(Entity<?, ?> entity) throws PersistanceException {
		// As in updateEntity, a plain object stands for the cached instance, which OrientDB knows.
		if (!entity.getClass().getSimpleName().contains("_$$_")) {
			entity = this.findByPrimaryKey((Class<Entity<?, ?>>) (Class<?>) entity.getClass(), entity.primaryKey());
		}
		super.removeEntity(entity);
		// The cache entry goes first, and the base checks throw before the database delete if the
		// entity is invalid.
		db.get().delete(entity);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Entity<?, ?> updateEntity(Entity<?, ?> entity) throws PersistanceException {
		if (!entity.getClass().getSimpleName().contains("_$$_")) {
			Entity dbEntity = this.findByPrimaryKey((Class<Entity<?, ?>>) (Class<?>) entity.getClass(), entity.primaryKey());
			// The plain object's fields are copied onto the cached instance, and that instance is
			// what gets saved and re-cached.
			dbEntity.updateFields(entity);
			entity = dbEntity;
		}
		entity = db.get().save(entity);
		return super.updateEntity(entity);
	}
}

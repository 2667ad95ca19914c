/*
 * Holds the in-memory cache that the finders read: the table name for each entity class, a map
 * from primary key to entity for each class, and optional key generators. Adds, updates and
 * removes validate the entity and then change the cache. The shown subclasses override these to
 * persist the change and call registerEntity when loading stored entities. Proxy classes whose
 * simple names contain "_$$_" are filed under their superclass. Access to the entity maps is
 * serialised on entitiesMap.
 */
package com.braritro.powerpro.agent.persistance;

import com.braritro.powerpro.agent.BaseServerProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public abstract class Persistence{

	public Persistence(BaseServerProperties serverProperties){
		this.serverProperties = serverProperties;
	}

    /**
     * Maps an entity class to its table name; a class must be in here before checkEntity accepts
     * its entities.
     */
    private HashMap<Class<? extends Entity<?,?>>, String> tablesMap = new HashMap<Class<? extends Entity<?,?>>, String>();

	public HashMap<Class<? extends Entity<?, ?>>, String> getTablesMap() {
		return tablesMap;
	}

	/**
	 * A class's table map is created on the first registerEntity for that class.
	 */
	private HashMap<Class<? extends Entity<?,?>>, HashMap<Object,? extends Entity<?,?>>> entitiesMap = new HashMap<Class<? extends Entity<?,?>>, HashMap<Object,? extends Entity<?,?>>>();
	private BaseServerProperties serverProperties;

	private HashMap<Class<? extends Entity<?,?>>, AutoincrementPK> keyGeneratorsMap = new HashMap<Class<? extends Entity<?,?>>, AutoincrementPK>();

	public Entity<?, ?> addEntity(Entity<?, ?> entity) throws PersistanceException {
		this.checkNewEntity(entity);
		this.registerEntity(entity);
		return entity;
	}

	/**
	 * Refuses, beside what checkEntity refuses, an entity whose primary key is taken.
	 */
	protected void checkNewEntity(Entity<?, ?> entity) throws PersistanceException {
		this.checkEntity(entity);
		synchronized (entitiesMap) {
			HashMap<Object, ? extends Entity<?, ?>> tableMap = entitiesMap.get(getEntityClass(entity));
			// No table map yet means no entity of that class is cached, so any key is free.
			if (tableMap != null && tableMap.containsKey(entity.primaryKey())) {
				throw new PersistanceException(String.format("Entity with primary key %1$s exists", entity.primaryKey()));
			}
		}
	}

	public void registerTable(String tableName, Class<? extends Entity<?, ?>> tableClass) throws PersistanceException {
		tablesMap.put(tableClass, tableName);
	}
	
	@SuppressWarnings("unchecked")
    public void registerTable(String tableName, Class<? extends Entity<?,?>> tableClass, AutoincrementPK autoPK) throws PersistanceException {
		registerTable(tableName, tableClass);
		// findAll waits for the entities that a subclass is still loading.
		ArrayList<Object> keys = new ArrayList<Object>();
		// Seeds the generator with every key already cached for the table, for example an array
		// holding 1, 2 and 5.
		for (Entity<?, ?> entity : findAll(tableClass)) {
			keys.add(entity.primaryKey());
		}
		autoPK.initializePKGenerator(keys.toArray());
		this.keyGeneratorsMap.put(tableClass, autoPK);
	}

	public void removeEntity(Entity<?, ?> entity) throws PersistanceException {
		this.checkEntity(entity);
		this.removeEntityFromMap(entity);
	}

	public Entity<?, ?> updateEntity(Entity<?, ?> entity) throws PersistanceException {
		this.checkEntity(entity);
		// registerEntity overwrites the value under the same key, so the update swaps in this
		// instance; a key not yet cached is simply added.
		this.registerEntity(entity);
		return entity;
	}

	/**
	 * Refuses a null entity, a null key or a class that registerTable never saw; proxies are
	 * checked under their superclass.
	 */
	private void checkEntity(Entity<?, ?> entity) throws PersistanceException {
		if (entity == null) {
			throw new PersistanceException("entity is null!!");
		}
		if (entity.primaryKey() == null) {
			throw new PersistanceException("Entity primary key is null!!");
		}
		Class<?> entityClass = getEntityClass(entity);
		if (!tablesMap.containsKey(entityClass)) {
			throw new PersistanceException("Unsupported entity class");
		}
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Entity<?,?>> getEntityClass(Entity<?, ?> entity) {
		// For example, a proxy class Order_$$_jvst1a_0 extending Order resolves to Order; any
		// other class is returned as is.
		Class<? extends Entity<?, ?>> entityClass = (Class<? extends Entity<?, ?>>) entity.getClass();
		// Javassist names its proxy classes "<class>_$$_javassist..." or, newer, "<class>_$$_jvst...".
		if (entityClass.getSimpleName().contains("_$$_")){
			entityClass = ((Class<? extends Entity<?,?>>)entity.getClass().getSuperclass());
		}
		return entityClass;
	}
	
    protected String getDatabaseDirectoryName(){
        // For example, a configured directory /srv/app gives /srv/app/database where the separator
        // is '/'.
        return this.serverProperties.getDbDirectory() + System.getProperty("file.separator") + "database";
    }

	@SuppressWarnings("unchecked")
	protected <E extends Entity<?,?>> void registerEntity(E entity){
        Class<? extends Entity<?,?>> entityClass = getEntityClass(entity);
		HashMap<Object, E> tableMap = null;
		synchronized (entitiesMap) {
            // Runs at most twice: a missing table map is created on the first pass, and the entity
            // is put on the second.
            while (true){
                tableMap = (HashMap<Object, E>) entitiesMap.get(entityClass);
                if (tableMap == null){
                    entitiesMap.put(entityClass,new HashMap<Object,E>());
                }
                else{
                        tableMap.put(entity.primaryKey(), entity);
                        break;
                }
            }
		}
	}

	/**
	 * Removing from an unknown table or removing an absent key does nothing.
	 */
	private void removeEntityFromMap(Entity<?, ?> entity) {
		synchronized (entitiesMap) {
			Class<?> entityClass = getEntityClass(entity);
			@SuppressWarnings("unchecked")
            HashMap<Object, ? extends Entity<?,?>> tableMap = (HashMap<Object, ? extends Entity<?,?>>) entitiesMap.get(entityClass);
			if (tableMap != null){
				tableMap.remove(entity.primaryKey());
			}
		}
	}

    @SuppressWarnings("unchecked")
	public <T> T nextPrimaryKey(Class<? extends Entity<?,?>> tableClass) throws PersistanceException{
		// Only tables registered with an AutoincrementPK have a generator; the result is cast
		// unchecked to the caller's type.
		if (keyGeneratorsMap.get(tableClass) == null){
			throw new PersistanceException(String.format("There is no generator for table %1$s",tableClass));
		}
		return (T)keyGeneratorsMap.get(tableClass).nextPK();
	}

	@SuppressWarnings("unchecked")
	public <E extends Entity<?,?>> Collection<E> findAll(Class<E> entityClass) throws FinderException {
		synchronized (entitiesMap) {
			// Copies the values into a new list, so adding to or removing from it leaves the cache
			// as is; an unknown class gives an empty list.
			HashMap<Object,E> tableMap = (HashMap<Object,E>) entitiesMap.get(entityClass);
			if (tableMap != null){
				Collection<E> result = new ArrayList<E>();
				try{
					for (E entity:tableMap.values()){
						result.add(entity);
					}
					return result;
				}
				catch(Exception ex){
					throw new FinderException(ex);
				}
			}
		}
		return new ArrayList<E>();
	}

	@SuppressWarnings("unchecked")
	public <E extends Entity<?,?>> E findByPrimaryKey(Class<E> entityClass, Object primaryKey) throws FinderException {
		synchronized (entitiesMap) {
			HashMap<Object,E> tableMap = (HashMap<Object,E>) entitiesMap.get(entityClass);
			// Throws the same FinderException for an unknown table, an absent key or a key mapped
			// to null, so it never returns null.
			if (tableMap == null){
				throw new FinderException(String.format("Unable to find entity that matches primary key %1$s",primaryKey.toString()));
			}
			try {
				if (tableMap.containsKey(primaryKey)) {
					if (tableMap.get(primaryKey) != null){
						return tableMap.get(primaryKey);
					}
				}
			}
			catch(Exception ex){
				throw new FinderException(ex);
			}
		}
		throw new FinderException(String.format("Unable to find entity that matches primary key %1$s",primaryKey.toString()));
	}

	@SuppressWarnings("unchecked")
	public <E extends Entity<?,?>> Collection<E> findEntities(Class<E> entityClass,FinderExpression<E> expression) throws FinderException {
		Collection<E> result = new ArrayList<E>();
		synchronized (entitiesMap) {
			HashMap<Object,E> tableMap = (HashMap<Object,E>) entitiesMap.get(entityClass);
			// An unknown class gives an empty list, and an exception from the expression is
			// wrapped in FinderException.
			if (tableMap == null){
				return result;
			}
			try{
				for (E entity:tableMap.values()){
					if (expression.acceptEntity(entity)){
						result.add(entity);
					}
				}
				return result;
			}
			catch(Exception ex){
				throw new FinderException(ex);
			}
		}
	}

}

/*
 * Serves as the base of a client session manager. It keeps per-session registries of operations,
 * workareas, modules and listeners, a locked key/value cache with expiry, and a tree of values
 * addressed by string paths. Operations and workareas are handed out as dynamic proxies that look
 * their target up by name on every call, so an override also redirects proxies handed out earlier.
 * Managers from getManager are tracked per thread with their owners and call-site traces.
 * releaseManagers frees them at once outside a transaction, or queues them for the synchronization
 * registered in the constructor. Subclasses supply login, the security lists, and how managers are
 * found or created.
 */
package com.braritro.framework.client.impl;

import com.braritro.framework.client.ConnectionProperties;
import com.braritro.framework.client.base.ClientModule;
import com.braritro.framework.client.base.ClientWorkArea;
import com.braritro.framework.client.base.InitializationException;
import com.braritro.framework.client.base.Operation;
import com.braritro.framework.client.base.OperationRegisterListener;
import com.braritro.framework.client.base.SessionManager;
import com.braritro.framework.client.base.SessionManagerListener;
import com.braritro.framework.client.base.SessionState;
import com.braritro.framework.client.cache.CacheValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.AccessException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBMetaData;
import javax.ejb.EJBObject;
import javax.ejb.Remove;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;

import org.apache.log4j.Logger;

public abstract class AbstractSessionManager implements SessionManager {
	private static final Logger LOGGER = Logger.getLogger(AbstractSessionManager.class);
	/**
	 * Field initializers run before this body, so managerReleaseSync and managersToRelease already
	 * exist here even though they are declared further down.
	 */
	protected AbstractSessionManager() throws SystemException, IllegalStateException, RollbackException
	{
		ClientTransactionManager.getTransaction().registerSynchronization(managerReleaseSync);
	}
	
	private Synchronization managerReleaseSync = new Synchronization()
	{

		public void beforeCompletion() {
		}

		// The status is not checked, so queued managers are released after both commit and
		// rollback. A failure on one manager is logged and the loop goes on to the rest.
		public void afterCompletion(int status) {
			for (OwnedManager mng: managersToRelease.get())
			{
				try {
					releaseManager(mng.name, mng.manager);
				} catch (Exception ex) {
					LOGGER.error(String.format("Error while releasing manager %1$s", mng.name), ex);
				}
			}
			// Dropping the thread's list means the next transaction on this thread starts with
			// nothing queued.
			managersToRelease.remove();
		}
		
	};
	
	private ConnectionProperties connectionProperties;
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getConnectionProperties()
	 */
	public ConnectionProperties getConnectionProperties()
	{
		// Created lazily on first request. threadJndi reads this field directly, so this getter
		// must run before the first naming context is built.
		if (connectionProperties == null)
			connectionProperties = new ConnectionProperties();
		return connectionProperties;
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#canCloseSession()
	 */
	public boolean canCloseSession()
	{
		return true;
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#clearSession()
	 */
	public void clearSession() throws Exception
	{
		// Every registry, the cache and this thread's naming context are cleared. validNames,
		// sessionState and the per-thread manager bookkeeping are left as they are.
		registeredOperations.clear();
		overridenOperations.clear();
		registeredWorkareas.clear();
		moduleOperations.clear();
		frameworkModules.clear();
		operationListeners.clear();
		sessionListeners.clear();
		registry_root.clear();
		moduleWorkareas.clear();
		clearCache();
		// If this thread has no context yet, getNamingContext builds one first, and this call then
		// closes it.
		closeNamingContext();
	}
	/**
	 * Maps an operation name to its current instance. Proxies from createOperationProxy hold a
	 * reference to this map itself and read from it on each call.
	 */
	private HashMap<String, Operation> registeredOperations = new HashMap<String, Operation>();
	/**
	 * Names that were overridden. registerOperation refuses these, so a later plain registration
	 * cannot replace an override.
	 */
	protected HashSet<String> overridenOperations = new HashSet<String>();
	private HashMap<String, ClientWorkArea> registeredWorkareas = new HashMap<String, ClientWorkArea>();
	/**
	 * Maps a module's concrete class name to the operation names it may use. Filled by subclasses
	 * and read by isOperationAllowedBySecurity.
	 */
	protected HashMap<String, HashSet> moduleOperations = new HashMap<String, HashSet>();
	protected ArrayList<ClientModule> frameworkModules = new ArrayList<ClientModule>();
	protected HashSet<OperationRegisterListener> operationListeners = new HashSet<OperationRegisterListener>();
	/**
	 * Every access except getCacheKeysByType and getCacheMap holds this map's monitor.
	 */
	private Map<Object, CacheValue> cacheMap = new HashMap<Object, CacheValue>();
	/**
	 * Root of the path tree used by getValues and getKeys. Each RegistryKey holds a value set and
	 * its own child map.
	 */
	private HashMap<String, RegistryKey> registry_root = new HashMap<String, RegistryKey>();
	/**
	 * It has zero length, so this one instance can be returned to every caller without being
	 * changed.
	 */
	protected static final String[] EMPTY_STRING_ARRAY = new String[0];
	
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#addSessionManagerListener(com.braritro.framework.client.base.SessionManagerListener)
	 */
	public void addSessionManagerListener(SessionManagerListener listener)
	{
		this.sessionListeners.add(listener);
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#removeSessionManagerListener(com.braritro.framework.client.base.SessionManagerListener)
	 */
	public void removeSessionManagerListener(SessionManagerListener listener)
	{
		this.sessionListeners.remove(listener);
	}
	
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#addOperationRegiterListener(com.braritro.framework.client.base.OperationRegisterListener)
	 */
	public void addOperationRegiterListener(OperationRegisterListener listener)
	{
		operationListeners.add(listener);
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#removeOperationRegiterListener(com.braritro.framework.client.base.OperationRegisterListener)
	 */
	public void removeOperationRegiterListener(OperationRegisterListener listener)
	{
		operationListeners.remove(listener);
	}
	
	
	protected HashSet<SessionManagerListener> sessionListeners = new HashSet<SessionManagerListener>();
	/**
	 * One naming context per thread, built on first use from the connection URL.
	 * connectionProperties must already exist, or this throws NullPointerException. If the context
	 * cannot be created, getNamingContext throws the NamingException and the next call tries again.
	 */
	private ThreadLocal<Context> threadJndi = new ThreadLocal<Context>(){
		protected Context initialValue() {
			Hashtable env = new Hashtable();   
			env.put(Context.INITIAL_CONTEXT_FACTORY,   
					"org.jboss.naming.NamingContextFactory");   
			// Reads the field, not getConnectionProperties(), so no default is created here.
			env.put(Context.PROVIDER_URL, connectionProperties.getConnectionURL());
			env.put("jnp.disableDiscovery", true);   
			
			Context ctx = null;
			try {
				ctx = new InitialContext(env);
			} catch (NamingException ex) {
				// initialValue cannot throw a checked exception, so the NamingException travels
				// wrapped and getNamingContext unwraps it.
				throw new IllegalStateException(ex);
			}
			return ctx;
		}
	};
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getNamingContext()
	 */
	public Context getNamingContext() throws NamingException
	{
		try {
			return threadJndi.get();
		} catch (IllegalStateException ex) {
			// Only a wrapped NamingException is unwrapped. Any other IllegalStateException is
			// rethrown as it came.
			if (ex.getCause() instanceof NamingException)
				throw (NamingException) ex.getCause();
			throw ex;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#closeNamingContext()
	 */
	public void closeNamingContext() throws NamingException
	{
		getNamingContext().close();
		// Removing the entry makes the next getNamingContext on this thread build a fresh context
		// instead of returning the closed one.
		threadJndi.remove();
	}
	
	
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#registerOperation(java.lang.String, com.braritro.framework.client.base.Operation)
	 */
	public boolean registerOperation(String name, Operation unit)
	{
		// Example: after overrideOperation("save", a), a call to registerOperation("save", b)
		// returns false and "save" still maps to a. Listeners are told only about registrations
		// that succeed.
		if (!overridenOperations.contains(name))
		{
			registeredOperations.put(name, unit);
			fireOperationRegisterEvent(name, unit);
			return true;
		}
		return false;
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#registerWorkarea(java.lang.String, com.braritro.framework.client.base.ClientWorkArea)
	 */
	public void registerWorkarea(String name, ClientWorkArea workarea)
	{
		registeredWorkareas.put(name, workarea);
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#overrideOperation(java.lang.String, com.braritro.framework.client.base.Operation)
	 */
	public void overrideOperation(String name, Operation newOperation)
	{
		// The check uses identity. If the same instance is passed again, the method returns before
		// the private overload would call clean() on the instance that is being kept.
		if (registeredOperations.get(name) == newOperation)
			return;
		
		// Marks the name as overridden and disposes of the previous holder before the new one is
		// stored. No register event is fired for the replacement.
		overrideOperation(name);
		registeredOperations.put(name, newOperation);
	}
	private void overrideOperation(String name)
	{
		// The name is recorded even when nothing was registered under it yet, so an override made
		// first still blocks later registerOperation calls.
		overridenOperations.add(name);
		
		if (registeredOperations.containsKey(name))
		{
			Operation operation = registeredOperations.get(name);
			operation.clean();
			registeredOperations.remove(name);
		}
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getRegisterOperation(java.lang.String)
	 */
	public Operation getRegisterOperation(String className)
	{
		return createOperationProxy(Operation.class, className);
	}
	/**
	 * Returns null when the name is unknown at creation time. After creation, the proxy resolves
	 * the name again on every call and does not keep the instance.
	 */
	protected <T> T createOperationProxy(Class<T> cl, String className)
	{
		if (registeredOperations.containsKey(className))
		{
			// The proxy implements only cl, loaded through cl's class loader. The handler keeps
			// the live map, not a copy.
			return (T) Proxy.newProxyInstance(cl.getClassLoader(), new Class[] { cl }, new InvokationHandlerImp(className, registeredOperations));
		}
		return null;
	}
	
	protected <T> T createWorkareaProxy(Class<T> cl, String className)
	{
		if (registeredWorkareas.containsKey(className))
		{
			return (T) Proxy.newProxyInstance(cl.getClassLoader(), new Class[] { cl }, new InvokationHandlerImp(className, registeredWorkareas));
		}
		return null;
	}
	
	/**
	 * Each call is forwarded to whatever the shared map holds under className at that moment. That
	 * includes equals, hashCode and toString, which a proxy also routes to its handler.
	 */
	class InvokationHandlerImp implements InvocationHandler
	{
		private String className;
		private HashMap itemMap;
		
		InvokationHandlerImp(String className, HashMap itemMap)
		{
			this.className = className;
			this.itemMap = itemMap;
		}
		
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable 
		{
			// If the name was removed after the proxy was made, instance is null, and invoking an
			// instance method on null throws NullPointerException.
			Object instance = this.itemMap.get(this.className);
			try
			{
				return method.invoke(instance, args);
			}
			catch (InvocationTargetException ex)
			{
				// The caller gets what the operation or workarea threw
				throw ex.getCause();
			}
		}
		
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getClientWorkarea(java.lang.String)
	 */
	public ClientWorkArea getClientWorkarea(String className)
	{
		return createWorkareaProxy(ClientWorkArea.class, className);
	}
	protected abstract void doLogin(String userName, char[] password) throws Exception;
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#login(java.lang.String, char[], java.lang.Object)
	 */
	public void login(String userName, char[] password, Object serverConfig) throws Exception
	{
		// The state is set before doLogin so the subclass sees Login while it works. A failure
		// resets the state to null rather than to the earlier state, then rethrows.
		sessionState = SessionState.Login;
		try
		{
			doLogin(userName, password);
		}
		catch(Exception ex)
		{
			sessionState = null;
			throw ex;
		}
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#preComponentInit()
	 */
	public void preComponentInit() throws InitializationException
	{
		sessionState = SessionState.Initializing;
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#postComponentInit()
	 */
	public void postComponentInit() throws InitializationException
	{
		sessionState = SessionState.Working;
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#logoff()
	 */
	public void logoff()
	{
		sessionState = SessionState.Loggin_Off;
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#exit()
	 */
	public void exit() throws Exception
	{
		sessionState = SessionState.Exiting;
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#relogin(char[])
	 */
	public abstract void relogin(char[] password);
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getClientModuleClassNamesForInit()
	 */
	public abstract ArrayList<String> getClientModuleClassNamesForInit() throws Exception;
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getAllowedOperationNames(com.braritro.framework.client.base.ClientModule)
	 */
	public abstract HashSet<String> getAllowedOperationNames(ClientModule module) throws Exception;
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getAllowedWorkareaNames(com.braritro.framework.client.base.ClientModule)
	 */
	public abstract HashSet<String> getAllowedWorkareaNames(ClientModule module) throws Exception;
	
	protected void fireOperationRegisterEvent(String name, Operation op)
	{
		// Listeners run in HashSet order, which is not defined. Adding or removing a listener from
		// inside a callback makes the iterator throw ConcurrentModificationException.
		Iterator it = this.operationListeners.iterator();
		while(it.hasNext())
		{	 
			OperationRegisterListener l = (OperationRegisterListener)it.next();
			l.operationRegistered(name, op);
		}
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#putCacheValue(java.lang.Object, java.lang.Object, int, int)
	 */
	public void putCacheValue(Object key, Object value, int cachePolicy, int min)
	{
		synchronized(this.cacheMap)
		{
			// Any earlier entry for the key is replaced. Whether an entry has expired is decided
			// by CacheValue and checked only when the key is read.
			CacheValue cv = new CacheValue(value, cachePolicy, min);
			this.cacheMap.put(key, cv);
		}
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getCacheKeysByType(java.lang.Class)
	 */
	public <E> HashSet<E> getCacheKeysByType(Class<E> type)
	{
		HashSet<E> result = new HashSet<E>();
		// Iterates without the cacheMap lock. isAssignableFrom also matches subclasses, so
		// Number.class returns Integer and Long keys alike. A null key would fail on getClass().
		for (Object key: cacheMap.keySet())
		{
			if (type.isAssignableFrom(key.getClass()))
				result.add((E) key);
		}
		return result;
	}
	
	protected void clearCache()
	{
		synchronized(this.cacheMap)
		{
			this.cacheMap.clear();
		}
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getCacheValue(K)
	 */
	@SuppressWarnings("unchecked")
	public <K, V> V getCacheValue(K key)
	{
		synchronized(this.cacheMap)
		{
			CacheValue cv = this.cacheMap.get(key);
			if (cv != null)
			{
				// Expired entries are removed only here, on read. Until then they still show in
				// getCacheKeys. A null result means the key is absent or expired, or that null was
				// stored.
				if (!cv.isExpired())
				{
					return (V) cv.getValue();
				}
				else
				{
					this.cacheMap.remove(key);
				}
			}
			return null;
		}
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#removeCacheValue(java.lang.Object)
	 */
	public void removeCacheValue(Object key)
	{
		synchronized(this.cacheMap)
		{
			this.cacheMap.remove(key);
		}
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getCacheKeys()
	 */
	@SuppressWarnings("unchecked")
	public <E> Set<E> getCacheKeys()
	{
		synchronized(this.cacheMap)
		{
			// Copied under the lock so the caller can iterate while other threads keep changing
			// the cache.
			return new HashSet<E>((Set<E>) (Set<?>) this.cacheMap.keySet());
		}
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getValues(java.lang.String[])
	 */
	@SuppressWarnings("unchecked")
	public <V> Set<V> getValues(String[] keyPath)
	{
		HashMap<String, RegistryKey> prevSet = registry_root;
		RegistryKey key = null;
		// Missing path parts are created, so reading also builds the tree. Example: with only "a"
		// present, the path {"a","b"} finds a, creates b under a.subkeys and returns b's empty set
		// for the caller to fill. An empty path leaves key null, and key.values then throws
		// NullPointerException.
		for (int i = 0; i < keyPath.length; i++)
		{
			key = prevSet.get(keyPath[i]);
			if (key == null)
			{
				// This continues from the first missing part, so every deeper part is new and is
				// added as a fresh child.
				for (; i < keyPath.length; i++)
				{
					key = new RegistryKey();
					prevSet.put(keyPath[i], key);
					prevSet = key.subkeys;
				}
				return (Set<V>) key.values;
			}
			prevSet = key.subkeys;
		}
		return (Set<V>) key.values;
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getKeys(java.lang.String[])
	 */
	public String[] getKeys(String[] keyPath)
	{
		// Unlike getValues, this never creates nodes. A missing part yields the shared empty
		// array, and an empty path lists the top-level keys.
		HashMap<String, RegistryKey> subKeys = registry_root;
		for (int i = 0; i < keyPath.length; i++)
		{
			RegistryKey key = subKeys.get(keyPath[i]);
			if (key == null)
				return EMPTY_STRING_ARRAY;
			subKeys = key.subkeys;
		}
		Set<String> set = subKeys.keySet();
		String[] keys = new String[set.size()];
		set.toArray(keys);
		return keys;
	}
	
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getCacheMap()
	 */
	@SuppressWarnings("unchecked")
	public <K> Map<K, CacheValue> getCacheMap()
	{
		// Returns the live map itself. Callers that use it directly are not protected by the lock
		// the other cache methods take.
		return (Map<K, CacheValue>) cacheMap;
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#onBeforeComponentsLoad()
	 */
	public void onBeforeComponentsLoad() throws Exception
	{
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#onAfterComponentsLoad()
	 */
	public void onAfterComponentsLoad() throws Exception
	{
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#onBeforeComponentsInit()
	 */
	public void onBeforeComponentsInit() throws Exception
	{
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#onAfterComponentsInit()
	 */
	public void onAfterComponentsInit() throws Exception
	{
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#onBeforeComponentsClear()
	 */
	public void onBeforeComponentsClear()
	{
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#onAfterComponentsClear()
	 */
	public void onAfterComponentsClear()
	{
	}

	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#isOperationAllowedBySecurity(com.braritro.framework.client.base.ClientModule, java.lang.String)
	 */
	public boolean isOperationAllowedBySecurity(ClientModule module, String className)
	{
		// The lookup is by the module's runtime class name. A module with no entry is denied every
		// operation.
		HashSet set = moduleOperations.get(module.getClass().getName());
		return (set != null) && (set.contains(className));
	}
	
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#isWorkareaAllowedBySecurity(com.braritro.framework.client.base.ClientModule, java.lang.String)
	 */
	public boolean isWorkareaAllowedBySecurity(ClientModule module, String className)
	{
		// Same rule as operations, but uses the workarea lists that subclasses fill.
		HashSet set = this.moduleWorkareas.get(module.getClass().getName());
		return (set != null) && (set.contains(className));
	}
	
	
	
	protected HashMap<String, HashSet> moduleWorkareas = new HashMap<String, HashSet>();
	
	/**
	 * Filled by subclasses through getValidNames, which returns this live set rather than a copy.
	 */
	private HashSet<String> validNames = new HashSet<String>();
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#checkForManager(java.lang.String)
	 */
	public boolean checkForManager(String managerName)
	{
		return validNames.contains(managerName);
	}
	
	protected HashSet<String> getValidNames()
	{
		return validNames;
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getSessionState()
	 */
	public SessionState getSessionState() {
		return sessionState;
	}
	/**
	 * Per thread, maps a manager name to the one instance that thread holds and the owners
	 * currently using it.
	 */
	private ThreadLocal<HashMap<String, OwnedManager>> jndiMap = new ThreadLocal<HashMap<String, OwnedManager>>(){
		@Override
		protected HashMap<String, OwnedManager> initialValue() {
			return new HashMap<String, OwnedManager>();
		}
	};
	private SessionState sessionState;
	
	/**
	 * owners maps each requester to a Throwable built at request time, used only as a record of
	 * the call stack. timeout is the last access time in milliseconds, not a duration.
	 */
	class OwnedManager
	{
		OwnedManager(String name, Object manager)
		{
			this.manager = manager;
			this.name = name;
		}
		HashMap<Object, Throwable> owners = new HashMap<Object, Throwable>();
		Object manager;
		long timeout = System.currentTimeMillis();
		String name;
	}
	
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#getManager(java.lang.String, java.lang.Object)
	 */
	public Object getManager(String managerName, Object owner) throws Exception
	{
		LOGGER.debug(String.format("Requesting manager %1$s", managerName));
		// The finally block logs the elapsed time even when the request throws.
		long startTime = System.currentTimeMillis();
		try
		{
			return this.getManagerPrivate(managerName, owner);
		}
		finally
		{
			LOGGER.debug(String.format("Total time to serve request for manager %1$s is %2$dms", 
					managerName, 
					(System.currentTimeMillis() - startTime)));
		}
	}
	
	private Object getManagerPrivate(String managerName, Object owner) throws Exception
	{
		HashMap<String, OwnedManager> map = jndiMap.get();
		if (!map.isEmpty())
		{
			for (String name: map.keySet())
			{
				OwnedManager ownedManager = map.get(name);
				// Leak check, done only outside a transaction. Any held manager not touched for
				// more than 300000 ms (5 minutes) has every owner's recorded trace logged. The
				// request then fails with the last trace as the cause, even if it asked for a
				// different manager.
				if (!ClientTransactionManager.inTransaction() && (System.currentTimeMillis() - ownedManager.timeout) > 300000)
				{
					Throwable ex = null;
					for (Iterator iterator = ownedManager.owners.values().iterator(); iterator.hasNext();) {
						 ex = (Throwable)iterator.next();
						LOGGER.error(String.format("Possible manager leak: %1$s", name), ex);
					}
					if (ex != null)
						throw new Exception(String.format("Possible manager leak: %1$s", name), ex);
				}
			}
		}
		// Built on every request so its stack trace records where this call came from. It is
		// stored as the owner's mark when the manager is handed out.
		Throwable ex = new Throwable("Recursive manager request");
		if (map.containsKey(managerName))
		{
			OwnedManager ownedManager = map.get(managerName);
			// If the same owner asks again, the two call stacks are compared. Stacks of different
			// depth are both printed. At equal depth, frames that differ only in line number are
			// ignored, and a frame with a different class or method prints both traces, once for
			// each such frame.
			if (!ownedManager.owners.containsKey(owner))
				ownedManager.owners.put(owner, ex);
			else
			{
				Throwable ex1 = ownedManager.owners.get(owner);
				if (ex1.getStackTrace().length != ex.getStackTrace().length)
				{
					ex1.printStackTrace();
					ex.printStackTrace();
				}
				else
				{
					ArrayList<Integer> diffLines = new ArrayList<Integer>();
					for(int i = 0; i < ex1.getStackTrace().length; i++)
					{
						if (!ex1.getStackTrace()[i].toString().equals(ex.getStackTrace()[i].toString()))
							diffLines.add(new Integer(i));
					}
					for (int i = 0; i < diffLines.size(); i++)
					{
						Integer index = diffLines.get(i);
						StackTraceElement el1 = ex1.getStackTrace()[index.intValue()];
						StackTraceElement el2 = ex.getStackTrace()[index.intValue()];
						if (!el1.getClassName().equals(el2.getClassName()) ||
								!el1.getMethodName().equals(el2.getMethodName()))
						{
							ex1.printStackTrace();
							ex.printStackTrace();
						}
					}
				}
			}
			LOGGER.debug(String.format("Manager found in already requested managers [%1$s]", managerName));
			// A repeat request refreshes the access time, which holds off the five-minute leak
			// check, and returns the instance already held.
			ownedManager.timeout = System.currentTimeMillis();
			return ownedManager.manager;
		}
		// Lookup order: the subclass's external cache, then a manager this thread has queued for
		// release in the current transaction, then a new instance.
		Object result = getFromExternalCache(managerName);
		if (result == null)
		{
			if (ClientTransactionManager.inTransaction())
			{
				for (OwnedManager manager: managersToRelease.get())
				{
					if (manager.name.equals(managerName))
					{
						// Taking the manager off the queue keeps afterCompletion from releasing an
						// instance that is back in use. The break right after the removal ends the
						// for-each before its iterator would notice the change.
						managersToRelease.get().remove(manager);
						result = manager.manager;
						break;
					}
				}
			}
			if (result == null)
				result = createNewInstance(managerName);
		}
		return putObjectIntoMap(managerName, owner, map, result, ex);
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#releaseManagers(java.lang.Object)
	 */
	public void releaseManagers(Object owner) throws Exception
	{
		releaseManagers(owner, null);
	}
	
	/**
	 * Managers released during a transaction wait here until the synchronization's afterCompletion
	 * runs.
	 */
	private ThreadLocal<ArrayList<OwnedManager>> managersToRelease = new ThreadLocal<ArrayList<OwnedManager>>(){
		@Override
		protected ArrayList<OwnedManager> initialValue() {
			return new ArrayList<OwnedManager>();
			}
	};
	
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.SessionManager#releaseManagers(java.lang.Object, java.rmi.AccessException)
	 */
	public void releaseManagers(Object owner, AccessException ex) throws Exception
	{
		HashMap<String, OwnedManager> map = jndiMap.get();
		// Iterates over a copy of the names because entries are removed from the map inside the
		// loop.
		for (String name: new HashSet<String>(map.keySet()))
		{
			OwnedManager ownedManager = map.get(name);
			if (ownedManager.owners.remove(owner) != null)
				LOGGER.debug(String.format("Releasing manager %1$s", name));
			// Any manager left without owners is dropped, including one this owner never held.
			// Without ex it is released now, or queued when a transaction is open. With ex it is
			// only logged and never released.
			if (ownedManager.owners.isEmpty())
			{
				map.remove(name);
				if (ex == null)
				{
					if (ClientTransactionManager.inTransaction())
						managersToRelease.get().add(ownedManager);
					else
						releaseManager(name, ownedManager.manager);
				}
				else
				{
					LOGGER.error(String.format("Error while accessing manager %1$s", name), ex);
				}
			}
		}
	}
	
	/**
	 * The default release is bean removal. Subclasses can override this to handle other kinds of
	 * managers.
	 */
	protected void releaseManager(String managerName, Object manager) throws Exception
	{
		removeSessionBean(manager);
	}
	
	protected void removeSessionBean(Object manager) throws Exception
	{
		if (manager instanceof EJBObject)
		{
			EJBObject o = (EJBObject)manager;
			EJBMetaData meta = o.getEJBHome().getEJBMetaData();
			// Stateless remote beans are left alone, and only other session kinds get remove().
			if (meta.isStatelessSession())
				return;
			o.remove();
		}
		else
			callRemoveMethod(manager);
	}
	
	private Method getRemoveMethod(Object o)
	{
		// getMethods covers public methods, inherited ones included. If several carry @Remove, the
		// one found first in the array is used.
		for (Method m: o.getClass().getMethods())
		{
			Remove r = m.getAnnotation(Remove.class);
			if (r != null)
				return m;
		}
		return null;
	}
	
	
	private void callRemoveMethod(Object o) throws InvocationTargetException, IllegalArgumentException, IllegalAccessException
	{
		Method m = getRemoveMethod(o);
		if (m != null)
		{
			// Invoked with no arguments, so a @Remove method that takes parameters fails with
			// IllegalArgumentException.
			m.invoke(o);
		}
	}
	
	
	
	/**
	 * Returning null makes getManagerPrivate go on to the release queue and then to
	 * createNewInstance.
	 */
	protected abstract Object getFromExternalCache(String managerName);
	protected abstract Object createNewInstance(String managerName) throws Exception;
	
	/**
	 * Only called when the name is absent for this thread. The new entry starts with this single
	 * owner and its trace, and its timeout is the creation time.
	 */
	private Object putObjectIntoMap(String managerName, Object owner, HashMap<String, OwnedManager> map, Object object, Throwable mark)
	{
		OwnedManager ownedManager = new OwnedManager(managerName, object);
		map.put(managerName, ownedManager);
		ownedManager.owners.put(owner, mark);
		return ownedManager.manager;
	}
}

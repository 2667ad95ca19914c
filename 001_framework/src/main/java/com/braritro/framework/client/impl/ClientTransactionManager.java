package com.braritro.framework.client.impl;

import com.braritro.framework.client.base.ClientApplication;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

import org.apache.log4j.Logger;
import org.jboss.tm.usertx.client.ClientUserTransaction;

/**
 * Transaction manager for client side
 * Each thread has own transation
 *
 */
public class ClientTransactionManager implements BrariTroUserTransaction {
	
	private static final Logger LOGGER=Logger.getLogger(ClientTransactionManager.class);
	
	/**
	 * One shared instance. The UserTransaction is per thread, but the synchronization list is
	 * shared by all threads and nothing removes entries from it; a thread may register while
	 * another one completes.
	 */
	private static ClientTransactionManager singleton=new ClientTransactionManager();
		
	private ClientTransactionManager() {
	}
	
	/**
	 * @return the current transaction
	 */
	public static BrariTroUserTransaction getTransaction()
	{
		return singleton;
	}
	
	/**
	 * Looked up per thread on first use. On any failure the error is logged and null is
	 * returned, and not kept, so the next call looks up again. getStatus then reports no
	 * transaction, while the other methods dereference the null.
	 */
	private ThreadLocal<UserTransaction> threadTransaction=new ThreadLocal<UserTransaction>()
	{
		protected UserTransaction initialValue() {
			
				try
				{
					Context ctx=ClientApplication.getSessionManager().getNamingContext();
					return (UserTransaction)PortableRemoteObject.narrow(ctx.lookup("UserTransaction"),UserTransaction.class);
				}
				catch(ClassCastException ex)
				{
					LOGGER.error("Unable to lookup UserTransaction",ex);
				}
				catch(NamingException ex)
				{
					LOGGER.error("Unable to lookup UserTransaction",ex);
				}
				catch(Throwable th)
				{
					LOGGER.error("Unable to lookup UserTransaction",th);
				}
				return null;
			}

			@Override
			public UserTransaction get() {
				UserTransaction transaction=super.get();
				if(transaction==null)
					remove();
				return transaction;
			}
	};

	private CopyOnWriteArrayList<Synchronization> transactionSynchronizations=new CopyOnWriteArrayList<Synchronization>();
	
	/* (non-Javadoc)
	 * @see javax.transaction.UserTransaction#begin()
	 */
	@Override
	public void begin() throws NotSupportedException, SystemException {
		singleton.threadTransaction.get().begin();
	}

	/* (non-Javadoc)
	 * @see javax.transaction.UserTransaction#commit()
	 */
	@Override
	public void commit() throws RollbackException, HeuristicMixedException,
			HeuristicRollbackException, SecurityException,
			IllegalStateException, SystemException {
		// Synchronizations run beforeCompletion first. afterCompletion runs only if the commit
		// returns normally.
		beforeCompletion();
		singleton.threadTransaction.get().commit();
		afterCompletion(Status.STATUS_COMMITTED);
	}

	/* (non-Javadoc)
	 * @see javax.transaction.UserTransaction#getStatus()
	 */
	@Override
	public int getStatus() throws SystemException {
		UserTransaction transaction=singleton.threadTransaction.get();
		return transaction != null ? transaction.getStatus() : Status.STATUS_NO_TRANSACTION;
	}

	/* (non-Javadoc)
	 * @see javax.transaction.UserTransaction#rollback()
	 */
	@Override
	public void rollback() throws IllegalStateException, SecurityException,
			SystemException {
		singleton.threadTransaction.get().rollback();
		// Rollback skips beforeCompletion and reports STATUS_ROLLEDBACK only after the rollback
		// succeeds.
		afterCompletion(Status.STATUS_ROLLEDBACK);
		
	}

	/* (non-Javadoc)
	 * @see javax.transaction.UserTransaction#setRollbackOnly()
	 */
	@Override
	public void setRollbackOnly() throws IllegalStateException,
			SystemException {
		singleton.threadTransaction.get().setRollbackOnly();
		
	}

	/* (non-Javadoc)
	 * @see javax.transaction.UserTransaction#setTransactionTimeout(int)
	 */
	@Override
	public void setTransactionTimeout(int seconds) throws SystemException {
		singleton.threadTransaction.get().setTransactionTimeout(seconds);
		
	}

	/** Registers the synchronization object for the newly active transaction, so that it can be notified prior to and following completion of the transaction. 
	 * 
	 */
	public void registerSynchronization(Synchronization sync)throws IllegalStateException, SystemException, RollbackException {
		transactionSynchronizations.add(sync);
	}
	
	private void beforeCompletion()
	{
		for(Synchronization sync:transactionSynchronizations)
			sync.beforeCompletion();
	}
	
	private void afterCompletion(int status)
	{
		for(Synchronization sync:transactionSynchronizations)
			sync.afterCompletion(status);
	}

	/**
	 * @return current transaction id
	 */
	public Object getTransactionId() 
	{
		UserTransaction transaction=singleton.threadTransaction.get();
		// An id is available only from the JBoss client transaction. Any other implementation, or
		// none, yields null.
		if(transaction instanceof ClientUserTransaction)
			return ((ClientUserTransaction)transaction).getTransactionPropagationContext();
		return null;
	}
	
	/**
	 * @return true if current thread is under any transaction
	 * @throws SystemException
	 */
	public static boolean inTransaction() throws SystemException
	{
		// Only STATUS_ACTIVE counts. A transaction marked rollback-only returns false.
		return getTransaction().getStatus()==Status.STATUS_ACTIVE;
	}
	
	
}

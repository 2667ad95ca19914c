/*
 * Base for a client operation run through perform, which wraps the subclass's doOperation in
 * listener events and an optional transaction. A listener may answer the call first and skip
 * doOperation; otherwise doOperation may call beginPerformTransaction. commitPerformTransaction
 * then builds the result, notifies listeners and commits or rolls back only a transaction this
 * instance began. Failures are caught, passed to the session manager and turned into a failed
 * result. Named values notify property change listeners, and the operation reports itself fully
 * initialized to its module.
 */
package com.braritro.framework.client.impl;

import com.braritro.framework.client.annotation.FrameworkItem;
import com.braritro.framework.client.base.ClientApplication;
import com.braritro.framework.client.base.Operation;
import com.braritro.framework.client.base.OperationListener;
import com.braritro.framework.client.base.PerformResult;
import com.braritro.framework.client.exception.PerformRollbackException;
import com.braritro.framework.util.client.TransactionHelper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.Status;

/**
 * Default implementation of {@link com.braritro.framework.client.base.Operation} interface
 */
@FrameworkItem(name = "no name", version = "1.0", description = "Operation adapter description")
abstract public class OperationAdapter implements Operation{
    

    /**
     * HashSet: duplicates are ignored and listeners are notified in no fixed order.
     */
    private Set<OperationListener> operationListeners=new HashSet<OperationListener>();

    private Set<PropertyChangeListener> propChangeListeners=new HashSet<PropertyChangeListener>();

    /**
     * Set by each perform and read by the listener callbacks and getInputValue.
     */
    private Object inputValue;
    
    /**
     * True only while a transaction this instance began is open; a transaction already active on
     * the thread is joined without setting it, so this instance then neither commits nor rolls it
     * back.
     */
    private boolean transactionStarted;

    protected OperationAdapter(){
        
    }

    public void addOperationListener(OperationListener listener)
    {
        operationListeners.add(listener);
    }

    public void removeOperationListener(OperationListener listener)
    {
        operationListeners.remove(listener);
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        propChangeListeners.add(listener);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        propChangeListeners.remove(listener);
    }

    public void clearPropertyChangeListeners()
    {
        propChangeListeners.clear();
    }


    /* (non-Javadoc)
     * @see com.braritro.framework.client.base.Operation#getRealInstance()
     */
    @SuppressWarnings("unchecked")
    public <T extends Operation> T getRealInstance(Class<T> cl) {
        // Ignores cl and casts this; a wrong type fails with ClassCastException where the caller
        // uses the result.
        return (T)this;
    }
    
    /* (non-Javadoc)
     * @see com.braritro.framework.client.base.Operation#clean()
     */
    public void clean(){
        
    }

    /**
     * Calls method {@link OperationListener#operationInvoked}
     */
    protected Object fireOperationInvoked() throws Exception{
        // The first listener returning non-null supplies the result and ends the loop, so later
        // listeners are not asked.
        for(OperationListener listener:operationListeners)
        {
            Object result=listener.operationInvoked(this,inputValue);
            if(result!=null)
                return result;
        }
        return null;
    }

    /**
     * Calls method {@link OperationListener#operationPerformed}
     */
    protected void fireOperationPerformed(PerformResult performResult)throws PerformRollbackException{
        for(OperationListener listener:operationListeners)
            listener.operationPerformed(this,performResult);
    }

    /**
     * Calls method {@link OperationListener#afterTransactionBegin}
     */
    protected void fireAfterTransactionBegin()throws PerformRollbackException{
        for(OperationListener listener:operationListeners)
            listener.afterTransactionBegin(this,inputValue);
    }

    /**
     * Calls method {@link OperationListener#beforeTransactionBegin}
     */
    protected void fireBeforeTransactionBegin(Object result)throws Exception{
        for(OperationListener listener:operationListeners)
            listener.beforeTransactionBegin(this,result);
    }

    /**
     * Calls method {@link OperationListener#afterTransactionCommit}
     */
    protected void fireAfterTransactionCommit(PerformResult result){
        // Passes the unwrapped result value, not the PerformResult.
        for(OperationListener listener:operationListeners)
            listener.afterTransactionCommit(this,result.getResult());

    }
    
    /**
     * Passes the exception to the session manager
     * @param ex
     */
    protected void exceptionThrown(Throwable ex){
        ClientApplication.getSessionManager().processException(ex);
        
    }

    /* (non-Javadoc)
     * @see com.braritro.framework.client.base.Operation#perform(java.lang.Object)
     */
    public PerformResult perform(Object value) {
        PerformResult pr=null;
        inputValue=value;
        transactionStarted=false;
        // A result that a listener supplies is reported too, whatever the previous call left
        eventsFlag=true;
        // When a listener answers, doOperation is skipped, so no transaction is begun by it.
        try{
            Object result=fireOperationInvoked();
            if(result==null)
            {
                eventsFlag=true;//set events flag in default state(consider that doOperation method can work with
                            //events)
                result=doOperation(value);
            }
            pr=commitPerformTransaction(result);
        }
        catch(Throwable e){
        	
            try{
                // The failed result is set first so it is returned even if the rollback or the
                // notifications below fail.
                pr=new PerformResult(null, false);
                rollbackTransaction();
                // A rollback request is not reported itself; only its cause is, below, after
                // listeners hear of the failure.
                if(!(e instanceof PerformRollbackException))
                {
                    if(e.getCause()!=e)
                        exceptionThrown(e);
                }
                try{
                    fireOperationPerformed(pr);
                }
                catch(Throwable e1)
                {
                    exceptionThrown(e1);
                }
            }
            catch(Throwable e2)
            {
                exceptionThrown(e2);
            }
            if(e instanceof PerformRollbackException)
            {
                if(e.getCause()!=e)
                    exceptionThrown(e.getCause());
            }
            
        }
        return pr;
    }

    /**
     * Does nothing unless this instance began the transaction.
     */
    protected void rollbackTransaction() throws Exception {
        if(transactionStarted)
        {
            TransactionHelper.rollback(ClientTransactionManager.getTransaction());
            transactionStarted=false;
        }
    }

    protected abstract Object doOperation(Object value) throws Exception;

    /**
     * Begins a transaction if none is active.
     * When the transaction is not required, it is begun only if listeners exist.
     */
    protected void beginPerformTransaction(Object result,boolean require,int transactionTimeOut)throws Exception{
        eventsFlag=true;//set events flag in default state(consider that the commitPerformTransaction
                            //method can work with events)
        if(!require&&noListeners())
            return;
        // Begins only when the thread has no transaction; inside an active one the call joins it
        // and transactionStarted stays false. A timeout of 0 or less sets 0, which under JTA
        // restores the default timeout.
        if(ClientTransactionManager.getTransaction().getStatus()==Status.STATUS_NO_TRANSACTION){
            fireBeforeTransactionBegin(result);
            if(transactionTimeOut>0)
                ClientTransactionManager.getTransaction().setTransactionTimeout(transactionTimeOut);
            else
                ClientTransactionManager.getTransaction().setTransactionTimeout(0);
            ClientTransactionManager.getTransaction().begin();
            // Set right after begin, so if an after-begin listener throws, perform still rolls the
            // transaction back.
            transactionStarted=true;
            fireAfterTransactionBegin();
        }
    }
    
    protected void beginPerformTransaction(Object result,boolean require)throws Exception{
        beginPerformTransaction(result,require,0);
    }

    protected boolean noListeners() {
        return operationListeners.isEmpty();
    }

    protected PerformResult commitPerformTransaction(Object result) throws Exception {
        // Success means a non-null result other than Boolean.FALSE, compared by reference: "x"
        // gives true, null or Boolean.FALSE gives false.
        PerformResult performResult=new PerformResult(result,(result!=null&&result!=Boolean.FALSE));
        try{
            if(eventsFlag)
            {
                fireOperationPerformed(performResult);//inform listeners that processing succeeded
            }
            return performResult;
        }
        catch(PerformRollbackException|RuntimeException re){
            // A listener's rollback request or failure clears performResult, so the finally block
            // rolls back instead of commit. Rollback failures there are ignored.
            performResult=null;
            throw re;
        }
        finally{
        	// Reset after every commit attempt; perform and beginPerformTransaction set it back to
        	// true.
        	eventsFlag=false;
            if(transactionStarted){
                try{
                    if(performResult==null)
                        try{
                            ClientTransactionManager.getTransaction().rollback();
                        }
                        catch(Exception e1)
                        {
                        	
                        }
                    else{
                        // If commit throws, the exception reaches perform, which returns a failed
                        // result; fireAfterTransactionCommit runs only after a successful commit.
                        ClientTransactionManager.getTransaction().commit();
                        fireAfterTransactionCommit(performResult);
                    }
                }
                finally{
                    transactionStarted=false;
                }
            }
        }       
    }

    /*
     * Controls whether the operation performed event
     * is fired when the transaction is committed.
     */
    private boolean eventsFlag=true;
    
    /**
     * To suppress the performed event, call this after beginPerformTransaction, which sets the
     * flag back to true.
     */
    protected void clearEventsFlag()
    {
        eventsFlag=false;
    }
    
    protected void setEventsFalg()
    {
        eventsFlag=true;
    }

	/**
	 * Created on the first putValue; getValue returns null until then.
	 */
	private HashMap<String, Object> attributes;

	public Object getValue(String name) {
		return attributes==null ? null : attributes.get(name);
	}

	public void putValue(String name, Object value) {
		if(attributes==null)
			attributes=new HashMap<String, Object>();
		Object oldValue=attributes.get(name);
		attributes.put(name, value);
		firePropertyChanged(name, value, oldValue);
	}

	private void firePropertyChanged(String name, Object value, Object oldValue) {
		// Fires only when the values differ both by reference and by equals: replacing "a" with an
		// equal "a" fires nothing, null to "x" fires.
		boolean changed=oldValue!=value && (oldValue==null || value==null || !oldValue.equals(value));
		if(changed)
			for(PropertyChangeListener listener:propChangeListeners)
				listener.propertyChange(new PropertyChangeEvent(this, name, oldValue, value));		
	}

	@Override
	public int initializeRequirements() {
		// 2 is the fully initialized state in ClientModuleAdapter.initializeOperations, so by
		// default an operation is complete in one pass.
		return 2;
	}

	@Override
	public void finalizeInitialization(int initializeState) {
		
	}

	@Override
	public Object getInputValue() {
		// The value given to the latest perform call, kept after it returns.
		return inputValue;
	}
	
	
}

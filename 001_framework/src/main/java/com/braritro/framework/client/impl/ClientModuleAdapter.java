/*
 * Base for a client module that turns the operation and workarea classes a subclass lists into
 * registered instances. beginInitialization keeps as pending only the classes the session manager
 * allows by security. initializeOperations and initializeWorkareas then build each pending class
 * whose required managers exist and whose required operations are already registered, register it
 * and move it to the initialized collections. Each pass returns whether it made progress, so a
 * caller can repeat passes as registrations unlock more classes; clean empties everything.
 */
package com.braritro.framework.client.impl;

import com.braritro.framework.client.annotation.FrameworkItem;
import com.braritro.framework.client.annotation.RequiredManagers;
import com.braritro.framework.client.annotation.RequiredOperations;
import com.braritro.framework.client.base.ClientApplication;
import com.braritro.framework.client.base.ClientModule;
import com.braritro.framework.client.base.ClientWorkArea;
import com.braritro.framework.client.base.InitializationException;
import com.braritro.framework.client.base.Operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

@FrameworkItem
abstract public class ClientModuleAdapter implements ClientModule{
	
	protected HashMap<String, Object> attributes=new HashMap<String, Object>();
	/**
	 * Pending classes: an operation class leaves once its initializeRequirements returns nonzero,
	 * a workarea class once its initializeRequirements returns true.
	 */
	protected Set<Class<? extends Operation>> notInitializedOperations=new HashSet<Class<? extends Operation>>();
	/**
	 * Operations that returned 1; each finalizeinitializedOperations pass asks them again and
	 * promotes those now returning 2.
	 */
	protected HashSet<Operation> initializedOperations=new HashSet<Operation>();
	protected HashSet<Operation> fullyInitializedOperations=new HashSet<Operation>();
	protected ArrayList<ClientWorkArea> initializedWorkareas=new ArrayList<ClientWorkArea>();
	protected Set<Class<? extends ClientWorkArea>> notInitializedWorkareas=new HashSet<Class<? extends ClientWorkArea>>();
	protected Class<? extends ClientWorkArea>[] workareas;
	protected Class<? extends Operation>[] operations;
	
	{
		// Runs before any subclass field initializer or constructor body, so the two fill methods
		// must not rely on subclass instance fields.
		operations=fillOperationsArray();
		workareas=fillWorkareasArray();
	}

	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.ClientModule#beginInitialization()
	 */
	@Override
	public void beginInitialization()throws InitializationException {
		// Both steps only add to sets, so a repeated call adds no duplicates; after clean the
		// arrays are empty and nothing is added.
		fillAllowedOperationUnits();
		fillAllowedWorkareas();
		
	}

	private void fillAllowedWorkareas() {
		if(workareas!=null){
			for(int i=0;i<workareas.length;i++){
				Class<? extends ClientWorkArea> wa=workareas[i];
				if(ClientApplication.getSessionManager().isWorkareaAllowedBySecurity(this, wa.getName()))
				{
					notInitializedWorkareas.add(wa);
				}
			}
		}
		
	}

	void fillAllowedOperationUnits() {
		if(operations!=null){
			for(int i=0;operations.length>i;i++){
				if(ClientApplication.getSessionManager().isOperationAllowedBySecurity(this, operations[i].getName())){
					notInitializedOperations.add(operations[i]);
				}
			}
		}
	}
	
	public abstract Class<? extends Operation>[] fillOperationsArray();
	public abstract Class<? extends ClientWorkArea>[] fillWorkareasArray();
	
	
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.ClientModule#getOperations()
	 */
	@Override
	public Class<? extends Operation>[] getOperations() {
		return operations;
	}

	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.ClientModule#getWorkAreas()
	 */
	@Override
	public Class<? extends ClientWorkArea>[] getWorkAreas() {
		return workareas;
	}
	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.ClientModule#finalizeInitialization()
	 */
	@Override
	public void finalizeInitialization() throws InitializationException {
		
	}

	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.ClientModule#clean()
	 */
	@Override
	public void clean() {
		for(Iterator it=initializedWorkareas.iterator();it.hasNext();){
			ClientWorkArea wa=(ClientWorkArea)it.next();
			wa.clean();
		}
		for(Iterator it=initializedOperations.iterator();it.hasNext();){
			Operation  op=(Operation)it.next();
			op.clean();
		}
		for(Iterator it=fullyInitializedOperations.iterator();it.hasNext();){
			Operation op=(Operation)it.next();
			op.clean();
		}
		notInitializedOperations.clear();
		initializedOperations.clear();
		fullyInitializedOperations.clear();
		notInitializedWorkareas.clear();
		initializedWorkareas.clear();
		attributes.clear();
		// Empty arrays rather than null, so the getters still return arrays after clean.
		operations=new Class[0];
		workareas=new Class[0];
	}
	
	/**
	 * Hook called after each operation that initializeOperations newly registers; promotions in
	 * finalizeinitializedOperations do not call it.
	 */
	public void operationInitialized(Operation op){
		
	}
	/**
	 * A false result leaves the class pending for a later pass.
	 */
	protected abstract boolean checkWorkarea(Class<? extends ClientWorkArea> workareaClass);
	
	/**
	 * Needs an accessible no-argument constructor; override to build workareas another way.
	 */
	protected ClientWorkArea createWorkareInstance(Class<? extends ClientWorkArea> workareaClass) throws Exception
	{
		return workareaClass.newInstance();
	}
	
	public boolean initializeWorkareas()throws InitializationException {
		int initialized=0;
		for(Iterator<Class<? extends ClientWorkArea>> it=notInitializedWorkareas.iterator();it.hasNext();){
			Class<? extends ClientWorkArea> workareaClass=it.next();
			if(!checkWorkarea(workareaClass)){
				continue;
			}
			boolean result=processRequiredManager(workareaClass);
			if(result){
				result=processRequiredOperations(workareaClass);
				if(!result){
					continue;
				}
			}
			else {
				continue;
			}
			ClientWorkArea workarea=null;
			try{
				workarea=createWorkareInstance(workareaClass);
			}
			catch (Exception ex) {
				throw new InitializationException(ex);
			}
			// On false this instance is dropped and the class stays pending, so the next pass
			// creates a fresh one.
			result=workarea.initializeRequirements();
			if(result){
				ClientApplication.getSessionManager().registerWorkarea(workareaClass.getName(), workarea);
				initializedWorkareas.add(workarea);
				it.remove();
				initialized++;
				
			}
		}
		return initialized>0;
	}
	
	protected Operation createOperationInstance(Class<? extends Operation> operantionClass) throws Exception
	{
		return (Operation)operantionClass.newInstance();
	}
	
	public boolean initializeOperations()throws InitializationException {
		boolean hasInitialized=false;
		Operation op;
		// Caches instances for this call only, so after a scan restart an operation that returned
		// 0 is asked again rather than rebuilt.
		HashMap<Class, Operation> notInitializedOperationMap=new HashMap<Class, Operation>();
		for(Iterator<Class<? extends Operation>> it=notInitializedOperations.iterator();it.hasNext();){
			op=null;
			Class<? extends Operation> opClass=it.next();
			boolean result=processRequiredManager(opClass);
			if(result){
				result=processRequiredOperations(opClass);
				if(!result){
					continue;
				}
			}
			else {
				continue;
			}
			if(notInitializedOperationMap.containsKey(opClass)){
				op=notInitializedOperationMap.get(opClass);
			}
			else {
				try {
					op=createOperationInstance(opClass);
					notInitializedOperationMap.put(opClass, op);
				} catch (Exception e) {
					throw new InitializationException(e);
				}
			}
			// 0 keeps the class pending, 1 puts the instance in initializedOperations, 2 in
			// fullyInitializedOperations.
			int ir=op.initializeRequirements();
			if(ir!=0){
				// Any nonzero result removes the class from pending, even if registration below
				// returns false; the instance is then kept in neither set.
				it.remove();
				if(ClientApplication.getSessionManager().registerOperation(op.getClass().getName(), op)){
					switch(ir){
						case 1:{
							initializedOperations.add(op);
							break;
						}
						case 2:{
							fullyInitializedOperations.add(op);
							break;
						}
							
					}
					op.finalizeInitialization(ir);
					operationInitialized(op);
					// Restarts the scan because a class skipped for a missing required operation
					// may now pass: with A requiring B and A visited first, A is skipped, B
					// registers, and the restart lets A through.
					it=notInitializedOperations.iterator();
					hasInitialized=true;
				}
				
			}
		}
		finalizeinitializedOperations();
		return hasInitialized;
	}

	/**
	 * Asks each operation left at state 1 again: 2 registers it and moves it to
	 * fullyInitializedOperations, then restarts the walk; 1 leaves it; 0 throws.
	 */
	private void finalizeinitializedOperations() throws RuntimeException {
		for(Iterator<Operation> opIt=initializedOperations.iterator();opIt.hasNext();){
			Operation op=opIt.next();
			int ir=op.initializeRequirements();
			switch(ir){
				case 0:{
					throw new RuntimeException(String.format("Incorrect result for initialized state for operation %1$s", op.getClass().getName()));
				}
				case 2:{
					opIt.remove();
					if(ClientApplication.getSessionManager().registerOperation(op.getClass().getName(), op)){
						fullyInitializedOperations.add(op);
						op.finalizeInitialization(ir);
						opIt=initializedOperations.iterator();
					}
					break;
				}
			}
		}
	}
	

	

	/**
	 * Walks the class and every superclass up to Object, so managers named on any ancestor are
	 * required too; false on the first missing one.
	 */
	private boolean processRequiredManager(Class<? extends Object> cl) {
		while(cl!=null){
			RequiredManagers requiredManagersAnnotaion=cl.getAnnotation(RequiredManagers.class);
			if(requiredManagersAnnotaion!=null){
				for(String manager:requiredManagersAnnotaion.value()){
					if(!ClientApplication.getSessionManager().checkForManager(manager))
						return false;
				}
			}
			cl=cl.getSuperclass();
		}
		return true;
	}
	
	/**
	 * Each required operation must already be registered under its class name, the key
	 * initializeOperations registers with, so registration order decides which classes pass.
	 */
	private boolean processRequiredOperations(Class<? extends Object> cl) {
		while(cl!=null){
			RequiredOperations requiredOperationsAnnotation=cl.getAnnotation(RequiredOperations.class);
			if(requiredOperationsAnnotation!=null){
				for(Class operationClass:requiredOperationsAnnotation.value()){
					Operation requiredOperation=ClientApplication.getSessionManager().getRegisterOperation(operationClass.getName());
					if(requiredOperation==null)
						return false;
				}
			}
			cl=cl.getSuperclass();
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.ClientModule#setProperty(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setProperty(String name, Object value) {
		attributes.put(name, value);
		
	}

	/* (non-Javadoc)
	 * @see com.braritro.framework.client.base.ClientModule#getProperty(java.lang.String)
	 */
	@Override
	public Object getProperty(String name) {
		return attributes.get(name);
	}

}

/*
 * Builds one loader lazily through createLoaderInstance and returns it until releaseLoader
 * releases it and clears the field; the next getLoader then creates a new one.
 */
package com.braritro.framework.client;

public abstract class SingleLoaderFactory implements DTOLoaderFactory {
	
	
	protected abstract DTOLoaderBase createLoaderInstance();
	
	private DTOLoaderBase loader;
	
	public void releaseLoader() {
		if (loader != null) {
			loader.release();
			loader = null;
		}
	}
	
	public DTOLoaderBase getLoader() {
		if (loader == null) {
		    loader = createLoaderInstance();
		}
	    return loader;		
	}

}

package com.bradero.im.sdk;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.util.logging.Logger;

/**
 * A variant of {@link URLClassLoader} that attempts to load classes
 * by itself, before delegating to the parent class loader
 * when the (local) {@link URLClassLoader#findClass(String)}
 * cannot find the class.
 * <p>
 * This implements the 'child-first' Java class loading strategy.
 */
public class ParentLastURLClassLoader
extends URLClassLoader {

    private static final Logger LOGGER = Logger.getLogger(ParentLastURLClassLoader.class.getSimpleName());

    /**
     * See superclass for documentation.
     */
    public ParentLastURLClassLoader(final URL[] url) {
        super(url);
    }
    
    /**
     * See superclass for documentation.
     */
    public ParentLastURLClassLoader(final URL[] url, final ClassLoader parent) {
        super(url, parent);
    }
    
    /**
     * See superclass for documentation.
     */
    public ParentLastURLClassLoader(final URL[] url, final ClassLoader parent, final URLStreamHandlerFactory handlerFactory) {
        super(url, parent, handlerFactory);
    }
    
    /**
     * Looks for an already loaded class first, then in this loader's own URLs
     * via {@link URLClassLoader#findClass(String)}, and only when that cannot find
     * the class delegates to the parent class loader's {@link ClassLoader#loadClass(String)}.
     */
    @Override
    public synchronized Class<?> loadClass(final String className, final boolean resolve)
    throws ClassNotFoundException {
    	LOGGER.finest("Trying to find loaded class " + className + "...");
    	
    	//First check if it's already loaded
    	Class<?> localClass = findLoadedClass(className);
    	
    	LOGGER.finest("Loaded class " + className + " = " + localClass);
    	
    	if (localClass == null) {
            try {
            	LOGGER.finest("Trying to find class " + className + " in local class loader...");
       	 
            	// Look in this loader's own URLs
    			localClass = findClass(className);
	        	
    			LOGGER.finest("Loaded class " + className + " in local class loader = " + localClass);
 			} catch (ClassNotFoundException ex) {
 				// not found locally, fall through to the parent
 			}

	    	// With no parent, the bootstrap class loader is asked instead, as ClassLoader does; it
	    	// throws ClassNotFoundException when it does not have the class either.
	    	if (getParent() != null && localClass == null) {
    			LOGGER.finest("Trying to find class " + className + " in parentclass loader...");
            	// The parent's ClassNotFoundException propagates to the caller unchanged.
            	localClass = getParent().loadClass(className);
    			LOGGER.finest("Loaded class " + className + " in parent class loader = " + localClass);
	    	} else if (localClass == null) {
	    		localClass = super.loadClass(className, false);
	    	}
    	}

    	
        if (resolve) {
            resolveClass(localClass);
        }
        
        return localClass;
    }
}

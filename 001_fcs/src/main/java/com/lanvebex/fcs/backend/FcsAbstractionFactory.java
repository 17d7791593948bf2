/*
 * Picks, once per class load, the provider that makes FcsAbstraction sessions, then hands every
 * request to it. An environment variable that names a class takes priority over ServiceLoader
 * discovery. If neither gives a provider, each call throws IllegalStateException with the recorded
 * reason until a provider is set through overrideFcsAbstractionProvider.
 */
package com.lanvebex.fcs.backend;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FcsAbstractionFactory {

    static final Logger logger = LoggerFactory.getLogger(FcsAbstractionFactory.class.getName());
    static volatile boolean initialization_success = false;
    static volatile IFcsAbstractionProvider factory = null;
    static String failure_msg = null;

    static {
    	initialization_success = false;

    	String tmpKey = "FcsAbstractionFactoryODTImpl";
    	// The variable must hold the fully qualified name of a class with a no-argument
    	// constructor that implements IFcsAbstractionProvider.
    	String implName = System.getenv(tmpKey);

    	// Check if environment override is set
    	if (implName != null ){
    		logger.debug(tmpKey + " set to " + implName);

    		try {
    			factory = Class.forName(implName).asSubclass(IFcsAbstractionProvider.class).getDeclaredConstructor().newInstance();

    			initialization_success = true;

    		} catch (Exception e) {
    			// On failure, initialization_success stays false and this message becomes the text
    			// of the IllegalStateException raised later by getProvider.
    			failure_msg = e.toString();
    			e.printStackTrace();
    		}
    	}else{
    		// Finding service implementation; the last one found wins
    		Iterator<IFcsAbstractionProvider> ca = ServiceLoader.load(IFcsAbstractionProvider.class).iterator();
    		List<IFcsAbstractionProvider> cl = new ArrayList<IFcsAbstractionProvider>();
    		while (ca.hasNext()) {
    			// Each provider found replaces the previous one, so with several on the classpath
    			// the last one in ServiceLoader order is used.
    			factory =  ca.next();
    			cl.add(factory);
    			logger.trace("Found factory " + factory.getClass().getName() );
    		}

    		if (factory!= null) {
    			logger.debug("factory set to " + factory.getClass().getName());
    			initialization_success = true;
    		}else{
    			logger.debug("factory set to failed");
    			failure_msg = "No Implementation found";
    		}
    	}
    }

	
	private static IFcsAbstractionProvider getProvider() {
       if (initialization_success) {
           return factory;
       } else {
           throw new IllegalStateException(failure_msg);
       }
    }
	
	/**
	 * Replaces any provider found at startup and marks initialization as successful. A later
	 * getProvider returns whatever was passed here.
	 */
	public static synchronized void overrideFcsAbstractionProvider(IFcsAbstractionProvider factory) {
		FcsAbstractionFactory.factory = factory;
		initialization_success = true;
	}
    
    
public static FcsAbstraction getAbstraction(HttpServletRequest request, String user) throws Exception {
	return getProvider().getAbstraction(request, user);
}

public static FcsAbstraction getAdminAbstraction(String url, String login, String tenantUid, String bucket, String journal) throws Exception {
	return getProvider().getAdminAbstraction(url, login, tenantUid, bucket, journal);
}


}

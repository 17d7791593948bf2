/*
 * Picks, once at class load, the provider that builds FcsSyncServerAbstraction instances. The
 * environment variable FcsSyncServerAbstractionFactoryODTImpl can name a provider class; otherwise
 * ServiceLoader supplies one. getAbstraction delegates to that provider; if loading failed, every
 * call throws IllegalStateException carrying the saved failure text.
 */
package com.lanvebex.fcs.syncserver;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class FcsSyncServerAbstractionFactory {

	/**
	 * Written only in the static block, which finishes before any caller can reach getProvider.
	 */
	static volatile boolean initialization_success = false;
	static volatile IFcsSyncServerAbstractionProvider factory;
	static String failure_msg = null;


	static {	
		initialization_success=false;
		String implName = System.getenv("FcsSyncServerAbstractionFactoryODTImpl");
		// The named class must extend IFcsSyncServerAbstractionProvider and have an accessible
		// no-argument constructor; otherwise the exception text becomes failure_msg.
		if (implName != null) {
			try {

				// provider class given by the environment
				Class<? extends IFcsSyncServerAbstractionProvider> providercls = Class
						.forName(implName).asSubclass(IFcsSyncServerAbstractionProvider.class);
				Constructor<? extends IFcsSyncServerAbstractionProvider> ctor = providercls
						.getDeclaredConstructor();
				factory = ctor.newInstance();
				initialization_success = true;



			} catch (Exception e) {
				failure_msg = e.toString();
				e.printStackTrace();

			}
		} else {
			ServiceLoader<IFcsSyncServerAbstractionProvider> services = ServiceLoader
					.load(IFcsSyncServerAbstractionProvider.class);

			List<IFcsSyncServerAbstractionProvider> providers = new ArrayList<>();
			// the last provider found wins
			for (IFcsSyncServerAbstractionProvider service : services) {
				providers.add(service);

				factory = service;

			}
			if (factory != null) {
				initialization_success = true;
			} else {
				failure_msg = "No Implementation found";
			}
		}
	}


	private static IFcsSyncServerAbstractionProvider getProvider()  {


		if (initialization_success) {
			return factory;
		}
		throw new IllegalStateException(failure_msg);
	}

	public static FcsSyncServerAbstraction getAbstraction(String user, String tenant, String secret, String passwordFile, String role,
			boolean vplm) throws Exception {
		return getProvider().getAbstraction(user, tenant, secret, passwordFile, role, vplm);
	}

}

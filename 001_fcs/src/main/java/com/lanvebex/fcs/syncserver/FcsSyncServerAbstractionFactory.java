package com.lanvebex.fcs.syncserver;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Picks one abstraction provider when the class loads; it is never chosen again.
 */
public class FcsSyncServerAbstractionFactory {

	static volatile boolean initializion_success = false;
	static volatile IFcsSyncServerAbstractionProvider factory;
	static String failure_msg = null;


	static {	
		initializion_success=false;
		// An environment variable naming a class takes priority over ServiceLoader discovery.
		String p = System.getenv("FcsSyncServerAbstractionFactoryODTImpl");
		if (p != null) {
			try {

				// provider class given by the environment
				Class<? extends IFcsSyncServerAbstractionProvider> providercls = Class
						.forName(p).asSubclass(IFcsSyncServerAbstractionProvider.class);
				Constructor<? extends IFcsSyncServerAbstractionProvider> ctor = providercls
						.getDeclaredConstructor();
				factory = ctor.newInstance();
				initializion_success = true;



			} catch (Exception e) {
				// Failures are stored instead of thrown, so loading the class always succeeds and
				// each later request reports the error.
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
			// With several providers on the classpath, which one ends up chosen depends on the
			// order of discovery.
			if (factory != null) {
				initializion_success = true;
			} else {
				failure_msg = "No Implementation found";
			}
		}
	}


	private static IFcsSyncServerAbstractionProvider getProvider()  {


		if (initializion_success) {
			return factory;
		}
		// The message is null when a class named by the environment failed without a message.
		throw new IllegalStateException(failure_msg);
	}

	public static FcsSyncServerAbstraction getAbstraction(String backendurl, String loginbackend, String authbackend, String user, String password,
			boolean flag) throws Exception {
		return getProvider().getAbstraction(backendurl, loginbackend, authbackend, user, password, flag);
	}

}

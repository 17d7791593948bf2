/*
 * Registers an optional key handler when a pod id is configured. The handler class is looked up by
 * name at run time, so if it is absent a message is only logged; otherwise its static
 * register(Boolean) method is called with the sort flag.
 */
package com.lanvebex.fcs.backend;

import com.matrixone.fcs.common.FcsSecurity;
import com.matrixone.fcs.common.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MTKeyHandlerRegister {

	//register the MT key handler, looked up by reflection
	public static void register(Boolean sortByDate) throws Exception {
		if (null == FcsSecurity.getExtra("podid")) {
			return;
		}
		Object reg = null;
		Class<?> mtclass = null;
		Method reg_method = null;
		try {
			mtclass = Class.forName("com.matrixone.fcs.MTKeyHandler");
		} catch(ClassNotFoundException e) {
			Logger.log("FcsKeyexchanger not found", 2);
			return;
		}

		// Throws NoSuchMethodException if the class has no register(Boolean).
		reg_method = mtclass.getMethod("register", new Class[] { Boolean.class });

		try {
			reg_method.invoke(null, new Object[] { sortByDate });
		} catch (InvocationTargetException e) {
			// Rethrows the handler's own exception as unchecked, so the real cause is kept.
			throw new RuntimeException(e.getTargetException());
		}
	}

}

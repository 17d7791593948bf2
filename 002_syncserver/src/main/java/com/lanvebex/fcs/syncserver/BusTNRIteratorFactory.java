/*
 * Builds a BusTNRIterator by reflection from a class name, passing the stored parameter map to
 * that class's constructor. Any failure to load, cast or construct the class surfaces as an
 * IllegalArgumentException wrapping the cause.
 */
package com.lanvebex.fcs.syncserver;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public class BusTNRIteratorFactory {
	private String className;
	private HashMap<String, String> params ;

	public BusTNRIteratorFactory(String className, HashMap<String, String> params) {
		this.className = className;
		this.params = params ;
	}
	public BusTNRIterator createIterator() {
		BusTNRIterator obj = null;

		if (null == className) {
			throw new IllegalArgumentException("Missing Class name");
		}
		try {
            Class<?> cls = Class.forName(className);
            Class<?extends Object> clsNC = cls.asSubclass(BusTNRIterator.class);
            // The target class must declare a public constructor taking exactly one HashMap
            // parameter.
            Constructor<?> constructor = clsNC.getConstructor(HashMap.class);
			obj = (BusTNRIterator) constructor.newInstance(params);
		} catch (Exception e) {
			throw new IllegalArgumentException(e) ;
		}
		return obj ;
	}
}

/*
 * Thin wrapper exposing only get, put and remove of a ConcurrentHashMap with Object keys and
 * values, each returning what the underlying map returns.
 */
package com.lanvebex.fcs.syncserver;

import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashMapWrap {
    private ConcurrentHashMap<Object,Object> _wrapped;
        
    public  ConcurrentHashMapWrap(int initialCapacity)
    {
       _wrapped = new ConcurrentHashMap<Object, Object>(initialCapacity);
    }
    
    public Object remove(Object key)
    {
        return _wrapped.remove(key);
    }

    public Object get (Object key)
    {
        return _wrapped.get(key);
    }
    /**
     * ConcurrentHashMap rejects null keys and values with a NullPointerException.
     */
    public Object put(Object key, Object value)
    {
        return _wrapped.put(key, value);
    }
    
}

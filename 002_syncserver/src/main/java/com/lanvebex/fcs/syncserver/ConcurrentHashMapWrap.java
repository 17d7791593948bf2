package com.lanvebex.fcs.syncserver;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Thin delegate over a ConcurrentHashMap, so null keys or values throw NullPointerException and
 * concurrent get/put/remove need no outside lock.
 */
public class ConcurrentHashMapWrap {
    private ConcurrentHashMap<Object,Object> _wraped;
        
    public  ConcurrentHashMapWrap(int i)
    {
       _wraped = new ConcurrentHashMap<Object, Object>(i);
    }
    
    public Object remove(Object key)
    {
        return _wraped.remove(key);
    }

    public Object get (Object key)
    {
        return _wraped.get(key);
    }
    public Object put(Object key, Object value)
    {
        return _wraped.put(key, value);
    }
    
}

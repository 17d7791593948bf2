package com.lanvebex.fcs.syncserver.xml;

import java.util.HashMap;

/**
 * Holds a class name and its parameter map; the map is stored and returned as the same reference,
 * so changes by the caller are shared.
 */
public final class BusTNRIteratorSeed {
    /**
     * Class name of the BusTNRIterator class
     */
    private String _ClassName;
    /**
     * List of parameters for the BustNRIterator class
     */
    private HashMap<String, String> _params;

    public BusTNRIteratorSeed(String className) {
        _ClassName = className;
    }

    /**
     * Until this is called, getParams returns null.
     */
    public void setParams(HashMap<String, String> params) {
        _params = params;
    }

    public String getClassName() {
        return _ClassName;
    }

    public HashMap<String, String> getParams() {
        return _params;
    }

}

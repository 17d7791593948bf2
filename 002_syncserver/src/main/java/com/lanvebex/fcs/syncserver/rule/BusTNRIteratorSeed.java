/*
 * Holds a class name fixed at construction and a map of string parameters set afterwards. The map
 * stays null until setParams is called and is stored by reference.
 */
package com.lanvebex.fcs.syncserver.rule;

import java.util.HashMap;

final class BusTNRIteratorSeed
{
    private String _ClassName;
    private HashMap<String, String> _params;

    public BusTNRIteratorSeed(String name)
    {
        this._ClassName = name;
    }

    public void setParams(HashMap<String, String> params) {
        this._params = params; }

    public String getClassName() {
        return this._ClassName; }

    public HashMap<String, String> getParams() {
        return this._params;
    }
}

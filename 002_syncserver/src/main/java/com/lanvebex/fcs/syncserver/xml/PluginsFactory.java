package com.lanvebex.fcs.syncserver.xml;

import com.matrixone.fcs.common.plugins.IMappingPlugin;

import matrix.db.Context;

/**
 * Factory class
 * 
 *
 */
public class PluginsFactory {
    /**
     * The class is loaded by name at init time, so it must be on the classpath when doInit runs.
     */
    private static String _mappingPluginClass = "com.matrixone.vplm.syncserver.plugin.MappingPlugin";
	private static IMappingPlugin _mappingPlugin = null;

    /**
     * Only the first call creates the plugin, but every call loads the class again and calls init
     * again on the same instance.
     */
    public static synchronized void doInit(Context context) throws Exception {
        Class<? extends IMappingPlugin> mappingClass = Class.forName(_mappingPluginClass).asSubclass(IMappingPlugin.class);
        
        if (null == _mappingPlugin)
			_mappingPlugin = mappingClass.newInstance();

		_mappingPlugin.init(context);
	}

    /**
     * Returns null until doInit has succeeded.
     */
    public static IMappingPlugin getMappingPlugin(){
        return (_mappingPlugin);
    }
}

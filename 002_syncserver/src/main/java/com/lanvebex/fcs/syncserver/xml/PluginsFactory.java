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
	private static volatile IMappingPlugin _mappingPlugin = null;

    /**
     * The plugin is kept only once its init has succeeded; every call loads the class again and
     * calls init again on the kept instance.
     */
    public static synchronized void doInit(Context context) throws Exception {
        Class<? extends IMappingPlugin> mappingClass = Class.forName(_mappingPluginClass).asSubclass(IMappingPlugin.class);
        
        IMappingPlugin plugin = _mappingPlugin;
        if (null == plugin)
			plugin = mappingClass.newInstance();

		plugin.init(context);
		_mappingPlugin = plugin;
	}

    /**
     * Returns null until doInit has succeeded.
     */
    public static IMappingPlugin getMappingPlugin(){
        return (_mappingPlugin);
    }
}

package com.lanvebex.fcs.syncserver.rule;

import com.matrixone.fcs.common.plugins.IMappingPlugin;

import matrix.db.Context;

/**
 * Holds one process-wide mapping plugin, created from a fixed class name.
 */
public class PluginsFactory {
	private static String _mappingPluginClass;
	private static volatile IMappingPlugin _mappingPlugin = null;

	/**
	 * Initialize plugins: the mapping plugin is created once from its class
	 * name and initialized with the given context.
	 * 
	 * @param context
	 * @throws Exception
	 */
	public synchronized static void doInit(Context context) throws Exception {

		/* Sync Mapping Plugin */
		Class<? extends IMappingPlugin> syncMappingPlugin = Class.forName(
				_mappingPluginClass).asSubclass(IMappingPlugin.class);
		IMappingPlugin plugin = _mappingPlugin;
		if (null == plugin) {
			// The instance is kept only once its init has succeeded, and init runs again on every
			// doInit call with the new context.
			plugin = syncMappingPlugin.newInstance();
		}
		plugin.init(context);
		_mappingPlugin = plugin;
	}

	/**
	 * Not synchronized; returns null before doInit.
	 */
	public static IMappingPlugin getMappingPlugin() {
		return _mappingPlugin;
	}

	static {
		_mappingPluginClass = "com.matrixone.vplm.syncserver.plugin.MappingPlugin";
	}
}

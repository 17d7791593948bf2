package com.lanvebex.fcs.syncserver.rule;

import com.matrixone.fcs.common.plugins.IMappingPlugin;

import matrix.db.Context;

/**
 * Holds one process-wide mapping plugin, created from a fixed class name.
 */
public class PluginsFactory {
	private static String _mappingPluginClass;
	private static IMappingPlugin _mappingPlugin = null;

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
		if (null == _mappingPlugin) {
			// The instance is created only once, but init runs again on every doInit call with the
			// new context.
			_mappingPlugin = syncMappingPlugin.newInstance();
		}
		_mappingPlugin.init(context);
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

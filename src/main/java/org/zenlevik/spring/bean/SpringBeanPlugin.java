/*
 * Activates the plug-in. On start it records itself as the shared instance and registers the bean
 * registry cache singleton for workspace change events that follow each build. On stop it undoes
 * both before the superclass shuts down.
 */
package org.zenlevik.spring.bean;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.zenlevik.spring.bean.contentassist.BeanRegistryCache;

/**
 * The activator class controls the plug-in life cycle
 */
public class SpringBeanPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "org.zenlevik.spring.bean";

    // The shared instance
	private static SpringBeanPlugin plugin;
	/**
	 * Taken once from the cache singleton, so start adds and stop removes the same listener
	 * object.
	 */
	IResourceChangeListener changeListener = BeanRegistryCache.instance();
	
	/**
	 * The constructor
	 */
	public SpringBeanPlugin() {
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		// The POST_BUILD mask limits delivery to events fired after a workspace build.
		ResourcesPlugin.getWorkspace().addResourceChangeListener(changeListener, IResourceChangeEvent.POST_BUILD);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		// Clearing the shared instance first means getDefault returns null while shutdown is in
		// progress.
		plugin = null;
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(changeListener);
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static SpringBeanPlugin getDefault() {
		// Null before start and after stop.
		return plugin;
	}

}

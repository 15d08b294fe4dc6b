/*
 * Tracks the running plug-in instance: start stores it in a static field that getDefault returns,
 * and stop clears it again, so getDefault returns null before start and after stop.
 */
package com.obvivio.data.oda.jdbc.dbprofile;

import com.obvivio.data.oda.jdbc.dbprofile.impl.DriverLoaderProvider;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * 
 * Activator
 *
 */
public class Activator extends Plugin
{	
	public static final String PLUGIN_ID = Activator.class.getPackage( ).getName( );
	
	private static Activator sm_plugin;
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start( BundleContext context ) throws Exception
	{
		super.start( context );
		sm_plugin = this;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop( BundleContext context ) throws Exception
	{
		// Drops the cached driver jar URLs and class loaders before the bundle stops.
		DriverLoaderProvider.releaseInstance( );
		super.stop( context );
		sm_plugin = null;
	}

    public static Activator getDefault( )
    {
        return sm_plugin;
    }
}

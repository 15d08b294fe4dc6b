/*
 * Supplies default values for a driver definition built from a template. It always turns on
 * default creation and resolves the template's jar list to a file path inside the drivers bundle.
 * Other keys are read from the template's own properties, and any key still without a value falls
 * back to the base provider.
 */
package com.obvivio.data.oda.jdbc.dbprofile.impl;

import java.io.IOException;
import java.net.URL;
import java.util.logging.Logger;

import org.eclipse.core.runtime.Path;
import org.eclipse.datatools.connectivity.drivers.DefaultDriverValuesProvider;
import org.eclipse.datatools.connectivity.drivers.IDriverValuesProvider;
import org.eclipse.datatools.connectivity.services.PluginResourceLocator;

/**
 * Concrete driver values provider for the Actuate DD jdbc driver
 */
public class AcDriverValuesProvider extends DefaultDriverValuesProvider implements
		IDriverValuesProvider
{
	private static final String COM_JDBC_BUNDLE_NAME = "com.obvivio.data.oda.jdbc.drivers";
	private static final Logger sm_logger = Logger.getLogger( "com.obvivio.data.oda.jdbc.dbprofile" );
	
	public AcDriverValuesProvider( )
	{
		super( );
		init( );
	}

	private void init( )
	{	
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.datatools.connectivity.drivers.DefaultDriverValuesProvider#createDefaultValue(java.lang.String)
	 */
	public String createDefaultValue( String key )
	{
		if( key.equals( "createDefault" ) ) //$NON-NLS-1$
		{
			return Boolean.toString( true );
		}
		if( key.equals( "jarList" ) ) //$NON-NLS-1$
		{
			String dbJarName = getDriverTemplate( ).getJarList( );
			String jarPath = getJarPath( dbJarName );
			// When the jar cannot be found or converted, the template entry is returned as
			// written, so a jar missing from the bundle keeps its plain name.
			return jarPath != null ? jarPath : dbJarName;	
		}
		// The defaultDefinitionName key skips the template property lookup, and if the template
		// gives no name it goes straight to the base provider.
		if( key.equals( "defaultDefinitionName" ) ) //$NON-NLS-1$
		{
			String defaultDefnName = getDriverTemplate( ).getDefaultDefinitionName( );
			if( defaultDefnName != null )
			{
				return defaultDefnName;
			}
		}
		else
		{
			// try to get property's value from the driver template file
			String value = getDriverTemplate( ).getPropertyValueFromId( key );
			if( value != null )
				return value;
		}
		return super.createDefaultValue( key );
	}

	private String getJarPath( String jarName )
	{
		URL jarUrl = PluginResourceLocator.getPluginEntry( COM_JDBC_BUNDLE_NAME, jarName );
		if( jarUrl == null )
		{
			logMissingJar( jarName );
			return null;
		}
		
		// get platform independent file path
		try
		{
			// Converts the bundle entry URL to a file URL, then to a path string with the host
			// platform's separators.
			String jarFilePath = PluginResourceLocator.toFileURL( jarUrl ).getPath( );
			return new Path(jarFilePath).toOSString();
		}
		catch( IOException e )
		{
			e.printStackTrace( );
		}
		return null;
	}
	
    private static final void logMissingJar( String jarName )
    {
    	if( sm_logger != null )
    		sm_logger.warning( "Unable to locate the JDBC driver jar (" + jarName //$NON-NLS-1$
					+ ") in the " + COM_JDBC_BUNDLE_NAME + " bundle.");	//$NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
    }
}

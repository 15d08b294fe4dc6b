package com.obvivio.data.oda.jdbc.dbprofile.impl;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.datatools.connectivity.drivers.DriverManager;
import org.eclipse.datatools.connectivity.drivers.models.TemplateDescriptor;

/**
 * 
 * AcDriverInstanceInitializer
 *
 */
public class AcDriverInstanceInitializer implements IExecutableExtension
{
	/*
	 * This prefix is used to identify all ActuateConnectivity driver template IDs.
	 */
	private static final String AC_DD_DRIVER_TEMPLATE_PREFIX = "com.obvivio.data.oda.jdbc.dbprofile."; //$NON-NLS-1$
	
	/**
	 * The configuration arguments are ignored. This runs only for its side effect of pruning
	 * invalid default driver instances when the extension is created.
	 */
	public void setInitializationData( IConfigurationElement config,
			String propertyName, Object data ) throws CoreException
	{
		int removedCount = removeInvalidDefaultDriverDefinitions( );
		// Reset the default instances only if something was removed, so an unchanged driver set
		// causes no reset.
		if( removedCount > 0 )
		{
			// if one of our driver instances was removed, reset the default driver instances
			DriverManager.getInstance( ).resetDefaultInstances( );
		}
	}

	/**
	 * Scans the list of driver instance templates for DefaultInstance template definitions
	 * and removes each autc template's invalid default driver instance (if found).
	 * @return  number of invalid autc default driver instances removed  
	 */
	private static int removeInvalidDefaultDriverDefinitions( )
	{
		TemplateDescriptor[] driverTemplates = TemplateDescriptor.getDriverTemplateDescriptors( );
		int removedCount = 0;
		for( int i=0; i<driverTemplates.length; i++ )
		{
			TemplateDescriptor driverTemplate = driverTemplates[i];
			String driverTemplateId = driverTemplate.getId( );	
			// Only templates whose id starts with this plug-in's prefix are checked. Other
			// templates and their instances are never touched.
			if( driverTemplateId.startsWith( AC_DD_DRIVER_TEMPLATE_PREFIX ) )
			{
				boolean isRemoved = DriverManager.getInstance()
											.removeInvalidDefaultInstance( driverTemplateId, true );
				if( isRemoved )
				{	
					removedCount++;
				}
			}
		}
		return removedCount;
	}

}

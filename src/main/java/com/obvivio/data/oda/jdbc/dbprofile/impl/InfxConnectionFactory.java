package com.obvivio.data.oda.jdbc.dbprofile.impl;

import org.eclipse.datatools.connectivity.IConnection;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.drivers.jdbc.JDBCConnection;
import org.eclipse.datatools.enablement.ibm.internal.informix.JDBCInformixConnectionFactory;
import org.eclipse.datatools.enablement.ibm.internal.informix.JDBCInformixJDBCConnection;

/**
 * 
 * InfxConnectionFactory extends IBM's informix driver's connection factory
 */
public class InfxConnectionFactory extends JDBCInformixConnectionFactory
{
	private ConnectionInitializer m_initializer;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.datatools.connectivity.IConnectionFactory#createConnection(org.eclipse.datatools.connectivity.IConnectionProfile)
	 */
	public IConnection createConnection( IConnectionProfile profile )
	{
		JDBCConnection conn = new InfxConnection( profile, this.getClass( ) );
		// Open before initializing, because the initializer casts the raw connection, which exists
		// only once the connection is open.
		conn.open( );
		getInitializer( ).initializeJDBCConnection( profile, conn );
		return conn;
	}

	/**
	 * @return connection initializer
	 */
	private ConnectionInitializer getInitializer( )
	{
		// Lazily created, one per factory instance, and reused for every connection it creates.
		if(m_initializer == null)
			m_initializer = new ConnectionInitializer( );
		return m_initializer;
	}

	
	/**
	 * 
	 * InfxConnection extends Informix driver to allow the bundled classloader to be 
	 * defined as the parent class loader used to load the jdbc driver class. 
	 */
	public class InfxConnection extends JDBCInformixJDBCConnection
	{
		private InfxConnection(IConnectionProfile profile, Class factoryClass)
		{
			super( profile, factoryClass );
		}
		
	    /**
	     * Override base class to get the class loader used to load the driver classes
	     * including referenced resource jars as the parent class loader.
	     * 
	     * @return the parent class loader
	     */
	    protected ClassLoader getParentClassLoader( )
		{
	    	// Make the bundled-driver loader the parent, so classes in the drivers bundle's lib
	    	// jars resolve for the Informix driver. Use the base class's parent when no bundled
	    	// loader exists.
	    	ClassLoader comClassLoader = 
	    		DriverLoaderProvider.getInstance( ).getBundledDriverClassLoader( );
	    	return ( comClassLoader != null ) ? comClassLoader : super.getParentClassLoader( );
		}
	}
}

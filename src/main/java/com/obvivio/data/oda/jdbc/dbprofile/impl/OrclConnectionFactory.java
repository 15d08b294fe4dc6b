package com.obvivio.data.oda.jdbc.dbprofile.impl;

import org.eclipse.datatools.connectivity.IConnection;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.drivers.jdbc.JDBCConnection;
import org.eclipse.datatools.enablement.internal.oracle.JDBCOracleConnectionFactory;
import org.eclipse.datatools.enablement.internal.oracle.JDBCOracleJDBCConnection;

/**
 * 
 * OrclConnectionFactory extends Oracle driver's connection factory
 */
public class OrclConnectionFactory extends JDBCOracleConnectionFactory
{
	private ConnectionInitializer m_initializer;
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.datatools.connectivity.IConnectionFactory#createConnection(org.eclipse.datatools.connectivity.IConnectionProfile)
	 */
	public IConnection createConnection( IConnectionProfile profile )
	{
		JDBCConnection conn = new OrclConnection( profile, this.getClass( ) );
		// Open before initializing, because the initializer reads the raw java.sql.Connection,
		// which is present only after open.
		conn.open( );
		getInitializer( ).initializeJDBCConnection( profile, conn );
		return conn;
	}

	/**
	 * @return connection initializer
	 */
	private ConnectionInitializer getInitializer( )
	{
		// Lazily created, one per factory instance, and shared by its connections.
		if(m_initializer == null)
			m_initializer = new ConnectionInitializer( );
		return m_initializer;
	}

	
	/**
	 * 
	 * OrclConnection extends Oracle driver to allow the bundled classloader to be 
	 * defined as the parent class loader used to load the jdbc driver class. 
	 */
	public class OrclConnection extends JDBCOracleJDBCConnection
	{
		private OrclConnection( IConnectionProfile profile,
				Class factoryClass )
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
	    	// The shared bundled-driver loader becomes the parent, so the Oracle driver can load
	    	// classes from the drivers bundle's lib jars. Otherwise the base class's parent is
	    	// used.
	    	ClassLoader comClassLoader = 
	    		DriverLoaderProvider.getInstance( ).getBundledDriverClassLoader( );
	    	return ( comClassLoader != null ) ? comClassLoader : super.getParentClassLoader( );
		}
	}

}

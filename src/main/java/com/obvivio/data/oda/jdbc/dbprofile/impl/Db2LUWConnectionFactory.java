package com.obvivio.data.oda.jdbc.dbprofile.impl;

import org.eclipse.datatools.connectivity.IConnection;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.drivers.jdbc.JDBCConnection;
import org.eclipse.datatools.enablement.ibm.db2.internal.luw.JDBCLUWConnectionFactory;
import org.eclipse.datatools.enablement.ibm.db2.internal.luw.JDBCLUWJDBCConnection;

/**
 * 
 * Db2LUWConnectionFactory
 *
 */
public class Db2LUWConnectionFactory extends JDBCLUWConnectionFactory
{
	private ConnectionInitializer m_initializer;
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.datatools.connectivity.IConnectionFactory#createConnection(org.eclipse.datatools.connectivity.IConnectionProfile)
	 */
	public IConnection createConnection( IConnectionProfile profile )
	{
		JDBCConnection conn = new Db2LUWConnection( profile, this.getClass( ) );
		// Open first: the initializer works on the raw java.sql.Connection, which the connection
		// object holds only after open.
		conn.open( );
		getInitializer( ).initializeJDBCConnection( profile, conn );
		return conn;
	}

	/**
	 * @return connection initializer
	 */
	private ConnectionInitializer getInitializer( )
	{
		// Lazily created, one per factory instance.
		if( m_initializer == null )
			m_initializer = new ConnectionInitializer( );
		return m_initializer;
	}

	/**
	 * 
	 * Db2LUWConnection
	 *
	 */
	public class Db2LUWConnection extends JDBCLUWJDBCConnection
	{

		private Db2LUWConnection( IConnectionProfile profile,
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
	    	// The shared bundled-driver loader becomes the parent, so classes from the drivers
	    	// bundle's lib jars resolve. If no bundled loader could be built, fall back to the
	    	// base class's parent.
	    	ClassLoader comClassLoader = 
	    		DriverLoaderProvider.getInstance( ).getBundledDriverClassLoader( );
	    	return ( comClassLoader != null ) ? comClassLoader : super.getParentClassLoader( );
		}
	}
}

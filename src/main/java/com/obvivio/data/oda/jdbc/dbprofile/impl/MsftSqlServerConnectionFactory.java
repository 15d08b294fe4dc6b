package com.obvivio.data.oda.jdbc.dbprofile.impl;

import java.net.URL;
import java.net.URLClassLoader;

import org.eclipse.datatools.connectivity.IConnection;
import org.eclipse.datatools.connectivity.IConnectionFactory;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.drivers.jdbc.JDBCConnection;
import org.eclipse.datatools.enablement.msft.internal.sqlserver.connection.JDBCSQLServerConnectionFactory;
import org.eclipse.datatools.enablement.msft.internal.sqlserver.connection.JDBCSQLServerJDBCConnection;

/**
 * 
 * MsftSqlServerConnectionFactory extends the SQL Server driver's connection factory
 */
public class MsftSqlServerConnectionFactory extends JDBCSQLServerConnectionFactory implements IConnectionFactory
{
	private ConnectionInitializer m_initializer;
	
	public IConnection createConnection( IConnectionProfile profile )
	{
		JDBCConnection conn = new MsftSqlServerConnection( profile, this.getClass( ) );
		// Open first, because the initializer operates on the raw connection held by the opened
		// object.
		conn.open( );
		getInitializer( ).initializeJDBCConnection( profile, conn );
		return conn;
	}

	/**
	 * @return initializer
	 */
	private ConnectionInitializer getInitializer( )
	{
		// Lazily created, one per factory instance.
		if(m_initializer == null)
			m_initializer = new ConnectionInitializer( );
		return m_initializer;
	}
	
	
	/**
	 * 
	 * MsftSqlServerConnection extends JDBCSQLServerJDBCConnection to cache the jdbc driver classloader
	 * of non-bundled driver jars for reuse by later connections.
	 */
	public class MsftSqlServerConnection extends JDBCSQLServerJDBCConnection
	{
		private boolean m_useBundledJars = true;
		private boolean m_hasCachedClassLoader = false;

		private MsftSqlServerConnection( IConnectionProfile profile,
				Class factoryClass )
		{
			super( profile, factoryClass );
			// Decided once per connection: any of the profile's driver jars matching a bundled jar
			// selects the bundled loader.
			m_useBundledJars = isBundledJars( getJdbcDriverJars( ) );  
		}
		
		private boolean isBundledJars( URL[] jdbcJars )
		{
			return DriverLoaderProvider.getInstance( ).isBundledJars( jdbcJars );
		}

	    /**
	     * Override base class to get the bundled driver class loader, or the cached jdbc 
	     * driver class loader if this driver was previously used with the current set of 
	     * non-bundled driver jars, as the parent class loader.
	     * Otherwise, falls back to the base class's parent class loader.
	     * 
	     * @return the parent class loader
	     */
	    protected ClassLoader getParentClassLoader( )
	    {
	    	ClassLoader parentClassLoader = m_useBundledJars
	    				? DriverLoaderProvider.getInstance( ).getBundledDriverClassLoader( )
	    				: DriverLoaderProvider.getInstance( ).getDriverClassLoader( getJdbcDriverJars( ) );
	    	// When neither the bundled loader nor a cached loader exists, fall back to the base
	    	// class's parent.
	    	if(parentClassLoader == null)
	    	{
	    		parentClassLoader = super.getParentClassLoader( );
	    	}
	    	// True for any non-null result, fallback included. cacheConnectionClassLoader caches
	    	// only when this is false.
	    	m_hasCachedClassLoader = ( parentClassLoader != null );
	    	return parentClassLoader;
	    }
	 		
		   /**
	     * Retrieves the jdbc driver class loader and saves it for later use.
	     * @param sqlConnection java.sql.Connection
	     */
    	protected void cacheConnectionClassLoader( Object sqlConnection)
    	{
    		if( sqlConnection == null)
    			return;
    		// Only non-bundled jars that had no parent loader get cached, and only when the
    		// driver's connection class was loaded by a URLClassLoader.
    		boolean hasDriverJarChanged = ! m_useBundledJars && ! m_hasCachedClassLoader;
    		if( hasDriverJarChanged )
 			{
	    		ClassLoader jdbcDriverCL = sqlConnection.getClass( ).getClassLoader( );
	    		if(  jdbcDriverCL instanceof URLClassLoader )
	    		{
	    			DriverLoaderProvider.getInstance( ).addDriverClassLoader( (URLClassLoader)jdbcDriverCL );
	    		}
	    	}
    	}
	}

}

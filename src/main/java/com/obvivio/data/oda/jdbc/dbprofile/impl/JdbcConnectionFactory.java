/*
 * Creates JDBC connections for drivers named by class, opening each one and then passing it to
 * ConnectionInitializer, which enables it only when the profile URL starts with the initializer's
 * protocol prefix. The inner connection chooses its parent class loader from DriverLoaderProvider.
 * When any driver jar is a bundled jar, it uses the shared bundled loader. Otherwise it uses a
 * loader cached earlier for the same jar set. After connecting, a newly built loader for
 * non-bundled jars is stored so that later connections with those jars reuse it.
 */
package com.obvivio.data.oda.jdbc.dbprofile.impl;

import java.net.URL;
import java.net.URLClassLoader;

import org.eclipse.datatools.connectivity.IConnection;
import org.eclipse.datatools.connectivity.IConnectionFactory;
import org.eclipse.datatools.connectivity.IConnectionProfile;
import org.eclipse.datatools.connectivity.drivers.jdbc.JDBCConnection;

/**
 * 
 * JdbcConnectionFactory
 * 
 * JDBC Connection Factory for all native (class name based) drivers
 */
public class JdbcConnectionFactory implements IConnectionFactory
{
	private ConnectionInitializer m_initializer;

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.datatools.connectivity.IConnectionFactory#createConnection(org.eclipse.datatools.connectivity.IConnectionProfile)
	 */
	public IConnection createConnection( IConnectionProfile profile )
	{
		JDBCConnection conn = new GenericJdbcConnection( profile, this.getClass( ) );
		conn.open( );
		getInitializer( ).initializeJDBCConnection( profile, conn );
		return conn;
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.eclipse.datatools.connectivity.IConnectionFactory#createConnection(org.eclipse.datatools.connectivity.IConnectionProfile, java.lang.String, java.lang.String)
	 */
	public IConnection createConnection( IConnectionProfile profile,
			String uid, String pwd )
	{
		// The given user id and password are not used, and the connection is built from the
		// profile alone.
		return createConnection( profile );
	}

	/**
	 * @return connection initializer
	 */
	private ConnectionInitializer getInitializer( )
	{
		if(m_initializer == null)
			m_initializer = new ConnectionInitializer( );
		return m_initializer;
	}
	 
	/**
	 * 
	 * GenericJdbcConnection extension of JDBCConnection to allow the bundled jdbc classloader
	 * to be accessed by the JDBC Connection API. 
	 */
	public class GenericJdbcConnection extends JDBCConnection
	{
		private boolean m_useBundledJars = true;
		private boolean m_hasCachedClassLoader = false;

		private GenericJdbcConnection( IConnectionProfile profile, Class factoryClass )
		{
			super( profile, factoryClass );
			// Computed once at construction. A driver counts as bundled when at least one of its
			// jar URLs equals a jar found in the bundle's lib folder.
			m_useBundledJars = isBundledJars( getJdbcDriverJars( ) );  
		}

		private boolean useNonBundledJars( )
		{
			return !m_useBundledJars;
		}

		private boolean isBundledJars( URL[] jdbcJars )
		{
			return DriverLoaderProvider.getInstance( ).isBundledJars( jdbcJars );
		}

		protected ClassLoader getParentClassLoader( )
		{
			ClassLoader parentClassLoader = useNonBundledJars()
											? DriverLoaderProvider.getInstance( ).getDriverClassLoader( getJdbcDriverJars( ) )
											: DriverLoaderProvider.getInstance( ).getBundledDriverClassLoader( );
	    	// A null result means no cached loader exists for these jars, which later tells
	    	// cacheConnectionClassLoader to store the driver's loader.
	    	m_hasCachedClassLoader = ( parentClassLoader != null );
			return parentClassLoader;
		}
		
		protected void cacheConnectionClassLoader( Object sqlConnection )
		{
			if( sqlConnection == null)
				return;
			
			boolean hasDriverJarChanged = useNonBundledJars( ) && ! m_hasCachedClassLoader;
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

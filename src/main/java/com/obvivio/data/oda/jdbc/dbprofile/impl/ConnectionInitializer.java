package com.obvivio.data.oda.jdbc.dbprofile.impl;

import com.obvivio.data.oda.jdbc.drivers.AcDriverConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

import org.eclipse.datatools.connectivity.IConnection;
import org.eclipse.datatools.connectivity.IConnectionProfile;

/**
 * ConnectionInitializer enables connections that use the Actuate JDBC protocol
 * through the AcDriverConnectionFactory.
 */
class ConnectionInitializer
{
	private final static String JDBC_ACTU_PROTOCOL = "jdbc:actuate:";
	private AcDriverConnectionFactory m_factory;
	
	/**
	 * Initialize JDBC connection.
	 */
	void initializeJDBCConnection( IConnectionProfile profile, IConnection connObj )
	{
		// Only profiles whose URL starts with "jdbc:actuate:" are enabled. Other profiles and null
		// connections are left as they are.
		if( ! requiresInitialization( profile ) )
		{
			return;
		}
		
		if( connObj == null )
		{
			return;
		}
		
		// get the java.sql.Connection
		Connection jdbcConn = (Connection)connObj.getRawConnection( );
		init( jdbcConn );
	}
	
	/**
	 * Determines whether to initialize JDBC connections for given connection profile.
	 */
	private boolean requiresInitialization( IConnectionProfile profile )
	{
		String connectURL = profile.getBaseProperties( ).getProperty(
				"org.eclipse.datatools.connectivity.db.URL" ); //$NON-NLS-1$
		// A missing or empty URL property means no initialization.
		if( connectURL == null || connectURL.length()==0 )
		{
			return false;
		}
		return connectURL.startsWith( JDBC_ACTU_PROTOCOL );
	}
	
	private void init( Connection jdbcConn )
	{
		// Create the factory once per initializer and reuse it for later connections.
		if( m_factory == null )
		{
			m_factory = new AcDriverConnectionFactory( );
		}

		try
		{
			// An enable failure is printed and swallowed. The opened connection is still returned
			// by the factory.
			m_factory.enable( jdbcConn );
		} catch ( SQLException ex )
		{
			ex.printStackTrace( );
		}

	}
}

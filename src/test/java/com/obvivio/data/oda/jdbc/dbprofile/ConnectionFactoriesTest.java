package com.obvivio.data.oda.jdbc.dbprofile;

import static com.obvivio.data.oda.jdbc.dbprofile.Host.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Profiles of DTP's five JDBC types connect through this plug-in's connection factories.
 */
class ConnectionFactoriesTest
{
	/**
	 * This stack frame appears in System.err only when a factory has handed the connection to
	 * AcDriverConnectionFactory.enable.
	 */
	private static final String ENABLE = "at com.obvivio.data.oda.jdbc.drivers.AcDriverConnectionFactory.enable(";
	private static Host sm_host;
	private static Object sm_provider;
	private static String sm_errors;

	/**
	 * Starts the host.
	 */
	@BeforeAll
	static void start( ) throws Exception
	{
		sm_host = new Host( );
		sm_provider = call( sm_host.type( "com.obvivio.data.oda.jdbc.dbprofile.impl.DriverLoaderProvider" ), "getInstance" );
	}

	/**
	 * Stops the host.
	 */
	@AfterAll
	static void stop( ) throws Exception
	{
		sm_host.stop( );
	}

	/**
	 * Connects a profile of the type to the URL with H2's driver in the jar; keeps what it printed to System.err.
	 * @return the profile's IConnection
	 */
	private static Object connect( String type, String url, File jar ) throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream( );
		// System.err is swapped for the whole connect, so that enable's refusal trace is captured;
		// autoflush puts each print into errors at once.
		System.setErr( new PrintStream( errors, true ) );
		try
		{
			return sm_host.connect( type, Host.profileProperties( url, "org.h2.Driver", jar.getAbsolutePath( ) ) );
		}
		finally
		{
			// Restoring in finally keeps a failed connect from leaving System.err redirected for
			// later tests.
			System.setErr( err );
			sm_errors = errors.toString( );
		}
	}

	/**
	 * @return the class loader of the connection's JDBC driver
	 */
	private static ClassLoader driverLoader( Object conn ) throws Exception
	{
		return call( conn, "getRawConnection" ).getClass( ).getClassLoader( );
	}

	/**
	 * With the drivers bundle's jar: each factory's connection runs a query with the driver class
	 * of the bundled class loader, and is not handed to AcDriverConnectionFactory.
	 */
	@ParameterizedTest
	@CsvSource( { "generic, JdbcConnectionFactory$GenericJdbcConnection", "oracle, OrclConnectionFactory$OrclConnection",
			"db2luw, Db2LUWConnectionFactory$Db2LUWConnection", "informix, InfxConnectionFactory$InfxConnection",
			"sqlserver, MsftSqlServerConnectionFactory$MsftSqlServerConnection" } )
	void connectsWithBundledDriver( String type, String connectionClass ) throws Exception
	{
		// A database name per type keeps the five cases from sharing one in-memory H2 database.
		Object conn = connect( type, "jdbc:h2:mem:" + type, Host.H2_JAR );
		assertFalse( sm_errors.contains( ENABLE ), sm_errors );
		assertEquals( "com.obvivio.data.oda.jdbc.dbprofile.impl." + connectionClass, conn.getClass( ).getName( ) );
		assertSame( call( sm_provider, "getBundledDriverClassLoader" ), driverLoader( conn ) );
		assertEquals( "1\n", Host.query( (Connection) call( conn, "getRawConnection" ), "select 1" ) );
	}

	/**
	 * With a driver jar outside the drivers bundle: the first connection's driver class loader
	 * is cached and the second connection of the same jar reuses it.
	 */
	@ParameterizedTest
	@ValueSource( strings = { "generic", "sqlserver" } )
	void cachesLoaderOfOtherJars( String type ) throws Exception
	{
		// The copy in a new folder is a jar outside the drivers bundle, at a URL the provider has
		// not cached yet.
		File jar = new File( Host.newFolder( ), "h2.jar" );
		Files.copy( Host.H2_JAR.toPath( ), jar.toPath( ) );
		ClassLoader first = driverLoader( connect( type, "jdbc:h2:mem:first", jar ) );
		assertNotSame( call( sm_provider, "getBundledDriverClassLoader" ), first );
		// The cache is keyed by the jar URLs, so asking for this one URL gives back the loader
		// that the connection used.
		assertSame( first, call( sm_provider, "getDriverClassLoader", (Object) new URL[]{ jar.toURI( ).toURL( ) } ) );
		assertSame( first, driverLoader( connect( type, "jdbc:h2:mem:second", jar ) ) );
	}

	/**
	 * Every factory hands a jdbc:actuate: connection to AcDriverConnectionFactory, whose refusal is
	 * printed while the connection is still returned.
	 */
	@ParameterizedTest
	@ValueSource( strings = { "generic", "oracle", "db2luw", "informix", "sqlserver" } )
	void handsActuateConnectionsToDriverFactory( String type ) throws Exception
	{
		// The connection is returned even though enable refused it; only System.err shows the
		// refusal.
		assertNotNull( connect( type, "jdbc:actuate:" + type, Host.H2_JAR ) );
		assertTrue( sm_errors.contains( "licence" ) && sm_errors.contains( ENABLE ), sm_errors );
	}
}

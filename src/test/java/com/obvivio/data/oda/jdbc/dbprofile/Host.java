package com.obvivio.data.oda.jdbc.dbprofile;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Host starts Equinox with the platform and DTP bundles (target/bundles), the drivers bundle folder and
 * this plug-in (target/classes), all from the build's output, and connects DTP connection profiles in it.
 * Its main( ) is the README's start command.
 */
public class Host
{
	/**
	 * These paths are relative to the working directory, so tests must run from the project folder
	 * whose target holds the build output.
	 */
	static final File DRIVERS = new File( "target/com.obvivio.data.oda.jdbc.drivers" );
	static final File H2_JAR = new File( DRIVERS, "lib/h2.jar" );
	static final String TEMPLATE = "com.obvivio.data.oda.jdbc.dbprofile.bundledDriverTemplate";
	private static final Map<String, String> PROFILE_TYPES = new HashMap<String, String>( );
	static
	{
		PROFILE_TYPES.put( "generic", "org.eclipse.datatools.connectivity.db.generic.connectionProfile" );
		PROFILE_TYPES.put( "oracle", "org.eclipse.datatools.enablement.oracle.connectionProfile" );
		PROFILE_TYPES.put( "db2luw", "org.eclipse.datatools.enablement.ibm.db2.luw.connectionProfile" );
		PROFILE_TYPES.put( "informix", "org.eclipse.datatools.enablement.ibm.informix.connectionProfile" );
		PROFILE_TYPES.put( "sqlserver", "org.eclipse.datatools.enablement.msft.sqlserver.connectionProfile" );
	}
	private static int sm_profiles = 0;

	private BundleContext m_context;

	/**
	 * Starts the host on a fresh instance area, with the built drivers bundle.
	 */
	Host( ) throws Exception
	{
		this( newFolder( ), DRIVERS );
	}

	/**
	 * Starts the host on the given instance area, with the drivers bundle in the given folder.
	 */
	Host( File instanceArea, File drivers ) throws Exception
	{
		StringBuilder bundles = new StringBuilder( );
		// Every jar in target/bundles is installed by reference, in place, without copying.
		for( File jar : new File( "target/bundles" ).listFiles( ) )
		{
			String name = jar.getName( );
			// The framework jar itself runs the host and is not installed as a bundle.
			if( !name.startsWith( "org.eclipse.osgi-" ) )
				bundles.append( "reference:file:" ).append( jar.getAbsolutePath( ) )
						.append( name.matches( "(org.apache.felix.scr|org.eclipse.equinox.common)-.*" ) ? "@2:start," : "," );
		}
		// The drivers bundle and this plug-in are installed as folders, not jars.
		bundles.append( "reference:file:" ).append( drivers.getAbsolutePath( ) )
				.append( ",reference:file:" ).append( new File( "target/classes" ).getAbsolutePath( ) );
		Map<String, String> props = new HashMap<String, String>( );
		props.put( "osgi.bundles", bundles.toString( ) );
		props.put( "osgi.instance.area", instanceArea.getAbsolutePath( ) );
		for( String area : new String[]{ "install", "configuration", "user" } )
			props.put( "osgi." + area + ".area", newFolder( ).getAbsolutePath( ) );
		// The clean flag drops cached framework state, so every host resolves its bundles afresh.
		props.put( "osgi.clean", "true" );
		props.put( "eclipse.ignoreApp", "true" );
		// With ignoreApp no application runs; noShutdown keeps the framework up until stop( ).
		props.put( "osgi.noShutdown", "true" );
		props.put( "osgi.bundles.defaultStartLevel", "4" );
		// These properties stay out of System properties, so hosts started one after another in
		// the same JVM do not see each other's settings.
		props.put( "osgi.framework.useSystemProperties", "false" );
		props.put( "eclipse.consoleLog", "true" );
		EclipseStarter.setInitialProperties( props );
		m_context = EclipseStarter.startup( new String[0], null );
	}

	/**
	 * @return a new folder under target
	 */
	static File newFolder( ) throws Exception
	{
		// These folders are placed under target and are never deleted here.
		return Files.createTempDirectory( new File( "target" ).getAbsoluteFile( ).toPath( ), "host" ).toFile( );
	}

	/**
	 * Stops the host.
	 */
	void stop( ) throws Exception
	{
		EclipseStarter.shutdown( );
	}

	/**
	 * @return the installed bundle of that symbolic name
	 */
	Bundle bundle( String symbolicName )
	{
		for( Bundle bundle : m_context.getBundles( ) )
			if( symbolicName.equals( bundle.getSymbolicName( ) ) )
				return bundle;
		return null;
	}

	/**
	 * @return the class of that name, loaded by DTP's connectivity bundle or this plug-in
	 */
	Class<?> type( String className ) throws Exception
	{
		// Names starting with com. load through this plug-in; all others load through DTP's
		// connectivity bundle, so they must be visible to that bundle.
		return bundle( className.startsWith( "com." ) ? "com.obvivio.data.oda.jdbc.dbprofile"
				: "org.eclipse.datatools.connectivity" ).loadClass( className );
	}

	/**
	 * Calls a method by reflection: a static one when target is a class.
	 * @return the method's result
	 */
	static Object call( Object target, String name, Object... args ) throws Exception
	{
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass( );
		// The search walks up the superclasses, so inherited and private methods are found; the
		// first method that fits wins, so it picks arbitrarily among overloads that both fit.
		for( Class<?> c = type; c != null; c = c.getSuperclass( ) )
			for( Method m : c.getDeclaredMethods( ) )
				if( m.getName( ).equals( name ) && fits( m.getParameterTypes( ), args ) )
				{
					// This is needed for private methods and for methods of non-public classes
					// such as the connection classes.
					m.setAccessible( true );
					// A Class target always means a static call, so methods of the Class object
					// itself cannot be called this way.
					return m.invoke( target instanceof Class ? null : target, args );
				}
		throw new NoSuchMethodException( name );
	}

	/**
	 * @return whether the arguments fit the parameter types
	 */
	private static boolean fits( Class<?>[] types, Object[] args )
	{
		if( types.length != args.length )
			return false;
		for( int i = 0; i < args.length; i++ )
			if( args[i] != null && !types[i].isPrimitive( ) && !types[i].isInstance( args[i] ) )
				return false;
		return true;
	}

	/**
	 * @return DTP's ProfileManager, once it has loaded its profiles (which runs this plug-in's initializer)
	 */
	Object profileManager( ) throws Exception
	{
		Object manager = call( type( "org.eclipse.datatools.connectivity.ProfileManager" ), "getInstance" );
		// This call is made for its side effect: loading the profiles runs this plug-in's
		// initializer, which creates the default definition.
		call( manager, "getProfiles" );
		return manager;
	}

	/**
	 * @return DTP's driver definitions of this plug-in's driver template, once the profile manager has loaded
	 */
	Object[] definitions( ) throws Exception
	{
		profileManager( );
		Object drivers = call( type( "org.eclipse.datatools.connectivity.drivers.DriverManager" ), "getInstance" );
		return (Object[]) call( drivers, "getDriverInstancesByTemplate", TEMPLATE );
	}

	/**
	 * Creates a connection profile of the given type through DTP's ProfileManager and connects it.
	 * @param type generic, oracle, db2luw, informix or sqlserver
	 * @param props the profile's properties
	 * @return the profile's IConnection of factory java.sql.Connection
	 */
	Object connect( String type, Properties props ) throws Exception
	{
		// The static counter keeps profile names unique across hosts in one JVM, as profile1,
		// profile2 and so on; an unknown type passes a null profile type.
		Object profile = call( profileManager( ), "createProfile", "profile" + ( ++sm_profiles ), "", PROFILE_TYPES.get( type ), props );
		return call( profile, "createConnection", "java.sql.Connection" );
	}

	/**
	 * @return the profile properties for a JDBC URL and a driver class in the given jars
	 */
	static Properties profileProperties( String url, String driverClass, String jarList )
	{
		Properties props = new Properties( );
		props.setProperty( "org.eclipse.datatools.connectivity.db.URL", url );
		props.setProperty( "org.eclipse.datatools.connectivity.db.driverClass", driverClass );
		props.setProperty( "jarList", jarList );
		return props;
	}

	/**
	 * @return the rows of the query, one line each, columns separated by tabs
	 */
	static String query( Connection conn, String sql ) throws Exception
	{
		StringBuilder rows = new StringBuilder( );
		ResultSet rs = conn.createStatement( ).executeQuery( sql );
		while( rs.next( ) )
		{
			for( int i = 1; i <= rs.getMetaData( ).getColumnCount( ); i++ )
				rows.append( i > 1 ? "\t" : "" ).append( rs.getString( i ) );
			rows.append( "\n" );
		}
		return rows.toString( );
	}

	/**
	 * Starts the host, connects one profile and prints the rows of one statement, or DTP's connect exception.
	 * Without a driver jar, the profile uses the default driver definition of this plug-in's template.
	 * Arguments: type url sql [user password [driverClass jar]].
	 */
	public static void main( String[] args ) throws Exception
	{
		Host host = new Host( );
		try
		{
			Properties props;
			// Arguments are 0 type, 1 url, 2 sql, 3 user, 4 password, 5 driverClass, 6 jar. A
			// driver jar needs all seven, and user and password need at least five.
			if( args.length > 6 )
				props = profileProperties( args[1], args[5], args[6] );
			else
			{
				props = new Properties( );
				Object definition = host.definitions( )[0];
				System.out.println( "Driver definition: " + call( definition, "getName" ) + ", jars: " + call( definition, "getJarList" ) );
				props.setProperty( "org.eclipse.datatools.connectivity.driverDefinitionID", (String) call( definition, "getId" ) );
				props.setProperty( "org.eclipse.datatools.connectivity.db.URL", args[1] );
			}
			if( args.length > 4 )
			{
				props.setProperty( "org.eclipse.datatools.connectivity.db.username", args[3] );
				props.setProperty( "org.eclipse.datatools.connectivity.db.password", args[4] );
			}
			Object conn = host.connect( args[0], props );
			Connection jdbc = (Connection) call( conn, "getRawConnection" );
			// A failed connect does not throw; it returns a connection without a raw connection.
			if( jdbc == null )
				System.out.println( "Connect failed: " + call( conn, "getConnectException" ) );
			else
				System.out.print( query( jdbc, args[2] ) );
		}
		finally
		{
			host.stop( );
		}
	}
}

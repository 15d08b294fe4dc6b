package com.obvivio.data.oda.jdbc.dbprofile;

import static com.obvivio.data.oda.jdbc.dbprofile.Host.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/**
 * The default driver definition of this plug-in's driver template, and its replacement when invalid.
 */
class DriverDefinitionTest
{
	/**
	 * Copies the built drivers bundle into a new folder, with or without its jar.
	 * @return the copy
	 */
	private static File copyDrivers( boolean withJar ) throws Exception
	{
		File copy = new File( Host.newFolder( ), "drivers" );
		// Files.walk visits each folder before its entries, so every parent folder is copied, and
		// so created, before its files.
		for( Path from : (Iterable<Path>) Files.walk( Host.DRIVERS.toPath( ) )::iterator )
			if( withJar || !from.toFile( ).equals( Host.H2_JAR ) )
				Files.copy( from, copy.toPath( ).resolve( Host.DRIVERS.toPath( ).relativize( from ) ) );
		return copy;
	}

	/**
	 * Launches the host on the instance area with the drivers bundle folder, then marks the default definition.
	 * @return the properties of the template's one default definition, as they were found
	 */
	private static Properties launch( File instance, File drivers ) throws Exception
	{
		Host host = new Host( instance, drivers );
		try
		{
			Object[] definitions = host.definitions( );
			assertEquals( 1, definitions.length );
			// The base properties are changed in place; the clone keeps what DTP found before the
			// mark.
			Properties props = (Properties) call( call( definitions[0], "getPropertySet" ), "getBaseProperties" );
			Properties found = (Properties) props.clone( );
			// addDriverInstance saves the mark. It is still there at the next launch only if the
			// stored definition was kept rather than replaced.
			props.setProperty( "marked", "true" );
			call( call( host.type( "org.eclipse.datatools.connectivity.drivers.DriverManager" ), "getInstance" ),
					"addDriverInstance", definitions[0] );
			return found;
		}
		finally
		{
			host.stop( );
		}
	}

	/**
	 * DTP holds the template's default definition, named as the template says, with the absolute path of
	 * the drivers bundle's jar and the template's driver class.
	 */
	@Test
	void createsDefaultDefinition( ) throws Exception
	{
		Host host = new Host( );
		try
		{
			Object definition = host.definitions( )[0];
			assertEquals( "Bundled JDBC Driver", call( definition, "getName" ) );
			assertEquals( Host.H2_JAR.getAbsolutePath( ), call( definition, "getJarList" ) );
			assertEquals( "org.h2.Driver", call( definition, "getProperty", "org.eclipse.datatools.connectivity.db.driverClass" ) );
		}
		finally
		{
			host.stop( );
		}
	}

	/**
	 * A jar that the drivers bundle lacks is logged as missing and kept as the template gives it.
	 */
	@Test
	void keepsMissingJarAsGiven( ) throws Exception
	{
		final List<String> warnings = new ArrayList<String>( );
		Handler handler = new Handler( ) {
			public void publish( LogRecord record ) { warnings.add( record.getMessage( ) ); }
			public void flush( ) { }
			public void close( ) { }
		};
		// The handler goes on the plug-in's package logger, which receives the missing-jar
		// warning.
		Logger logger = Logger.getLogger( "com.obvivio.data.oda.jdbc.dbprofile" );
		logger.addHandler( handler );
		try
		{
			// When the file is absent, the jar path stays relative, exactly as the template writes
			// it.
			assertEquals( "lib/h2.jar", launch( Host.newFolder( ), copyDrivers( false ) ).getProperty( "jarList" ) );
			assertTrue( warnings.toString( ).contains( "Unable to locate the JDBC driver jar (lib/h2.jar)" ), warnings.toString( ) );
		}
		finally
		{
			logger.removeHandler( handler );
		}
	}

	/**
	 * Once the drivers bundle moved, the stored default definition is replaced at start-up with the
	 * current jar path; at a start where nothing moved, it is left as it was.
	 */
	@Test
	void replacesInvalidDefaultDefinition( ) throws Exception
	{
		File instance = Host.newFolder( );
		File drivers = copyDrivers( true );
		File moved = new File( Host.newFolder( ), "moved" );
		// The first launch stores the default definition with the jar path under drivers, on this
		// instance area.
		launch( instance, drivers );
		Files.move( drivers.toPath( ), moved.toPath( ) );

		// On the same instance area, the stored path no longer exists, so the definition is
		// replaced and loses the mark.
		Properties replaced = launch( instance, moved );
		assertEquals( new File( moved, "lib/h2.jar" ).getAbsolutePath( ), replaced.getProperty( "jarList" ) );
		assertNull( replaced.getProperty( "marked" ) );
		// On a third launch with nothing moved, the marked definition is kept.
		assertEquals( "true", launch( instance, moved ).getProperty( "marked" ) );
	}
}

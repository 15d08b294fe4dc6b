/*
 * Checks that the host starts the dbprofile bundle as ACTIVE with an Activator default tied to
 * that bundle, and that stopping the bundle clears the default and makes DriverLoaderProvider hand
 * out a new instance.
 */
package com.obvivio.data.oda.jdbc.dbprofile;

import static com.obvivio.data.oda.jdbc.dbprofile.Host.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

/**
 * The bundle starts in the host and stops cleanly.
 */
class ActivatorTest
{
	/**
	 * The Activator is the started plug-in; stopping the bundle releases the DriverLoaderProvider.
	 */
	@Test
	void startsAndStopsCleanly( ) throws Exception
	{
		Host host = new Host( );
		try
		{
			Bundle plugin = host.bundle( "com.obvivio.data.oda.jdbc.dbprofile" );
			// Both names start with "com.", so Host.type loads them through the plug-in's own
			// bundle, reaching the instances the framework started.
			Class<?> activator = host.type( "com.obvivio.data.oda.jdbc.dbprofile.Activator" );
			Class<?> provider = host.type( "com.obvivio.data.oda.jdbc.dbprofile.impl.DriverLoaderProvider" );
			assertEquals( Bundle.ACTIVE, plugin.getState( ) );
			assertSame( plugin, call( call( activator, "getDefault" ), "getBundle" ) );
			// Kept only to compare identity after the stop.
			Object before = call( provider, "getInstance" );

			plugin.stop( );
			assertNull( call( activator, "getDefault" ) );
			assertNotSame( before, call( provider, "getInstance" ) );
		}
		finally
		{
			// Shuts the framework down even when an assertion fails.
			host.stop( );
		}
	}
}

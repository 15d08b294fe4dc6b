/*
 * STAND-IN for the drivers bundle's AcDriverConnectionFactory. The real bundle packs a vendor's
 * OEM-branded JDBC drivers (the jdbc:actuate: protocol), whose enabling is the vendor's licence
 * step; neither can be had here, so this stand-in always refuses.
 */
package com.obvivio.data.oda.jdbc.drivers;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Enables connections of the branded JDBC drivers; this stand-in refuses every one.
 */
public class AcDriverConnectionFactory
{
	/**
	 * Enables the given connection for use.
	 * @param jdbcConn connection opened by a branded driver
	 * @throws SQLException always: the branded drivers' licence step is not available
	 */
	public void enable( Connection jdbcConn ) throws SQLException
	{
		throw new SQLException( "The branded JDBC drivers are not licensed here: their licence step is not available." ); //$NON-NLS-1$
	}
}

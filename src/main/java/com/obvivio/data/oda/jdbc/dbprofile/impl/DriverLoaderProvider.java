package com.obvivio.data.oda.jdbc.dbprofile.impl;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.datatools.connectivity.services.PluginResourceLocator;
import org.osgi.framework.Bundle;

/**
 * A singleton class to provide access to the JDBC driver jars 
 * bundled in the com.obvivio.data.oda.jdbc.drivers bundle.
 * 
 * The DriverLoaderProvider builds and saves a classloader based on the driver jars
 * in the com.obvivio.data.oda.jdbc.drivers bundle. The same classloader is used for 
 * all connections that use the bundled driver jars.
 * 
 * It also saves the classloaders that are built for the third party driver jars.
 * If the libraries for the third party driver remain unchanged, the previously
 * cached jdbc classloader is reused.
 */
public class DriverLoaderProvider
{
	/**
	 * Symbolic name of the bundle whose lib folder holds the bundled driver jars.
	 */
	final static String COM_JDBC_BUNDLE_NAME = "com.obvivio.data.oda.jdbc.drivers";
	private final static String BUNDLE_LIB_SUB_FOLDER = "lib";
	private static final String JAR_FILE_PATTERN = "*.jar";
	/**
	 * Created lazily and cleared by releaseInstance when the plug-in stops.
	 */
	private static DriverLoaderProvider sm_instance = null;

	private URL[] m_bundledJarEntries = null;
	private ClassLoader m_bundledDriverClassLoader = null;
	/**
	 * Keyed by the set of jar URLs. Values are soft references, so a cached third-party loader may
	 * be reclaimed under memory pressure. After that, a lookup returns null and the next
	 * connection caches a new loader.
	 */
	private Map< ClassPathKey, SoftReference< ClassLoader >> m_thirdPartyClassLoaders = null;   

	/**
	 * Returns the singleton instance for this class.
	 * @return driver loader provider
	 */
	public static DriverLoaderProvider getInstance( )
	{
		// The unsynchronized test avoids locking once the instance exists. The second test inside
		// the lock stops two threads from both creating one.
		if( sm_instance == null )
		{
			synchronized( DriverLoaderProvider.class )
			{
				if( sm_instance == null )
					sm_instance = new DriverLoaderProvider( );
			}
		}
		return sm_instance;
	}

	/**
	 * Releases the resources for this driver loader provider.
	 */
	public static void releaseInstance( )
	{
		if( sm_instance == null )
			return;
		synchronized( DriverLoaderProvider.class )
		{
			if( sm_instance != null )
			{
				// Only references are dropped. Loaders already handed to connections stay usable
				// by them.
				sm_instance.reset( );
				sm_instance = null;
			}
		}
	}
	
	/**
	 * Constructor
	 */
	private DriverLoaderProvider( )
	{
	}
	
	/**
	 * Dereferences and resets resources used by this driver loader provider.
	 */
	private void reset( )
	{   	
    	m_bundledJarEntries = null;
    	m_bundledDriverClassLoader = null;
    	m_thirdPartyClassLoaders = null;
	}
   
	/**
	 * @return URL to com.obvivio.data.oda.jdbc.drivers/lib folder
	 */
	static URL getBundledLibEntry( )
	{
		return PluginResourceLocator.getPluginEntry( 
				COM_JDBC_BUNDLE_NAME, BUNDLE_LIB_SUB_FOLDER );
	}

	/**
	 * Loads bundled drivers in <code>com.obvivio.data.oda.jdbc.drivers</code> plug-in.
	 * @return class loader to load the bundled driver class
	 */
	ClassLoader getBundledDriverClassLoader( )
	{
		 if( m_bundledDriverClassLoader != null )
			 return m_bundledDriverClassLoader;
		 
		 // Jars are gathered outside the lock. If two threads race, both may scan, but only the
		 // first loader stored is kept and returned.
		 URL[] jars = getBundledJarEntries( );

		 synchronized( this )
		 {
			 if( m_bundledDriverClassLoader == null )
				 m_bundledDriverClassLoader = URLClassLoader.newInstance( jars );
		 }

		return m_bundledDriverClassLoader;
	}

	/**
	 * Retrieves the bundled jar files in <code>com.obvivio.data.oda.jdbc.drivers</code>. 
	 * @return array of URL pointing to the resource jar files required
	 */
	private URL[] getBundledJarEntries( )
	{
		// Only a non-null result is cached. A null return (no lib folder or no jar entries) is not
		// cached, so the next call scans again.
		if( m_bundledJarEntries != null )
			return m_bundledJarEntries;

		ArrayList<URL> jarEntries = new ArrayList<URL>( );   
		
    	Bundle comJdbcBundle = Platform.getBundle( COM_JDBC_BUNDLE_NAME );
		// Without the bundle, the lib folder URL itself becomes the single class path entry.
		if( comJdbcBundle == null)
		{
			// Bundle not available, return lib folder as URL
			URL libEntry = getBundledLibEntry( );
			if( libEntry == null )
				return null;
			jarEntries.add( libEntry );
		}
	    else
	    {
			// Searches lib and its subfolders for *.jar. No match gives null, and the method
			// returns null.
			Enumeration<URL> bundledLibFiles = comJdbcBundle.findEntries( BUNDLE_LIB_SUB_FOLDER, JAR_FILE_PATTERN, true );
			if( bundledLibFiles == null )
				return null;
			
			// Add each jar to a URL array.
			while( bundledLibFiles.hasMoreElements( ) )
			{
				URL bundledEntry = bundledLibFiles.nextElement( );
		        try 
		        {
		            // Entries are stored as file URLs, and isBundledJars compares URLs with
		            // equals, so callers must pass jars in the same form. An entry that cannot be
		            // converted is printed and skipped.
		            URL bundledFile = FileLocator.toFileURL(bundledEntry);
					jarEntries.add( bundledFile );
		        }
		        catch (IOException ex) 
		        {
		            ex.printStackTrace();
		        }
			}
	    }

		// If another thread stored entries first, its array is kept and this scan is discarded.
		synchronized( this )
		{
			// Check for concurrent save,
			if( m_bundledJarEntries == null )
				m_bundledJarEntries = jarEntries.toArray( new URL[jarEntries.size( )] );
		}
	    
	    return m_bundledJarEntries;
	}

	/**
	 * Checks whether the given jar files comprise one of the com.obvivio.data.oda.jdbc.drivers driver jars.
	 * @param jdbcJars the URLs of the jars required for the JDBC driver
	 * @return true if the given set of jars comprises at least one of the jars 
	 * in the com.obvivio.data.oda.jdbc.drivers bundle.
	 */
	boolean isBundledJars( URL[] jdbcJars )
	{
		// True as soon as any given jar equals any bundled jar. For example, [a.jar, mine.jar]
		// against bundled [a.jar, b.jar] gives true.
		if( jdbcJars == null || jdbcJars.length == 0 )
			return false;
		
		URL[] bundledJars = getBundledJarEntries( );
		if( bundledJars == null )
			return false;
		for( int i=0; i<jdbcJars.length; i++ )
		{
			URL jarPathURL = jdbcJars[i];
			for( int j=0; j<bundledJars.length; j++ )
			{
				URL bundledJar = bundledJars[j];
				if( bundledJar.equals( jarPathURL ) )
					return true;
			}
		}
		return false;
	}
	
    /**
     * Gets the previously loaded class loaders for the non-bundled driver jars. 
     * Initializes map when first called.
     * @return map of previously cached class loaders.
     */
    private Map< ClassPathKey, SoftReference<ClassLoader> > getNonBundledDriverClassLoaders( )
    {
		// Created on first use and wrapped as a synchronized map, so concurrent gets and puts are
		// serialized.
		if( m_thirdPartyClassLoaders == null )
		{
			synchronized( this )
			{
				if( m_thirdPartyClassLoaders == null )
				{
					// sorted map keyed by the driver class path
					m_thirdPartyClassLoaders = Collections.synchronizedMap( new TreeMap< ClassPathKey, SoftReference< ClassLoader > >( ) );
				}
			}	
		}
    	return m_thirdPartyClassLoaders;
    }
       
    /**
	 * Looks up a previously loaded class loader for the given jar files.
	 * @param classLoaderURLs the file URLs for the jar files
	 * @return a previously cached class loader for the given jar files
	 */
	ClassLoader getDriverClassLoader( URL[] classLoaderURLs )
	{
		if( classLoaderURLs == null || classLoaderURLs.length == 0 )
			return null;
		
		return getDriverClassLoader( new ClassPathKey( classLoaderURLs ) );
	}
	
	/**
	 * Looks up a previously loaded class loader for the given jar files.
	 * @param classPaths the key to use for looking up the previously cached class loader.
	 * @return a previously cached class loader for the given jar files
	 */
	private ClassLoader getDriverClassLoader( ClassPathKey classPaths )
	{
		if( classPaths == null || classPaths.getURLCount( ) == 0 )
			return null;

		SoftReference<ClassLoader> classLdrRef = getNonBundledDriverClassLoaders( ).get( classPaths );
		// A cleared soft reference yields null, the same as no entry.
		return ( classLdrRef != null ) ? classLdrRef.get( ) : null;		
	}

    /**
     * Caches a URLClassLoader for a driver jars. If the libraries for a driver
     * remain unchanged, the cached class loader is reused for the next
     * connection requests (rather than creating a new classloader for each
     * driver instance).
     * 
     * @param driverClassLoader
     *            the driver class loader to be cached
     */
    void addDriverClassLoader( URLClassLoader driverClassLoader )
    {
    	if( driverClassLoader == null )
    		return;
     	
     	URL[] classLoaderURLs = driverClassLoader.getURLs( );
    	if( classLoaderURLs == null || classLoaderURLs.length == 0 )
    		return;
    	
    	ClassPathKey driverClassPaths = new ClassPathKey( classLoaderURLs );
    	ClassLoader cachedClassLoader = getDriverClassLoader( driverClassPaths ); 	
     	// Put only when nothing is cached for these URLs or a different loader is. The new loader
     	// replaces the old entry.
     	if( cachedClassLoader != null && driverClassLoader.equals( cachedClassLoader ) )
     	{
     		return; // previously cached, nothing to do
     	}

 		getNonBundledDriverClassLoaders( ).put( driverClassPaths, 
 						new SoftReference< ClassLoader >( driverClassLoader ) );
    }
    
    /**
     * Helper class used as map's key for saving classloaders associated with each set of drivers.
     */
	private class ClassPathKey implements Comparable< ClassPathKey >
	{
		/**
		 * Holds the caller's array as given. Equality ignores URL order.
		 */
		private URL[] m_classPathURLs;
		
		ClassPathKey( URL[] classPathURLs )
		{
			// A null array becomes empty, so getURLCount and hashCode never see null.
			m_classPathURLs = ( classPathURLs == null ) ? new URL[0] : classPathURLs;
		}

		private URL[] getClassPathURLs( )
		{
			return m_classPathURLs;
		}
		
		private int getURLCount( )
		{
			return m_classPathURLs.length;
		}
		
		public int compareTo( ClassPathKey obj )
		{
	        // Keys are ordered first by URL count. Same-count keys whose URLs all appear in the
	        // other compare equal; for example, {a,b} and {b,a} give 0.
	        if( this == obj )
	        	return 0;
	        
	        // first compare the number of URLs
	        if( getURLCount( ) < obj.getURLCount( ) )
	        	return -1;
	        if( getURLCount( ) > obj.getURLCount( ) )
	        	return 1;
	        
	        // same number of URLs, now compare the URLs to get a match
	    	if( hasMatchingURLs( obj ) )
	        	return 0;

	        // keys with the same number of URLs but different contents
	        // are ordered by their hashcode.
	    	int thisHashCode = hashCode( );
	    	// Same-count keys with different URLs are placed by their hash codes.
	    	int objHashCode = obj.hashCode( );
	    	if( thisHashCode < objHashCode )
	    		return -1;
	    	return 1;
		}
	
		/**
		 * Order-insensitive match: each URL of this key must equal some URL of the other key.
		 */
		private boolean hasMatchingURLs( ClassPathKey obj )
		{
			if( getURLCount( ) != obj.getURLCount( ) )
	        	return false;	// cannot match
	        
	        URL[] thisURLs = getClassPathURLs(  );
	        URL[] objURLs = obj.getClassPathURLs(  );
	        for( int i=0; i<thisURLs.length; i++ )
	        {
		        URL thisURL = thisURLs[i];
		        boolean hasMatchingURL = false;
		        for( int j=0; j<objURLs.length; j++ )
		        {
		        	URL objURL = objURLs[j];
			        if( thisURL.equals( objURL ) )
			        {
			        	hasMatchingURL = true;
			        	break;
			        }
		        }
		        
		        if( ! hasMatchingURL )
		        	return false;
	        }
	        return true;
		}
		
		public boolean equals( Object obj )
		{
	    	// compare based on the class path URLs
			if( !( obj instanceof ClassPathKey ) )
				return false;
			
	        // Defers to compareTo so equals agrees with the TreeMap lookup.
	        return ( compareTo( (ClassPathKey)obj ) == 0 ) ? true : false;
		}

		public int hashCode( )
		{
			// Sum of the URL hash codes, so it is order-independent. {a,b} and {b,a} hash alike,
			// consistent with hasMatchingURLs.
			int hash = 0;
	        URL[] thisURLs = getClassPathURLs(  );
	        for( int i=0; i<thisURLs.length; i++ )
	        {
	        	hash += thisURLs[i].hashCode( );
	        }
	        return hash;
		}
	}
}

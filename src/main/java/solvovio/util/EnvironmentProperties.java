/*
 * Reads a fixed set of system properties once, when the class loads, and caches them in static
 * fields. The public predicates then test those cached strings to tell operating system, VM
 * vendor, VM version and browser apart, and details joins them into one description. Every read
 * goes through getSystemProperty, so a property denied by a security manager becomes null and each
 * predicate that depends on it returns false. The browser version and the VM build are read only
 * when the matching vendor test passes.
 */
package solvovio.util;

import com.ms.util.SystemVersionManager;

/**
 * Gives the runtime environment for our app, so we can make platform, vm, and browser
 * specific optimizations.
 */
public class EnvironmentProperties
{
  protected static String osName;
  protected static String browser;
  protected static String javaVendor;
  protected static String javaVersion;
  protected static String browserVersion;
  protected static String javaVMBuild;

  static
  {
    osName = getSystemProperty("os.name");
    browser = getSystemProperty("browser");
    javaVendor = getSystemProperty("java.vendor");
    javaVersion = getSystemProperty("java.version");

    // The vendor tests read javaVendor, so they must run after it is assigned above; run any
    // earlier, they would see null and skip both optional reads.
    if (EnvironmentProperties.javaVendorNS())
    {
      browserVersion = getSystemProperty("browser.version");
    }

    if (EnvironmentProperties.javaVendorMS())
    {
      // Reached only when javaVendorMS passes; on every other VM javaVMBuild stays null and
      // jvmMSBuild returns null.
      javaVMBuild = SystemVersionManager.getVMVersion().getProperty( "BuildIncrement" );
    }
  }

  public static final String jvmIE401  = "2339";

  /**
   * Gets the value of one system property, or null if it is not available or the
   * caller does not have sufficient security privileges.
   */
  public static String getSystemProperty( String propName )
  {
    try
    {
      // A restricted caller gets a SecurityException here instead of a value, and it is turned
      // into null, the same result as an unset property.
      return System.getProperty( propName );
    }
    catch( SecurityException e )
    {
      return null;
    }
  }

  /**
   * Gets the value of one system property, or the specified default value if it is
   * not available or the caller does not have sufficient security privileges.
   */
  public static String getSystemProperty( String propName, String defaultValue )
  {
    String value = EnvironmentProperties.getSystemProperty( propName );
    // A zero-length value counts as missing too, so the default is returned both when the property
    // is unset and when it is set but empty.
    return (( value == null ) || ( value.length() == 0 )) ? defaultValue : value;
  }

  public static boolean osIsWindows()
  {
    return (osName != null && osName.toLowerCase().startsWith( "windows" ));
  }

  public static boolean osIsSunOS()
  {
    return (osName != null && osName.startsWith( "SunOS" ));
  }

  public static boolean javaVendorMS()
  {
    return (javaVendor != null && javaVendor.indexOf("Microsoft") >= 0);
  }

  public static boolean javaVendorNS()
  {
    return (javaVendor != null && javaVendor.indexOf("Netscape") >= 0);
  }

  public static String jvmMSBuild()
  {
    return javaVMBuild;
  }

  public static boolean browserIE3()
  {
    return ( javaVendorMS() &&
             javaVersion != null &&
             "1.0.2".equals( javaVersion ) );
  }

  public static boolean browserIE4()
  {
    return ( javaVendorMS() &&
               javaVersion != null &&
               ( ! ("1.0.2".equals( javaVersion )) ) );
  }

  public static boolean browserNS4orGreater()
  {
    return ( javaVendorNS() &&
             browserVersion != null &&
             ( browserVersion.compareTo("4") >= 0 )  );
  }

  public static boolean browserNSlessThan4()
  {
    return ( javaVendorNS() &&
             browserVersion != null &&
             ( browserVersion.compareTo("4") < 0 )  );
  }

  public static boolean browserNS()
  {
    return ( browser != null && browser.startsWith( "Netscape" ) );
  }

  public static boolean browserBrowserNSlessThan4()
  {
    return ( browserNS() &&
             browserVersion != null &&
             ( browserVersion.compareTo("4") < 0 )  );
  }

  public static boolean javaVersionNS115()
  {
    return ( javaVendorNS() &&
             javaVersion != null &&
             "1.1.5".equals( javaVersion ) );
  }

  public static String shortDetails()
  {
    if( javaVendorMS() )
    {
      // The parts are joined without a separator, and any piece that is still null is written as
      // "null" by string concatenation.
      return (javaVendor + "/" + javaVersion + javaVMBuild);
    }
    else
    {
      if( javaVendorNS() )
      {
        return (javaVendor + "/" + javaVersion + browserVersion );
      }
      else
      {
        return( "unknown vendor" );
      }
    }
  }

  public static String details()
  {
    return browser + " " + shortDetails() + " from " + javaVendor + " on " + osName;
  }
}

/*
 * Loads images by name and caches each result, so repeated lookups of a name return the same
 * PWImage or the same failure. Without a spec table, a name maps to name + ".gif" under the base
 * URL. With a table, a spec is either a relative URL, or a base image name followed by four
 * comma-separated integers that build a PWImage from the base image. Derived specs resolve their
 * base through get again, so they share the cache.
 */
package solvovio.util;

import java.applet.Applet;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import solvovio.awt.PWImage;

public final class ImageDict
{
  public boolean debug = false;

  private Hashtable cache = new Hashtable();

  private URL baseUrl;
  private Hashtable specs;
  private int[] dimensions;

  // Note that if specs is null, then the URL is the name + .gif.

  public ImageDict(Hashtable specs, URL baseUrl)
  {
    this.specs = specs;
    this.baseUrl = baseUrl;
  }

  public ImageDict(URL baseUrl)
  {
    this.baseUrl = baseUrl;
  }

  public PWImage get(String name)
  {
    return get(name, null);
  }

  public PWImage get(String name, Applet app)
  {
    PWImage image;

    if(name == null)
      return null;

    // Lock the cache so that each image is looked up and loaded only once.

    synchronized(cache)
    {
      Object o = cache.get(name);

      if(o != null)
	return o instanceof PWImage ? (PWImage) o : null;

      image = null;

      if(specs == null)
        image = loadUrlImage(name, name + ".gif", app);
      else
      {
	// The spec is removed, not just read, so it is used once; after that the cache entry alone
	// answers for the name.
	String spec = (String) specs.remove(name);

	if(spec != null)
	  image = loadSpec(name, spec, app);
	else if(debug)
	  System.err.println("** image " + name + " undefined");
      }

      // Hashtable rejects null values, so a failed load is cached as a string marker, and the
      // instanceof test above turns it back into null without retrying.
      cache.put(name, (image == null ? (Object) "" : (Object) image));

      return image;
    }
  }

  private PWImage loadSpec(String name, String spec, Applet app)
  {
    int start;

    if(dimensions == null)
      dimensions = new int[4];

    start = spec.length();
    boolean dims = false;

    try
    {
      // Walks back from the end, filling dimensions[3] down to [0]. For "base,1,2,30,40" the
      // passes parse 40, 30, 2 and 1, and leave start at the comma after "base". A spec with no
      // comma leaves dims false and start at -1, so it is loaded as a URL. Fewer than four
      // numbers, or a non-number, ends with start at -1 and dims true, and the spec is reported
      // bad.
      for(int i = 4; --i >= 0; )
      {
	int end = start;

	start = spec.lastIndexOf(',', start - 1);

	if(start < 0)
	  break;

	dims = true;

	dimensions[i] =
	  Integer.parseInt(spec.substring(start + 1, end));
      }
    }
    catch(NumberFormatException e)
    {
      start = -1;
    }

    return ((start > 0) ? loadDerivedImage(name, spec, start, app) :
	    (!dims) ? loadUrlImage(name, spec, app) :
	      bad(name, " spec", spec));
  }

  private PWImage bad(String name, String what, String spec)
  {
    System.err.println("** image " + name + " bad" + what + ": " + spec);
    return null;
  }

  private PWImage loadDerivedImage(String name, String spec, int start,
      Applet app)
  {
    if(debug)
    {
      System.err.println("** image " + name +
	" = " + spec.substring(0, start) + " (" +
	spec.substring(start + 1) + ")");
    }

    // The base image may be a derived image too, which reuses dimensions.
    int[] rect = (int[]) dimensions.clone();
    // The cache lock is still held here; Java monitors are reentrant, so this nested get does not
    // block.
    PWImage image = get(spec.substring(0, start), app);

    if(image != null)
    {
      image = new PWImage(image, rect[0], rect[1], rect[2], rect[3]);
    }

    return image;
  }

  private PWImage loadUrlImage(String name, String spec, Applet app)
  {
    try {
        URL url = new URL(baseUrl, spec);
        Image picture;
        PWImage pwImage;
        
        if(debug)
        {
          System.err.println("** image " + name + " = " + url);
        }

        if ( app != null )
        {
          picture = app.getImage( url );
          pwImage = new PWImage( picture );
        }
        else
        {
          // No applet to load through: let PWImage load the URL itself.
          pwImage = new PWImage(url);
        }

	return pwImage;
    }
    catch(MalformedURLException e)
    {
      System.err.println(
        "*** image " + name + " bad url " + spec + " (" + e + ")");

      return null;
    }
  }
}

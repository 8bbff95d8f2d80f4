package solvovio.awt;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;

import solvovio.util.EnvironmentProperties;

public class AWT {

	private static AWT instance = null;

	/**
	 * Return the shared AWT helper: the AWT11 implementation if it can be
	 * loaded and used, else this base class.
	 */
	public static AWT getAWT(){
		if ( instance == null ) {
			try {
				Canvas c = new Canvas();
				instance = (AWT)Class.forName("solvovio.awt.AWT11").newInstance();
				// Calling getTreeLock on a throwaway Canvas checks that Component.getTreeLock
				// exists at runtime. A linkage error is not an Exception, so catching Throwable is
				// what lets the base class take over.
				instance.getTreeLock(c);
			} catch ( Throwable t ) {
				instance = new AWT();
			}
		}
		return instance;
	}

	protected AWT() {}

	/** True for the AWT11 implementation, else false */
	public boolean isAWT11(){
		return false;
	}

	/** Scale image to given size, null on failure (NYI) */
	public Image getScaledImage( Image src, int w, int h ){
		return null;
	}

// Methods also in java.awt.Component after 1.2:

	private static Object treeLockMonitor = new Object();

	/** Return a single global lock, used when the component's own tree lock isn't available */
	public Object getTreeLock( Component c ){
		return treeLockMonitor;
	}

// Image utilities

	private static Hashtable imageProperties;
	private static Hashtable imageCache = new Hashtable();

	// Use tall 1x40 tiles under IE4 on displays of 24 bits or more
	private static final boolean useLargeTiles =
		EnvironmentProperties.browserIE4() &&
		(Toolkit.getDefaultToolkit().getColorModel().getPixelSize() >= 24);

	/**
	 * Create a tile image of the given color, sized by getTileWidth and
	 * getTileHeight (or 1x40 with large tiles), cached by color
	 */
	public Image imageFromColor(Color color){
		// Lookups and inserts share one lock, so each color gets exactly one cached image, even
		// when called from several threads.
		synchronized(imageCache){
		Image image = (Image)imageCache.get(color);
		if ( image == null ) {
			// With the AWT11 tile sizes the pixel array holds 32*32 = 1024 entries. The base class
			// uses a single 1x1 pixel, and large tiles use 1*40 = 40.
			int h = useLargeTiles? 40 : getTileHeight();
			int w = useLargeTiles? 1 : getTileWidth();
			int rgb = color.getRGB();
			int[] pixels = new int[w*h];
			for( int i=0; i<pixels.length; i++ ) pixels[i] = rgb;
			// One empty properties table is created once and passed to every MemoryImageSource.
			if (imageProperties == null) {
				imageProperties = new Hashtable(1);
			}
			image = Toolkit.getDefaultToolkit().createImage(
				new MemoryImageSource(w, h, pixels, 0, w, imageProperties));
			imageCache.put(color, image);
		}
		return image;
	}}

	/** Optimal tile width for filling, 32 in AWT11 subclass, 1 otherwise */
	protected int getTileWidth(){
		return 1;
	}

	/** See getTileWidth */
	protected int getTileHeight(){
		return 1;
	}

	/** Fill the given rectangle with the given color, using a color tile image */
	public void fillWithColor( Graphics g, Color color, int x, int y, int w, int h ){
		// In this base class the tile is 1x1, and fillWithImage stretches it over the whole
		// rectangle. AWT11 repeats the tile instead.
		fillWithImage( g, imageFromColor(color), x, y, w, h );
	}

	/** Fill the given rectangle by stretching the image over it */
	public void fillWithImage( Graphics g, Image i, int x, int y, int w, int h ){
		g.drawImage( i, x, y, w, h, null );
	}

// Convert coordinates

	/** Return component coordinates converted to screen coordinates */
	public Point getLocationOnScreen(Component c){
		// NYI: always the origin
		return new Point(0,0);
	}
}

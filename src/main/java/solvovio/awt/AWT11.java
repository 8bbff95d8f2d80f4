package solvovio.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.ReplicateScaleFilter;

import solvovio.util.EnvironmentProperties;

// Java 1.1 version uses new API: see AWT.java

class AWT11 extends AWT {

	static boolean ns4OrGreater = EnvironmentProperties.browserNS4orGreater();

	public boolean isAWT11(){
		return true;
	}

	public Object getTreeLock( Component c ){
		return c.getTreeLock();
	}

	protected int getTileWidth(){
		return 32;
	}

	protected int getTileHeight(){
		return 32;
	}

	public void fillWithImage( Graphics g, Image i, int x, int y, int w, int h ){
		// Drawing goes through a copy, so the clipRect below never narrows the caller's clip. The
		// copy is disposed when done.
		Graphics c = g.create();

		// Fill a rectangle using repeating tile image
		int iw = i.getWidth(null);
		int ih = i.getHeight(null);
		c.clipRect( x, y, w, h );
		// Tiles step by the image size, and the clip trims any overhang. For example, a 32x32 tile
		// over 100x50 draws 4 columns by 2 rows.
		for( int yy=y; yy<y+h; yy+= ih ){
			for( int xx=x; xx<x+w; xx+= iw )
				c.drawImage( i, xx, yy, null );
		}
		c.dispose();
	}

	/** Scale image to given size, null on failure */
	public Image getScaledImage( Image src, int w, int h ){
		// Scaling is only done under NS4 or later. Otherwise this returns null, as the base class
		// does, and callers must handle null.
		if (ns4OrGreater) {
			ReplicateScaleFilter filter = new ReplicateScaleFilter(w, h);
			FilteredImageSource psource = new FilteredImageSource(src.getSource(), filter);
			return Toolkit.getDefaultToolkit().createImage( psource );
		} else {
			return null;
		}
	}

// Convert coordinates

	/** Return component coordinates converted to screen coordinates */
	public Point getLocationOnScreen(Component c){
		return c.getLocationOnScreen();
	}
}

/*
 * Shows one image from a set loaded from resources as image0, image1 and so on, chosen by an IntC
 * value or, when unbound, by explicit select calls. The IntC is fixed at construction, and the
 * image is refreshed on each of its events.
 */
package solvovio.parts;

import solvovio.awt.ILabel;
import solvovio.awt.PWImage;
import solvovio.util.ResourceManager;

public class PWILabel extends ILabel implements IntCListener {
    PWImage[] images;
    IntC boundInt;

    public PWILabel(ResourceManager rm, IntC c) {
        super(rm);
        boundInt = c;
        int nImages = rm.getInt("images");
        if (nImages > 0) {
            images = new PWImage[nImages];
            for (int i = 0; i < nImages; ++i) {
                images[i] = rm.getImage("image"+i);
            }
        }
	if (boundInt != null) {
	    boundInt.addIntCListener(this);
	    updateImage();
	}
    }

    public int getImageCount() {
        return images==null? 0 : images.length;
    }

    public PWImage getImage(int i) {
        // An index out of range gives null, which is then passed on to setImage.
        if (i >=0 && i < getImageCount()) {
            return images[i];
        }
        return null;
    }

    public boolean isBound() {
	return boundInt != null;
    }

    public void select(int i) {
	// Manual selection is refused while an IntC drives the image.
	if (boundInt != null) {
	    throw new IllegalArgumentException();
	}
	doSelect(i);
    }

    private int getValue() {
	return boundInt == null ? 0 : boundInt.intValue();
    }

    private void doSelect(int i) {
	setImage( getImage(i) );
    }

    private void updateImage() {
	doSelect( getValue() );
    }

    public void intChanged(IntCEvent event) {
	updateImage();
    }
}

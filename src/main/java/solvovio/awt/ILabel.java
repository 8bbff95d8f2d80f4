/*
 * Shows one image in a panel, placed at the left, center or right of the width and centered
 * vertically, with the alignment optionally read from an "alignment" resource. Preferred and
 * minimum size are the image's size, or 0x0 when there is no image or it cannot be ensured.
 */
package solvovio.awt;

import java.awt.Dimension;
import java.awt.Graphics;

import solvovio.util.ResourceManager;

public class ILabel extends ColorPanel implements LightweightColorPanel {
    PWImage image;
    int alignment;	// 0 = left, 1 = center, 2 = right

    public ILabel() {
    }

    public ILabel(PWImage image) {
	setImage(image);
    }

    public ILabel(PWImage image, int alignment) {
	setImage(image);
	setAlignment(alignment);
    }

    public ILabel(ResourceManager imageRM) {
	super(imageRM);
	setImage(imageRM.getImage("image"));
	setAlignment(parseAlignment(imageRM));
    }

    /**
     * Case is ignored, and any text other than right or center maps to left.
     */
    private static int parseAlignment(ResourceManager rm) {
	String a = rm.getProperty("alignment", "left");
	if (a.equalsIgnoreCase("right"))
	    return 2;
	else if (a.equalsIgnoreCase("center"))
	    return 1;
	else
	    return 0;
    }

    public void setImage(PWImage image) {
	if (image == this.image)
	    return;
	this.image = image;
	repaint();
    }

    public void update(Graphics g) {
	if (!isShowing()) return;
	super.update(g);

	// A missing or unloadable image leaves only the background drawn by super.update.
	if (image == null || !image.ensure())
	    return;
	
	Dimension d = size();
	image.drawVCentered(g, alignX(d.width), d.height/2);
    }

    /**
     * For a 100-wide panel and a 30-wide image, right gives 70 and center gives 35.
     */
    int alignX(int panelWidth) {
	switch (alignment) {
	    case 2:
		return panelWidth - image.getWidth();
	    case 1:
		return (panelWidth - image.getWidth())/2;
	    case 0:
	    default:
		return 0;
	}
    }

    public int getAlignment() {
	return alignment;
    }

    /**
     * Only 0, 1 and 2 are accepted and anything else throws; setting the current value skips the
     * repaint.
     */
    public void setAlignment(int align) {
	switch (align) {
	    case 0:
	    case 2:
	    case 1:
		if (align == alignment)
		    return;
		alignment = align;
		repaint();
		break;
		
	    default:
		throw new IllegalArgumentException();
	}
    }

    public Dimension preferredSize() {
	if (image == null || !image.ensure()) {
	    return new Dimension(0, 0);
	} else {
	    return new Dimension(image.getWidth(), image.getHeight());
	}
    }

    public Dimension minimumSize() {
	return preferredSize();
    }
}

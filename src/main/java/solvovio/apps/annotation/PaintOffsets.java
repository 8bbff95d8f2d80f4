/*
 * Paints an annotation once for each stored offset pair, translating the graphics by the negated
 * offset each time, and restores the original origin afterward, even if painting throws.
 */
package solvovio.apps.annotation;

import java.awt.Graphics;

class PaintOffsets {
    private int dxs[], dys[];

    public PaintOffsets(int dxs[], int dys[]) {
	this.dxs = dxs;
	this.dys = dys;
    }

    void paintEach(Graphics g, SlideViewScale scale, Annotation a) {
	int dx = 0;
	int dy = 0;
	try {
	    for (int i = 0; i < dxs.length; i++) {
		int ndx = dx - dxs[i];
		int ndy = dy - dys[i];
		dx = dxs[i];
		dy = dys[i];
		g.translate(ndx, ndy);
		a.paint(g, scale);
	    }
	} finally {
	    g.translate(dx, dy);
	}
    }
}

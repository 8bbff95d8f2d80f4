/*
 * Holds one queued prefetch: the image and the size passed to prepareImage, where -1 means no
 * size.
 */
package solvovio.apps.annotation;

import java.awt.Image;

class PrefetchRequest {
    Image image;
    int width, height;

    PrefetchRequest(Image image, int width, int height) {
	this.image = image;
	this.width = width;
	this.height = height;
    }
}

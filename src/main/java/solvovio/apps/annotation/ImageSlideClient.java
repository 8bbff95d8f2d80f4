package solvovio.apps.annotation;

/**
 * Client side of an image slide: its image (cSetURL) and the list of its
 * annotations, each given by index, uid, gen and bytes.
 */

interface ImageSlideClient extends UrlReceiver {

    /**
     * index is the position in the annotation list where the new one goes.
     */
    void cAddAnnotation(int index, int uid, int gen, byte[] data);

    void cClearAnnotations();

    void cRemoveAnnotation(int index);

    /**
     * Keeps the position but takes a new uid, gen and bytes.
     */
    void cReplaceAnnotation(int index, int uid, int gen, byte[] data);
}

/*
 * ShapeTool subclass that only adds a constructor passing both arguments up.
 */
package solvovio.apps.annotation;

class StampTool extends ShapeTool {
    public StampTool(ImageSlideC imageSlide,
                         SlideAnnotationArea host) {
        super(imageSlide, host);
    }
}

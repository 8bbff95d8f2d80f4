/*
 * Path tool that uses drawing style 5 before a drag starts and style 2 after it.
 */
package solvovio.apps.annotation;

class PolylineTool extends PathAnnotationTool {

    public PolylineTool(ImageSlideC imageSlide, SlideAnnotationArea host) {
        super(imageSlide, host);
    }

    protected int style() {return mouseState == UNSTARTED ? 5 : 2;}
}

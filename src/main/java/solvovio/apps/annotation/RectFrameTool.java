package solvovio.apps.annotation;

/**
 * Adds nothing to ConstrainedLineTool except its constructor.
 */
class RectFrameTool extends ConstrainedLineTool {

    public RectFrameTool(ImageSlideC imageSlide, SlideAnnotationArea area) {
	super(imageSlide, area);
    }
}

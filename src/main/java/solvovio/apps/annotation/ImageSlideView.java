package solvovio.apps.annotation;

class ImageSlideView extends ConstrainedLineTool {

    public ImageSlideView(ImageSlideC c, SlideAnnotationArea a) {
	super(c, a);
    }
}

package solvovio.apps.annotation;

class RectangleTool extends ShapeTool {
    public RectangleTool(ImageSlideC imageSlide,
                         SlideAnnotationArea host) {
        super(imageSlide, host);
    }
}

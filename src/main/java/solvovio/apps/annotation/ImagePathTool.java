package solvovio.apps.annotation;

class ImagePathTool extends PathAnnotationTool {

    public ImagePathTool(ImageSlideC imageSlide, SlideAnnotationArea host) {
        super(imageSlide, host);
    }

    protected int style() {return mouseState == UNSTARTED ? 5 : 2;}
}

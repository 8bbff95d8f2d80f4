package solvovio.apps.annotation;

// Editor of the rounded rectangle (type 12).

class ImageSlideFrame extends SnapConstrainedTool {
  public ImageSlideFrame(ImageSlideC imageSlide, SlideAnnotationArea area)
  {
    super(imageSlide, area);
  }
}

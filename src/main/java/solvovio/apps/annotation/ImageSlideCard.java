package solvovio.apps.annotation;

// Editor of the arrow (type 23).

class ImageSlideCard extends SnapConstrainedTool {
  public ImageSlideCard(ImageSlideC imageSlide, SlideAnnotationArea area)
  {
    super(imageSlide, area);
  }
}

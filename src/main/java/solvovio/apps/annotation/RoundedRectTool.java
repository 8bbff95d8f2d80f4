package solvovio.apps.annotation;

// Editor of the rounded rectangle (type 12).

class RoundedRectTool extends SnapConstrainedTool {
  /**
   * Adds nothing to SnapConstrainedTool except its constructor.
   */
  public RoundedRectTool(ImageSlideC imageSlide, SlideAnnotationArea area)
  {
    super(imageSlide, area);
  }
}

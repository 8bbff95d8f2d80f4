package solvovio.apps.annotation;

// Editor of the arrow (type 23).

class ArrowTool extends SnapConstrainedTool {
  /**
   * All editing comes from SnapConstrainedTool.
   */
  public ArrowTool(ImageSlideC imageSlide, SlideAnnotationArea area)
  {
    super(imageSlide, area);
  }
}

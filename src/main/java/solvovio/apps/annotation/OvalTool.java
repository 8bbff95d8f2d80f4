package solvovio.apps.annotation;

class OvalTool extends SnapConstrainedTool {
  /**
   * All editing comes from SnapConstrainedTool.
   */
  public OvalTool(ImageSlideC imageSlide, SlideAnnotationArea area)
  {
    super(imageSlide, area);
  }
}

package solvovio.apps.annotation;

class LineTool extends SnapConstrainedTool {
  /**
   * All editing comes from SnapConstrainedTool.
   */
  public LineTool(ImageSlideC imageSlide, SlideAnnotationArea area)
  {
    super(imageSlide, area);
  }
}

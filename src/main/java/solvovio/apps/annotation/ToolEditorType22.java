package solvovio.apps.annotation;

class ToolEditorType22 extends SnapConstrainedTool {
  public ToolEditorType22(ImageSlideC imageSlide, SlideAnnotationArea area)
  {
    super(imageSlide, area);
  }
}

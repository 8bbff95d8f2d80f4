package solvovio.apps.annotation;

class ToolEditorType21 extends SnapConstrainedTool {
  public ToolEditorType21(ImageSlideC imageSlide, SlideAnnotationArea area)
  {
    super(imageSlide, area);
  }
}

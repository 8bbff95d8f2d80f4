/*
 * Line tool whose drag updates also recompute the annotation's bounds after the end points move,
 * so its annotation must be a BoundedShape.
 */
package solvovio.apps.annotation;

abstract class SnapConstrainedTool extends ConstrainedLineTool {
    public SnapConstrainedTool(ImageSlideC imageSlide,
                               SlideAnnotationArea host) {
        super(imageSlide, host);
    }

    protected void updateData(short px, short py, boolean finishDrag,
                              boolean startDrag) {
        super.updateData(px, py, finishDrag, startDrag);
        ((BoundedShape) annotation).updateBounds();
    }
}

package solvovio.apps.annotation;

// The stamp tools' editor: PositionedItemTool places the stamp at the
// mouse and publishes it when the drag ends.

abstract class ShapeTool extends PositionedItemTool {
    /**
     * Adds nothing of its own; editing comes from PositionedItemTool.
     */
    ShapeTool(ImageSlideC slide, SlideAnnotationArea panel) {
	super(slide, panel);
    }
}

/*
 * Drives the creation of one annotation by a mouse drag. create picks a subclass by kind code and
 * attaches a colored annotation. handleEvent then moves mouseState from UNSTARTED to DRAGGING on a
 * press and to MOUSE_DONE on release. Subclasses override startDrag and continueDrag to shape the
 * annotation, and finishDrag hands it on and closes the tool. Once done, every further event
 * returns UNHANDLED.
 */
package solvovio.apps.annotation;

import java.awt.Color;
import java.awt.Event;

// Base class for tools that create a new annotation with a mouse drag
// and publish it when the drag ends.

abstract class AnnotationEditor extends AnnotationTool {
  MutableAnnotation annotation;

  protected static final int UNSTARTED = 2;
  protected static final int DRAGGING = 3;
  protected static final int MOUSE_DONE = 4;

  protected int mouseState = UNSTARTED;

  /**
   * Maps a kind code to an editor subclass: codes 30 through 33 all yield a StampTool, NOTOOL
   * yields null, and any unlisted code throws IllegalArgumentException.
   */
  private static AnnotationEditor newEditor(int kind,
      ImageSlideC slide, SlideAnnotationArea widget)
  {
    switch (kind) {
      case SlideAnnotationArea.NOTOOL:
        return null;         // !

      case 1:
        return new TextEntryView(slide, widget);
      case 11:
        return new RectFrameTool(slide, widget);
      case 12:
        return new RoundedRectTool(slide, widget);
      case 23:
        return new ArrowTool(slide, widget);

      case 30:
      case 31:
        return new StampTool(slide, widget);
      case 32:
        return new StampTool(slide, widget);
      case 33:
        return new StampTool(slide, widget);
      case 41:
        return new PolylineTool(slide, widget);

      case 21:
        return new OvalTool(slide, widget);
      case 22:
        return new LineTool(slide, widget);

      default:
        throw new IllegalArgumentException("Unknown annotation editor"
            + " type: " + kind);
    }
  }

  public static void preload()
  {
    // NOTOOL makes newEditor return null before any constructor runs, so no editor is built here.
    newEditor(SlideAnnotationArea.NOTOOL, null, null);
  }

  public static AnnotationEditor create(ImageSlideC slide,
      SlideAnnotationArea widget, int kind, Color annotationColor)
  {
    MutableAnnotation annotation = Annotation.createWithColor(kind,
        annotationColor);
    // The annotation is made first but attached only after construction, so it is still null
    // inside subclass constructors.
    AnnotationEditor editor = newEditor(kind, slide, widget);
    editor.setAnnotation(annotation);
    return editor;
  }

  protected AnnotationEditor(ImageSlideC slide, SlideAnnotationArea widget)
  {
    super(slide, widget);
  }

  // Set the annotation to edit.
  protected void setAnnotation(MutableAnnotation annotation)
  {
    this.annotation = annotation;
  }

  public ImmutableAnnotation getAnnotation()
  {
    return annotation.immutableCopy();
  }

  protected int style()
  {
    if (mouseState == UNSTARTED) {
      return 5;
    }
    return 1;
  }

  void setAnnotationUid(int uid)
  {
    annotation.setUid(uid);
  }

  // This is the main entry point for this class.
  public int handleEvent(Event evt, SlidePanel panel)
  {
    // Coordinates are narrowed to short, so an x of 40000 becomes 40000 - 65536 = -25536.
    short evtX = (short)evt.x;
    short evtY = (short)evt.y;
    boolean shift = evt.shiftDown();

    switch (mouseState) {
      case UNSTARTED:
        if (evt.id == Event.MOUSE_DOWN) {
          return startDrag(evtX, evtY);
        }
        break;
      case DRAGGING:
        if (evt.id == Event.MOUSE_DRAG) {
          return continueDrag(evtX, evtY, shift);
        }
        if (evt.id == Event.MOUSE_UP) {
          return finishDrag(evtX, evtY, shift);
        }
        if (evt.id == Event.LOST_FOCUS) {
          abandon();
          return ABANDON;
        }
        break;
    }

    return UNHANDLED;
  }

  int startDrag(short evtX, short evtY)
  {
    mouseState = DRAGGING;
    return HANDLED;
  }

  int continueDrag(short evtX, short evtY, boolean shift)
  {
    return HANDLED;
  }

  int finishDrag(short evtX, short evtY, boolean shift)
  {
    // The state changes before the annotation is serialized and published, so any event arriving
    // after this point returns UNHANDLED.
    mouseState = MOUSE_DONE;
    create();
    flush(annotation.toBytes());
    publish();
    close();
    return COMPLETE;
  }
}

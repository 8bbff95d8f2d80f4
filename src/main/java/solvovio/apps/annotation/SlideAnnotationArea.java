package solvovio.apps.annotation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.util.Vector;

import solvovio.awt.Fixes;
import solvovio.awt.PWImage;
import solvovio.util.EnvironmentProperties;
import solvovio.util.EventRegistry;
import solvovio.util.ResourceManager;

// This is the area containing the image to draw annotations on.
// We add annotation creation, reception, and deletion.

class SlideAnnotationArea extends ImageCanvas {

  private static final boolean isIE3 = EnvironmentProperties.browserIE3();

  static {
    // Load the annotation editor classes up front.
    AnnotationEditor.preload();
  }

  private final static int FONT_SIZE = 16;
  private final static Font labelFont = new Font("TimesRoman", Font.PLAIN, FONT_SIZE);
  /**
   * Computed per instance at construction from the label font.
   */
  private final int fontHeight = Fixes.getHeight(getFontMetrics(labelFont));

  final static int SLIDE_WIDTH = 480; // default slide size
  final static int SLIDE_HEIGHT = 360;

  private static int repaintDelay = 500;

  // tool types:
  public static final int NOTOOL = -1; // do nothing - let events filter through
  /**
   * Any tool type other than NOTOOL, TELEPT and REMOVE is passed to AnnotationEditor.create, which
   * throws for kinds it does not know.
   */
  public static final int TELEPT = 1001;
  public static final int REMOVE = 1002;

  // event registry for the slide area
  private EventRegistry registry;

  // One offscreen buffer to double-buffer our painting.
  Image offscreenImage;
  Graphics offscreenGraphics;
  private ImageSlideC slide;

  // the overall parent:
  SlidePanel slidePanel;

  // current mouse mode info
  private int toolType = NOTOOL;
  private Color annotationColor = Color.black;
  /**
   * toolType, annotationColor, slide and activeTool are read together under msgQueue in
   * handleEvent.
   */
  private AnnotationTool activeTool;

  // A list of AnnotationTools in progress, painted along with the
  // active tool.
  private Vector annotationTools;

  // telepointer feedback info
  private boolean telepointerActive = false;
  private boolean telepointerVisible;
  private short telepointerX, telepointerY;
  private boolean telepointerDrawn;
  private PWImage telepointerImage;
  private int telepointerWidth, telepointerHeight;

  public SlideAnnotationArea(ResourceManager rsrcManager,
      SlidePanel slide)
  {
    super(rsrcManager, slide.msgQueue);
    this.slidePanel = slide;
    registry = new EventRegistry();
    // createImage can return null before the component is displayable; ensureOffscreen is retried
    // on every paint.
    ensureOffscreen();
    telepointerImage = rsrcManager.getImage("telepointer");
    telepointerWidth = telepointerImage.getWidth();
    telepointerHeight = telepointerImage.getHeight();
  }

  private void ensureOffscreen()
  {
    if (offscreenImage == null) {
      offscreenImage = createImage(width, height);
      if (offscreenImage != null) {
        offscreenGraphics = offscreenImage.getGraphics();
      }
    }
  }

  protected void finalize()
  {
    // Dispose the built-in offscreen image
    offscreenGraphics.dispose();
  }

  /**
   * Rebinding to a slide abandons every tool in progress, the active one included.
   */
  public void bind(ImageSlideC slide)
  {
    this.slide = slide;
    super.bind(slide == null ? null : slide.getImage());
    abandonAnnotationTools();
  }

  public void bind(Image image)
  {
    // You can't bind an image here; it always comes from the slide.
    throw new IllegalArgumentException("*** trying"+
        " to bind an Image to a SlideImageArea");
  }

  /**
   * The list is created lazily and stays null until the first tool is added; readers check for
   * null.
   */
  public void addAnnotationTool(AnnotationTool tool)
  {
    if (annotationTools == null) {
      annotationTools = new Vector();
    }
    annotationTools.addElement(tool);
  }

  public void removeAnnotationTool(AnnotationTool tool)
  {
    annotationTools.removeElement(tool);
    // The repaint removes the tool's drawing from the screen.
    requestRepaint();
  }

  /**
   * Matches by identity only; an equal but distinct annotation object does not count.
   */
  public boolean toolAquiredFor(ImmutableAnnotation ann)
  {
    if (annotationTools == null) {
      return false;
    }
    for (int i = 0; i < annotationTools.size(); i++) {
      AnnotationTool t = (AnnotationTool)annotationTools.elementAt(i);
      if (t.getAnnotation() == ann) {
        return true;
      }
    }
    return false;
  }

  /**
   * Each tool is abandoned but left in the list.
   */
  public void abandonAnnotationTools()
  {
    abandonActiveTool();
    if (annotationTools == null) {
      return;
    }
    for (int i = 0; i < annotationTools.size(); i++) {
      AnnotationTool t = (AnnotationTool)annotationTools.elementAt(i);
      t.abandon();
    }
  }

  /**
   * Only an image change rebinds the image; every notification repaints.
   */
  void slideChanged(int whatChanged)
  {
    if (whatChanged == ImageSlideC.NOTIFY_IMAGE_CHANGED) {
      // now the image is good
      super.bind(slide.getImage());
    }
    repaint();  // asynchronously
  }

  private void requestRepaint()
  {
    repaint();  // asynchronously
  }

  // Paints the slide and its annotations offscreen, then the tools and
  // the telepointer on top.
  protected void paintTheImage(Graphics g, Dimension bounds)
  {
    // Without a buffer nothing is painted this time; the next paint tries again.
    ensureOffscreen();
    if (offscreenGraphics == null) {
      return;
    }

    // paint the background
    super.paintTheImage(offscreenGraphics, bounds);

    // draw annotations on top of that
    paintAnnotations(offscreenGraphics);

    // Internet Explorer 3 workaround: a dummy fill outside the visible
    // area before copying the buffer to the screen.
    if (isIE3) {
      g.fillRect(-5, -5, 1, 1);
    }

    // dump all that to the screen
    g.drawImage(offscreenImage, 0, 0, null);

    // and last of all, our annotation-editing tools
    paintTools(g);

    // Tools and the telepointer are drawn straight to the screen over the copied buffer, so they
    // never enter the offscreen image.
    if (telepointerVisible) {
      redrawTelepointer(g);
    }

    // After a full paint, the next pointer update draws directly unless it lands within one image
    // size of the last position.
    telepointerDrawn = false;
  }

  protected void paintImageError(Graphics g, Dimension bounds)
  {
    paintBackground(g, bounds);
    g.setColor(Color.black);
    g.setFont(labelFont);
    // Two lines around the middle: height 360 with fontHeight 20 puts the first baseline at 170
    // and the URL at 190.
    int y = (bounds.height - fontHeight) / 2;
    g.drawString("Error loading slide" , 4, y);
    g.drawString(slide.imageURL, 4, y + fontHeight);
  }

  private void paintAnnotations(Graphics g)
  {
    Vector annotations = slide.getAnnotations();
    if (annotations == null) {
      return;
    }
    for (int i = 0; i < annotations.size(); i++) {
      ImmutableAnnotation annotation = (ImmutableAnnotation)annotations.elementAt(i);
      int style = annotation.style(slidePanel);
      paintAnnotation(g, annotation, style);
    }
  }

  private void paintAnnotation(Graphics g, ImmutableAnnotation a, int style)
  {
    a.paint(g, slidePanel, style);
  }

  /**
   * The active tool is painted first; the loop skips it so it is not painted twice.
   */
  private void paintTools(Graphics g)
  {
    if (activeTool != null) {
      activeTool.paint(g, slidePanel);
    }
    // Let the tools handle their particular drawing.
    if (annotationTools == null) {
      return;
    }
    for (int i = 0; i < annotationTools.size(); i++) {
      AnnotationTool t = (AnnotationTool)annotationTools.elementAt(i);
      if (t != activeTool) {
        t.paint(g, slidePanel);
      }
    }
  }

  /**
   * A deactivation while already inactive is not forwarded; every other change is, including
   * repeated activations during a drag.
   */
  private void changeTelepointer(boolean active, int x, int y)
  {
    if ((active == false) && (this.telepointerActive == false)) {
      // we're already in the state we'd like to change into
    }
    else {
      // pass the change on to the slide panel
      slidePanel.changeTelepointer(active, x, y);
    }
    this.telepointerActive = active;
  }

  public void telepointerChanged(boolean visible, short x, short y)
  {
    if (image != null && !image.hasError()) {
      if (visible) {
        // A delayed repaint of the new spot is scheduled when the pointer was drawn directly last
        // time or the new spot is within one image size of the old; otherwise the image is drawn
        // straight onto the screen.
        if (telepointerVisible && (telepointerDrawn
            || x >= (telepointerX-telepointerWidth)
            && x <= (telepointerX+telepointerWidth)
            && y >= (telepointerY-telepointerHeight)
            && y <= (telepointerY+telepointerHeight))) {

          // easier to make the repaint thread do it - 1 sec delay.
          repaint(1000, x - (telepointerWidth/2), y - (telepointerHeight/2),
              telepointerWidth, telepointerHeight);

        }
        else {
          // the fast way
          Graphics g = null;
          try {
            g = getGraphics();
            if (g != null) {
              drawTelepointer(g, x, y);
              sync();
              telepointerDrawn = true;
            }
          }
          finally {
            // The graphics context is disposed even if drawing throws.
            if (g != null) {
              g.dispose();
            }
          }
        }
      }
      // Repaints the previous spot to clear the old image, also when hiding; a 32x32 image at
      // (100,100) repaints from (84,84).
      if (telepointerVisible) {
        repaint(telepointerX - (telepointerWidth/2),
            telepointerY - (telepointerHeight/2),
            telepointerWidth, telepointerHeight);
      }
    }

    // State is stored even when the image is missing or failed, so the pointer shows at the right
    // spot once painting works.
    telepointerVisible = visible;
    telepointerX = x;
    telepointerY = y;
  }

  private void drawTelepointer(Graphics g, short x, short y)
  {
    g.setPaintMode();
    telepointerImage.drawCentered(g, x, y);
  }

  private void redrawTelepointer(Graphics g)
  {
    drawTelepointer(g, telepointerX, telepointerY);
  }

  /**
   * Same type is a no-op. Leaving the telepointer turns it off; leaving any other tool abandons
   * the active tool.
   */
  public void setAnnotationTool(int newToolType)
  {
    if (toolType == newToolType) {
      return;
    }
    if (toolType == TELEPT) {
      changeTelepointer(false, 0, 0);
    }
    else {
      abandonActiveTool();
    }
    toolType = newToolType;
  }

  public void setAnnotationColor(Color newAnnotationColor)
  {
    // Compared by identity, so an equal Color held in a different object still abandons the active
    // tool.
    if (annotationColor == newAnnotationColor) {
      return;
    }
    abandonActiveTool();
    annotationColor = newAnnotationColor;
  }

  // Dispatches mouse events to the telepointer or the current tool.
  public boolean handleEvent(Event e)
  {
    int toolType;
    Color annotationColor;
    ImageSlideC slide;
    AnnotationTool activeTool;

    // State is snapshotted under msgQueue and the rest works on the copies; changes made meanwhile
    // apply from the next event.
    synchronized (msgQueue) {
      toolType = this.toolType;
      annotationColor = this.annotationColor;
      slide = this.slide;
      activeTool = this.activeTool;
    }

    if (toolType == NOTOOL) {
      return super.handleEvent(e);
    }

    if (toolType == TELEPT) {
      switch (e.id) {
        case Event.MOUSE_DOWN:
        case Event.MOUSE_DRAG:
          changeTelepointer(true, e.x, e.y);
          return true;
        case Event.MOUSE_UP:
          changeTelepointer(false, 0, 0);
          return true;
        default:
          return super.handleEvent(e);
      }
    }

    // Turn off the pointer if any other tool is used:
    if (telepointerActive) {
      changeTelepointer(false, 0, 0);
    }

    return dispatchToTool(activeTool, toolType, annotationColor, e);
  }

  private boolean dispatchToTool(AnnotationTool activeTool,
      int toolType, Color annotationColor, Event e)
  {
    // The AnnotationTool can refuse to take events or relinquish
    // any possession it may have.

    int result = AnnotationTool.UNHANDLED_COMPLETE;   // The default response is to retire the tool.
    if (activeTool != null) {
      result = activeTool.handleEvent(e, slidePanel);
    }

    // UNHANDLED_COMPLETE, or having no tool, builds a fresh tool that then gets this same event.
    if (result == AnnotationTool.UNHANDLED_COMPLETE) {
      // Construct a new one
      synchronized (msgQueue) {
        if (activeTool != null) {
          activeTool.abandon();
        }
        switch (toolType) {
          case REMOVE:
            activeTool = new EraserTool(slide, this);
            break;
          default:
            activeTool = AnnotationEditor.create(slide, this, toolType,
                annotationColor);
            break;
        }
        this.activeTool = activeTool;
      }
      // and give him a spin with the current event.
      result = activeTool.handleEvent(e, slidePanel);
    }

    switch (result) {
      case AnnotationTool.UNHANDLED:
        // The tool did not process the event; let the base class
        // take a whack at it.
        return super.handleEvent(e);
      case AnnotationTool.HANDLED:
        // The tool accepted the event and stays active for the
        // next one.
        return true;
      case AnnotationTool.COMPLETE:
        // The AnnotationTool has done its thing; we release it.
        return releaseTool(activeTool);
      case AnnotationTool.ABANDON:
        // The tool abandoned its work.  We dismantle it for him.
        return abandonTool(activeTool);
      // An unknown result returns false and leaves the current tool in place.
      default:
        System.err.println("*** ERROR: New tool rejected its event: " + e + " " + activeTool);
        return false;
    }
  }

  /**
   * Only clears the reference; the finished tool is not abandoned.
   */
  private boolean releaseTool(AnnotationTool activeTool)
  {
    synchronized (msgQueue) {
      this.activeTool = null;
    }
    return true;
  }

  /**
   * Abandons and clears the current tool; does nothing when there is none.
   */
  private void abandonActiveTool()
  {
    if (activeTool != null) {
      activeTool.abandon();
    }
    activeTool = null;
  }

  private boolean abandonTool(AnnotationTool activeTool)
  {
    synchronized (msgQueue) {
      activeTool.abandon();
      abandonActiveTool();
    }
    return true;
  }
}

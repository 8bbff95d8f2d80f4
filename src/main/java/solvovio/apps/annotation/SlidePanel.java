package solvovio.apps.annotation;

import solvovio.parts.IntC;

/**
 * Shows the current slide of a SlideDisplayC on a card layout, one card per view type, created on
 * first use.
 */
public class SlidePanel extends solvovio.awt.ColorPanel
  implements SlideDisplayView, SlideViewScale
{
  private boolean scaled;

  SlideClientContext context;
  solvovio.pod.MsgQueue msgQueue;
  String style;
  int mode;
   // Modes

  public static final int REVIEW   = 1;
  public static final int READONLY = 2;
  public static final int EDITABLE = 3;

  // The Client's SlideDisplay
  SlideDisplayC slideDisplay;

  // The Slide Annotation Color
  solvovio.parts.IntC annotateColor;

  // Session Color Indices
  private solvovio.parts.IntC consoleColor;
  private solvovio.parts.IntC previewColor;
  private solvovio.parts.IntC cyclingColor;

  // Participant Status
  private boolean participant = false;

  /** Layout's Card Panel */
  private java.awt.Container cardPanel;

  private solvovio.awt.PWImage pointStamp;
  private solvovio.awt.PWImage arrowStamp;
  private solvovio.awt.PWImage checkStamp;
  private solvovio.awt.PWImage xStamp;

  private java.awt.Font annotationFont;
  private java.awt.FontMetrics annotationFontMetrics;
  private final static String DEFAULT_ANNOTATION_FONT = "Helvetica-italic-24";

  /** Layout Sizes */
  private java.awt.Dimension fullLayoutSize = new java.awt.Dimension(480,360);
  private java.awt.Dimension halfLayoutSize = new java.awt.Dimension(240,180);

  /** Views keyed by Slide.type. */
  private java.util.Hashtable viewsByType = new java.util.Hashtable(11);

  /** Our current slide */
  private SlideC slide;

  /** Our current view */
  private SlideView slideView;

  /**
   * Throws IllegalArgumentException for an unknown mode or a bad layout. It registers with the
   * display only at the end, so no slide arrives before cardPanel exists.
   */
  SlidePanel(solvovio.util.ResourceManager rm,
             SlideClientContext context,
             SlideDisplayC slideDisplay)
  {
    this.context = context;
    this.msgQueue = context.msgQueue();
    this.slideDisplay = slideDisplay;
    annotateColor = slideDisplay.annotateColor;
    style = rm.getString("style", "fullsize");
    mode  = parseMode(rm.getString("mode", "rev"));
    // Only "halfsize" is scaled; any other style uses the full 480x360 layout.
    scaled = style.equals("halfsize");

    // Look up Stamps
    pointStamp = loadStamp(rm, "stamp-point");
    arrowStamp = loadStamp(rm, "stamp-arrow");
    checkStamp = loadStamp(rm, "stamp-check");
    xStamp     = loadStamp(rm, "stamp-x");

    // Use style to look up Resources
    solvovio.util.ResourceManager styleRM = rm.getRM(style);

    // Layout the Slide View
    try {
      solvovio.awt.LayoutMap m =
        new solvovio.awt.LayoutMap(styleRM, "layout");
      // The "card" container must use CardLayout, because showCard casts its layout to one.
      cardPanel = (java.awt.Container)m.get("card");
      setLayout(new java.awt.BorderLayout());
      add("Center", m.getRoot());
    } catch( solvovio.awt.LayoutException e ) {
      System.err.println("SlidePanel: " + e.getMessage());
      throw new IllegalArgumentException(e.getMessage());
    }

    // Add ourselves as a Slide Display View
    slideDisplay.addView(this);
  }

  private solvovio.awt.PWImage loadStamp(solvovio.util.ResourceManager rm,
                                          String key)
  {
    solvovio.awt.PWImage result = rm.getImage(key);
    // Each stamp image is made ready here, at construction, rather than when first drawn.
    result.ensure();
    return result;
  }

  /**
   * Case-insensitive. The default "rev" gives REVIEW, and any unknown string throws.
   */
  private int parseMode(String str) {
    if( str.equalsIgnoreCase("rev") ) return REVIEW;
    if( str.equalsIgnoreCase("aud") ) return READONLY;
    if( str.equalsIgnoreCase("pre") ) return EDITABLE;
    throw new IllegalArgumentException("Invalid SlidePanel mode: \""+str+"\".");
  }

  /** Return the preferred size of the view */
  public java.awt.Dimension getLayoutSize() {
    if (scaled)
      return halfLayoutSize;
    else
      return fullLayoutSize;
  }

  /** Indicate whether slide images are scaled */
  public boolean isScaled() {
    return scaled;
  }

  /** Return the stamp image matching the given tool type */
  public solvovio.awt.PWImage getStampImage(int toolType) {
    switch( toolType ) {
    case STAMP_POINT: return pointStamp;
    case STAMP_ARROW: return arrowStamp;
    case STAMP_CHECK: return checkStamp;
    case STAMP_X: return xStamp;
    default: return null;
    }
  }

  /** Return the annotation text font */
  public java.awt.Font getAnnotationFont() {
    // The font is parsed once and cached. If the display's font fails to parse or yields null, the
    // default is used.
    if( annotationFont == null ) {
      java.awt.Font tmpFont = null;
      try {
        tmpFont = solvovio.util.ResourceManager.parseFont(
          slideDisplay.annotationFont );
      } catch( Exception e ) {
        System.err.print("parse Annotation font \""+slideDisplay.annotationFont+"\" -> ");
        e.printStackTrace();
      }
      if( tmpFont == null )
        tmpFont = solvovio.util.ResourceManager.parseFont(
          DEFAULT_ANNOTATION_FONT );
      annotationFont = tmpFont;
    }
    return annotationFont;
  }

  /** Return the font metrics for the annotation text */
  public java.awt.FontMetrics getAnnotationFontMetrics(java.awt.Graphics g) {
    // Metrics are cached from the first non-null Graphics. Until one is given, this returns null.
    if( g != null && annotationFontMetrics == null ) {
      annotationFontMetrics = g.getFontMetrics( getAnnotationFont() );
    }
    return annotationFontMetrics;
  }

  /** Return a view for the given slide. */
  private SlideView viewFor(SlideC slide) {
    if( slide == null ) return null;
    String type = slide.getType();
    Object o = viewsByType.get(type);
    // A String value marks a type with no view, so newSlideView is not asked again for that type.
    if( o instanceof String ) return null;
    if( o == null ) {
      SlideView view = context.newSlideView(this, type);
      if( view == null )
        viewsByType.put(type, "none");
      else {
        String viewType = view.getType();
        // The card is named by the view's type, not the slide's type; showView uses the same name.
        // Each type adds its card once.
        addCard(cardPanel, viewType, view.getCard());
        viewsByType.put(type, view);
      }
      return view;
    }
    return (SlideView) o;
  }

  private void addCard(java.awt.Container container, String view,
                       java.awt.Component card) {
    container.add(view, card);
  }

  private void showCard(java.awt.Container container, String view) {
    ((java.awt.CardLayout) container.getLayout()).show(container, view);
  }

  /** Attempt to show a new slide. */
  private void showSlide(SlideC slide) {
    // The new view is bound first. The old view is unbound only after the card has switched, and
    // only if it differs from the new view.
    SlideView view = viewFor(slide);
    if( view != null ) view.bind(slide);
    if( slideView == view ) return;
    SlideView lastView = slideView;
    slideView = view;
    showView(view);
    if( lastView != null ) lastView.bind(null);
  }

  private void showView(SlideView view) {
    // A null view shows the "blank" card, so the layout must define a card with that name.
    String type = (view == null) ? BLANK_TYPE : view.getType();
    showCard(cardPanel, type);
  }

  // Blank Type
  private static final String BLANK_TYPE = "blank";

  //------- Setters

  /** Set the slide view colors */
  void setColors(solvovio.parts.IntC consoleColor,
                 solvovio.parts.IntC previewColor,
                 solvovio.parts.IntC cyclingColor)
  {
    this.consoleColor = consoleColor;
    this.previewColor = previewColor;
    this.cyclingColor = cyclingColor;
  }

  //------- Accessors

  /** Return the Console Color */
  IntC getConsoleColor() { return consoleColor; }

  /** Return the Preview Color */
  IntC getPreviewColor() { return previewColor; }

  /** Return the Cycling Color */
  IntC getCyclingColor() { return cyclingColor; }

  /** Returns true if we are a meeting participant. */
  boolean isParticipant() { return participant; }

  /** Update our participant status */
  void setParticipant(boolean newStatus) { participant = newStatus; }

  //---------- SlideDisplayC interface

  /** Notification that our view of the display has changed */
  public void slideChanged(SlideC slide) {
    // An identity check, so the same slide object sent again is not rebound.
    if( slide == this.slide ) return; // Short-circuit
    this.slide = slide;
    showSlide(slide);
  }

  /** Called when the telepointer state of the display changes. */
  public void telepointerChanged(boolean show, int x, int y) {
    if( slideView != null ) slideView.telepoint(show, x, y);
  }

  /** Called when a SlideView requests that a URL be opened */
  void openUrl(java.net.URL urlObj) {
    context.viewSlideURL(this, urlObj);
  }


  //---------- SlideView interface

  public void prefetch(SlideC slide) {
    // Asking for a view also creates and caches it, adding its card as a side effect.
    SlideView view = viewFor(slide);
    if( view != null ) view.prefetch(slide);
  }

  public void cancelPrefetch(SlideC slide) {
    SlideView view = viewFor(slide);
    if( view != null ) view.cancelPrefetch(slide);
  }

  /** Return the slide showing in this display, or null */
  public SlideC getSlide() {
    return slide;
  }

  /** Return the slide url */
  public java.net.URL getURL() { return slideDisplay.getURL(); }

  /** Change the slide state of the telepointer */
  public void changeTelepointer(boolean show, int x, int y) {
    slideDisplay.sendTelepointer(show, x, y);
  }

  /**
   * Like prefetch, this creates and caches the view if it does not exist yet.
   */
  public boolean hasView(SlideC slide) {
    SlideView view = viewFor(slide);
    if( view == null ) return false;
    return true;
  }


}

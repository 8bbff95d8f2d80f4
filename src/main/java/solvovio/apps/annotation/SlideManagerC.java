package solvovio.apps.annotation;

/**
 * Client side of the slide manager. It tracks the console, preview and cycling sets the server
 * reports, and sends requests through the stub. Every request is dropped silently while no stub is
 * connected.
 */
public class SlideManagerC extends solvovio.rpc.DOImplementation
    implements SlideShowListener
{

  SlideClientContext context;

  // Preview Display
  private SlideDisplayC previewDisplay;

  // SlideSet List
  private solvovio.parts.ListC slideSetList = new solvovio.parts.ListC();

  // Cycle Seconds
  private solvovio.parts.IntC cycleSecs = new solvovio.parts.IntC();

  // Console Slide Set
  private SlideSetC consoleSet;

  // Preview Slide Set
  private SlideSetC previewSet;

  // Cycling Slide Set
  private SlideSetC cyclingSet;

  // Console ID
  private int consoleID;

  solvovio.util.EventRegistry listeners = new solvovio.util.EventRegistry();

  public void addSlideManagerCListener(SlideManagerCListener l) {
    listeners.addListener(l);
  }
  public void removeSlideManagerCListener(SlideManagerCListener l) {
    listeners.removeListener(l);
  }
  private void fireEvent(SlideManagerCEvent ev) {
    listeners.fire(ev);
  }
  private void fireSetChange(int id, SlideSetC oldSet, SlideSetC newSet) {
    listeners.fire(new SlideManagerCEvent(this, id, oldSet, newSet));
  }

  /** Constructor */
  public SlideManagerC(SlideClientContext context)
  {
    super();
    this.context = context;
    previewDisplay = new SlideDisplayC(context);
  }

  /**
   * Builds a name in the form "Day, Mon d" with no year, from the current date in the default time
   * zone.
   */
  public static String makeNewName() {
    StringBuffer buf = new StringBuffer(30);
    java.util.Date date = new java.util.Date();
    // Date.getDay() returns 0 to 6 and getMonth() returns 0 to 11, so both index the name arrays
    // below directly.
    buf.append(DAY_NAMES[ date.getDay() ]).append(", ");
    buf.append(MONTH_NAMES[ date.getMonth() ]).append(" ").append(date.getDate());
    return buf.toString();
  }
  /**
   * Must stay Sunday-first to match Date.getDay().
   */
  private static String[] DAY_NAMES = new String[] {
    "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
  };
  /**
   * Must hold twelve entries, January first, to match Date.getMonth().
   */
  private static String[] MONTH_NAMES = new String[] {
    "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
    "Aug", "Sep", "Oct", "Nov", "Dec"
  };
  //---- Accessors

  public SlideDisplayC getPreviewDisplay() { return previewDisplay; }

  public solvovio.parts.ListC getSlideSetList() { return slideSetList; }
  public solvovio.parts.IntC getCycleSecs() { return cycleSecs; }
  public SlideSetC getConsoleSet() { return consoleSet; }
  public SlideSetC getPreviewSet() { return previewSet; }
  public SlideSetC getCyclingSet() { return cyclingSet; }
  public boolean nowRecording() { return false; }
  /**
   * True whenever the server's last cycling report was non-null.
   */
  public boolean nowCycling() { return cyclingSet != null; }
  public int getConsoleID() { return consoleID; }

  /**
   * These setters fire an event even when the old and new set are the same object.
   */
  private void setConsoleSet(SlideSetC newSet) {
    SlideSetC oldSet = consoleSet;
    consoleSet = newSet;
    fireSetChange(SlideManagerCEvent.CONSOLE_SET, oldSet, newSet);
  }
  private void setPreviewSet(SlideSetC newSet) {
    SlideSetC oldSet = previewSet;
    previewSet = newSet;
    fireSetChange(SlideManagerCEvent.PREVIEW_SET, oldSet, newSet);
  }
  private void setCyclingSet(SlideSetC newSet) {
    SlideSetC oldSet = cyclingSet;
    cyclingSet = newSet;
    fireSetChange(SlideManagerCEvent.CYCLING_SET, oldSet, newSet);
  }

  //---- DOImplementation protocol

  /** Start the RPC */
  protected void rpcStart(solvovio.rpc.Channel ch)
    throws java.io.IOException
  {
    // A new proxy is made for each channel; all request methods below test it for null.
    stub = new SlideServerProxy(this, ch);
  }

  /** Connect the stub */
  protected solvovio.rpc.DistObject rpcConnect(String name,
                                                solvovio.rpc.Proxy proxy) {
    // Each "slideSet" connect gets a fresh SlideSetC, while the other names share one instance.
    // Unknown names get null.
    if (name.equals("preview"))       return previewDisplay;
    if (name.equals("slideSet"))      return new SlideSetC(context);
    if (name.equals("slideSetList"))  return slideSetList;
    if (name.equals("cycleSecs"))     return cycleSecs;
    return null;
  }

  /** End the RPC */
  protected void rpcEnd(solvovio.rpc.Proxy proxy) {
    // After the channel ends, every request method becomes a no-op.
    stub = null;
  }

  //--------- SlideShow Callbacks

  /** Called when the Console Slide Set changes. */
  public void cConsole(solvovio.rpc.DistObject slideSetObj)
  {
    // A null argument clears the set. An object that is not a SlideSetC throws ClassCastException.
    setConsoleSet( (SlideSetC) slideSetObj );
  }

  /** Called when the Preview Slide Set changes. */
  public void cPreview(solvovio.rpc.DistObject slideSetObj)
  {
    setPreviewSet( (SlideSetC) slideSetObj );
  }

  /** Called when the Cycling Slide Set changes. */
  public void cCycling(solvovio.rpc.DistObject slideSetObj)
  {
    setCyclingSet( (SlideSetC) slideSetObj );
  }

  /** Called when the Console ID is set. */
  public void cID(int id)
  {
    // Unlike the set callbacks, a new console ID fires no event.
    consoleID = id;
  }


  //--------- Stub Interface

  /** Used by Stub */
  SlideServerProxy stub;

  /** Request the server to review all slides. */
  void reviewSlides() {
    // Every request below follows this pattern: nothing is sent and nothing is reported when there
    // is no stub.
    if( stub != null ) stub.sReviewSlides();
  }

  /** Request the server to display a new Console SlideSet. */
  void requestConsole(SlideSetC slideSet) {
    if( stub != null ) stub.sRequestConsole(slideSet);
  }

  /** Request the server to display a new Preview SlideSet. */
  void requestPreview(SlideSetC slideSet) {
    if( stub != null ) stub.sRequestPreview(slideSet);
  }

  void requestCycling(SlideSetC slideSet) {
    if( stub != null ) stub.sRequestCycling(slideSet);
  }

  /** Request the server to destroy a slideSet */
  void destroySet(SlideSetC slideSet) {
    if( stub != null ) stub.sDestroySet(slideSet);
  }

  /** Request the server to save a slideSet. */
  void saveSet(SlideSetC slideSet) {
    if( stub != null ) stub.sSaveSet(slideSet);
  }

  /** Request the server to revert a slideSet. */
  void revertSet(SlideSetC slideSet) {
    if( stub != null ) stub.sRevertSet(slideSet);
  }

  /** Request the server to allocate a new SlideSet with the given title. */
  void newSet(String title) {
    if( stub != null ) stub.sNewSet(title);
  }

  /** Request the server to allocate a new SlideSet, copied from the given one. */
  void copySet(SlideSetC original, String newTitle) {
    if( stub != null ) stub.sCopySet(original, newTitle);
  }

  /** Request the server to rename the given SlideSet. */
  void renameSet(SlideSetC original, String newTitle) {
    if( stub != null ) stub.sRenameSet(original, newTitle);
  }

  /** Clear annotations on a set of Slides. */
  void clearAnnotations(SlideSetC slideSet, boolean all) {
    if( stub != null ) stub.sClearAnnotations(slideSet, all);
  }

  /** Clear votes on a set of Slides. */
  void clearVotes(SlideSetC slideSet) {
    if( stub != null ) stub.sClearVotes(slideSet);
  }

  /** Request the server to display the given slide in the console. */
  void displayInConsole(SlideC slide) {
    if( stub != null ) stub.sDisplayInConsole(slide);
  }

  /** Request the server to display the given slide in the preview. */
  void displayInPreview(SlideC slide) {
    if( stub != null ) stub.sDisplayInPreview(slide);
  }

  void newBlankSlide() {
    if( stub != null ) stub.sNewBlankSlide();
  }

  void newImageSlide(byte[] image) {
    // Without a stub, the image bytes are discarded.
    if( stub == null ) return;
    // The image is not a call argument; SnapshotWriter writes it to the stream the server returns.
    java.io.OutputStream out = stub.sNewImageSlide();
    SnapshotWriter writer = new SnapshotWriter(image, out);
    writer.start();
  }

  void newTextSlide() {
    if( stub != null ) stub.sNewTextSlide();
  }

  void newPollSlide() {
    if( stub != null ) stub.sNewPollSlide();
  }

  void newWebSlide(String urlString) {
    if( stub != null ) stub.sNewWebSlide(urlString);
  }

  void newDemoSlide() {
    if( stub != null ) stub.sNewDemoSlide();
  }

  /** Request the server to delete a slide */
  void deleteSlide(SlideC slide) {
    if( stub != null ) stub.sDeleteSlide(slide);
  }

}

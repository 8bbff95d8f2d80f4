package solvovio.capture;

interface CaptureHandler {
  public static final String _active = "active";
  public static final String _sender = "sender";

  void cSetSendStats(boolean enabled);

  void cClearImage();

  /* Inform the client that a full-frame snapshot is coming, and which
   * parameters were used.
   */
  void cBeginFrame(int width, int height, int blockWidth, int blockHeight);

  // Set pixel color map values.
  void cColorMap(int colorCount, byte[] data);

  // Update pixel data starting at x,y with given width and height.
  void cBlock(int blockIndex, int x, int y, int width, int height, byte[] data);

  // Inform the client that the current full-frame's blocks are done.
  void cEndFrame();

  // Inform the client of the current mouse position.
  void cMousePos(int sequence, int x, int y);
}

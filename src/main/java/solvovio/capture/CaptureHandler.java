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
  void cColorMap(int depth, byte[] data);

  // Update pixel data starting at bx,by with given width and height.
  void cBlock(int bx, int by, int w, int h, int encode, byte[] data);

  // Inform the client that the current full-frame's blocks are done.
  void cEndFrame();

  // Inform the client of the current mouse position.
  void cMousePos(int sequence, int x, int y);
}

package solvovio.parts;

/**
  * The messages a ButtonCImpl receives from its peer.
  */
interface ButtonCRemote {
  /**
   * ButtonCImpl applies both straight to its ButtonC.
   */
  public void doSetLabel(String label);
  public void doEnable(boolean flag);
}

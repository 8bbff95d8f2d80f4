/*
 * An annotation that serves as both the mutable and the immutable form. It reads and writes no
 * state of its own, never reports a hit, paints nothing and always returns style 5.
 */
package solvovio.apps.annotation;

import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

class StubAnnotation extends Annotation
    implements MutableAnnotation,ImmutableAnnotation
{
  public StubAnnotation(int type) {
    super(type);
  }
  public StubAnnotation() {
    // The no-argument constructor fixes the type at 51.
    this(51);
  }
  void readState(DataInputStream s) throws IOException {
  }
  void writeState(DataOutputStream s) throws IOException {
  }
  protected boolean isInSelectHitBox(SlideViewScale viewer, int x, int y) {
      return false;
  }
  protected boolean isHit(SlideViewScale viewer, int x, int y) {
    return false;
  }
  public int style(SlideViewScale viewer) {
    return 5;
  }
  protected void paint(Graphics g, SlideViewScale viewer) {
  }
}

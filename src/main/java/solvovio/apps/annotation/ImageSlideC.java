/*
 * Client-side model of an image slide: the server drives it through the c-prefixed calls, which
 * set the image from a URL and keep an ordered list of annotations, and each change notifies views
 * with one of the NOTIFY codes below. Views hit-test the annotations through findAnnotationHit.
 * Requests back to the server go through the stub, which exists only between rpcStart and rpcEnd,
 * so each sending method returns silently while disconnected.
 */
package solvovio.apps.annotation;

import java.awt.Image;
import java.io.IOException;
import java.util.Vector;

import solvovio.rpc.Channel;
import solvovio.rpc.Proxy;

public
class ImageSlideC extends SlideC
implements ImageSlideClient {

  public static final String type = "image";
  public String getType() {
    return type;
  }

  SlideClientContext context;
  String imageURL;
  Image image;

  /**
   * Holds ImmutableAnnotation entries in drawing order, or null while there are none; every reader
   * must check for null rather than for an empty Vector.
   */
  Vector annotations;

  private AnnotationProxy stub;

  public ImageSlideC(SlideClientContext ctx) {
    context = ctx;
  }

  protected void rpcStart(Channel bc) throws IOException {
    stub = new AnnotationProxy(this, bc);
  }
  protected void rpcEnd(Proxy p) {
    stub = null;
  }

  public void cSetURL(String url) {
    imageURL = url;
    image = context.getImage(url);
    notifyViews(NOTIFY_IMAGE_CHANGED);
  }

  public void cAddAnnotation(int idx, int uid, int gen, byte[] data) {
    insertAnnotation(idx, uid, gen, data);
    notifyAnnotationsChanged();
  }

  public void cReplaceAnnotation(int idx, int uid, int gen, byte[] data) {
    setAnnotation(idx, uid, gen, data);
    notifyAnnotationsChanged();
  }

  public void cRemoveAnnotation(int idx) {
    removeAnnotation(idx);
    notifyAnnotationsChanged();
  }

  public void cClearAnnotations() {
    annotations = null;
    notifyAnnotationsChanged();
  }

  public ImmutableAnnotation findAnnotationHit(SlidePanel slidePanel, int x, int y,
                                       ImmutableAnnotation lastAn) {
    if (annotations == null) {
      return null;
    }
    // The search runs from the last element (topmost) down to index 0; with lastAn it resumes just
    // below lastAn, so with four annotations and lastAn at index 2 it tests indices 1 and 0, which
    // lets repeated clicks cycle through overlapping hits.
    int idx = annotations.size() - 1;
    if (lastAn != null) {
      // If lastAn is no longer in the list, indexOf gives -1, idx becomes -2 and the loop is
      // skipped, so the result is null.
      idx = annotations.indexOf(lastAn) - 1;
    }
    while(idx >= 0) {
      ImmutableAnnotation an = (ImmutableAnnotation)annotations.elementAt(idx);
      if (an.selectHit(slidePanel, x, y)) {
        return an;
      }
      idx--;
    }
    return null;
  }

  public ImmutableAnnotation findAnnotationHit(SlidePanel p, int x, int y) {
    return findAnnotationHit(p, x, y, null);
  }

  private void insertAnnotation(int idx, int uid, int gen, byte[] data) {
    if (annotations == null) {
      annotations = new Vector();
    }
    MutableAnnotation an = Annotation.fromBytes(uid, gen, data);
    annotations.insertElementAt((ImmutableAnnotation)an, idx);
  }
  /**
   * Replacing while the list is null is ignored, yet cReplaceAnnotation still notifies views.
   */
  private void setAnnotation(int idx, int uid, int gen, byte[] data) {
    if (annotations == null) {
      return;
    }
    MutableAnnotation an = Annotation.fromBytes(uid, gen, data);
    annotations.setElementAt((ImmutableAnnotation)an, idx);
  }
  private void removeAnnotation(int idx) {
    if (annotations == null) {
      return;
    }
    annotations.removeElementAt(idx);
    // Dropping the Vector once it empties keeps the rule that no annotations means null.
    if (annotations.size() == 0) {
      annotations = null;
    }
  }

  void notifyAnnotationsChanged() {
    notifyViews(NOTIFY_ANNOTATIONS_CHANGED);
  }

  public Image getImage() {
    return image;
  }
  public String getImageURL() {
    return imageURL;
  }
  static final int NOTIFY_IMAGE_CHANGED = 1;
  static final int NOTIFY_ANNOTATIONS_CHANGED = 2;

  public void createAnnotationTool(AnnotationTool tool) {
    if (stub == null) {
      return;
    }
    stub.rpcConnect("createAnnotationTool", tool);
  }

  public void openAnnotationTool(AnnotationTool tool, int uid, int gen) {
    if (stub == null) {
      return;
    }
    // The connect operation carries the annotation's uid and gen as space-separated words after
    // the operation name.
    stub.rpcConnect("openAnnotationTool " + uid + " " + gen, tool);
  }

  public void sendClearAnnotations() {
    if (stub == null) {
      return;
    }
    stub.sClearAnnotations();
  }
  public Vector getAnnotations() {
    return annotations;
  }
}

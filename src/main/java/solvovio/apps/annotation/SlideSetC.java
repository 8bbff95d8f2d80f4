/*
 * Client-side distributed object for one uploaded slide set: it holds the upload host, name and
 * time received over RPC plus a list of slides, and tells registered SlideSetCListeners when
 * either changes. rpcStart attaches an RPC proxy, rpcConnect resolves labels to the slide list or
 * to new slide objects from the context, cSetInfo stores upload details and fires a NAME event,
 * and list changes fire a LIST event.
 */
package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.parts.ListC;
import solvovio.parts.ListCEvent;
import solvovio.parts.ListCListener;
import solvovio.rpc.Channel;
import solvovio.rpc.DOImplementation;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.EventRegistry;

public class SlideSetC
  extends DOImplementation
  implements SlideInfoReceiver, ListCListener
{
  private SlideClientContext context;
  private String uploadHost;
  private String uploadName;
  private String uploadTime;

  private ListC slideList;

  /**
   * Created once in the constructor and refired for every change.
   */
  SlideSetCEvent nameEvent;
  SlideSetCEvent listEvent;

  EventRegistry eventRegistry;

  SlideSetC(SlideClientContext context) {
    slideList = new ListC();
    nameEvent = new SlideSetCEvent(this, SlideSetCEvent.NAME);
    listEvent = new SlideSetCEvent(this, SlideSetCEvent.LIST);
    eventRegistry = new EventRegistry();

    this.context = context;
    slideList.addListCListener(this);
  }

  protected void rpcStart(Channel rpcChannel)
    throws IOException
  {
    // The proxy is built with this object and the channel; no reference to it is kept here.
    new SetInfoRpcProxy(this, rpcChannel);
  }

  /**
   * "slide.x" yields context.newSlideC("x"), "slideList" the shared list, and any other label
   * null.
   */
  protected DistObject rpcConnect(String label, Proxy proxy) {
    if (label.startsWith("slide.")) {
      label = label.substring("slide.".length());
      return context.newSlideC(label);
    }
    else if (label.equals("slideList"))
      return slideList;
    else
      return null;
  }

  public void cSetInfo(String uploadHost, String uploadName,
                       String uploadTime)
  {
    this.uploadHost = uploadHost;
    this.uploadName = uploadName;
    this.uploadTime = uploadTime;
    // Fields are set before firing so listeners read the new values.
    eventRegistry.fire(nameEvent);
  }
  
  public ListC getSlideList() {
    return slideList;
  }

  public int getSlideCount() {
    return slideList.getItemCount();
  }
  
  public String getUploadHost() {
    return uploadHost;
  }

  public String getUploadName() {
    return uploadName;
  }

  public String getUploadTime() {
    return uploadTime;
  }

  public String getName() {
    // Joins name and time with two spaces, e.g. "deck" and "t" give "deck  t".
    return uploadName+"  "+uploadTime;
  }

  public void addSlideSetCListener(SlideSetCListener l) {
    eventRegistry.addListener(l);
  }

  public void removeSlideSetCListener(SlideSetCListener l) {
    eventRegistry.removeListener(l);
  }

  public void listChanged(ListCEvent e) {
    eventRegistry.fire(listEvent);
  }
}

/*
 * A button that acts like a web link: its bindings give an href and a target frame, falling back
 * to applet parameters and fixed defaults. When pressed, it resolves the href against the applet's
 * code base and asks the applet context to show that document in the target.
 */
package solvovio.awt;

import java.applet.Applet;
import java.awt.Event;
import java.net.MalformedURLException;
import java.net.URL;

import solvovio.util.ResourceManager;

/** An <b>IButton</b> that offers link-traversal functions expected from web browsers.
 */

public class LinkButton extends IButton {

  /// Instance fields

  private String linkName;
  private String leapName;
  private String href;
  private String target;
  private String errorMessage;

  /// Static methods

  /** Return the applet parameter named by leap, or orValue if leap is null
    or the applet has no such parameter.
   */
  static private String getParameterOr (Applet applet, String leap, String orValue)  {
    // A null leap skips the lookup, so the fallback value is returned.
    String name = (leap != null)? applet.getParameter(leap) : null;
    if (name != null) return name; else return orValue;
  }
  public static String translateLink (String leapName, Applet applet)  {
    return getParameterOr(applet, leapName, "http://www.vendor.example");
  }

  public static String translateLeap (String leapName, Applet applet) {
    return getParameterOr(applet, leapName, "_top");
  }

  public static URL toURL (String name, Applet applet, String error) {      
    try {
      // A relative href such as "help.html" resolves against the code base; an absolute URL stands
      // alone.
      return new URL(applet.getCodeBase(), name); }
    catch (MalformedURLException ex) {
      System.err.println(error + ": " + ex);
      System.err.println("HREF=" + name);
      ex.printStackTrace(System.err);
      // On a malformed name the error is logged and null is returned, so action shows nothing.
      return null; }}

  //- Constructors

  public LinkButton (ResourceManager bindings, Applet applet)  {
    super(bindings, applet); 
    linkName = bindings.getString("link");
    leapName = bindings.getString("leap");
    // An explicit href binding wins; otherwise the applet parameter named by the link binding is
    // used, else the fixed default.
    href = bindings.getString("href", translateLink(linkName, applet));
    target = bindings.getString("target", translateLeap(leapName, applet));
    errorMessage = bindings.getString("error"); }

  //- Public methods

  public String getURL() { return href; }
  public void setURL (String href) { this.href = href; }
  public String getTarget() { return target; }
  public void setTarget (String target) {
    // Null restores "_top", the same default the constructor uses.
    if (target == null) { this.target = "_top"; } else { this.target = target; }}

  public boolean action (Event evt, Object why) {
    if (evt.target == this && applet != null) {
      URL url = toURL(href, applet, errorMessage);
      if (url != null) { applet.getAppletContext().showDocument(url, target); }}
    // Returning false leaves the event unhandled, so AWT keeps passing it on.
    return false; }

  public String toString () {
    return "LinkButton(" + "link=" + linkName + ",leap=" + leapName +
      ",href=" + href + ",target=" + target + ",error=" + errorMessage + ")" + " {\n" +
      super.toString() + "}\n"; }
}

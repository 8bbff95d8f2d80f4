package solvovio.apps.annotation;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Panel;
import java.net.URL;
import java.util.Vector;

import org.junit.Test;

import solvovio.awt.LMMediaFactory;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.util.ResourceManager;

/**
 * The shipped resource file loads as the applets load it, and every
 * layout of both roles builds once the applet's own components are put
 * into its placeholders (here plain panels stand for them).
 */
public class ResourcesTest {

    // {resource manager under audSlides ("" = audSlides itself), layout key}
    static final String[][] LAYOUTS = {
	{"", "presenter.mainLayout"}, {"", "presenter.secondaryLayout"},
	{"", "presenter.slideLayout"}, {"", "presenter.webConfirmLayout"},
	{"", "presenter.accessoriesLayout"}, {"", "audience.mainLayout"},
	{"", "audience.slideLayout"}, {"", "audience.accessoriesLayout"},
	{"", "setInfoLayout"}, {"", "questionLayout"},
	{"expandedSlideFrame", "layout"},
	{"presenter.accessoriesDialog", "layout"}, {"audience.accessoriesDialog", "layout"},
    };

    public static ResourceManager load() throws Exception {
	final URL base = new URL(ResourcesTest.class.getResource(
			"/solvovio/apps/annotation/resources.txt"), "../../../");
	Applet applet = new Applet();
	applet.setStub(new AppletStub() {
	    public boolean isActive() { return true; }
	    public URL getDocumentBase() { return base; }
	    public URL getCodeBase() { return base; }
	    public String getParameter(String name) { return null; }
	    public AppletContext getAppletContext() { return null; }
	    public void appletResize(int width, int height) { }
	});
	return ResourceManager.getResourceManager(applet, "audSlides",
			"solvovio/apps/annotation/resources.txt", false);
    }

    @Test
    public void everyLayoutOfBothRolesBuilds() throws Exception {
	ResourceManager rm = load();
	assertNotNull("resources", rm);
	LayoutMap.addFactory(new LMMediaFactory(null));
	for (int i = 0; i < LAYOUTS.length; i++) {
	    ResourceManager m = LAYOUTS[i][0].length() == 0 ? rm : rm.getRM(LAYOUTS[i][0]);
	    String where = LAYOUTS[i][0] + " " + LAYOUTS[i][1];
	    assertNotNull(where, m);
	    Vector slots = new Vector();
	    for (;;) {
		LayoutMap map = new LayoutMap(m, LAYOUTS[i][1]);
		for (int k = 0; k < slots.size(); k++)
		    map.put((String)slots.elementAt(k), new Panel());
		try {
		    Component root = map.getRoot();
		    assertTrue(where, root != null);
		    break;
		} catch (LayoutException e) {
		    // a placeholder the applet fills: put it, in source order
		    String msg = String.valueOf(e.getMessage());
		    if (!msg.startsWith("unbound ") || slots.size() > 100)
			fail(where + ": " + msg);
		    // "unbound component NAME", or "unbound STYLE: NAME"
		    int from = msg.indexOf(": ");
		    slots.addElement(msg.substring(from < 0 ? "unbound component ".length() : from + 2));
		}
	    }
	}
    }
}

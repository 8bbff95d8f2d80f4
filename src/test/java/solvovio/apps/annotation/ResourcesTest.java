package solvovio.apps.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Panel;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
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
	// Three directories up from resources.txt is the class path root, from which the resource path
	// resolves.
	final URL base = new URL(ResourcesTest.class.getResource(
			"/solvovio/apps/annotation/resources.txt"), "../../../");
	return ResourceManager.getResourceManager(applet(base, new Vector()), "audSlides",
			"solvovio/apps/annotation/resources.txt", false);
    }

    // an applet at a code base, whose page loads the images it is asked for and keeps their URLs
    static Applet applet(final URL base, final Vector asked) {
	// Only getImage is answered; every other method returns null, so one returning a primitive
	// would throw.
	final AppletContext context = (AppletContext)Proxy.newProxyInstance(
		AppletContext.class.getClassLoader(), new Class[] {AppletContext.class}, new InvocationHandler() {
	    public Object invoke(Object proxy, Method m, Object[] args) {
		if (!m.getName().equals("getImage"))
		    return null;
		// The URLs asked for are kept so a test can count the loads.
		asked.addElement(args[0]);
		return Toolkit.getDefaultToolkit().getImage((URL)args[0]);
	    }
	});
	Applet applet = new Applet();
	applet.setStub(new AppletStub() {
	    public boolean isActive() { return true; }
	    public URL getDocumentBase() { return base; }
	    public URL getCodeBase() { return base; }
	    public String getParameter(String name) { return null; }
	    public AppletContext getAppletContext() { return context; }
	    public void appletResize(int width, int height) { }
	});
	return applet;
    }

    // audSlides of a resource file with defaults and an image index of images cut from images
    static ResourceManager loadOwn(Vector asked) throws Exception {
	// A fixed directory, reused from run to run; the files are rewritten each time.
	File dir = new File(System.getProperty("java.io.tmpdir"), "solvovio-resources-test");
	dir.mkdirs();
	URL gif = ResourcesTest.class.getResource("/solvovio/apps/annotation/images/ok-up.gif");
	// button is cut from ok at 1,2, 20x16; label is cut from button at 3,4, 6x5.
	write(new File(dir, "images.txt"), "ok=" + gif + "\nbutton=ok,1,2,20,16\nlabel=button,3,4,6,5\n");
	write(new File(dir, "resources.txt"), "[imageIndex images.txt]\n"
	      + "[audSlides [name Presenter] [defaults [title Slides]]]\n");
	return ResourceManager.getResourceManager(applet(dir.toURI().toURL(), asked), "audSlides",
			"resources.txt", true);
    }

    static void write(File f, String text) throws Exception {
	FileOutputStream out = new FileOutputStream(f);
	// Written in the platform charset; the text is plain ASCII.
	out.write(text.getBytes());
	out.close();
    }

    @Test
    public void aKeyTheFileLacksHasNoValue() throws Exception {
	ResourceManager rm = loadOwn(new Vector());
	assertEquals("Slides", rm.getString("title"));
	// A key the file lacks gives null, not a default.
	assertEquals(null, rm.getString("subtitle"));
    }

    @Test
    public void anImageCutFromACutImageHasItsOwnSizeAndLoadsThroughThePage() throws Exception {
	Vector asked = new Vector();
	solvovio.awt.PWImage label = loadOwn(asked).getFileImage("label");
	assertEquals(6, label.getWidth());
	assertEquals(5, label.getHeight());
	// One load only: the gif; cutting adds no fetch of its own.
	assertEquals(1, asked.size());
    }

    @Test
    public void everyLayoutOfBothRolesBuilds() throws Exception {
	ResourceManager rm = load();
	assertNotNull("resources", rm);
	LayoutMap.addFactory(new LMMediaFactory(null));
	for (int i = 0; i < LAYOUTS.length; i++) {
	    // An empty first entry means the top resource manager itself.
	    ResourceManager m = LAYOUTS[i][0].length() == 0 ? rm : rm.getRM(LAYOUTS[i][0]);
	    String where = LAYOUTS[i][0] + " " + LAYOUTS[i][1];
	    assertNotNull(where, m);
	    Vector slots = new Vector();
	    // Each failed build names one unbound placeholder; it is added and the map rebuilt from
	    // scratch until the root builds.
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
		    // String.valueOf turns a null message into "null", which fails here; more than 100
		    // placeholders is treated as a loop.
		    if (!msg.startsWith("unbound ") || slots.size() > 100)
			fail(where + ": " + msg);
		    // "unbound component NAME", or "unbound STYLE: NAME"
		    int from = msg.indexOf(": ");
		    // "unbound component chat" gives "chat"; "unbound button: ok" gives "ok".
		    slots.addElement(msg.substring(from < 0 ? "unbound component ".length() : from + 2));
		}
	    }
	}
    }
}

/*
 * Runs the slide-viewing side of an auditorium applet. It first waits for a companion applet whose
 * pwuid parameter matches and reports start-up progress to it. On the first RPC connection it
 * builds the shared parts, the resource manager and the layout. Slide changes arrive as
 * SlideDisplayC events, become URLs, and are pushed to browser frames through showDocument;
 * stateLock gates this until cShowMain has run and while paused. When DonorPanel.needBB94Fix is
 * set, donor pages are requested again on WakeupMsg timers until their panels report showing.
 * Subclasses supply loadLayout, setInteractive and setOwnerBrandImage, and may override onUpdate,
 * which runs from the event queue after scheduleUpdate.
 */
package solvovio.apps.annotation;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observer;

import solvovio.awt.DonorPanel;
import solvovio.awt.IButton;
import solvovio.awt.ILabel;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.LinkButton;
import solvovio.awt.MsgArea;
import solvovio.awt.PWFrame;
import solvovio.awt.PWImage;
import solvovio.awt.image.PngImageProducer;
import solvovio.capture.LCRecvC;
import solvovio.capture.LCXmitC;
import solvovio.debuglog.DebugLog;
import solvovio.debuglog.DebugLogApplet;
import solvovio.parts.IntC;
import solvovio.parts.IntCEvent;
import solvovio.parts.IntCListener;
import solvovio.parts.PWExposer;
import solvovio.parts.StringC;
import solvovio.pod.MsgQueue;
import solvovio.pod.Wakeable;
import solvovio.pod.WakeupMsg;
import solvovio.rpc.Channel;
import solvovio.rpc.DistObject;
import solvovio.rpc.Proxy;
import solvovio.util.EnvironmentProperties;
import solvovio.util.ResourceManager;

//=========================================================================
//
//	AuditoriumSlidesApplet
//
//=========================================================================
abstract class AuditoriumSlidesApplet
	extends
	  AuditoriumApplet
	implements
	  SlideViewerClient,
	  SlideClientContext, Wakeable,
	  IntCListener,
	  SlideDisplayCListener
{
//	data...

	private static final boolean browserIsIE4 = EnvironmentProperties.browserIE4();
	/**
	 * URLs already handed to prefetchUrl. The entry is added before the first attempt, so a URL is
	 * fetched at most once even if every attempt fails.
	 */
	private Hashtable loadedUrls = new Hashtable();
	/**
	 * prefetchUrl makes up to MAX_RETRIES attempts and sleeps RETRY_DELAY_MS after each failed
	 * one, so a URL that never loads holds the caller for at least three seconds.
	 */
	private static final int MAX_RETRIES = 3;
	private static final int RETRY_DELAY_MS = 1000;

	/**
	 * Wrapped in a ForwardingPanel and handed to the standIn applet by takeOverFromStandIn.
	 */
	Component contentComponent;

	private ResourceManager resourceManager;
	private String ccVersion;
	private String cCode;
	private String pwuid;
	private String sessionTag;
	/**
	 * Base for the elapsed time printed by consoleLog. It comes from the time0 parameter, or from
	 * the moment init ran if that parameter is missing or not a number.
	 */
	private long startTime;

	/**
	 * Set by waitForStandIn. Every progress report and callStandIn goes through its update method,
	 * and notifyStandIn throws while it is null.
	 */
	private Observer standIn;
	static final String STAND_IN_APPLET_CLASS_NAME = "solvovio.apps.aud.StandInApplet";

	/**
	 * Step names for setProgress. setProgress compares a step by reference with the last one, so
	 * passing the same field twice is ignored, while an equal string built elsewhere would not be.
	 */
	public final String _initStandIn = "initStandIn";
	public final String _createParts = "createParts";
	public final String _getResMgr = "getResMgr";
	public final String _getImages = "getImages";
	public final String _preImages = "preImages";
	public final String _getLayout = "getLayout";
	public final String _rpcConnect = "rpcConnect";
	public final String _cShowMain = "cShowMain";

	/**
	 * Caps progressTimes. Steps after the eighth are still reported, but their times are not kept.
	 * progressCount is the number of filled slots and is handed with the array to
	 * healthSensor.nowShowingMain.
	 */
	private final int MAX_PROGRESS_STEPS = 8;
	private String lastProgress;
	private long[] progressTimes = new long[MAX_PROGRESS_STEPS];
	private int progressCount;

	/**
	 * Armed by doStart when a standIn exists and cleared by takeOverFromStandIn, so contents are
	 * installed at most once per start.
	 */
	protected boolean takeOver = false;
	protected SlideViewerServerProxy server;
	boolean showHome = false;
	/**
	 * Set in init from msgQueue(). Every WakeupMsg is built on it, and showExpandedFrame and
	 * requestAuthentication lock on it.
	 */
	MsgQueue eventQueue;
	HealthSensorC healthSensor = new HealthSensorC();
	/**
	 * Shared by every AnnotatedImageSlideView that newSlideView creates.
	 */
	ImagePrefetchCache imageCache = new ImagePrefetchCache(1, 6, healthSensor);

	DebugLog debugLog;

	StringC auditoriumNameC;
	StringC auditoriumTagC;
	IntC authorizedC;
	IntC canSetNameC;
	SlideDisplayC slideDisplay;
	LCRecvC lcRecv;
	LCXmitC lcXmit;

	/**
	 * Name-to-object table filled through registerObject in initParts and read by rpcConnect.
	 * Registering a name twice keeps the last object.
	 */
	Hashtable distObjects = new Hashtable(43);

	/**
	 * The three wakeups are created in initParts, and wakeup tells them apart by identity.
	 */
	private WakeupMsg mainWakeup;
	private WakeupMsg primaryRetryWakeup;
	private WakeupMsg secondaryRetryWakeup;
	private static final int RETRY_INTERVAL_MS = 5000;
	/**
	 * Donor pages are requested again every RETRY_INTERVAL_MS, and each retry chain makes at most
	 * MAX_DONOR_RETRIES requests.
	 */
	private static final int MAX_DONOR_RETRIES = 5;
	private int primaryRetries;
	private int secondaryRetries;

	/**
	 * buildLayout sets this to the layout root. finishInitialization reads the slidearea
	 * parameters and registers the donor panel only when it is non-null.
	 */
	Component primaryDonorComponent;
	String slideFrameName;
	String slidePanelName;
	URL slideDonorUrl;
	/**
	 * finishInitialization sets up the secondary donor only when this is non-null.
	 */
	Component secondaryDonorComponent;
	String secondaryFrameName;
	String secondaryPanelName;
	URL secondaryDonorUrl;

	String slideLeapFrameName;
	String otherLeapFrameName;

	BrandPanel brandPanel;
	ILabel brandLabel;

	// donor display state, guarded by stateLock.

	private Object stateLock = new Object();
	/**
	 * current values hold what should be displayed, and shown values hold what updateDonors last
	 * pushed. They are compared by reference, and setting a shown value to null makes the next
	 * updateDonors push again.
	 */
	private URL currentSlideUrl;
	private URL shownSlideUrl;
	private URL currentSecondaryUrl;
	private URL shownSecondaryUrl;
	/**
	 * cShowMain sets mainShowStarted. onPause sets suspended, and doStart and onStartCancelled
	 * clear it. While the show has not started or is suspended, updateDonors does nothing.
	 */
	private boolean mainShowStarted = false;
	private boolean suspended = false;

	SlidePanel slidePanel;
	MsgArea messageArea;

	/**
	 * action sends clicks on this button to requestAuthentication.
	 */
	private Component requestAuthButton;
	IButton expandButton;
	Container expandCard;
	/**
	 * rebuildFrame builds the frame around expandedRoot. frameWidth and frameHeight size only the
	 * first frame; later frames take the previous frame's size.
	 */
	private PWFrame		expandedFrame;
	private String		frameTitle;
	private SlidePanel	expandedSlidePanel;
	private Component	expandedRoot;
	private int			frameWidth;
	private int			frameHeight;

	Container rootContainer;

	protected boolean presenter = false;
	protected boolean participant = false;
	private boolean initialized = false;
	private String ownerBrandName;

	/**
	 * Type keys shared by newSlideC, registerSlideManagers and newSlideView. Both factories return
	 * null for any type outside these five.
	 */
	static final String IMAGE_SLIDE_TYPE = "image";
	static final String POLL_SLIDE_TYPE = "poll";
	static final String WEB_SLIDE_TYPE = "web";
	static final String TEXT_SLIDE_TYPE = "text";
	static final String DEMO_SLIDE_TYPE = "demo";

	/**
	 * Per-type sub-managers, filled by registerSlideManagers during the first rpcStart.
	 */
	private Hashtable slideResourceManagers = new Hashtable(7);
	private URL creditsUrl;
	/**
	 * The slide URL in effect when mouseDown switched to the credits page, restored when it
	 * switches back.
	 */
	private URL savedSlideUrl;

	//	--------------------------------------------------------------------------------

	private void prefetchUrl(URL url) {
		// Works only when the IE4 check holds and the URL is not yet in loadedUrls. The body is
		// read to the end and discarded, and the request asks the server to close the connection
		// afterwards.
		if (browserIsIE4 && loadedUrls.get(url) == null) {
			loadedUrls.put(url, "done");
			boolean successful = false;
			for (int i = 0; !successful && i < MAX_RETRIES; i++) {
				InputStream in = null;
				try {
					URLConnection connection = url.openConnection();
					connection.setRequestProperty("Connection", "Close");
					in = new BufferedInputStream(connection.getInputStream());
					while (in.read() >= 0)
						continue;
					in.close();
					successful = true;
				} catch (IOException ignore) {
					// After a failure the stream is closed if it was opened, then the loop sleeps.
					// The sleep also follows the last failed attempt.
					try {
						if (in != null)
							in.close();
					} catch (IOException ignore2) {
					}
					try {
						Thread.sleep(RETRY_DELAY_MS);
					} catch (InterruptedException ignore1) {
						// nothing
					}
				}
			}
		}
	}

	private void waitForStandIn() {
		// Created here because setProgress, called on a match below, logs through debugLog.
		debugLog = new DebugLog(String.valueOf(this) + "(" + sessionTag + ")");
		// Polls every 100 ms with no limit, so init does not continue until a match is found.
		for (;;) {
			Enumeration applets = null;
			try {
				// A NullPointerException from getApplets is logged and treated as an empty list,
				// so the loop simply tries again.
				applets = getAppletContext().getApplets();
			} catch (NullPointerException e) {
				debugLog.log("NullPointer from getApplets()");
			}
			int n = 0;
			while (applets != null && applets.hasMoreElements()) {
				n++;
				Object o = applets.nextElement();
				Applet applet = (o instanceof Applet) ? (Applet) o : null;
				// A match must be an Applet and an Observer, have exactly the class name
				// STAND_IN_APPLET_CLASS_NAME, and carry a pwuid parameter equal to ours. Any other
				// applet is skipped.
				if (applet != null && applet instanceof Observer && applet.getClass().getName().equals(STAND_IN_APPLET_CLASS_NAME) && this.pwuid.equals(applet.getParameter("pwuid"))) {
					this.standIn = (Observer) applet;
					this.setProgress(this._initStandIn, 0);
					return;
				}
			}
			// not found
			debugLog.log("no standIn found yet, checked " + n);
			try {
				Thread.sleep(100);
			} catch (InterruptedException ignore) {
				// nothing
			}
		}
	}

	private void notifyStandIn(Object[] arg) {
		if (this.standIn != null) {
			// update receives the whole array with a null Observable. Slot 0 holds the command
			// name.
			this.standIn.update(null, arg);
		} else {
			throw new IllegalArgumentException("No stand-in to call!");
		}
	}

	private Object callStandIn(String methodName, Object firstArg) {
		Object[] arg = {methodName, firstArg};
		notifyStandIn(arg);
		// Slot 0 is read back after update returns, so the callee reports a result by overwriting
		// it. If the callee leaves it untouched, the method name comes back.
		return arg[0]; // result.
	}

	protected void setProgress(String step, int percent) {
		// Compares by reference with the step stored at the end of the previous call.
		if (step == lastProgress) {
			// same step as last reported: nothing to do
			return;
		}
		if (progressCount < progressTimes.length) {
			progressTimes[progressCount++] = System.currentTimeMillis();
		}
		debugLog.log("setProgress " + percent + "%, " + step);
		// notifyStandIn throws IllegalArgumentException when there is no standIn, so setProgress
		// may run only after waitForStandIn has succeeded.
		this.notifyStandIn(new Object[]{"showStatus", new Integer(percent), step});
		lastProgress = step;
	}

	protected boolean haveStandIn() {
		if (this.standIn == null) {
			return false;
		} else {
			return true;
		}
	}

	protected void takeOverFromStandIn() {
		if (haveStandIn() && takeOver) {
			takeOver = false;
			callStandIn("installContents", new ForwardingPanel(this, contentComponent));
		}
	}

	//	--------------------------------------------------------------------------------

	final Object registerObject(String key, DistObject obj) {
		distObjects.put(key, obj);
		return obj;
	}

	final StringC createStringC(String key) {
		StringC obj = new StringC();
		registerObject(key, obj);
		return obj;
	}

	final IntC createIntC(String key) {
		IntC obj = new IntC();
		registerObject(key, obj);
		return obj;
	}

	//	--------------------------------------------------------------------------------

	final void scheduleUpdate() {
		// onUpdate runs later, when the event queue delivers this message to wakeup. initParts
		// must have created mainWakeup first.
		mainWakeup.enqueue();
	}

	void onUpdate() {
	} //	Override!

	public void wakeup(WakeupMsg msg) {
		// Each message is matched by identity against the three created in initParts. Anything
		// else goes to the superclass.
		if (msg == mainWakeup) {
			this.onUpdate();
		} else if (msg == primaryRetryWakeup) {
			this.onPrimaryWakeup();
		} else if (msg == secondaryRetryWakeup) {
			this.onSecondaryWakeup();
		} else {
			super.wakeup(msg);
		}
	}

	private URL appendHealthParam(URL url, int val) {
		String s = url.toString();
		String delim = (s.indexOf("?") < 0) ? "?" : "&";
		return resolveUrl(s + delim + "health=" + val);
	}

	private void showCurrentSlide() {
		if (DonorPanel.needBB94Fix) {
			// Reference comparison. Showing the donor page starts a fresh chain with the full
			// retry budget.
			if (currentSlideUrl == slideDonorUrl) {
				primaryRetries = MAX_DONOR_RETRIES;
				retryPrimaryShow();
			} else {
				// Cancelling means a retry left over from an earlier donor page no longer fires.
				primaryRetryWakeup.cancel();
				showTarget(currentSlideUrl, slideFrameName);
			}
		} else {
			showTarget(currentSlideUrl, slideFrameName);
		}
	}

	private void retryPrimaryShow() {
		// With MAX_DONOR_RETRIES at 5, one chain sends health values 5, 4, 3, 2 and 1, each
		// followed by a wake after RETRY_INTERVAL_MS, then stops.
		if (primaryRetries > 0) {
			primaryRetryWakeup.cancel();
			showTarget(appendHealthParam(slideDonorUrl, primaryRetries), slideFrameName);
			primaryRetryWakeup.enqueueAfter(RETRY_INTERVAL_MS);
			primaryRetries--;
		}
	}

	private void onPrimaryWakeup() {
		synchronized (stateLock) {
			// Retries only while the donor is still the wanted slide and its panel is not showing.
			// If the show has not started or is paused, shownSlideUrl is cleared instead, so the
			// next updateDonors restarts a full chain through showCurrentSlide.
			if (currentSlideUrl == slideDonorUrl && !DonorPanel.isShowing(slidePanelName)) {
				// donor panel is not showing yet
				if (!mainShowStarted || suspended) {
					// We must delay the retry until it's convenient.
					shownSlideUrl = null;
				} else {
					retryPrimaryShow();
				}
			}
		}
	}

	private void showSecondary() {
		if (DonorPanel.needBB94Fix) {
			// When BB94Fix is on, the request always uses secondaryDonorUrl plus the health
			// parameter, whatever currentSecondaryUrl holds.
			secondaryRetries = MAX_DONOR_RETRIES;
			retrySecondaryShow();
		} else {
			showTarget(currentSecondaryUrl, secondaryFrameName);
		}
	}

	private void retrySecondaryShow() {
		if (secondaryRetries > 0) {
			secondaryRetryWakeup.cancel();
			showTarget(appendHealthParam(secondaryDonorUrl, secondaryRetries), secondaryFrameName);
			secondaryRetryWakeup.enqueueAfter(RETRY_INTERVAL_MS);
			secondaryRetries--;
		}
	}

	private void onSecondaryWakeup() {
		synchronized (stateLock) {
			// Unlike the primary check, this tests only the presenter flag and whether the panel
			// is showing, not which URL is current.
			if (presenter && !DonorPanel.isShowing(secondaryPanelName)) {
				// donor panel is not showing yet
				if (!mainShowStarted || suspended) {
					// We must delay the retry until it's convenient.
					shownSecondaryUrl = null;
				} else {
					retrySecondaryShow();
				}
			}
		}
	}

	WakeupMsg newWakeup() {
		// Every wakeup is delivered through eventQueue to this applet's wakeup, so init must have
		// set eventQueue first.
		return new WakeupMsg(eventQueue, this);
	}

	void initParts() {
		// These keys are the names rpcConnect looks up when the server connects an object.
		auditoriumNameC = createStringC("auditoriumName");
		auditoriumTagC = createStringC("auditoriumTagA");
		authorizedC = createIntC("authorized");
		authorizedC.addIntCListener(this);
		canSetNameC = createIntC("canSetName");
		registerObject("slideDisplay", slideDisplay = new SlideDisplayC(this));
		registerObject("lcRecv", this.lcRecv = new LCRecvC());
		if (this.presenter || this.participant) {
			// Without presenter or participant rights, lcXmit stays null, and DemoSlideView
			// receives null.
			registerObject("lcXmit", this.lcXmit = new LCXmitC());
		}
		registerObject("sensor", healthSensor);
		mainWakeup = this.newWakeup();
		primaryRetryWakeup = this.newWakeup();
		secondaryRetryWakeup = this.newWakeup();
	}

	//	--------------------------------------------------------------------------------

	protected void makeLoginButton(LayoutMap m, String name) throws LayoutException {
		this.requestAuthButton = this.makeSetName(m, name);
	}

	protected IButton makeSetName(LayoutMap m, String name) throws LayoutException {
		IButton button = LayoutFactory.createAppletButton(m, name, this);
		// Links the button to canSetNameC through a PWExposer.
		new PWExposer(button, canSetNameC);
		return button;
	}

	//	--------------------------------------------------------------------------------
	
	private void loadExpandedLayout() throws LayoutException {
		try {
			// Reads title, width and height from the expandedSlideFrame resource; width and height
			// default to 600 and 440.
			ResourceManager rm = this.resourceManager.getRM("expandedSlideFrame");
			frameTitle = rm.getString("title");
			frameWidth = rm.getInt("width", 600);
			frameHeight = rm.getInt("height", 440);
			LayoutMap m = new LayoutMap(rm, "layout");
			// A second SlidePanel on the same slideDisplay, so the expanded frame follows the same
			// slide as the main panel.
			this.expandedSlidePanel = LayoutFactory.createSlidePanel(m, "slide", this, slideDisplay);
			this.expandedRoot = m.getRoot();
		} catch (LayoutException le) {
			le.printStackTrace();
			// Printed and rethrown, so rebuildFrame is not reached when the layout fails.
			throw le;
		}
		
		rebuildFrame();
	}

	private void rebuildFrame() {
		PWFrame oldFrame = expandedFrame;
		
		expandedFrame = new PWFrame();
		expandedFrame.setTitle(frameTitle);
		expandedFrame.hideOnClose = true;
		expandedFrame.setLayout(new BorderLayout());
		expandedFrame.add("Center", expandedRoot);
		expandedFrame.pack();
		expandedFrame.pack();
		if (null != oldFrame) {
			// The new frame takes the old frame's historical location and size before the old one
			// is disposed.
			expandedFrame.reshape(oldFrame.getHistoricalLocation(), oldFrame.getHistoricalSize());
			oldFrame.dispose();
		} else {
			expandedFrame.resize(frameWidth, frameHeight);
		}
	}
	
	private void fitFrameToScreen() {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension frameSize = expandedFrame.size();
		Point frameLoc = expandedFrame.location();
		Dimension contentSize = expandedRoot.preferredSize();
		Insets frameInsets = expandedFrame.insets();
		
		// The frame grows to fit the content but never shrinks. For example, a 1024x768 screen, a
		// 400x300 frame at (600,100), content of 500x350, side insets of 4, a top inset of 24 and
		// a bottom inset of 4 give 508x378.
		int newW = Math.max(contentSize.width + frameInsets.left + frameInsets.right, frameSize.width);
		int newH = Math.max(contentSize.height + frameInsets.top + frameInsets.bottom, frameSize.height);
		
		newW = Math.min(newW, screenSize.width);
		newH = Math.min(newH, screenSize.height);
		// The frame is moved only if it fit on screen before growing and would overflow after. In
		// the example, 600+508 exceeds 1024, so x becomes 516; 100+378 fits, so y stays 100.
		if (frameLoc.x + frameSize.width <= screenSize.width &&	frameLoc.x + newW > screenSize.width) {
			frameLoc = new Point(screenSize.width - newW, frameLoc.y);
		}
		if (frameLoc.y + frameSize.height <= screenSize.height &&	frameLoc.y + newH > screenSize.height) {
			frameLoc = new Point(frameLoc.x, screenSize.height - newH);
		}

		expandedFrame.reshape(frameLoc, new Dimension(newW, newH));			
	}

	void showExpandedFrame() {
		synchronized (eventQueue) {
			if (expandedSlidePanel.hasView(slideDisplay.getSlide())) {
				// When showMightFail reports true, the frame is rebuilt before showing.
				if (expandedFrame.showMightFail()) {
					rebuildFrame();
				}
				fitFrameToScreen();
				expandedFrame.tryShow();
			}
		}
	}

	private void updateCardView() {
		// The card keys show and hide match names in the layout; hiding also closes an open
		// expanded frame.
		if (expandedSlidePanel.hasView(slideDisplay.getSlide())) {
			showCard(expandCard, "show");
		} else {
			showCard(expandCard, "hide");
			expandedFrame.hide();
		}
	}
	//	--------------------------------------------------------------------------------

	void onStopped() {
	}

	final void showCard(Container panel, String key) {
		// A null panel is ignored, so a layout without an expand card still works.
		if (panel != null) {
			((CardLayout) panel.getLayout()).show(panel, key);
		}
	}

	abstract void setInteractive(boolean state);

	final void checkAuthorization() {
		// Positive enables interaction, negative reports an error and stops, and zero leaves
		// everything as it is.
		int state = this.authorizedC.intValue();
		if (state > 0) {
			setInteractive(true);
		} else if (state < 0) {
			showError("You are not currently authorized.");
			onStopped();
		}
	}

	final void showTarget(URL url, String target) {
		if (url == null || target == null) {
			return;
		}
		AppletContext ac = getAppletContext();
		// Reference comparison, so only the exact donor URL objects are prefetched; URLs built by
		// appendHealthParam are new objects and do not match.
		if (url == slideDonorUrl || url == secondaryDonorUrl) {
			prefetchUrl(url);
		}
		consoleLog(target + " " + url);
		// Reference comparison with slideFrameName. Slide-frame URLs are sent through leapUrl into
		// slideLeapFrameName; every other target gets the URL directly.
		if (target == this.slideFrameName) {
			URL newUrl = leapUrl(url.toExternalForm());
			if (newUrl != null) {
				ac.showDocument(newUrl, slideLeapFrameName);
			}
		} else {
			ac.showDocument(url, target);
		}
	}

	private URL leapUrl(String url) {
		return resolveUrl("url-leap?pwuid=" + pwuid + "&url=" + URLEncoder.encode(url));
	}

	//	--------------------------------------------------------------------------------

	private void appendTime(StringBuffer s, int n, long m) {
		// Prints the higher digits first by recursion. Level 1 prints hundredths, level 2 prints a
		// point and then tenths, and level 3 prints units. Levels 4 and 5 print a space when no
		// digits remain, and nothing beyond level 9 is printed. For 1234 the output is " 12.34",
		// and for 5 it is "  0.05".
		if (n > 9) {
			return;
		}
		if (n < 5 || m > 9) {
			appendTime(s, n + 1, m / 10);
		}
		if (n == 2) {
			s.append('.');
		}
		if (n < 4 || m > 0) {
			s.append(m % 10);
		} else {
			s.append(' ');
		}
	}

	protected void consoleLog(String msg) {
		if (debugLog != null) {
			debugLog.log(msg);
		}
		StringBuffer sb = new StringBuffer(80);
		sb.append("*Main.").append(sessionTag);
		sb.append(" ");
		// Elapsed milliseconds are rounded to hundredths: 12345 ms becomes (12345+5)/10 = 1235,
		// printed as " 12.35s".
		appendTime(sb, 1, (System.currentTimeMillis() - startTime + 5) / 10);
		sb.append("s ").append(msg);
		System.err.println(sb.toString());
	}

	void showError(String msg) {
		showMessage(msg, true);
	}

	/**
	 * The takeOver parameter hides the field; it only decides whether takeOverFromStandIn runs.
	 */
	protected void showMessage(String msg, boolean takeOver) {
		if (debugLog != null) {
			debugLog.log("showMessage " + msg);
		}
		if (messageArea != null) {
			messageArea.setText(msg);
		} else {
			System.err.println(msg);
		}
		// Every message, error or not, turns interaction off.
		setInteractive(false);
		if (takeOver) {
			takeOverFromStandIn();
		}
	}

	//	--------------------------------------------------------------------------------

	abstract void loadLayout(ResourceManager rm) throws LayoutException;

	protected void finishInitialization() {
		if (primaryDonorComponent != null) {
			slideDonorUrl = resolveUrl(getParameter("slideareaDonor"));
			slidePanelName = getParameter("slideareaPanel");
			slideFrameName = getParameter("slideareaFrame");
			slideLeapFrameName = getParameter("slideLeapFrame");
			DonorPanel.acceptDonors(slidePanelName, primaryDonorComponent);
			slideDisplay.addSlideDisplayCListener(this);
			// Subscribes for slide changes and then pushes the current slide once, so the donor
			// state matches before any event arrives.
			this.slideShownChanged();
		}
		if (secondaryDonorComponent != null) {
			secondaryDonorUrl = resolveUrl(getParameter("secondaryDonor"));
			secondaryFrameName = getParameter("secondaryFrame");
			secondaryPanelName = getParameter("secondaryPanel");
			DonorPanel.acceptDonors(secondaryPanelName, secondaryDonorComponent);
			setSecondaryUrl(secondaryDonorUrl);
		}
		otherLeapFrameName = getParameter("otherLeapFrame");
	}

	protected String protocolBase() {
		return "solvovio.apps.aud.slides?cCode=" + cCode + "&pwuid=" + pwuid;
	}

	public void init() {
		super.init();
		setBackground(Color.yellow);
		this.ccVersion = this.getParameter("ccversion");
		this.cCode = this.getParameter("cCode");
		this.pwuid = this.getParameter("pwuid");
		// cCode may contain both letters, making the applet both presenter and participant.
		this.presenter = (cCode.indexOf('P') >= 0);
		this.participant = (cCode.indexOf('R') >= 0);

		// setup sessionTag & startTime for consoleLog fcn
		int k = pwuid.lastIndexOf('_');
		// Takes the text after the last underscore. Without one, it takes the last three
		// characters, padded with X when shorter: ab gives Xab, abcdef gives def.
		sessionTag = k >= 0 ? pwuid.substring(k + 1) : ("XXX" + pwuid).substring(pwuid.length());
		try {
			// Long.parseLong also throws NumberFormatException for a missing parameter, so that
			// case falls back too.
			startTime = Long.parseLong(getParameter("time0"));
		} catch (NumberFormatException e) {
			startTime = System.currentTimeMillis();
		}

		// Blocks here until the companion applet is on the page.
		waitForStandIn();

		if (this.standIn != null) {
			callStandIn("remoteDebug", new DebugLogApplet(this.getClass().getName(), this.getCodeBase()));
		}

		eventQueue = this.msgQueue();
	}

	public void destroy() {
		// Stopping and disposing hold the message-queue lock, so they cannot interleave with
		// queued work that holds it.
		synchronized (msgQueue()) {
			onStopped();
			if (expandedFrame != null) {
				expandedFrame.dispose();
			}
		}
		// Donor panel names are set only by finishInitialization; a null name means that donor was
		// never registered.
		if (slidePanelName != null) {
			DonorPanel.release(slidePanelName);
		}
		if (secondaryPanelName != null) {
			DonorPanel.release(secondaryPanelName);
		}
		super.destroy();
	}

	protected boolean doStart() {
		// Re-arms takeOver for this start. Clearing suspended alone does not push donors; that
		// happens in onStartCancelled or the next updateDonors.
		takeOver = haveStandIn();
		synchronized (stateLock) {
			suspended = false;
		}
		return true;
	}

	final URL resolveUrl(String str) {
		try {
			// Relative strings are resolved against the document base. A malformed one prints a
			// trace and returns null, which showTarget ignores.
			return new URL(getDocumentBase(), str);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void rpcStart(Channel channel) throws IOException {
		super.rpcStart(channel);

		try {
			// If the proxy cannot be built, the channel's closed reason is shown, or an expiry
			// message when there is no channel, and the exception is passed on.
			this.server = new SlideViewerServerProxy(this, channel);
		} catch (IOException e) {
			String reason = "Client has expired.";
			if (channel != null) {
				reason = mapClosedReason(channel.closedReason());
			}
			showError(reason);
			throw e;
		}

		// Runs only on the first successful connection. Progress percentages differ by role: a
		// presenter reports 1 and 3, and others report 3 and 7.
		if (!this.initialized) {
			try {
				this.setProgress(this._createParts, (this.presenter ? 1 : 3));
				this.initParts();
				this.setProgress(this._getResMgr, (this.presenter ? 3 : 7));
				this.resourceManager = ResourceManager.getResourceManager(this, "audSlides", getParameter("resources"), this.debug);
				if (this.resourceManager == null) {
					throw new LayoutException("Error: couldn't get resMgr for audSlides from" + getParameter("resources"));
				} else {
					this.registerSlideManagers(resourceManager);
					this.loadLayout(this.resourceManager);
					this.finishInitialization();
				}
				// Set only after everything succeeds, so a LayoutException leaves it false and a
				// later rpcStart runs the whole sequence again.
				this.initialized = true;
			} catch (LayoutException le) {
				le.printStackTrace();
				showError("LayoutException!");
				// A layout failure closes the channel.
				channel.close("LayoutException");
			}
		}

		// The background is set yellow in init, green here and red in rpcEnd.
		setBackground(Color.green);
	}

	void showClosedReason(String reason) {
		showError(mapClosedReason(reason));
	}

	protected final Proxy getServerProxy() {
		return this.server;
	}

	public void rpcEnd(Proxy proxy) {
		// Clearing server makes requestAuthentication do nothing until the next rpcStart.
		this.server = null;
		showError(mapClosedReason(proxy));
		onStopped();
		setBackground(Color.red);
	}

	public DistObject rpcConnect(String name, Proxy proxy) {
		this.setProgress(this._rpcConnect, (this.presenter ? 91 : 95));
		// Returns null for a name that was never registered.
		return (DistObject) this.distObjects.get(name);
	}

	void onStartCancelled() {
		// Clears the pause and pushes any URL changes that arrived while suspended.
		synchronized (stateLock) {
			suspended = false;
			updateDonors();
		}
	}

	void onPause() {
		synchronized (stateLock) {
			suspended = true;
		}
	}

	public boolean action(Event evt, Object arg) {
		if (evt.target == this.requestAuthButton) {
			this.requestAuthentication();
			return true;
		} else {
			return super.action(evt, arg);
		}
	}

	void requestAuthentication() {
		synchronized (eventQueue) {
			if (server != null) {
				server.sRequestAuthentication();
			}
		}
	}

	//	--------------------------------------------------------------------------------

	final InfoPanel createInfoPanel(LayoutMap m, String name, StringC c) throws LayoutException {
		// Each create helper builds its widget from the named sub-resource and stores it in the
		// map under the same name.
		InfoPanel obj = new InfoPanel(m.getRM(name), c);
		m.put(name, obj);
		return obj;
	}

	final LinkButton createLinkButton(LayoutMap m, String name) throws LayoutException {
		LinkButton obj = new LinkButton(m.getRM(name), this);
		m.put(name, obj);
		return obj;
	}

	final BrandPanel createBrandPanel(LayoutMap m, String name) throws LayoutException {
		BrandPanel obj = new BrandPanel(m.getRM(name), this);
		m.put(name, obj);
		return obj;
	}

	final CommandButton createExpandButton(LayoutMap m, String name) throws LayoutException {
		CommandButton obj = new CommandButton(m.getRM(name), this);
		m.put(name, obj);
		return obj;
	}

	final void buildLayout(LayoutMap m) throws LayoutException {
		// Order matters: loadExpandedLayout needs slideDisplay, and the root set last becomes
		// primaryDonorComponent, which finishInitialization checks.
		slidePanel = LayoutFactory.createSlidePanel(m, "slide", this, this.slideDisplay);
		slidePanel.setParticipant(this.participant);
		expandButton = createExpandButton(m, "expand");
		expandCard = (Container) m.get("expandCard");
		loadExpandedLayout();

		if (m.has("pwBrand")) {
			brandPanel = createBrandPanel(m, "pwBrand");
		}
		rootContainer = (Container) m.getRoot();
		primaryDonorComponent = rootContainer;
	}

	//	--------------------------------------------------------------------------------

	void setSlideUrl(URL url) {
		synchronized (stateLock) {
			// Callers hold stateLock here; mouseDown already holds it, and the lock is reentrant.
			currentSlideUrl = url;
			updateDonors();
		}
	}

	void setSecondaryUrl(URL url) {
		synchronized (stateLock) {
			currentSecondaryUrl = url;
			updateDonors();
		}
	}

	private void updateDonors() {
		// Until cShowMain runs, or while paused, changes are only recorded; the shown values stay
		// behind and are pushed when this runs again.
		if (!mainShowStarted || suspended) {
			return;
		}
		if (shownSlideUrl != currentSlideUrl) {
			this.showCurrentSlide();
			shownSlideUrl = currentSlideUrl;
		}
		if (shownSecondaryUrl != currentSecondaryUrl) {
			this.showSecondary();
			shownSecondaryUrl = currentSecondaryUrl;
		}
	}

	//	--------------------------------------------------------------------------------

	public void cShowInit() {
	}

	public void cShowMain() {
		// Reports 100%, queues an update, applies authorization and installs contents before
		// allowing donor pushes, then passes the recorded step times to the health sensor.
		this.setProgress(this._cShowMain, 100);
		scheduleUpdate();
		this.checkAuthorization();
		takeOverFromStandIn();
		synchronized (stateLock) {
			mainShowStarted = true;
			updateDonors();
		}
		this.healthSensor.nowShowingMain(progressTimes, progressCount);
	}

	public String getOwnerBrandName() {
		// Falls back to a default name until setOwnerBrandName gives a non-null one.
		if (ownerBrandName == null)
			return "SolvoVio";
		return ownerBrandName;
	}

	public void setOwnerBrandName(String name) {
		ownerBrandName = name;
	}

	public void cSetupBranding(String brandLogo, String brandMode, String brandName, String brandTitle) {
		if (brandLogo != null) {
			try {
				// The logo path is resolved against the code base. Any failure is printed, and
				// branding continues without the image.
				URL url = new URL(this.getCodeBase(), brandLogo);
				Image img = getImage(url);
				MediaTracker tracker = new MediaTracker(this);
				tracker.addImage(img, 0);
				try {
					// Waits until the image has loaded; an interruption is ignored.
					tracker.waitForAll();
				} catch (InterruptedException e) {
				}
				setOwnerBrandImage(new PWImage(img));
			} catch (Exception e) {
				System.err.println("exception setting up custom owner brand: " + e);
				e.printStackTrace();
			}
		}

		// none hides the brand panel. hosted configures it with type solvovio, and any other mode
		// uses unknown.
		if ("none".equalsIgnoreCase(brandMode)) {
			if (brandPanel != null)
				brandPanel.hide();
		} else if (brandPanel != null) {
			String type = null;
			if ("hosted".equalsIgnoreCase(brandMode)) {
				type = "solvovio";
			} else {
				type = "unknown";
			}
			brandPanel.configure(brandTitle, this.getParameter("cType"), ccVersion, type, getServerHost());
		}
		// Stored even when null, which restores the default name.
		this.setOwnerBrandName(brandName);
	}

	abstract void setOwnerBrandImage(PWImage image);

	public void cNewChatGroup(DistObject chatgroup) {
	}

	public void cLoadMeasurements(int codeSize, int dataSize, int userCount) {
	}

	//	--------------------------------------------------------------------------------
	public SlideC newSlideC(String type) {
		// The type is compared with equals; an unknown type returns null.
		if (type.equals(IMAGE_SLIDE_TYPE))
			return new ImageSlideC(this);

		if (type.equals(POLL_SLIDE_TYPE))
			return new PollSlideC();

		if (type.equals(WEB_SLIDE_TYPE))
			return new WebSlideC();

		if (type.equals(TEXT_SLIDE_TYPE))
			return new TextSlideC();

		if (type.equals(DEMO_SLIDE_TYPE))
			return new DemoSlideC();

		return null;
	}

	private void registerSlideManagers(ResourceManager audSlidesResMgr) {
		// Each type gets its own sub-manager from the audSlides resources.
		this.slideResourceManagers.put(IMAGE_SLIDE_TYPE, audSlidesResMgr.getRM("ImageSlide"));
		this.slideResourceManagers.put(POLL_SLIDE_TYPE, audSlidesResMgr.getRM("PollSlide"));
		this.slideResourceManagers.put(WEB_SLIDE_TYPE, audSlidesResMgr.getRM("WebSlide"));
		this.slideResourceManagers.put(TEXT_SLIDE_TYPE, audSlidesResMgr.getRM("TextSlide"));
		this.slideResourceManagers.put(DEMO_SLIDE_TYPE, audSlidesResMgr.getRM("DemoSlide"));
	}

	public SlideView newSlideView(SlidePanel p, String type) {
		// Looks up the manager for the type, then the panel's style within it; a style without
		// resources yields no view.
		ResourceManager rm = ((ResourceManager) slideResourceManagers.get(type)).getRM(p.style);
		if (rm == null) {
			return null;
		}
		if (type.equals(IMAGE_SLIDE_TYPE))
			return new AnnotatedImageSlideView(rm, p, this.imageCache);

		if (type.equals(POLL_SLIDE_TYPE))
			return new PollSlideView(rm, p);

		if (type.equals(WEB_SLIDE_TYPE))
			return new WebSlideView(rm, p);

		if (type.equals(TEXT_SLIDE_TYPE))
			return new TextSlideView(rm, p);

		if (type.equals(DEMO_SLIDE_TYPE))
			return new DemoSlideView(rm, p, lcXmit, lcRecv);

		return null;
	}

	public Image getImage(String key) {
		try {
			URL url = new URL(getCodeBase(), key);
			// The .png test ignores case. Such files go through PngImageProducer, and everything
			// else through the applet's image loader.
			if (url.getFile().toLowerCase().endsWith(".png")) {
				return createImage(new PngImageProducer(url));
			} else {
				return getImage(url);
			}
		} catch (MalformedURLException e) {
			// Every key is resolved against the code base, and a malformed result becomes an Error
			// instead of a checked exception.
			throw new Error("Can't happen: " + e);
		}
	}

	public void viewSlideURL(SlidePanel p, URL url) {
		// url_slide is passed as the target. Unless it is the same object as slideFrameName,
		// showTarget opens the URL there directly, without leapUrl.
		showTarget(url, "url_slide");
	}

	public void requestUIUpdate() {
		scheduleUpdate();
	}

	//	--------------------------------------------------------------------------------

	public final void slideDisplayChanged(SlideDisplayCEvent e) {
		// Only SLIDE events are handled; any other id is ignored.
		switch (e.getId()) {
			case SlideDisplayCEvent.SLIDE: // slide shown changed
				slideShownChanged();
				break;
		}
	}

	protected void slideShownChanged() {
		this.updateSlide();
	}

	private void updateSlide() {
		// With no URL, or with showHome set, the donor page is requested first. A non-null URL
		// then replaces it, so when both calls happen the slide URL is the last one set.
		URL url = slidePanel.getURL();
		if (url == null || showHome) {
			setSlideUrl(slideDonorUrl);
		}
		if (url != null) {
			setSlideUrl(url);
		}
		updateCardView();
	}

	//	--------------------------------------------------------------------------------

	public void intChanged(IntCEvent e) {
		if (e.getIntC() == this.authorizedC) {
			checkAuthorization();
		}
	}

	//	--------------------------------------------------------------------------------

	public boolean mouseDown(Event event, int x, int y) {
		synchronized (stateLock) {
			// A click on an ILabel with both Ctrl and Shift held switches to the credits page or
			// back to the saved slide.
			if (event.target instanceof ILabel && (event.modifiers & (Event.CTRL_MASK | Event.SHIFT_MASK)) == (Event.CTRL_MASK | Event.SHIFT_MASK)) {
				try {
					if (this.creditsUrl == null) {
						this.creditsUrl = new URL(this.getCodeBase(), "../solvovio.aud/credits.html");
					}
					// Reference comparison with the cached credits URL; when switching back, a
					// null saved URL leaves the credits page showing.
					if (currentSlideUrl != this.creditsUrl) {
						savedSlideUrl = currentSlideUrl;
						setSlideUrl(creditsUrl);
					} else if (savedSlideUrl != null) {
						setSlideUrl(savedSlideUrl);
					}
				} catch (Exception ignore) {}
			}
			// The event always goes on to the superclass, whether or not the toggle ran.
			return super.mouseDown(event, x, y);
		}
	}

}

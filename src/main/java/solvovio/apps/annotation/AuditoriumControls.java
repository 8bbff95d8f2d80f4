/*
 * Builds the presenter's controls for an auditorium slide applet: moving through and deleting
 * slides, making new slides, capturing snapshots, prompting for a snapshot plugin, and entering
 * web slide URLs that an outside previewer page checks first. AWT events reach action() and
 * keyDown(), and the helpers they call change shared state under the eventQueue lock. Work that
 * must run later on the event queue is sent as WakeupMsg objects made in loadLayout, and wakeup()
 * tells them apart by identity. initParts must run before loadLayout, and loadLayout before
 * finishInitialization, which attaches listeners only for a presenter. While confirmationDialog is
 * set, updateButtonStates and updateSlideButtons disable every control until confirmMsg clears it.
 */
package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.TextComponent;
import java.awt.TextField;
import java.net.URL;
import java.util.Observer;

import solvovio.awt.IPWCheckbox;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.LinkButton;
import solvovio.awt.PWDialog;
import solvovio.awt.PWFrame;
import solvovio.capture.CaptureController;
import solvovio.capture.CaptureEvent;
import solvovio.capture.CaptureListener;
import solvovio.capture.LCXmitCEvent;
import solvovio.capture.LCXmitCListener;
import solvovio.parts.IntC;
import solvovio.parts.ListC;
import solvovio.parts.ListCEvent;
import solvovio.parts.ListCListener;
import solvovio.parts.StringC;
import solvovio.pod.WakeupMsg;
import solvovio.util.ResourceManager;

abstract class AuditoriumControls extends AuditoriumSlidesApplet
			implements SlideManagerCListener, ListCListener,
					CaptureListener, LCXmitCListener, WebPreviewHost {

	StringC             auditoriumTag;

	IntC                pollResults,
	                    userCount;

	SlideManagerC       slideManager;

	private ResourceManager confirmationResources;
	/**
	 * Non-null while a confirmation dialog is open, and dialogShowing relies on this; it is
	 * cleared by the confirmMsg wakeup or by hide, which disposes it.
	 */
	private ConfirmationDialog   confirmationDialog;
	/**
	 * Made in loadLayout, each as its own instance, because wakeup matches them with ==.
	 */
	private WakeupMsg   confirmMsg,
	                    applyWebMsg,
	                    checkWebConfirmMsg,
	                    malformedWebMsg,
	                    snapshotPluginMsg;

	private String      snapshotPluginPrompt;
	private URL         snapshotPluginUrl;
	private String      snapshotPluginTarget;
	/**
	 * Set on the first prompt, so the snapshot plugin dialog appears at most once per instance.
	 */
	private boolean     pluginPrompted;

	Component           prevButton,
	                    nextButton,
	                    deleteButton,
	                    webButton,
	                    snapButton,
	                    snapUnavailable,
	                    pluginButton,
	                    pluginUnavailable,
	                    newWhiteboardButton,
	                    newTextButton,
	                    newPollButton,
	                    openWebButton,
	                    closeButton,
	                    okWebButton,
	                    cancelButton,
	                    okButton,
	                    cancelWebButton,
	                    stopSnapButton,
	                    showPollsEnabledBox,
	                    showPollsDisabledBox;
	TextField           urlField;
	IPWCheckbox         useWebCheckbox;
	Container           snapCards,
	                    pluginCards,
	                    mainCards;

	String              currentCard = "main";    // card currently showing in mainCards

	SlideList           slideList;
	ListC               consoleSlideList;

	CaptureController   captureController;

	/**
	 * The pending web slide URL; handleWebUrl sets it, closeWebPreviewTo clears it, and
	 * checkWebConfirmed treats null as nothing pending.
	 */
	private String      webUrl;

	protected Container webConfirmCards,
	                    webConfirmChoose;

/**
 *  create the auditorium parts and register the slide manager
 */
	void initParts() {
		// The superclass parts are created first; slideManager is made here so that
		// finishInitialization can attach listeners to it.
		super.initParts();
		auditoriumTag = createStringC("auditoriumTagP");
		pollResults = createIntC("showPollResults");
		userCount = createIntC("userCount");

		registerObject("slideManager", slideManager = new SlideManagerC(this));
	}

	public void doStop() {
		// Capture is stopped before the superclass stops, so no capture events arrive after the
		// applet has stopped.
		stopSnap();
		super.doStop();
	}

	public void destroy() {
		stopSnap();
		super.destroy();
	}

	void loadLayout(ResourceManager r) throws LayoutException {
		// Every confirmation dialog is built from this section, so a layout without it fails here
		// and not later when a dialog opens.
		confirmationResources = r.getRM("confirmationDialog");
		if(confirmationResources == null) throw new LayoutException(
				"no [confirmationDialog] found in rm");
		confirmMsg = new WakeupMsg(eventQueue, this);
		applyWebMsg = new WakeupMsg(eventQueue, this);
		checkWebConfirmMsg = new WakeupMsg(eventQueue, this);
		malformedWebMsg = new WakeupMsg(eventQueue, this);

		// The plugin message, prompt, link and target are only prepared when lcXmit exists,
		// because lcXmitCEvent can only come from it.
		if(lcXmit != null) {
			snapshotPluginMsg = new WakeupMsg(eventQueue, this);
			snapshotPluginPrompt = r.getString("snapshotPluginPrompt");
			snapshotPluginUrl = LinkButton.toURL(
					LinkButton.translateLink(r.getString("snapshotPluginLink"),
							this), this, "snapshot plugin link");
			snapshotPluginTarget = r.getString("snapshotPluginTarget");
		}
	}

	protected void finishInitialization() {
		super.finishInitialization();
		// Only a presenter has a capture controller and slide list binding; slideList must already
		// be non-null here, since bindSlideList dereferences it.
		if(presenter) {
			slideManager.addSlideManagerCListener(this);
			captureController = new CaptureController();
			captureController.addCaptureListener(this);
			bindSlideList();
		}
		if(lcXmit != null) lcXmit.addLCXmitCListener(this);
	}

	protected void setupWebConfirm(LayoutMap map) throws LayoutException {
		cancelWebButton = LayoutFactory.createButton(map, "cancelWeb");
		okButton = LayoutFactory.createButton(map, "okWeb");
	}

	private void updateSlideButtons() {
		// The list selection follows the slide now displayed. Prev, next and delete are then gated
		// by shiftIsEnabled with -1, +1 and 0.
		SlideC slide = slideDisplay.getSlide();
		slideList.select(slide);

		boolean e = !dialogShowing();
		prevButton.enable(e && slideList.shiftIsEnabled(-1));
		nextButton.enable(e && slideList.shiftIsEnabled(1));
		deleteButton.enable(e && slideList.shiftIsEnabled(0));
	}

	protected void slideShownChanged() {
		super.slideShownChanged();
		if(presenter) {
			updateSlideButtons();
			updateButtonStates();
		}
	}

	protected boolean dialogShowing() {
		if(confirmationDialog == null) return false;
		return true;
	}

	private void enableIfPresent(Component c, boolean e) {
		if(c != null) c.enable(e);
	}

	/**
	 * setEditable is called only when the state differs, so repeated updates leave an unchanged
	 * field alone.
	 */
	private void enableText(TextComponent c, boolean e) {
		enableIfPresent(c, e);
		if(c != null && c.isEditable() != e) c.setEditable(e);
	}

	private boolean hasText(TextComponent c) {
		// A null field, null text or whitespace-only text counts as empty; for example "   " trims
		// to length 0 and returns false.
		String s = c == null ? null : c.getText();
		if(s == null) return false;
		if(s.trim().length() <= 0) return false;
		return true;
	}

	private void updateButtonStates() {
		// Every control is disabled while a dialog shows. The open button also needs a non-blank
		// URL, and the snap and plugin card panes show "T" or "F" by availability.
		boolean e = !dialogShowing();
		boolean snapAvailable = captureController != null &&
				captureController.available();
		boolean pluginAvailable = lcXmit != null && lcXmit.isAvailable();

		enableIfPresent(webButton, e);

		enableIfPresent(openWebButton, e && hasText(urlField));
		enableText(urlField, e);
		enableIfPresent(useWebCheckbox, e);
		enableIfPresent(closeButton, e);
		enableIfPresent(okWebButton, e);
		enableIfPresent(cancelButton, e);
		enableIfPresent(okButton, e);
		enableIfPresent(cancelWebButton, e);

		if(snapCards != null)
			showCard(snapCards, snapAvailable ? "T" : "F");
		enableIfPresent(snapButton, e && snapAvailable);
		enableIfPresent(snapUnavailable, e && !snapAvailable);
		enableIfPresent(stopSnapButton, e);

		if(pluginCards != null)
			showCard(pluginCards, pluginAvailable ? "T" : "F");
		enableIfPresent(pluginButton, e && pluginAvailable);
		enableIfPresent(pluginUnavailable, e && !pluginAvailable);

		enableIfPresent(newWhiteboardButton, e);
		enableIfPresent(newTextButton, e);
		enableIfPresent(newPollButton, e);

		enableIfPresent(pluginButton, e && pluginAvailable);
	}

	void onUpdate() {
		// Only a presenter has these controls, so viewers skip both updates.
		if(presenter) {
			updateButtonStates();
			updateSlideButtons();
		}
	}

	private void bindSlideList() {
		SlideSetC set = slideManager.getConsoleSet();
		// The old list's listener is removed before the new one is added, so listChanged hears
		// only the current console list; a null console set unbinds slideList.
		if(consoleSlideList != null) consoleSlideList.removeListCListener(this);
		consoleSlideList = set == null ? null : set.getSlideList();
		slideList.bind(consoleSlideList);
		if(consoleSlideList != null) consoleSlideList.addListCListener(this);
		updateSlideButtons();
	}

	public void slideManagerChanged(SlideManagerCEvent e) {
		if(e.getId() == SlideManagerCEvent.CONSOLE_SET) bindSlideList();
	}

	public void listChanged(ListCEvent e) {
		// Events from any list other than the bound console list are ignored.
		if(e.getListC() == consoleSlideList) updateSlideButtons();
	}

	public void captureEvent(CaptureEvent e) {
		switch(e.getId()) {
		case CaptureEvent.NEW_IMAGE:
			// New slides are added under the eventQueue lock, like every other slide manager
			// change made here.
			synchronized(eventQueue) {
				slideManager.newImageSlide(e.getImage());
			}
			break;
		case CaptureEvent.EXITED:
			stopSnap();
			break;
		}
	}

	public void lcXmitCEvent(LCXmitCEvent e) {
		// The prompt shows only for the first START_NO_PLUGIN event and only when no other dialog
		// is open; its yes message, snapshotPluginMsg, opens the plugin link in wakeup.
		if(e.getId() == LCXmitCEvent.START_NO_PLUGIN && !pluginPrompted &&
				!dialogShowing()) {
			pluginPrompted = true;
			confirmationDialog = new ConfirmationDialog(this,
					confirmationResources, "Get snapshot plugin",
					snapshotPluginPrompt, snapshotPluginMsg, confirmMsg);
			confirmationDialog.show();
		}
	}

	private void deleteSlide() {
		// Nothing is deleted here. The yes message carries the selected slide as data, and wakeup
		// deletes it through its SlideC branch; with no selection (index -1) no dialog opens.
		synchronized(eventQueue) {
			int i = slideList.getSelectedIndex();
			if(i >= 0) {
				SlideC s = slideList.getSlide(i);
				String n = slideList.getName(i);
				String msg = "Delete slide: \n    " + n + "?";
				WakeupMsg yesMsg = new WakeupMsg(eventQueue, this, s);
				confirmationDialog = new ConfirmationDialog(this,
						confirmationResources, "Delete slide", msg, yesMsg,
						confirmMsg);
				confirmationDialog.show();
			}
		}
		// Runs even without a dialog; after one opens it disables the controls.
		scheduleUpdate();
	}

	/**
	 * i is the offset -1, 0 or +1; 0 comes from an action on the list itself and redisplays the
	 * current selection. The console changes only when shiftSelection reports a move.
	 */
	private void shiftSlide(int i) {
		synchronized(eventQueue) {
			if(slideList.shiftSelection(i)) {
				SlideC s = slideList.getSelectedSlide();
				slideManager.displayInConsole(s);
				slideList.requestFocus();
			}
		}
	}

/**
 * handle one of the new-slide buttons.
 */
	private void runSlideAction(Object o) {
		synchronized(eventQueue) {
			if(o == newWhiteboardButton) {
				slideManager.newBlankSlide();
			} else if(o == newTextButton) {
				slideManager.newTextSlide();
			} else if(o == newPollButton) {
				slideManager.newPollSlide();
			} else if(o == pluginButton) {
				slideManager.newDemoSlide();
			}
		}
	}

	private String normalizeUrl(String x) {
		String u = x;
		if(x.indexOf("://") <= 0) {
			if(x.startsWith("ftp.")) {
				u = ("ftp://" + x);
			} else {
				/* assume it's HTTP */
				u = ("http://" + x);
			}
		}
		return u;
	}

	private void enqueueWebUrl() {
		// The URL is handled later on the event queue, where wakeup calls handleWebUrl.
		applyWebMsg.enqueue();
	}

	private void handleWebUrl() {
		// With the checkbox ticked, the slide is made at once. Otherwise the previewer page opens
		// in the other frame, and the main card switches to confirmWeb to wait for the result.
		boolean openSlide = useWebCheckbox != null &&
				useWebCheckbox.getState();

		synchronized(eventQueue) {
			if(urlField != null) {
				webUrl = normalizeUrl(urlField.getText().trim());
				if(webUrl == null) {
					urlField.setText("");
				} else if(openSlide) {
					showWebSlide(webUrl);
				} else {
					String pwuid = getParameter("pwuid");
					String previewerURL =
							getParameter("previewerURL");
					// This is thrown before any card changes, so a missing parameter leaves the
					// display as it was.
					if(previewerURL == null) throw new
							IllegalArgumentException(
							"previewerURL app param undefined");
					// Resets the confirmation chooser before the confirmWeb card appears.
					flipWebCard("main");
					try {
						debugLog.log("forking URLTest ",
								webUrl);
						debugLog.log(" ", pwuid);
						// previewerURL may be relative; it is resolved against the document base.
						URL u = new URL(
								getDocumentBase(),
								previewerURL);
						// Hands this host, the URL and the confirm cards to TestURLApplet under
						// the pwuid key; closeWebPreviewTo unregisters the same key.
						TestURLApplet.registerPWuid(pwuid,
								this, webUrl, 
								webConfirmCards);
						getAppletContext().showDocument(u, 
								otherLeapFrameName);
						showCard("confirmWeb");
					} catch(Exception e) {
						System.err.println("" +
							"Error opening previewer: " +
							e);
						System.err.println("    HREF=" +
							previewerURL);
						e.printStackTrace(System.err);
					}
				}
			}
		}
	}

	private void showWebSlide(String url) {
		debugLog.log("showWebSlide ", url);
		// After the slide is made, the preview closes with the "okay" chooser card and returns to
		// the main card.
		synchronized(eventQueue) {
			if(slideManager != null) slideManager.newWebSlide(url);
			closeWebPreview("okay");
		}
	}

	private void closeWebPreview(String style) {
		closeWebPreviewTo(style, "main");
	}

	private void closeWebPreviewTo(String style, String destCard) {
		debugLog.log("cancelWebSlide ", style);
		String pwuid = getParameter("pwuid");
		// Flips the chooser to style, shows destCard, clears webUrl and unregisters the pwuid, all
		// under one lock.
		synchronized(eventQueue) {
			flipWebCard(style);
			showCard(destCard);
			webUrl = null;
			TestURLApplet.unregisterPWuid(pwuid);
		}
	}

	public void scheduleWebConfirmCheck() {
		debugLog.log("checkWebConfirm");
		// checkWebConfirmed runs from wakeup after a 500 delay, not at once.
		checkWebConfirmMsg.enqueueAfter(500);
	}

	private void checkWebConfirmed() {
		debugLog.log("doCheckWebConfirm");
		synchronized(eventQueue) {
			// Does nothing while the confirm cards are still showing or when no URL is pending.
			if(webConfirmCards.isShowing() || webUrl == null) return;

			String msg = "The web slide '" + webUrl +
					"' was not confirmed to be safe.\n\n" +
					"Click 'Cancel' to enter a new URL.'";
			// The alert has no yes message, and the panel returns to the web card so a new URL can
			// be typed.
			confirmationDialog = new ConfirmationDialog(this,
					confirmationResources, "Web Slide Previewer Alert",
					msg, null, confirmMsg);
			confirmationDialog.show();
			closeWebPreviewTo("cancel", "web");
		}
		// Runs outside the lock, after the dialog opened, so that the controls are disabled.
		onUpdate();
	}

	public void reportMalformedWebUrl() {
		debugLog.log("malformedWebURL");
		// Deferred to the event queue; wakeup calls showMalformedWebUrl.
		malformedWebMsg.enqueue();
	}

	private void showMalformedWebUrl() {
		debugLog.log("malformedWebURL");
		synchronized(eventQueue) {
			String msg = "The URL '" + webUrl + "' is not " +
					"well-formed.\n\n" +
					"Click 'Cancel' to enter a new URL.'";
			confirmationDialog = new ConfirmationDialog(this,
					confirmationResources, "Web Slide Previewer Alert",
					msg, null, confirmMsg);
			confirmationDialog.show();
			closeWebPreviewTo("cancel", "web");
		}
		onUpdate();
	}

	private void startSnap() {
		// Starts only for a presenter whose capture is available, and then shows the snap card.
		if(!presenter) return;
		if(captureController == null || !captureController.available())
			return;
		synchronized(eventQueue) {
			captureController.start();
		}
		showCard("snap");
	}

	private void stopSnap() {
		if(!presenter) return;
		synchronized(eventQueue) {
			captureController.stop();
		}
		// The main card is restored only if the snap card is current, so stopping capture from
		// doStop or destroy doesn't leave the web panel.
		if("snap".equals(currentCard)) showCard("main");
	}

	private void showCard(String s) {
		// currentCard changes only when mainCards exists; stopSnap reads it.
		if(mainCards != null) {
			showCard(mainCards, s);
			currentCard = s;
		}
	}

	private void flipWebCard(String s) {
		debugLog.log("flip to ", s);
		showCard(webConfirmChoose, s);
	}

	private void showWebPanel() {
		showCard("web");
		// urlField must be non-null here.
		urlField.requestFocus();
	}

	void openUploadPage() {
		showTarget(resolveUrl(getParameter("uploadLeapPage")), otherLeapFrameName);
	}

/**
 *  process message
 */
	public void wakeup(WakeupMsg msg) {
		// The identity checks come before the SlideC test, so the named messages are never taken
		// for delete requests; anything else goes to the superclass.
		if(msg == confirmMsg) {
			// Clearing the reference makes dialogShowing false; the scheduled update then enables
			// the controls again.
			confirmationDialog = null;
			scheduleUpdate();
		} else if(msg == applyWebMsg) {
			handleWebUrl();
		} else if(msg == checkWebConfirmMsg) {
			checkWebConfirmed();
		} else if(msg == malformedWebMsg) {
			showMalformedWebUrl();
		} else if(msg == snapshotPluginMsg) {
			getAppletContext().showDocument(snapshotPluginUrl,
					snapshotPluginTarget);
		} else if(msg.data instanceof SlideC) {
			SlideC s = (SlideC)msg.data;
			slideManager.deleteSlide(s);
		} else super.wakeup(msg);
	}

	public boolean action(Event e, Object arg) {
		// Returns true for a handled target and passes any other to the superclass; Enter in
		// urlField acts like the open button.
		Object o = e.target;
		if(o == slideList) {
			shiftSlide(0);
		} else if(o == nextButton) {
			shiftSlide(1);
		} else if(o == prevButton) {
			shiftSlide(-1);
		} else if(o == newWhiteboardButton || o == newTextButton ||
				o == newPollButton || o == pluginButton) {
			runSlideAction(o);
		} else if(o == deleteButton) {
			deleteSlide();
		} else if(o == webButton) {
			showWebPanel();
		} else if(o == snapButton) {
			startSnap();
		} else if(o == stopSnapButton) {
			stopSnap();
		} else if(o == openWebButton || o == urlField) {
			enqueueWebUrl();
		} else if(o == closeButton) {
			showCard("main");
		} else if(o == cancelButton || o == cancelWebButton) {
			closeWebPreview("cancel");
		} else if(o == okWebButton || o == okButton) {
			// Uses the URL saved by the last handleWebUrl.
			showWebSlide(webUrl);
		} else return super.action(e, arg);
		return true;
	}

	public boolean keyDown(Event e, int key) {
		// Reruns the button update so the open button follows whether the field has text.
		// Returning false leaves the key to normal processing.
		if(e.target == urlField) scheduleUpdate();
		return false;
	}

	public void hide() {
		// The dialog is disposed and released so it doesn't stay open after the applet is hidden.
		if(confirmationDialog != null) {
			debugLog.log("hide killing confirmation");
			confirmationDialog.dispose();
			confirmationDialog = null;
		}
		super.hide();
	}

/**
 *  utilities for controls' gui bins
 */
	protected PWFrame makeFrame(Component c, String t,
			boolean hideOnClose, Observer obs, int align, int edge) {
		// Puts c in the centre of a BorderLayout frame, sizes it, sets the close behaviour,
		// observer and title, and positions it with align(align, edge).
		PWFrame pwf = new PWFrame();
		pwf.hideOnClose = hideOnClose;
		pwf.setLayout(new BorderLayout());
		pwf.add("Center", c);
		pwf.pack();
		pwf.pack();
		pwf.observer = obs;
		pwf.setTitle(t);
		pwf.align(align, edge);
		return pwf;
	}

	protected PWDialog makeDialog(Component parent, String t, boolean modal,
			Component c, boolean hideOnClose, Observer obs,
			int align, int edge) {
		// Like makeFrame, but the title and modality go to the dialog's constructor.
		PWDialog pwd = new PWDialog(parent, t, modal);
		pwd.hideOnClose = hideOnClose;
		pwd.setLayout(new BorderLayout());
		pwd.add("Center", c);
		pwd.pack();
		pwd.pack();
		pwd.observer = obs;
		pwd.align(align, edge);
		return pwd;
	}
}

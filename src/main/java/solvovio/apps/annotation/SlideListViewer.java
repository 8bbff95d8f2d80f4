/*
 * A panel for browsing the slides of the preview set and, in presenter mode, for managing slide
 * sets. The constructor builds the UI from a layout chosen by the presenter flag. It then listens
 * to the preview display, the slide manager, the recording notes and the bound lists. Those events
 * feed updateSlideControls and updateSetControls, which recompute the selection and which buttons
 * are enabled. Button presses reach action, which either calls the manager directly or opens a
 * confirmation or naming dialog carrying a WakeupMsg; wakeup then completes the operation. While
 * either dialog field is non-null, every button this class manages is disabled.
 */
package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Event;

import solvovio.awt.ColorPanel;
import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.parts.ListC;
import solvovio.parts.ListCEvent;
import solvovio.parts.ListCListener;
import solvovio.parts.StringC;
import solvovio.parts.StringCEvent;
import solvovio.parts.StringCListener;
import solvovio.pod.MsgQueue;
import solvovio.pod.Wakeable;
import solvovio.pod.WakeupMsg;
import solvovio.util.ResourceManager;

class SlideListViewer extends ColorPanel
    implements SlideDisplayCListener, SlideManagerCListener,
	       ListCListener, StringCListener, Wakeable, DialogStateSource {

    // member data

    boolean presenter;
    /**
     * prevButton and nextButton are always created. showToAudienceButton, loadButton and
     * deleteButton exist only for a presenter, and the remaining buttons also need their layout
     * entry, so code checks presenter or null before using them.
     */
    IButton prevButton, showToAudienceButton, nextButton, loadButton;
    IButton deleteButton, uploadButton, newSetButton, saveSetButton;
    IButton revertButton, copySetButton, clearAnnoButton, clearVotesButton;
    IButton renameButton;
    private SlideSetList slideSetList;
    private SlideList slideList;
    private SlidePanel slidePanel;
    /**
     * The slide list of the current preview set, or null when there is none; bindPreviewSet
     * replaces it.
     */
    private ListC previewList;
    /**
     * The manager's list of all sets, assigned only in presenter mode.
     */
    private ListC slideSetsList;
    /**
     * The messages that carry a set are created anew for each prompt, and wakeup matches them by
     * identity against the latest instance; each one stays null until its first prompt.
     */
    private WakeupMsg deleteSetMsg, newSetMsg, saveSetMsg, revertSetMsg,
	dialogDoneMsg, copySetMsg, renameSetMsg, nameCancelMsg;
    private WakeupMsg clearAnnoMsg, clearVotesMsg;
    /**
     * Non-null while a confirmation dialog is tracked as open; it is cleared by dialogDoneMsg in
     * wakeup or by hide.
     */
    private ConfirmationDialog confirmationDialog;
    private ResourceManager confirmationResources;
    /**
     * Non-null while a naming dialog is tracked as open; wakeup reads its name before clearing it.
     */
    private NameSetDialog nameSetDialog;
    private ResourceManager nameSetResources;
    protected SlideClientContext context;
    protected MsgQueue msgQueue;
    protected SlideManagerC slideManager;
    protected SlideDisplayC slideDisplay;
    protected StringC recordingNotes;

    /**
     * Image keys for the show-to-audience choice button: SHOW_IMAGE when the preview set is the
     * console set, COPY_IMAGE otherwise.
     */
    static final String SHOW_IMAGE = "show";
    static final String COPY_IMAGE = "copy";

    // Subclass to support additional UI components.

    void customizeLayout(ResourceManager rm, LayoutMap map)
	throws LayoutException {
    }

    // We get an RM pointing to everything from the overall layout down.
    // The layouts for the sets dialog and the confirmation dialog are
    // part of it.

    public SlideListViewer(ResourceManager rm, boolean presenter,
			    SlideClientContext context,
			    SlideManagerC slideManager) {
	// These fields are set before the layout is built because the factory calls below use msgQueue
	// and slideDisplay.
	this.presenter = presenter;
	this.context = context;
        msgQueue = context.msgQueue();
        this.slideManager = slideManager;
        slideDisplay = slideManager.getPreviewDisplay();
        recordingNotes = slideDisplay.recordingNotes;

	// The two dialog sub-layouts are fetched now; the dialogs are built from them only when
	// opened.
	confirmationResources = rm.getRM("confirmationDialog");
	nameSetResources = rm.getRM("nameSetDialog");

        // Create the contents of this panel. Both presenter and audience put
	// a preview slide list here.

        try {
 	    LayoutMap map = new LayoutMap(rm, presenter ? "presenterLayout"
					   : "audienceLayout");

	    // Create common part of view.
	    LayoutFactory.createSlideTitlePanel(
		map, "slideInfo", slideDisplay, false, msgQueue);
	    prevButton = LayoutFactory.createButton(map, "prevSlide");
	    nextButton = LayoutFactory.createButton(map, "nextSlide");
	    slideList = ComponentFactory.createSlideList(map, "slideList");
	    slidePanel = LayoutFactory.createSlidePanel(map, "slide", context,
							 slideDisplay);
	    // This subclass hook runs after the common components are created and before the optional
	    // and presenter-only ones.
	    customizeLayout(rm, map);

	    // Optional components are created only when the layout defines them.
	    if (map.has("titleLabel"))
		LayoutFactory.createStringColorLabel(
		    map, "titleLabel", slideDisplay.getTitle(true));
	    if (map.has("presentedBy"))
		LayoutFactory.createBoundMsgArea(
		    map, "presentedBy", slideDisplay.presenterName);
	    if (map.has("presenterImage"))
		LayoutFactory.createImageStringBinder(
		    map, "presenterImage", context, slideDisplay.presenterImage);

	    if (presenter) {
		// SlideSet selection list and buttons.
		String id = "slideSetList";
		slideSetList = new SlideSetList(this.slideManager, map.getRM(id));
		map.put(id, slideSetList);
		slideSetsList = this.slideManager.getSlideSetList();
		// The UI list is bound to the manager's set list and this viewer listens to it, so
		// selection changes reach updateSetControls through listChanged.
		slideSetList.bind(slideSetsList);
		slideSetsList.addListCListener(this);
		loadButton = LayoutFactory.createButton(map, "loadIntoAud");
		deleteButton =
		    LayoutFactory.createButton(map, "deleteFromList");
		// Button to display slide in upper window.
		showToAudienceButton = LayoutFactory.createChoiceButton(
		    map, "showToAudience", new String [] { SHOW_IMAGE, COPY_IMAGE });
		if (map.has("newSlideSet"))
		    newSetButton = 
			LayoutFactory.createButton(map, "newSlideSet");
		if (map.has("saveSlideSet"))
		    saveSetButton =
			LayoutFactory.createButton(map, "saveSlideSet");
		if (map.has("revertSlideSet"))
		    revertButton =
			LayoutFactory.createButton(map, "revertSlideSet");
		if (map.has("copySlideSet"))
		    copySetButton =
			LayoutFactory.createButton(map, "copySlideSet");
		if (map.has("upload"))
		    uploadButton = LayoutFactory.createButton(map, "upload");
		if (map.has("clearVotes"))
		    clearVotesButton =
			LayoutFactory.createButton(map, "clearVotes");
		if (map.has("clearAnno"))
		    clearAnnoButton =
			LayoutFactory.createButton(map, "clearAnno");
		if (map.has("renameSlideSet"))
		    renameButton =
			LayoutFactory.createButton(map, "renameSlideSet");
	    }

	    // If there's a card showing the presenter's information.

	    if (map.has("presentedByCard"))
		new StringCardSwitcher(( Container) map.get("presentedByCard"),
				       slideDisplay.presenterName);
	    if (map.has("presenterImageCard"))
		new StringCardSwitcher(
		    ( Container) map.get("presenterImageCard"),
		    slideDisplay.presenterImage);

	    // Install the layout.

	    setLayout(new BorderLayout());
	    add("Center", map.getRoot());

        } catch (LayoutException e) {
	    // A layout error is printed and rethrown as IllegalArgumentException, so construction
	    // fails instead of returning a panel without its contents.
	    System.err.println("SlideListViewer: " + e.getMessage());
	    throw new IllegalArgumentException(e.getMessage());
	}

	// Set up object wakeup messages.

	dialogDoneMsg = new WakeupMsg(msgQueue, this);
	newSetMsg = new WakeupMsg(msgQueue, this);
	nameCancelMsg = new WakeupMsg(msgQueue, this);

	// Listen to events from the various components.

	recordingNotes.addStringCListener(this);
	// Listeners are added after every field they use has been set; bindPreviewSet then performs
	// the first binding and control refresh.
	slideDisplay.addSlideDisplayCListener(this);
	this.slideManager.addSlideManagerCListener(this);
	bindPreviewSet();
    }

    // Update selection and prev/next/show button state.

    private void updateSlideControls() {
        // slide may be null, and the list selection follows whatever the display shows. prev and
        // next are enabled only when no dialog is open and slideList.shiftIsEnabled allows a shift
        // of -1 or +1.
        SlideC slide = slideDisplay.getSlide();
	slideList.select(slide);
	boolean activeState = !dialogShowing();
	prevButton.enable(activeState && slideList.shiftIsEnabled(-1));
	nextButton.enable(activeState && slideList.shiftIsEnabled(1));
	if (presenter)
	    showToAudienceButton.enable(activeState && slide != null);
    }

    // Respond to slide display events. 

    public void slideDisplayChanged(SlideDisplayCEvent e) {
	// Only SLIDE events matter here; other event ids are ignored.
	if (e.getId() == SlideDisplayCEvent.SLIDE) updateSlideControls();
    }

    // Bind list in UI to the preview set list on the manager.

    private void bindPreviewSet() {
	SlideSetC previewSet = slideManager.getPreviewSet();
	// The listener is removed from the old list before previewList is replaced, so the viewer
	// listens only to the current preview list.
	if (previewList != null)
	    previewList.removeListCListener(this);
	previewList =
	    previewSet == null ? null : previewSet.getSlideList();
	slideList.bind(previewList);
	if (previewList != null)
	    previewList.addListCListener(this);
	// slideSetList exists only for a presenter.
	if (presenter)
	    slideSetList.select(previewSet);
        updateSlideControls();
	updateSetControls();
    }

    private void updateSetControls() {
	if (presenter) {
	    SlideSetC previewSet = slideManager.getPreviewSet();
	    SlideSetC consoleSet = slideManager.getConsoleSet();
	    SlideSetC uiSet = slideSetList.getSelectedSlideSet();
	    // If nothing is selected in the set list, the preview set is selected and used, so the
	    // buttons reflect it.
	    if (uiSet == null) {
		uiSet = previewSet;
		slideSetList.select(uiSet);
	    }
	    showToAudienceButton.setImages(previewSet == consoleSet
			   ? SHOW_IMAGE : COPY_IMAGE);
	    boolean activeState = !dialogShowing();
	    boolean setIsSelected = uiSet != null && activeState;
	    // For example, selecting the set already on the console with no dialog open makes
	    // setIsSelected true but still disables load.
	    loadButton.enable(setIsSelected && uiSet != consoleSet);
	    // Upload and new-set need no selected set, only the absence of an open dialog.
	    if (uploadButton != null)
		uploadButton.enable(activeState);
	    // The manager's cycling set cannot be deleted from here.
	    deleteButton.enable(setIsSelected &&
		    uiSet != slideManager.getCyclingSet());
	    if (newSetButton != null)
		newSetButton.enable(activeState);
	    if (saveSetButton != null)
		saveSetButton.enable(setIsSelected);
	    if (revertButton != null)
		revertButton.enable(setIsSelected);
	    if (copySetButton != null)
		copySetButton.enable(setIsSelected);
	    if (renameButton != null)
		renameButton.enable(setIsSelected);
	    if (clearAnnoButton != null)
		clearAnnoButton.enable(setIsSelected);
	    if (clearVotesButton != null)
		clearVotesButton.enable(setIsSelected);
	}
    }

    // Tell the slide list control to refresh the text for one of its items.

    private void refreshSetItem(SlideSetC s) {
	// A set that is not found gives a negative index and is skipped.
	int index = slideSetsList.indexOfData(s);
	if (index >= 0) slideSetList.itemChanged(index);
    }

    // Respond to slide manager events to update sets UI.
    
    public void slideManagerChanged(SlideManagerCEvent e) {
	switch (e.getId()) {
	  // Both the outgoing and incoming console sets are refreshed in the list, then the buttons
	  // and the wider UI are updated. Event ids other than these two are ignored.
	  case SlideManagerCEvent.CONSOLE_SET:
	    refreshSetItem(e.getOldSet());
	    refreshSetItem(e.getNewSet());
	    updateSetControls();
	    context.requestUIUpdate();
	    break;
	  case SlideManagerCEvent.PREVIEW_SET:
	    // A preview change rebinds the slide list to the new preview set and refreshes all
	    // controls.
	    bindPreviewSet();
	    break;
	}
    }

    // Respond to a change to the recording notes.  This is meant to be
    // overridden.

    protected void updateNotes() {
    }

    public void stringChanged(StringCEvent e) {
	// Only changes to recordingNotes call updateNotes, which does nothing unless a subclass
	// overrides it.
	if (e.getStringC() == recordingNotes) updateNotes();
    }

    // Respond to selection changes in a list.

    public void listChanged(ListCEvent e) {
	ListC list = e.getListC();
	// Both checks run independently; a list that is neither the preview list nor the set list is
	// ignored.
	if (list == previewList) updateSlideControls();
	if (list == slideSetsList) updateSetControls();
    }

    // Whether a confirmation or name dialog is currently showing.

    public boolean dialogShowing() {
	return confirmationDialog != null || nameSetDialog != null;
    }

    // Move selection in display by index increment.

    private boolean shiftSlide(int shiftIndex) {
	synchronized (msgQueue) {
	    // action passes 0 when the list itself fires, so the current selection is sent to preview
	    // if shiftSelection(0) reports success.
	    if (slideList.shiftSelection(shiftIndex)) {
		SlideC slide = slideList.getSelectedSlide();
		if (slide != null)
		    slideManager.displayInPreview(slide);
		slideList.requestFocus();
	    }
	}
	// Always returns true, so action reports the event as handled.
	return true;
    }

    // Button press to preview the selected set.

    private boolean previewSelectedSet() {
	synchronized (msgQueue) {
	    SlideSetC slideSet = slideSetList.getSelectedSlideSet();
	    // Only the request is made here; the UI is rebound in slideManagerChanged when a
	    // PREVIEW_SET event arrives.
	    if (slideSet != null) slideManager.requestPreview(slideSet);
	}
	return true;
    }

    // Button press to load the selected set into the audience.

    private boolean loadSelectedSet() {
	synchronized (msgQueue) {
	    SlideSetC slideSet = slideSetList.getSelectedSlideSet();
	    if (slideSet != null) slideManager.requestConsole(slideSet);
	}
	return true;
    }

    // Confirm deletion of the set, if one is selected.

    private boolean confirmDeleteSet() {
	synchronized (msgQueue) {
	    SlideSetC slideSet = slideSetList.getSelectedSlideSet();
	    if (slideSet != null) {
		String name = slideSet.getUploadName();
		String message = "Delete slide set: \n" + name + "?";
		// The set travels as the message's data. wakeup destroys it when deleteSetMsg arrives and
		// clears the dialog field when dialogDoneMsg arrives.
		deleteSetMsg = new WakeupMsg(msgQueue, this, slideSet);
		confirmationDialog =
		    new ConfirmationDialog(this, confirmationResources,
			"Delete slide set", message, deleteSetMsg, dialogDoneMsg);
		// Refreshing after the dialog field is set disables the buttons while the dialog is open.
		updateSlideControls();
		updateSetControls();
		context.requestUIUpdate();
	    }
	}
	return true;
    }

    // Display the selected slide in the console.

    private boolean presentSelectedSlide() {
	synchronized (msgQueue) {
	    SlideC slide = slideList.getSelectedSlide();
	    // With no selected slide nothing is displayed, but focus still returns to the list.
	    if (slide != null) slideManager.displayInConsole(slide);
	    slideList.requestFocus();
	}
	return true;
    }

    // Display the new-set dialog.

    private boolean promptNewSlideSet() {
	synchronized (msgQueue) {
	    // Unlike the other prompts, this one needs no selected set; it proposes a generated name
	    // and reuses the shared newSetMsg and nameCancelMsg.
	    nameSetDialog = new NameSetDialog(this, nameSetResources,
		    "Create New Slide Set",
		    "Create a new, empty slide set named:",
		    SlideManagerC.makeNewName(), newSetMsg, nameCancelMsg);
	    updateSlideControls();
	    updateSetControls();
	    context.requestUIUpdate();
	}
	return true;
    }

    // Display the save-changes dialog.

    private boolean confirmSaveSet() {
	synchronized (msgQueue) {
	    SlideSetC slideSet = slideSetList.getSelectedSlideSet();
	    if (slideSet != null) {
		String name = slideSet.getUploadName();
		// The set's upload name is embedded in the question text through string concatenation.
		String message = "Save the current state of the slide set '" +
		    name + "', overwriting the previously saved version?";
		saveSetMsg = new WakeupMsg(msgQueue, this, slideSet);
		confirmationDialog =
		    new ConfirmationDialog(this, confirmationResources,
			"Save slide set", message, saveSetMsg, dialogDoneMsg);
		updateSlideControls();
		updateSetControls();
		context.requestUIUpdate();
	    }
	}
	return true;
    }

    // Display the revert-changes dialog.

    private boolean confirmRevertSet() {
	synchronized (msgQueue) {
	    SlideSetC slideSet = slideSetList.getSelectedSlideSet();
	    if (slideSet != null) {
		String name = slideSet.getUploadName();
		String message = "Revert the slide set '" + name + "' " +
		    "to its saved state, possibly discarding important changes?";
		revertSetMsg = new WakeupMsg(msgQueue, this, slideSet);
		confirmationDialog =
		    new ConfirmationDialog(this, confirmationResources,
			"Revert slide set", message, revertSetMsg,
			dialogDoneMsg);
		updateSlideControls();
		updateSetControls();
		context.requestUIUpdate();
	    }
	}
	return true;
    }

    // Display the copy-set dialog.

    private boolean promptCopySet() {
	synchronized (msgQueue) {
	    SlideSetC slideSet = slideSetList.getSelectedSlideSet();
	    if (slideSet != null) {
		String name = slideSet.getUploadName();
		copySetMsg = new WakeupMsg(msgQueue, this, slideSet);
		// The proposed name is "Copy of " plus the set's name; wakeup falls back to the same text
		// if no name comes back from the dialog.
		nameSetDialog = new NameSetDialog(this, nameSetResources,
		    "Copy Slide Set", "Save a copy of the slide set '" +
			name + "' as:", "Copy of " + name,
		    copySetMsg, nameCancelMsg);
		updateSlideControls();
		updateSetControls();
		context.requestUIUpdate();
	    }
	}
	return true;
    }

    // Display the rename-set dialog.

    private boolean promptRenameSet() {
	synchronized (msgQueue) {
	    SlideSetC slideSet = slideSetList.getSelectedSlideSet();
	    if (slideSet != null) {
		String name = slideSet.getUploadName();
		renameSetMsg = new WakeupMsg(msgQueue, this, slideSet);
		// The current name is proposed; if no name comes back, wakeup renames the set to its
		// current name.
		nameSetDialog = new NameSetDialog(this, nameSetResources,
		    "Rename Slide Set", "Rename the slide set '" + name + "' to:",
		    name, renameSetMsg, nameCancelMsg);
		updateSlideControls();
		updateSetControls();
		context.requestUIUpdate();
	    }
	}
	return true;
    }

    // Display the clear-annotations confirmation.

    private boolean confirmClearAnnotations() {
	synchronized (msgQueue) {
	    SlideSetC slideSet = slideSetList.getSelectedSlideSet();
	    if (slideSet != null) {
		String name = slideSet.getUploadName();
		String message = "Remove all annotations (except those on Whiteboard Slides) from  the slide set '" +
		    name + "'?";
		// The set rides along in clearAnnoMsg; wakeup passes it to clearAnnotations with false as
		// the second argument.
		clearAnnoMsg = new WakeupMsg(msgQueue, this, slideSet);
		confirmationDialog =
		    new ConfirmationDialog(this, confirmationResources,
			"Clear All Annotations", message, clearAnnoMsg,
			dialogDoneMsg);
		updateSlideControls();
		updateSetControls();
		context.requestUIUpdate();
	    }
	}
	return true;
    }

    // Display the clear-votes confirmation.

    private boolean confirmClearVotes() {
	synchronized (msgQueue) {
	    SlideSetC slideSet = slideSetList.getSelectedSlideSet();
	    if (slideSet != null) {
		String name = slideSet.getUploadName();
		String message = "Remove all votes on all Polling slides in the slide set '" +
		    name + "'?";
		// The set rides along in clearVotesMsg, and wakeup passes it to clearVotes.
		clearVotesMsg = new WakeupMsg(msgQueue, this, slideSet);
		confirmationDialog =
		    new ConfirmationDialog(this, confirmationResources,
			"Clear All Votes", message, clearVotesMsg,
			dialogDoneMsg);
		updateSlideControls();
		updateSetControls();
		context.requestUIUpdate();
	    }
	}
	return true;
    }

    // User interface handler for buttons. 

    public boolean action(Event e, Object arg) {
	// Targets are compared by identity in this order; events from any other component fall through
	// to the superclass handler.
	if (e.target == slideList) return shiftSlide(0);
	if (e.target == nextButton) return shiftSlide(1);
	if (e.target == prevButton) return shiftSlide(-1);
	if (e.target == slideSetList) return previewSelectedSet();
	if (e.target == loadButton) return loadSelectedSet();
	if (e.target == deleteButton) return confirmDeleteSet();
	if (e.target == showToAudienceButton) return presentSelectedSlide();
	if (e.target == newSetButton) return promptNewSlideSet();
	if (e.target == saveSetButton) return confirmSaveSet();
	if (e.target == revertButton) return confirmRevertSet();
	if (e.target == copySetButton) return promptCopySet();
	if (e.target == renameButton) return promptRenameSet();
	if (e.target == clearAnnoButton) return confirmClearAnnotations();
	if (e.target == clearVotesButton) return confirmClearVotes();
	return super.action(e, arg);
    }

    public void hide() {
	// Hiding the panel disposes any open dialog and clears its field, so dialogShowing becomes
	// false before super.hide runs.
	if (confirmationDialog != null) {
	    confirmationDialog.dispose();
	    confirmationDialog = null;
	    context.requestUIUpdate();
	}
	if (nameSetDialog != null) {
	    nameSetDialog.dispose();
	    nameSetDialog = null;
	    context.requestUIUpdate();
	}
	super.hide();
    }

    private String getDialogName(NameSetDialog d) {
	// Returns null when no naming dialog is tracked, which lets wakeup apply its fallback name.
	return d == null ? null : d.getName();
    }

    // Wake up from dialog messages.

    public void wakeup(WakeupMsg m) {
	// Each message is matched by identity. The delete and the two clear branches do not refresh
	// controls themselves, while every other branch does.
	if (m == deleteSetMsg) {
	    slideManager.destroySet((SlideSetC) m.data);
	} else if (m == newSetMsg) {
	    // The name is read before nameSetDialog is cleared; a missing dialog or name falls back to
	    // a generated name.
	    String name = getDialogName(nameSetDialog);
	    nameSetDialog = null;
	    if (name == null) name = SlideManagerC.makeNewName();
	    slideManager.newSet(name);
	    updateSlideControls();
	    updateSetControls();
	    context.requestUIUpdate();
	} else if (m == saveSetMsg) {
	    slideManager.saveSet((SlideSetC) m.data);
	    updateSlideControls();
	    updateSetControls();
	    context.requestUIUpdate();
	} else if (m == revertSetMsg) {
	    slideManager.revertSet((SlideSetC) m.data);
	    updateSlideControls();
	    updateSetControls();
	    context.requestUIUpdate();
	} else if (m == clearAnnoMsg) {
	    SlideSetC slideSet = (SlideSetC) m.data;
	    slideManager.clearAnnotations(slideSet, false);
	} else if (m == clearVotesMsg) {
	    SlideSetC slideSet = (SlideSetC) m.data;
	    slideManager.clearVotes(slideSet);
	} else if (m == copySetMsg) {
	    SlideSetC slideSet = (SlideSetC) m.data;
	    String name = getDialogName(nameSetDialog);
	    nameSetDialog = null;
	    if (name == null) name = "Copy of " + slideSet.getUploadName();
	    slideManager.copySet(slideSet, name);
	    updateSlideControls();
	    updateSetControls();
	    context.requestUIUpdate();
	} else if (m == renameSetMsg) {
	    SlideSetC slideSet = (SlideSetC) m.data;
	    String name = getDialogName(nameSetDialog);
	    nameSetDialog = null;
	    if (name == null) name = slideSet.getUploadName();
	    slideManager.renameSet(slideSet, name);
	    updateSlideControls();
	    updateSetControls();
	    context.requestUIUpdate();
	} else if (m == nameCancelMsg) {
	    // Cancelling a naming dialog only clears the tracked dialog and re-enables the controls.
	    nameSetDialog = null;
	    updateSlideControls();
	    updateSetControls();
	    context.requestUIUpdate();
	} else if (m == dialogDoneMsg) {	// dialog messages
	    // Confirmation dialogs are cleared only here or in hide, so every confirmation flow
	    // depends on dialogDoneMsg to re-enable the buttons.
	    confirmationDialog = null;
	    updateSlideControls();
	    updateSetControls();
	    context.requestUIUpdate();
	}
    }
}

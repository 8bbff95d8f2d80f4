/*
 * Shows one poll slide: a question, up to five choice cards (each a prompt, a checkbox and a
 * result bar) and, in editable mode, controls to open or close voting, show or hide results, edit
 * the definition, and preview results. Everything is built from a layout resource in the
 * constructor; bind then attaches a PollSlideC and subscribes to its pollChoice, pollsOpen,
 * showResults and editing values. Each change, plus the slide's slideChanged notices and the
 * panel's console color, reruns the matching update method. Those methods switch CardLayout cards
 * and bar visibility. Button clicks are forwarded to the bound slide while holding the panel's
 * message queue lock.
 */
package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;

import solvovio.awt.ColorPanel;
import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.MsgArea;
import solvovio.parts.IntC;
import solvovio.parts.IntCEvent;
import solvovio.parts.IntCListener;
import solvovio.parts.PWCheckboxGroup;
import solvovio.parts.PWTextArea;
import solvovio.util.ResourceManager;

/**
 * PollSlideView displays a poll on the console. It shows the current question, the
 * possible choices, a control to remove votes, and the current poll results.
 */

class PollSlideView extends ColorPanel implements SlideView, IntCListener
{
    /**
     * Parent panel; supplies the mode, the message queue used as a lock in action, and the console
     * color value.
     */
    private SlidePanel panel;
    /**
     * Set true in the constructor and not changed afterwards; it gates every result-bar update.
     */
    private boolean	showChoices;
    /**
     * False only in REVIEW mode; when false no clear-vote button is created and the choices stay
     * disabled.
     */
    private boolean	canVote;
    /**
     * True only in EDITABLE mode; when false, the text area, OK/Cancel, edit and clear-votes
     * buttons, both checkbox groups and previewBars all stay null.
     */
    private boolean	hasEditControls;

    /**
     * Fixed number of choice slots, so the layout must define choice0..choice4 and, in editable
     * mode, preview0..preview4.
     */
    static final int CHOICE_COUNT = 5;
    private MsgArea		questionArea;
    /**
     * These three arrays are indexed by choice slot and filled as a side effect of
     * createChoiceCard.
     */
    private MsgArea[]	promptAreas		= new MsgArea[CHOICE_COUNT];
    private ProgressBar[]	resultBars		= new ProgressBar[CHOICE_COUNT];
    private Component[]	choiceCards 	= new Component[CHOICE_COUNT];
    /**
     * Stays null unless edit controls exist, which is why bind null-checks it.
     */
    private ProgressBar[]	previewBars;

    private PollSlideC			pollSlide;
    /**
     * CardLayout container switched between its "enabled" and "disabled" cards by setVotingState.
     */
    private Container			votingCard;
    /**
     * Null when the layout has no clearVote key or the user cannot vote, so every use is
     * null-checked.
     */
    private IButton				clearVoteButton;
    /**
     * Each choice checkbox is registered with its slot index, and the group is bound to the
     * slide's pollChoice in bind.
     */
    private PWCheckboxGroup		choiceGroup		= new PWCheckboxGroup();

    private PWCheckboxGroup		pollsOpenGroup;		// bound to `pollsOpen'
    private PWCheckboxGroup		resultsVisibilityGroup;	// bound to `showResults'

    private IButton				clearVotesButton;
    private IButton				editButton;

    /**
     * CardLayout container with "display", "edit" and "wait" cards, chosen in updatePollingState.
     */
    private Container			pollCard;
    private PWTextArea			textArea;
    private IButton				okButton;
    private IButton				cancelButton;

    /**
     * Both optional cards stay null when the layout does not define them.
     */
    private Container			pollingControlsCard;
    private Container			previewResultsCard;

    PollSlideView(ResourceManager rm, SlidePanel parent)
    {
        super(rm);
        this.panel = parent;
        showChoices 		= true;
        canVote 			= parent.mode != SlidePanel.REVIEW;
        hasEditControls 	= parent.mode == SlidePanel.EDITABLE;

        try {
            LayoutMap lm = new LayoutMap(rm, "layout");

            questionArea 	= LayoutUtil.createMsgArea(lm, "question");
            votingCard 		= (Container)lm.get("votingLabel");
            for (int i=0; i<CHOICE_COUNT; ++i) {
                String key 		= "choice" + i;
                // Each choice slot gets its own nested layout, which is registered under its key
                // in the outer map.
                choiceCards[i] 	= createChoice(lm, key, i);
            }
            // Passing canVote means viewers who cannot vote never get a clear-vote button.
            clearVoteButton 	= createOptionalButton(lm, "clearVote", canVote);
            if (hasEditControls) {
                textArea 	 = LayoutUtil.createTextArea(lm, "text");
                okButton	 = LayoutUtil.createButton(lm, "okButton");
                cancelButton = LayoutUtil.createButton(lm, "cancelButton");
                initEditControls(lm);
            }
            setLayout(new BorderLayout());
            // Added only after every component has been created and registered in the map.
            add(BorderLayout.CENTER, lm.getRoot());
            pollCard	= (Container)lm.get("pollCard");
        }
        catch (LayoutException e) {
            System.err.println("PollSlideView: " + e.getMessage());
            // Rethrown unchecked, after printing the message, so a broken layout fails
            // construction without a checked exception.
            throw new IllegalArgumentException(e.getMessage());
        }

        // Voting starts disabled; updateVoting enables it once a bound slide has polls open.
        setVotingState(false);

        IntC consoleColor = parent.getConsoleColor();
        // Listening to the console color lets intChanged rerun updatePollingState when this user's
        // console role changes.
        if (consoleColor != null) consoleColor.addIntCListener(this);

        updatePollingState();
    }

    // PRE: hasEditControls
    private void initEditControls(LayoutMap lm) throws LayoutException
    {
        String[] keys 	= { "pollsOpen", "pollsClosed" };
        String[] rkeys 	= { "showResults", "hideResults" };
        // Paired by position with the key arrays: the first checkbox in each group stands for 1
        // and the second for 0.
        int[] states 	= { 1, 0 };

        // Created unbound; bind attaches them to the slide's pollsOpen and showResults values.
        pollsOpenGroup = LayoutUtil.createCheckboxGroup(lm, keys, states, null);
        resultsVisibilityGroup = LayoutUtil.createCheckboxGroup(lm, rkeys, states, null);

        previewBars = new ProgressBar[CHOICE_COUNT];
        for (int i = 0; i < CHOICE_COUNT; i++)
            previewBars[i] = createResultBar(lm, "preview" + i);
        clearVotesButton = LayoutUtil.createButton(lm, "clearVotes");
        editButton = LayoutUtil.createButton(lm, "edit");

        if (lm.has("pollingControlsCard"))
            pollingControlsCard = (Container) lm.get("pollingControlsCard");
        if (lm.has("previewPollResultsCard")) {
            previewResultsCard = (Container) lm.get("previewPollResultsCard");
            updateResultsView();
        }
    }

    // UTILITY

    private void setVotingState(boolean enabled)
    {
        showCard(votingCard, enabled ? "enabled" : "disabled");
    }

    private void showCard(Container card, String key)
    {
        ((CardLayout)card.getLayout()).show(card, key);
    }


    /**
     * Returns a button only when the key exists and isEnabled is true; otherwise an existing entry
     * is replaced with null and null is returned.
     */
    private IButton createOptionalButton(LayoutMap lm, String key, boolean isEnabled)
    throws LayoutException
    {
        boolean has = lm.has(key);
        if (has && isEnabled)
            return LayoutUtil.createButton(lm, key);
        else {
            if (has) lm.put(key, null);
            return null;
        }
    }

    private ProgressBar createResultBar(LayoutMap lm, String key)
    throws LayoutException
    {
        // The bar is built from the key's own resources and put back under the same key so the
        // layout places it.
        ProgressBar b = new ProgressBar(lm.getRM(key));
        lm.put(key, b);
        return b;
    }

    private Component createChoice(LayoutMap lm, String key, int index)
    throws LayoutException
    {
        Component c = createChoiceCard(lm.getRM(key), index);
        lm.put(key, c);
        return c;
    }

    /**
     * Reads keys "prompt", "button" and "result" from the choice's own resources, and fills
     * promptAreas[index] and resultBars[index].
     */
    private Component createChoiceCard(ResourceManager rm, int index)
    throws LayoutException
    {
        LayoutMap lm = new LayoutMap(rm, "layout");
        promptAreas[index] = LayoutUtil.createMsgArea(lm, "prompt");

        solvovio.awt.IPWCheckbox b = LayoutUtil.createCheckbox(lm, "button", choiceGroup);
        choiceGroup.addChoice(b, index);

        resultBars[index] = createResultBar(lm, "result");
        return lm.getRoot();
    }


    // Event handling

    public boolean action(Event e, Object what)
    {
        Object target = e.target;
        if (target != null && (target == clearVoteButton ||
                               target == clearVotesButton ||
                               target == editButton ||
                               target == okButton ||
                               target == cancelButton)) {
            // Slide calls run while holding the panel's message queue monitor, as does anything
            // else synchronizing on that queue.
            synchronized (panel.msgQueue) {
                // With no slide bound, the click is still consumed but does nothing.
                if (pollSlide != null) {
                    if (target == clearVoteButton) 		pollSlide.setVote(-1);
                    else if (target == clearVotesButton)	pollSlide.clearVotes();
                    else if (target == editButton) 		pollSlide.startEdit();
                    else {
                        // For OK or Cancel, pending component updates are flushed first; endEdit
                        // then gets true for OK and false for Cancel.
                        panel.msgQueue.updateComponents();
                        pollSlide.endEdit(target == okButton);
                    }
                }
            }
            return true;
        } else
            return super.action(e, what);
    }

    /**
     * SlideView Interface
     */

    public String getType() 				{ return "poll"; }
    public Component getCard() 				{ return this; }

    public void bind(SlideC slide)
    {
        // Rebinding the same slide returns early, so listeners are never registered twice.
        if (slide == pollSlide) return;
        // Detaches every listener and the view from the previous slide before switching.
        if (pollSlide != null) {
            pollSlide.pollChoice.removeIntCListener(this);
            pollSlide.pollsOpen.removeIntCListener(this);
            pollSlide.showResults.removeIntCListener(this);
            pollSlide.editing.removeIntCListener(this);
            pollSlide.removeView(this);
        }
        pollSlide = (PollSlideC)slide;
        if (pollSlide != null) {
            pollSlide.pollChoice.addIntCListener(this);
            pollSlide.pollsOpen.addIntCListener(this);
            pollSlide.showResults.addIntCListener(this);
            pollSlide.editing.addIntCListener(this);
            pollSlide.addView(this);
        }
        // With a null slide the groups and text area are unbound.
        if (hasEditControls) {
            pollsOpenGroup.bind(pollSlide == null ? null : pollSlide.pollsOpen);
            resultsVisibilityGroup.bind(pollSlide == null ? null : pollSlide.showResults);
            textArea.bind(pollSlide == null ? null : pollSlide.definition);
        }

        choiceGroup.bind(pollSlide == null ? null : pollSlide.pollChoice);
        // All bars are hidden first; updateResultsView shows them again for the new slide.
        for (int i = 0; i < CHOICE_COUNT; i++) {
            if (resultBars != null) resultBars[i].show(false);
            if (previewBars != null) previewBars[i].show(false);
        }
        // Refreshes every part of the view, since none of the listeners fire for a newly bound
        // slide.
        updateQuestionText();
        updatePollingState();
        updateResults();
        updateVoting();
        updateResultsView();
    }

    public void prefetch(SlideC slide) 		{ }
    public void cancelPrefetch(SlideC slide) 	{ }
    public void telepoint(boolean show, int x, int y) { }
    public void slideChanged(int state)
    {
        // A NOTIFY_CHOICES notice also rebuilds the question and bar visibility; every notice
        // refreshes the counts.
        if (state == PollSlideC.NOTIFY_CHOICES)
            { updateQuestionText(); updateResultsView(); }
        updateResults();
    }
    public void intChanged(IntCEvent e)
    {
        if (pollSlide == null) return;
        IntC c = e.getIntC();
        if (c == pollSlide.pollChoice) 		updateVoting();
        if (c == pollSlide.pollsOpen) 		updateVoting();
        if (c == pollSlide.showResults) 		updateResultsView();
        // A console color change re-evaluates which polling card this user sees.
        if (c == pollSlide.editing || c == panel.getConsoleColor())
            updatePollingState();
    }

    // Private: updating the view

    private void updateQuestionText()
    {
        questionArea.setText(pollSlide == null ? "" : pollSlide.question);
        int count = pollSlide == null ? 0 : pollSlide.choices.length;
        for (int i = 0; i < CHOICE_COUNT; i++) {
            // Slots past the choice count get an empty prompt and a hidden card; with 3 choices,
            // cards 0–2 show and 3–4 hide.
            promptAreas[i].setText(i < count ? pollSlide.choices[i] : "");
            choiceCards[i].show(i < count);
        }
    }

    /**
     * Copies each choice's vote count and percentage into its result bar and, when editable, its
     * preview bar.
     */
    private void updateResults()
    {
        int n = pollSlide == null ? 0 : pollSlide.choiceCounts.length;
        for (int i=0; i<n; ++i) {
            int votes = pollSlide.choiceCounts[i];
            int percent = pollSlide.choicePercents[i];
            if (showChoices) resultBars[i].setProgress(votes, percent);
            if (hasEditControls) previewBars[i].setProgress(votes, percent);
        }
    }

    /**
     * Choices are enabled only when polls are open and the user can vote; clearing also needs a
     * cast vote (pollChoice ≥ 0). For example, open, can vote, pollChoice -1 gives enabled choices
     * and a disabled clear button.
     */
    private void updateVoting()
    {
        boolean open    = pollSlide != null && pollSlide.pollsOpen.getBoolean();
        boolean voted   = pollSlide != null && pollSlide.pollChoice.getValue() >= 0;
        boolean enabled = open && canVote;
        choiceGroup.enableAll(enabled);
        setVotingState(enabled);
        if (clearVoteButton != null) clearVoteButton.enable(enabled && voted);
    }

    /**
     * With results shown, result bars appear for slots below the count and preview bars hide; with
     * results hidden it is the reverse. For example, 3 counts and showResults true shows result
     * bars 0–2 and no previews.
     */
    private void updateResultsView()
    {
        if (pollSlide == null) return;
        boolean hide = !pollSlide.showResults.getBoolean();
        int n = pollSlide == null ? 0 : pollSlide.choiceCounts.length;
        for (int i = 0; i < CHOICE_COUNT; i++) {
            if (showChoices)  resultBars[i].show(!hide && i < n);
            if (hasEditControls) previewBars[i].show(hide && i < n);
        }


        // Invalidation runs only when the bars' grandparent is currently valid; the validate call
        // at the end then lays the panel out again.
        if (resultBars[0].getParent().getParent().isValid()) {
            for (int i = 0; i < CHOICE_COUNT; i++) {
                if (showChoices) invalidateUpward(resultBars[i]);
                if (hasEditControls) invalidateUpward(previewBars[i]);
            }
        }

        // The preview card's "show" card is chosen exactly when results are hidden from voters.
        if (previewResultsCard != null) showCard(previewResultsCard, hide ? "show" : "hide");
        validate();
    }

    /**
     * Invalidates each ancestor in turn, stopping after this panel or at the top of the tree.
     */
    private void invalidateUpward(Component c)
    {
        Component p = c.getParent();
        if (p != null) {
            p.invalidate();
            if (p != this) invalidateUpward(p);
        }
    }

    private void updatePollingState()
    {
        if (pollSlide == null) return;
        boolean isEditing = pollSlide.editing.getBoolean();
        IntC consoleColor = panel.getConsoleColor();
        // Only editable views can count as console; with no console color value they always do.
        boolean amConsole = hasEditControls && (consoleColor == null ||
                            consoleColor.getBoolean());

        // Show authoring / wait UI if user is the console
        showCard(pollCard, !isEditing ? "display" : (amConsole ? "edit" : "wait"));

        // Show editor controls if user is console and not editing
        if (pollingControlsCard != null)
            showCard(pollingControlsCard, (amConsole && !isEditing) ? "shown" : "hidden");
        // Revalidates so the switched cards are laid out.
        validate();
    }
}

/*
 * Label that shows a one-line summary of the question queue. bind moves its listeners from the
 * previous queue, marked list and enable flag to new ones. Any change on those sources rebuilds
 * the text through updateLabel. When questions are disabled, the resource's default text is shown
 * instead.
 */
package solvovio.apps.annotation;

import solvovio.awt.ColorLabel;
import solvovio.parts.IntC;
import solvovio.parts.IntCEvent;
import solvovio.parts.IntCListener;
import solvovio.parts.ListC;
import solvovio.parts.ListCEvent;
import solvovio.parts.ListCListener;
import solvovio.util.ResourceManager;

/**
 * Label to display status of the question manager in an auditorium.  
 *
 * @see	 solvovio.parts
 * @see	 solvovio.apps.aud
 * 
 */

public class QuestionManagerMiniPanel 

	extends ColorLabel 

	implements IntCListener, ListCListener {

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Associated question manager
	 */
	private QuestionManagerC manager;

	private ListC list;

	private ListC markedList;

	private IntC enabledFlag;

	private String defaultText;

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Create a QuestionManagerMiniPanel.
	 */
	public QuestionManagerMiniPanel(ResourceManager resMgr) {

		super(resMgr);

		defaultText = resMgr.getString("defaultLabel", "");	
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Bind this label to a QuestionManagerC and qEnable flag.
	 */
	public void bind(QuestionManagerC manager, IntC qEnableFlag) {

		ListC newList = (manager == null) ? null : manager.getList();

		// Rebinding to the same sources returns early, so the label is not added as a listener
		// twice.
		if ((manager == this.manager) && (list == newList) && (qEnableFlag == enabledFlag)) {

			return;
		}

		// Detaches from the old sources first, so they stop updating this label.
		if (list != null) {
			list.removeListCListener(this);
		}
		list = null;

		if (markedList != null) {
			markedList.removeListCListener(this);
		}
		markedList = null;

		if (enabledFlag != null) {
			enabledFlag.removeIntCListener(this);
		}

		this.manager = manager;

		enabledFlag = qEnableFlag;

		// A null manager leaves both lists null, and the label reads "No questions." unless
		// questions are disabled.
		if (manager != null) {

			list = newList;

			list.addListCListener(this);

			markedList = manager.getMarkedList();

			markedList.addListCListener(this);
		}
		if (enabledFlag != null) {
			enabledFlag.addIntCListener(this);
		}
		// Refreshes at once so the label matches the new binding without waiting for an event.
		updateLabel();
	}

	//////////////////////////////////////////////////////////////////////////

	void updateLabel() {

		// The disabled check comes first and overrides the counts; a null flag counts as enabled.
		if ((enabledFlag != null) && (!enabledFlag.getBoolean())) {

			setText(defaultText);
			return;
		}
		if (list == null) {

			setText("No questions.");
			return;
		}
		String text = "";
		int qCount = list.getItemCount();

		// For example, 2 queued with 0 marked gives "2 questions, none marked.", and 1 queued with
		// no marked list gives "1 question.".
		switch (qCount) {

		case 0:

			text = "No questions.";		
			break;

		case 1:

			text = text + qCount + " question";
			break;

		default:

			text = text + qCount + " questions";
			break;
		}

		// The marked suffix is added only when at least one question is queued.
		if (qCount > 0) {

			int mCount = 0;

			if (markedList != null) {

				mCount = markedList.getItemCount();

				if (mCount == 0) {

					text = text + ", none marked.";

				} else {

					text = text + ", " + mCount + " marked.";
				}

			} else {

				text = text + ".";
			}
		}

		setText(text);
	}

	//////////////////////////////////////////////////////////////////////////

	public void intChanged(IntCEvent event) {

		updateLabel();
	}

	//////////////////////////////////////////////////////////////////////////

	public void listChanged(ListCEvent event) {

		updateLabel();
	}

	//////////////////////////////////////////////////////////////////////////
	// end of QuestionManagerMiniPanel
	//////////////////////////////////////////////////////////////////////////
}

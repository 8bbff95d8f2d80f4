/*
 * Draws one question as a list row. The row shows a state icon, an audio icon and wrapped "user:
 * question" text. The TextWrapper is built from whatever Graphics is available: first the
 * manager's at construction, otherwise the one handed to paint. Text or font changes only set
 * needsReflow; the next paint does the reflow, updates the height and tells the manager. The item
 * listens to its question and refreshes its text only on generic change events.
 */
package solvovio.apps.annotation;

import java.awt.Font;
import java.awt.Graphics;

import solvovio.awt.MList;
import solvovio.awt.MListItem;
import solvovio.awt.TextWrapper;

/**
 * List item representation for a question.
 * 
 * @see solvovio.apps.annotation.QuestionC
 * @see solvovio.apps.annotation.QuestionPWMList
 * 
 * The item shows the question's user name and text, laid out by a
 * TextWrapper, and is sized to fit the wrapped text.
 *
 */

public class QuestionListItem implements MListItem, QuestionListener {

	public static boolean debug = false;

	private QuestionPWMList manager;

	QuestionC question;

	/**
	 * Wrapped text height plus 4, or 0 while no text could be laid out.
	 */
	private int itemHeight;

	private int width;

	private TextWrapper textWrapper;

	/**
	 * Set when the text or the font height changes, and cleared by paint once it has reflowed.
	 */
	private boolean needsReflow = false;

	/**
	 * Last Graphics handed to layoutText; refreshText reuses it because it has none of its own. It
	 * may be null.
	 */
	private Graphics graphics;

	//////////////////////////////////////////////////////////////////////////

	/**
	 * QuestionListItem constructor.
	 */
	QuestionListItem(QuestionPWMList manager, QuestionC question, int width) {

		this.manager = manager;

		this.question = question;

		this.width = width;

		// The manager may not have Graphics yet; in that case the wrapper is built on the first
		// paint instead.
		if (layoutText(manager.getGraphics()) == null) {
			itemHeight = 0;
		}

		question.addQuestionListener(this);
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Remove listener(s) when freed.
	 */
	protected void finalize() {

		question.removeQuestionListener(this);
	}

	//////////////////////////////////////////////////////////////////////////
	// MListItem methods

	/**
	 * Set the list item's layout width.
	 */
	public void setWidth(int width) {

		// Without a wrapper the width is only stored, and layoutText uses it later.
		if ((width != this.width) && (textWrapper != null)) {
			// Text starts past the audio column and the text offset; for example, width 300,
			// column 20 and offset 16 give a wrap width of 264.
			int textX = manager.audioColumnWidth + manager.textStart;

			textWrapper.reflow(width - textX);

			itemHeight = textWrapper.minimumSize().height + 4;
		}
		this.width = width;
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Paint the item.
	 */
	public void paint(Graphics g, int itemY, int width, boolean isSelected, MList list) {

		if ((textWrapper == null) && (layoutText(g) == null)) {
			if (debug) {
				System.err.println("QuestionListItem.paint called without a valid Graphics object");
			}

			return;
		}

		int nSelected = question.getNSelected().intValue();
		Font font = manager.itemFont;

		// Double selection means this row is selected and either two or more users selected the
		// question, or one has and the list has more than one selected row. For example, nSelected
		// 1 with two selected indexes counts as double.
		if (isSelected
				&& ((nSelected > 1) || (nSelected > 0 && manager.getSelectedIndexes().length > 1))) {

			if (debug)
				System.err.println("QLI.paint(y=" + itemY + ") DOUBLE selection");

			manager.fillSelection(g, 0, itemY, width, getHeight(), manager.selectionColor1);

			font = manager.fontSS;

			g.setColor(manager.speakingFG);

		} else if (isSelected) {

			if (debug)
				System.err.println("QLI.paint(y=" + itemY + ") SINGLE selection");

			manager.fillSelection(g, 0, itemY, width, getHeight(), manager.selectionColor1);

			font = manager.fontAS;

			g.setColor(manager.asyncSelectedBG);

		} else if (nSelected > 0) {
			if (debug)
				System.err.println("QLI.paint(y=" + itemY + ") SECONDARY selection");

			manager.fillSelection(g, 0, itemY, width, getHeight(), manager.selectionColor2);

			font = manager.itemFont;

			g.setColor(manager.speakingFG);

		} else {

			if (debug)
				System.err.println("QLI.paint(y=" + itemY + ") NO selection");

			g.setColor(manager.fg);
		}

		// Heights are compared across the font change, so a font of a different height forces a
		// reflow even when the text did not change.
		int oldHeight = textWrapper.minimumSize().height;

		textWrapper.setFont(font);

		if (oldHeight != textWrapper.minimumSize().height) {

			needsReflow = true;
		}

		manager.updateMetrics();

		int textX = manager.audioColumnWidth + manager.textStart;

		if (needsReflow) {

			needsReflow = false;

			textWrapper.reflow(width - textX);

			itemHeight = textWrapper.minimumSize().height + 4;

			// Called after itemHeight is updated, so the manager can lay out the rows again with
			// the new height.
			manager.itemHeightChanged(this);
		}
		textWrapper.paint(g, textX, itemY, width - textX, itemHeight);

		// Icons are centred vertically on the row's middle.
		int imgY = itemY + itemHeight / 2;

		// The floor icon takes precedence; the filtered icon shows only when the user does not
		// have the floor.
		if (question.hasFloor.getValue() != 0) {

			if (manager.selectedImage != null)
				manager.selectedImage.drawVCentered(g, 0, imgY);

		} else if (question.filtered.getValue() != 0) {

			if (manager.disabledImage != null)
				manager.disabledImage.drawVCentered(g, 0, imgY);
		}

		// The audio icon goes at textStart, between the state icon and the text.
		if (question.user.isAudioAvailable()) {

			if (manager.audioAvailableImage != null)
				manager.audioAvailableImage.drawVCentered(g, manager.textStart, imgY);
		}

		else if (manager.audioNotAvailableImage != null)

			manager.audioNotAvailableImage.drawVCentered(g, manager.textStart, imgY);
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Return the height of the list item.
	 */
	public int getHeight() {

		return itemHeight;
	}

	//////////////////////////////////////////////////////////////////////////
	// QuestionListener methods

	/**
	 * Handle a QuestionEvent.
	 */
	public void questionEvent(QuestionEvent event) {

		switch (event.getId()) {

		// Only generic changes affect the row's text; queue, dismiss and new-chat events are
		// ignored.
		case QuestionEvent.C_CHANGED:

			refreshText();
			return;

		default:

			return;
		}
	}

	//////////////////////////////////////////////////////////////////////////

	private String buildText() {

		String userName = question.getUser().getUserName();
		String text = question.getQuestion().getValue();

		// For example, user "guest" and question "why?" give "guest: why?".
		return userName + ": " + text;
	}

	//////////////////////////////////////////////////////////////////////////

	private void refreshText() {

		// Only marks the text for reflow; the new layout and height take effect on the next paint.
		if ((textWrapper == null) && (layoutText(graphics) == null)) {

			return;
		}

		textWrapper.setText(buildText());

		needsReflow = true;
	}

	//////////////////////////////////////////////////////////////////////////

	private TextWrapper layoutText(Graphics g) {

		graphics = g;

		if (g == null) {

			return null;
		}
		graphics = g;

		// Uses the same wrap width formula as setWidth and paint.
		textWrapper = new TextWrapper(g, manager.font, buildText(), width
				- (manager.audioColumnWidth + manager.textStart), 2, 0, 1);

		itemHeight = textWrapper.minimumSize().height + 4;

		return textWrapper;
	}

	//////////////////////////////////////////////////////////////////////////
	// end of QuestionListItem
	//////////////////////////////////////////////////////////////////////////
}

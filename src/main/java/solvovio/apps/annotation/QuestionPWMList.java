package solvovio.apps.annotation;

import java.awt.Color;
import java.awt.Font;

import solvovio.awt.MListItem;
import solvovio.awt.PWImage;
import solvovio.parts.PWMList;
import solvovio.rpc.DistObject;
import solvovio.util.ResourceManager;

/**
 * PWMList of the questions in a question manager's queue.  It holds the
 * fonts, colours and images its QuestionListItems paint with; the
 * selection stays local.
 * 
 * @see solvovio.apps.annotation.QuestionListItem
 * @see solvovio.apps.annotation.QuestionManagerPanel
 */

public class QuestionPWMList extends PWMList {

	Font font, itemFont, fontSS, fontAS;

	Color fg, speakingFG, asyncSelectedBG, selectionColor1, selectionColor2;

	/**
	 * Width of the audio column, and left edge of that column.
	 */
	int audioColumnWidth, textStart;

	PWImage selectedImage, disabledImage, audioAvailableImage,
			audioNotAvailableImage;

	//////////////////////////////////////////////////////////////////////////

	/**
	 * QuestionPWMList constructor.
	 */
	public QuestionPWMList(ResourceManager resources) {

		// fontSS and fontAS fall back to itemFont, which falls back to font, so setting only
		// "font" restyles all four.
		super(resources, false);

		font = resources.getFont("font", "Helvetica-12");
		itemFont = resources.getFont("itemFont", font);
		fontSS = resources.getFont("fontSS", itemFont);
		fontAS = resources.getFont("fontAS", itemFont);

		fg = resources.getColor("fg", Color.black);
		// speakingFG and asyncSelectedBG default to fg rather than to fixed colours, so they
		// follow an overridden foreground.
		speakingFG = resources.getColor("speakingFG", fg);
		asyncSelectedBG = resources.getColor("asyncSelectedBG", fg);
		selectionColor1 = resources.getColor("selectionColor1", "#ffff80");
		selectionColor2 = resources.getColor("selectionColor2", "#e0e0e0");

		// widthOf counts a null image as zero width, so the column measurements below work while
		// any image is absent.
		selectedImage = resources.getImage("selectedImage");
		disabledImage = resources.getImage("disabledImage");
		audioAvailableImage = resources.getImage("audioAvailableImage");
		audioNotAvailableImage = resources.getImage("audioNotAvailableImage");
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Measure the image columns in front of the text; the images may
	 * have loaded since the last time.
	 */
	void updateMetrics() {

		// The text starts after the wider of the two status images, so it lines up whichever image
		// an item shows; images 16 and 12 wide give 16.
		textStart = Math.max(widthOf(selectedImage), widthOf(disabledImage));

		audioColumnWidth = Math.max(widthOf(audioAvailableImage),
				widthOf(audioNotAvailableImage));
	}

	//////////////////////////////////////////////////////////////////////////

	private static int widthOf(PWImage image) {

		return (image == null) ? 0 : image.getWidth();
	}

	//////////////////////////////////////////////////////////////////////////

	private int itemWidth() {

		// The scroller's width is left out so items never run underneath it.
		return size().width - scrollerWidth;
	}

	//////////////////////////////////////////////////////////////////////////

	protected MListItem makeItem(String s, DistObject question) {

		// Measured again for every new item, because the images may have finished loading since
		// the last one.
		updateMetrics();

		return new QuestionListItem(this, (QuestionC) question, itemWidth());
	}

	//////////////////////////////////////////////////////////////////////////

	/**
	 * Reflow the items to the new width.
	 */
	public void reshape(int x, int y, int width, int height) {

		super.reshape(x, y, width, height);

		int n = countItems();

		// Each item is rewrapped to the new width and its height is reported again, since
		// rewrapping can change how tall it is.
		for (int i = 0; i < n; i++) {

			((QuestionListItem) getItem(i)).setWidth(itemWidth());

			itemHeightChanged(i);
		}
	}

	//////////////////////////////////////////////////////////////////////////
	// end of QuestionPWMList
	//////////////////////////////////////////////////////////////////////////
}

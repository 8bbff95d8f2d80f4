package solvovio.apps.annotation;

import java.awt.Event;
import java.awt.Graphics;

/**
* Text creation slide render
*/
class TextEntryView extends PositionedItemTool {
    public TextEntryView(ImageSlideC i, SlideAnnotationArea host) { super(i, host); }

    /**
     * Style 5 until connected, then 1.
     */
    protected int style() { return state != CONNECTED ? 5 : 1; }

    public int handleEvent(Event e, SlidePanel sp) {
	// Once the tool is past connection, every event passes on as complete.
	if (state == POSTCONNECT) {
	    return UNHANDLED_COMPLETE;
	} else if (mouseState == MOUSE_DONE) {
	    // After the drag ends, a mouse press finishes text entry and key presses edit the text.
	    if (e.id == Event.MOUSE_DOWN) {
		return UNHANDLED_COMPLETE;
	    } else if (e.id == Event.KEY_PRESS) {
		return handleTypedKey((char) e.key);
	    }
        }
        return super.handleEvent(e, sp);
    }

    /**
    * Ends the drag and starts accepting typed text.
    */
    int finishDrag(short px, short py, boolean complete) {
	// Set first, so later events go to key handling rather than dragging.
	mouseState = MOUSE_DONE;

	// Display the selected area. 
	create();

	// The created annotation is flushed before it is published.
	flush(annotation.toBytes());
	publish();

	clearCaret();
	return HANDLED;
    }

    /**
    * Append a character to our string, or remove the last one.
    */
    private void typeCharacter(char key) {
	// Only printable ASCII, 32 to 126, is appended. Backspace and delete drop the last character
	// and do nothing on empty text.
	if ((key >= ' ') && (key <= '~')) {
	    appendChar(key);
	    flush(annotation.toBytes());
	} else if ((key == Event.BACK_SPACE) || (key == Event.DELETE)) {
	  // backspace or delete removes the last character
	  TextAnnotation t = (TextAnnotation)annotation;
	  if (t.textLength != 0) {
	      t.textLength--;
          }
	  flush(annotation.toBytes());
	}
    }

    // Only a separate method to fix the expression complexity metric
    private int handleTypedKey(char code) {
	// With no message queue the key is left unhandled. Otherwise drawing and editing happen under
	// the queue's lock.
	if (imageSlide.msgQueue() == null) {
	    return UNHANDLED;
        }
	synchronized (imageSlide.msgQueue()) {
	    Graphics g = null;
	    try {
		// Enter finishes entry without changing the text.
		if (code == '\n') return UNHANDLED_COMPLETE; // Enter key
		g = host.getGraphics();
		// When the host gives no Graphics, the key is dropped but still reported as HANDLED.
		if (g != null) {
		    drawText(g, DRAW_CARET);
		    typeCharacter(code);
		    drawText(g, SUPPRESS_CARET);
		}
		return HANDLED;
	    } finally { if (g != null) g.dispose(); }
        }
    }

    private void clearCaret() {
	if (imageSlide.msgQueue() == null) {
	    return;
        }
	synchronized (imageSlide.msgQueue()) {
	    Graphics g = null;
	    try {
		g = host.getGraphics();
		if (g != null) {
		    drawText(g, SUPPRESS_CARET);
    	    }
	    } finally { if (g != null) g.dispose(); }
	}
    }

    /**
    * Append a character, growing the buffer by l/2 (at least 20) when full.
    */
    private void appendChar(char ch) {
	TextAnnotation t = (TextAnnotation)annotation;

	int oldLength = (t.text == null) ? 0 : t.text.length;

	// The buffer grows only when full, so textLength never exceeds text.length.
	if (t.textLength == oldLength) {
	    char  oldValue[] = t.text;
	    // Growth goes from 0 to 20, then 20 to 30, then 30 to 45.
	    int   newLength = oldLength + ((oldLength < 20) ? 20 : (oldLength/2));
	    char  newValue[] = new char[newLength];

	    for (int i = 0; i < t.textLength; ++i) {
		    newValue[i] = oldValue[i];
	    }
	    t.text = newValue;
	}
	t.text[t.textLength] = ch;
	t.textLength++;
    }

    private static final boolean SUPPRESS_CARET = false;
    private static final boolean DRAW_CARET = true;

    // This is for Text annotations
    void drawText(Graphics g, boolean drawCaret) {
	((TextAnnotation)annotation).paintCaret(g, panel(), 1);
    }

    // Called at repainting time
    public void paint(Graphics g, SlidePanel sp) {
	if (state == CONNECTED) {
	    drawText(g, SUPPRESS_CARET);
	}
	super.paint(g, sp);
    }
}

/*
 * Shows on a ColorLabel either the text of a bound StringC or a label chosen by the value of a
 * bound IntC. At most one source is bound at a time, because each bind first unbinds both. For an
 * IntC, a table of texts read once from resources maps values to labels; values outside the table,
 * or with a null entry, are shown as the decimal number.
 */
package solvovio.parts;

import solvovio.awt.ColorLabel;
import solvovio.util.ResourceManager;

public class PWColorLabel extends ColorLabel implements IntCListener, StringCListener {
    StringC boundString;
    IntC boundInt;
    String[] texts;

    public PWColorLabel(ResourceManager rm) {
        super(rm);
        // Reads text0, text1 and so on up to the count in "texts"; with a count of zero or less,
        // texts stays null.
        int n = rm.getInt("texts");
        if (n > 0) {
            texts = new String[n];
            for (int i = 0; i < n; ++i) {
                texts[i] = rm.getString("text"+i);
            }
        }
    }

    public PWColorLabel(ResourceManager rm, StringC c) {
        this(rm);
	bind( c );
    }

    public PWColorLabel(ResourceManager rm, IntC c) {
        this(rm);
	bind( c );
    }

    public void unbind() {
	if (boundString != null) {
	    boundString.removeStringCListener(this);
	    boundString = null;
	}
	if (boundInt != null) {
	    boundInt.removeIntCListener(this);
	    boundInt = null;
	}
    }

    public void bind(StringC c) {
	// Binding the current source again is ignored, and bind(null) only unbinds.
	if (c != null && c == boundString) {
	    return;
	}
	unbind();
	if (c != null) {
	    boundString = c;
	    c.addStringCListener(this);
	    updateFromString();
	}
    }

    public void bind(IntC c) {
	if (c != null && c == boundInt) {
	    return;
	}
	unbind();
	if (c != null) {
	    boundInt = c;
	    c.addIntCListener(this);
	    updateFromInt();
	}
    }

    public void setText(String text) {
	// Direct text is refused while either source is bound; internal updates go through
	// super.setText.
	if (boundString != null || boundInt != null) {
	    throw new IllegalArgumentException();
	}
	super.setText(text);
    }

    private void updateFromString() {
	super.setText( boundString.getValue() );
    }

    private void updateFromInt() {
        long value = boundInt.getValue();
        int nTexts = texts==null? 0 : texts.length;
	// With three texts, value 1 shows texts[1], while 5 or -1 shows "5" or "-1".
	String text = (value >= 0L && value < nTexts ? texts[(int)value] : null);
	if (text == null) {
	    text = Long.toString(value);
	}
	super.setText(text);
    }

    public void stringChanged(StringCEvent event) {
        // Only VALUE events from the current source update the text.
        if (event.getId() == StringCEvent.VALUE && event.getStringC() == boundString) {
            updateFromString();
        }
    }

    public void intChanged( IntCEvent event ) {
      if( event.getId() == IntCEvent.VALUE && event.getIntC() == boundInt )  
                updateFromInt();
    }
}

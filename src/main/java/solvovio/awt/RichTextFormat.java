/*
 * Bundles a font with background and foreground colors for RichTextArea.addFormat, where a null
 * field leaves that attribute of the text unchanged.
 */
package solvovio.awt;

import java.awt.Color;
import java.awt.Font;

public class RichTextFormat {
    protected Font font;
    protected Color fgColor;
    protected Color bgColor;

    /**
     * Background comes before foreground, the same order addFormat takes them.
     */
    public RichTextFormat(Font font, Color bgColor, Color fgColor) {
        this.font = font;
	this.bgColor = bgColor;
        this.fgColor = fgColor;
    }
    
    public Font getFont() { return font; }
    public Color getBGColor() { return bgColor; }
    public Color getFGColor() { return fgColor; }
}

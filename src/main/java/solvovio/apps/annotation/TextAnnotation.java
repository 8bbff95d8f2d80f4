package solvovio.apps.annotation;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
 * A line of text in the annotation font; posX,posY is the start of
 * its baseline.  TextEntryView types into text[0..textLength).
 */
class TextAnnotation extends PositionedItem
    implements MutableAnnotation, ImmutableAnnotation
{
    char[]                 text;
    int                    textLength;

    TextAnnotation(int t)
    {
        super(t);
    }

    private String getText()
    {
        // With zero length, text is never touched, so it may still be null before any text is
        // typed or read.
        return (textLength == 0) ? "" : new String(text, 0, textLength);
    }

    private int textWidth(FontMetrics fm)
    {
        return (textLength == 0) ? 0 : fm.charsWidth(text, 0, textLength);
    }

    // ------------------------------------------------------------
    // Persistent format: color, position, then the text.
    // ------------------------------------------------------------

    void readState(DataInputStream in) throws IOException
    {
        // Read order must match writeState: color, then position (super), then the text.
        setColor(readColor(in));
        super.readState(in);
        // The array is replaced with one of exactly the text's length.
        text = in.readUTF().toCharArray();
        textLength = text.length;
    }

    void writeState(DataOutputStream out) throws IOException
    {
        writeColor(out, fg);
        super.writeState(out);
        // writeUTF throws UTFDataFormatException if the encoded text exceeds 65535 bytes.
        out.writeUTF(getText());
    }

    // ------------------------------------------------------------
    // Painting.
    // ------------------------------------------------------------

    public int style(SlideViewScale scale)
    {
        if (scale.isScaled()) {
            return 5;
        }
        return 3;
    }

    void paint(Graphics g, SlideViewScale scale)
    {
        if (textLength == 0) {
            return;
        }
        g.setFont(scale.getAnnotationFont());
        g.drawChars(text, 0, textLength, posX, posY);
    }

    /*
     * Paint the text in the given style with the caret after it; in
     * the XOR style (1) a second call erases what the first drew.
     */
    void paintCaret(Graphics g, SlideViewScale scale, int style)
    {
        paint(g, scale, style);
        FontMetrics fm = scale.getAnnotationFontMetrics(g);
        // The caret sits at the end of the text: with posX 10 and a text width of 40 it is drawn
        // at x 50, from the ascent above the baseline to the descent below it.
        int x = posX + textWidth(fm);
        g.drawLine(x, posY - fm.getAscent(), x, posY + fm.getDescent());
    }

    // ------------------------------------------------------------
    // Methods supporting Annotation.
    // ------------------------------------------------------------

    protected boolean isInSelectHitBox(SlideViewScale scale, int x, int y)
    {
        FontMetrics fm = scale.getAnnotationFontMetrics(null);
        // Metrics come from a Graphics only once painted; before that the toolkit supplies them
        // for the same font.
        if (fm == null) {
            // not painted yet: no graphics to take the metrics from
            fm = Toolkit.getDefaultToolkit().getFontMetrics(
                scale.getAnnotationFont());
        }
        // Box is the text extent widened by HIT_SLOP on each side, bounds exclusive: with posX
        // 100, width 30 and HIT_SLOP 2, x 99 to 131 hits.
        return (posX - HIT_SLOP < x && x < posX + textWidth(fm) + HIT_SLOP
                && posY - fm.getAscent() - HIT_SLOP < y
                && y < posY + fm.getDescent() + HIT_SLOP);
    }

    /**
     * Any point inside the select box counts as a hit.
     */
    protected boolean isHit(SlideViewScale scale, int x, int y)
    {
        return true;
    }
}

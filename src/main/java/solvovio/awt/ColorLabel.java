package solvovio.awt;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import solvovio.util.ResourceManager;

/**
 * A lightweight text label drawn on a ColorPanel, with an optional fixed
 * size taken from resources.
 */
public class ColorLabel extends ColorPanel implements LightweightColorPanel {

	int alignment; // 0 left, 1 center, 2 right

	String text;
	Font font;
	/**
	 * textWidth of -1 means metrics can't be measured yet; addNotify enables measuring. A null
	 * font means the stored metrics are stale.
	 */
	int textWidth = -1, textHeight, textAscent;
	int fixedWidth, fixedHeight;

	public ColorLabel(){
	}

	/** Create a label with the given String, in some reasonable font */
	public ColorLabel( String text ){
		this.text = text;
	}

	/** Create a label with given text and 0 (left), 1 (center) or 2 (right) alignment */
	public ColorLabel( String text, int alignment ){
		this.text = text;
		setAlignment( alignment );
	}

	public ColorLabel( ResourceManager rm ){
		this( rm, rm.getProperty("text"), parseAlignment(rm) );
	}

	public ColorLabel( ResourceManager rm, String text ){
		this( rm, text, parseAlignment(rm) );
	}

	public ColorLabel( ResourceManager rm, String text, int alignment ){
		super(rm);
		// Only this constructor turns null text into "". Elsewhere text may be null, which
		// updateTextMetrics and update both allow.
		this.text = text == null? "" : text;
		setAlignment( alignment );
		setBackground( rm.getColor("bg") );
		setForeground( rm.getColor("fg") );
		setFont( rm.getFont("font") );
		this.fixedWidth = rm.getInt("width", 0 );
		this.fixedHeight = rm.getInt("height", 0 );
	}

	private static int parseAlignment( ResourceManager rm ){
		String al = rm.getProperty("alignment");
		if ( "right".equals(al) ) return 2;
		else if ( "center".equals(al) ) return 1;
		else return 0;
	}

	public void addNotify(){
		super.addNotify();
		if ( font == null ) {
			// Allow text metrics to be measured now that the peer exists
			textWidth = 0;
		}
	}

	public int getAlignment(){
		return alignment;
	}

	public void setAlignment( int alignment ){
		if (alignment != 0 && alignment != 1 && alignment != 2)
			throw new IllegalArgumentException();
		this.alignment = alignment;
	}

	public String getText(){
		return text;
	}

	public void setText( String text ){
		if ( text != this.text && (this.text==null || ! this.text.equals(text)) ) {
			this.text = text;
			// Clearing font forces updateTextMetrics to measure the new text.
			font = null;
			repaint();
		}
	}

// Painting

	private void updateTextMetrics(){
		if ( textWidth < 0 ) return;

		Font uf = getFont();
		// Metrics are only remeasured when the font changed or was cleared.
		if ( uf != null && uf != font ) {
			FontMetrics fm;
			try {
				fm = getFontMetrics(uf);
			} catch ( Exception e ) {
				// Not expected; treat as no metrics available
				System.err.println("Shouldn't happen");
				fm = null;
			}
			// font stays null, so nothing is drawn and the next call tries again.
			if ( fm == null ) {
				font = null;
				return;
			}
			this.font = uf;
			textHeight = Fixes.getHeight(fm);
			textAscent = Fixes.getAscent(fm);
			textWidth = text == null? 0 : fm.stringWidth(text);
		}
	}

	public Dimension minimumSize(){
		return preferredSize();
	}

	public Dimension preferredSize(){
		updateTextMetrics();
		// A fixed size applies only when both width and height are positive. The shadow is added
		// on each side, so 100x20 with shadow 2 gives 104x24.
		if ( fixedWidth > 0 && fixedHeight > 0 ) {
			return new Dimension( fixedWidth + 2*shadowSize, fixedHeight + 2*shadowSize );
		}
		return new Dimension( textWidth + 2*shadowSize, textHeight + 2*shadowSize );
	}

	public void update( Graphics g ){
		if (! isShowing()) return;
		super.update(g);

		updateTextMetrics();

		if ( font == null || text == null || text.length() == 0 ) return;

		// Draw the text
		Dimension dim = size();
		int w = dim.width-2*shadowSize;
		int h = dim.height-2*shadowSize;

		// Clipping is done only with a shadow border and only when the text overflows the inner
		// area.
		if ( shadowSize > 0 && (textWidth > w || textHeight > h) ) {
			// only clip if text is too long
			g.clipRect( shadowSize, shadowSize, w, h );
		}

		int x;
		switch ( alignment ) {
		case 0:
			x = shadowSize;
			break;
		case 1:
			x = shadowSize+(w-textWidth)/2;
			break;
		default:
			x = shadowSize+w-textWidth;
			break;
		}
		// The baseline centers the text vertically. With shadow 2, h 20, textHeight 14 and ascent
		// 11, y = 2 + 3 + 11 = 16.
		int y = shadowSize + (h-textHeight)/2 + textAscent;

		g.setColor( getForeground() );
		g.setFont( font );
		g.drawString( text, x, y );
	}

}

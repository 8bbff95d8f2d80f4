package solvovio.apps.annotation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import solvovio.awt.ColorPanel;
import solvovio.awt.Fixes;
import solvovio.awt.LightweightColorPanel;
import solvovio.util.ResourceManager;

/**
 * ProgressBar shows the result of one poll choice: a bar as long as the
 * choice's share of the votes, labelled with the percentage and the
 * number of votes.
 */

class ProgressBar extends ColorPanel implements LightweightColorPanel
{
    private Color   barColor;
    private int     width;
    private int     height;

    private int     votes;
    private int     percent;

    ProgressBar(ResourceManager rm)
    {
        super(rm);
        Font f = rm.getFont("font");
        if (f != null) setFont(f);
        barColor    = rm.getColor("barColor", Color.blue);
        width       = rm.getInt("width", 100);
        height      = rm.getInt("height", 15);
    }

    void setProgress(int votes, int percent)
    {
        if (votes == this.votes && percent == this.percent) return;
        this.votes = votes;
        this.percent = percent;
        repaint();
    }

    public Dimension minimumSize()      { return new Dimension(width, height); }
    public Dimension preferredSize()    { return minimumSize(); }

    public void update(Graphics g)
    {
        if (!isShowing()) return;
        super.update(g);
        Dimension d = size();
        g.setColor(barColor);
        g.fillRect(0, 0, d.width * percent / 100, d.height);

        FontMetrics fm = g.getFontMetrics();
        g.setColor(getForeground());
        g.drawString(percent + "% (" + votes + ")", 2,
                     (d.height + Fixes.getAscent(fm)) / 2);
    }
}

/*
 * Stand-in for the media plug-in (not part of the client): a bar showing
 * an audio level from 0 to 1, as the Speakers and the audio settings
 * window show them.
 */
package solvovio.media;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

class LevelMeter extends Canvas {

    private float level;

    void setLevel(float level) {
	if (level != this.level) {
	    this.level = level;
	    repaint();
	}
    }

    public Dimension preferredSize() {
	return new Dimension(40, 10);
    }

    public Dimension minimumSize() {
	return preferredSize();
    }

    public void paint(Graphics g) {
	Dimension d = size();
	g.setColor(Color.darkGray);
	g.fillRect(0, 0, d.width, d.height);
	g.setColor(level > 0.8f ? Color.red : Color.green);
	g.fillRect(1, 1, (int)((d.width - 2) * level), d.height - 2);
    }
}

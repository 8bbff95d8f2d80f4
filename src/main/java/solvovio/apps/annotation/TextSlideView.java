package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;

import solvovio.awt.ColorPanel;
import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.parts.PWTextArea;
import solvovio.util.ResourceManager;

/**
 * TextSlideView shows the shared text of a text slide; whoever the server
 * lets edit it can type into it.  In editable mode a revert button asks
 * the server to revert the text.
 */

class TextSlideView extends ColorPanel implements SlideView
{
    private SlidePanel      panel;
    private TextSlideC      textSlide;

    private PWTextArea      textArea;
    private IButton         revertButton;

    TextSlideView(ResourceManager rm, SlidePanel parent)
    {
        super(rm);
        this.panel = parent;

        try {
            LayoutMap lm = new LayoutMap(rm, "layout");

            textArea = LayoutUtil.createTextArea(lm, "text");
            if (lm.has("revert")) {
                if (parent.mode == SlidePanel.EDITABLE)
                    revertButton = LayoutFactory.createButton(lm, "revert");
                else
                    lm.put("revert", null);
            }
            setLayout(new BorderLayout());
            add(BorderLayout.CENTER, lm.getRoot());
        }
        catch (LayoutException e) {
            System.err.println("TextSlideView: " + e.getMessage());
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    // Event handling

    public boolean action(Event e, Object what)
    {
        if (e.target != null && e.target == revertButton) {
            synchronized (panel.msgQueue) {
                if (textSlide != null) textSlide.revert();
            }
            return true;
        } else
            return super.action(e, what);
    }

    /**
     * SlideView Interface
     */

    public String getType()                 { return TextSlideC.type; }
    public Component getCard()              { return this; }

    public void bind(SlideC slide)
    {
        if (slide == textSlide) return;
        textSlide = (TextSlideC)slide;
        textArea.bind(textSlide == null ? null : textSlide.getText());
    }

    public void prefetch(SlideC slide)          { }
    public void cancelPrefetch(SlideC slide)    { }
    public void telepoint(boolean show, int x, int y) { }
    public void slideChanged(int state)         { }
}

package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;

import solvovio.awt.ColorPanel;
import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.capture.LCRecvC;
import solvovio.capture.LCRecvPanel;
import solvovio.capture.LCXmitC;
import solvovio.parts.IntCEvent;
import solvovio.parts.IntCListener;
import solvovio.util.ResourceManager;

/**
 * DemoSlideView shows the live screen shared on a demo slide.  The
 * screen comes through lcRecv; in editable mode, when this user may
 * transmit (lcXmit), it adds buttons to start and stop sending.
 */

class DemoSlideView extends ColorPanel implements SlideView, IntCListener
{
    private SlidePanel      panel;
    private LCXmitC         lcXmit;         // null unless we may send
    private LCRecvPanel     screen;

    private IButton         startButton;
    private IButton         stopButton;

    DemoSlideView(ResourceManager rm, SlidePanel parent, LCXmitC lcXmit, LCRecvC lcRecv)
    {
        super(rm);
        this.panel = parent;
        if (parent.mode == SlidePanel.EDITABLE) this.lcXmit = lcXmit;

        try {
            LayoutMap lm = new LayoutMap(rm, "layout");

            screen = new LCRecvPanel(lm.getRM("screen"));
            screen.bind(lcRecv, lcXmit);
            lm.put("screen", screen);
            startButton = createSendButton(lm, "startSending");
            stopButton = createSendButton(lm, "stopSending");
            setLayout(new BorderLayout());
            add(BorderLayout.CENTER, lm.getRoot());
        }
        catch (LayoutException e) {
            System.err.println("DemoSlideView: " + e.getMessage());
            throw new IllegalArgumentException(e.getMessage());
        }

        if (this.lcXmit != null) {
            this.lcXmit.getSending().addIntCListener(this);
            updateButtons();
        }
    }

    private IButton createSendButton(LayoutMap lm, String key)
    throws LayoutException
    {
        if (!lm.has(key)) return null;
        if (lcXmit != null) return LayoutFactory.createButton(lm, key);
        lm.put(key, null);
        return null;
    }

    private void updateButtons()
    {
        boolean sending = lcXmit.isSending();
        boolean canSet  = lcXmit.getSending().isEditable();
        if (startButton != null) startButton.enable(canSet && !sending && lcXmit.isAvailable());
        if (stopButton != null) stopButton.enable(canSet && sending);
    }

    // Event handling

    public boolean action(Event e, Object what)
    {
        Object target = e.target;
        if (target != null && (target == startButton || target == stopButton)) {
            synchronized (panel.msgQueue) {
                if (target == startButton)  lcXmit.startSending();
                else                        lcXmit.stopSending();
            }
            return true;
        } else
            return super.action(e, what);
    }

    public void intChanged(IntCEvent e)
    {
        updateButtons();
    }

    /**
     * SlideView Interface
     */

    public String getType()                 { return DemoSlideC.type; }
    public Component getCard()              { return this; }

    // The screen comes through lcRecv, whatever the slide.
    public void bind(SlideC slide)              { }
    public void prefetch(SlideC slide)          { }
    public void cancelPrefetch(SlideC slide)    { }
    public void telepoint(boolean show, int x, int y) { }
    public void slideChanged(int state)         { }
}

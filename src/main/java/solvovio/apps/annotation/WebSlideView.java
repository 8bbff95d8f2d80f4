package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Event;
import java.net.URL;

import solvovio.awt.ColorPanel;
import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.awt.MsgArea;
import solvovio.util.ResourceManager;

/**
 * WebSlideView stands for a slide whose content is a web page.  It shows
 * the page's URL, or why the URL is not usable, and its open button
 * shows the page through the slide panel.
 */

class WebSlideView extends ColorPanel implements SlideView
{
    private SlidePanel      panel;
    private WebSlideC       webSlide;

    private MsgArea         urlArea;
    private IButton         openButton;

    WebSlideView(ResourceManager rm, SlidePanel parent)
    {
        super(rm);
        this.panel = parent;

        try {
            LayoutMap lm = new LayoutMap(rm, "layout");

            urlArea = LayoutFactory.createMsgArea(lm, "url");
            if (lm.has("open"))
                openButton = LayoutFactory.createButton(lm, "open");
            setLayout(new BorderLayout());
            add(BorderLayout.CENTER, lm.getRoot());
        }
        catch (LayoutException e) {
            System.err.println("WebSlideView: " + e.getMessage());
            throw new IllegalArgumentException(e.getMessage());
        }
        updateUrl();
    }

    private void updateUrl()
    {
        URL url = null;
        String text = null;
        if (webSlide != null) {
            url = webSlide.getURL();
            text = url != null ? webSlide.getUrlString() : webSlide.getErrorMessage();
        }
        urlArea.setText(text == null ? "" : text);
        if (openButton != null) openButton.enable(url != null);
    }

    // Event handling

    public boolean action(Event e, Object what)
    {
        if (e.target != null && e.target == openButton) {
            URL url = null;
            synchronized (panel.msgQueue) {
                if (webSlide != null) url = webSlide.getURL();
            }
            if (url != null) panel.openUrl(url);
            return true;
        } else
            return super.action(e, what);
    }

    /**
     * SlideView Interface
     */

    public String getType()                 { return WebSlideC.type; }
    public Component getCard()              { return this; }

    public void bind(SlideC slide)
    {
        if (slide == webSlide) return;
        webSlide = (WebSlideC)slide;
        updateUrl();
    }

    public void prefetch(SlideC slide)          { }
    public void cancelPrefetch(SlideC slide)    { }
    public void telepoint(boolean show, int x, int y) { }
    public void slideChanged(int state)         { }
}

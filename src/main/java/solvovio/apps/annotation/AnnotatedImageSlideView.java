package solvovio.apps.annotation;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Event;
import java.awt.Image;

import solvovio.awt.ColorPanel;
import solvovio.awt.IButton;
import solvovio.awt.LayoutException;
import solvovio.awt.LayoutMap;
import solvovio.parts.IntC;
import solvovio.parts.IntCEvent;
import solvovio.parts.IntCListener;
import solvovio.parts.PWCheckboxGroup;
import solvovio.util.ResourceManager;

/**
 * AnnotatedImageSlideView shows an image slide with its annotations and the
 * telepointer.  In editable mode it adds the tool palette: one checkbox
 * per annotation tool, and a button that clears the slide's annotations.
 * The annotation colour follows the display's annotateColor.  The images
 * in use and those to prefetch go through the ImagePrefetchCache.
 */

class AnnotatedImageSlideView extends ColorPanel implements SlideView, IntCListener
{
    // Palette keys and the tool each one selects
    private static final String[] TOOL_KEYS = {
        "text", "rectFrame", "roundedRect", "oval", "line", "arrow",
        "stampPoint", "stampArrow", "stampCheck", "stampX", "freehand",
        "pointer", "eraser"
    };
    /**
     * Matched to TOOL_KEYS by index, so the two arrays must keep the same length and order: the
     * key at i selects the tool id at i.
     */
    private static final int[] TOOL_IDS = {
        1, 11, 12, 21, 22, 23,
        30, 31, 32, 33, 41,
        SlideAnnotationArea.TELEPT, SlideAnnotationArea.REMOVE
    };

    private SlidePanel              panel;
    private ImagePrefetchCache      cache;
    private SlideAnnotationArea     area;

    private ImageSlideC             imageSlide;
    private Image                   image;          // the image in use

    private IntC                    toolChoice;     // bound to the palette
    private IButton                 clearButton;

    /**
     * Fails with IllegalArgumentException when the "layout" entry cannot be built.
     */
    AnnotatedImageSlideView(ResourceManager rm, SlidePanel parent, ImagePrefetchCache cache)
    {
        super(rm);
        this.panel = parent;
        this.cache = cache;

        try {
            LayoutMap lm = new LayoutMap(rm, "layout");

            area = new SlideAnnotationArea(lm.getRM("area"), parent);
            lm.put("area", area);
            if (lm.has("palette")) {
                // Outside editable mode the palette slot is filled with null and createPalette
                // never runs, so toolChoice and clearButton stay null.
                if (parent.mode == SlidePanel.EDITABLE)
                    lm.put("palette", createPalette(lm.getRM("palette")));
                else
                    lm.put("palette", null);
            }
            setLayout(new BorderLayout());
            add(BorderLayout.CENTER, lm.getRoot());
        }
        catch (LayoutException e) {
            System.err.println("AnnotatedImageSlideView: " + e.getMessage());
            throw new IllegalArgumentException(e.getMessage());
        }

        // The colour is taken from the current value at once; the listener then keeps it in step
        // with later changes.
        area.setAnnotationColor(new Color(parent.annotateColor.intValue()));
        parent.annotateColor.addIntCListener(this);
    }

    // PRE: editable mode
    private Component createPalette(ResourceManager rm) throws LayoutException
    {
        LayoutMap lm = new LayoutMap(rm, "layout");

        toolChoice = new IntC();
        toolChoice.setEditable(true);
        // No tool is active until the user picks one in the palette.
        toolChoice.setValue(SlideAnnotationArea.NOTOOL);

        PWCheckboxGroup tools = new PWCheckboxGroup();
        for (int i = 0; i < TOOL_KEYS.length; i++) {
            // A key the layout does not name gets no checkbox, and its tool cannot be chosen.
            if (lm.has(TOOL_KEYS[i]))
                tools.addChoice(LayoutUtil.createCheckbox(lm, TOOL_KEYS[i], tools),
                                TOOL_IDS[i]);
        }
        tools.bind(toolChoice);
        toolChoice.addIntCListener(this);

        if (lm.has("clear"))
            clearButton = LayoutFactory.createButton(lm, "clear");
        return lm.getRoot();
    }

    // Take newImage into use in place of the current one.
    private void useImage(Image newImage)
    {
        // The cache is told of a swap only when the image really changes; null stands for no
        // image.
        if (newImage == image) return;
        cache.changeUsing(image, newImage);
        image = newImage;
    }

    // Event handling

    public boolean action(Event e, Object what)
    {
        // The null check keeps a null target from matching clearButton, which is null outside
        // editable mode.
        if (e.target != null && e.target == clearButton) {
            synchronized (panel.msgQueue) {
                if (imageSlide != null) imageSlide.sendClearAnnotations();
            }
            return true;
        } else
            return super.action(e, what);
    }

    public void intChanged(IntCEvent e)
    {
        IntC c = e.getIntC();
        if (c == toolChoice) {
            synchronized (panel.msgQueue) {
                area.setAnnotationTool(toolChoice.intValue());
            }
        }
        if (c == panel.annotateColor)
            area.setAnnotationColor(new Color(c.intValue()));
    }

    /**
     * SlideView Interface
     */

    public String getType()                 { return ImageSlideC.type; }
    public Component getCard()              { return this; }

    public void bind(SlideC slide)
    {
        // Binding the slide already bound does nothing, so this view is never added to the same
        // slide twice.
        if (slide == imageSlide) return;
        if (imageSlide != null) imageSlide.removeView(this);
        imageSlide = (ImageSlideC)slide;
        if (imageSlide != null) imageSlide.addView(this);
        area.bind(imageSlide);
        // A null slide releases the image in use.
        useImage(imageSlide == null ? null : imageSlide.getImage());
    }

    public void prefetch(SlideC slide)
    {
        // The slide must be an ImageSlideC, or the cast throws ClassCastException.
        Image img = ((ImageSlideC)slide).getImage();
        if (img != null) cache.prefetch(img);
    }

    public void cancelPrefetch(SlideC slide)
    {
        Image img = ((ImageSlideC)slide).getImage();
        if (img != null) cache.cancelPrefetch(img);
    }

    public void telepoint(boolean show, int x, int y)
    {
        // Coordinates are narrowed to short; values outside -32768..32767 wrap around.
        area.telepointerChanged(show, (short)x, (short)y);
    }

    public void slideChanged(int state)
    {
        // Only an image change touches the cache; every state still goes to the area.
        if (state == ImageSlideC.NOTIFY_IMAGE_CHANGED)
            useImage(imageSlide.getImage());
        area.slideChanged(state);
    }
}

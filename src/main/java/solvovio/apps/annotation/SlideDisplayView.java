package solvovio.apps.annotation;

/**
 * Interface for a view onto a SlideDisplayC.
 */

public
interface SlideDisplayView {
    /**
     * The displayed slide has changed
     */

    public void slideChanged(SlideC slide);

    /**
     * The telepointer's state has changed
     */

    public void telepointerChanged(boolean onOff, int x, int y);

    /**
     * Prefetch a slide, or cancel a prefetch
     */

    public void prefetch(SlideC slide);
    /**
     * Called with the slide from a server cancel request.
     */
    public void cancelPrefetch(SlideC slide);
}

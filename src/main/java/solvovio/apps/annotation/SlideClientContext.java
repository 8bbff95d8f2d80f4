package solvovio.apps.annotation;

import java.awt.Image;
import java.net.URL;

import solvovio.pod.MsgQueue;

/**
 * Interface for handling limited view-specific operations required by
 * non-window-specific slide components.
 */

public
interface SlideClientContext {
    /**
     * Access to a message queue for getting wakeup messages.
     * @return a MsgQueue.
     */
    public MsgQueue msgQueue();
    /**
     * create a SlideC for a new slide
     * @param sid ID for the slide
     * @return a new SlideC
     */
    public SlideC newSlideC(String sid);
    /**
     * create a SlideView for a new slide
     * @param panel the containing panel
     * @param name a name for the new view
     * @return a new SlideView
     */
    public SlideView newSlideView(SlidePanel panel,
				  String name);
    /**
     * Get an image
     * @param filename name for the image
     * @return an Image
     */
    public Image getImage(String filename);
    /**
     * View a slide from a URL
     * @param panel the originating panel
     * @param url URL of the slide
     */
    public void viewSlideURL(SlidePanel panel, URL url);
    /**
     * Request an update of the client display
     */
    public void requestUIUpdate();
}

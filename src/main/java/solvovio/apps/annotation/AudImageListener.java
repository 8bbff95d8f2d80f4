package solvovio.apps.annotation;

import solvovio.util.EventListener;

interface AudImageListener extends EventListener {
    /**
     * Called once for each AudImageEvent of the source it listens to.
     */
    void audImageEvent(AudImageEvent e);
}

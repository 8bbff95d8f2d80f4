/*
 * Shows the "show" card of a CardLayout container while a StringC holds a non-empty string, and
 * the "hide" card otherwise, switching on each change.
 */
package solvovio.apps.annotation;

import java.awt.CardLayout;
import java.awt.Container;

import solvovio.parts.StringC;
import solvovio.parts.StringCEvent;
import solvovio.parts.StringCListener;

class StringCardSwitcher implements StringCListener {
    Container container;
    StringC stringC;

    private static String SHOW_CARD = "show";
    private static String HIDE_CARD = "hide";

    StringCardSwitcher(Container c, StringC s) {
        container = c; stringC = s;
        stringC.addStringCListener(this);
        // This initial call with a null event sets the starting card; the handler never reads the
        // event.
        stringChanged(null);
    }

    public void stringChanged(StringCEvent e) {
        // The container must use CardLayout, or the cast fails.
        boolean show = stringC.getValue().length() > 0;
        ((CardLayout)container.getLayout()).show(container, show ? SHOW_CARD : HIDE_CARD);
    }
}

/*
 * Shows a chat panel in a dialog titled with the recipient and a resource title, sized from
 * resources, and placed in a cascade shared by all frames. It is shown as soon as it is built. On
 * dispose it tells its listeners with a C_CHAT_FRAME_DISPOSE event before closing.
 */
package solvovio.apps.chatparts;

import java.awt.BorderLayout;
import java.awt.Component;

import solvovio.awt.PWDialog;
import solvovio.util.EventRegistry;
import solvovio.util.ResourceManager;

public class ChatFrame extends PWDialog
{

    /**
     * Shared by every frame, so each new one steps 25 pixels further and wraps after ten;
     * positionLock serializes the update.
     */
    private static int cascadeOffset = 0;
    private static Object positionLock = new Object();
    private static int baseX = 25;
    private static int baseY = 100;


    EventRegistry listeners;

    public ChatFrame(Component parent, ResourceManager resources,
                     Component chatPanel, boolean hideOnClose, String recipient)
    {
        super( parent,
               recipient+": " + resources.getProperty("title", "Chat"),
               false);
        this.hideOnClose = hideOnClose;
        setLayout(new BorderLayout());
        add("Center", chatPanel);
        resize(resources.getInt("width", 300),
               resources.getInt("height", 200));
        synchronized(positionLock) {
            // First frame: offset 25, moved to (50,125); tenth: 250 % 250 = 0, back to (25,100).
            cascadeOffset = (cascadeOffset + 25) % 250;
            move(cascadeOffset+baseX, cascadeOffset+baseY);
        }
        validate();
        show();
    }

    public void dispose()
    {
        // Listeners hear the event before the dialog is actually disposed.
        fireFrameEvent(ChatEvent.C_CHAT_FRAME_DISPOSE, this);
        super.dispose();
    }

    public void addChatEventListener(ChatEventListener ce)
    {
        if ( listeners == null )
            {
                listeners = new EventRegistry();
            }

        listeners.addListener(ce);
    }

    public void removeChatEventListener(ChatEventListener ce)
    {
        if ( listeners != null )
            {
                listeners.removeListener(ce);
            }
    }


    private void fireFrameEvent(int id, Object frame)
    {           
        if ( listeners != null && listeners.haveListeners() )
            {
                // The event carries only the id, with this frame as source.
                listeners.fire(new ChatEvent(this,id));
            }                                  
    }

}

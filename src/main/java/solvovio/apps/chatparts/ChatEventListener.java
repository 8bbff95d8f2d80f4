package solvovio.apps.chatparts;

import solvovio.util.EventListener;

/** Interface for receiving a set of chat specific events. <br>
    To use, you MUST implement these methods
    The preferred way is using a inner call, as follow sample
    shows : <b> application example : </b>

    <pre>
    ChatEventListener ceListener = new ChatEventListener()
    {
       public void chatEvent(ChatEvent cc)
       {
          switch(cc.getId())
          {
             case ChatEvent.S_USER_ENTER_GROUP :
             {
                 ...
             }
           }
        }
     }
    </pre>
    */
public interface ChatEventListener extends EventListener
{

    /** chat event entry point, so we can receive a chat event
        occured on the chatteable document */ 
  
    void chatEvent(ChatEvent cc);

}

/*
 * Callbacks that ChatMsgProxy invokes for incoming clear, notifyMsg and userMsg messages.
 */
package solvovio.apps.chatparts;

interface ChatMsgListener {

      void notifyMsg(String prefix, String msg)
        ;

      void userMsg(String occupantId, String userName, String msg)
        ;

      void clear()
        ;

}

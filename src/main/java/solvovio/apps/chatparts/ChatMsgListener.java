package solvovio.apps.chatparts;

interface ChatMsgListener {

      void notifyMsg(String msg, String clr)
        ;

      void userMsg(String msg, String userColor, String userHTML)
        ;

      void clear()
        ;

}

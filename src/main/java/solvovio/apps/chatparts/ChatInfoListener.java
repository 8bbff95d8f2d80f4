package solvovio.apps.chatparts;

interface ChatInfoListener {

      void initInfo(String groupInfo, boolean allowPrivate)
        ;

      void updateInfo(String userId, boolean attached, int clients, String language, boolean isChairman, boolean allowPrivate)
        ;

}

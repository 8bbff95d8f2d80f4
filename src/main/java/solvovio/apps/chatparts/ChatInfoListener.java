/*
 * Callbacks that ChatInfoProxy invokes when initInfo or updateInfo messages arrive from the peer.
 */
package solvovio.apps.chatparts;

interface ChatInfoListener {

      void initInfo(String occupantId, boolean self)
        ;

      void updateInfo(String userName, boolean globalMuted, int statusCode, String appData, boolean attached, boolean audioAvailable)
        ;

}

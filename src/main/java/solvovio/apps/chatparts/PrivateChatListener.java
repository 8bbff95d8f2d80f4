/*
 * Callbacks that PrivateChatProxy invokes when a private chat starts or ends.
 */
package solvovio.apps.chatparts;

import solvovio.rpc.DistObject;

interface PrivateChatListener {

      void newPrivateChat(DistObject chat, String userId)
        ;

      void endPrivateChat(String userId)
        ;

}

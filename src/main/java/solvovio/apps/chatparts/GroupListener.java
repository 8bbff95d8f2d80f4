/*
 * Callbacks that GroupProxy invokes for group info changes and for occupants joining or leaving.
 */
package solvovio.apps.chatparts;

import solvovio.rpc.DistObject;

interface GroupListener {

      void setGroupInfo(String groupId, boolean privateChat)
        ;

      void changeGroupInfo(boolean muted)
        ;

      void addOccupant(DistObject occupant)
        ;

      void removeOccupant(DistObject occupant)
        ;

}

package solvovio.apps.chatparts;

import solvovio.rpc.DistObject;

interface GroupListener {

      void setGroupInfo(String info, boolean allowPrivate)
        ;

      void changeGroupInfo(boolean allowPrivate)
        ;

      void addOccupant(DistObject occupant)
        ;

      void removeOccupant(DistObject occupant)
        ;

}

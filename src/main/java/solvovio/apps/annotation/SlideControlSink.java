package solvovio.apps.annotation;

import solvovio.rpc.DistObject;

/**
 * Client side of a slide display: the slide shown, its place in the set,
 * prefetching and the telepointer.
 */

interface SlideControlSink {

    void cCancelPrefetch(DistObject slide);

    void cPrefetch(DistObject slide);

    void cSetInfo(int index, int count, int nextIndex, int nextCount);

    void cSetParams(String annotationFont);

    void cShowSlide(DistObject slide);

    void cTelepoint(short x, short y);

    void cTelepointerOff();
}

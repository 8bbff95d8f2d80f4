/*
 * Stand-in for the SolvoVio server (not part of the client): the health
 * sensor, the peer of HealthSensorProxy (SlideSyncProxy).  It takes the
 * client's reports; the start-up timings come at the end of cShowMain,
 * so they tell that the member's main view is up.
 */
package solvovio.server;

import solvovio.rpc.Channel;

class SensorS extends Part {

    End newEnd(Member m) {
	return new End(this, m, -586336935270289278L, 11068010339384099L) {
	    int loading;
	    long[] times;

	    // sFetching(start, count, limit); sNowShowingMain(times, now), where
	    // the times are sent as their count and the longs
	    public void received(ServerProxy from, int index, Channel ch) {
		switch (index) {
		case 0:
		    loading = ch.getInt();
		    ch.getInt();
		    ch.getInt();
		    ch.messageReceived();
		    return;
		case 1:
		    int n = ch.getInt();
		    times = new long[Math.max(n, 0)];
		    for (int i = 0; i < times.length; i++)
			times[i] = ch.getLong();
		    ch.getLong();
		    ch.messageReceived();
		    member.aud.showsMain(member);
		    return;
		}
		throw new IllegalArgumentException("Unknown RPC message index");
	    }
	};
    }
}

package solvovio.apps.annotation;

import java.io.IOException;

import solvovio.rpc.Channel;

/**
 * Proxy of HealthSensorC: SlideSyncProxy under the name its caller uses
 * (sFetching, sNowShowingMain; hashes own 11068010339384099,
 * accepted peer -586336935270289278).
 */

class HealthSensorProxy extends SlideSyncProxy {

	/**
	 * Adds nothing to SlideSyncProxy; any IOException comes from its setup on c.
	 */
	HealthSensorProxy(HealthSensorClient o, Channel c) throws IOException {
		super(o, c);
	}
}

/*
 * Stand-in for the SolvoVio server (not part of the client): one member as
 * an occupant of chat groups, the peer of ChatInfoProxy.  A member sees
 * itself through its "self" root part, and each other member through one
 * OccupantC connected under the first group that needs it.
 */
package solvovio.server;

import solvovio.rpc.Channel;

class OccupantS extends Part {

    Member who;
    boolean audio;
    boolean talking;

    OccupantS(Member who) {
	this.who = who;
    }

    /** The names-list label: id,muted,audio,emphasis,name; a member is
     * emphasised while it talks. */
    String label() {
	return who.id + ",N," + (audio ? "Y" : "N") + (talking ? ",E," : ",-,") + who.name;
    }

    void talking(boolean on) {
	talking = on;
	update();
	who.aud.occupantChanged(who);
    }

    void update() {
	for (int i = ends.size(); --i >= 0; )
	    sendInfo((End)ends.elementAt(i));
    }

    private void sendInfo(End e) {
	e.call(1, new Object[] {who.name, new Boolean(false), new Integer(0),	// updateInfo
				talking ? "E" : "", new Boolean(true), new Boolean(audio)});
    }

    End newEnd(Member m) {
	return new End(this, m, 3268592660588448905L, 7487569360396649L) {
	    void started() {
		call(0, new Object[] {who.id, new Boolean(member == who)});	// initInfo
		sendInfo(this);
	    }

	    // setAudio(mediaPackageAvailable, audioAvailable), from the member itself
	    public void received(ServerProxy from, int index, Channel ch) {
		if (index != 0)
		    throw new IllegalArgumentException("Unknown RPC message index");
		ch.getBoolean();
		boolean a = ch.getBoolean();
		ch.messageReceived();
		if (member == who && a != audio) {
		    audio = a;
		    update();
		    who.aud.occupantChanged(who);
		}
	    }
	};
    }
}

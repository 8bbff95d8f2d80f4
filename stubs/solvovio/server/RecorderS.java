/*
 * Stand-in for the SolvoVio server (not part of the client): the recorder,
 * the peer of RecorderProxy, shared by the presenters.  Presenters start and
 * stop recording and phoning by writing its IntCs; it keeps the status
 * texts in step, erases the log and "publishes" it at once.
 */
package solvovio.server;

import solvovio.rpc.Channel;

class RecorderS extends Part {

    IntValue recording = new IntValue(0) {
	void changed() {
	    if (get() != 0)
		logEmpty.set(0);
	    recordingStatus.set((get() != 0) ? "Recording" : "Not recording");
	}
    };
    IntValue cycling = new IntValue(0);
    IntValue phoning = new IntValue(0) {
	void changed() {
	    phoneStatus.set((get() != 0) ? "Phone line connected" : "");
	}
    };
    IntValue phoneAllowed = new IntValue(1);
    IntValue phoneRecState = new IntValue(0);
    IntValue alertLevel = new IntValue(0);
    IntValue ownerGuid = new IntValue(0);
    IntValue publishing = new IntValue(0);
    IntValue logEmpty = new IntValue(1);
    TextValue logFileDirName = new TextValue("");
    TextValue recordingStatus = new TextValue("Not recording");
    TextValue publishStatus = new TextValue("");
    TextValue phoneStatus = new TextValue("");
    TextValue phoneCCNum = new TextValue("");
    TextValue phoneIgnoreLines = new TextValue("");
    int silenceAlert = -1;

    End newEnd(Member m) {
	return new End(this, m, -5887787891043712901L, 1935014909364611L) {
	    void started() {
		sub("recording", recording.view(true));
		sub("cycling", cycling.view(true));
		sub("phoning", phoning.view(true));
		sub("phoneAllowed", phoneAllowed.view(false));
		sub("phoneRecState", phoneRecState.view(true));
		sub("alertLevel", alertLevel.view(false));
		sub("ownerGuid", ownerGuid.view(false));
		sub("publishing", publishing.view(false));
		sub("logEmpty", logEmpty.view(false));
		sub("logFileDirName", logFileDirName.view(false));
		sub("recordingStatus", recordingStatus.view(true));
		sub("publishStatus", publishStatus.view(false));
		sub("phoneStatus", phoneStatus.view(false));
		sub("phoneCCNumStr", phoneCCNum.view(true));
		sub("phoneIgnoreLines", phoneIgnoreLines.view(true));
	    }

	    // sClearLog(), sPublish(4 flags), sSetSilenceAlert(secs)
	    public void received(ServerProxy from, int index, Channel ch) {
		switch (index) {
		case 0:
		    ch.messageReceived();
		    logEmpty.set(1);
		    recordingStatus.set("Log erased");
		    return;
		case 1:
		    for (int i = 0; i < 4; i++)
			ch.getBoolean();
		    ch.messageReceived();
		    boolean ok = logEmpty.get() == 0;
		    publishStatus.set(ok ? "Published" : "Nothing recorded to publish");
		    call(0, new Object[] {new Boolean(ok)});	// cPublishComplete
		    return;
		case 2:
		    silenceAlert = ch.getInt();
		    ch.messageReceived();
		    return;
		}
		throw new IllegalArgumentException("Unknown RPC message index");
	    }
	};
    }
}

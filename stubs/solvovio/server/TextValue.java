/*
 * Stand-in for the SolvoVio server (not part of the client): one shared
 * StringC text that some clients may edit and the others only read,
 * served through two StringS, an editable and a read-only one, kept
 * equal; changed() runs after every change.
 */
package solvovio.server;

class TextValue {

    private StringS rw;
    private StringS ro;

    TextValue(String text) {
	rw = new StringS(text, true) {
	    public void replace(int begin, int end, String chars, ServerProxy except) {
		super.replace(begin, end, chars, except);
		if (!ro.getText().equals(getText()))
		    ro.replace(0, -1, getText(), null);
		changed();
	    }
	};
	ro = new StringS(text, false) {
	    public void replace(int begin, int end, String chars, ServerProxy except) {
		super.replace(begin, end, chars, except);
		if (!rw.getText().equals(getText()))
		    rw.replace(0, -1, getText(), null);
	    }
	};
    }

    Service view(boolean writer) {
	return writer ? (Service)rw : (Service)ro;
    }

    String get() {
	return rw.getText();
    }

    void set(String text) {
	if (!text.equals(get()))
	    rw.replace(0, -1, text, null);
    }

    void changed() {
    }
}

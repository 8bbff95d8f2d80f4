/*
 * Stand-in for the SolvoVio server (not part of the client): the server's
 * side of an ArrayC, one int array shared by every client (receive only).
 */
package solvovio.server;

class ArrayS extends Part {

    int[] values;

    ArrayS(int length, int initial) {
	values = new int[length];
	for (int i = 0; i < length; i++)
	    values[i] = initial;
    }

    void set(int index, int value) {
	if (index < 0 || values[index] == value)
	    return;
	values[index] = value;
	callAll(1, new Object[] {new int[] {index}, new int[] {value}});	// doSetValues
    }

    End newEnd(Member m) {
	return new End(this, m, 4323568321996320140L, 68496576717801443L) {
	    void started() {
		call(0, new Object[] {values});			// doSetArray
	    }
	};
    }
}

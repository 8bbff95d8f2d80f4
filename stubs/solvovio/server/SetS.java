/*
 * Stand-in for the SolvoVio server (not part of the client): a slide set,
 * the peer of SetInfoRpcProxy: its name and upload info, its slides
 * (connected for each client as "slide.<type>" under the first set that
 * holds them there) and its slideList (label: slide name, data: slide).
 * Saving keeps the slides and their content; reverting brings them back.
 */
package solvovio.server;

import java.util.Date;
import java.util.Vector;

class SetS extends Part {

    String title;
    String host = "127.0.0.1";
    String time;
    Vector slides = new Vector();
    ListS list = new ListS();
    private Vector saved;			// none until the set is saved

    SetS(String title) {
	this.title = title;
	Date d = new Date();
	int h = d.getHours() % 12;
	int min = d.getMinutes();
	time = (d.getMonth() + 1) + "/" + d.getDate() + "/" + (1900 + d.getYear())
	    + " " + (h == 0 ? 12 : h) + ":" + (min < 10 ? "0" : "") + min
	    + (d.getHours() < 12 ? " am" : " pm");
    }

    void add(SlideS s) {
	if (slides.contains(s))
	    return;
	slides.addElement(s);
	for (int i = ends.size(); --i >= 0; ) {
	    End e = (End)ends.elementAt(i);
	    if (!e.has(s))
		e.sub("slide." + s.type, s);
	}
	list.add(s, s.name, s);
    }

    void remove(SlideS s) {
	slides.removeElement(s);
	list.remove(s);
    }

    void rename(String t) {
	title = t;
	callAll(0, new Object[] {host, title, time});		// cSetInfo
    }

    /** Clears the slides' annotations; those on whiteboards only if 'all'. */
    void clearAnnotations(boolean all) {
	for (int i = 0; i < slides.size(); i++) {
	    SlideS s = (SlideS)slides.elementAt(i);
	    if (all || !(s instanceof ImageSlideS) || ((ImageSlideS)s).url != null)
		s.clearAnnotations();
	}
    }

    void clearVotes() {
	for (int i = 0; i < slides.size(); i++)
	    ((SlideS)slides.elementAt(i)).clearVotes();
    }

    void save() {
	saved = (Vector)slides.clone();
	for (int i = 0; i < slides.size(); i++)
	    ((SlideS)slides.elementAt(i)).save();
    }

    void revert() {
	Vector back = (saved != null) ? saved : slides;	// never saved: its slides stay
	for (int i = slides.size(); --i >= 0; ) {
	    SlideS s = (SlideS)slides.elementAt(i);
	    if (!back.contains(s))
		remove(s);
	}
	for (int i = 0; i < back.size(); i++) {
	    SlideS s = (SlideS)back.elementAt(i);
	    add(s);
	    s.revert();
	}
    }

    End newEnd(Member m) {
	return new End(this, m, -5546933904999989881L, 6987306945020816L) {
	    void started() {
		call(0, new Object[] {host, title, time});	// cSetInfo
		for (int i = 0; i < slides.size(); i++) {
		    SlideS s = (SlideS)slides.elementAt(i);
		    if (!has(s))
			sub("slide." + s.type, s);
		}
		sub("slideList", list);
	    }
	};
    }
}

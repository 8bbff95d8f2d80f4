/*
 * Parses a cell spec string of three slash-separated parts, leading, middle and trailing, each
 * holding an optional decimal size and any number of '*' marks, and keeps the component, sizes,
 * star counts and an alignment index.
 */
package solvovio.awt;

import java.awt.Component;

class CellSpec {
	Component component;
	int middleSize, leadingSize, trailingSize;
	int middleStars, leadingStars, trailingStars;
	int alignment;
	int totalStars() { return middleStars + leadingStars + trailingStars; }

	private void reject(String name, String why)
	{
		throw new IllegalArgumentException("Invalid add (" + why + "): \"" + name + "\", " + component);
	}

	CellSpec(Component comp, String name, String alignNames, int defaultAlignment)
	{
		component = comp;
		alignment = defaultAlignment;
		int n = 0;
		int count = 0;
		int digitState = 0;
		int starState = 0;
		for (int index = 0, end = name.length(); index < end; index++) {
			char ch = name.charAt(index);
			if (ch == '*') {
				starState++;
			}
			else if (ch == '/') {
				switch (count) {
					case 0:
						leadingSize = n;
						leadingStars = starState;
						break;
					case 1:
						middleSize = (digitState != 0)? n : -1;
						middleStars = starState;
						break;
					default:
						reject(name, "too many slashes");
						break;
				}
				count++;
				digitState = 0;
				starState = 0;
				n = 0;
			}
			else if (Character.isDigit(ch)) {
				digitState = 1;
				n = 10 * n + Character.digit(ch, 10);
			}
			else if ((alignment = alignNames.indexOf(ch)) >= 0) {
				if (count != 1) {
					reject(name, "misplaced alignment specifier");
				}
			}
			else {
				reject(name, "illegal character '" + ch + "'");
			}
		}
		if (count != 2) {
			throw new IllegalArgumentException();
		}
		trailingSize = n;
		trailingStars = starState;
	}

}

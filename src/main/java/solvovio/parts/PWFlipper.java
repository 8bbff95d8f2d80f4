/*
 * Switches a CardLayout container to the card named by the IntC value, both at construction and on
 * every IntC event. Values outside cardNames leave the current card showing, and without an IntC
 * the first card is shown.
 */
package solvovio.parts;

import java.awt.CardLayout;
import java.awt.Container;

public class PWFlipper implements IntCListener {
    Container container;
    String[] cardNames;
    IntC boundInt;
    CardLayout cardLayout;

    public PWFlipper(Container container, String[] cardNames, IntC c) {
	this.container = container;
	this.cardNames = cardNames;
        boundInt = c;
	// The container must already use a CardLayout, or this cast throws.
	cardLayout = (CardLayout) container.getLayout();
	if( boundInt != null ) {
            boundInt.addIntCListener( this );
        }
	showSelectedCard();
    }

    public void intChanged(IntCEvent event) {
	showSelectedCard();
    }

    private void showSelectedCard() {
        long value = boundInt==null? 0L : boundInt.getValue();
	if( value >= 0 && value < cardNames.length ) {
	    cardLayout.show(container, cardNames[(int)value] );
        }
    }

}

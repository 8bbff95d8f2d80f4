/*
 * Shows an image chosen by a changing string: each time the StringC value changes, the image with
 * that id is fetched from the context and bound to the canvas.
 */
package solvovio.apps.annotation;

import solvovio.parts.StringC;
import solvovio.parts.StringCEvent;
import solvovio.parts.StringCListener;
import solvovio.util.ResourceManager;

class ImageStringBinder extends ImageCanvas implements StringCListener {

    SlideClientContext context;
    StringC stringSource;

    ImageStringBinder(ResourceManager rm, 
		      SlideClientContext context,
		      StringC stringSource)
    {
	super(rm, context.msgQueue());
	this.context = context;
	this.stringSource = stringSource;
        stringSource.addStringCListener(this);
        // Called once here so the current value is shown before any change event arrives.
        updateImage();
    }

    /*--- implements StringCListener -------------------------------------*/

    public void stringChanged(StringCEvent e) {
	updateImage();
    }

    /*--- private --------------------------------------------------------*/

    private void updateImage() {
	String id = stringSource.getValue();
	// A null or empty id clears the canvas.
	if (id == null || id.length() == 0) {
	    clear();
	}
	else {
	    bind(context.getImage(id));
	}
    }
}

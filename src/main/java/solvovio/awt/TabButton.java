/*
 * Represents one tab as an image label configured from its resource manager. Mouse presses go to
 * the owning panel. The image shown is the base name plus a suffix chosen for the disabled or
 * flashing state.
 */
package solvovio.awt;

import java.awt.Event;

import solvovio.util.ResourceManager;

class TabButton extends ILabel {

	ITabPanel panel;
	String name;

	int startXOffset, endXOffset;
	int width;
	boolean enabled = true;
	boolean flashing = false;
	String imageBase;
	String currentImage;
	String disabledSuffix;
	String flashSuffix;
	TabFlasher flasher;


	TabButton(ITabPanel itab, ResourceManager r)
	{
		super(r);
		panel = itab;
		name = r.getString("name");
		startXOffset = r.getInt("startXOffset", 0);
		endXOffset = r.getInt("endXOffset", 0);
		width = r.getInt("width");
		imageBase = r.getString("image");
		currentImage = imageBase;
		disabledSuffix = r.getString("disabled-image-suffix", "");
		flashSuffix = r.getString("flash-image-suffix", "");
	}

//
// Tab press handling: delegated to the panel.
//

	public boolean mouseDown(Event evt, int X, int Y)
	{
		return panel.handleMouseDownOnTabs(evt, X, Y);
	}

//
// Flashing tab support.
//

	boolean isFlashing()
	{
		return flashing;
	}

	void setFlashing(boolean enable)
	{
		// Flashing is allowed only when a flash suffix resource was given; this only records the
		// flag, and the image itself changes through setImageSuffix.
		if (flashSuffix.equals("")) {
			throw new IllegalArgumentException("Can't call flashTab() on tab without flash-image-suffix resource");
		}
		flashing = enable;
	}

//
// Tab enabling
//

	boolean isTabEnabled()
	{
		return enabled;
	}

	void setTabEnabled(boolean enable)
	{
		// Same rule as flashing: without a disabled suffix resource, the enabled state cannot
		// change.
		if (disabledSuffix.equals("")) {
			throw new IllegalArgumentException("Can't call enableTab() on tab without disabled-image-suffix resource");
		}
		enabled = enable;
	}

//
// Icon(s) handling: No-op if setting the same set as current.
//

	void setImageSuffix(String suffix)
	{
		String desiredImage = imageBase + suffix;
		// Skipping an unchanged name avoids reloading the same image file on every call.
		if (desiredImage.equals(currentImage)) {
			return;
		}
		if (ITabPanel.debug) {
			System.err.println("ITab.setImageSuffices(" + desiredImage + ")");
		}
		currentImage = desiredImage;
		setImage(panel.resources.getFileImage(currentImage));
	}
}

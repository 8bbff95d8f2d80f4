package solvovio.awt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;

public class TabPanel extends Panel {

	static AWT imageTools = AWT.getAWT();

	//
	// Const dimensions.
	//
	int tabHeight;
	int labelYOffset;
	int tabPadding;
	int borderWidth;

	//
	// Tab state: count, selected index (-1 if none) and per-tab arrays.
	//
	int tabCount;
	int selectedIndex = -1;
	boolean suppressLayout = false;
	boolean lazyAdd;
	Component[] components;
	String[] labels;
	int[] tabWidths;
	boolean[] enabledFlags;
	boolean repaintNeeded = true;

	// 
	// Image buffer to improve tab repaint performance.
	//
	Image buffer;
	int bufferWidth = -1;
	Graphics bufferGraphics;
	FontMetrics fontMetrics;

	// 
	// Cached images/colors
	//
	Image backgroundImage;
	Image lightImage;
	Image darkImage;

	//
	// Constructors
	//

	public TabPanel(int height, int yOffset, int padding, int borderSize) {
		super();

		// Add 3 for the area above the tab text.  Add another
		// 3 for the selected tab's area, which overlaps the tab area.
		tabHeight = height + 6;
		labelYOffset = yOffset;
		tabPadding = padding;
		borderWidth = borderSize;

		// Clear any default layout, so we can set the tab components'
		// sizes and locations directly.
		this.setLayout(null);
	}

	public TabPanel() {
		this(16, 11, 4, 5);
	}

	public TabPanel(int borderSize) {
		this(16, 11, 4, borderSize);
	}

	//
	// Lazy add support: add cards only as they are seen
	//

	public void setLazyAdd(boolean lazy) {
		lazyAdd = lazy;
	}

	/**
	 * Skipped while showTabContent attaches a child, so adding a lazy tab does not invalidate the
	 * whole panel.
	 */
	public void invalidate() {
		if (!suppressLayout) {
			super.invalidate();
		}
	}

	//
	// Background color handling:
	//
	// Clear cached background image if background color changes.
	// 
	public void setBackground(Color color) {
		// The shade images derive from the background, so they are dropped and rebuilt on the next
		// paint.
		super.setBackground(color);
		darkImage = null;
		lightImage = null;
		backgroundImage = null;
		repaintNeeded = true;
	}

	//
	// Component adding and removing.
	//

	private void showTabContent(int index, boolean show) {
		Component tab = components[index];
		// Adding a child would invalidate this panel; suppressLayout blocks that while a lazily
		// added tab is attached. The old value is restored, not cleared, so nested calls keep it
		// set.
		boolean oldSuppress = suppressLayout;
		try {
			suppressLayout = true;
			if (show) {
				if (tab.getParent() == null) {
					super.add(tab, -1);
					tab.validate();
				}
				tab.show();
			}
			else {
				tab.hide();
			}
		}
		finally {
			suppressLayout = oldSuppress;
		}
	}

	/**
	 * Compares with equals on the given value, which must not be null. -1 means not found, which
	 * enable and select turn into an exception.
	 */
	private int indexOf(Object value, Object[] array) {
		for (int i = 0; i < tabCount; i++) {
			if (value.equals(array[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Direct adds are refused so every child has a matching label, width and flag. Internal adds
	 * call super.add to get past this.
	 */
	public Component add(Component comp, int index) {
		throw new IllegalArgumentException("TabPanel components must be added via addTab");
	}

	public Component add(String label, Component comp) {
		addTab(label, comp, true);
		return comp;
	}

	/**
	 * The first enabled tab added becomes selected and shown; a disabled one never does. The new
	 * child is laid out at once with the panel's current size.
	 */
	public synchronized void addTab(String label, Component comp, boolean enabled) {
		// Select this component if none is already selected.
		if (enabled && selectedIndex < 0) {
			comp.show();
			selectedIndex = tabCount;
		}
		// Set the component's initial visibility.
		else {
			comp.hide();
		}

		// Add the component to the TabbedPanel, but don't lay it out
		// now (so we can adjust its position and size later).
		if (!lazyAdd || selectedIndex == tabCount) {
			super.add(comp, -1);
		}

		// Grow the components and labels arrays, if necessary.
		if (labels == null || labels.length == tabCount) {
			growArrays();
		}

		// Fill in the next component and label slots.
		int index = tabCount++;
		labels[index] = label;
		components[index] = comp;
		enabledFlags[index] = enabled;
		if (fontMetrics != null) {
			tabWidths[index] = measureTab(label);
			if (enabled) {
				requestRepaint();
			}
		}

		// Set the new component's size and position.
		layoutTabs(index, index);
	}

	public synchronized void remove(Component comp) {
		super.remove(comp);

		// Find the removed component in the components array.
		for (int index = 0; index < tabCount; index++) {
			if (components[index] == comp) {
				// Shift subsequent components and labels down one slot.
				boolean enabled = enabledFlags[index];
				tabCount--;
				if (index < tabCount) {
					System.arraycopy(components, index + 1, components, index, tabCount - index);
					System.arraycopy(labels, index + 1, labels, index, tabCount - index);
					System.arraycopy(tabWidths, index + 1, tabWidths, index, tabCount - index);
					System.arraycopy(enabledFlags, index + 1, enabledFlags, index, tabCount - index);
				}
				// Only the object slots are cleared, so the removed component and label are no
				// longer held.
				components[tabCount] = null;
				labels[tabCount] = null;

				// If the selected component was removed,
				// mark that there is no selected component.
				if (selectedIndex == index) {
					selectedIndex = -1;
				}
				// Keep the selection on the same component after the shift.
				else if (selectedIndex > index) {
					selectedIndex--;
				}
				// Repaint the tab row.
				if (enabled) {
					requestRepaint();
				}
				return;
			}
		}
	}

	//
	// Label swapping.
	//

	public synchronized void changeTabLabel(int index, String newLabel) {
		String oldLabel = labels[index];
		if (!newLabel.equals(oldLabel)) {
			labels[index] = newLabel;
			if (fontMetrics != null) {
				tabWidths[index] = measureTab(newLabel);
				requestRepaint();
			}
		}
	}

	public synchronized void changeTabLabel(String oldLabel, String newLabel) {
		changeTabLabel(indexOf(oldLabel, labels), newLabel);
	}

	//
	// Component enablement
	//

	public synchronized void enable(Component comp) {
		enable(indexOf(comp, components), true);
	}

	public synchronized void enable(String label) {
		enable(indexOf(label, labels), true);
	}

	public synchronized void disable(Component comp) {
		enable(indexOf(comp, components), false);
	}

	public synchronized void disable(String label) {
		enable(indexOf(label, labels), false);
	}

	public synchronized void enable(int index, boolean enabled) {
		if (index < 0 || index >= tabCount) {
			throw new IllegalArgumentException("Component not found");
		}

		if (enabledFlags[index] == enabled) {
			return;
		}

		// Clear selection if we are disabling the current component.
		enabledFlags[index] = enabled;
		// Disabling the selected tab hides it and leaves no selection; no other tab is chosen.
		if (selectedIndex == index) {
			Component tab = components[index];
			tab.hide();
			selectedIndex = -1;
		}

		requestRepaint();
	}

	public synchronized void enableAll(boolean enabled) {
		boolean changed = false;
		for (int i = 0; i < tabCount; i++) {
			if (enabledFlags[i] != enabled) {
				enabledFlags[i] = enabled;
				changed = true;
			}
		}

		// Clear selection if necessary.
		if (!enabled && selectedIndex >= 0) {
			// Disabling all always drops the selection; enabling all keeps it.
			Component tab = components[selectedIndex];
			tab.hide();
			selectedIndex = -1;
		}
		if (changed) {
			requestRepaint();
		}
	}

	//
	// Selection operations: select(), select(), and selected().
	//

	public int selected() {
		return selectedIndex;
	}

	public synchronized void select(Component comp) {
		select(indexOf(comp, components));
	}

	public synchronized void select(String label) {
		select(indexOf(label, labels));
	}

	protected void select(int index) {
		// Ensure the index is valid
		if (index < 0 || index >= tabCount) {
			throw new IllegalArgumentException("Component not found");
		}
		if (!enabledFlags[index]) {
			throw new IllegalArgumentException("Can't select disabled component");
		}

		// Avoid select() cost if the component is already selected.
		if (selectedIndex != index) {
			// Force layout of the selected component, then show it.
			Component newComp = components[index];
			// The new tab is validated and shown before the old one is hidden, and selectedIndex
			// moves only after both.
			newComp.validate();
			showTabContent(index, true);

			// Hide the previously-selected component.
			if (selectedIndex >= 0) {
				showTabContent(selectedIndex, false);
			}
			selectedIndex = index;

			// Cause the selected tab to be repainted, in case it
			// overlapped another one.
			requestRepaint();
		}
	}

	//
	// Drawing tabs.
	//

	private void requestRepaint() {
		// repaintNeeded also marks a repaint as pending. It is cleared only when paintBuffer
		// completes, so changes made before then share the one repaint already queued. It starts
		// true, so nothing is queued before the first paint.
		if (!repaintNeeded) {
			repaintNeeded = true;
			repaint(0, 0, size().width, tabHeight);
		}
	}

	private void growArrays() {
		// Create the new (empty) arrays.
		int newSize = labels == null? 8: tabCount * 2;
		Component[] newComponents = new Component[newSize];
		String[] newLabels = new String[newSize];
		int[] newTabWidths = new int[newSize];
		boolean[] newEnabledFlags = new boolean[newSize];

		// Copy the contents of the old arrays.
		if (labels != null) {
			System.arraycopy(components, 0, newComponents, 0, tabCount);
			System.arraycopy(labels, 0, newLabels, 0, tabCount);
			System.arraycopy(tabWidths, 0, newTabWidths, 0, tabCount);
			System.arraycopy(enabledFlags, 0, newEnabledFlags, 0, tabCount);
		}

		// Replace the old arrays with the new ones.
		components = newComponents;
		labels = newLabels;
		tabWidths = newTabWidths;
		enabledFlags = newEnabledFlags;
	}

	private int measureTab(String label) {
		// Text width plus padding on both sides plus 4 for border pixels. A 30-pixel label with
		// padding 4 gives 42.
		return fontMetrics.stringWidth(label) + 2 * tabPadding + 4;
	}

	private void paintBuffer() {

		// Refresh and validate all cached stuff
		
		if (fontMetrics == null) {
			fontMetrics = getFontMetrics(getFont());
			if (fontMetrics == null) {
				return;
			}

			for (int i = 0; i < tabCount; i++) {
				tabWidths[i] = measureTab(labels[i]);
			}
		}

		Dimension size = size();
		int width = size.width;

		// Recreate the buffer if the panel has grown or shrunk.
		if (bufferWidth != width) {
			if (bufferGraphics != null) {
				bufferGraphics.dispose();
			}
			buffer = createImage(width, tabHeight);
			bufferWidth = width;
			bufferGraphics = buffer.getGraphics();
			bufferGraphics.setFont(getFont());
		}

		if (backgroundImage == null) {

			Color background = getBackground();
			// Without a background colour the images stay null, and update then returns before
			// blitting.
			if (background == null) {
				return;
			}
			backgroundImage = imageTools.imageFromColor(background);
			lightImage = imageTools.imageFromColor(lighten(background));
			darkImage = imageTools.imageFromColor(background.darker());
		}

		Graphics g = bufferGraphics;

		// Paint entirely over the buffer: clear background, draw border
		imageTools.fillWithImage(g, backgroundImage, 0, 0, width, tabHeight - 2);

		// White border across area below tab.
		g.setColor(Color.white);
		g.fillRect(0, tabHeight - 2, width - 1, 1);
		g.fillRect(0, tabHeight - 1, 1, 1);
		imageTools.fillWithImage(g, lightImage, 1, tabHeight - 1, width - 3, 1);

		// Lowered border.
		imageTools.fillWithImage(g, darkImage, width - 2, tabHeight - 1, 1, 1);
		g.setColor(Color.black);
		g.fillRect(width - 1, tabHeight - 2, 1, 2);

		// Draw all tabs into the buffer
		int x = 2;
		int selectedX = -1;
		for (int i = 0; i < tabCount; i++) {
			// Disabled tabs are neither drawn nor given space, so later tabs close up.
			if (enabledFlags[i]) {
				int tabWidth = tabWidths[i];

				// Record coordinates of selected tab, if found.
				// We'll draw it last.
				if (i == selectedIndex) {
					selectedX = x;
				}
				else {
					drawTab(g, x, 2, tabWidth, tabHeight - 4);
				}

				// Draw the tab's label.
				g.setColor(Color.black);
				// Selected labels sit 2 pixels higher to match the raised tab.
				g.drawString(labels[i], x + 2 + tabPadding, (i == selectedIndex ? 2 : 4) + labelYOffset);
				x += tabWidth;
			}
		}

		// Draw the selected tab last, so it floats above all others.
		if (selectedX >= 0) {
			int tabWidth = tabWidths[selectedIndex];

			// Clear old tab content, which selected tab overlaps.
			int left = (selectedX == 2) ? 2 : selectedX - 1;
			imageTools.fillWithImage(g, backgroundImage, left, tabHeight - 2, tabWidth + 2, 2);

			// Draw the tab window itself
			drawTab(g, selectedX - 2, 0, tabWidth + 4, tabHeight - 1);
		}

		repaintNeeded = false;
	}

	/**
	 * Outline only: white and light on the top and left, dark and black on the right. The bottom
	 * edge stays open and the inside is not filled.
	 */
	private void drawTab(Graphics g, int x, int y, int width, int height) {

		// Draw the tab borders
		g.setColor(Color.white);
		g.fillRect(x, y + 2, 1, height - 2);
		g.fillRect(x + 1, y + 1, 1, 1);
		g.fillRect(x + 2, y, width - 4, 1);

		imageTools.fillWithImage(g, lightImage, x + 1, y + 2, 1, height - 2);
		imageTools.fillWithImage(g, lightImage, x + 2, y + 1, width - 4, 1);

		imageTools.fillWithImage(g, darkImage, x + width - 2, y + 2, 1, height - 2);
		g.setColor(Color.black);
		g.fillRect(x + width - 2, y + 1, 1, 1);
		g.fillRect(x + width - 1, y + 2, 1, height - 2);
	}

	//
	// Simple painting
	//

	public synchronized void update(Graphics g) {
		// update is overridden so AWT's default background clear is skipped, and paint draws
		// through it too. The buffer is rebuilt only when dirty or resized.
		if (!isShowing()) {
			return;
		}

		// Rebuild the buffer if necessary.
		Dimension size = size();
		int width = size.width;
		int height = size.height;

		// Ensure the panel has non-trivial size.
		if (width <= 0 || height <= 0) {
			return;
		}
		if (repaintNeeded || bufferWidth != width) {
			paintBuffer();
		}
		if (backgroundImage == null) {
			return;
		}

		// Blit the buffer into the actual window.
		g.drawImage(buffer, 0, 0, null);

		// The frame around the content area uses the same white, light, dark and black edges as
		// drawTab.
		g.setColor(Color.white);
		g.fillRect(0, tabHeight, 1, height - tabHeight - 1);
		g.drawImage(lightImage, 1, tabHeight, 1, height - tabHeight - 1, null);
		g.drawImage(darkImage, 1, height - 2, width - 2, 1, null);
		g.drawImage(darkImage, width - 2, tabHeight, 1, height - tabHeight - 1, null);

		g.setColor(Color.black);
		g.fillRect(0, height - 1, width, 1);
		g.fillRect(width - 1, tabHeight, 1, height - tabHeight - 1);

		g.drawImage(backgroundImage, 2, tabHeight, width - 4, height - tabHeight - 2, null);
	}

	public void paint(Graphics g) {
		update(g);
	}

	/**
	 * Each channel moves halfway to 255: (100, 120, 200) gives (177, 187, 227).
	 */
	private static Color lighten(Color color) {
		return new Color((color.getRed() + 255) / 2, (color.getGreen() + 255) / 2, (color.getBlue() + 255) / 2);
	}

	//
	// Layout
	//

	public synchronized void layout() {
		layoutTabs(0, tabCount - 1);
	}

	private void layoutTabs(int begin, int end) {
		Dimension size = size();

		// Resize and movetabs
		int x = 2 + borderWidth;
		int y = tabHeight + borderWidth;
		int width = size.width - 2 * x;
		int height = size.height - y - x;
		for (int i = begin; i <= end; i++) {
			components[i].reshape(x, y, width, height);
		}
	}

	public Dimension preferredSize() {
		return computeSize(false);
	}

	public Dimension minimumSize() {
		return computeSize(true);
	}

	private synchronized Dimension computeSize(boolean minimum) {
		// Lookup each component's size to find the max height and width.
		int width = 0;
		int height = 0;
		for (int i = 0; i < tabCount; i++) {
			Component comp = components[i];
			Dimension compSize = (minimum)? comp.minimumSize(): comp.preferredSize();
			if (compSize.width > width) {
				width = compSize.width;
			}
			if (compSize.height > height) {
				height = compSize.height;
			}
		}

		// Include border width and tab height.
		return new Dimension(width + 4 + 2 * borderWidth, height + tabHeight + 2 + 2 * borderWidth);
	}

	//
	// Mouse handling
	//

	public synchronized boolean mouseDown(Event evt, int x, int y) {
		// Do nothing unless in tab area.
		if (x < 2 || y < 2 || y >= tabHeight - 2) {
			return false;
		}

		// Search for the tab that was just hit
		int i, tx;
		// This must walk tabs the way paintBuffer places them: start at x 2, skip disabled tabs,
		// advance by tabWidths. A click past the last tab leaves i at tabCount and is ignored.
		for (i = 0, tx = 2; i < tabCount; i++) {
			if (enabledFlags[i]) {
				tx += tabWidths[i];
				if (x < tx) {
					break;
				}
			}
		}

		// If a tab was hit, select it, and tell any outer containers.
		if (i < tabCount) {
			select(i);
			// Posted after selection, so outer containers already see the new selected() value.
			postEvent(new Event(this, evt.when, Event.ACTION_EVENT, evt.x, evt.y, 0, evt.modifiers));
			return true;
		}

		return false;
	}
}

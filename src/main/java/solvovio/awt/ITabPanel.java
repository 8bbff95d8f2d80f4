package solvovio.awt;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Panel;

import solvovio.util.ResourceManager;

/* A tabbed panel: a row of tab buttons above a card layout holding
one page per tab.  Tabs may be disabled and flashed.
*/

public class ITabPanel extends Panel {
    public static boolean debug = false;
    
    /**
     * Card names are tab names: add() and selectTab() must use the same names.
     */
    CardLayout cardLayout = new CardLayout();
    TabButton[] tabs;	// array of the tabs
    int tabCount;	// number of tabs in the UI.
    int minY;		// min y offset to restrict hit-testing for the tab bar.
    int maxY;		// likewise, but for the max.
    int xOffset;	// starting distance of the first tab from the left.

    TabButton selectedTab;
    ResourceManager resources;
    String tabsText = "";  // textual representation of the tab state, 
			   // for state change notifications

    public ITabPanel(ResourceManager resources) {
	this.resources = resources;
	setLayout(cardLayout);

	// Create the buttons 
	tabCount = resources.getInt("tabs");
	// At least one tab is required. tabs[0] is always the starting selection, even if it is
	// disabled.
	if (tabCount <= 0)
	    throw new IllegalArgumentException("Number of tabs must be greater than 0");

	tabs = new TabButton[tabCount];
	for (int i = 0; i < tabCount; i++) {
	    ResourceManager tabResources;
	    tabResources = resources.getRM("tab" + i);
	    // A missing tab resource is only logged. The TabButton is still built with null.
	    if (tabResources == null)
		System.err.println("** ITabPanel missing tab" + i);
	    tabs[i] = new TabButton(this, tabResources);
	}

	selectedTab = tabs[0];

	// Read off 3 numbers: minY, maxY, xOffset.
	minY = resources.getInt("minY");
	maxY = resources.getInt("maxY");
	xOffset = resources.getInt("xOffset", 0);
    }

    /**
     * Wraps comp in a vertical box with its tab button on top. name must match a tab name, or null
     * is placed there.
     */
    public Component add(String name, Component comp) {
	Container p = new Panel();
	p.setLayout(new BoxLayout("v"));
	p.add("//", findTab(name));
	p.add("/*/", comp);
	super.add(name, p);

	return comp;
    }

    void selectTab(TabButton newSelected) {
	if (newSelected == selectedTab)
	    return;

	selectedTab = newSelected;
	cardLayout.show(this, selectedTab.name);

	// Selecting a flashing tab stops and clears its flasher.
	if (selectedTab.flasher != null) {
	    if (debug)
		System.err.println("ITabPanel.select("+newSelected.name+") stopping flasher");
	    selectedTab.flasher.stopFlashing();
	    selectedTab.flasher = null;
	}

	// Only the selected tab's images show the combined state of all tabs.
	rebuildTabsText();
	selectedTab.setImageSuffix(tabsText);

	// Tell whoever wants to know that we've switched tabs.
	postEvent(new Event(this, Event.ACTION_EVENT, newSelected.name));
    }

    public void select(String tabName) {
	TabButton sel = findTab(tabName);
	if (sel == null)
	    throw new IllegalArgumentException("No tab named " + tabName + " in ITabPanel: " + this);
	selectTab(sel);
    }

    public String getSelectedTab() {
	return selectedTab.name;
    }

    public void enableTab(String name, boolean enable) {
	TabButton tab = findTab(name);
	if (tab == null)
	    throw new IllegalArgumentException("No tab named " + name + " in ITabPanel: " + this);
	
	if (tab.isTabEnabled() == enable)
	    return;

	boolean switchedTabs = false;
	// Set to 0 so the compiler accepts them. They are read only when switchedTabs is true.
	int i = 0;    // might not be set by subsequent code.
	int j = 0;

	// Disabling the selected tab moves the selection to the nearest enabled earlier tab, or else a
	// later one. If none is enabled, it throws.
	if (tab == selectedTab && !enable) {
	    // Find index of the tab that's being disabled.
	    for (i = 0; i < tabCount; i++)
		if (tabs[i] == tab)
		    break;

	    // Now find a selectable tab.  Search before us first;
	    // after us, otherwise.

	    for (j = i-1; j >= 0; j--) {
		if (tabs[j].isTabEnabled()) {
		    switchedTabs = true;
		    break;
		}
	    }

	    if (!switchedTabs) {
		for (j = i+1; j < tabCount; j++) {
		    if (tabs[j].isTabEnabled()) {
			switchedTabs = true;
			break;
		    }
		}
	    }
	    if (!switchedTabs)
		throw new IllegalArgumentException("Cannot disable last enabled tab in " +
						   "ITabPanel!");
	    // We must select tabs[j]!
	}

	// Disable first so that selectTab() builds tabsText with this tab already disabled.
	tab.setTabEnabled(enable);
	if (switchedTabs) {
	    selectTab(tabs[j]);
	} else {
	    rebuildTabsText();
	    selectedTab.setImageSuffix(tabsText);
	}
    }


    public void flashUntilSelected(String name, long flashDelay) {
	TabButton tab = findTab(name);
	if (tab == null)
	    throw new IllegalArgumentException("No tab named " + name + " in ITabPanel: " + this);
	// An empty flashSuffix marks a tab that cannot flash.
	if(tab.flashSuffix.equals(""))
	    throw new IllegalArgumentException("Tab " + name + " in ITabPanel: " + this +
					       " cannot be flashed.");

	// Selected, disabled or already flashing tabs are not given a new flasher.
	if (tab == selectedTab || !tab.isTabEnabled() ||
	    tab.isFlashing())
	    return;

	// otherwise, start a flasher for the named tab.
	tab.flasher = new TabFlasher(this, name, flashDelay);
	tab.flasher.start();
    }

    public void flashTab(TabButton tab, boolean flash) {
	tab.setFlashing(flash);
	rebuildTabsText();
	selectedTab.setImageSuffix(tabsText);
    }

    public void flashTab(String name, boolean flash) {
	TabButton tab = findTab(name);
	if (tab == null)
	    throw new IllegalArgumentException("No tab named " + name + " in ITabPanel: " + this);
	flashTab(tab, flash);
    }

    /**
     * All flash suffixes in tab order, then all disabled suffixes, e.g. tab1 flashing "f1" and
     * tab2 disabled "d2" give "f1d2".
     */
    private void rebuildTabsText() {
	tabsText = "";
	for (int i = 0; i < tabCount; i++)
	    if (tabs[i].isFlashing())
		tabsText += tabs[i].flashSuffix;
	for (int i = 0; i < tabCount; i++)
	    if (!tabs[i].isTabEnabled())
		tabsText += tabs[i].disabledSuffix;
    }

    TabButton findTab(String name) {
	for (int i = 0; i < tabCount; i++) {
	    TabButton tabButton = tabs[i];
	    if (tabButton.name.equals(name))
		return tabButton;
	}
	return null;
    }

    // Handle mouse down in the top part of the dialog.  This selects
    // the tab if one was clicked.  We return true if the hit was
    // within the tab bar's vertical range.

    boolean  handleMouseDownOnTabs(Event e, int x, int y) {
	if (debug)
	    System.err.println("ITabPanel.mouseDownOnTabs(x=" + x + ", y=" + y + ")");
	if (debug) {
	    System.err.println("                          minY=" + minY + ", " +
	    		       "maxY=" + maxY + ", " +
			       "xOffset=" + xOffset);
	}

	// The range is minY inclusive to maxY exclusive. Inside it, true is returned even when no tab
	// is hit.
	if (y < minY || y >= maxY)
	    return false;
	    
	// the position at the left side of the next tab to paint
	int curX = xOffset;
	for (int i = 0; i < tabCount; i++) {
	    TabButton tab = tabs[i];
	    // Disabled tabs take no width, so the tabs after them move left.
	    if (!tab.enabled) {
		if (debug)
		    System.err.println("    skipping disabled tab " + i);
		continue;
	    }

	    // account for gap before the tab.
	    curX += tab.startXOffset;

	    // Tabs run left to right, so no later tab can contain x.
	    if (curX > x) {
		if (debug)
		    System.err.println("    curX too far right: " + curX);
		break;
	    }
	    // Both edges count, e.g. xOffset 10, startXOffset 2 and width 50 hit x from 12 to 62.
	    if (curX <= x && x <= curX + tab.width) {
		if (debug)
		    System.err.println("    found tab: " + i);
		selectTab(tab);
		break;
	    }

	    curX += tab.width + tab.endXOffset; // location of LEFT side of the next tab
	}

	return true;
    }
}

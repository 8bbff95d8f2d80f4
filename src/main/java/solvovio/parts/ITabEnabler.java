package solvovio.parts;

import solvovio.awt.ITabPanel;

/** Enable or disable an ITabPanel tab according to the state of an IntC. */
public class ITabEnabler implements IntCListener {
  ITabPanel tabPanel;
  String tabName;
  IntC intC;
  boolean inverted;

  /**
   * Create a new enabler for the specified tab.
   *
   * @param tabPanel  The ITabPanel to refer to.
   * @param tabName   The name of the tab to enable/disable.
   * @param intC      The IntC, or null to disable the tab.
   * @param inverted  Is intC being true interpreted as false?
   */
  public ITabEnabler(ITabPanel tabPanel, String tabName, IntC intC,
		    boolean inverted)
  {
    this.tabPanel = tabPanel;
    this.tabName = tabName;
    this.intC = intC;
    this.inverted = inverted;
    
    if (intC != null) {
      intC.addIntCListener(this);
    }
    // Applies the initial state. With a null intC the tab stays disabled for good.
    updateTab();
  }
  
  boolean enabled = true;

  /** Permanently change the tab's enablement status. */
  public void setEnabled(boolean enable) {
    // An unchanged setting causes no enableTab call.
    if (enabled == enable) {
      return;
    }
    enabled = enable;
    updateTab();
  }
  
  public void intChanged(IntCEvent e) {
    updateTab();
  }
  
  private void updateTab() {
    /* Enable the tab if:
       - this ITabEnabler is permanently enabled, and
       - 'intC' is present, and its value being zero equals inverted. */
    boolean show = enabled && intC != null && (intC.getValue() == 0) == inverted;
    // For example, with inverted false and a value of 5, (5 == 0) == false is true, so the tab
    // shows.
    tabPanel.enableTab(tabName, show);
  }
}

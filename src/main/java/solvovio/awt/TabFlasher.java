/*
 * A thread that toggles a tab's flash state every flashInterval milliseconds until stopFlashing is
 * called or the tab becomes the panel's selected tab, then leaves it unflashed.
 */
package solvovio.awt;

class TabFlasher extends Thread
{
	private ITabPanel tabPanel;
	private TabButton tab;
	private long flashInterval;

	private boolean visible=false;
	/**
	 * Volatile because stopFlashing is called from another thread while run polls it.
	 */
	private volatile boolean stopRequested=false;

	public TabFlasher(ITabPanel tabPanel,String tabName,long flashInterval)
	{
		tab=tabPanel.findTab(tabName);
		if (tab==null)
			throw new IllegalArgumentException("No tab named "+tabName+" in ITabPanel: "+this);
		this.tabPanel=tabPanel;
		this.flashInterval=flashInterval;
	}

	public TabFlasher(ITabPanel tabPanel,TabButton tab,long flashInterval)
	{
		this.tab=tab;
		this.tabPanel=tabPanel;
		this.flashInterval=flashInterval;
	}

	public void stopFlashing()
	{
		stopRequested=true;
		tabPanel.flashTab(tab,false);
	}

	public void run()
	{
		// The first flashTab call repeats the tab's current state, and each later pass inverts it.
		visible=tab.isFlashing();
		while(!stopRequested && tabPanel.selectedTab!=tab)
		{
			tabPanel.flashTab(tab,visible);
			visible=!visible;
			try
			{
				if (ITabPanel.debug) System.err.println("ITabFlasher.run: sleeping "+flashInterval+" milliseconds.");
				sleep(flashInterval);
			}
			catch(InterruptedException ie)
			{
			}
		}
		// Runs on every exit from the loop, so a tab that became selected is not left flashed.
		tabPanel.flashTab(tab,false);
	}
}

package solvovio.awt;

import java.awt.Component;
import java.util.Vector;

import solvovio.util.ResourceManager;

class TabEntry {

	boolean hidden;	
	ResourceManager resources;
	Component component;
	boolean dirty = false;
	String name;
	String imageName;
	Vector items;
	
	TabEntry(String icon, String label, ResourceManager r, Vector i)
	{
		resources = r;
		imageName = icon;
		name = label;
		items = i;
	}
}

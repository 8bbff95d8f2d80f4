/*
 * Holds one layout entry: its type name, label, resource manager and item vector, plus hidden and
 * dirty flags.
 */
package solvovio.awt;

import java.awt.Component;
import java.util.Vector;

import solvovio.util.ResourceManager;

class LayoutEntry {

	boolean hidden;	
	ResourceManager resources;
	Component component;
	boolean dirty = false;
	String name;
	String type;
	Vector items;
	
	LayoutEntry(String typeName, String label, ResourceManager r, Vector i)
	{
		resources = r;
		type = typeName;
		name = label;
		items = i;
	}
}

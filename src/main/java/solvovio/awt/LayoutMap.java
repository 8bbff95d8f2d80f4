package solvovio.awt;

import java.awt.Component;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import solvovio.util.ResourceManager;
import solvovio.util.SExpr;

/**
 * A LayoutMap maintains a binding between String names and
 * UI components, which are specified via an S expression that
 * is really a "program" for creating the components. Components are
 * created lazily by the registered widget factories when they are
 * first requested by name or as part of the root.
 */
public class LayoutMap  {
  /** Guard/control debug flag. */
  static final boolean debug = false;
  

  /** Global list of layout factories. Only the default factory is
      registered to begin with; others must be installed with addFactory.
   */
  static Vector factories = new Vector();

  /** Add a new layout factory to the global factory list. */
  public static void addFactory (LMWidgetFactory factory) {
    // Factories are asked in registration order and the first non-null widget wins. The default
    // factory is registered first, so a factory added here is consulted only for types the default
    // factory returns null for.
    factories.addElement(factory);
  }

  /** Named components, keyed by their name. */
  Hashtable components = new Hashtable();

  /** The Resource manager for the entire layout map. */
  ResourceManager resources;

  /** The S expression for the layout map. Retained for error reporting. */
  SExpr sExpr;

  /** The root LayoutEntry for the layout map. */
  LayoutEntry root; 

  // Token markers
  Character openParen = new Character('(');
  Character openBracket = new Character('[');
  Character openBrace = new Character('{');

  String fnKeyword = "fn";


  /** Construct a layout map from an Sexpr defined as a data value in a Layout file. */
  public LayoutMap (ResourceManager layoutMap, String name) 
    throws LayoutException {
    Object def[] = layoutMap.getSExpr(name);
    if (def == null)
      { throw new IllegalArgumentException("Can't find layout named " + name); }
    initialize(def);
  }

  /** Construct a layout map directly from a parsed LM s-expression.*/
  public LayoutMap (Object layout[]) 
    throws LayoutException {
    if (layout == null)
      { throw new IllegalArgumentException("null layout"); }
    initialize(layout); 
  }
  private void initialize(Object layout[]) 
    throws LayoutException {
    // Counts every map, including ones whose build then fails with a parse error.
    recordLayout(this);
    // The layout array is laid out as [0] the root form, [1] its ResourceManager, [2] the SExpr
    // used for line numbers.
    resources = (ResourceManager) layout[1];
    // Set before buildComponent so parse errors during the build can report a line.
    sExpr = (SExpr) layout[2];
    root = buildComponent(layout[0], resources); }

  /**
   Parse errors. Always throws a LayoutException describing the
   location of the error. */
  private void parseError (String string, Object nearWhich)
    throws LayoutException {
    int line = (sExpr == null)? -1 : sExpr.getLine(nearWhich);
    String msg;
    if (line < 0) msg = "(near " + nearWhich +  ")";
    else msg = "at line " + line;
    throw new LayoutException("parse error " + msg + ": " + string);
  }

  /**
   * Throws unless form is a non-empty array headed by tag whose remaining elements are all
   * non-null and not Double.
   */
  void expectForm (Object form, Character tag) throws LayoutException
    { if (form == null || !(form instanceof Object[])) 
	{ parseError("bogus s-expr", form); }
      Object array[] = (Object[]) form;
      if (array.length == 0)
	{ parseError("bogus s-expr", form); }
      if (!tag.equals(array[0])) 
	{ parseError("'" + tag + "' expected", array); } 
      for (int i = 1; i < array.length; i++)
	{ if (array[i] == null || array[i] instanceof Double)
	    { parseError("bad token in s-expr", array[i]); }}}

  /**
   * Checks only the head tag, not the elements, so it is safe to use as a lookahead before
   * expectForm.
   */
  boolean isForm (Object form, Character tag)
    { if (form != null && (form instanceof Object[])) 
	{ Object array[] = (Object[]) form;
	  if (array.length < 1 || !tag.equals(array[0]))
	    { return false; }
	  return true; } 
      else return false; }

  /**
   * Form grammar: ( [type] [%name | % name] {key value}* actual* ). For example, ("Button" %ok)
   * gives type "Button" and name "ok", and ("%ok") gives no type.
   */
  private LayoutEntry buildComponent (Object sExpr, ResourceManager rm) 
    throws LayoutException {
    expectForm (sExpr, openParen);
    Object form[] = (Object[]) sExpr;
    /** The start of the control list. */
    int i = 1;
    /** The type name of the component. */
    String type = null;
    String name = null;
    // Cvt type name
    String typeName = expectString(form, i, "type name expected");
    if (fnKeyword.equals(typeName)) 
      { parseError("'fn' not allowed here", typeName); }
    // A leading "%" means the type was omitted. i is not advanced, so the same string is read
    // again below as the instance name.
    if (!typeName.startsWith("%"))
      { i++; type = typeName; }
    // Cvt instance name
    if (i < form.length && (form[i] instanceof String)) {
      String string = (String) form[i];
      if (string.startsWith("%")) {
        i++;
        if (string.equals("%")) 
          { name = expectString(form, i++, "component name expected"); }
        else { name = string.substring(1); }}}
    // Cvt parameters
    Hashtable parms = new Hashtable();
    // Keyword parameters must come before all actuals. A brace form after an actual falls through
    // to "invalid type for actual".
    while (i < form.length && isForm(form[i], openBrace)) {
      expectForm(form[i], openBrace);
      Object nvp[] = (Object[]) form[i++];
      if (nvp.length < 3)
	{ parseError ("missing value in keyword parameter", nvp); }
      String string = expectString(nvp, 1, "formal parameter name expected");
      try {
	// Keyword values are evaluated in the caller's resource manager, not the definition's.
	parms.put(string, ResourceManager.valueFromArray(nvp, 2, rm, rm)); }
      catch (IOException ex) { throw new LayoutException(ex.getMessage()); }}
    // Cvt actual parameters
    Vector actuals = new Vector();
    while (i < form.length) {
      if (form[i] instanceof String) 
	{ actuals.addElement(form[i++]); }
      else if (isForm(form[i], openParen)) { 
	Object param[] = (Object[]) form[i++];
	/** Keep an 'fn' form unevaluated, together with its resource manager and source. */
	if (param.length >= 2 && fnKeyword.equals(param[1])) {
	  actuals.addElement(new Object[] {param, rm, this.sExpr}); }
	else {
	  LayoutEntry entry =  buildComponent(param, rm);
	  actuals.addElement(entry); }}
      else { parseError("invalid type for actual", form[i++]); }}
    // Bind the actuals to the formals
    Object macro = null;
    ResourceManager nextRm;
    // If the type names an S-expression in rm, it is a macro definition: def[0] is (fn formals...
    // [body]) and def[1] is its own table.
    if (type != null) {
      Object def[] = rm.getSExpr(type);
      if (def != null) {
	Object fnExpr = def[0];
	ResourceManager nextTable = (ResourceManager) def[1];
	/** Note, this RM is now specific to the (macro) component containing
	  it. */
	Hashtable scopeBindings = new Hashtable();
	// The new scope's parent is the definition's table, not the caller's rm.
	nextRm = new ResourceManager(nextTable, scopeBindings, true);
	expectForm(fnExpr, openParen);
	Object lambda[] = (Object[]) fnExpr;
	/** Binding dummy. */
	Object binding;
	/** Binding index. */
	int j = 1;
	String fnString = 
	  expectString(lambda, j++, "'fn' keyword expected");
	if (!fnKeyword.equals(fnString))
	  { parseError ("'fn' keyword expected", fnString); }
	// A string formal takes the next positional actual, or else the keyword parameter of the same
	// name. A [key value] formal binds a default evaluated in the new scope. A paren form is
	// accepted only as the last element, and it becomes the body.
	while (j < lambda.length) {
	  binding = lambda[j++];
	  if (binding instanceof String) {
	    if (actuals.size() > 0) {
	      scopeBindings.put(binding, actuals.elementAt(0));
	      actuals.removeElementAt(0); }
	    else {
	      Object value = parms.get(binding);
	      if (value == null)
		{ parseError("too few actuals", binding); }
	      else {
		scopeBindings.put(binding, value);
		parms.remove(binding); }}}
	  else if (isForm(binding, openBracket)) {
	    Object nvp[] = (Object[]) binding;
	    if (nvp.length < 3)
	      { parseError ("key/value expected", nvp); }
	    String string = expectString(nvp, 1, "key expected");
	    try { scopeBindings.put(string, 
				    ResourceManager.valueFromArray(nvp, 2, 
								   nextRm,
								   nextTable));
		  }
	    catch (IOException ex)
	      { throw new LayoutException(ex.getMessage()); }}
	  else if (j == lambda.length && isForm(binding, openParen)) 
	    { macro = binding; }
	  else { parseError ("illegal formal parameter", binding); }}
	// Keyword parameters not consumed above are added here. Because they are put last, they
	// override a [key value] default with the same key.
	Enumeration keys = parms.keys();
	while (keys.hasMoreElements()) {
	  String key = (String) keys.nextElement();
	  scopeBindings.put(key, parms.get(key)); }}
      else { nextRm = new ResourceManager(rm, parms, false); }}
    else { nextRm = new ResourceManager(rm, parms, false); }
    // If the actual parameter was a macro expression,
    // expand it, and return.
    if (macro != null)
      { if (name != null) 
	  { parseError ("macro invocations cannot be named", name); }
	else { return buildComponent(macro, nextRm); }}
    // With no macro body, positional actuals that no formal consumed stay in the entry as its
    // items. With a body, they are dropped.
    LayoutEntry entry = new LayoutEntry(type, name, nextRm, actuals);
    // A repeated name replaces the earlier entry in components.
    if (name != null)
      { components.put(name, entry); }
    return entry; }

  /** Convenience method. Get the indexth element of form and make sure it's a string. */
  private String expectString (Object form[], int index, String message)
    throws LayoutException {
    // Running off the end of the form reports with a null location, which prints as "near null".
    if (index >= form.length)
      { parseError(message, null); }
    if (!(form[index] instanceof String)) 
      { parseError(message, form[index]); }
    return (String) form[index]; }

  /** Return the resource manager from the layout map for the
    component to which the name is bound, or throws an exception. */
  public ResourceManager getRM(String name) throws LayoutException
    { return findComponent(name).resources; }

  /** Throws if name not found. */
  private LayoutEntry findComponent(String name)
    throws LayoutException {
    LayoutEntry entry = (LayoutEntry) components.get(name);
    if (entry == null)
      { throw new LayoutException("LayoutMap: can't find component " + name); }
    return entry; }

  /** Return the string actuals of the call that defines the named component, or null if there are none. */
  public String[] getParams(String name)
    throws LayoutException {
    LayoutEntry entry = findComponent(name);
    // Any entry or fn triple among the items makes this throw. An empty item list gives an empty
    // array.
    if (entry.items == null){ return null; }
    String result[] = new String[entry.items.size()];
    for (int i = 0; i < result.length; i++) {
      Object purported = entry.items.elementAt(i);
      if (purported instanceof String) { result[i] = (String) purported; }
      else { throw new LayoutException("non-string parameter to application component"); }}
    return result; }
    
  /** Specify the interpretation of an unbound name.
   The name must be unbound, or an exception is thrown. */
  public void put (String name, Component value) 
    throws LayoutException {
    LayoutEntry entry = findComponent(name);
    // Only entries not yet realized or put can be bound. The value is then returned by realize
    // without any factory call, which is how a type-less entry gets its component.
    if (entry.dirty)
      { throw new LayoutException("name already bound"); }
    entry.component = value;
    entry.dirty = true; }

  /** Return true iff name is a bound component name. */
  public boolean has (String name) {
    if (name == null || components.get(name) == null) 
      { return false; }
    else return true; }

  /** Return the named component, rendering it into the layout if need be. */
  public Component get (String name) 
    throws LayoutException {
    return realize (findComponent(name)); }

  /** Return the root component, rendering it into the layout if need be. */
  public Component getRoot () 
    throws LayoutException {
    return realize(root); }

  private Component realize (LayoutEntry entry)
    throws LayoutException {
    // dirty marks entry.component as final, so each entry is realized at most once.
    if (entry.dirty) 
      { return entry.component; }
    if (entry.type == null) 
      { throw new LayoutException("unbound component " + entry.name); }
    Object actuals[] = null;
    if (entry.items != null) {
      actuals = new Object[entry.items.size()];
      // Children are realized depth-first before their parent. fn triples and strings are passed
      // through unchanged.
      for (int i = 0; i < actuals.length; i++) {
	Object actual = entry.items.elementAt(i);
	if (actual instanceof LayoutEntry) 
	  { actuals[i] = realize((LayoutEntry)actual); }
	else { actuals[i] = actual; }}}
    entry.component = newWidget (entry.type, entry.resources, actuals);
    if (entry.component == null)
      { throw new LayoutException("unbound " + entry.type + ": " + entry.name); }
    entry.dirty = true;
    return entry.component; }

  /** Ask each registered factory in turn to create the widget. */
  private Component newWidget(String type, ResourceManager rm,
			      Object[] actuals) 
    throws LayoutException {
    try {
      Enumeration elements = factories.elements();
      while (elements.hasMoreElements()) {
        Component result = ((LMWidgetFactory) elements.nextElement()).
          newWidget(type, rm, actuals);
        // A null result means this factory does not handle the type, so the next factory is tried.
        if (result != null) return result; }
      // The return after parseError exists only because Java cannot tell that parseError always
      // throws.
      return null;}
    catch (LayoutException e) { parseError(e.getMessage(), type); return null; }}


  // ------------------------------------------------------

  static int layoutCount;
  static int componentCount; 
  static int loadCount;

  static void recordComponent(Component c) {
    if (c == null) return;
    componentCount++;
    Class componentClass = c.getClass();
    Integer i = (Integer) classCounts.get(componentClass);
    if (i == null) 
      { classCounts.put(componentClass, new Integer(1)); }
    else { classCounts.put(componentClass, new Integer(i.intValue() + 1)); }
    // Prints a progress line at every 10th component: 10, 20, and so on.
    if ((componentCount % 10) == 0) 
      System.err.println("LayoutMap: " + componentCount + " components, " + layoutCount + " layouts"); }

  static void recordLayout(LayoutMap layout) { 
    layoutCount++; }

  static void printCount(String prefix) {
    System.err.println("LM " + prefix + " count = " + componentCount); }

  static Hashtable classCounts;
  static {
    classCounts = new Hashtable(); }
  public static void dumpCounts() {
    System.err.println("LayoutMap: " + componentCount + " components, " + layoutCount + " layouts");
    Enumeration keys = classCounts.keys();
    while (keys.hasMoreElements()) {
      Class key = (Class) keys.nextElement();
      Integer i = (Integer) classCounts.get(key);
      System.err.println("  " + i + " " + key); }}

  static { addFactory(new LMDefaultFactory()); }
}

/*
 * Loads a tree of named resources from a URL relative to an applet's code base and answers typed
 * lookups against it: strings, booleans, numbers, fonts, colors and images. A root manager reads
 * either a properties file or a bracketed list file. For a list file, parseInto tokenizes it
 * through SExpr, and fillHashtable and valueFromArray turn each [key value] into a table entry;
 * nested lists become child managers that share the root, base URL and SExpr. A lookup searches
 * the manager's own table, then its parent chain, then a "defaults" child. Images come from an
 * ImageDict held only by the root, and roots with the same index URL share one dictionary through
 * a static cache.
 */
package solvovio.util;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import solvovio.awt.PWImage;
import solvovio.pod.NetscapeURLException;

// Resources are read either from a Java properties file or from a
// bracketed s-expression file of [key value] pairs, which may nest.
public final
class ResourceManager {

    /**
     * Enclosing manager searched when a key is missing here; null for a root, or for a child built
     * with inherit false.
     */
    private ResourceManager parent;
    /**
     * Maps key to a String, a raw list triple or a child ResourceManager; for a properties file it
     * is the Properties object itself. Stays null when a root's load fails, and getResourceManager
     * checks that.
     */
    private Hashtable values;

    /**
     * Children copy this from their parent, so images and applet are always read through the root
     * that loaded the file.
     */
    private ResourceManager root;
    private ImageDict images;
    private Applet applet;
    /**
     * Set by parseInto to the resource file's URL and used only in parse error messages; it is not
     * set for a properties file.
     */
    URL baseURL;
    /**
     * Parsed tree of a list file, kept so getLine can map an element back to its source line.
     */
    SExpr sexpr;

    /**
     * Read once at class load; when true, an IO error in loadTable escapes as NetscapeURLException
     * instead of yielding null.
     */
    private static final boolean browserNetscape =
        EnvironmentProperties.browserNS();

    /**
     * managerCache maps a resource file URL to its loaded root; imageDictCache maps an image index
     * URL to its ImageDict so that roots naming the same index share one.
     */
    private static Hashtable managerCache = new Hashtable(13);
    private static Hashtable imageDictCache = new Hashtable(13);

    /**
     * SExpr puts the opening Character first in each list; equals compares by value, so it matches
     * even when line tracking creates fresh Character objects.
     */
    private static final Character openBracket = new Character('[');

    /**
     * The root, base URL and sexpr are copied even when inherit is false, so image lookups and
     * error messages still work; only the lookup chain is cut. parent must not be null.
     */
    public
    ResourceManager(ResourceManager parent, Hashtable values, boolean inherit){
        this.values = values;
        this.parent = (inherit) ? parent : null;
        root = parent.root;
        baseURL = parent.baseURL;
        sexpr = parent.sexpr;
    }

    private
    ResourceManager(URL propURL, URL baseURL, Applet applet){
        this.applet = applet;
        root = this;

        // On failure values stays null and images is never built, so callers must test values
        // before using the manager.
        values = loadTable(propURL, true);
        if (values == null) return;

        // Initialize the images dictionary
        URL indexURL = makeURL(getProperty("imageIndex"), baseURL);
        // makeURL yields null when no imageIndex key exists, which skips straight to the fallback
        // dictionary.
        if (indexURL != null) {
            images = (ImageDict) imageDictCache.get(indexURL);
            if (images == null) {
                // With allowSExpr false, loadTable returns only a Properties or null, so this cast
                // holds.
                Properties imageIndex =
                    (Properties) loadTable(indexURL, false);
                if (imageIndex != null) {
                    images = new ImageDict(imageIndex, baseURL);
                    imageDictCache.put(indexURL, images);
                }
            }
        }
        // Reached when there is no index or it failed to load.
        if (images == null) {
            URL imageBaseURL = null;
            String str = getProperty("imageBaseURL");
            if (str != null) {
                if (!str.endsWith("/")) str += "/";
                imageBaseURL = makeURL(str, baseURL); 
                }
            images = new ImageDict(null,
                                   (imageBaseURL != null
                                    ? imageBaseURL
                                    : baseURL));
            }
        // Non-strict parsing, so a missing or malformed value means false rather than an
        // exception.
        if (parseBoolean(getProperty("imageDebug"), false)) {
            images.debug = true;
            }
        }

    /**
     * Returns null for a missing file, an IO error, an empty stream or content that starts with
     * '<'.
     */
    private
    Hashtable loadTable(URL url, boolean allowSExpr){
        InputStream istream;
        Hashtable table = null;
        try {
            istream = new BufferedInputStream(url.openStream());
            try {
                // Marking before every read lets reset return to the first unread character. In
                // list mode that is the first non-whitespace character; otherwise it is the first
                // byte.
                istream.mark(1);
                int val = istream.read();
                // An HTML page or an empty stream yields no table
                if (val != '<' && val != -1) {
                    if (allowSExpr) {	  // skip whitespace
                        while (val != -1 &&
                               Character.isSpace((char)val)) {
                            istream.mark(1);
                            val = istream.read();
                        }
                    }
                    istream.reset();
                    // A leading ';' comment, '[' list or '-' (as in the -*-debug-*- marker)
                    // selects the list format; anything else is read as properties.
                    if (allowSExpr && (val == ';' || val == '[' || val == '-')){
                        table = new Hashtable();
                        parseInto(url, istream, table);
                        } // endif one of allowed signals found
                    else {
                        Properties props = new Properties();
                        props.load(istream);
                        table = props;
                        }
                    }
                }
            finally {
                // Closed in finally so the stream is released even when parsing throws; that
                // IOException then reaches the handler below.
                istream.close();
                }
            return table;
            }
        // A missing file is not an error
        catch(FileNotFoundException e){}
        catch(IOException e){
            // An exception whose message is exactly "<null>" is not printed, but the Netscape
            // check below still applies.
            String msg = e.getMessage();
            if (!"<null>".equals(msg))
                System.err.println("** Error reading " +
                                   url + ":\n  " + e);
            if (browserNetscape)
                throw new NetscapeURLException
                    ("ResourceManager reading properties");
            }
        return null;
    }

    /**
     * Resolves urlStr against baseURL; a null string gives null, and a malformed one is reported
     * and gives null.
     */
    private static
    URL makeURL(String urlStr, URL baseURL) {
        if (urlStr != null) {
            try {
                return new URL(baseURL, urlStr);
            } catch (MalformedURLException e) {
                System.err.println("** bad URL \"" + urlStr + "\": " + e);
                return null;
            }
        }
        return null;
    }

    private
    void parseInto(URL baseURL,
                   InputStream istream,
                   Hashtable dict)
        throws IOException {
        this.baseURL = baseURL;
        StreamTokenizer st = new StreamTokenizer(istream);

        // Turn off all tokenizer builtin stuff 
        st.resetSyntax();

        // Letters, digits and the listed symbols are all word characters, so "12" or "#ff0000"
        // arrive as strings, never as numbers. Brackets are in none of these sets, so they arrive
        // as single-character tokens that SExpr treats as list delimiters.
        st.whitespaceChars(0x00, 0x20); // Whitespace is <= space
        st.wordChars('a', 'z');
        st.wordChars('A', 'Z');
        st.wordChars('0', '9');         // Allow number-like names
        // And allow symbols by making them okay in names
        String specials = "_-.,/!@#$%^&*=+?~|";
        for (int i = 0; i < specials.length(); i++)
            st.wordChars(specials.charAt(i), specials.charAt(i));

        st.quoteChar('"');
        st.quoteChar('\'');
        st.commentChar(';');

        // With true, the whole file becomes one list whose element 0 is SExpr.TOP.
        sexpr = new SExpr(st, true);  
        Object arr = sexpr.getRoot();
        if (!(arr instanceof Object[])) {
            throwParseError(arr, "[ expected");
            return;
        }
        Object[] resources = (Object[]) arr;
        // Index 1 skips the TOP marker. With parentRM null, a top-level ,key is rejected.
        fillHashtable(dict, resources, 1, true, this, null);
        }

    /**
     * Always throws. The line number is -1 unless the file contained the -*-debug-*- marker, since
     * SExpr records lines only then.
     */
    private void throwParseError(Object expr, String msg) throws IOException {
        throw new IOException("Error parsing " +
                              baseURL +
                              " at line " + sexpr.getLine(expr) + ":\n " +
                              " " + msg);
        }

    /**
     * Turns resources[offset..] into a value. [color #ff0000] gives "#ff0000", and [fg ,color]
     * gives parentRM's value for color. [box (a b)] gives the triple {list, manager, sexpr}, and
     * [panel [w 10] [h 20]] gives a child manager holding w and h.
     */
    public static
    Object valueFromArray(Object [] resources,
                          int offset,
                          ResourceManager thisRM,
                          ResourceManager parentRM) throws IOException {
        Object value;
        // See if this is a simple value.  If so, cross-reference right now.
        if (offset < resources.length && resources[offset] != null &&
            resources[offset] instanceof String) {
            String refName = (String) resources[offset];
            // Handles the form ", key", where the comma and the key are separate tokens.
            if (refName.equals(",")) {
                if (resources.length < offset + 2 ||
                    resources[offset+1] == null ||
                    !(resources[offset+1] instanceof String))
                    thisRM.throwParseError(refName, "key expected after ,");
                if (resources.length != offset + 2)
                    thisRM.throwParseError(resources[offset+1],
                                        "junk after ,key");
                if (parentRM == null)
                    thisRM.throwParseError
                        (refName, "Can't use , in top-level ResourceManager");
                // Skip the , and this value is ...
                value = parentRM.lookup((String) resources[offset+1], null);
                }
            else if (refName.startsWith(",")) {
                if (resources.length != offset + 1)
                    thisRM.throwParseError(refName, "junk after ,key");
                if (parentRM == null)
                    thisRM.throwParseError
                        (refName, "Can't use , in top-level ResourceManager");
                // Skip the , and this value is ...
                value = parentRM.lookup(refName.substring(1), null);
                }
            else {
                if (resources.length != offset + 1)
                    thisRM.throwParseError(refName, "junk after value");
                value = refName;
                }
            // An undefined reference is a parse error rather than a null entry.
            if (value == null)
                thisRM.throwParseError(refName, "undefined value");
            return value;
            } // endif simple value
        // Short cut so don't create a new inner RM
        if (resources.length == offset + 1
                 && resources[offset] != null
                 && resources[offset] instanceof Object[]) {
            Object[] expr = (Object[]) resources[offset];
            // A list not opened by '[' is kept raw, with its manager and sexpr, so getSExpr can
            // return it and getLine can locate it later.
            if (expr.length > 0 && !openBracket.equals(expr[0]))
                return new Object[] {expr, thisRM, thisRM.sexpr};
            } 
        Hashtable hash = new Hashtable(resources.length - offset);
        // inherit is true, so lookups in the child fall back to the enclosing manager.
        thisRM = new ResourceManager(thisRM, hash, true);
        fillHashtable(hash, resources, offset, true, thisRM, parentRM);
        return thisRM;
        }


    // returns index of next value at level
    public static
    int fillHashtable(Hashtable hash,
                      Object [] level,
                      int i,
                      boolean skipBrackets,
                      ResourceManager thisRM,
			ResourceManager parentRM) throws IOException {
        for (;i< level.length; i++) {
            Object[] expr;
            // Just not there
            if (level[i] == null || !(level[i] instanceof Object[])) {
                if (!skipBrackets) return i;
                else thisRM.throwParseError(level[i], "[key value] expected");
                }

            expr = (Object[]) level[i];
            
            // An entry needs the open bracket, a string key and at least one value, so [a] with
            // length 2 is rejected.
            if (expr.length < 3
                || !openBracket.equals(expr[0])
                || expr[1] == null
                || !(expr[1] instanceof String)) {
                if (skipBrackets)  
                    thisRM.throwParseError(level[i], "key expected");
                else return i;
                }
            hash.put((String) expr[1],
                     ResourceManager.valueFromArray(expr, 2,
                                                    thisRM, parentRM));
            }
        return level.length;
        }
                
    // This could return an internal data structure.
    // Be careful with it.
    Object lookup(String key, Object defaultVal){
        if (key == null) return defaultVal;
        Object result = values.get(key);
        // A defaults manager does not go back to the manager whose
        // defaults it is: that one asks its defaults after its parents.
        if (result == null && parent != null && parent.getDefaults() != this)
            result = parent.lookup(key, null);
        if (result == null){
            // defaults value is accessed with key "defaults".  It is
            // itself a resource manager from which we look up defaults.
            ResourceManager def = getDefaults();
            if (def != null) result = def.lookup(key, null);
            }
        // Values of any type are returned; the typed getters cast, so asking getProperty for a key
        // that holds a child manager throws ClassCastException.
        if (result != null)
            return result;
        else
            return defaultVal;
        }   

    /**
     * Only a child manager stored under "defaults" counts; a string there is ignored.
     */
    ResourceManager getDefaults(){
        Object obj = values.get("defaults");
        if (obj instanceof ResourceManager)
            return (ResourceManager) obj;
        return null;
	}
        
    /**
     * The raw triple from valueFromArray is an Object[], so it passes this cast; a string value
     * would not.
     */
    public Object[] getSExpr(String key){
        return (Object[]) lookup(key, null);
    	}

    public int getLine(Object obj){
    	return sexpr.getLine(obj);
	}

    public ResourceManager getRM(String key){
        return getRM(key, null);
        }
    public ResourceManager getRM(String key, ResourceManager defaultValue){
        return (ResourceManager) lookup(key, defaultValue);
        }    

    public String getProperty(String key, String defaultVal){
        return (String) lookup(key, defaultVal);
        }
    public String getProperty(String key){
        return getProperty(key, null);
        }

    public String getString(String key){
        return getProperty(key, null);
        }

    public String getString(String key, String defaultValue){
        return getProperty(key, defaultValue);
    	}

    public boolean getBoolean(String key){
	return getBoolean(key, false);
	}

    /**
     * A present but unrecognized value throws, so a typo is not silently read as false.
     */
    public boolean getBoolean(String key, boolean defaultVal){
        String s = getProperty(key);
        if (s == null) return defaultVal;
	return parseBoolean(s, true);
        }

    /**
     * "true" and "false" match exactly, while "t" and "f" ignore case, so "T" is true but "TRUE"
     * is malformed.
     */
    private static boolean parseBoolean(String s, boolean strict) {
    	if ("true".equals(s)) return true;
    	if ("false".equals(s)) return false;
        if ("t".equalsIgnoreCase(s)) return true;
        if ("f".equalsIgnoreCase(s)) return false;
        if (strict)
            throw new IllegalArgumentException("Malformed boolean: " + s);
        return false;
        }

    public int getInt(String key){
        return getInt(key, 0);
	}

    /**
     * The default applies only when the key is absent; a malformed value throws
     * NumberFormatException.
     */
    public int getInt(String key, int defaultVal){
        String s = getProperty(key);
        if (s == null) return defaultVal;
        return Integer.parseInt(s);
        }
    
    public float getFloat(String key){
        return getFloat(key, 0.0f);
	}

    /**
     * As with getInt, a malformed value throws rather than falling back to the default.
     */
    public float getFloat(String key, float defaultVal){
        String s = getProperty(key);
        if (s == null) return defaultVal;
        return (Float.valueOf(s)).floatValue();
        }
    
    public Font getFont(String key){
        // Returns null when the key is absent.
        return parseFont(getProperty(key));
        }
    public Font getFont(String key, String defaultSpec){
        return parseFont(getProperty(key, defaultSpec));
        }
    public Font getFont(String key, Font defaultVal){
        String s = getProperty(key);
        if (s == null) return defaultVal;
        return parseFont(s);
        }

    public Color getColor(String key){
        return parseColor(getProperty(key));
    	}

    public Color getColor(String key, String colorSpec){
        return parseColor(getProperty(key, colorSpec));
    	}

    public Color getColor(String key, Color defaultValue){
        String s = getProperty(key);
        if (s == null) return defaultValue;
        return parseColor(s);
        }

    public PWImage getImage(String key){
        return getImage(key, null);
        }
    /**
     * Goes through the root's dictionary and applet, so every child manager shares the same
     * images.
     */
    public PWImage getImage(String key, String defaultFilename){
        return getFileImage(getProperty(key, defaultFilename));
        }
    public PWImage getFileImage(String filename){
        return root.images.get(filename, root.applet);
        }


    public static
    ResourceManager getResourceManager(Applet applet, String path){
        return getResourceManager(applet, path, null);
        }

    public static
    ResourceManager getResourceManager(Applet applet, String path,
                                       String defaultResourceDir){
        // The applet parameter resourceURL names the resource file;
        // otherwise it is ../<defaultResourceDir>/resources.txt
        String resourceFilename = applet.getParameter("resourceURL");
        if (resourceFilename == null && defaultResourceDir == null)
            return null;
        if (resourceFilename == null)
            resourceFilename = "../" + defaultResourceDir + "/resources.txt";
        return getResourceManager(applet, path, resourceFilename, false);
    	}

    /**
     * alwaysLoad builds a fresh root that is neither read from nor stored in the cache.
     */
    public static
    ResourceManager getResourceManager(Applet applet, String path,
                                       String resourceFilename,
                                       boolean alwaysLoad) {
        URL codeBase = applet.getCodeBase();
        URL url = makeURL(resourceFilename, codeBase);
        if (url == null) return null;

        ResourceManager result;
        if (alwaysLoad) {
            result = new ResourceManager(url, codeBase, applet);
            }
        else {
            // Holding the lock across the load makes concurrent callers for one URL share a single
            // load. A failed load is not cached, so the next call retries it.
            synchronized (managerCache) {
                result = (ResourceManager) managerCache.get(url);
                if (result == null){
                    result =
                        new ResourceManager(url, codeBase, applet);
                    if (result.values != null)
                        managerCache.put(url, result);
                    }
                }
            }
        if (result.values == null) return null;   // Loading failed
	// The applet parameter can only turn image debugging on, never off.
	if (parseBoolean(applet.getParameter("imageDebug"), false))
	    result.images.debug = true;
        // Returns the child manager stored under path, not the root; the path is one key, and a
        // missing key gives null.
        return result.getRM(path);
        }

    /**
     * Accepts only "#RRGGBB": for example, "#ff8000" parses to 0xff8000, giving Color(255,128,0).
     * Names such as "red" or a short form like "#f80" throw.
     */
    public static Color parseColor(String colorSpec) {
        if (colorSpec == null) return null;
        if (colorSpec.length() == 7 &&
            colorSpec.charAt(0) == '#') {
            try {
                // cut off '#' and parse rest as int.
                int val = Integer.parseInt(colorSpec.substring(1), 16);
                return new Color(val);
                }
            catch(NumberFormatException nfe) { }
            } // endif.
        throw
            new IllegalArgumentException("Malformed color: " +
                                         colorSpec);
        } // end parseColor

    
    private static Hashtable fontCache = new Hashtable(29);

    public static Font parseFont(String spec) {
    // the font spec is one of:
    //     NAME
    //     NAME-SIZE
    //     NAME-STYLE-SIZE
    // where STYLE is bold, italic or bolditalic and SIZE is an int
        if (spec == null) return null;
        // The cache is keyed by the whole spec string, so equal specs return the same Font.
        // Tracing "Serif-bold-14": the first dash gives the name Serif and rest "bold-14". The
        // second dash selects BOLD, and rest becomes "14", giving size 14. "Serif-14" gives plain
        // 14.
        synchronized(fontCache) {
        Font f = (Font) fontCache.get(spec);
        if (f != null) return f;
        String name = spec;
        int size = 12;
        int style = Font.PLAIN;
        int dash = spec.indexOf('-');
        if (dash >= 0) {
            name = spec.substring(0, dash);
            String rest = spec.substring(dash+1);
            int dash2 = rest.indexOf('-');
            if (dash2 >= 0) {
                // "bolditalic-14" fails the "bold-" test because its fifth character is 'i', so it
                // reaches the third branch. An unknown style word is still cut off but leaves the
                // font PLAIN.
                if (rest.startsWith("bold-"))
                    style =  Font.BOLD;
                else if (rest.startsWith("italic-"))
                    style = Font.ITALIC;
                else if (rest.startsWith("bolditalic-"))
                    style = Font.BOLD | Font.ITALIC;
                rest = rest.substring(dash2+1);
                }
            try{
                // An unparsable size keeps the default of 12.
                size = Integer.valueOf(rest).intValue();
                }
            catch (NumberFormatException nfe) { }
            }
        f = new Font(name, style, size);
        fontCache.put(spec, f);
        return f;
    	}                  				
    	}                  				

    } // end ResourceManager

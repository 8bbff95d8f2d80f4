package solvovio.client;

/**
 * Module is used as a base for objects loaded dynamically by the
 * client.
 */
public abstract class Module implements Runnable {
    /**
     * Loads a module.  The package <span class="prog">
     * solvovio.client. </span><i> pkg </i> must contain a class named
     * "Module" extending this class, and having a
     * default constructor.
     */
    public static Module getModule(String pkg) throws Throwable {
	Class here = Class.forName("solvovio.client.Module");
	
	if (here.getClassLoader()!=null) {
	    // modules are only loaded when this class comes from the
	    // system class loader
	    return null;
	}
 	
	Class mod;
	try {
	    // Only a missing class gives null; other loading errors propagate to the caller.
	    mod = Class.forName("solvovio.client."+pkg+".Module");
	} catch (ClassNotFoundException e) {
	    return null;
	}

	// The class needs an accessible no-argument constructor; a class that does not extend Module
	// fails the cast with ClassCastException.
	return (Module) mod.newInstance();
    }

    /**
     * Returns the version number of this module as an integer.
     **/
    public abstract int getVersion();

    /**
     * Supplies the module with a callback destination, to which
     * upcalls may be made.
     */
    public abstract void setListener(ModuleListener listener);

    /**
     * Calls `function' with the argument `argument'.
     */
    public abstract Object call(String function, Object argument);

    /**
     * Instructs the callee to execute processing.
     **/
    public abstract void run();    
}

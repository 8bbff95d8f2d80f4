package solvovio.client;

/**
 * ModuleListener receives upcalls from a Module.
 */
public interface ModuleListener {

    /**
     * Indicates that the Module "from" is returning a message
     * indicating that "message" has happened.
     */
    public void moduleUpcall(Module from, String message, Object status);
}

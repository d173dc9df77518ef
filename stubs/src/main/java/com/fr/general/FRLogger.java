// Stand-in for the host's API: the host's logger, writing to standard error.
package com.fr.general;

public class FRLogger {
    private static final FRLogger LOGGER = new FRLogger();

    public static FRLogger getLogger() {
        return LOGGER;
    }

    public void error(String message) {
        System.err.println("ERROR " + message);
    }

    public void error(String message, Throwable e) {
        System.err.println("ERROR " + message + ": " + e);
    }
}

// Stand-in for the host's API: the platform configuration; the database is not adapted.
package com.fr.fs;

public class FSConfig {
    private static final FSConfig INSTANCE = new FSConfig();

    public static FSConfig getProviderInstance() {
        return INSTANCE;
    }

    public DatabaseAdapterAttr getDatabaseAdapterAttr() {
        return new DatabaseAdapterAttr();
    }

    public static class DatabaseAdapterAttr {
        public boolean isAdapted() {
            return false;
        }
    }
}

// Stand-in for the host's API: a plug-in's licence; always refused, as the licence server is not rebuilt.
package com.fr.plugin;

public final class PluginLicense {
    private final String id;

    PluginLicense(String id) {
        this.id = id;
    }

    public boolean isAvailable() {
        return false;
    }
}

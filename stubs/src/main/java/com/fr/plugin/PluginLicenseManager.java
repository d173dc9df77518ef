// Stand-in for the host's API: plug-in licences. The licence server is not rebuilt: every
// licence it gives is unavailable, whatever the setting, date or file.
package com.fr.plugin;

public class PluginLicenseManager {
    private static final PluginLicenseManager INSTANCE = new PluginLicenseManager();

    public static PluginLicenseManager getInstance() {
        return INSTANCE;
    }

    public PluginLicense getPluginLicenseByID(String id) {
        return new PluginLicense(id);
    }
}

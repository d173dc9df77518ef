// Stand-in for the host's API: a module shown in the platform, named by a locale key.
package com.fr.fs.base.entity;

public class PlatformManageModule {
    private final String name;
    private final String url;

    public PlatformManageModule(String name, String url, long id, long parentId, int sortIndex) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }
}

// Stand-in for the host's API (compile only).
package com.fr.fs.privilege.base;

public class FServicePrivilegeLoader {
    private final String username;

    public FServicePrivilegeLoader(String username, String[] roleNames, long[] departmentPosts) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}

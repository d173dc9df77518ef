// Stand-in for the host's API (compile only): a signed-in user's info.
package com.fr.fs.base.entity;

public class UserInfo {
    private final long id;

    public UserInfo(long id, String username, String password) {
        this.id = id;
    }
}

// Stand-in for the host's API (compile only).
package com.fr.fs.privilege.entity;

import com.fr.fs.base.entity.UserInfo;

public class DaoFSAuthentication {
    private final UserInfo userInfo;

    public DaoFSAuthentication(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}

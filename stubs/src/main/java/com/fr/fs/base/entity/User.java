// Stand-in for the host's API: a platform user.
package com.fr.fs.base.entity;

public class User {
    private final long id;
    private final String username;
    private final String password;
    private final String mobile;
    private final String department;

    public User(long id, String username, String password, String mobile, String department) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.mobile = mobile;
        this.department = department;
    }

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getMobile() {
        return mobile;
    }

    public String getDepartment() {
        return department;
    }
}

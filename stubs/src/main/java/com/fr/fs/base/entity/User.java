package com.fr.fs.base.entity;

/**
 * Stand-in of the report platform's API: a user of the platform.
 */
public class User {

    private String username;
    private String realname;

    public User() {
    }

    public User(String username, String realname) {
        this.username = username;
        this.realname = realname;
    }

    public String getUsername() {
        return username;
    }

    public String getRealname() {
        return realname;
    }
}

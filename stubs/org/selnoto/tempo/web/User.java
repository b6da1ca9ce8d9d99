/*
 * Stand-in for the host platform's signed-in user (not the real class), made by ApplicationState.
 */
package org.selnoto.tempo.web;

public class User {

    private final String name;
    private final String[] roles;

    public User(String name, String[] roles) {
        this.name = name;
        this.roles = roles;
    }

    public String getName() {
        return name;
    }

    public String[] getRoles() {
        return roles;
    }
}

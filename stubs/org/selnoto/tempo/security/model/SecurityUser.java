/*
 * Stand-in for the host platform's directory user (not the real class), filled from the
 * directory file by OrganizationInfoClient.
 */
package org.selnoto.tempo.security.model;

public class SecurityUser {

    private final String name;
    private final String realm;
    private final String displayName;
    private final String firstName;
    private final String lastName;

    public SecurityUser(String name, String realm, String displayName, String firstName, String lastName) {
        this.name = name;
        this.realm = realm;
        this.displayName = displayName;
        this.firstName = firstName;
        this.lastName = lastName;
    }

    public String getName() {
        return name;
    }

    public String getRealm() {
        return realm;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}

/*
 * Plain holder that the controllers serialise for one user: its ID, display name, manager ID and
 * the IDs of the users directly below it.
 */
package com.selnoto.tempo.orgmapping.service.model;

import java.util.List;

/**
 * A user as the controllers return it, with its manager and direct subordinates from the
 * hierarchy cache.
 */
public class OrgUser {

    private String userID;
    private String displayName;
    private String managerID;
    private List<String> subordinates;

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getManagerID() {
        return managerID;
    }

    public void setManagerID(String managerID) {
        this.managerID = managerID;
    }

    public List<String> getSubordinates() {
        return subordinates;
    }

    /**
     * Keeps the given list itself rather than a copy; getSubordinates returns null until this has
     * been called.
     */
    public void setSubordinates(List<String> subordinates) {
        this.subordinates = subordinates;
    }
}

package com.selnoto.tempo.orgmapping.service.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A role as the controllers return it. roleType holds the RoleType label, "Internal" or
 * "External".
 */
public class OrgRole {

    private String roleID;
    private String description;
    private String roleType;

    // Starts empty: the services add the IDs of the assigned users.
    private List<String> assignedUsers = new ArrayList<String>();

    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRoleType() {
        return roleType;
    }

    public void setRoleType(String roleType) {
        this.roleType = roleType;
    }

    public List<String> getAssignedUsers() {
        return assignedUsers;
    }
}

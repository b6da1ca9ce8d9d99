/*
 * Composite key that JPA embeds in a role entity, pairing the role ID string with the integer role
 * type. The column mappings sit on the getters, and equals and hashCode compare both fields with
 * null checks, so two keys holding the same pair count as one.
 */
package com.selnoto.tempo.orgmapping.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Composite key of OrganizationRole: the full role ID with its realm, and the RoleType code.
 */
@Embeddable
public class RoleID implements Serializable {

    private static final long serialVersionUID = 1L;

    private String roleID;
    private Integer roleType;

    /**
     * JPA needs this no-argument constructor to build the key before it fills in the properties.
     */
    public RoleID() {

    }

    public RoleID(String roleID, Integer roleType) {
        this.roleID = roleID;
        this.roleType = roleType;
    }

    @Column(name = "role_id", nullable = false)
    public String getRoleID() {
        return roleID;
    }

    public void setRoleID(String roleID) {
        this.roleID = roleID;
    }

    @Column(name = "role_type", nullable = false)
    public Integer getRoleType() {
        return roleType;
    }

    public void setRoleType(Integer roleType) {
        this.roleType = roleType;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RoleID)) {
            return false;
        }
        RoleID other = (RoleID) obj;
        return (roleID == null ? other.roleID == null : roleID.equals(other.roleID))
               && (roleType == null ? other.roleType == null : roleType.equals(other.roleType));
    }

    @Override
    public int hashCode() {
        // Equal fields give equal hashes, as equals requires; with both fields null the hash is 0.
        return 31 * (roleID == null ? 0 : roleID.hashCode()) + (roleType == null ? 0 : roleType.hashCode());
    }
}

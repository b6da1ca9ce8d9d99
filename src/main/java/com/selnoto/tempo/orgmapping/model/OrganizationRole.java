/*
 * Maps a role row keyed by an embedded composite id, whose roleID and roleType parts the queries
 * reach through the role path. The role is linked many-to-many to OrganizationUser through a
 * shared join table. The JPQL queries find roles by id and type, by type alone, or by identifier,
 * most with a lower-case variant, and the bulk statements delete by id or stamp lastSync. Because
 * the mapping annotations sit on getters, JPA reads and writes state through these accessors. Bulk
 * DELETE and UPDATE run directly in the database and bypass the persistence context, so role
 * instances that are already loaded are not refreshed.
 */
package com.selnoto.tempo.orgmapping.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@NamedQueries({
    @NamedQuery(name = OrganizationRole.FIND_ROLES, query = "FROM OrganizationRole "),
    @NamedQuery(name = OrganizationRole.FIND_ROLE_BY_ID, query = "FROM OrganizationRole r"
                                                                 + " where r.role.roleID = :"
                                                                 + OrganizationRole.ROLE_ID
                                                                 + " AND r.role.roleType = :"
                                                                 + OrganizationRole.ROLE_TYPE),
    @NamedQuery(name = OrganizationRole.FIND_ROLE_BY_ID_IN_SENSITIVE, query = "FROM OrganizationRole r"
                                                                               + " where LOWER(r.role.roleID) = LOWER(:"
                                                                               + OrganizationRole.ROLE_ID
                                                                               + ")"
                                                                               + " AND r.role.roleType = :"
                                                                               + OrganizationRole.ROLE_TYPE),
    @NamedQuery(name = OrganizationRole.FIND_ROLE_BY_TYPE, query = "FROM OrganizationRole r"
                                                                   + " where r.role.roleType = :"
                                                                   + OrganizationRole.ROLE_TYPE),
    @NamedQuery(name = OrganizationRole.DELETE_ROLE_BY_ID, query = "DELETE FROM OrganizationRole r"
                                                                   + " where r.role.roleID = :"
                                                                   + OrganizationRole.ROLE_ID),
    @NamedQuery(name = OrganizationRole.DELETE_ROLE_BY_ID_IN_SENSITIVE, query = "DELETE FROM OrganizationRole r"
                                                                                + " where LOWER(r.role.roleID) = LOWER(:"
                                                                                + OrganizationRole.ROLE_ID
                                                                                + ")"),
    @NamedQuery(name = OrganizationRole.FIND_ROLE_BY_NAME, query = "FROM OrganizationRole r"
                                                                   + " where r.identifier = :"
                                                                   + OrganizationRole.ROLE_NAME),
    @NamedQuery(name = OrganizationRole.FIND_ROLE_BY_NAME_IN_SENSITIVE, query = "FROM OrganizationRole r"
                                                                                + " where LOWER(r.identifier) = LOWER(:"
                                                                                + OrganizationRole.ROLE_NAME
                                                                                + ")"),
    @NamedQuery(name = OrganizationRole.UPDATE_LAST_SYNC_DATE, query = "UPDATE OrganizationRole r "
                                                                       + "SET r."
                                                                       + OrganizationRole.LAST_SYNC
                                                                       + " = :"
                                                                       + OrganizationRole.LAST_SYNC)

})
@Entity
@Table(name = "selnoto_org_role")
public class OrganizationRole {

    public static final String FIND_ROLES = "findRoles";
    // Matches both parts of the composite key, so the same roleID under two role types gives two
    // separate rows. The caller binds both roleID and roleType.
    public static final String FIND_ROLE_BY_ID = "findRoleByID";
    // Only the id is lowered on both sides, so case is ignored for roleID, while roleType still
    // has to match exactly.
    public static final String FIND_ROLE_BY_ID_IN_SENSITIVE = "findRoleByIDInSensitive";
    public static final String FIND_ROLE_BY_TYPE = "findRoleByType";
    // Compares the bound roleName value against identifier, not against the key.
    public static final String FIND_ROLE_BY_NAME = "findRoleByName";
    public static final String FIND_ROLE_BY_NAME_IN_SENSITIVE = "findRoleByNameInSensitive";
    // Deletes by roleID alone, with no roleType condition, so every role type sharing that id is
    // removed. The lower-case variant does the same, ignoring case.
    public static final String DELETE_ROLE_BY_ID = "deleteRoleByID";
    public static final String DELETE_ROLE_BY_ID_IN_SENSITIVE = "deleteRoleByIDInSensitive";
    // The update has no WHERE clause, so one execution sets lastSync on every role row to the
    // bound value.
    public static final String UPDATE_LAST_SYNC_DATE = "updateLastSyncDate";

    // These are parameter names; ROLE_NAME is bound against identifier, and LAST_SYNC is both the
    // updated property name and its parameter.
    public static final String ROLE_ID = "roleID";
    public static final String ROLE_TYPE = "roleType";
    public static final String ROLE_NAME = "roleName";
    public static final String LAST_SYNC = "lastSync";

    private RoleID role;
    private String identifier;
    private String realm;
    private String description;
    private Date lastImported;
    private Date lastUpdated;
    private Date lastSync;

    // Starts as an empty set, so users can be added before the role is persisted; the setter can
    // still replace it with any set, including null.
    private Set<OrganizationUser> assignedUsers = new HashSet<OrganizationUser>(0);

    // The embedded id holds roleID and roleType and is the primary key, so under JPA rules it must
    // not change once the role is persisted.
    @EmbeddedId
    public RoleID getRole() {
        return role;
    }

    public void setRole(RoleID role) {
        this.role = role;
    }

    // Required column holding the value that the by-name queries compare against.
    @Column(name = "identifier", nullable = false)
    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    // The realm is kept as a plain string column and is not mapped as a relation to
    // OrganizationRealm.
    @Column(name = "realm", nullable = false)
    public String getRealm() {
        return this.realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    @Column(name = "description")
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    // This side and OrganizationUser.getAssignedRoles both map selnoto_org_user_role with mirrored
    // columns. role_id and role_type must stay in step with the two key columns on both sides.
    @ManyToMany
    @JoinTable(name = "selnoto_org_user_role",
              joinColumns = { @JoinColumn(name = "role_id"),
                             @JoinColumn(name = "role_type") },
              inverseJoinColumns = {@JoinColumn(name = "user_id")})
    public Set<OrganizationUser> getAssignedUsers() {
        return assignedUsers;
    }

    public void setAssignedUsers(Set<OrganizationUser> assignedUsers) {
        this.assignedUsers = assignedUsers;
    }

    // Both lastImported and lastUpdated are non-null columns, so each must be set before the role
    // is persisted; lastSync may stay null.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_imported", nullable = false)
    public Date getLastImported() {
        return lastImported;
    }

    public void setLastImported(Date lastImported) {
        this.lastImported = lastImported;
    }
    
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_updated", nullable = false)
    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
    
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_sync")
    public Date getLastSync() {
        return lastSync;
    }

    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }


}

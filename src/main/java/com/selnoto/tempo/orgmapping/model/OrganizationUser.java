/*
 * Maps a user row to an entity that is also a node in an organization tree stored as nested
 * intervals. Each user's left and right values enclose those of every user below it, so a user
 * with n users beneath it has right − left = 2n + 1. The JPQL queries read these bounds, shift
 * whole ranges to insert, remove or move users, list users with their depth, and check that one
 * root spans the whole table. Each tree change is split over several bulk updates, and the
 * numbering is inconsistent until all of them have run with matching parameters. A many-to-many
 * mapping links users to OrganizationRole.
 */
package com.selnoto.tempo.orgmapping.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * The updates and deletes here are bulk JPQL statements. They run straight in the database, bypass
 * the persistence context and trigger no cascades, so OrganizationUser instances loaded earlier
 * keep stale left and right values until they are reloaded.
 */
@NamedQueries({
    @NamedQuery(name = OrganizationUser.FIND_USER, query = "FROM OrganizationUser u WHERE u."
                                                           + OrganizationUser.USER_ID
                                                           + " = :"
                                                           + OrganizationUser.USER_ID),
    @NamedQuery(name = OrganizationUser.FIND_USER_IN_SENSITIVE, query = "FROM OrganizationUser u WHERE LOWER(u."
                                                                        + OrganizationUser.USER_ID
                                                                        + ") = LOWER(:"
                                                                        + OrganizationUser.USER_ID
                                                                        + ")"),
    @NamedQuery(name = OrganizationUser.FIND_USERS, query = "FROM OrganizationUser u "),
    @NamedQuery(name = OrganizationUser.GET_USERS, query = "FROM OrganizationUser u WHERE u."
                                                           + OrganizationUser.USER_ID
                                                           + " IN (:"
                                                           + OrganizationUser.USER_IDS + ")"),
    @NamedQuery(name = OrganizationUser.GET_USERS_IN_SENSITIVE, query = "FROM OrganizationUser u WHERE LOWER(u."
                                                                        + OrganizationUser.USER_ID
                                                                        + ") IN (:"
                                                                        + OrganizationUser.USER_IDS
                                                                        + ")"),
    @NamedQuery(name = OrganizationUser.SELECT_L_FOR_USER, query = "SELECT u."
                                                                   + OrganizationUser.LEFT
                                                                   + " FROM OrganizationUser u WHERE u."
                                                                   + OrganizationUser.USER_ID
                                                                   + " = :"
                                                                   + OrganizationUser.USER_ID),
    @NamedQuery(name = OrganizationUser.SELECT_L_FOR_USER_IN_SENSITIVE, query = "SELECT u."
                                                                                + OrganizationUser.LEFT
                                                                                + " FROM OrganizationUser u WHERE LOWER(u."
                                                                                + OrganizationUser.USER_ID
                                                                                + ") = LOWER(:"
                                                                                + OrganizationUser.USER_ID
                                                                                + ")"),
    @NamedQuery(name = OrganizationUser.SELECT_LR_FOR_USER, query = "SELECT u."
                                                                    + OrganizationUser.LEFT
                                                                    + ", u."
                                                                    + OrganizationUser.RIGHT
                                                                    + " FROM OrganizationUser u"
                                                                    + " WHERE u."
                                                                    + OrganizationUser.USER_ID
                                                                    + " = :"
                                                                    + OrganizationUser.USER_ID),
    @NamedQuery(name = OrganizationUser.SELECT_LR_FOR_USER_IN_SENSITIVE, query = "SELECT u."
                                                                                 + OrganizationUser.LEFT
                                                                                 + ", u."
                                                                                 + OrganizationUser.RIGHT
                                                                                 + " FROM OrganizationUser u"
                                                                                 + " WHERE LOWER(u."
                                                                                 + OrganizationUser.USER_ID
                                                                                 + ") = LOWER(:"
                                                                                 + OrganizationUser.USER_ID
                                                                                 + ")"),
    @NamedQuery(name = OrganizationUser.UPDATE_RIGHT_FOR_NEW_USER, query = "UPDATE OrganizationUser u SET u."
                                                                           + OrganizationUser.RIGHT
                                                                           + " = u."
                                                                           + OrganizationUser.RIGHT
                                                                           + " + 2 WHERE u."
                                                                           + OrganizationUser.RIGHT
                                                                           + " > :"
                                                                           + OrganizationUser.MANAGER_LEFT),
    @NamedQuery(name = OrganizationUser.UPDATE_LEFT_FOR_NEW_USER, query = "UPDATE OrganizationUser u "
                                                                          + "SET u."
                                                                          + OrganizationUser.LEFT
                                                                          + " = u."
                                                                          + OrganizationUser.LEFT
                                                                          + " + 2 "
                                                                          + "WHERE u."
                                                                          + OrganizationUser.LEFT
                                                                          + " > :"
                                                                          + OrganizationUser.MANAGER_LEFT),
    @NamedQuery(name = OrganizationUser.UPDATE_LR_FOR_DELETE_USER, query = "UPDATE OrganizationUser u SET u."
                                                                           + OrganizationUser.LEFT
                                                                           + " = u."
                                                                           + OrganizationUser.LEFT
                                                                           + " -1, u."
                                                                           + OrganizationUser.RIGHT
                                                                           + " ="
                                                                           + " u."
                                                                           + OrganizationUser.RIGHT
                                                                           + " - 1"
                                                                           + " WHERE u."
                                                                           + OrganizationUser.LEFT
                                                                           + " between :"
                                                                           + OrganizationUser.LEFT
                                                                           + " and :"
                                                                           + OrganizationUser.RIGHT),
    @NamedQuery(name = OrganizationUser.UPDATE_R_FOR_DELETE_USER, query = "UPDATE OrganizationUser u SET u."
                                                                          + OrganizationUser.RIGHT
                                                                          + " = u."
                                                                          + OrganizationUser.RIGHT
                                                                          + " - 2 WHERE u."
                                                                          + OrganizationUser.RIGHT
                                                                          + " > :"
                                                                          + OrganizationUser.RIGHT),
    @NamedQuery(name = OrganizationUser.UPDATE_L_FOR_DELETE_USER, query = "UPDATE OrganizationUser u SET u."
                                                                          + OrganizationUser.LEFT
                                                                          + " = u."
                                                                          + OrganizationUser.LEFT
                                                                          + " - 2"
                                                                          + " WHERE u."
                                                                          + OrganizationUser.LEFT
                                                                          + " > :"
                                                                          + OrganizationUser.LEFT),
    @NamedQuery(name = OrganizationUser.UPDATE_USERS_TO_UNIQUE_LR, query = "UPDATE OrganizationUser u SET u."
                                                                           + OrganizationUser.LEFT
                                                                           + " = -"
                                                                           + " (u."
                                                                           + OrganizationUser.LEFT
                                                                           + " + 1"
                                                                           + " - :"
                                                                           + OrganizationUser.LEFT
                                                                           + ")"
                                                                           + " , u."
                                                                           + OrganizationUser.RIGHT
                                                                           + " = -"
                                                                           + " (u."
                                                                           + OrganizationUser.RIGHT
                                                                           + " + 1"
                                                                           + " - :"
                                                                           + OrganizationUser.LEFT
                                                                           + ")"
                                                                           + " WHERE"
                                                                           + " u."
                                                                           + OrganizationUser.LEFT
                                                                           + " between :"
                                                                           + OrganizationUser.LEFT
                                                                           + " and :"
                                                                           + OrganizationUser.RIGHT),
    @NamedQuery(name = OrganizationUser.ADJUST_R_TO_LEFT_FOR_UPDATE_USER, query = "UPDATE OrganizationUser u"
                                                                                  + " SET u."
                                                                                  + OrganizationUser.RIGHT
                                                                                  + " = u."
                                                                                  + OrganizationUser.RIGHT
                                                                                  + " - :"
                                                                                  + OrganizationUser.WIDTH
                                                                                  + " WHERE u."
                                                                                  + OrganizationUser.RIGHT
                                                                                  + " > :"
                                                                                  + OrganizationUser.RIGHT),
    @NamedQuery(name = OrganizationUser.ADJUST_L_TO_LEFT_FOR_UPDATE_USER, query = "UPDATE OrganizationUser u"
                                                                                  + " SET u."
                                                                                  + OrganizationUser.LEFT
                                                                                  + " = u."
                                                                                  + OrganizationUser.LEFT
                                                                                  + " - :"
                                                                                  + OrganizationUser.WIDTH
                                                                                  + " WHERE u."
                                                                                  + OrganizationUser.LEFT
                                                                                  + " > :"
                                                                                  + OrganizationUser.RIGHT),
    @NamedQuery(name = OrganizationUser.ADJUST_R_TO_RIGHT_FOR_UPDATE_USER, query = "UPDATE OrganizationUser u"
                                                                                   + " SET u."
                                                                                   + OrganizationUser.RIGHT
                                                                                   + " = u."
                                                                                   + OrganizationUser.RIGHT
                                                                                   + " + :"
                                                                                   + OrganizationUser.WIDTH
                                                                                   + " WHERE u."
                                                                                   + OrganizationUser.RIGHT
                                                                                   + " > :"
                                                                                   + OrganizationUser.LEFT),
    @NamedQuery(name = OrganizationUser.ADJUST_L_TO_RIGHT_FOR_UPDATE_USER, query = "UPDATE OrganizationUser u"
                                                                                   + " SET u."
                                                                                   + OrganizationUser.LEFT
                                                                                   + " = u."
                                                                                   + OrganizationUser.LEFT
                                                                                   + " + :"
                                                                                   + OrganizationUser.WIDTH
                                                                                   + " WHERE u."
                                                                                   + OrganizationUser.LEFT
                                                                                   + " > :"
                                                                                   + OrganizationUser.LEFT),
    @NamedQuery(name = OrganizationUser.ADJUST_R_FOR_UPDATED_USER, query = "UPDATE OrganizationUser u SET u."
                                                                           + OrganizationUser.RIGHT
                                                                           + " = -"
                                                                           + " u."
                                                                           + OrganizationUser.RIGHT
                                                                           + " + :"
                                                                           + OrganizationUser.LEFT
                                                                           + " WHERE u."
                                                                           + OrganizationUser.RIGHT
                                                                           + " < 0"),
    @NamedQuery(name = OrganizationUser.ADJUST_L_FOR_UPDATED_USER, query = "UPDATE OrganizationUser u SET u."
                                                                           + OrganizationUser.LEFT
                                                                           + " = -"
                                                                           + " u."
                                                                           + OrganizationUser.LEFT
                                                                           + " + :"
                                                                           + OrganizationUser.LEFT
                                                                           + " WHERE u."
                                                                           + OrganizationUser.LEFT
                                                                           + " < 0"),
    @NamedQuery(name = OrganizationUser.GET_ORGANIZATION_HIERARCHY, query = "SELECT node."
                                                                            + OrganizationUser.USER_ID
                                                                            + ", (COUNT(parent."
                                                                            + OrganizationUser.USER_ID
                                                                            + ")-1) FROM"
                                                                            + " OrganizationUser node, OrganizationUser parent"
                                                                            + " WHERE node."
                                                                            + OrganizationUser.LEFT
                                                                            + " > parent."
                                                                            + OrganizationUser.LEFT
                                                                            + " AND node."
                                                                            + OrganizationUser.LEFT
                                                                            + " < parent."
                                                                            + OrganizationUser.RIGHT
                                                                            + " GROUP BY node."
                                                                            + OrganizationUser.USER_ID
                                                                            + ", node."
                                                                            + OrganizationUser.LEFT
                                                                            + " ORDER BY node."
                                                                            + OrganizationUser.LEFT),
    @NamedQuery(name = OrganizationUser.UPDATE_LAST_UPDATED_DATE_FOR_ROOT, query = "UPDATE OrganizationUser u SET u."
                                                                                   + "lastUpdated"
                                                                                   + " = :"
                                                                                   + OrganizationUser.LAST_UPDATE
                                                                                   + " WHERE u."
                                                                                   + OrganizationUser.USER_ID
                                                                                   + " = :"
                                                                                   + OrganizationUser.USER_ID),
    @NamedQuery(name = OrganizationUser.UPDATE_LAST_UPDATED_DATE_FOR_ROOT_IN_SENSITIVE, query = "UPDATE OrganizationUser u SET u."
                                                                                                + "lastUpdated"
                                                                                                + " = :"
                                                                                                + OrganizationUser.LAST_UPDATE
                                                                                                + " WHERE LOWER(u."
                                                                                                + OrganizationUser.USER_ID
                                                                                                + ") = LOWER(:"
                                                                                                + OrganizationUser.USER_ID
                                                                                                + ")"),
    @NamedQuery(name = OrganizationUser.UPDATE_LAST_SYNC_DATE_FOR_ROOT, query = "UPDATE OrganizationUser u SET u."
                                                                                + OrganizationUser.LAST_SYNC
                                                                                + " = :"
                                                                                + OrganizationUser.LAST_SYNC
                                                                                + " WHERE u."
                                                                                + OrganizationUser.USER_ID
                                                                                + " = :"
                                                                                + OrganizationUser.USER_ID),
    @NamedQuery(name = OrganizationUser.UPDATE_LAST_SYNC_DATE_FOR_ROOT_IN_SENSITIVE, query = "UPDATE OrganizationUser u SET u."
                                                                                             + OrganizationUser.LAST_SYNC
                                                                                             + " = :"
                                                                                             + OrganizationUser.LAST_SYNC
                                                                                             + " WHERE LOWER(u."
                                                                                             + OrganizationUser.USER_ID
                                                                                             + ") = LOWER(:"
                                                                                             + OrganizationUser.USER_ID
                                                                                             + ")"),
    @NamedQuery(name = OrganizationUser.DELETE_USER_SUBORDINATES, query = "DELETE FROM OrganizationUser u WHERE u."
                                                                          + OrganizationUser.LEFT
                                                                          + " BETWEEN :"
                                                                          + OrganizationUser.LEFT
                                                                          + " AND :"
                                                                          + OrganizationUser.RIGHT),
    @NamedQuery(name = OrganizationUser.UPDATE_RIGHT_USER_SUBORDINATES, query = "UPDATE OrganizationUser u SET u."
                                                                                + OrganizationUser.RIGHT
                                                                                + " = u."
                                                                                + OrganizationUser.RIGHT
                                                                                + " - :"
                                                                                + OrganizationUser.WIDTH
                                                                                + " WHERE u."
                                                                                + OrganizationUser.RIGHT
                                                                                + " > :"
                                                                                + OrganizationUser.RIGHT),
    @NamedQuery(name = OrganizationUser.UPDATE_LEFT_USER_SUBORDINATES, query = "UPDATE OrganizationUser u SET u."
                                                                               + OrganizationUser.LEFT
                                                                               + " = u."
                                                                               + OrganizationUser.LEFT
                                                                               + " - :"
                                                                               + OrganizationUser.WIDTH
                                                                               + " WHERE u."
                                                                               + OrganizationUser.LEFT
                                                                               + " > :"
                                                                               + OrganizationUser.RIGHT),
    @NamedQuery(name = OrganizationUser.UPDATE_RIGHT_FOR_ROOT, query = "UPDATE OrganizationUser u SET u."
                                                                       + OrganizationUser.RIGHT
                                                                       + " = 2 WHERE u."
                                                                       + OrganizationUser.USER_ID
                                                                       + " = :"
                                                                       + OrganizationUser.USER_ID),
    @NamedQuery(name = OrganizationUser.VALIDATE_HIERARCHY, query = "select u." + OrganizationUser.USER_ID + " from OrganizationUser u where u."
            + OrganizationUser.LEFT + " = 1 and u." + OrganizationUser.RIGHT + " = 2 * (select count(user."+OrganizationUser.USER_ID+") from OrganizationUser user)")
})
@Entity
@Table(name = "selnoto_org_user")
public class OrganizationUser {

    // Matches the userID key exactly; the lower-case variant lowers both sides, so it can match
    // several stored ids that differ only in case.
    public static final String FIND_USER = "findUser";
    public static final String FIND_USER_IN_SENSITIVE = "findUserInSensitive";
    // Returns every user with no ordering, unlike the hierarchy query, which sorts by left.
    public static final String FIND_USERS = "findUsers";

    // This string is both the property name the queries select on and the parameter they bind, so
    // it has to keep matching the userID property.
    public static final String USER_ID = "userID";
    public static final String DISPLAY_NAME = "name";
    // The collection parameter for the IN lists. In the lower-case variant only the stored ids are
    // lowered, so the caller must pass ids that are already lower case for the match to ignore
    // case.
    public static final String USER_IDS = "userIDs";
    // Serves both as the property name and as a parameter name; the :left each query binds is
    // whichever bound that statement compares against, as traced at the query constants below.
    public static final String LEFT = "left";
    // The range-closing and range-opening queries shift values by exactly this amount. For the
    // numbers to stay contiguous it must equal right − left + 1 of the moved or removed subtree;
    // for example, left 3 and right 8 give 6.
    public static final String WIDTH = "width";
    // Same string as LEFT, so the new-user queries bind :left to the manager's left value, not to
    // the new user's.
    public static final String MANAGER_LEFT = "left";
    public static final String RIGHT = "right";
    // A parameter name only; the queries that bind it write the lastUpdated property literally.
    public static final String LAST_UPDATE = "lastUpdate";
    // Both the lastSync property name and its parameter name in the sync-date updates.
    public static final String LAST_SYNC = "lastSync";

    // Returns just the left value of one user; the LR variants below return left and right
    // together as an Object[] pair, in that order.
    public static final String SELECT_L_FOR_USER = "selectLForUser";
    public static final String SELECT_L_FOR_USER_IN_SENSITIVE = "selectLForUserInSensitive";
    // The delete, move and subtree queries have no userID condition, so binding one user's left
    // and right read from this pair is what ties them to that user.
    public static final String SELECT_LR_FOR_USER = "selectLRForUser";
    public static final String SELECT_LR_FOR_USER_IN_SENSITIVE = "selectLRForUserInSensitive";
    // Together with the left update below, this makes room for a new first child under the manager
    // whose left is bound. Every right and every left greater than that value grows by 2, which
    // leaves manager left + 1 and + 2 unused. Example: a root at (1, 2) with :left 1 becomes (1,
    // 4), and 2 and 3 are free. The two updates touch different columns and compare against the
    // same fixed parameter, so their order does not matter, but running only one breaks the
    // intervals.
    public static final String UPDATE_RIGHT_FOR_NEW_USER = "updateRightForNewUser";
    // Shifts left values only, so the manager and its ancestors, whose left is not above the
    // bound, widen on the right to enclose the gap.
    public static final String UPDATE_LEFT_FOR_NEW_USER = "updateLeftForNewUser";

    // First step of removing one user and promoting its subordinates one level. Every row with
    // left between the bound left and right, inclusive at both ends, moves down by 1 on both
    // bounds; this also catches the removed user's own row if it still exists. The two −2 updates
    // that follow close the gap after the old right. Example: with root (1, 6), A (2, 5) and B (3,
    // 4), removing A with left 2 and right 5 turns B into (2, 3), and the root's right 6 becomes
    // 4.
    public static final String UPDATE_LR_FOR_DELETE_USER = "updateLRForDeleteUser";
    // Closes the gap after the removed user: every right above the old right drops by 2. Rows
    // inside the range end below the old right whether or not they have been shifted yet, so they
    // are never hit twice.
    public static final String UPDATE_R_FOR_DELETE_USER = "UpdateRForDeleteUser";
    // The same shift for left values above the old right; rows before the removed user keep their
    // left.
    public static final String UPDATE_L_FOR_DELETE_USER = "UpdateLForDeleteUser";

    // First step of moving a subtree. Every row with left between the bound left and right is
    // parked in negative numbers, renumbered relative to the subtree's left so that the subtree
    // root becomes −1. Example with :left 3 and :right 8: (3, 8) becomes (−1, −6), (4, 5) becomes
    // (−2, −3) and (6, 7) becomes (−4, −5). While the rows are parked, the shifts below compare
    // with > against positive bounds and so skip them.
    public static final String UPDATE_USERS_TO_UNIQUE_LR = "updateUsersToUniqueLR";

    // Closes the hole left by the parked subtree: rights above the bound right drop by width.
    // Example: a root (1, 10) holds X (2, 9), which holds the parked subtree (3, 8); with :right 8
    // and width 6, X becomes (2, 3) and the root becomes (1, 4).
    public static final String ADJUST_R_TO_LEFT_FOR_UPDATE_USER = "adjustRToLeftForUpdateUser";
    // The same shift for lefts above the bound right; rows to the left of the hole keep their
    // left.
    public static final String ADJUST_L_TO_LEFT_FOR_UPDATE_USER = "adjustLToLeftForUpdateUser";
    // Opens a gap of width just after the new manager's left, which is bound here as :left. Rights
    // above it grow by width. Continuing the example with X at (2, 3) as the new manager and width
    // 6, X becomes (2, 9) and the root (1, 10), which leaves 3 to 8 free.
    public static final String ADJUST_R_TO_RIGHT_FOR_UPDATE_USER = "adjustRToRightForUpdateUser";
    // The same shift for lefts above the bound left; as with an insert, the manager and its
    // ancestors widen only on the right.
    public static final String ADJUST_L_TO_RIGHT_FOR_UPDATE_USER = "adjustLToRightForUpdateUser";

    // Last step of a move: only parked rows match right < 0, and right = −right + left maps −1 to
    // left + 1. With :left bound to the new manager's left of 2, (−1, −6) returns to (3, 8) and
    // (−2, −3) to (4, 5), exactly filling the opened gap. The left update below must also run,
    // with the same bound.
    public static final String ADJUST_R_FOR_UPDATED_USER = "adjustRForUpdatedUser";
    // Filters on its own column being negative, so it still finds the parked rows whether it runs
    // before or after the right update.
    public static final String ADJUST_L_FOR_UPDATED_USER = "adjustLForUpdatedUser";

    // A self-join that lists each user with the number of rows whose interval strictly encloses
    // its left, minus 1, ordered by left so that parents come before their subordinates. Because
    // the comparisons are strict, a row never counts itself, and a row with no enclosing row, such
    // as the root, gives no result. Example: root (1, 6), A (2, 5) and B (3, 4) yield A with 0 and
    // B with 1. Each result is an Object[] holding the userID and a Long count.
    public static final String GET_ORGANIZATION_HIERARCHY = "getOrganizationHierarchy";

    // Sets lastUpdated, bound as lastUpdate, on the one user matched by exact userID. The WHERE
    // clause accepts any userID, not only a root.
    public static final String UPDATE_LAST_UPDATED_DATE_FOR_ROOT = "updateLastUpdatedDateForRoot";
    public static final String UPDATE_LAST_UPDATED_DATE_FOR_ROOT_IN_SENSITIVE = "updateLastUpdatedDateForRootInSensitive";
    // The same shape for lastSync. The lower-case variants of both updates compare lowered ids on
    // each side and can touch several rows whose ids differ only in case.
    public static final String UPDATE_LAST_SYNC_DATE_FOR_ROOT = "updateLastSyncDateForRoot";
    public static final String UPDATE_LAST_SYNC_DATE_FOR_ROOT_IN_SENSITIVE = "updateLastSyncDateForRootInSensitive";

    // Deletes every row whose left lies between the bound left and right, inclusive, so binding a
    // user's own values removes that user together with everyone under it. The two width updates
    // below then close the hole. Example: with root (1, 6), A (2, 5) and B (3, 4), deleting with 2
    // and 5 removes A and B, and with width 4 the root's right drops to 2.
    public static final String DELETE_USER_SUBORDINATES = "deleteUserSubordinates";
    // These are the same statements as the adjust-to-left pair used in a move. The width must
    // equal right − left + 1 of the deleted range, or the numbering will overlap or leave gaps.
    public static final String UPDATE_RIGHT_USER_SUBORDINATES = "updateUserSubordinatesRight";
    public static final String UPDATE_LEFT_USER_SUBORDINATES = "updateUserSubordinatesLeft";
    // Sets right to 2 for the given user and leaves left unchanged. With left 1 this is the shape
    // of a tree holding only that user, which the validate query accepts when the table has one
    // row.
    public static final String UPDATE_RIGHT_FOR_ROOT = "updateRightRoot";
    // Returns the id of the user at left 1 whose right equals twice the total user count, the span
    // a well-formed tree of n users has; with 3 users the root must be (1, 6). An empty result
    // means no row fits, for example after shifts left a gap or an overlap.
    public static final String VALIDATE_HIERARCHY = "validateHeirarchy";

    // Fetches users in bulk for a collection of ids; see USER_IDS for the input the lower-case
    // variant expects.
    public static final String GET_USERS = "getUsers";
    public static final String GET_USERS_IN_SENSITIVE = "getUsersInSensitive";
    
    // The primary key, stored as given; only the lower-case queries ignore case when matching it.
    private String userID;
    private String realm;
    private String identifier;
    private String name;
    private String firstName;
    private String lastName;
    private Date lastImported;
    private Date lastUpdated;
    private Date lastSync;
    // Boxed values, so a user not yet placed in the tree holds null here; under SQL comparison
    // rules a null never satisfies the tree queries' conditions.
    private Integer left;
    private Integer right;

    // Starts empty and becomes null only if a caller passes null to the setter.
    private Set<OrganizationRole> assignedRoles = new HashSet<OrganizationRole>(0);

    // The annotations sit on getters, so JPA uses property access through these accessors; new
    // mappings belong on getters as well.
    @Id
    @Column(name = "user_id", unique = true, nullable = false)
    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    // Stored as a plain string and not mapped as a relation to OrganizationRealm.
    @Column(name = "realm", nullable = false)
    public String getRealm() {
        return this.realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    // A required column separate from the userID key; nothing here ties the two values together.
    @Column(name = "identifier", nullable = false)
    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    // Mapped to display_name; the property name is name, which is the string DISPLAY_NAME holds.
    @Column(name = "display_name")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "first_name")
    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    @Column(name = "last_name")
    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_imported", nullable = false)
    public Date getLastImported() {
        return lastImported;
    }

    public void setLastImported(Date lastImported) {
        this.lastImported = lastImported;
    }

    // The column is lft, while JPQL queries name the property left.
    @Column(name = "lft")
    public Integer getLeft() {
        return left;
    }

    public void setLeft(Integer left) {
        this.left = left;
    }

    // The column is rgt; a user with no subordinates has right = left + 1, for example (4, 5).
    @Column(name = "rgt")
    public Integer getRight() {
        return right;
    }

    public void setRight(Integer right) {
        this.right = right;
    }

    // The two role columns together reference the role's composite key, so any extra key part on
    // the role would need its own column here and on the role side.
    @ManyToMany
    @JoinTable(name = "selnoto_org_user_role",
              joinColumns = @JoinColumn(name = "user_id"),
              inverseJoinColumns = { @JoinColumn(name = "role_id"),
                             @JoinColumn(name = "role_type") })
    public Set<OrganizationRole> getAssignedRoles() {
        return assignedRoles;
    }

    public void setAssignedRoles(Set<OrganizationRole> assignedRoles) {
        this.assignedRoles = assignedRoles;
    }

    // lastImported and lastUpdated are non-null, so both must be set before persisting.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_updated", nullable = false)
    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    // The only nullable timestamp of the three; the sync-date updates above write it.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_sync")
    public Date getLastSync() {
        return lastSync;
    }

    public void setLastSync(Date lastSync) {
        this.lastSync = lastSync;
    }

}

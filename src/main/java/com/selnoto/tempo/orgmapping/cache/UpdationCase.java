package com.selnoto.tempo.orgmapping.cache;

/**
 * Represents the various cases of update operation when an update occur in organization
 * hierarchy. This information is used by the OrganizationHierarchy object to perform
 * the cache update operation.
 *
 * @see OrganizationHierarchy
 */
enum UpdationCase {
    /**
     * When the updation has no change on the current organization hierarchy.
     */
    NO_CHANGE,
    /**
     * When a user is given a manager from below it, and the two switch their roles.
     */
    ROLE_SWAP,
    /**
     * When any existing user is added without any manager association.
     */
    OLD_USER_ONLY,
    /**
     * When a new user is added without any manager association.
     */
    NEW_USER_ONLY,
    /**
     * When new user is added to an existing manager.
     */
    NEW_USER_OLD_MANAGER,
    /**
     * When new user is added for a non existing manager.
     */
    NEW_USER_NEW_MANAGER,
    /**
     * When an existing user changes to a non existing manager.
     */
    OLD_USER_NEW_MANAGER,
    /**
     * When an existing user changes to another existing manager.
     */
    DIFFERENT_HIERARCHY,
    /**
     * When a user with empty or null userID value.
     */
    INVALID_CASE
}

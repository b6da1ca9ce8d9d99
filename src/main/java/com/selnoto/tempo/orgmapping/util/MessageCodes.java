/*
 * Constant message keys grouped by area (general, realm, user, role), passed to
 * Utils.getMessageResourceString to look up localized text in a ResourceBundleMessageSource.
 * Interface fields are implicitly public static final and nested interfaces implicitly public
 * static, so RealmCodes and RoleCodes are visible outside the package although they lack the
 * modifier. A key with no bundle entry does not fail; it renders as ???key??? in the output.
 */
package com.selnoto.tempo.orgmapping.util;

public interface MessageCodes {

    /**
     * Generic fallback key for errors that have no more specific code in the nested groups.
     */
    String DEFAULT_ERROR = "exception.default";

    static interface RealmCodes {

        /**
         * The string value, not the constant name, is what each message bundle must contain as its
         * key.
         */
        String EXCEPTION_FETCHING_REALMS = "exception.fetching.realms";

        String EXCEPTION_ADD_REALM = "exception.add.realm";

        String REALM_CREATED_SUCCESS = "realm.created.success";

        /**
         * Constant name and key text differ here: REALM_ALREADY_EXISTS resolves the key
         * realm.already.found, so search bundles by the value.
         */
        String REALM_ALREADY_EXISTS = "realm.already.found";

        /**
         * Separate key from REALM_ALREADY_EXISTS, so the two can carry different texts in the
         * bundle.
         */
        String REALM_ALREADY_EXISTS_SP = "realm.already.found.sp";

    }

    // user codes
    public static interface UserCodes {

        /**
         * Keys below follow three naming groups: EXCEPTION_ keys for failures, _SUCCESS keys and
         * _PARTIAL_ERROR keys, and each one needs its own bundle entry.
         */
        String USER_NOT_FOUND = "user.not.found";

        String MANAGER_NOT_FOUND = "manager.not.found";

        String EXCEPTION_ADD_USER = "exception.add.user";

        String EXCEPTION_UPDATE_USER = "exception.update.user";

        String EXCEPTION_DELETE_USER = "exception.delete.user";

        String EXCEPTION_FETCHING_USER_HIERARCHY = "exception.fetching.user.hierarchy";

        String EXCEPTION_FETCHING_USER = "exception.fetching.user";

        String EXCEPTION_FETCHING_USERS = "exception.fetching.users";

        String EXCEPTION_FETCHING_MANAGER_OF_USER = "exception.fetching.manager.user";

        String EXCEPTION_FETCHING_HIERARCHY_BY_DEPTH = "exception.fetching.hierarchy.depth";

        String EXCEPTION_ASSIGNING_MANAGER = "exception.assigning.manager";

        String EXCEPTION_ASSIGNING_SUBORDINATES = "exception.assigning.subordinates";

        String EXCEPTION_IMPORTING_USERS = "exception.importing.users";

        String EXCEPTION_IMPORTING_USER = "exception.importing.user";

        String EXCEPTION_ASSIGN_ROLES_TO_USER = "exception.assign.roles.user";

        String EXCEPTION_FETCHING_ASSIGNED_ROLES_TO_USER = "exception.fetching.assigned.roles.user";

        String USER_DELETE_SUCCESS = "user.delete.success";

        String USERS_IMPORT_SUCCESS = "users.import.success";

        String MANAGER_ASSIGNED_SUCCESS = "manager.assigned.success";

        /**
         * Distinct key from MANAGER_ASSIGNED_SUCCESS above, with the same pairing repeated for
         * subordinates below.
         */
        String MANAGER_ASSIGNED_PARTIAL_ERROR = "manager.assigned.partial.error";

        String SUBORDINATES_ASSIGNED_SUCCESS = "subordinates.assigned.success";

        String SUBORDINATES_ASSIGNED_PARTIAL_ERROR = "subordinates.assigned.partial.error";

        String EXCEPTION_FETCHING_PEERS_SUBORDINATES = "exception.fetching.peers.subordinates";

        String EXCEPTION_FETCHING_LOGGED_IN_USER_ROLES = "exception.fetching.logged.in.user.roles";

        String EXCEPTION_SYNC_USERS = "exception.sync.users";

        String EXCEPTION_SYNC_UPDATE = "exception.sync.update";

        String EXCEPTION_SYNC = "exception.sync";

        String EXCEPTION_PREDEFINE_HIERARCHIES = "exception.predefine.hierarchies";

        String EXCEPTION_SYNC_USER = "exception.sync.user";

        String SYNC_USERS_SUCCESS = "sync.users.success";

        String USERS_ALREADY_SYNC = "users.already.sync";

        String USER_SUBORDINATES_DELETED_SUCCESS = "user.subordinates.deleted.success";

        String EXCEPTION_FETCHING_LAST_SYNC_DATE = "exception.fetching.last.sync.date";

        /**
         * The constant says UPDATED while its key text uses update; bundles must use the key text
         * exactly.
         */
        String EXCEPTION_FETCHING_LAST_UPDATED_DATE = "exception.fetching.last.update.date";

        String MANAGER_CANNOT_ASSIGN_SUCCESS = "manager.cannot.assign.success";

        String EXCEPTION_UPDATING_ROOT = "exception.updating.root";

        String INVALID_HIERARCHY = "invalid.hierarchy";

        String EXCEPTION_IMPORT_SUBORDINATES = "exception.import.subordinates";

        String EXCEPTION_IMPORT_MANAGER = "exception.import.manager";

        String EXCEPTION_SEARCH_USER = "exception.search.user";
    }

    // codes for roles
    static interface RoleCodes {

        /**
         * Role keys follow the same EXCEPTION_ and _SUCCESS naming as the user group, but values
         * are not namespaced by group.
         */
        String ROLE_NOT_FOUND = "role.not.found";

        String EXCEPTION_ADD_ROLE = "exception.add.role";

        String EXCEPTION_UPDATE_ROLE = "exception.update.role";

        String EXCEPTION_DELETE_ROLE = "exception.delete.role";

        String EXCEPTION_FETCHING_ROLE = "exception.fetching.role";

        String EXCEPTION_FETCHING_ROLE_BY_NAME = "exception.fetching.role.name";

        String EXCEPTION_FETCHING_INTERNAL_ROLES = "exception.fetching.internal.roles";

        String EXCEPTION_FETCHING_ROLE_BY_TYPE = "exception.fetching.role.type";

        String EXCEPTION_FETCHING_ROLES = "exception.fetching.roles";

        /**
         * The key text has no exception. prefix although the constant starts with EXCEPTION_, so a
         * search of the bundle by that prefix will not find it.
         */
        String EXCEPTION_ROLE_TYPE_NOT_SUPPORTED = "role.type.not.supported";

        String EXCEPTION_ROLE_CREATING_WITH_TYPE = "exception.role.creation.type";

        String EXCEPTION_ROLE_CREATING_NOT_SUPPORTED_WITH_TYPE = "exception.role.creation.not.supported.type";

        String EXCEPTION_IN_ROLE_CREATION = "exception.role.creation";

        String EXCEPTION_IMPORTING_ROLES = "exception.importing.roles";

        String EXCEPTION_FETCHING_USERS_OF_ROLE = "exception.fetching.users.role";

        String EXCEPTION_FETCHING_RBAC_USERS = "exception.fetching.rbac.users";

        String ROLE_DELETE_SUCCESS = "role.delete.success";

        String ROLES_IMPORT_SUCCESS = "roles.import.success";

        String ROLE_CREATION_SUCCESS = "role.creation.success";

        String ROLE_UPDATED_SUCCESS = "role.updated.success";

        String ROLE_UPDATED_PARTIAL_ERROR = "role.updated.partial.error";

        /**
         * Role creation uses a PARTIAL_SUCCESS key while updates above use PARTIAL_ERROR, so the
         * two need separate entries.
         */
        String ROLE_CREATION_PARTIAL_SUCCESS = "role.creation.partial.success";

        String ROLE_ASSIGNED_TO_USERS_SUCCESS = "roles.assigned.user.success";

        String ROLE_ALREADY_FOUND = "role.already.found";

        String INVALID_ROLE_TYPE = "invalid.role.type";

        String EXCEPTION_FETCHING_ROLES_COUNT = "exception.fetching.role.count";

        String EXTERNAL_ROLE_CANNOT_DELETE = "external.role.cannot.delete";

        /**
         * The key is matched exactly as written here; renaming it requires the same change in
         * every bundle file.
         */
        String SYNC_ROLES_SUCCESS = "sync.roles.sucess";

        String ROLES_ALREADY_SYNC = "roles.already.sync";

        String EXCEPTION_SYNC_ROLES = "exception.sync.roles";

        String EXCEPTION_SYNC_ROLE = "exception.sync.role";

        String EXCEPTION_SYNC_INTERNAL_ROLE = "exception.sync.internal.role";

        /**
         * Last role key; adding a key means adding the constant here and a matching entry in each
         * locale's bundle.
         */
        String EXCEPTION_UPDATE_SYNC_DATE = "exception.update.sync.date";
    }

}

/*
 * Collects the string keys, role labels and paging defaults shared across the org-mapping code;
 * the controllers use these keys to name the entries in the maps they return as response bodies.
 */
package com.selnoto.tempo.orgmapping.constants;

public interface Constants {

	/**
	 * Interface fields are implicitly public, static and final, so the modifiers written here and
	 * below change nothing; these are compile-time constants copied into each class that uses
	 * them, so changing a value needs those classes recompiled.
	 */
	static final String AUTO_LOGIN_ID = "autoLogin";
	static final String SINGLE_LOGIN_ID = "singleLogin";
	static final String ROLE_INTERNAL = "internal";
	static final String ROLE_EXTERNAL = "external";
	static final String SUCCESS_MESSAGE_KEY = "success_message";
	static final String ERROR_MESSAGE_KEY = "error_message";
	static final String PARTIAL_SUCCESS_MESSAGE_KEY = "partial_success_message";
	static final String PARTIAL_ERROR_MESSAGE_KEY = "partial_error_message";
	/**
	 * Response-map keys: the role controller puts resolved display names under USERS_KEY and role
	 * lists under ROLES_KEY.
	 */
	static final String MANAGER_KEY = "manager";
	static final String USERS_KEY = "users";
    static final String ROLES_KEY = "roles";
    static final String INTERNAL_ROLES_KEY = "internal_roles";
    static final String EXTERNAL_ROLES_KEY = "external_roles";
    static final String HIERARCHY_KEY = "hierarchy";
    static final String USER_INFO = "userInfo";
    static final String ROLE_INFO = "roleInfo";
    public static final String DESCRIPTION = "description";
    public static final String GLOBAL_ROOT = "ROOT";
    public static final String ROLES_BY_TYPE = "rolesByType";
    public static final String ROLES_BY_NAME = "rolesByName";
    public static final String USER_NAME = "userName";
    public static final String USER_ROLES = "user_roles";
    public static final String PEERS_KEY = "peers";
    public static final String SUBORDINATES_KEY = "subordinates";
    public static final String REALMS_KEY = "realms";
    /**
     * The role controller's sync handler puts both its synced and its already-in-sync messages
     * under SYNC_SUCCESS_KEY, and puts failures under SYNC_ERROR_KEY.
     */
    public static final String SYNC_SUCCESS_KEY = "sync-success";
	public static final String SYNC_ERROR_KEY = "sync-error";
	public static final String LAST_SYNC = "last_sync";
	public static final String NEXT_SYNC = "next_sync";
	public static final String CONFIG_DIR_PROPERTY = "org.selnoto.tempo.configDirectory";
	public static final String PREDEFINED_HIERARCHY = "predefinedHierarchy";
	public static final String TOTAL_RECORDS = "totalRecords";

	
	/**
	 * Paging defaults are page 1 with 50 entries per page.
	 */
	public static final int DEFAULT_REQUIRED_PAGE = 1;
	public static final int DEFAULT_PAGE_SIZE = 50;
    
    public static final String FIRST_NAME = "firstname";
    public static final String LAST_NAME = "lastname";
    public static final String USER_DISPLAY_NAME = "displayName";
    public static final String LAST_UPDATED_TIME = "lastUpdated";
    public static final String UN_IMPORTED_USERS = "unImportedUsers";
    public static final String UN_IMPORTED_ROLES = "unImportedRoles";
    public static final String SEARCH = "search";
    public static final String USER_ID = "userId";

    public static final String DEFAULT_ROLE_DESCRIPTION = "Default Role";
	
	

}

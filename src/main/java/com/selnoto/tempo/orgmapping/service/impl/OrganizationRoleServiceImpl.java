/*
 * Manages organization roles through a role DAO, separating internal roles, which are created and
 * edited here, from external roles imported from an RBAC security provider reached through admin
 * and query web-service clients. Creating or updating an internal role looks up each requested
 * user ID through the user DAO, keeps the users it finds as members and returns the IDs it could
 * not find. Import and sync keep local external roles in line with the provider: import adds roles
 * or refreshes them after a configured retention period, and sync deletes roles the provider no
 * longer lists once the sync period has passed. Read methods turn stored roles into OrgRole views
 * carrying the ID, description, type name and member user IDs.
 */
package com.selnoto.tempo.orgmapping.service.impl;

import com.selnoto.tempo.orgmapping.constants.RoleType;
import com.selnoto.tempo.orgmapping.dao.OrganizationRoleDAO;
import com.selnoto.tempo.orgmapping.dao.OrganizationUserDAO;
import com.selnoto.tempo.orgmapping.exception.OrganizationMappingException;
import com.selnoto.tempo.orgmapping.model.OrganizationRealm;
import com.selnoto.tempo.orgmapping.model.OrganizationRole;
import com.selnoto.tempo.orgmapping.model.OrganizationUser;
import com.selnoto.tempo.orgmapping.model.Page;
import com.selnoto.tempo.orgmapping.model.RoleID;
import com.selnoto.tempo.orgmapping.service.OrganizationRoleService;
import com.selnoto.tempo.orgmapping.service.model.OrgRole;
import com.selnoto.tempo.orgmapping.util.Configuration;
import com.selnoto.tempo.orgmapping.util.Utils;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axis2.AxisFault;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.selnoto.tempo.security.Property;
import org.selnoto.tempo.security.impl.Realms;
import org.selnoto.tempo.security.util.IdentifierUtils;
import org.selnoto.tempo.security.ws.RBACAdminClient;
import org.selnoto.tempo.security.ws.RBACQueryClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Transactional;

public class OrganizationRoleServiceImpl implements OrganizationRoleService {

	Logger log = Logger.getLogger(OrganizationRoleServiceImpl.class);

	/**
	 * Stores roles, realms and the last sync date; every persistent change in this class goes
	 * through it.
	 */
	@Autowired
	@Qualifier("orgMapping.roleDAO")
	private OrganizationRoleDAO roleDAO;

	@Autowired
	@Qualifier("orgMapping.userDAO")
	private OrganizationUserDAO userDAO;

	/**
	 * Source of provider data: role properties, the full role map, realm names and user properties
	 * per realm.
	 */
	@Autowired
	@Qualifier("orgMapping.rbacAdminClient")
	private RBACAdminClient rbacAdminClient;

	/**
	 * Used only by getUsers, to list the users the provider assigns to a role.
	 */
	@Autowired
	@Qualifier("orgMapping.rbacQueryClient")
	private RBACQueryClient rbacQueryClient;

	/**
	 * Supplies the retention and sync periods, the default role name and the settings used to
	 * resolve user display names.
	 */
	@Autowired
	@Qualifier("orgMapping.configuration")
	private Configuration configuration;

	/**
	 * Creates an internal role keyed by the normalized identifier and realm, and returns the user
	 * IDs that matched no stored user. The duplicate check runs before the type check, so an
	 * existing role is reported even when the requested type is invalid.
	 */
	@Transactional(rollbackFor = { OrganizationMappingException.class })
	public List<String> createRole(String identifier, String realm,
			String description, String roleType, List<String> userIDs)
			throws OrganizationMappingException {
		OrganizationRole organizationRole = null;
		OrganizationUser organizationUser = null;
		Set<OrganizationUser> assignedUsers = null;
		List<String> unassignedUsers = null;

		// Only the internal code is checked, so an external role with the same ID does not block
		// creation.
		organizationRole = roleDAO.getRole(Utils.normalize(identifier, realm),
				RoleType.INTERNAL.getRoleCode());
		if (organizationRole != null)
			throw new OrganizationMappingException("role.already.found",
					"Role already exists "
							+ organizationRole.getRole().getRoleID(),
					new Object[] { organizationRole.getRole().getRoleID() });

		assignedUsers = new HashSet<OrganizationUser>();
		unassignedUsers = new ArrayList<String>();

		// "external" has its own error key; any other value besides "internal" (case-insensitive)
		// is rejected as unsupported.
		if (roleType.equalsIgnoreCase("external")) {
			throw new OrganizationMappingException(
					"exception.role.creation.type",
					"Role can't be create with role type " + roleType);
		} else if (!roleType.equalsIgnoreCase("internal")) {
			throw new OrganizationMappingException(
					"exception.role.creation.not.supported.type",
					"Role creation is not supported with role type " + roleType,
					new Object[] { roleType });
		}

		// Any failure here, including the DAO save, is rewrapped as exception.role.creation, which
		// the rollbackFor setting covers.
		try {

			organizationRole = new OrganizationRole();
			RoleID role = new RoleID(Utils.normalize(identifier, realm),
					RoleType.INTERNAL.getRoleCode());
			organizationRole.setRole(role);
			organizationRole.setIdentifier(identifier);
			organizationRole.setRealm(realm);
			organizationRole.setDescription(description);
			organizationRole.setLastImported(new Date());
			organizationRole.setLastUpdated(new Date());

			// A null or empty list gives a role with no members and an empty result. Example: with
			// IDs [a, b] where only a is stored, the role gets member a and [b] is returned.
			if (userIDs != null && userIDs.size() != 0) {
				for (String userID : userIDs) {
					organizationUser = userDAO.getUser(userID);
					if (organizationUser == null)
						unassignedUsers.add(userID);
					else
						assignedUsers.add(organizationUser);
				}
			}

			organizationRole.setAssignedUsers(assignedUsers);
			roleDAO.save(organizationRole);

			return unassignedUsers;

		} catch (Exception ex) {
			throw new OrganizationMappingException(
					"exception.role.creation",
					"Error occurred while creating role " + identifier, ex);
		}
	}

	/**
	 * Maps the type with a case-sensitive equals against the external type name; any other string,
	 * including a differently cased one, deletes by the internal code.
	 */
	@Transactional(rollbackFor = { OrganizationMappingException.class })
	public void deleteRole(String roleID, String roleType)
			throws OrganizationMappingException {
		int type = 0;

		if (roleType.equals(RoleType.EXTERNAL.getRoleType()))
			type = RoleType.EXTERNAL.getRoleCode();
		else
			type = RoleType.INTERNAL.getRoleCode();

		try {
			roleDAO.delete(roleID, type);
		} catch (Exception ex) {
			throw new OrganizationMappingException(
					"exception.delete.role",
					"Error occurred while deleting role " + roleID, ex);
		}
	}

	/**
	 * For each provider role ID, fetches its provider properties and saves it as a new external
	 * role, or refreshes a stored one whose last import is at least the retention period in days
	 * old. Example: with a retention of 7, a role imported 10 days ago is refreshed and one
	 * imported 3 days ago is left unchanged.
	 */
	@SuppressWarnings("unused")
	@Transactional(rollbackFor = { OrganizationMappingException.class })
	public void importRoles(List<String> roleIDs)
			throws OrganizationMappingException {

		Property[] properties = null;
		OrganizationRole orgRole = null;
		try {
			for (String roleID : roleIDs) {

				// Entries equal to "*" are skipped and never stored.
				if (roleID.equals("*"))
					continue;

				// An internal role with the same ID takes precedence and nothing is imported for
				// it.
				orgRole = roleDAO.getRole(roleID,
						RoleType.INTERNAL.getRoleCode());
				if (orgRole == null) {
					// Properties are fetched before the external lookup, so they are requested
					// even for stored roles that turn out not to need a refresh.
					properties = rbacAdminClient.getRoleProperties(
							IdentifierUtils.getRealm(roleID),
							IdentifierUtils.stripRealm(roleID));

					// This exception is caught below and rewrapped as exception.importing.roles;
					// because that is still an OrganizationMappingException, the rollbackFor rule
					// also covers roles saved earlier in the same call.
					if (!Utils.checkPropertiesExists(properties))
						throw new OrganizationMappingException("role.not.found", "Role not found "
								+ roleID);

					orgRole = roleDAO.getRole(roleID,
							RoleType.EXTERNAL.getRoleCode());
					if (orgRole == null) {

						orgRole = new OrganizationRole();
						// The external key uses the roleID exactly as given, not Utils.normalize
						// as createRole does.
						RoleID role = new RoleID(roleID,
								RoleType.EXTERNAL.getRoleCode());
						orgRole.setRole(role);
						orgRole.setIdentifier(IdentifierUtils.stripRealm(roleID));
						orgRole.setRealm(IdentifierUtils.getRealm(roleID));
						getRoleProps(orgRole, properties);
						orgRole.setLastImported(new Date());
						orgRole.setLastUpdated(new Date());
						roleDAO.save(orgRole);
					} else {

						if (Utils.getDays(orgRole.getLastImported(), new Date()) >= configuration
								.getRetentionPeriod()) {
							getRoleProps(orgRole, properties);
							orgRole.setLastImported(new Date());
							orgRole.setLastUpdated(new Date());
							roleDAO.saveOrUpdate(orgRole);
						}
					}
				}
			}
		} catch (Exception e) {
			throw new OrganizationMappingException(
					"exception.importing.roles",
					"Error occurred while importing roles ", e);
		}
	}

	/**
	 * Copies only the "description" property into the role. If it appears several times the last
	 * one wins, and if it is absent the description is left unchanged.
	 */
	private void getRoleProps(OrganizationRole orgRole, Property[] roleProps) {

		for (Property roleProp : roleProps) {
			if (roleProp.getName().equals("description")) {
				orgRole.setDescription((String) roleProp.getValue());
			}
		}
	}

	/**
	 * Accepts "external" or "internal" in any case and throws invalid.role.type for anything else.
	 * A role that is not found yields an empty OrgRole rather than null, which createDefaultRole
	 * relies on when it checks for an empty role ID.
	 */
	@Transactional(readOnly = true)
	public OrgRole getRole(String roleID, String roleType)
			throws OrganizationMappingException {

		OrganizationRole role = null;
		OrgRole orgRole = new OrgRole();
		Set<OrganizationUser> assignedUsers = null;
		int type;

		if (roleType.equalsIgnoreCase("external")) {
			type = RoleType.EXTERNAL.getRoleCode();
		} else if (roleType.equalsIgnoreCase("internal")) {
			type = RoleType.INTERNAL.getRoleCode();
		} else {
			throw new OrganizationMappingException(
					"invalid.role.type", "Role type " + roleType
							+ " is invalid", new Object[] { roleType });
		}

		try {

			role = roleDAO.getRole(roleID, type);
			if (role != null) {
				orgRole.setRoleID(role.getRole().getRoleID());
				orgRole.setDescription(role.getDescription());

				// Any stored code other than the external one is reported as the internal type
				// name.
				if (role.getRole().getRoleType() == RoleType.EXTERNAL
						.getRoleCode())
					orgRole.setRoleType(RoleType.EXTERNAL.getRoleType());
				else
					orgRole.setRoleType(RoleType.INTERNAL.getRoleType());

				// The member set is read without a null check, unlike getAssignedUsers, which
				// tolerates null.
				assignedUsers = role.getAssignedUsers();
				if (assignedUsers.size() != 0) {
					for (OrganizationUser organizationUser : assignedUsers)
						orgRole.getAssignedUsers().add(organizationUser.getUserID());
				}
			}
		} catch (Exception ex) {
			throw new OrganizationMappingException(
					"exception.fetching.role", "Error occurred while fetching role "
							+ roleID, ex, new Object[] { roleID });
		}

		return orgRole;
	}

	/**
	 * Passes the type string straight to the DAO, unlike getRole, which first maps it to a code.
	 */
	@Transactional(readOnly = true)
	public List<OrgRole> getRoles(String roleType)
			throws OrganizationMappingException {

		List<OrganizationRole> roles = null;
		List<OrgRole> orgRoles = null;
		OrgRole orgRole = null;
		Set<OrganizationUser> assignedUsers = null;

		try {
			orgRoles = new ArrayList<OrgRole>();
			roles = roleDAO.getRoleByType(roleType);
			for (OrganizationRole role : roles) {

				orgRole = new OrgRole();
				orgRole.setRoleID(role.getRole().getRoleID());
				orgRole.setDescription(role.getDescription());

				if (role.getRole().getRoleType() == RoleType.EXTERNAL
						.getRoleCode())
					orgRole.setRoleType(RoleType.EXTERNAL.getRoleType());
				else
					orgRole.setRoleType(RoleType.INTERNAL.getRoleType());

				// The view is added before its members are filled in; because it is the same
				// object, the members still appear in the returned list.
				orgRoles.add(orgRole);
				assignedUsers = role.getAssignedUsers();
				if (assignedUsers.size() != 0) {
					for (OrganizationUser organizationUser : assignedUsers)
						orgRole.getAssignedUsers().add(organizationUser.getUserID());
				}
			}

		} catch (Exception ex) {
			throw new OrganizationMappingException(
					"exception.fetching.role.type",
					"Error occurred while fetching roles of type " + roleType,
					ex, new Object[] { roleType });
		}

		return orgRoles;
	}

	/**
	 * Returns the member user IDs, or an empty list when the role does not exist or has no
	 * members.
	 */
	@Transactional(readOnly = true)
	public List<String> getAssignedUsers(String roleID, String roleType)
			throws OrganizationMappingException {

		Set<OrganizationUser> users = null;
		List<String> assignedUsers = new ArrayList<String>(0);
		OrganizationRole role = null;
		int type;

		if (roleType.equalsIgnoreCase("external")) {
			type = RoleType.EXTERNAL.getRoleCode();
		} else if (roleType.equalsIgnoreCase("internal")) {
			type = RoleType.INTERNAL.getRoleCode();
		} else {
			throw new OrganizationMappingException(
					"invalid.role.type", "Role type " + roleType
							+ " is invalid", new Object[] { roleType });
		}
		try {
			role = roleDAO.getRole(roleID, type);
			if (role != null) {
				users = role.getAssignedUsers();

				if (users != null && users.size() != 0) {
					for (OrganizationUser user : users) {
						assignedUsers.add(user.getUserID());
					}
				}
			}
		} catch (Exception ex) {
			throw new OrganizationMappingException(
					"exception.fetching.users.role",
					"Error occurred while fetching users of role " + roleID, ex,
					new Object[] { roleID });
		}

		return assignedUsers;
	}

	/**
	 * Paged listing; role IDs are lowercased when Realms reports case-insensitive realms, while
	 * the other listing methods return the stored case.
	 */
	@Transactional(readOnly = true)
	public List<OrgRole> getRoles(Page page)
			throws OrganizationMappingException {

		List<OrganizationRole> roles = null;
		List<OrgRole> orgRoles = null;
		OrgRole orgRole = null;
		Set<OrganizationUser> assignedUsers = null;

		try {

			orgRoles = new ArrayList<OrgRole>();
			roles = roleDAO.getRoles(page);
			for (OrganizationRole role : roles) {

				orgRole = new OrgRole();
				if (Realms.isCaseSensitive()) {
					orgRole.setRoleID(role.getRole().getRoleID());
				} else {
					orgRole.setRoleID(role.getRole().getRoleID()
							.toLowerCase());
				}
				orgRole.setDescription(role.getDescription());

				if (role.getRole().getRoleType() == RoleType.EXTERNAL
						.getRoleCode())
					orgRole.setRoleType(RoleType.EXTERNAL.getRoleType());
				else
					orgRole.setRoleType(RoleType.INTERNAL.getRoleType());

				orgRoles.add(orgRole);
				assignedUsers = role.getAssignedUsers();
				if (assignedUsers.size() != 0) {
					for (OrganizationUser organizationUser : assignedUsers)
						orgRole.getAssignedUsers().add(organizationUser.getUserID());
				}
			}

		} catch (Exception ex) {
			throw new OrganizationMappingException(
					"exception.fetching.roles",
					"Error occurred while fetching roles ", ex);
		}

		return orgRoles;
	}

	/**
	 * Returns the names of all provider roles, taken from the keys of the admin client's role map.
	 * A null or empty map gives an empty list.
	 */
	@SuppressWarnings("unused")
	public List<String> getRBACRoles() throws OrganizationMappingException {
		Map<String, Property[]> rbacRoles = null;
		List<String> roles = null;
		Set<String> roleNames = null;

		try {
			rbacRoles = rbacAdminClient.getRoles();
			roles = new ArrayList<String>();

			if (rbacRoles != null && rbacRoles.size() != 0) {
				roleNames = rbacRoles.keySet();

				for (String roleName : roleNames) {
					roles.add(roleName);
				}
			}

		} catch (Exception ex) {
			throw new OrganizationMappingException(
					"exception.fetching.roles",
					"Error occurred while fetching roles ", ex);
		}

		return roles;
	}

	/**
	 * Converts the DAO's by-name matches into OrgRole views, in the same way as the type listing.
	 */
	@Transactional(readOnly = true)
	public List<OrgRole> getRolesByName(String roleName)
			throws OrganizationMappingException {

		List<OrganizationRole> roles = null;
		List<OrgRole> orgRoles = null;
		OrgRole orgRole = null;
		Set<OrganizationUser> assignedUsers = null;

		try {
			orgRoles = new ArrayList<OrgRole>();
			roles = roleDAO.getRoleByName(roleName);
			for (OrganizationRole role : roles) {

				orgRole = new OrgRole();
				orgRole.setRoleID(role.getRole().getRoleID());
				orgRole.setDescription(role.getDescription());

				if (role.getRole().getRoleType() == RoleType.EXTERNAL
						.getRoleCode())
					orgRole.setRoleType(RoleType.EXTERNAL.getRoleType());
				else
					orgRole.setRoleType(RoleType.INTERNAL.getRoleType());

				orgRoles.add(orgRole);
				assignedUsers = role.getAssignedUsers();
				if (assignedUsers.size() != 0) {
					for (OrganizationUser organizationUser : assignedUsers)
						orgRole.getAssignedUsers().add(organizationUser.getUserID());
				}
			}

		} catch (Exception ex) {
			throw new OrganizationMappingException(
					"exception.fetching.role.name",
					"Error occurred while fetching roles of name " + roleName,
					ex, new Object[] { roleName });
		}

		return orgRoles;
	}

	/**
	 * Collects the distinct users assigned to the given provider roles, groups them by realm and
	 * fetches their properties once per realm. It then maps each combined ID to its display name,
	 * falling back to the user ID when the name is empty. Only AxisFault is rewrapped; other
	 * exceptions pass through unchanged.
	 */
	public Map<String, String> getUsers(List<String> roleIDs)
			throws OrganizationMappingException {
		Map<String, String> importedUsers = null;

		try {
			importedUsers = new HashMap<String, String>();

			// A set, so a user assigned to several of the roles is looked up only once.
			Set<String> importedUserIDs = new HashSet<String>();

			for (String roleID : roleIDs) {

				List<String> users = Arrays.asList(rbacQueryClient
						.getAssignedUsers(roleID));

				importedUserIDs.addAll(users);
			}

			// One separator is used for every key in the result: a backslash if any collected ID
			// contains one, otherwise a slash.
			String separator = "/";
			Map<String, List<String>> realmMap = new HashMap<String, List<String>>();
			for (String importedUser : importedUserIDs) {

				if (importedUser.contains("\\")) {
					separator = "\\";
				}

				// Grouping by realm lets the admin client receive bare user IDs for a single realm
				// per call.
				String realm = IdentifierUtils.getRealm(importedUser);

	            if (realmMap.containsKey(realm)) {
	            	realmMap.get(realm).add(IdentifierUtils.stripRealm(importedUser));
	            }
	            else {
	            	List<String> users = new ArrayList<String>();
	            	users.add(IdentifierUtils.stripRealm(importedUser));
	            	realmMap.put(realm, users);
	            }

			}

	        for (Map.Entry<String, List<String>> realmEntry : realmMap.entrySet()) {
        	    String realm = realmEntry.getKey();
            	List<String> users = realmEntry.getValue();

                Map<String, Property[]> userProperties = rbacAdminClient
                        .getUserProperties(realm, users);

                // A null answer adds nothing for that realm.
                if (userProperties != null) {
                    for (Map.Entry<String, Property[]> userProperty : userProperties
                            .entrySet()) {
                        String userID = userProperty.getKey();
                        String displayName = Utils.resolveUserDisplayName(
                                configuration, userProperty.getValue());
                        if (StringUtils.isEmpty(displayName)) {
                            displayName = userID;
                        }
                        importedUsers.put(realm + separator + userID,
                                displayName);
                    }
                }
            }

		} catch (AxisFault e) {
			throw new OrganizationMappingException(
					"exception.fetching.users.role",
					"Error occurred while fetching users from security provider",
					e);
		}

		return importedUsers;
	}

	/**
	 * Updates only internal roles, replacing the description and the whole member set with the
	 * users found, not merging them with existing members. A null or empty list removes all
	 * members. The role.not.found thrown here is caught below and rewrapped as
	 * exception.update.role.
	 */
	@Transactional(rollbackFor = { OrganizationMappingException.class })
	public List<String> updateRole(String roleID, String description,
			List<String> userIDs) throws OrganizationMappingException {
		OrganizationRole organizationRole = null;
		OrganizationUser organizationUser = null;
		Set<OrganizationUser> assignedUsers = null;
		List<String> unassignedUsers = null;

		try {
			assignedUsers = new HashSet<OrganizationUser>();
			unassignedUsers = new ArrayList<String>();
			organizationRole = roleDAO.getRole(roleID,
					RoleType.INTERNAL.getRoleCode());
			if (organizationRole == null) {
				throw new OrganizationMappingException("role.not.found", "Role not found "
						+ roleID);
			}

			assignedUsers.clear();
			if (userIDs != null && userIDs.size() != 0) {
				for (String userID : userIDs) {
					organizationUser = userDAO.getUser(userID);
					if (organizationUser == null)
						unassignedUsers.add(userID);
					else
						assignedUsers.add(organizationUser);
				}
			}

			organizationRole.setDescription(description);
			organizationRole.setLastUpdated(new Date());
			// This set replaces the previous membership outright.
			organizationRole.setAssignedUsers(assignedUsers);
			roleDAO.saveOrUpdate(organizationRole);

			return unassignedUsers;

		} catch (Exception ex) {
			throw new OrganizationMappingException(
					"exception.update.role", "Error occurred while updating role "
							+ roleID, ex);
		}
	}

	/**
	 * Returns the IDs of the roles the DAO reports as internal.
	 */
	@Transactional(readOnly = true)
	public List<String> getInternalRoles() throws OrganizationMappingException {
		List<OrganizationRole> orgRoles = null;
		List<String> internalRoles = null;
		try {
			orgRoles = roleDAO.getInternalRoles();
			internalRoles = new ArrayList<String>();

			for (OrganizationRole orgRole : orgRoles) {
				internalRoles.add(orgRole.getRole().getRoleID());
			}
		} catch (Exception ex) {
			throw new OrganizationMappingException(
					"exception.fetching.internal.roles",
					"Error occurred while fetching internal roles ", ex,
					new Object[0]);
		}

		return internalRoles;
	}

	/**
	 * Returns realms stored locally, not the provider's realms.
	 */
	@Transactional(readOnly = true)
	public List<String> getRealms() throws OrganizationMappingException {
		List<OrganizationRealm> organizationRealms = null;
		List<String> realms = null;
		try {
			realms = new ArrayList<String>();
			organizationRealms = roleDAO.getRealms();
			if (organizationRealms != null && organizationRealms.size() != 0) {
				for (OrganizationRealm organizationRealm : organizationRealms) {
					realms.add(organizationRealm.getRealmID());
				}
			}

		} catch (Exception ex) {
			throw new OrganizationMappingException(
					"exception.fetching.realms",
					"Exception while fetching internal realms ", ex,
					new Object[0]);
		}

		return realms;
	}

	/**
	 * Saves a local realm only if neither the provider nor the local store already has it. The
	 * provider is checked first, so a realm present in both reports the provider error. The
	 * provider call sits outside the try block, so its AxisFault propagates as declared.
	 */
	@Transactional(rollbackFor = { OrganizationMappingException.class })
	public void createRealm(String realmID) throws OrganizationMappingException,
			AxisFault {
		OrganizationRealm organizationRealm = null;
		organizationRealm = roleDAO.getRealm(realmID);
		// The contains check is exact and case-sensitive.
		List<String> realms = Arrays.asList(rbacAdminClient.getRealms());

		if (realms.contains(realmID))
			throw new OrganizationMappingException(
					"realm.already.found.sp",
					"Realm " + realmID + " already exists in security provider",
					new Object[] { realmID });

		if (organizationRealm != null) {
			throw new OrganizationMappingException("realm.already.found",
					"Realm already exists " + realmID, new Object[] { realmID });
		} else {
			try {
				organizationRealm = new OrganizationRealm();
				organizationRealm.setRealmID(realmID);
				roleDAO.save(organizationRealm);
			} catch (Exception ex) {
				throw new OrganizationMappingException(
						"exception.add.realm",
						"Exception occurred while creating realm", ex,
						new Object[] { realmID });
			}
		}
	}

	@Transactional(rollbackFor = { OrganizationMappingException.class })
	public Long getRoleCount() throws OrganizationMappingException {
		Long count = null;
		try {
			count = roleDAO.getRoleCount();
		} catch (Exception ex) {
			throw new OrganizationMappingException(
					"exception.fetching.role.count",
					"Exception occurred while fetching total count of organization roles",
					ex, new Object[0]);
		}

		return count;
	}

	/**
	 * Deletes local external roles the provider no longer lists, but only when a sync is due. The
	 * last sync date of the first external role stands for all of them, and a sync is due when
	 * that date is null or Utils.getLastSync exceeds the sync period strictly. Example: with a
	 * period of 5, a value of 5 skips the pass and 6 runs it. Returns true only when the deletion
	 * pass ran.
	 */
	@Transactional(rollbackFor = { OrganizationMappingException.class })
	public boolean syncRoles() throws OrganizationMappingException {
		List<String> sp_roles = null;
		List<OrganizationRole> org_roles = null;
		String roleID = null;
		boolean isSync = false;

		try {
			// Provider roles are fetched even when no sync turns out to be due; a failure here
			// aborts the call as exception.sync.roles.
			sp_roles = getRBACRoles();
			org_roles = roleDAO
					.getRoleByType(RoleType.EXTERNAL.getRoleType());
			if (org_roles != null && org_roles.size() != 0) {
				Date lastSync = org_roles.get(0).getLastSync();
				if (lastSync == null
						|| Utils.getLastSync(lastSync) > configuration
								.getSyncPeriod()) {
					isSync = true;
					for (OrganizationRole org_role : org_roles) {
						roleID = org_role.getRole().getRoleID();
						// Case-sensitive realms need an exact match; otherwise the match ignores
						// case through checkExistence.
						if (Realms.isCaseSensitive()) {
							if (!sp_roles.contains(roleID)) {
								roleDAO.delete(roleID, org_role.getRole()
										.getRoleType());
							}
						} else {
							if (!checkExistence(sp_roles, roleID)) {
								roleDAO.delete(roleID, org_role.getRole()
										.getRoleType());
							}
						}
					}
				}
			}
			// Runs on every successful call, including ones where no sync was due or no external
			// roles exist.
			roleDAO.updateLastSyncDate();
		} catch (Exception e) {
			throw new OrganizationMappingException(
					"exception.sync.roles",
					"Error occurred while syncing organization roles", e);
		}

		return isSync;
	}

	/**
	 * Linear search that ignores case; a null or empty list returns false, so every role counts as
	 * absent.
	 */
	private boolean checkExistence(List<String> roles, String roleID) {
		if (roles != null && !roles.isEmpty()) {
			for (String role : roles) {
				if (role.equalsIgnoreCase(roleID)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the DAO's stored sync date unchanged, wrapping any failure.
	 */
	@Transactional(rollbackFor = { OrganizationMappingException.class })
	public Date lastSync() throws OrganizationMappingException {
		try {
			return roleDAO.getLastSync();
		} catch (Exception e) {
			throw new OrganizationMappingException(
					"exception.fetching.last.sync.date",
					"Exception occurred while fetching last sync date", e);
		}
	}

	/**
	 * If a default role is configured and no internal role with that ID exists, creates it from
	 * the ID's realm and identifier with the description "Default Role" and no members.
	 */
	@Transactional
	public void createDefaultRole() throws OrganizationMappingException {
		String defaultRole = configuration.getDefaultRole();
		if (!StringUtils.isEmpty(defaultRole)) {
			OrgRole role = getRole(defaultRole, RoleType.INTERNAL.getRoleType());
			if (role == null || StringUtils.isEmpty(role.getRoleID())) {
				String realm = IdentifierUtils.getRealm(defaultRole);
				String identifier = IdentifierUtils.stripRealm(defaultRole);
				createRole(identifier, realm, "Default Role", RoleType.INTERNAL.getRoleType(), null);
			}
		}
	}

}

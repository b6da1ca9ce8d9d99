/*
 * Serves the /roles endpoints that list, search, create, update, delete, import and sync roles,
 * delegating to the role and user services that init fetches from a shared bean factory. Read
 * handlers hold the read side of the shared lock and mutating handlers hold its write side; every
 * handler that takes the lock releases it in finally. Several handlers collect the assigned user
 * IDs of the returned roles and resolve them to display names in one batched call. An
 * OrganizationMappingException is logged and becomes a localized message under an error key in the
 * returned map.
 */
package com.selnoto.tempo.orgmapping.controller;

import com.selnoto.tempo.orgmapping.constants.Constants;
import com.selnoto.tempo.orgmapping.exception.OrganizationMappingException;
import com.selnoto.tempo.orgmapping.model.Page;
import com.selnoto.tempo.orgmapping.service.OrganizationRoleService;
import com.selnoto.tempo.orgmapping.service.OrganizationUserService;
import com.selnoto.tempo.orgmapping.service.model.OrgRole;
import com.selnoto.tempo.orgmapping.service.model.OrgUserID;
import com.selnoto.tempo.orgmapping.util.Configuration;
import com.selnoto.tempo.orgmapping.util.Utils;
import com.selnoto.tempo.orgmapping.util.WriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.beans.factory.access.SingletonBeanFactoryLocator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller 
@RequestMapping("/roles")
public class OrganizationRoleController {

	private static Logger log = Logger.getLogger(OrganizationRoleController.class);

	/**
	 * This field and the two below are not injected; init fills them, so they stay null until it
	 * runs.
	 */
	private OrganizationRoleService roleService;
	
	private OrganizationUserService userService;
	
	private Configuration configuration;
	
	@Autowired
	@Qualifier("orgMapping.messageSource")
	private ResourceBundleMessageSource messageSource;

	@Autowired
	@Qualifier("orgMapping.writeLock")
	private WriteLock writeLock;

	@PostConstruct
	public void init() throws OrganizationMappingException {

		BeanFactoryLocator beanFactoryLocator = SingletonBeanFactoryLocator.getInstance();
		BeanFactoryReference bf = beanFactoryLocator.useBeanFactory("shareSpringContext");
		roleService = (OrganizationRoleService) bf.getFactory().getBean("orgMapping.roleService");
		userService = (OrganizationUserService) bf.getFactory().getBean("orgMapping.userService");
		configuration = (Configuration) bf.getFactory().getBean("orgMapping.configuration");
		// Creates the default role at startup; an OrganizationMappingException here propagates out
		// of init and fails this bean's initialization.
		roleService.createDefaultRole();
	}

	/**
	 * 
	 * Method to get the roles with paging. This will return list of roles based
	 * on the page and page size. This will also returns all the users for all the
	 * roles given in this particular page.
	 * 
	 * @param page
	 * @return List of roles with list of assigned users.
	 * @throws OrganizationMappingException
	 */
	@RequestMapping(method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> getRoles(Page page) throws OrganizationMappingException {
		// Page is bound from request parameters; TOTAL_RECORDS carries the full role count,
		// independent of the page, so a client can work out the number of pages.
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			// The read side is taken inside try, and finally releases it however the try ends,
			// including exceptions other than OrganizationMappingException, which propagate.
			writeLock.readLock();
			List<OrgRole> roles = roleService.getRoles(page);
			model.put(Constants.ROLES_KEY, roles);
			model.put(Constants.TOTAL_RECORDS, roleService.getRoleCount());
			
			// A HashSet merges users shared between roles: roles assigned [u1,u2] and [u2,u3] give
			// {u1,u2,u3}, which one getDisplayNames call resolves; roles with a null user list are
			// skipped.
			Set<String> users = new HashSet<String>();
			for (OrgRole role : roles) {
				if(role.getAssignedUsers() != null) {
					users.addAll(role.getAssignedUsers());
				}
			}
			List<OrgUserID> userIDs = null;
			// When no role on the page has users, the service is not called and USERS_KEY maps to
			// null rather than to an empty list.
			if (!users.isEmpty()) {
				userIDs = userService.getDisplayNames(new ArrayList<String>(users));
			}
			model.put(Constants.USERS_KEY, userIDs);
		} catch (OrganizationMappingException e) {
			log.error("Error occurred while fetching roles", e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		} finally {
			writeLock.releaseReadLock();
		}

		return model;
	}
	
	/**
	 * Returns the roles available in RBAC
	 * @return
	 * @throws OrganizationMappingException
	 */
	@RequestMapping(value = "/import", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> getRBACRoles() throws OrganizationMappingException {
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			// Runs without the shared lock, so there is no finally block to release it.
			model.put(Constants.ROLES_KEY, roleService.getRBACRoles());
		} catch (OrganizationMappingException e) {
			log.error("Error occurred while fetching roles", e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		}
		return model;
	}
	
	/**
	 * The roleID param condition routes GET /roles?roleID=... here instead of to getRoles;
	 * roleType is also required.
	 */
	@RequestMapping(method = RequestMethod.GET, params = "roleID")
	@ResponseBody
	public Map<String, Object> getRole(
					@RequestParam("roleID") String roleID,
					@RequestParam("roleType") String roleType)
					throws OrganizationMappingException {
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			writeLock.readLock();
			OrgRole role = roleService.getRole(roleID, roleType);
			model.put(Constants.ROLE_INFO, role);
			List<OrgUserID> userIDs = null;
			// Display names are fetched only for a non-empty user list; otherwise USERS_KEY maps
			// to null.
			if (role.getAssignedUsers() != null && !role.getAssignedUsers().isEmpty()) {
				userIDs = userService.getDisplayNames(new ArrayList<String>(role.getAssignedUsers()));
			}
			model.put(Constants.USERS_KEY, userIDs);
		} catch (OrganizationMappingException e) {
			log.error("Error occurred while fetching role " + roleID, e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		} finally {
			writeLock.releaseReadLock();
		}
		return model;
	}
	
	/**
	 * The roleID[] parameter name matches array-style form encoding, and every value of that
	 * parameter is collected into roleIDs.
	 */
	@RequestMapping(value = "/users/import", method = RequestMethod.GET, params = "roleID[]")
	@ResponseBody
	public Map<String, Object> getUsersFromRBAC(
					@RequestParam("roleID[]") List<String> roleIDs)
					throws OrganizationMappingException {
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			// Stores what the role service's getUsers returns for these IDs under ROLE_INFO, with
			// no lock and no display-name lookup.
			model.put(Constants.ROLE_INFO, roleService.getUsers(roleIDs));
		} catch (OrganizationMappingException e) {
			log.error("Error occurred while importing users ", e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		}
		return model;
	}

	@RequestMapping(value = "/users", method = RequestMethod.GET, params = "roleID")
	@ResponseBody
	public Map<String, Object> getUsers(@RequestParam("roleID") String roleID, @RequestParam("roleType") String roleType) throws OrganizationMappingException {
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			writeLock.readLock();
			List<String> users = roleService.getAssignedUsers(roleID, roleType);
			// Starts as an empty list, so unlike the other handlers, ROLE_INFO holds an empty list
			// rather than null when the role has no users.
			List<OrgUserID> userIDs = new ArrayList<OrgUserID>();
			if(!users.isEmpty()) {
				userIDs = userService.getDisplayNames(new ArrayList<String>(users));
			}
			model.put(Constants.ROLE_INFO, userIDs);
		} catch (OrganizationMappingException e) {
			log.error("Error occurred while importing users ", e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		} finally {
			writeLock.releaseReadLock();
		}
		return model;
	}

	@RequestMapping(value = "/search/name/{roleName}", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> searchRoleByName(@PathVariable("roleName") String roleName)
			throws OrganizationMappingException {
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			writeLock.readLock();
			// Uses the same user-merging pattern as getRoles: the users of all matching roles are
			// collected once and resolved in a single call.
			List<OrgRole> roles = roleService.getRolesByName(roleName);
			model.put(Constants.ROLES_BY_NAME, roles);
			Set<String> users = new HashSet<String>();
			for (OrgRole role : roles) {
				if(role.getAssignedUsers() != null) {
					users.addAll(role.getAssignedUsers());
				}
				
			}
			List<OrgUserID> userIDs = null;
			if (!users.isEmpty()) {
				userIDs = userService.getDisplayNames(new ArrayList<String>(users));
			}
			model.put(Constants.USERS_KEY, userIDs);
		} catch (OrganizationMappingException e) {
			log.error("Error occurred while fetching roles by name " + roleName, e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		} finally {
			writeLock.releaseReadLock();
		}

		return model;
	}

	@RequestMapping(value = "/search/type/{roleType}", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> searchRoleByType(@PathVariable("roleType") String roleType)
			throws OrganizationMappingException {
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			writeLock.readLock();
			// This overload filters by the role type string and takes no Page.
			List<OrgRole> roles = roleService.getRoles(roleType);
			model.put(Constants.ROLES_BY_TYPE, roles);
			
			Set<String> users = new HashSet<String>();
			for (OrgRole role : roles) {
				if(role.getAssignedUsers() != null) {
					users.addAll(role.getAssignedUsers());
				}
			}
			List<OrgUserID> userIDs = null;
			if (!users.isEmpty()) {
				userIDs = userService.getDisplayNames(new ArrayList<String>(users));
			}
			model.put(Constants.USERS_KEY, userIDs);
		} catch (OrganizationMappingException e) {
			log.error("Error occurred while fetching role of type " + roleType, e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		} finally {
			writeLock.releaseReadLock();
		}

		return model;
	}

	/**
	 * userID[] is optional, so userIDs is null when no users are sent, and the service receives it
	 * as is.
	 */
	@RequestMapping(method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> createRole(
					@RequestParam("identifier") String identifier,
					@RequestParam("realm") String realm,
					@RequestParam("description") String description,
					@RequestParam("roleType") String roleType,
					@RequestParam(value = "userID[]", required = false) List<String> userIDs)
					throws OrganizationMappingException {
		Map<String, Object> model = null;
		List<String> unassignedUsers = null;
		try {
			model = new HashMap<String, Object>();
			// The write side is held across both the service call and message building, and
			// released in finally.
			writeLock.writeLock();
			// The service returns the IDs of users it could not assign; prepareCreateRoleMessage
			// reads its size, so it must not be null.
			unassignedUsers = roleService.createRole(identifier, realm, description, roleType, userIDs);
			prepareCreateRoleMessage(unassignedUsers, model);
		} catch (OrganizationMappingException e) {
			log.error("Error occurred while creating role ", e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		} finally {
			writeLock.releaseWriteLock();
		}
		return model;
	}
	
	/**
	 * Imports a list of roles in to selnoto
	 * @param roleIDs
	 * @return
	 * @throws OrganizationMappingException
	 */
	@RequestMapping(value = "/import", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> importRoles(
					@RequestParam("roleID[]") List<String> roleIDs)
					throws OrganizationMappingException {
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			// Runs without the shared lock; the success message takes no arguments and does not
			// list the imported roles.
			roleService.importRoles(roleIDs);
			model.put(Constants.SUCCESS_MESSAGE_KEY, Utils.getMessageResourceString(
							messageSource, "roles.import.success", new Object[] {},
							LocaleContextHolder.getLocale()));

		} catch (OrganizationMappingException e) {
			log.error("Error occurred while fetching importing roles", e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		}

		return model;
	}
	
	@RequestMapping(value = "/delete", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> deleteRole(
					@RequestParam("roleID") String roleID,
					@RequestParam("roleType") String roleType)
					throws OrganizationMappingException {
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			writeLock.writeLock();
			roleService.deleteRole(roleID, roleType);
			// The success message names the deleted role through roleID, its one argument.
			model.put(Constants.SUCCESS_MESSAGE_KEY, Utils.getMessageResourceString(
							messageSource, "role.delete.success", new Object[] { roleID },
							LocaleContextHolder.getLocale()));

		} catch (OrganizationMappingException e) {
			log.error("Error occurred while deleting role " + roleID, e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		} finally {
			writeLock.releaseWriteLock();
		}
		return model;
	}

	/**
	 * Unlike createRole, there is no roleType or realm parameter, so the role is identified by
	 * roleID alone; a null userIDs is passed through when no users are sent.
	 */
	@RequestMapping(value = "/update", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> updateRole(
					@RequestParam("roleID") String roleID,
					@RequestParam("description") String description,
					@RequestParam(value = "userID[]", required = false) List<String> userIDs)
					throws OrganizationMappingException {
		Map<String, Object> model = null;
		List<String> unassignedUsers = null;
		try {
			model = new HashMap<String, Object>();
			writeLock.writeLock();
			// prepareUpdateRoleMessage requires a non-null list.
			unassignedUsers =	roleService.updateRole(roleID, description, userIDs);
			prepareUpdateRoleMessage(roleID, unassignedUsers, model);
		} catch (OrganizationMappingException e) {
			log.error("Error occurred while deleting role " + roleID, e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		} finally {
			writeLock.releaseWriteLock();
		}
		return model;
	}

	private void prepareUpdateRoleMessage(String roleID,
					List<String> unassignedUsers, Map<String, Object> model) {
		// An empty list means no assignment failed, so role.updated.success gets roleID as its
		// argument; otherwise the failed IDs are logged and an argument-less partial error goes
		// under PARTIAL_ERROR_MESSAGE_KEY.
		if ( unassignedUsers.size() == 0) {
			model.put(Constants.SUCCESS_MESSAGE_KEY, Utils.getMessageResourceString(
							messageSource, "role.updated.success", new Object[] { roleID },
							LocaleContextHolder.getLocale()));
		} else {
			log.error("Role assignment failed to users during update" + unassignedUsers);
			model.put(Constants.PARTIAL_ERROR_MESSAGE_KEY, Utils.getMessageResourceString(
							messageSource, "role.updated.partial.error", new Object[] {},
							LocaleContextHolder.getLocale()));
		}
	}

	private void prepareCreateRoleMessage(
					List<String> unassignedUsers, Map<String, Object> model) {
		// Mirrors the update case, but the success text takes no argument, and failed assignments
		// after creation count as a partial success under PARTIAL_SUCCESS_MESSAGE_KEY.
		if ( unassignedUsers.size() == 0) {
			model.put(Constants.SUCCESS_MESSAGE_KEY, Utils.getMessageResourceString(
							messageSource, "role.creation.success", new Object[] {},
							LocaleContextHolder.getLocale()));
		} else {
			log.error("Role created successfully but role assignment failed to users during creation" + unassignedUsers);
			model.put(Constants.PARTIAL_SUCCESS_MESSAGE_KEY, Utils.getMessageResourceString(
							messageSource, "role.creation.partial.success", new Object[] {},
							LocaleContextHolder.getLocale()));
		}
	}
	
	@RequestMapping(value = "/external_internal", method = RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> getMergedRoles() throws OrganizationMappingException {
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			writeLock.readLock();
			// Both lists come back in one response, read together under one read lock: RBAC roles
			// go under EXTERNAL_ROLES_KEY and the service's internal roles under
			// INTERNAL_ROLES_KEY.
			model.put(Constants.EXTERNAL_ROLES_KEY, roleService.getRBACRoles());
			model.put(Constants.INTERNAL_ROLES_KEY, roleService.getInternalRoles());
		} catch (OrganizationMappingException e) {
			log.error("Error occurred while fetching roles", e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		} finally {
			writeLock.releaseReadLock();
		}
		
		return model;
	}
	
	@RequestMapping(value = "/sync", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> syncRoles() throws OrganizationMappingException {
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			writeLock.writeLock();
			// true selects the sync.roles.sucess message and false selects roles.already.sync;
			// both go under SYNC_SUCCESS_KEY, so a client tells them apart only by their text.
			boolean isSync = roleService.syncRoles();
			if(isSync) {
				
				model.put(Constants.SYNC_SUCCESS_KEY, Utils.getMessageResourceString(
								messageSource, "sync.roles.sucess", new Object[] {},
								LocaleContextHolder.getLocale()));
			} else {
				model.put(Constants.SYNC_SUCCESS_KEY, Utils.getMessageResourceString(
						messageSource, "roles.already.sync", new Object[] {},
						LocaleContextHolder.getLocale()));
			}

		} catch (OrganizationMappingException e) {
			log.error("Error occurred while sync", e);
			// Failures use SYNC_ERROR_KEY rather than ERROR_MESSAGE_KEY, to match the sync success
			// key.
			model.put(Constants.SYNC_ERROR_KEY, e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
		} finally {
			writeLock.releaseWriteLock();
		}
		return model;
	
	}
	
	@RequestMapping(value="/last_sync",method=RequestMethod.GET)
	@ResponseBody
	public Map<String, Object> lastSync() throws OrganizationMappingException {
		Map<String, Object> model = null;
		try {
			model = new HashMap<String, Object>();
			writeLock.readLock();
			// LAST_SYNC is stored even when the service returns null; in that case NEXT_SYNC is
			// left out.
			model.put(Constants.LAST_SYNC, roleService.lastSync());
			if (roleService.lastSync() != null) {
				long syncPeriod = configuration.getSyncPeriod();
				// The next sync is the last sync's millisecond time plus the configured period, so
				// the period must be in milliseconds: a last sync at 1,000,000 ms with a 3,600,000
				// ms period gives 4,600,000.
				long nextSync = roleService.lastSync().getTime() + syncPeriod;
				model.put(Constants.NEXT_SYNC, nextSync);
			}
		} catch (OrganizationMappingException e) {
			log.error("Error occurred while fetching last sync date", e);
			model.put(Constants.ERROR_MESSAGE_KEY, e.getLocalisedErrorMessage(messageSource,
					LocaleContextHolder.getLocale()));
		} finally {
			writeLock.releaseReadLock();
		}

		return model;
	
	}
	
}

package com.selnoto.tempo.orgmapping.service.impl;

import com.selnoto.tempo.orgmapping.cache.CacheManager;
import com.selnoto.tempo.orgmapping.constants.RoleType;
import com.selnoto.tempo.orgmapping.dao.OrganizationRoleDAO;
import com.selnoto.tempo.orgmapping.dao.OrganizationUserDAO;
import com.selnoto.tempo.orgmapping.exception.OrganizationMappingException;
import com.selnoto.tempo.orgmapping.model.OrganizationRole;
import com.selnoto.tempo.orgmapping.model.OrganizationUser;
import com.selnoto.tempo.orgmapping.model.RoleID;
import com.selnoto.tempo.orgmapping.service.OrganizationRoleService;
import com.selnoto.tempo.orgmapping.service.OrganizationUserService;
import com.selnoto.tempo.orgmapping.service.model.OrgUser;
import com.selnoto.tempo.orgmapping.service.model.OrgUserID;
import com.selnoto.tempo.orgmapping.util.Configuration;
import com.selnoto.tempo.orgmapping.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis2.AxisFault;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.selnoto.tempo.security.Property;
import org.selnoto.tempo.security.impl.Realms;
import org.selnoto.tempo.security.model.SecurityUser;
import org.selnoto.tempo.security.util.IdentifierUtils;
import org.selnoto.tempo.security.ws.OrganizationInfoClient;
import org.selnoto.tempo.security.ws.RBACAdminClient;
import org.selnoto.tempo.security.ws.RBACQueryClient;
import org.selnoto.tempo.web.ApplicationState;
import org.selnoto.tempo.web.User;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Mirrors users and roles from the RBAC provider into the DB and keeps the cached
 * manager/subordinate hierarchy in step with it. The "ROOT" row is not a real user. It anchors the
 * hierarchy and holds the last-sync and last-updated dates, and every listing skips it.
 */
public class OrganizationUserServiceImpl implements OrganizationUserService {

  Logger log = Logger.getLogger(OrganizationUserServiceImpl.class);

  @Autowired
  @Qualifier("orgMapping.userDAO")
  private OrganizationUserDAO userDAO;

  @Autowired
  @Qualifier("orgMapping.roleDAO")
  private OrganizationRoleDAO roleDAO;

  @Autowired
  @Qualifier("orgMapping.cacheManager")
  private CacheManager cacheManager;

  @Autowired
  @Qualifier("orgMapping.rbacAdminClient")
  private RBACAdminClient rbacAdminClient;

  @Autowired
  @Qualifier("orgMapping.rbacQueryClient")
  private RBACQueryClient rbacQueryClient;

  @Autowired
  @Qualifier("orgMapping.organizationClient")
  private OrganizationInfoClient organizationClient;

  @Autowired
  @Qualifier("orgMapping.configuration")
  private Configuration configuration;

  @Autowired
  private OrganizationRoleService roleService;


  /**
   * Prepare organization hierarchy
   */
  @Transactional(readOnly = true)
  public void prepareOrganizationHierarchy() throws OrganizationMappingException {
    // Rebuilds the whole cached hierarchy from the DB. Callers use it whenever the cache may
    // disagree with stored manager links.
    List<?> list = userDAO.getUserHierarchy();
    cacheManager.loadOrganizationHierarchy(list);
  }

  /**
   * Get list of all users
   */
  @Transactional(readOnly = true)
  public Map<String, OrgUser> getUsers() throws OrganizationMappingException {

    Map<String, OrgUser> orgUsers = null;
    List<OrganizationUser> organizationUsers = null;
    OrgUser orgUser = null;
    try {
      orgUsers = new HashMap<String, OrgUser>();
      organizationUsers = userDAO.getUsers();
      for(OrganizationUser organizationUser : organizationUsers) {
        orgUser = new OrgUser();
        // ROOT is skipped, so it never appears as a user.
        if(!organizationUser.getUserID().equals("ROOT")) {
          String userID = organizationUser.getUserID();
          // The map key is lowercased when not case sensitive, but the fallback display name keeps
          // the stored case.
          if(!Utils.isCaseSensitive()){
            userID = userID.toLowerCase();
          }
          orgUser.setUserID(userID);
          String displayName = Utils.resolveUserDisplayName(configuration, organizationUser);
          if(StringUtils.isEmpty(displayName)){
            displayName = organizationUser.getUserID();
          }
          orgUser.setDisplayName(displayName);

          // Find the manager ID from cache
          String managerID = cacheManager.getManager(userID);
          // Find subordinates from cache
          List<String> subordinates = cacheManager.getSubordinates(userID);

          orgUser.setManagerID(managerID);
          orgUser.setSubordinates(subordinates);

          orgUsers.put(userID, orgUser);
        }
      }
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.fetching.users",
          "Error occurred while fetching users", ex);
    }
    return orgUsers;
  }

  /**
   * Get user information
   */
  @Transactional(readOnly = true)
  public OrgUser getUser(String userID) throws OrganizationMappingException {

    // Returns null when the user is not in the DB. Only the manager is filled in here;
    // subordinates are not.
    OrganizationUser organizationUser = null;
    OrgUser orgUser = null;

    try {
      organizationUser = userDAO.getUser(userID);

      if(organizationUser != null) {
        orgUser = new OrgUser();

        orgUser.setUserID(organizationUser.getUserID());
        String displayName = Utils.resolveUserDisplayName(configuration, organizationUser);
        if(StringUtils.isEmpty(displayName)){
          displayName = organizationUser.getUserID();
        }
        orgUser.setDisplayName(displayName);

        // Find the manager ID from cache
        String managerID = cacheManager.getManager(organizationUser.getUserID());

        orgUser.setManagerID(managerID);

      }
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.fetching.user",
          "Error occurred while fetching user", ex, new Object[]{userID});
    }
    return orgUser;
  }

  /**
   * Get assigned roles of user.
   *
   * @return Assigned roles IDs of user
   */
  @Transactional(readOnly = true)
  public List<String> getAssignedRoles(String userID) throws OrganizationMappingException {

    OrganizationUser organizationUser = null;
    Set<OrganizationRole> organizationRoles = null;
    List<String> assignedRoles = null;

    try {
      organizationUser = userDAO.getUser(userID);

      if(organizationUser != null) {

        // Get assigned roles of user
        organizationRoles = organizationUser.getAssignedRoles();

        // Returns null, not an empty list, when the user is unknown or has no roles. Both internal
        // and external role IDs are included.
        if(organizationRoles != null && organizationRoles.size() != 0) {
          assignedRoles = new ArrayList<String>();
          // Add role IDs to list
          for(OrganizationRole organizationRole : organizationRoles) {
            if(Utils.isCaseSensitive()){
              assignedRoles.add(organizationRole.getRole().getRoleID());
            }else {
              assignedRoles.add(organizationRole.getRole().getRoleID().toLowerCase());
            }
          }
        }
      }
    } catch (Exception e) {
      throw new OrganizationMappingException("exception.fetching.assigned.roles.user",
          "Error occurred while fetching roles of user " + userID, e, new Object[]{userID});
    }
    return assignedRoles;
  }

    /**
     * Get assigned internal roles of user.
     *
     * @return Assigned internal roles IDs of user
     */
    @Transactional(readOnly = true)
    public List<String> getAssignedInternalRoles(String userID) throws OrganizationMappingException {

        OrganizationUser organizationUser = null;
        Set<OrganizationRole> organizationRoles = null;
        List<String> assignedRoles = null;

        try {
            organizationUser = userDAO.getUser(userID);

             if(organizationUser != null) {

                 // Get assigned roles of user
                 organizationRoles = organizationUser.getAssignedRoles();

                 if(organizationRoles != null && organizationRoles.size() != 0) {
                     assignedRoles = new ArrayList<String>();
                     // Add role IDs to list
                     for(OrganizationRole organizationRole : organizationRoles) {
                         if (organizationRole.getRole().getRoleType() == RoleType.INTERNAL.getRoleCode()) {
                             // Case folding here follows Realms.isCaseSensitive, while
                             // getAssignedRoles uses Utils.isCaseSensitive.
                             if (Realms.isCaseSensitive()) {
                                 assignedRoles.add(organizationRole.getRole().getRoleID());
                             } else {
                                 assignedRoles.add(organizationRole.getRole().getRoleID().toLowerCase());
                             }
                         }
                     }
                 }
             }
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.fetching.assigned.roles.user",
                "Error occurred while fetching roles of user " + userID, e, new Object[]{userID});
        }
        return assignedRoles;
    }

  /**
   * Import users
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public void importUsers(List<String> userIDs, String token) throws OrganizationMappingException {

    // The cache is rebuilt once before the loop so every importUser call starts from the stored
    // hierarchy. One failing user fails the whole call, and the DB changes roll back.
    try {

      // Prepare organization hierarchy
      prepareOrganizationHierarchy();

      for(String userID : userIDs) {
        importUser(userID, token);
      }
    } catch (Exception e) {
      throw new OrganizationMappingException("exception.importing.users",
          "Error occurred while importing users ", e);
    }
  }

  /**
   * Import a user
   */
  @Transactional(rollbackFor=OrganizationMappingException.class,
      propagation=Propagation.REQUIRED)
  public synchronized void importUser(String userID, String token) throws OrganizationMappingException {

    // There are three paths for a known user. No DB row means a full import. If the last import is
    // at least getRetentionPeriod() days old, the user's roles and hierarchy are refreshed from
    // the provider. Otherwise only the roles are refreshed. Any failure, including user.not.found,
    // is rethrown as exception.importing.user.
    OrganizationUser orgUser = null;
    OrganizationUser root = null;
    Property[] properties = null;
    String managerID = null;
    SecurityUser manager = null;
    List<SecurityUser> subordinates = null;
    Set<OrganizationRole> organizationRoles = null;
    String[] rbacRoles = null;

    try {
      // An empty ID or "*" is ignored without error.
      if(!(StringUtils.isEmpty(userID) || userID.equals("*"))) {

        // Get user properties from RBAC
        properties = rbacAdminClient.getUserProperties(IdentifierUtils.getRealm(userID),
            IdentifierUtils.stripRealm(userID));

        // Check for user in RBAC provider
        if(!Utils.checkPropertiesExists(properties)){
          // The user must have properties in the provider. This exception is caught below and
          // rewrapped.
          throw new OrganizationMappingException("user.not.found", "User not found "+userID);
        }

        // Get assigned roles
        rbacRoles = rbacQueryClient.getAssignedRoles(userID);

        // Import Roles
        organizationRoles = importRoles(rbacRoles);

        // Check for existence in the cache
        String cacheUserID = cacheManager.getUser(userID);
        // Check for existence in the database
        orgUser = userDAO.getUser(userID);

        // root user
        root = userDAO.getUser("ROOT");

        // New user
        if(orgUser == null) {

          // Create a new user
          orgUser = new OrganizationUser();
          orgUser.setUserID(userID);
          orgUser.setIdentifier(IdentifierUtils.stripRealm(userID));
          orgUser.setRealm(IdentifierUtils.getRealm(userID));

          // Populate user properties
          getUserProps(orgUser, properties);

          // Check for internal directory hierarchy or predefined hierarchy
          if(configuration.isImportHierarchy()){
            // Get manager details
            manager = organizationClient.getManager(userID, token);
            if(manager != null) {
              managerID = Utils.normalize(manager.getName(), manager.getRealm());
              // save manager before subordinates
              importManager(orgUser, manager);
            }

            // Get subordinate details
            subordinates = organizationClient.getSubordinates(userID, token);
          }

          orgUser.setLastImported(new Date());
          orgUser.setLastUpdated(new Date());

          //assign default role, if no role is assigned
          if(organizationRoles.size() == 0) {
            addDefaultRole(organizationRoles);
          }

          // Set roles, if we have
          if(organizationRoles.size() > 0){
            // addDefaultRole can add nothing, so roles are set only when the set is non-empty.
            orgUser.setAssignedRoles(organizationRoles);
          }

          // Persist the user in the database
          userDAO.save(orgUser, managerID);

          // Validate subordinates
          List<String> subordinateNames = new ArrayList<String>();

          // Subordinates already in the cache whose cached manager is someone else are re-pointed
          // to this user in the DB. Uncached subordinates are not created here.
          if(subordinates != null) {
            for(SecurityUser subordinate: subordinates){
              // Get subordinate ID
              String subordinateName = Utils.normalize(subordinate.getName(), subordinate.getRealm());

              if(cacheManager.getUser(subordinateName) != null) {
                String existingManager = cacheManager.getManager(subordinateName);
                if(existingManager == null || !existingManager.equals(userID)){
                  // Get organization subordinate details
                  OrganizationUser orgSubordinate = userDAO.getUser(subordinateName);
                  // update user
                  userDAO.update(orgSubordinate, userID);
                  // Validate
                  userDAO.validateHierarchy();
                }
              }

              // Populate subordinates
              subordinateNames.add(subordinateName);
            }
          }

          // A user that was in the cache but not in the DB means the cache is out of step, so it
          // is rebuilt. Otherwise the user and its subordinates are patched in place.
          if(cacheUserID == null){
            // Add the user details to the cache
            cacheManager.addUser(userID, managerID);
            if(subordinates != null) {
              for(SecurityUser subordinate: subordinates){
                // Get subordinate ID
                String subordinateName = Utils.normalize(subordinate.getName(), subordinate.getRealm());

                if(cacheManager.getUser(subordinateName) != null) {
                  String existingManager = cacheManager.getManager(subordinateName);
                  if(existingManager == null || !userID.equalsIgnoreCase(existingManager)){
                    // Get organization subordinate details
                    OrganizationUser existingSubordinate = userDAO.getUser(subordinateName);
                    // update cache
                    cacheManager.updateUser(existingSubordinate.getUserID(), userID);
                  }
                }
              }
            }

          } else {
            // Update organization hierarchy
            prepareOrganizationHierarchy();
          }

        } else if(Utils.getDays(orgUser.getLastImported(), new Date()) >= configuration.getRetentionPeriod()) {

          // Get organization manager details
          String orgManagerID = cacheManager.getManager(userID);

          // Get manager details
          manager = organizationClient.getManager(userID, token);
          // This is the stale path: the last import was at least getRetentionPeriod() days ago,
          // e.g. a period of 7 and an import 9 days back. orgManagerID above is the cached manager
          // before any change. It is compared below with the provider's manager.
          if(manager != null) {
            managerID = Utils.normalize(manager.getName(), manager.getRealm());
          }

          // Get subordinate details
          subordinates = organizationClient.getSubordinates(userID, token);

          // Names are added here and again in the loop below, so a name can appear twice. The list
          // is only used for contains checks.
          List<String> subordinateNames = new ArrayList<String>();

          if(subordinates != null) {
            for(SecurityUser subordinate: subordinates){

              String subordinateName = Utils.normalize(subordinate.getName(), subordinate.getRealm());
              subordinateNames.add(subordinateName);
            }
          }

          // Check roles from DB
          Set<OrganizationRole> assignedRoles = orgUser.getAssignedRoles();

          // Add Internal roles
          if(assignedRoles != null && assignedRoles.size() != 0){
            // Internal roles belong to this module and the provider does not report them. They are
            // carried over from the DB, and the external roles are replaced by the provider's
            // current list.
            for(OrganizationRole assignedRole : assignedRoles) {
              if(assignedRole.getRole().getRoleType() == RoleType.INTERNAL.getRoleCode()) {
                organizationRoles.add(assignedRole);
              }
            }
          }

          //assign default role, if no role is assigned
          if(organizationRoles.size() == 0) {
            addDefaultRole(organizationRoles);
          }

          // Get assigned roles
          orgUser.setAssignedRoles(organizationRoles);
          // The new roles and dates are written on both paths below. With an imported hierarchy
          // they go through the manager updates; otherwise a plain update is used.
          orgUser.setLastImported(new Date());
          orgUser.setLastUpdated(new Date());

          // Check for internal directory hierarchy or predefined hierarchy
          if(configuration.isImportHierarchy()){

            if(subordinates != null) {
              // Validate subordinates
              for(SecurityUser subordinate: subordinates){
                // Get subordinate ID
                String subordinateName = Utils.normalize(subordinate.getName(), subordinate.getRealm());

                if(cacheManager.getUser(subordinateName) != null) {
                  String existingManager = cacheManager.getManager(subordinateName);
                  if(existingManager == null || !existingManager.equals(userID)){
                    // Get organization subordinate details
                    OrganizationUser orgSubordinate = userDAO.getUser(subordinateName);
                    // update user
                    userDAO.update(orgSubordinate, userID);
                    // Validate
                    userDAO.validateHierarchy();
                  }
                }

                // Populate subordinates
                subordinateNames.add(subordinateName);
              }
            }

            // Validate existing subordinates with current subordinates to remove and add info from DB
            for(String existingSubordinate : cacheManager.getSubordinates(userID)){

              // This cached subordinate is no longer reported. It goes to its own provider manager
              // if that manager is cached, otherwise it goes to the root.
              if(!subordinateNames.contains(existingSubordinate)) {
                // Get organization subordinate details
                OrganizationUser user = userDAO.getUser(existingSubordinate);

                SecurityUser subManager = organizationClient.getManager(existingSubordinate, null);
                String subManagerID = null;
                if(subManager != null){
                  subManagerID = Utils.normalize(subManager.getName(), subManager.getRealm());
                }
                if(cacheManager.getUser(subManagerID) != null){
                  userDAO.update(user, subManagerID);
                } else {
                  userDAO.update(user, null);
                }
                // Validate
                userDAO.validateHierarchy();
              }
            }

            if(manager != null){
              // No cached manager means the user sat at the root and has now gained one.
              if(orgManagerID == null){
                // Get manager from the database and populate again
                importManager(orgUser, manager);
                userDAO.update(orgUser, managerID);
                // Validate
                userDAO.validateHierarchy();

                // The ROOT row's last-updated date serves as the hierarchy version. If the cache's
                // date differs from it, the whole cache is rebuilt from the DB. If they match,
                // patching only this user's entry is enough.
                if(!Utils.isLastUpdatedSync(cacheManager.getLastUpdated(), root.getLastUpdated())){
                  // Update organization hierarchy
                  prepareOrganizationHierarchy();
                } else {
                  // update the cache for new manager
                  cacheManager.updateUser(userID, managerID);
                }
              } else if(!orgManagerID.equals(managerID)) {
                // Get manager from the database and populate again
                importManager(orgUser, manager);
                userDAO.update(orgUser, managerID);
                // Validate
                userDAO.validateHierarchy();

                cacheManager.updateUser(userID, managerID);
                if(!Utils.isLastUpdatedSync(cacheManager.getLastUpdated(), root.getLastUpdated())){
                  // Update organization hierarchy
                  prepareOrganizationHierarchy();
                } else {
                  // update the cache for new manager
                  cacheManager.updateUser(userID, managerID);
                }
              } else {
                userDAO.update(orgUser);
                // Validate
                userDAO.validateHierarchy();

                if(!Utils.isLastUpdatedSync(cacheManager.getLastUpdated(), root.getLastUpdated())){
                  // Update organization hierarchy
                  prepareOrganizationHierarchy();
                }
              }
            } else { // No manager, add to the root

              // The provider reports no manager. If the cache still held one, the cache is rebuilt
              // from the DB.
              userDAO.update(orgUser);
              // Validate
              userDAO.validateHierarchy();

              if(orgManagerID != null){
                // Update organization hierarchy
                prepareOrganizationHierarchy();
              }
            }

            // The cache is brought in line only after the DB changes above, using the same
            // subordinate rules.
            if(subordinates != null) {
              for(SecurityUser subordinate: subordinates){
                // Get subordinate ID
                String subordinateName = Utils.normalize(subordinate.getName(), subordinate.getRealm());

                if(cacheManager.getUser(subordinateName) != null) {
                  String existingManager = cacheManager.getManager(subordinateName);
                  if(existingManager == null || !userID.equalsIgnoreCase(existingManager)){
                    // Get organization subordinate details
                    OrganizationUser existingSubordinate = userDAO.getUser(subordinateName);
                    // update cache
                    cacheManager.updateUser(existingSubordinate.getUserID(), userID);
                  }
                }
              }
            }

            // Validate existing subordinates with current subordinates to remove and add info from DB
            for(String existingSubordinate : cacheManager.getSubordinates(userID)){

              if(!subordinateNames.contains(existingSubordinate)) {
                // Get organization subordinate details
                OrganizationUser user = userDAO.getUser(existingSubordinate);
                String subManagerID = null;

                // Get subordinate manager details
                SecurityUser subManager = organizationClient.getManager(existingSubordinate, null);
                if(subManager != null) {
                  subManagerID = Utils.normalize(subManager.getName(), subManager.getRealm());
                }

                // This mirrors the DB pass above: a dropped subordinate follows its provider
                // manager if cached, else goes to the root.
                if(cacheManager.getUser(subManagerID) != null){
                  // update the manager in the cache using new subordinate manager
                  cacheManager.updateUser(user.getUserID(), subManagerID);
                } else {
                  // if the manager is not present in cache, add it to the root
                  cacheManager.updateUser(user.getUserID(), null);
                }
              }
            }

          } else {

            // Update user with roles and user details
            userDAO.update(orgUser);
            // Validate
            userDAO.validateHierarchy();
          }
        } else {

          // This is the recent-import path. Roles are refreshed in either case. The cache is
          // reloaded only when its date no longer matches ROOT's.
          if(!Utils.isLastUpdatedSync(cacheManager.getLastUpdated(), root.getLastUpdated())) {

            // Check roles from DB
            Set<OrganizationRole> assignedRoles = orgUser.getAssignedRoles();

            // Add Internal roles
            if(assignedRoles != null && assignedRoles.size() != 0){
              for(OrganizationRole assignedRole : assignedRoles) {
                if(assignedRole.getRole().getRoleType() == RoleType.INTERNAL.getRoleCode()) {
                  organizationRoles.add(assignedRole);
                }
              }
            }

            //assign default role, if no role is assigned
            if(organizationRoles.size() == 0) {
              addDefaultRole(organizationRoles);
            }

            // Set roles
            orgUser.setAssignedRoles(organizationRoles);
            // lastImported is left as is, so the retention clock keeps running from the last full
            // import.
            orgUser.setLastUpdated(new Date());

            // Update user with roles
            userDAO.update(orgUser);
            // Validate
            userDAO.validateHierarchy();

            // Update the cache with new organization hierarchy
            prepareOrganizationHierarchy();

          } else {
            // Check roles from DB
            Set<OrganizationRole> assignedRoles = orgUser.getAssignedRoles();

            // Add Internal roles
            if(assignedRoles != null && assignedRoles.size() != 0){
              for(OrganizationRole assignedRole : assignedRoles) {
                if(assignedRole.getRole().getRoleType() == RoleType.INTERNAL.getRoleCode()) {
                  organizationRoles.add(assignedRole);
                }
              }
            }

            //assign default role, if no role is assigned
            if(organizationRoles.size() == 0) {
              addDefaultRole(organizationRoles);
            }

            // Update user with roles and user details
            orgUser.setAssignedRoles(organizationRoles);
            orgUser.setLastUpdated(new Date());

            userDAO.update(orgUser);

          }
        }
      }
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.importing.user",
          "Error occurred while importing user " + userID, ex, new Object[]{userID});
    }
  }

  /**
   * Import the manager of a user
   */
  private void importManager(OrganizationUser orgUser, SecurityUser manager) {

    // Imports or refreshes the manager's row, then re-links the manager's own manager and
    // subordinates. Every failure, including the user.not.found below, only reaches the log at the
    // end.
    String managerID = Utils.normalize(manager.getName(), manager.getRealm());
    Set<OrganizationRole> organizationRoles = null;
    List<SecurityUser> subordinates = null;
    Property[] properties = null;
    String[] rbacRoles = null;

    try{

      // Check for existence in the cache
      String cacheUserID = cacheManager.getUser(managerID);
      // Check for existence in the database
      OrganizationUser orgManager = userDAO.getUser(managerID);
      // root user
      OrganizationUser root = userDAO.getUser("ROOT");

      // Get user properties from RBAC
      properties = rbacAdminClient.getUserProperties(IdentifierUtils.getRealm(managerID),
          IdentifierUtils.stripRealm(managerID));

      // Check for user in RBAC provider
      if(!Utils.checkPropertiesExists(properties)){
        throw new OrganizationMappingException("user.not.found", "User not found " + managerID);
      }

      // Get assigned roles
      rbacRoles = rbacQueryClient.getAssignedRoles(managerID);

      // Import Roles
      organizationRoles = importRoles(rbacRoles);

      // New user
      if(orgManager == null) {
        // Create a new user
        orgManager = new OrganizationUser();
        // Name fields come from the SecurityUser. The provider properties are only checked for
        // existence.
        orgManager.setUserID(managerID);
        orgManager.setIdentifier(manager.getName());
        orgManager.setRealm(manager.getRealm());
        orgManager.setName(manager.getDisplayName());
        orgManager.setFirstName(manager.getFirstName());
        orgManager.setLastName(manager.getLastName());
        // Set roles
        orgManager.setAssignedRoles(organizationRoles);
        // The new manager is saved at the root. It is linked to its own manager further down only
        // if that manager already has a DB row.
        orgManager.setLastImported(new Date());
        orgManager.setLastUpdated(new Date());

        // Persist the user in the database
        userDAO.save(orgManager, null);

        // check for existence in the cache
        if(cacheUserID == null){
          // Add the user to the cache
          cacheManager.addUser(managerID, null);
        } else {
          // Update organization hierarchy after import
          prepareOrganizationHierarchy();
        }

      } else if(Utils.getDays(orgManager.getLastImported(), new Date()) >= configuration.getRetentionPeriod()) {

        // Unlike importUser, all stored roles of the manager are merged in, external ones
        // included, not just the internal ones.
        Set<OrganizationRole> assignedRoles = orgManager.getAssignedRoles();
        if(assignedRoles != null){
          organizationRoles.addAll(assignedRoles);
        }

        orgManager.setAssignedRoles(organizationRoles);
        orgManager.setLastUpdated(new Date());
        orgManager.setLastImported(new Date());

        // Update user
        userDAO.update(orgManager);

        if(!Utils.isLastUpdatedSync(cacheManager.getLastUpdated(), root.getLastUpdated())){
          // Update organization hierarchy
          prepareOrganizationHierarchy();
        }
      } else if (!Utils.isLastUpdatedSync(cacheManager.getLastUpdated(), root.getLastUpdated())){
        // Update organization hierarchy
        prepareOrganizationHierarchy();
      }

      // Get super manager details
      SecurityUser superManager = organizationClient.getManager(managerID, null);
      String superManagerID = null;

      // Get subordinate details
      subordinates = organizationClient.getSubordinates(managerID, null);

      List<String> subordinateNames = new ArrayList<String>();

      if(subordinates != null) {
        // Validate subordinates
        for(SecurityUser subordinate: subordinates){
          // Get subordinate ID
          String subordinateName = Utils.normalize(subordinate.getName(), subordinate.getRealm());

          if(cacheManager.getUser(subordinateName) != null) {
            String existingManager = cacheManager.getManager(subordinateName);
            if(existingManager == null || !existingManager.equals(managerID)){
              // Get organization subordinate details
              OrganizationUser orgSubordinate = userDAO.getUser(subordinateName);
              // update user
              userDAO.update(orgSubordinate, managerID);
              // Validate
              userDAO.validateHierarchy();
            }
          }

          // Populate subordinates
          subordinateNames.add(subordinateName);
        }
      }

      // Validate existing subordinates with current subordinates to remove and add info from DB
      for(String existingSubordinate : cacheManager.getSubordinates(managerID)){
        // Cached subordinates that the provider no longer lists move to the manager's manager, or
        // to the root if there is none.
        if(!subordinateNames.contains(existingSubordinate)) {
          // Get organization subordinate details
          OrganizationUser user = userDAO.getUser(existingSubordinate);

          if(superManager != null) {
            superManagerID = Utils.normalize(superManager.getName(), superManager.getRealm());
          }

          // Move the user to the super manager, or to the root if there is none
          userDAO.update(user, superManagerID);
          // Validate
          userDAO.validateHierarchy();
        }
      }

      // Get the manager details from the DB and populate manager
      if(superManager != null){
        OrganizationUser orgSuperManager = userDAO.getUser(superManagerID);
        if(orgSuperManager != null){
          userDAO.update(orgManager, superManagerID);
          // Validate
          userDAO.validateHierarchy();

          cacheManager.updateUser(managerID, superManagerID);
        }
      }

      if(subordinates != null){
        for(SecurityUser subordinate : subordinates){

          String subordinateName = Utils.normalize(subordinate.getName(), subordinate.getRealm());
          if(cacheManager.getUser(subordinateName) != null) {
            String existingManager = cacheManager.getManager(subordinateName);
            if(existingManager == null || !managerID.equalsIgnoreCase(existingManager)){
              // Get organization subordinate details
              OrganizationUser existingSubordinate = userDAO.getUser(subordinateName);
              // update cache with manager
              cacheManager.updateUser(existingSubordinate.getUserID(), managerID);
            }
          }
        }
      }

      // Validate existing subordinates with current subordinates to remove and add info from DB
      for(String existingSubordinate : cacheManager.getSubordinates(managerID)){
        if(!subordinateNames.contains(existingSubordinate)) {
          // Get organization subordinate details
          OrganizationUser user = userDAO.getUser(existingSubordinate);

          // update cache with new manager
          cacheManager.updateUser(user.getUserID(), superManagerID);
        }
      }
    } catch (Exception e) {
      // The log names the user whose manager was being imported.
      log.error("Error occurred while fetching manager of user " + orgUser.getUserID(), e);
    }
  }

  /**
   * Import a list of roles
   *
   * @param roleIDs List to role IDs to be imported
   * @return Roles imported from the RBAC provider
   */
  private Set<OrganizationRole> importRoles(String[] roleIDs) throws OrganizationMappingException {

    Set<OrganizationRole> organizationRoles = null;
    Property[] properties = null;
    OrganizationRole orgRole = null;

    // Never returns null; null or empty input gives an empty set.
    organizationRoles = new HashSet<OrganizationRole>();

    if(roleIDs != null && roleIDs.length != 0){
      try{
        // A role ID already stored as INTERNAL is skipped and left out of the result. Callers add
        // the user's internal roles back from the DB themselves.
        for(String roleID : roleIDs){

          // Check in the database
          orgRole = roleDAO.getRole(roleID, RoleType.INTERNAL.getRoleCode());

          // New role
          if(orgRole == null){
            // Get role properties from RBAC
            properties = rbacAdminClient.getRoleProperties(IdentifierUtils.getRealm(roleID), IdentifierUtils.stripRealm(roleID));

            // Check for role properties in RBAC provider
            if(!Utils.checkPropertiesExists(properties)){
              // One unknown role aborts the import of every role in the call.
              throw new OrganizationMappingException("role.not.found", "Role not found " + roleID);
            }

            // Check in the database
            orgRole = roleDAO.getRole(roleID, RoleType.EXTERNAL.getRoleCode());

            // Roles coming from the provider are stored under the EXTERNAL type code.
            if(orgRole == null){

              // Create a new role
              orgRole = new OrganizationRole();
              RoleID role = new RoleID(roleID, RoleType.EXTERNAL.getRoleCode());
              orgRole.setRole(role);
              orgRole.setIdentifier(IdentifierUtils.stripRealm(roleID));
              orgRole.setRealm(IdentifierUtils.getRealm(roleID));

              // Populate role properties
              getRoleProps(orgRole, properties);

              orgRole.setLastImported(new Date());
              orgRole.setLastUpdated(new Date());

              // Persist role
              roleDAO.save(orgRole);
            } else if(Utils.getDays(orgRole.getLastImported(), new Date()) >= configuration.getRetentionPeriod()) {
              // Populate role properties
              getRoleProps(orgRole, properties);

              // An existing external role is refreshed only once it is stale. Otherwise it is
              // reused unchanged.
              orgRole.setLastImported(new Date());
              orgRole.setLastUpdated(new Date());

              // Persist role
              roleDAO.saveOrUpdate(orgRole);
            }

            // Add role to the list
            organizationRoles.add(orgRole);
          }
        }
      }catch (Exception e) {
        throw new OrganizationMappingException("exception.importing.roles",
            "Error occurred while importing roles ", e);
      }
    }
    return organizationRoles;
  }

  /**
   * Process role properties
   */
  private void getRoleProps(OrganizationRole orgRole, Property[] roleProps) {
    // Only "description" is copied. Callers check roleProps with Utils.checkPropertiesExists
    // first. Values are cast to String.
    for(Property roleProp : roleProps){
      if(roleProp.getName().equals("description")){
        orgRole.setDescription((String)roleProp.getValue());
      }
    }
  }

  /**
   * Process user properties
   */
  private void getUserProps(OrganizationUser orgUser,	Property[] userProps)
      throws OrganizationMappingException, AxisFault {
    // Only these three names are copied; others are ignored. A repeated name keeps its last value,
    // and values are cast to String.
    for (Property userProp : userProps) {
      if (userProp.getName().equals("displayName")) {
        orgUser.setName((String) userProp.getValue());
      } else if (userProp.getName().equals("firstname")) {
        orgUser.setFirstName((String) userProp.getValue());
      } else if (userProp.getName().equals("lastname")) {
        orgUser.setLastName((String) userProp.getValue());
      }
    }
  }

  /**
   * Assigning manager to users
   * When we know who the manager of the users, but we do not know a managers
   * manager or managers subordinates. It updates the user hierarchy level.
   * @param managerID
   * @param userIDs
   * @throws OrganizationMappingException
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public synchronized Map<String, Object> assignManager(String managerID, List<String> userIDs) throws OrganizationMappingException {

    OrganizationUser organizationUser = null;
    Map<String, Object> model = null;
    List<String> unassignedUsers = null;
    try {
      model = new HashMap<String, Object>();
      // This only works when the hierarchy is set manually. With an imported hierarchy it returns
      // an empty map with no "users" key.
      if(!configuration.isImportHierarchy()){

        // "" or "null" in any case means detach to the root. A null managerID fails on equals and
        // is rethrown as exception.assigning.manager.
        if(managerID.equals("") || managerID.equalsIgnoreCase("null")){
          managerID = null;
        }

        unassignedUsers = new ArrayList<String>();
        // Get users
        if(userIDs != null && userIDs.size() != 0){
          for(String userID:userIDs){
            // Get user instance
            organizationUser = userDAO.getUser(userID);
            // Unknown IDs are returned under "users" rather than failing the batch.
            if(organizationUser == null){
              // return the list of user IDs that is not assigned
              unassignedUsers.add(userID);
            } else {
              // Update manager for given users
              userDAO.update(organizationUser, managerID);
              // validate the hierarchy level
              userDAO.validateHierarchy();
              // Update cache with new subordinates
              cacheManager.updateUser(userID, managerID);
            }
          }
        }
        model.put("users",unassignedUsers);
      }
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.assigning.manager",
          "Error occurred while assigning manager to user ",ex, new Object[0]);
    }
    return model;
  }

  /**
   * Get organization hierarchy by user
   */
  public Map<String, List<String>> getOrganizationHierarchyByUser(String userID, int depth) throws OrganizationMappingException {

    Map<String, List<String>> hierarchy = null;

    try {
      // get organization hierarchy of user from cache
      hierarchy = cacheManager.getOrganizationHierarchy(userID, depth);
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.fetching.user.hierarchy","Error occurred while fetching organization hierarchy of user "+ userID,ex);
    }
    return hierarchy;
  }

  /**
   * Get manager of a user
   */
  @Transactional(readOnly = true)
  public String getManager(String userID) throws OrganizationMappingException {
    OrganizationUser organizationUser = null;
    String managerID = null;
    try {
      organizationUser = userDAO.getUser(userID);
      if(organizationUser != null){
        // Get manager details from the cache
        managerID = cacheManager.getManager(organizationUser.getUserID());
      }
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.fetching.manager.user", "Error occurred while fetching manager of user " + userID, ex, new Object[]{userID});
    }
    return managerID;
  }

  /**
   * Get organization hierarchy by depth
   */
  public Map<String, List<String>> getOrganizationHierarchy(int depth) throws OrganizationMappingException {
    Map<String, List<String>> hierarchy = null;
    try {
      // get hierarchy of organization
      hierarchy = cacheManager.getOrganizationHierarchy(depth);
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.fetching.hierarchy.depth","Error occurred while fetching organization hierarchy of depth " + depth,ex);
    }
    return hierarchy;
  }

  /**
   * Delete users
   * Delete user from persistence and update cache with all the subordinates
   * @throws OrganizationMappingException
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public Map<String, Object> deleteUser(String userID) throws OrganizationMappingException {
    Map<String, Object> model = null;
    // The manager and subordinates are read from the cache after the DB delete but before the user
    // leaves the cache. So the map gives the links the user had before the delete.
    try {
      // Create hash map
      model = new HashMap<String, Object>();
      // delete user from database
      userDAO.delete(userID);
      // Get manager
      model.put("manager", cacheManager.getManager(userID));
      // Get subordinates of the user
      model.put("subordinates", cacheManager.getSubordinates(userID));
      // delete user from cache
      cacheManager.deleteUser(userID);
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.delete.user","Error occurred while deleting user " + userID,ex);
    }
    return model;
  }

  /**
   * Returns "peers", the users holding any of this user's roles, which can include the user
   * itself. It also returns "subordinates" from the cache. When user is null the map has no keys.
   * IDs are lowercased when Utils.isCaseSensitive() is false.
   */
  @Transactional(readOnly = true)
  public Map<String, Set<OrgUserID>> getPeersAndSubordinates(User user) throws OrganizationMappingException {
    Map<String, Set<OrgUserID>> model = null;
    String[] userRoles = null;
    Set<OrgUserID> peers = null;
    List<String> subordinateIDs = null;
    String userID = null;
    OrganizationRole organizationRole = null;
    String orgUsrID = null;

    try{
      model = new HashMap<String, Set<OrgUserID>>();
      peers = new HashSet<OrgUserID>();

      boolean isCaseSensitive = Utils.isCaseSensitive();

      if(user != null){
        //get logged in user roles
        userRoles = user.getRoles();
        userID = user.getName();

        if(userRoles != null && userRoles.length != 0){
          String[] assignedUsers = null;
          // Retrieve all users under the roles
          for(int i = 0; i < userRoles.length; i++){
            String userRole = userRoles[i];

            // The role is looked up as INTERNAL. A role not stored that way is resolved through
            // the provider below.
            organizationRole = roleDAO.getRole(userRole,RoleType.INTERNAL.getRoleCode());

            if(organizationRole != null){
              if(organizationRole.getRole().getRoleType() == RoleType.INTERNAL.getRoleCode()){
                // Assigned Org Users
                Set<OrganizationUser> organizationUsers = organizationRole.getAssignedUsers();
                // getAssignedUsers is expected to be non-null here.
                if(!organizationUsers.isEmpty()){
                  for(OrganizationUser organizationUser : organizationUsers){
                    String displayName = Utils.resolveUserDisplayName(configuration, organizationUser);
                    if(StringUtils.isEmpty(displayName)){
                      displayName = organizationUser.getUserID();
                      if(!isCaseSensitive){
                        displayName = displayName.toLowerCase();
                      }
                    }

                    orgUsrID = organizationUser.getUserID();
                    if(!isCaseSensitive){
                      orgUsrID = orgUsrID.toLowerCase();
                    }
                    OrgUserID orgUserID = new OrgUserID(orgUsrID, displayName);
                    // Add to the list
                    peers.add(orgUserID);
                  }
                }
              }
            } else {
              // Assigned Users from RBAC Provider

              assignedUsers = rbacQueryClient.getAssignedUsers(userRole);

              // Users already in the cache are read from the DB. The rest are looked up in the
              // provider by realm.
              List<String> rbacOnlyUsers = new ArrayList<String>();
              for(String assignedUser : assignedUsers){
                if(cacheManager.getUser(assignedUser) != null){
                  OrganizationUser orgUser = userDAO.getUser(assignedUser);
                  // Unlike the other paths, an empty display name is kept here with no fallback to
                  // the ID.
                  String displayName = Utils.resolveUserDisplayName(configuration, orgUser);

                  orgUsrID = orgUser.getUserID();
                  if(!isCaseSensitive){
                    orgUsrID = orgUsrID.toLowerCase();
                  }
                  OrgUserID orgUserID = new OrgUserID(orgUsrID, displayName);
                  // Add to the list
                  peers.add(orgUserID);
                } else {
                  // All users are not synced with RBAC - RBAC and organization mapping
                  rbacOnlyUsers.add(assignedUser);
                }
              }

              // If we have users that are not synced
              if(!rbacOnlyUsers.isEmpty()){

                // One separator is used for every rebuilt ID. It becomes a backslash as soon as
                // any unsynced ID contains one; otherwise it stays "/".
                String separator = "/";

                // Users are grouped by realm so the provider is asked once per realm. Example:
                // "a/x", "a/y", "b/z" give {a: [x, y], b: [z]} and two calls.
                Map<String, List<String>> realmMap = new HashMap<String, List<String>>();
                // May be combination of users
                for(String rbacUser : rbacOnlyUsers) {

                  if(rbacUser.contains("\\")){
                    separator = "\\";
                  }

                  // Get realm
                  String realm = IdentifierUtils.getRealm(rbacUser);
                  if(realmMap.containsKey(realm)){
                    realmMap.get(realm).add(IdentifierUtils.stripRealm(rbacUser));
                  } else {
                    List<String> users = new ArrayList<String>();
                    users.add(IdentifierUtils.stripRealm(rbacUser));
                    realmMap.put(realm, users);
                  }
                }

                for(Map.Entry<String, List<String>> realmEntry: realmMap.entrySet()){
                  String realm = realmEntry.getKey();
                  List<String> users = realmEntry.getValue();

                  // Get user properties of the realm's users from the provider
                  Map<String, Property[]> userProperties = rbacAdminClient.getUserProperties(realm, users);
                  if(userProperties != null){
                    for(Map.Entry<String, Property[]> userProperty : userProperties.entrySet()){
                      String rbacUserID = userProperty.getKey();
                      String displayName = Utils.resolveUserDisplayName(configuration, userProperty.getValue());
                      if(StringUtils.isEmpty(displayName)){
                        displayName = rbacUserID;
                        if(!isCaseSensitive){
                          displayName = displayName.toLowerCase();
                        }
                      }

                      // The ID is rebuilt from the realm and the provider's key, e.g. realm "a"
                      // and key "x" give "a/x".
                      orgUsrID = realm + separator + rbacUserID;
                      if(!isCaseSensitive){
                        orgUsrID = orgUsrID.toLowerCase();
                      }
                      OrgUserID orgUserID = new OrgUserID(orgUsrID, displayName);
                      // Add to the list
                      peers.add(orgUserID);
                    }
                  }
                }
              }
            }
          }
        }

        // Get subordinates
        subordinateIDs = cacheManager.getSubordinates(userID);
        // Get subordinate details and store in the model
        Set<OrgUserID> subordinateUsers = new HashSet<OrgUserID>();
        for(String subordinateID : subordinateIDs) {

          OrganizationUser orgUser = userDAO.getUser(subordinateID);

          String displayName = Utils.resolveUserDisplayName(configuration, orgUser);

          orgUsrID = orgUser.getUserID();
          if(!isCaseSensitive){
            orgUsrID = orgUsrID.toLowerCase();
          }
          OrgUserID orgUserID = new OrgUserID(orgUsrID, displayName);
          // Add to list
          subordinateUsers.add(orgUserID);
        }

        model.put("peers",peers);
        model.put("subordinates", subordinateUsers);

      }
    }catch(Exception e){
      throw new OrganizationMappingException("exception.fetching.peers.subordinates","Error occurred while fetching peers and subordinates", e);
    }
    return model;
  }

  /**
   * Import logged in user
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public void importLoggedInUser(String userID, String token) {
    // Failures are logged, never thrown, so the caller continues even when the import fails.
    try{
      importUser(userID, token);
    }catch(Exception e){
      log.error("Error occurred while importing logged in user "+ userID,e);
    }
  }

  @Transactional(readOnly = true)
  public Map<String, List<String>> getLoggedInUserRoles(HttpServletRequest request, HttpServletResponse response) throws OrganizationMappingException {
    List<String> externalRoles = null;
    List<String> internalRoles = null;
    OrganizationUser orgUser = null;
    Set<OrganizationRole> assignedRoles = null;
    Map<String, List<String>> roles = null;
    try{
      // Returns null without ApplicationState, and an empty map when no user is logged in.
      ApplicationState appState = ApplicationState.getCurrentInstance(request);

      externalRoles = new ArrayList<String>();
      internalRoles = new ArrayList<String>();

      if(appState != null){
        // Get logged in user
        User user = appState.getCurrentUser();
        roles = new HashMap<String, List<String>>();
        if(user != null){

          // user.getRoles() must not be null here.
          externalRoles.addAll(Arrays.asList(user.getRoles()));
          // Get assigned roles
          orgUser = userDAO.getUser(user.getName());

          if(orgUser != null){
            assignedRoles = orgUser.getAssignedRoles();
            if(assignedRoles.size() != 0){
              for(OrganizationRole organizationRole : assignedRoles){
                if(organizationRole.getRole().getRoleType() == RoleType.INTERNAL.getRoleCode()){
                  internalRoles.add(organizationRole.getRole().getRoleID());
                }
              }
            }
          }

          // removeAll uses exact String equality, so a role ID that differs only in case stays in
          // the external list.
          externalRoles.removeAll(internalRoles);

          roles.put("external_roles",externalRoles);
          roles.put("internal_roles",internalRoles);
        }
      }
    }catch(Exception e){
      throw new OrganizationMappingException("exception.fetching.logged.in.user.roles","Error occurred while fetching logged in user roles",e);
    }
    return roles;
  }

  /**
   * Sync users from security provider
   *
   * @param token
   * @return List of synced users
   * @throws OrganizationMappingException
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public Set<String> syncUsers(String token) throws OrganizationMappingException {

    // Deletes DB and cache users the provider no longer has, and returns the remaining IDs. The
    // membership check is case sensitive.
    List<String> spUsers = null;
    List<OrganizationUser> orgUsers = null;
    String userID = null;
    Set<String> userIDs = new HashSet<String>();

    try{
      // Get security provider users
      spUsers = getRBACUsers();

      // Get organization users
      orgUsers = userDAO.getUsers();

      if(orgUsers != null && orgUsers.size() != 0){
        for(OrganizationUser org_user : orgUsers){

          if(org_user.getUserID().equals("ROOT")){
            continue;
          }

          userID = org_user.getUserID();
          // Check for existence in security provider users
          if(!spUsers.contains(userID)){
            // Remove the user from database
            userDAO.delete(userID);
            // Remove user from cache
            cacheManager.deleteUser(userID);
          } else {
            // Add to list to update roles
            userIDs.add(userID);
          }
        }
      }

      // The sync date is set only after the loop. A failure rolls back the deletions and leaves
      // the date as it was.
      userDAO.updateLastSyncDate();
    }catch(Exception e){
      throw new OrganizationMappingException("exception.sync.users", "Error occurred while syncing organization users",e);
    }
    return userIDs;
  }

  /**
   * Sync internal roles
   *
   * @param internalUserRoles - Internal roles assigned to users
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public void syncInternalRoles(Map<String, Set<String>> internalUserRoles) throws OrganizationMappingException {

    // Roles are only added, never removed. Unknown role names and missing users are skipped. The
    // first failure stops the loop and rolls back every user.
    for(Map.Entry<String, Set<String>> internalUserRole : internalUserRoles.entrySet()){

      // Get user instance
      OrganizationUser organizationUser = null;
      Set<OrganizationRole> organizationRoles = null;
      OrganizationRole organizationRole = null;

      try{
        // Get user instance
        organizationUser = userDAO.getUser(internalUserRole.getKey());

        if(organizationUser != null) {
          // Assigned roles
          organizationRoles = organizationUser.getAssignedRoles();
          // Iterate and add roles
          for(String role : internalUserRole.getValue()){
            organizationRole = roleDAO.getRole(role, RoleType.INTERNAL.getRoleCode());
            if(organizationRole != null) {
              organizationRoles.add(organizationRole);
            }
          }
          // Update user roles
          organizationUser.setAssignedRoles(organizationRoles);
          userDAO.update(organizationUser);
        }
      }catch(Exception e){
        throw new OrganizationMappingException("exception.sync.internal.role", "Exception occurred while syncing internal roles",e);
      }
    }
  }

  @Transactional(rollbackFor=OrganizationMappingException.class)
  public void syncUser(String userID) throws OrganizationMappingException {

    // The user must already have a DB row. External roles are refreshed regardless of age, and
    // stored internal roles are kept.
    OrganizationUser orgUser = null;
    Set<OrganizationRole> organizationRoles = null;
    String[] rbacRoles = null;
    Property[] properties = null;

    try{

      // Get user properties
      properties = rbacAdminClient.getUserProperties(IdentifierUtils.getRealm(userID), IdentifierUtils.stripRealm(userID));

      // Get assigned roles
      rbacRoles = rbacQueryClient.getAssignedRoles(userID);

      // Import Roles
      organizationRoles = syncRoles(rbacRoles);

      // Get user instance
      orgUser = userDAO.getUser(userID);

      // Populate user properties
      getUserProps(orgUser, properties);

      orgUser.setLastImported(new Date());
      orgUser.setLastUpdated(new Date());

      //internal roles
      Set<OrganizationRole> roles = orgUser.getAssignedRoles();

      for(OrganizationRole organizationRole : roles){
        if(organizationRole.getRole().getRoleType() == RoleType.INTERNAL.getRoleCode()){
          organizationRoles.add(organizationRole);
        }
      }

      // Set roles, if we have
      if(organizationRoles.size() != 0){
        orgUser.setAssignedRoles(organizationRoles);
      }

      userDAO.update(orgUser);

    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.sync.user",
          "Error occurred while importing role " + userID, ex, new Object[]{userID});
    }
  }

  /**
   * Import a list of roles
   *
   * @param roleIDs List to role IDs to be imported
   * @return Roles imported from the RBAC provider
   */
  private Set<OrganizationRole> syncRoles(String[] roleIDs) throws OrganizationMappingException {

    // This matches importRoles, except existing external roles are refreshed every time, not only
    // once stale.
    Set<OrganizationRole> organizationRoles = null;
    Property[] properties = null;
    OrganizationRole orgRole = null;

    organizationRoles = new HashSet<OrganizationRole>();

    if(roleIDs != null && roleIDs.length != 0){
      try{
        for(String roleID : roleIDs){

          // Check in the database
          orgRole = roleDAO.getRole(roleID, RoleType.INTERNAL.getRoleCode());

          // New role
          if(orgRole == null){
            // Get role properties from RBAC
            properties = rbacAdminClient.getRoleProperties(IdentifierUtils.getRealm(roleID), IdentifierUtils.stripRealm(roleID));

            // Check for role properties in RBAC provider
            if(!Utils.checkPropertiesExists(properties)){
              throw new OrganizationMappingException("role.not.found", "Role not found " + roleID);
            }

            // Check in the database
            orgRole = roleDAO.getRole(roleID, RoleType.EXTERNAL.getRoleCode());

            if(orgRole == null){

              // Create a new role
              orgRole = new OrganizationRole();
              RoleID role = new RoleID(roleID, RoleType.EXTERNAL.getRoleCode());
              orgRole.setRole(role);
              orgRole.setIdentifier(IdentifierUtils.stripRealm(roleID));
              orgRole.setRealm(IdentifierUtils.getRealm(roleID));


              // Populate role properties
              getRoleProps(orgRole, properties);

              orgRole.setLastImported(new Date());
              orgRole.setLastUpdated(new Date());

              // Persist role
              roleDAO.save(orgRole);
            } else {
              // Populate role properties
              getRoleProps(orgRole, properties);

              orgRole.setLastImported(new Date());
              orgRole.setLastUpdated(new Date());

              // Persist role
              roleDAO.saveOrUpdate(orgRole);
            }

            // Add role to the list
            organizationRoles.add(orgRole);
          }
        }
      }catch (Exception e) {
        throw new OrganizationMappingException("exception.sync.roles", "Error occurred while syncing roles ",e);
      }
    }
    return organizationRoles;
  }

  /**
   * Get users from security provider
   *
   * @return all users of security provider
   */
  private List<String> getRBACUsers() throws OrganizationMappingException {

    Map<String, Property[]> rbacUsers = null;
    List<String> users = null;
    Set<String> userNames = null;

    try {

      rbacUsers = rbacAdminClient.getUsers();

      // Returns null, not an empty list, when the provider reports no users.
      if(rbacUsers != null && rbacUsers.size() != 0){
        users = new ArrayList<String>();
        userNames = rbacUsers.keySet();
        for(String userName : userNames){
          users.add(userName);
        }
      }
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.fetching.rbac.users",
          "Error occurred while fetching security provider users",ex);
    }
    return users;
  }

  /**
   * Delete user and subordinates
   *
   * @param userID
   * @throws OrganizationMappingException
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public void deleteUserAndSubordinates(String userID) throws OrganizationMappingException {

    // The keys of the depth -1 hierarchy map are the users to deactivate. Their roles are cleared
    // first, then the DAO delete runs, and then the same key set goes to the cache.
    Set<String> subordinates = null;
    OrganizationUser orgUser = null;
    try{

      // Get subordinates
      Map<String, List<String>> hierarchies = cacheManager.getOrganizationHierarchy(userID, -1);

      // Get subordinates
      subordinates = hierarchies.keySet();

      // Deactivating subordinates
      if(subordinates != null && subordinates.size() != 0){
        for(String subordinate : subordinates){
          // Get organization user
          orgUser = userDAO.getUser(subordinate);
          // Deactivate
          orgUser.getAssignedRoles().clear();
          // Update subordinate
          userDAO.update(orgUser);
        }
      }

      // Update user accounts
      userDAO.deleteUserAndSubordinates(userID);

      // Update cache accounts
      cacheManager.deleteUserAndSubordinates(userID, subordinates);
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.delete.user",
          "Error occurred while deleting user and subordinates of user"+userID,ex);
    }
  }

  /**
   * Get last sync date
   *
   * @return last sync date
   * @throws OrganizationMappingException
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public Date lastSync() throws OrganizationMappingException {

    OrganizationUser organizationUser = null;

    try {
      // The sync date lives on the ROOT row; a missing ROOT row ends in
      // exception.fetching.last.sync.date.
      organizationUser = userDAO.getUser("ROOT");
      return organizationUser.getLastSync();
    } catch (Exception e) {
      throw new OrganizationMappingException("exception.fetching.last.sync.date",
          "Exception occurred while fetching last sync date",e);
    }
  }

  public boolean isPredefinedHierarchy() {
    return configuration.isImportHierarchy();
  }

  /**
   * Get last updated date
   *
   * @return last updated date
   * @throws OrganizationMappingException
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public Date lastUpdate() throws OrganizationMappingException {

    OrganizationUser organizationUser = null;

    try {
      organizationUser = userDAO.getUser("ROOT");
      return organizationUser.getLastUpdated();
    } catch (Exception e) {
      throw new OrganizationMappingException("exception.fetching.last.update.date",
          "Exception occurred while fetching last updated date",e);
    }
  }

  /**
   * Get managers of user
   *
   * @param userID
   * @return all managers above the user in the hierarchy
   * @throws OrganizationMappingException
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public Set<String>  getManagers(String userID) throws OrganizationMappingException {
    OrganizationUser organizationUser = null;
    Set<String> managers = null;
    String managerID = null;
    try {
      managers = new HashSet<String>();

      if(userID != null){
        organizationUser = userDAO.getUser(userID);
      }

      if(organizationUser != null){
        // Get manager details from the cache
        managerID = cacheManager.getManager(organizationUser.getUserID());

        // This loop ends only at a user with no cached manager, so it relies on the cached
        // hierarchy having no cycles. Example: C reports to B and B reports to A, which is at the
        // root; getManagers(C) gives {B, A}. addSubordinatedWithHierarchies uses this set to avoid
        // making a cycle.
        while(managerID != null){
          managers.add(managerID);
          managerID = cacheManager.getManager(managerID);
        }
      }
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.fetching.manager.user", "Error occurred while fetching manager of user " + userID, ex, new Object[]{userID});
    }

    return managers;
  }

  @Transactional(rollbackFor=OrganizationMappingException.class)
  public synchronized void addSubordinated(String managerID, String userID)
      throws OrganizationMappingException {

    // The user moves alone. Its current subordinates go to its old manager first. Example: A
    // manages B and B manages C; addSubordinated(D, B) leaves C under A and B under D.
    OrganizationUser organizationUser = null;
    List<String> subordinates = null;
    OrganizationUser usr = null;

    try {

      if(!configuration.isImportHierarchy()){

        if(managerID.equals("") || managerID.equalsIgnoreCase("null")){
          managerID = null;
        }

        // Get the user with ID
        organizationUser = userDAO.getUser(userID);

        if(organizationUser != null) {

          // Get manager details from the cache
          String manager = cacheManager.getManager(userID);

          // Get subordinates of user
          subordinates = cacheManager.getSubordinates(userID);

          // Move all subordinates of the user to the user's manager
          if(subordinates != null && subordinates.size() != 0) {
            for(String subordinate : subordinates){
              // Get user
              usr = userDAO.getUser(subordinate);
              // update manager with their super manager
              userDAO.update(usr, manager);
              // validate hierarchy
              userDAO.validateHierarchy();

              // Update cache with new subordinates
              cacheManager.updateUser(subordinate, manager);
            }
          }

          // attach user to manager
          userDAO.update(organizationUser, managerID);
          //validate hierarchy
          userDAO.validateHierarchy();

          cacheManager.updateUser(userID, managerID);
        }
      }

    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.assigning.subordinates",
          "Error occurred while assigning subordinates",ex, new Object[0]);
    }
  }

  @Transactional(rollbackFor=OrganizationMappingException.class)
  public synchronized void addSubordinatedWithHierarchies(String managerID, String userID)
      throws OrganizationMappingException {

    OrganizationUser organizationUser = null;
    OrganizationUser organizationManager = null;

    try {

      if(!configuration.isImportHierarchy()){

        if(managerID.equals("") || managerID.equalsIgnoreCase("null")){
          managerID = null;
        }

        // The manager row is only needed when the cycle case below moves it.
        if(managerID != null){
          // get manager
          organizationManager = userDAO.getUser(managerID);
        }

        // Get the user with ID
        organizationUser = userDAO.getUser(userID);

        if(organizationUser != null) {

          // validate hierarchy
          // If the current user is the existing manager, unlink with it
          // Get organization managers
          Set<String> managers = getManagers(managerID);
          // A cycle would form here: userID is already one of managerID's managers. Example: A
          // manages B and B manages C, and we call (managerID C, userID A). C's managers are {B,
          // A}, which contains A. So C first goes to A's old manager (here the root), then A goes
          // under C. The result is C at the root, A under C, and B under A.
          if(managers.contains(userID)){
            // get manager details from the cache
            String manager = cacheManager.getManager(userID);

            // Update manager
            userDAO.update(organizationManager, manager);
            // Link user
            userDAO.update(organizationUser, managerID);
            // Validate
            userDAO.validateHierarchy();

            // Update cache
            cacheManager.updateUser(managerID, manager);
            cacheManager.updateUser(userID, managerID);
          } else {
            // Link user
            userDAO.update(organizationUser, managerID);
            // Validate
            userDAO.validateHierarchy();
            // Update cache
            cacheManager.updateUser(userID, managerID);
          }
        }
      }
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.assigning.subordinates",
          "Error occurred while assigning subordinates",ex, new Object[0]);
    }
  }

  /**
   * Get the display name for userIDs.
   * 
   * @param userIDs
   * @throws OrganizationMappingException
   */
  @Transactional(readOnly = true)
  public List<OrgUserID> getDisplayNames(List<String> userIDs) throws OrganizationMappingException {
    List<OrgUserID> orgUserIDs = new ArrayList<OrgUserID>();
    List<OrganizationUser> users = userDAO.getUsers(userIDs);
    boolean isCaseSensitive = Utils.isCaseSensitive();
    for (OrganizationUser user : users) {
      String displayName = Utils.resolveUserDisplayName(configuration, user);
      if(StringUtils.isEmpty(displayName)){
        displayName = user.getUserID();
        if(!isCaseSensitive){
          displayName = displayName.toLowerCase();
        }
      }
      // The user ID keeps its stored case; only the fallback display name is lowercased. Users not
      // in the DB are absent from the result.
      OrgUserID orgUserID = new OrgUserID(user.getUserID(), displayName);
      orgUserIDs.add(orgUserID);
    }
    return orgUserIDs;
  }

  @Transactional(rollbackFor = OrganizationMappingException.class)
  public synchronized void importUsr(String userID, String token, boolean isSyncCall)
      throws OrganizationMappingException {
    // This import does no hierarchy work. managerID is never assigned, so new users are saved and
    // cached at the root. A non-sync call on a recently imported user refreshes roles only. A sync
    // call, or a stale user, also refreshes properties and resets lastImported.
    OrganizationUser orgUser = null;
    OrganizationUser root = null;
    Property[] properties = null;
    String managerID = null;
    Set<OrganizationRole> organizationRoles = null;
    String[] rbacRoles = null;

    try {

      // Get user properties from RBAC
      properties = rbacAdminClient.getUserProperties(IdentifierUtils.getRealm(userID),
          IdentifierUtils.stripRealm(userID));

      // Check for user in RBAC provider
      if (!Utils.checkPropertiesExists(properties)) {
        throw new OrganizationMappingException("user.not.found", "User not found " + userID);
      }

      // Get assigned roles
      rbacRoles = rbacQueryClient.getAssignedRoles(userID);

      // Import Roles
      organizationRoles = importRoles(rbacRoles);

      // Check for existence in the cache
      String cacheUserID = cacheManager.getUser(userID);
      // Check for existence in the database
      orgUser = userDAO.getUser(userID);

      // root user
      root = userDAO.getUser("ROOT");

      // New user
      if (orgUser == null) {

        // Create a new user
        orgUser = new OrganizationUser();
        orgUser.setUserID(userID);
        orgUser.setIdentifier(IdentifierUtils.stripRealm(userID));
        orgUser.setRealm(IdentifierUtils.getRealm(userID));

        // Populate user properties
        getUserProps(orgUser, properties);

        orgUser.setLastImported(new Date());
        orgUser.setLastUpdated(new Date());

        // assign default role, if no role is assigned
        if (organizationRoles.size() == 0) {
          addDefaultRole(organizationRoles);
        }

        // Set roles, if we have
        if (organizationRoles.size() > 0) {
          orgUser.setAssignedRoles(organizationRoles);
        }

        // Persist the user in the database
        userDAO.save(orgUser, managerID);

        // A user that was cached but had no row means the cache is out of step, so it is rebuilt.
        if (cacheUserID == null) {
          // Add the user to the cache
          cacheManager.addUser(userID, managerID);
        } else {
          // Update organization hierarchy after import
          prepareOrganizationHierarchy();
        }

      } else if (!isSyncCall
          && Utils.getDays(orgUser.getLastImported(), new Date()) < configuration
              .getRetentionPeriod()) {
        if (!Utils.isLastUpdatedSync(cacheManager.getLastUpdated(), root.getLastUpdated())) {

          // Check roles from DB
          Set<OrganizationRole> assignedRoles = orgUser.getAssignedRoles();

          // Add Internal roles
          if (assignedRoles != null && assignedRoles.size() != 0) {
            for (OrganizationRole assignedRole : assignedRoles) {
              if (assignedRole.getRole().getRoleType() == RoleType.INTERNAL.getRoleCode()) {
                organizationRoles.add(assignedRole);
              }
            }
          }

          // assign default role, if no role is assigned
          if (organizationRoles.size() == 0) {
            addDefaultRole(organizationRoles);
          }

          // Set roles
          orgUser.setAssignedRoles(organizationRoles);
          orgUser.setLastUpdated(new Date());

          // Update user with roles
          userDAO.update(orgUser);
          // Validate
          userDAO.validateHierarchy();

          // Update the cache with new organization hierarchy
          prepareOrganizationHierarchy();

        } else {
          // Check roles from DB
          Set<OrganizationRole> assignedRoles = orgUser.getAssignedRoles();

          // Add Internal roles
          if (assignedRoles != null && assignedRoles.size() != 0) {
            for (OrganizationRole assignedRole : assignedRoles) {
              if (assignedRole.getRole().getRoleType() == RoleType.INTERNAL.getRoleCode()) {
                organizationRoles.add(assignedRole);
              }
            }
          }

          // assign default role, if no role is assigned
          if (organizationRoles.size() == 0) {
            addDefaultRole(organizationRoles);
          }

          // Update user with roles and user details
          orgUser.setAssignedRoles(organizationRoles);
          orgUser.setLastUpdated(new Date());

          userDAO.update(orgUser);

        }
      } else {

        // Check roles from DB
        Set<OrganizationRole> assignedRoles = orgUser.getAssignedRoles();

        // Add Internal roles
        if (assignedRoles != null && assignedRoles.size() != 0) {
          for (OrganizationRole assignedRole : assignedRoles) {
            if (assignedRole.getRole().getRoleType() == RoleType.INTERNAL.getRoleCode()) {
              organizationRoles.add(assignedRole);
            }
          }
        }

        // assign default role, if no role is assigned
        if (organizationRoles.size() == 0) {
          addDefaultRole(organizationRoles);
        }

        // Set assigned roles
        orgUser.setAssignedRoles(organizationRoles);

        // update user properties
        getUserProps(orgUser, properties);
        orgUser.setLastImported(new Date());
        orgUser.setLastUpdated(new Date());

        // Update user with roles and user details
        userDAO.update(orgUser);
        // Validate
        userDAO.validateHierarchy();
      }
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.importing.user",
          "Error occurred while importing user " + userID, ex, new Object[]{userID});
    }
  }

  /**
   * get manager using security provider
   *
   * @param userIDs
   * @return managers of the users, keyed by user ID
   * @throws OrganizationMappingException
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public Map<String, String> getManagers(List<String> userIDs) throws OrganizationMappingException {

    Map<String, String> userManager = null;
    SecurityUser manager = null;
    try{
      // get manager of users
      userManager = new HashMap<String, String>();

      // Users the provider gives no manager are left out of the map.
      for(String userID : userIDs){

        // Get manager details from security provider
        manager = organizationClient.getManager(userID, null);

        if(manager != null){
          String managerID = Utils.normalize(manager.getName(), manager.getRealm());
          userManager.put(userID, managerID);
        }
      }
    }catch(Exception e){
      throw new OrganizationMappingException("exception.import.manager","Exception occurred while fetching manager ", e);
    }
    return userManager;
  }

  /**
   * import manager hierarchy
   *
   * @param managerID
   * @param userID
   * @param isSyncCall
   * @throws OrganizationMappingException
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public synchronized Map<String, Object> importManagerHierarchy(String managerID, String userID, boolean isSyncCall)
      throws OrganizationMappingException {

    // The work runs only for a sync call or a stale user. Otherwise the map is empty and has no
    // "users" key. When present, "users" is always an empty list.
    OrganizationUser orgUser = null;
    Map<String, Object> model = null;

    List<String> unassignedUsers = null;

    try{

      model = new HashMap<String, Object>();

      if(managerID.equals("") || managerID.equalsIgnoreCase("null")){
        managerID = null;
      }

      unassignedUsers = new ArrayList<String>();

      // Get user instance
      orgUser = userDAO.getUser(userID);

      if(orgUser != null){

        if(isSyncCall || Utils.getDays(orgUser.getLastImported(), new Date()) >= configuration.getRetentionPeriod()){

          // get manager instance
          OrganizationUser orgManager = userDAO.getUser(managerID);

          // get super manager
          SecurityUser superManager = organizationClient.getManager(managerID, null);
          String superManagerID = null;

          if(superManager != null) {
            superManagerID = Utils.normalize(superManager.getName(), superManager.getRealm());
          }

          // get subordinates of manager
          List<SecurityUser> subordinates = organizationClient.getSubordinates(managerID, null);

          List<String> subordinateNames = new ArrayList<String>();

          if(subordinates != null){
            for(SecurityUser subordinate: subordinates){
              // Get subordinate ID
              String subordinateName = Utils.normalize(subordinate.getName(), subordinate.getRealm());

              if(cacheManager.getUser(subordinateName) != null) {
                String existingManager = cacheManager.getManager(subordinateName);
                if(existingManager == null || !existingManager.equals(managerID)){
                  // Get organization subordinate details
                  OrganizationUser orgSubordinate = userDAO.getUser(subordinateName);
                  // update user
                  userDAO.update(orgSubordinate, managerID);
                  // Validate
                  userDAO.validateHierarchy();
                }
              }
              // Populate subordinates
              subordinateNames.add(subordinateName);
            }
          }

          // Validate existing subordinates with current subordinates
          // to remove and add info from DB
          for(String existingSubordinate : cacheManager.getSubordinates(managerID)){
            // Subordinates the provider no longer lists move to the manager's manager, or to the
            // root.
            if(!subordinateNames.contains(existingSubordinate)) {
              // Get user instance
              OrganizationUser user = userDAO.getUser(existingSubordinate);
              // Update the manager in the database
              userDAO.update(user, superManagerID);
              // Validate
              userDAO.validateHierarchy();
            }
          }

          if(superManager != null){
            // get user the super manager
            OrganizationUser orgSuperManager = userDAO.getUser(superManagerID);
            // The manager is re-linked only when its own manager already has a DB row.
            if(orgSuperManager != null){
              // Update manager
              userDAO.update(orgManager, superManagerID);
              userDAO.validateHierarchy();
              // Update cache with new details
              cacheManager.updateUser(managerID, superManagerID);
            }
          }

          // Validate existing subordinates with current subordinates
          // to remove and add info from DB
          if(subordinates != null){
            for(SecurityUser subordinate : subordinates){

              String subordinateName = Utils.normalize(subordinate.getName(), subordinate.getRealm());
              if(cacheManager.getUser(subordinateName) != null) {
                String existingManager = cacheManager.getManager(subordinateName);
                if(existingManager == null || !managerID.equalsIgnoreCase(existingManager)) {
                  // update cache with manager
                  OrganizationUser existingSubordinate = userDAO.getUser(subordinateName);
                  cacheManager.updateUser(existingSubordinate.getUserID(), managerID);
                }
              }
            }
          }

          // Validate existing subordinates with current subordinates to
          // remove and add info from DB
          for(String existingSubordinate : cacheManager.getSubordinates(managerID)){

            if(!subordinateNames.contains(existingSubordinate)) {
              // Get organization user
              OrganizationUser user = userDAO.getUser(existingSubordinate);
              // update cache with superior manager
              cacheManager.updateUser(user.getUserID(), superManagerID);
            }
          }
          // Add unassigned users
          model.put("users",unassignedUsers);
        }
      }
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.assigning.manager",
          "Error occurred while assigning manager to user ",ex, new Object[0]);
    }
    return model;
  }

  @Transactional(rollbackFor=OrganizationMappingException.class)
  public synchronized Map<String, Object> importSubordinateHierarchy(String userID, boolean isSyncCall)
      throws OrganizationMappingException {

    Map<String, Object> model = null;

    List<String> unassignedUsers = null;
    OrganizationUser orgUser = null;
    OrganizationUser orgManager = null;
    String managerID = null;

    try{
      model = new HashMap<String, Object>();

      // Get manager of user
      SecurityUser manager = organizationClient.getManager(userID, null);

      if(manager != null){
        // Get managers ID
        managerID = Utils.normalize(manager.getName(), manager.getRealm());
      }

      // Get subordinates of user
      List<SecurityUser> subordinates = organizationClient.getSubordinates(userID, null);

      List<String> subordinateNames = new ArrayList<String>();

      // Get user instance
      orgUser = userDAO.getUser(userID);

      // A manager with no DB row counts as the root for any subordinates moved below.
      if(managerID != null) {
        // get manager information from DB
        orgManager = userDAO.getUser(managerID);
        // manager not present in the DB, then update cache with root level
        // for subordinates
        if(orgManager == null) {
          managerID = null;
        }
      }

      if(orgUser != null) {

        if(isSyncCall || Utils.getDays(orgUser.getLastImported(), new Date()) >= configuration.getRetentionPeriod()){
          if(subordinates != null){
            for(SecurityUser subordinate: subordinates){
              // Get subordinate ID
              String subordinateName = Utils.normalize(subordinate.getName(), subordinate.getRealm());

              if(cacheManager.getUser(subordinateName) != null) {
                String existingManager = cacheManager.getManager(subordinateName);
                if(existingManager == null || !existingManager.equals(userID)){
                  // Get organization subordinate details
                  OrganizationUser orgSubordinate = userDAO.getUser(subordinateName);
                  // update user
                  userDAO.update(orgSubordinate, userID);
                  // Validate
                  userDAO.validateHierarchy();
                }
              }

              // Populate subordinates
              subordinateNames.add(subordinateName);
            }
          }

          // Validate existing subordinates with current subordinates
          // to remove and add info from DB
          for(String existingSubordinate : cacheManager.getSubordinates(userID)){
            // Dropped subordinates go to this user's manager, or to the root.
            if(!subordinateNames.contains(existingSubordinate)) {
              // Get user instance
              OrganizationUser user = userDAO.getUser(existingSubordinate);
              // Update the manager in the database
              userDAO.update(user, managerID);
              // Validate
              userDAO.validateHierarchy();
            }
          }

          // Validate existing subordinates with current subordinates
          // to remove and add info from DB
          if(subordinates != null){
            for(SecurityUser subordinate : subordinates){

              String subordinateName = Utils.normalize(subordinate.getName(), subordinate.getRealm());
              if(cacheManager.getUser(subordinateName) != null) {
                String existingManager = cacheManager.getManager(subordinateName);
                if(existingManager == null || !userID.equalsIgnoreCase(existingManager)) {
                  // update cache with manager
                  OrganizationUser existingSubordinate = userDAO.getUser(subordinateName);
                  cacheManager.updateUser(existingSubordinate.getUserID(), userID);
                }
              }
            }
          }

          // Validate existing subordinates with current subordinates to
          // remove and add info from DB
          for(String existingSubordinate : cacheManager.getSubordinates(userID)){

            if(!subordinateNames.contains(existingSubordinate)) {
              // Get organization user
              OrganizationUser user = userDAO.getUser(existingSubordinate);
              // update cache with superior manager
              cacheManager.updateUser(user.getUserID(), managerID);
            }
          }
          // Add unassigned users
          model.put("users",unassignedUsers);
        }
      }
    } catch (Exception ex) {
      throw new OrganizationMappingException("exception.import.subordinates",
          "Exception occurred while updating subordinates. ",ex, new Object[0]);
    }
    return model;
  }

  /**
   * Clean predefined hierarchies
   * @param token
   * @throws OrganizationMappingException
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public Map<String,Object> cleanPredefinedHierarchies(final String token) throws OrganizationMappingException {

    List<String> spUsers = null;
    List<OrganizationUser> orgUsers = null;
    List<String> orgUserIDs = null;
    String userID = null;
    Map<String,Set<String>> internalUserRoles = null;
    Set<String> internalRoles = null;
    List<String> userIDs = null;
    // Internal role IDs are collected from each user before any user is detached or deleted.
    // "internalUserRoles" has the shape that syncInternalRoles takes, and "userIDs" lists the
    // users still known to the provider.
    Map<String,Object> predefinedHierarchies = new HashMap<String, Object>();
    try{
      // Get security provider users
      spUsers = getRBACUsers();

      // Get organization users
      orgUsers = userDAO.getUsers();

      orgUserIDs = new ArrayList<String>();
      internalUserRoles = new HashMap<String,Set<String>>();
      userIDs = new ArrayList<String>();

      if(orgUsers != null && orgUsers.size() != 0){
        for(OrganizationUser orgUser : orgUsers){

          if(orgUser.getUserID().equals("ROOT")){
            continue;
          }

          userID = orgUser.getUserID();
          // Get internal roles
          // Check roles from DB
          Set<OrganizationRole> roles = orgUser.getAssignedRoles();
          internalRoles = new HashSet<String>();
          for(OrganizationRole organizationRole : roles){
            if(organizationRole.getRole().getRoleType() == RoleType.INTERNAL.getRoleCode()){
              internalRoles.add(organizationRole.getRole().getRoleID());
            }
          }

          // Add to list
          if(!internalRoles.isEmpty()){
            internalUserRoles.put(userID,internalRoles);
          }

          // Add to list
          orgUserIDs.add(userID);
        }
      }

      if(orgUserIDs != null && orgUserIDs.size() != 0){
        for(String orgUserID : orgUserIDs){
          // Get user instance
          OrganizationUser organizationUser = userDAO.getUser(orgUserID);
          if(!orgUserID.equals("ROOT")){
            // check for existence in security provider users
            if(spUsers.contains(orgUserID)){
              // Update user
              userIDs.add(orgUserID);
              // remove assignment of user to manager
              userDAO.update(organizationUser, null);
              // Every remaining user is detached to the root in both DB and cache. The cache is
              // then reloaded at the end.
              cacheManager.updateUser(orgUserID, null);
            } else {
              // Remove the user from database
              userDAO.delete(orgUserID);
              // Remove user from cache
              cacheManager.deleteUser(orgUserID);
            }
          }
        }
      }

      predefinedHierarchies.put("userIDs", userIDs);
      predefinedHierarchies.put("internalUserRoles", internalUserRoles);

      // Reload the cached organization hierarchy
      prepareOrganizationHierarchy();
    }catch(Exception e){
      throw new OrganizationMappingException("exception.predefine.hierarchies","Exception occurred while cleaning predefined hierarchies.", e);
    }
    return predefinedHierarchies;
  }

  /**
   * Check whether we need to sync users
   *
   * @throws OrganizationMappingException
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public boolean isSynced() throws OrganizationMappingException {

    // With no ROOT row there is nothing to compare, so it reports synced.
    boolean isSync = true;
    try{
      OrganizationUser root = userDAO.getUser("ROOT");
      if(root == null) {
        return isSync;
      }

      // compare last sync date with the configured sync period and if it crosses, then return false
      Date lastSync = root.getLastSync();
      // Not synced when it has never synced or the time since the last sync exceeds
      // getSyncPeriod().
      if(lastSync == null || Utils.getLastSync(root.getLastSync()) > configuration.getSyncPeriod()){
        isSync = false;
      }

    }catch(Exception e){
      throw new OrganizationMappingException("exception.sync", "Exception occurred while fetching last sync date.", e);
    }
    return isSync;
  }

  /**
   * Update last sync date
   *
   * @throws OrganizationMappingException
   */
  @Transactional(rollbackFor=OrganizationMappingException.class)
  public void updateLastSyncDate() throws OrganizationMappingException {
    try {
      userDAO.updateLastSyncDate();
    } catch (Exception e) {
      throw new OrganizationMappingException("exception.sync.update", "Exception occurred while updating sync date.", e);
    }
  }

  @Transactional(readOnly = true)
  public List<Map<String,String>> searchUserByIdOrName(final String user) throws OrganizationMappingException {
    Map<String,String> userInfo = null;
    List<OrganizationUser> organizationUsers = null;
    try{
      List<Map<String,String>> users = new ArrayList<Map<String,String>>();
      organizationUsers = userDAO.searchUserByIdOrName(user);
      if(!organizationUsers.isEmpty()){
        for(OrganizationUser organizationUser : organizationUsers){
          userInfo = new HashMap<String, String>();
          userInfo.put("userId", organizationUser.getUserID());
          userInfo.put("userName", organizationUser.getName());
          users.add(userInfo);
        }
      }
      return users;
    } catch(Exception e){
      throw new OrganizationMappingException("exception.search.user", "Exception occurred while searching user.", e);
    }
  }

  /**
   * Add the configured default role, creating it if needed
   *
   * @param organizationRoles
   * @throws OrganizationMappingException
   */
  private void addDefaultRole(Set<OrganizationRole> organizationRoles)
      throws OrganizationMappingException {
    OrganizationRole role = null;
    // If no roles are assigned to user, then add default role
    String defaultRole = configuration.getDefaultRole();
    // An empty configured default role means nothing is added.
    if(!StringUtils.isEmpty(defaultRole)) {
      // This locks the same monitor as the synchronized methods here. Two callers therefore cannot
      // both find the default role missing and both create it.
      synchronized (this) {
        role = roleDAO.getRole(defaultRole,RoleType.INTERNAL.getRoleCode());
        if(role == null){
          // create default role
          roleService.createDefaultRole();
          // Add default
          role = roleDAO.getRole(defaultRole,RoleType.INTERNAL.getRoleCode());
        }
      }
      // The default role may still be missing after createDefaultRole, and then nothing is added.
      // The caller's set can therefore stay empty.
      if(role != null) {
        organizationRoles.add(role);
      }
    }
  }
}

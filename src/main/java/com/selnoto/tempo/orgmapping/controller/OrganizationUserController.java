/*
 * Serves JSON endpoints under /users for reading and changing an organization's users, their
 * managers and subordinates, their roles and their sync state. Each handler builds a new HashMap
 * model and takes the shared WriteLock: readLock for queries, writeLock for imports, assignments,
 * deletes and sync. It then calls OrganizationUserService and releases the lock in finally. Most
 * handlers catch OrganizationMappingException, log it and put a message localised for the request
 * locale into the model, so the client gets a normal response body instead of an HTTP error. The
 * service and Configuration are not injected; they are looked up in prepareOrganizationHierarchy,
 * which must run before any handler.
 */
package com.selnoto.tempo.orgmapping.controller;

import com.selnoto.tempo.orgmapping.exception.OrganizationMappingException;
import com.selnoto.tempo.orgmapping.service.OrganizationUserService;
import com.selnoto.tempo.orgmapping.service.model.OrgUser;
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
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.selnoto.tempo.web.ApplicationState;
import org.selnoto.tempo.web.User;
import org.springframework.beans.factory.access.BeanFactoryLocator;
import org.springframework.beans.factory.access.BeanFactoryReference;
import org.springframework.beans.factory.access.SingletonBeanFactoryLocator;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.context.support.ResourceBundleMessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CookieValue;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Every handler path below is relative to /users, and each returns its model map as the response
 * body.
 */
@Controller
@RequestMapping("/users")
public class OrganizationUserController {

    /**
     * One logger shared by all instances; it records every failure that is turned into a model
     * message.
     */
    private static Logger log = Logger.getLogger(OrganizationUserController.class);
    /**
     * Set only by prepareOrganizationHierarchy from the shared bean factory, not by autowiring, so
     * it is null until that method has run.
     */
    private OrganizationUserService userService;

    /**
     * Resolves every success and error message key used below, always against
     * LocaleContextHolder's locale for the current request.
     */
    @Autowired
    @Qualifier("orgMapping.messageSource")
    private ResourceBundleMessageSource messageSource;

    /**
     * Guards every service call here: queries take readLock and mutating handlers take writeLock,
     * each paired with the matching release in a finally block.
     */
    @Autowired
    @Qualifier("orgMapping.writeLock")
    private WriteLock writeLock;

    /**
     * Supplies the sync period that syncUsers and lastSync add to the last sync time to get the
     * next sync time.
     */
    private Configuration configuration;

    /**
     * Runs once after injection. It fetches the configuration and service beans from the
     * "shareSpringContext" bean factory, then has the service build its hierarchy cache. Only
     * OrganizationMappingException is caught and logged, so a failed cache build still leaves the
     * controller usable. Runtime failures from the bean lookup are not caught and propagate out of
     * initialisation.
     */
    @PostConstruct
    public void prepareOrganizationHierarchy() throws OrganizationMappingException {
        try {
            // Service and configuration beans come from the shared Spring context
            BeanFactoryLocator beanFactoryLocator = SingletonBeanFactoryLocator.getInstance();
            BeanFactoryReference bf = beanFactoryLocator.useBeanFactory("shareSpringContext");
            configuration = (Configuration) bf.getFactory().getBean("orgMapping.configuration");
            userService = (OrganizationUserService) bf.getFactory().getBean("orgMapping.userService");
            // Must come after both assignments, since it uses the userService just fetched.
            userService.prepareOrganizationHierarchy();
        } catch (OrganizationMappingException e) {
            log.error("Error while preparing organization hierarchy cache from database", e);
        }
    }

    /**
     * Lists all users together with the predefinedHierarchy flag. The import and sync handlers use
     * that same flag to choose their path.
     */
    @RequestMapping(method = RequestMethod.GET)
    public @ResponseBody
    Map<String, Object> getUsers() throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            // The lock is taken inside try after the model exists, so the finally release always
            // runs with a non-null model behind it.
            writeLock.readLock();
            model.put("users", userService.getUsers());
            model.put("predefinedHierarchy", userService.isPredefinedHierarchy());
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while fetching users", e);
            // On failure the model holds error_message and lacks any entry the service call did
            // not get to add.
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseReadLock();
        }
        return model;
    }

    /**
     * Spring picks this over getUsers when the request carries a userID parameter (params =
     * {"userID"}).
     */
    @RequestMapping(method = RequestMethod.GET, params = { "userID" })
    public @ResponseBody
    Map<String, Object> getUser(@RequestParam("userID") String userID) throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.readLock();
            OrgUser user = userService.getUser(userID);
            model.put("userInfo", user);
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while fetching user " + userID, e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseReadLock();
        }
        return model;
    }

    /**
     * Returns the roles of one user under user_roles. userID is required, so a request without it
     * fails binding before this runs.
     */
    @RequestMapping(value = "/roles", method = RequestMethod.GET)
    public @ResponseBody
    Map<String, Object> getAssignedRoles(@RequestParam("userID") String userID) throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.readLock();
            model.put("user_roles", userService.getAssignedRoles(userID));
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while fetching assigned roles of user " + userID, e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseReadLock();
        }
        return model;
    }

    /**
     * Imports the users named in the userID[] form array. token comes from the singleLogin cookie,
     * or is "autoLogin" when the cookie is absent. With a predefined hierarchy the import runs in
     * four ordered phases: import users, import their managers, link managers, link subordinates.
     * The response lists the IDs that could not be imported.
     */
    @RequestMapping(value = "/import", method = RequestMethod.POST)
    public @ResponseBody
    Map<String, Object> importUsers(@RequestParam("userID[]") List<String> userIDs,
            @CookieValue(defaultValue = "autoLogin", value = "singleLogin", required = false) String token)
            throws OrganizationMappingException {

        Map<String, Object> model = null;
        Set<String> unImportedUsers = null;
        try {
            model = new HashMap<String, Object>();
            unImportedUsers = new HashSet<String>();
            // Taken once and held across all phases below. It is released only in finally, after
            // the last phase or an error.
            writeLock.writeLock();
            if (!userIDs.isEmpty()) {
                // Each user is imported in its own try. Any Exception records the ID and the loop
                // goes on. Example: IDs [a, b, c] where b fails gives unImportedUsers = {b}, and a
                // and c stay imported.
                for (String userID : userIDs) {
                    try {
                        userService.importUsr(userID, token, false);
                    } catch (Exception e) {
                        unImportedUsers.add(userID);
                        log.error("Exception occured while importing user " + userID, e);
                    }
                }
            }
            // With a predefined hierarchy, managers and subordinates are imported along with the users
            if (userService.isPredefinedHierarchy()) {
                // Builds a map for the requested IDs. Each entry's value is imported as a user,
                // then importManagerHierarchy(value, key) links the pair.
                Map<String, String> userManagers = userService.getManagers(userIDs);
                if (!userManagers.isEmpty()) {
                    for (Map.Entry<String, String> userManager : userManagers.entrySet()) {
                        try {
                            // Passes a null token here, not the cookie token used for the
                            // requested users. Failed values are added to unImportedUsers like
                            // requested IDs.
                            userService.importUsr(userManager.getValue(), null, false);
                        } catch (Exception e) {
                            unImportedUsers.add(userManager.getValue());
                            log.error("Exception occured while importing user " + userManager.getValue(), e);
                        }
                    }
                }
                // A separate loop, so every value has been through import before any link is made.
                // Link failures are only logged and do not reach unImportedUsers.
                if (!userManagers.isEmpty()) {
                    for (Map.Entry<String, String> userManager : userManagers.entrySet()) {
                        try {
                            userService.importManagerHierarchy(userManager.getValue(), userManager.getKey(), false);
                        } catch (Exception e) {
                            log.error("Exception occured while assigning manager " + userManager.getKey() + " to user " + userManager.getValue()
                                    + " manager " + userManager.getKey(), e);
                        }
                    }
                }
                // Subordinates are linked for the originally requested IDs, after all manager
                // links are in place.
                if (!userIDs.isEmpty()) {
                    for (String userID : userIDs) {
                        try {
                            userService.importSubordinateHierarchy(userID, false);
                        } catch (Exception e) {
                            log.error("Exception occurred while assigning subordinates to user " + userID, e);
                        }
                    }
                }
            }
            // success_message is set even when some imports failed, so the client must also read
            // unImportedUsers. Being a HashSet, it lists an ID that was requested twice and failed
            // twice only once.
            model.put("success_message", Utils.getMessageResourceString(messageSource, "users.import.success", new Object[] {},
                    LocaleContextHolder.getLocale()));
            model.put("unImportedUsers", unImportedUsers);
        } catch (OrganizationMappingException e) {
            // Reached through calls outside the per-item try blocks, such as isPredefinedHierarchy
            // or getManagers. The service's hierarchy cache is rebuilt before the error is
            // reported. If that rebuild throws, finally still releases the write lock.
            userService.prepareOrganizationHierarchy();
            log.error("Error occurred while fetching importing users", e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseWriteLock();
        }
        return model;
    }

    /**
     * Assigns one manager to the listed users. The service result map holds a "users" entry, the
     * IDs left unassigned, when it reports per-user outcomes.
     */
    @RequestMapping(value = "/manager", method = RequestMethod.POST)
    public @ResponseBody
    Map<String, Object> assignManager(@RequestParam("managerID") String managerID, @RequestParam("userID[]") List<String> userIDs)
            throws OrganizationMappingException {
        Map<String, Object> model = null;
        Map<String, Object> result = null;
        List<String> unassignedUser = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.writeLock();
            result = userService.assignManager(managerID, userIDs);
            // With no "users" entry the handler reports success_message under the key
            // manager.cannot.assign.success.
            if (result.containsKey("users")) {
                // The entry is cast to a List of user IDs and compared by count with the request
                // in prepareAssignManagerMessage.
                unassignedUser = (List<String>) result.get("users");
                prepareAssignManagerMessage(userIDs, unassignedUser, model);
            } else {
                model.put("success_message", Utils.getMessageResourceString(messageSource, "manager.cannot.assign.success", new Object[] {},
                        LocaleContextHolder.getLocale()));
            }
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while fetching assiging manager", e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseWriteLock();
        }
        return model;
    }

    /**
     * Picks one of three messages by comparing counts only. No unassigned IDs gives
     * success_message. As many unassigned as requested gives error_message. Anything between gives
     * partial_error_message. Example: 3 requested and 1 unassigned, so 1 != 0 and 1 != 3, which
     * gives partial_error_message.
     */
    private void prepareAssignManagerMessage(List<String> userIDs, List<String> unassignedUser, Map<String, Object> model) {
        if (unassignedUser.size() == 0) {
            model.put("success_message", Utils.getMessageResourceString(messageSource, "manager.assigned.success", new Object[] {},
                    LocaleContextHolder.getLocale()));
        } else if (unassignedUser.size() == userIDs.size()) {
            log.error("Manager not assigned to users " + unassignedUser);
            model.put("error_message", Utils.getMessageResourceString(messageSource, "exception.assigning.manager", new Object[] {},
                    LocaleContextHolder.getLocale()));
        } else {
            log.error("Manager not assigned to users " + unassignedUser);
            model.put("partial_error_message", Utils.getMessageResourceString(messageSource, "manager.assigned.partial.error", new Object[] {},
                    LocaleContextHolder.getLocale()));
        }
    }

    /**
     * Returns the single manager ID of one user under "manager". The /managers handler returns the
     * service's getManagers(userID) result under the same key.
     */
    @RequestMapping(value = "/manager", method = RequestMethod.GET)
    public @ResponseBody
    Map<String, Object> getManager(@RequestParam("userID") String userID) throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.readLock();
            String managerID = userService.getManager(userID);
            model.put("manager", managerID);
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while fetching manager", e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseReadLock();
        }
        return model;
    }

    /**
     * depth is bound from the path as an int, so a non-numeric segment fails binding before the
     * handler runs.
     */
    @RequestMapping(value = "/hierarchy/{depth}", method = RequestMethod.GET)
    public @ResponseBody
    Map<String, Object> getHierarchy(@PathVariable("depth") int depth) throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.readLock();
            model.put("hierarchy", userService.getOrganizationHierarchy(depth));
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while fetching subordinates", e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseReadLock();
        }
        return model;
    }

    /**
     * Same path as getHierarchy; Spring picks this one when a userID parameter is present and
     * limits the hierarchy to that user.
     */
    @RequestMapping(value = "/hierarchy/{depth}", method = RequestMethod.GET, params = { "userID" })
    public @ResponseBody
    Map<String, Object> getUserHierarchy(@PathVariable("depth") int depth, @RequestParam("userID") String userID)
            throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.readLock();
            model.put("hierarchy", userService.getOrganizationHierarchyByUser(userID, depth));
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while fetching subordinates", e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseReadLock();
        }
        return model;
    }

    /**
     * With deleteHierarchy false, the service's return value from deleteUser is used directly as
     * success_message. With true, the user and subordinates are removed and a fixed localised
     * message is used.
     */
    @RequestMapping(value = "/delete", method = RequestMethod.POST)
    public @ResponseBody
    Map<String, Object> deleteUser(@RequestParam("userID") String userID, @RequestParam("deleteHierarchy") boolean deleteHierarchy)
            throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.writeLock();
            if (!deleteHierarchy) {
                model.put("success_message", userService.deleteUser(userID));
            } else {
                userService.deleteUserAndSubordinates(userID);
                model.put("success_message", Utils.getMessageResourceString(messageSource, "user.subordinates.deleted.success", new Object[] {},
                        LocaleContextHolder.getLocale()));
            }
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while deleting user " + userID, e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseWriteLock();
        }
        return model;
    }

    /**
     * Finds the current user through the request's ApplicationState. If there is none, the model
     * comes back empty, with neither users nor an error.
     */
    @RequestMapping(value = "/peers_subordinates", method = RequestMethod.GET)
    public @ResponseBody
    Map<String, Object> getPeersAndSubordinates(HttpServletRequest request, HttpServletResponse response) throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.readLock();
            ApplicationState appState = ApplicationState.getCurrentInstance(request);
            if (appState != null) {
                User user = appState.getCurrentUser();
                model.put("users", userService.getPeersAndSubordinates(user));
            }
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while fetching peers and subordinates", e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseReadLock();
        }
        return model;
    }

    /**
     * Hands request and response straight to the service, which works out the logged-in user's
     * roles from them.
     */
    @RequestMapping(value = "/loggedin_user_roles", method = RequestMethod.GET)
    public @ResponseBody
    Map<String, Object> getLoggedInUserRoles(HttpServletRequest request, HttpServletResponse response) throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.readLock();
            model.put("roles", userService.getLoggedInUserRoles(request, response));
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while fetching logged in user roles", e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseReadLock();
        }
        return model;
    }

    /**
     * Syncs users from the external source under the write lock. If the service reports the
     * current period as already synced, it only reports the last and next sync times. Otherwise it
     * runs the predefined-hierarchy phases or a per-user sync. The results go under the keys
     * sync-success and sync-error, not the usual message keys.
     */
    @RequestMapping(value = "/sync", method = RequestMethod.POST)
    public @ResponseBody
    Map<String, Object> syncUsers(
            @CookieValue(defaultValue = "autoLogin", value = "singleLogin", required = false) String token)
            throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.writeLock();
            if (userService.isSynced()) {
                // Both values are epoch milliseconds passed as message arguments. The sync period
                // is added straight to getTime(), so it is taken as milliseconds. Example: last
                // sync at 1,000,000 with a period of 86,400,000 gives nextSync 87,400,000.
                long last_sync = userService.lastSync().getTime();
                long syncPeriod = configuration.getSyncPeriod();
                long nextSync = userService.lastSync().getTime() + syncPeriod;
                model.put("sync-success",
                        Utils.getMessageResourceString(messageSource, "users.already.sync", new Object[] { last_sync, nextSync },
                                LocaleContextHolder.getLocale()));
            } else {
                if (userService.isPredefinedHierarchy()) {
                    // Returns a map whose "userIDs" entry lists users to re-import and whose
                    // "internalUserRoles" entry maps user IDs to role sets. Both are cast to their
                    // types below.
                    Map<String, Object> predefinedHierarchies = userService.cleanPredefinedHierarchies(token);
                    List<String> userIDs = (List<String>) predefinedHierarchies.get("userIDs");
                    Map<String, Set<String>> internalUserRoles = (Map<String, Set<String>>) predefinedHierarchies.get("internalUserRoles");
                    // Same phase order as importUsers, but with the true flag and the cookie
                    // token. Failures are only logged; no list of failed IDs is returned.
                    if (!userIDs.isEmpty()) {
                        for (String userID : userIDs) {
                            try {
                                userService.importUsr(userID, token, true);
                            } catch (Exception e) {
                                log.error("Exception occured while importing user " + userID, e);
                            }
                        }
                    }
                    // As in importUsers, the value of each entry is imported first, then
                    // importManagerHierarchy(value, key) links it, in two separate loops.
                    Map<String, String> userManagers = userService.getManagers(userIDs);
                    if (!userManagers.isEmpty()) {
                        for (Map.Entry<String, String> userManager : userManagers.entrySet()) {
                            try {
                                userService.importUsr(userManager.getValue(), null, true);
                            } catch (Exception e) {
                                log.error("Exception occured while importing user " + userManager.getValue(), e);
                            }
                        }
                        for (Map.Entry<String, String> userManager : userManagers.entrySet()) {
                            try {
                                userService.importManagerHierarchy(userManager.getValue(), userManager.getKey(), true);
                            } catch (Exception e) {
                                log.error("Exception occured while assigning manager " + userManager.getKey() + " to user " + userManager.getValue()
                                        + " manager " + userManager.getKey(), e);
                            }
                        }
                    }
                    if (!userIDs.isEmpty()) {
                        for (String userID : userIDs) {
                            try {
                                userService.importSubordinateHierarchy(userID, true);
                            } catch (Exception e) {
                                log.error("Exception occurred while assigning subordinates to user " + userID, e);
                            }
                        }
                    }
                    // Internal roles are synced only when the map has entries.
                    if (!internalUserRoles.isEmpty()) {
                        userService.syncInternalRoles(internalUserRoles);
                    }
                    // Only this predefined path records a new sync date here, after all phases
                    // have run.
                    userService.updateLastSyncDate();
                } else {
                    // The service returns the set of user IDs to sync, and each is synced in its
                    // own try so that one failure does not stop the rest.
                    Set<String> userIDs = userService.syncUsers(token);
                    if (!userIDs.isEmpty()) {
                        for (String userID : userIDs) {
                            try {
                                userService.syncUser(userID);
                            } catch (Exception e) {
                                log.error("Exception occurred while syncing user " + userID, e);
                            }
                        }
                    }
                }
                // Reported after either path finishes, whatever individual users failed along the
                // way.
                model.put("sync-success",
                        Utils.getMessageResourceString(messageSource, "sync.users.success", new Object[] {}, LocaleContextHolder.getLocale()));
            }
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while sync", e);
            model.put("sync-error", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseWriteLock();
        }
        return model;
    }

    /**
     * Returns the last sync Date under last_sync. next_sync is added only when a last sync exists,
     * as that time plus the configured period in milliseconds.
     */
    @RequestMapping(value = "/last_sync", method = RequestMethod.GET)
    public @ResponseBody
    Map<String, Object> lastSync() throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.readLock();
            model.put("last_sync", userService.lastSync());
            if (userService.lastSync() != null) {
                long syncPeriod = configuration.getSyncPeriod();
                long nextSync = userService.lastSync().getTime() + syncPeriod;
                model.put("next_sync", nextSync);
            }
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while fetching last sync date", e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseReadLock();
        }
        return model;
    }

    /**
     * Returns the service's lastUpdate value under the key last_sync, the same key lastSync uses
     * for its date.
     */
    @RequestMapping(value = "/last_updated", method = RequestMethod.GET)
    public @ResponseBody
    Map<String, Object> lastUpdated() throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.readLock();
            model.put("last_sync", userService.lastUpdate());
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while fetching last updated date", e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseReadLock();
        }
        return model;
    }

    /**
     * Uses the single-ID getManagers overload. The list overload used during import returns a map
     * instead.
     */
    @RequestMapping(value = "/managers", method = RequestMethod.GET)
    public @ResponseBody
    Map<String, Object> getManagers(@RequestParam("userID") String userID) throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.readLock();
            model.put("manager", userService.getManagers(userID));
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while fetching manager", e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseReadLock();
        }
        return model;
    }

    /**
     * Adds the listed users as subordinates of managerID. The hierarchy flag picks
     * addSubordinatedWithHierarchies or addSubordinated. There is no outer catch: failures inside
     * the loops are handled per ID, and anything else propagates once finally has released the
     * write lock.
     */
    @RequestMapping(value = "/subordinate", method = RequestMethod.POST)
    public @ResponseBody
    Map<String, Object> addSubordinates(@RequestParam("managerID") String managerID, @RequestParam("userID[]") List<String> userIDs,
            @RequestParam("hierarchy") boolean hierarchy) throws OrganizationMappingException {

        Map<String, Object> model = null;
        List<String> unassignedUser = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.writeLock();
            // A list, so an ID requested twice that fails twice is counted twice when
            // prepareAssignSubordinateMessage compares sizes.
            unassignedUser = new ArrayList<String>();
            if (hierarchy) {
                if (!userIDs.isEmpty()) {
                    for (String userID : userIDs) {
                        try {
                            // Any Exception records the user as unassigned and the loop moves to
                            // the next ID.
                            userService.addSubordinatedWithHierarchies(managerID, userID);
                        } catch (Exception e) {
                            unassignedUser.add(userID);
                            log.error("Exception occured while importing user " + userID, e);
                        }
                    }
                }
            } else if (!userIDs.isEmpty()) {
                for (String userID : userIDs) {
                    try {
                        userService.addSubordinated(managerID, userID);
                    } catch (Exception e) {
                        unassignedUser.add(userID);
                        log.error("Exception occured while importing user " + userID, e);
                    }
                }
            }
            prepareAssignSubordinateMessage(userIDs, unassignedUser, model);
        } finally {
            writeLock.releaseWriteLock();
        }
        return model;
    }

    /**
     * POST because it takes an array of IDs. It returns one OrgUserID entry per user that the
     * service resolves.
     */
    @RequestMapping(value = "/display_name", method = RequestMethod.POST)
    public @ResponseBody
    Map<String, Object> getDisplayNamesForUsers(@RequestParam("userID[]") List<String> userIDs) throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.readLock();
            List<OrgUserID> users = userService.getDisplayNames(userIDs);
            model.put("users", users);
        } catch (OrganizationMappingException e) {
            log.error("Error occurred while assiging subordinates", e);
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseReadLock();
        }
        return model;
    }

    /**
     * Same three-way count check as prepareAssignManagerMessage, using the subordinate message
     * keys. Example: 2 requested and 2 failed gives error_message; 2 requested and 0 failed gives
     * success_message.
     */
    private void prepareAssignSubordinateMessage(List<String> userIDs, List<String> unassignedUser, Map<String, Object> model) {
        if (unassignedUser.size() == 0) {
            model.put("success_message", Utils.getMessageResourceString(messageSource, "subordinates.assigned.success", new Object[] {},
                    LocaleContextHolder.getLocale()));
        } else if (unassignedUser.size() == userIDs.size()) {
            log.error("Subordinates " + unassignedUser + " not assigned to user ");
            model.put("error_message", Utils.getMessageResourceString(messageSource, "exception.assigning.subordinates", new Object[] {},
                    LocaleContextHolder.getLocale()));
        } else {
            log.error("Subordinates " + unassignedUser + " not assigned to user ");
            model.put("partial_error_message", Utils.getMessageResourceString(messageSource, "subordinates.assigned.partial.error", new Object[] {},
                    LocaleContextHolder.getLocale()));
        }
    }

    /**
     * The user parameter is matched by the service against user IDs or names. A failure here is
     * reported in error_message but not logged.
     */
    @RequestMapping(value = "/search", method = RequestMethod.GET)
    public @ResponseBody
    Map<String, Object> searchUser(@RequestParam("user") String user) throws OrganizationMappingException {
        Map<String, Object> model = null;
        try {
            model = new HashMap<String, Object>();
            writeLock.readLock();
            model.put("search", userService.searchUserByIdOrName(user));
        } catch (OrganizationMappingException e) {
            model.put("error_message", e.getLocalisedErrorMessage(messageSource, LocaleContextHolder.getLocale()));
        } finally {
            writeLock.releaseReadLock();
        }
        return model;
    }

}

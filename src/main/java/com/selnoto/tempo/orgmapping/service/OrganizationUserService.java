/*
 * Declares the user and hierarchy operations of the organization mapping: reading, importing,
 * deleting and searching users; assigning managers; and reading the manager hierarchy to a given
 * depth. It also covers syncing users and internal roles, with last-sync and last-update dates.
 * Several methods take a token string, and several return loosely typed Map<String, Object>
 * results. importLoggedInUser and isPredefinedHierarchy declare no checked exception; every other
 * method declares OrganizationMappingException.
 */
package com.selnoto.tempo.orgmapping.service;

import com.selnoto.tempo.orgmapping.exception.OrganizationMappingException;
import com.selnoto.tempo.orgmapping.service.model.OrgUser;
import com.selnoto.tempo.orgmapping.service.model.OrgUserID;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.selnoto.tempo.web.User;

public interface OrganizationUserService {	
	
	public void prepareOrganizationHierarchy() throws OrganizationMappingException;

	public Map<String, OrgUser> getUsers() throws OrganizationMappingException;

	public OrgUser getUser(String name) throws OrganizationMappingException;

	public List<String> getAssignedRoles(String userName) throws OrganizationMappingException;

	/**
	 * importUsers and importUser take the same token string, in bulk or for one user.
	 */
	public void importUsers(List<String> userIDs, String token) throws OrganizationMappingException;
	
	public void importUser(String userID, String token) throws OrganizationMappingException;

	/**
	 * The result is an untyped Map<String, Object>, so callers must cast its values; deleteUser
	 * and the hierarchy import and clean methods return the same shape.
	 */
	public Map<String, Object> assignManager(String managerID,List<String> userIDs) throws OrganizationMappingException;

	/**
	 * The int depth has no range set by the signature, and a negative value is not excluded at
	 * compile time.
	 */
	public Map<String, List<String>> getOrganizationHierarchyByUser(String userID,int depth) throws OrganizationMappingException;

    /**
     * getManager returns one String, while getManagers(String) returns a Set<String> for the same
     * kind of userId.
     */
    public String getManager(String userId) throws OrganizationMappingException;
	
	public Map<String, List<String>> getOrganizationHierarchy(int depth) throws OrganizationMappingException;
		
	public Map<String, Object> deleteUser(String userID) throws OrganizationMappingException;
	
	/**
	 * Takes the web-layer User rather than a string ID; each value is a Set, so equal OrgUserID
	 * entries appear once per key.
	 */
	public Map<String, Set<OrgUserID>> getPeersAndSubordinates(User user) throws OrganizationMappingException;
	
	public void importLoggedInUser(String userID, String token);
	
	/**
	 * Needs the servlet request and response, so it can only be called where a servlet call is in
	 * progress.
	 */
	public Map<String, List<String>> getLoggedInUserRoles(HttpServletRequest req, HttpServletResponse resp) throws OrganizationMappingException;
	
	public Set<String> syncUsers(String token) throws OrganizationMappingException;
	
	public void deleteUserAndSubordinates(String username) throws OrganizationMappingException;
	
	public Date lastSync() throws OrganizationMappingException;
	
	public boolean isPredefinedHierarchy();
	
	/**
	 * lastUpdate and lastSync are separate Date values, so one may change without the other.
	 */
	public Date lastUpdate() throws OrganizationMappingException;
	
	public Set<String> getManagers(String userId) throws OrganizationMappingException;
	
	public void addSubordinated(String managerID,String userID) throws OrganizationMappingException;
	
	public List<String> getAssignedInternalRoles(String userName) throws OrganizationMappingException;
	
	public List<OrgUserID> getDisplayNames(List<String> userList ) throws OrganizationMappingException;

	/**
	 * This overloads getManagers(String), so getManagers(null) will not compile without a cast,
	 * since either parameter type accepts null.
	 */
	public Map<String,String> getManagers(List<String> userList) throws OrganizationMappingException;	
	
	/**
	 * importUsr adds the boolean isSyncCall to the userID and token pair that importUser takes;
	 * the two hierarchy import methods below take the same flag.
	 */
	public void importUsr(String userID,String token,boolean isSyncCall) throws OrganizationMappingException;
	
	public Map<String, Object> importManagerHierarchy(String managerID, String userID, boolean isSyncCall) throws OrganizationMappingException;
	
	public Map<String, Object> importSubordinateHierarchy(String userID, boolean isSyncCall) throws OrganizationMappingException;
	
	public Map<String, Object> cleanPredefinedHierarchies(String token) throws OrganizationMappingException;
	
	/**
	 * The parameter maps each String key to a Set<String>, so duplicate names under one key
	 * collapse into a single entry.
	 */
	public void syncInternalRoles(Map<String, Set<String>> rolesToBeImported) throws OrganizationMappingException;
	
	public boolean isSynced() throws OrganizationMappingException;
	
	public void updateLastSyncDate() throws OrganizationMappingException;
    
	public void syncUser(String userName) throws OrganizationMappingException;
	
	public void addSubordinatedWithHierarchies(String managerID,String userID) throws OrganizationMappingException;
	
	/**
	 * Each match comes back as a Map<String, String> rather than as an OrgUser.
	 */
	public List<Map<String,String>> searchUserByIdOrName(String subString) throws OrganizationMappingException;
	
	
}

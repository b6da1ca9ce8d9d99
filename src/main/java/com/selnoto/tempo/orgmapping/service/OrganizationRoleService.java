/*
 * Declares the role operations of the organization mapping: creating, importing, updating and
 * deleting roles, and reading them by identifier and type, by type alone, by page or by name. It
 * also covers users per role, realms, a role count and role syncing with a last-sync date. Each
 * method declares OrganizationMappingException, and createRealm also declares AxisFault.
 */
package com.selnoto.tempo.orgmapping.service;

import com.selnoto.tempo.orgmapping.exception.OrganizationMappingException;
import com.selnoto.tempo.orgmapping.model.Page;
import com.selnoto.tempo.orgmapping.service.model.OrgRole;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.axis2.AxisFault;

public interface OrganizationRoleService {

	public List<String> createRole(String identifier, String realm, String description, String roleType, List<String> userIDs) throws OrganizationMappingException;
	
	public void importRoles(List<String> roleIDs) throws OrganizationMappingException;
	
	/**
	 * deleteRole and getRole both need the roleType along with the roleID.
	 */
	public void deleteRole(String roleID, String roleType) throws OrganizationMappingException;
	
	public OrgRole getRole(String roleID, String roleType) throws OrganizationMappingException;
	
	public List<OrgRole> getRoles(String roleType) throws OrganizationMappingException;
	
	public List<String> getAssignedUsers(String roleID, String roleType) throws OrganizationMappingException;
	
	/**
	 * This overloads getRoles(String), so a call getRoles(null) is ambiguous and will not compile
	 * without a cast.
	 */
	public List<OrgRole> getRoles(Page page) throws OrganizationMappingException;
	
	public List<OrgRole> getRolesByName(String roleName) throws OrganizationMappingException;
	
	public Map<String, String> getUsers(List<String> roleNames) throws OrganizationMappingException;
	
	public List<String> getRBACRoles() throws OrganizationMappingException;
	
	/**
	 * Unlike deleteRole and getRole, updateRole takes no roleType.
	 */
	public List<String> updateRole(String roleID, String description, List<String> userIDs) throws OrganizationMappingException;
	
	public List<String> getInternalRoles() throws OrganizationMappingException;
	
	public List<String> getRealms() throws OrganizationMappingException;
	
	/**
	 * AxisFault is a checked Axis2 exception, so callers must catch or rethrow it in addition to
	 * OrganizationMappingException.
	 */
	public void createRealm(String realmName) throws OrganizationMappingException,AxisFault;

	public Long getRoleCount() throws OrganizationMappingException;

	public boolean syncRoles() throws OrganizationMappingException;
	
	public Date lastSync() throws OrganizationMappingException;
	
	public void createDefaultRole()  throws OrganizationMappingException;
		
}

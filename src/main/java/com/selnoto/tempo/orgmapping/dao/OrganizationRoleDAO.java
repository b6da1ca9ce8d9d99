/*
 * Declares the persistence operations for organization roles and realms. Roles can be saved,
 * deleted and looked up, listed by type or name, filtered to internal roles, paged and counted;
 * realms can be read, and a last-sync timestamp can be written and read. A single role is
 * addressed by the pair of its string ID and int type code, while getRoleByType takes the type as
 * a name string.
 */
package com.selnoto.tempo.orgmapping.dao;

import com.selnoto.tempo.orgmapping.exception.OrganizationMappingException;
import com.selnoto.tempo.orgmapping.model.OrganizationRealm;
import com.selnoto.tempo.orgmapping.model.OrganizationRole;
import com.selnoto.tempo.orgmapping.model.Page;

import java.util.Date;
import java.util.List;

public interface OrganizationRoleDAO {
    public void saveOrUpdate(Object object) throws OrganizationMappingException;

    public void save(Object object) throws OrganizationMappingException;

    public void delete(String roleID, int roleType) throws OrganizationMappingException;

    public List<OrganizationRole> getRoles() throws OrganizationMappingException;

    public OrganizationRole getRole(String roleID, int roleType) throws OrganizationMappingException;

    public List<OrganizationRole> getRoleByType(String roleType) throws OrganizationMappingException;

    public List<OrganizationRole> getRoleByName(String roleName) throws OrganizationMappingException;

    public List<OrganizationRole> getInternalRoles() throws OrganizationMappingException;

    public List<OrganizationRealm> getRealms() throws OrganizationMappingException;

    public OrganizationRealm getRealm(String realmID) throws OrganizationMappingException;
    
    /**
     * Declared without a checked exception, unlike the other reads.
     */
    public long getRoleCount();
    
    public List<OrganizationRole> getRoles(Page page)  throws OrganizationMappingException;
    
    public void updateLastSyncDate() throws OrganizationMappingException;
    
    public Date getLastSync();

}

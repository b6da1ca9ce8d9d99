/*
 * Declares the persistence operations for organization users kept in a manager hierarchy. It
 * covers fetching and validating that hierarchy, adding or moving a user under a manager, removing
 * a single user or a whole subtree, and fetching users by one ID or a list of IDs. It also covers
 * searching by ID or name and stamping sync dates. The two-argument save and update place the user
 * relative to a manager, while update(user) and delete(user) act on the user's row alone.
 */
package com.selnoto.tempo.orgmapping.dao;

import com.selnoto.tempo.orgmapping.exception.OrganizationMappingException;
import com.selnoto.tempo.orgmapping.model.OrganizationUser;

import java.util.List;

public interface OrganizationUserDAO {
    public List<?> getUserHierarchy() throws OrganizationMappingException;

    public void validateHierarchy() throws OrganizationMappingException;

    public void update(OrganizationUser user, String managerID) throws OrganizationMappingException;

    public void save(OrganizationUser user, String managerID) throws OrganizationMappingException;

    /**
     * Removes one user and keeps the subordinates, while deleteUserAndSubordinates removes the
     * whole subtree.
     */
    public void delete(String userID) throws OrganizationMappingException;

    public List<OrganizationUser> getUsers() throws OrganizationMappingException;

    public OrganizationUser getUser(String userID) throws OrganizationMappingException;

    public List<OrganizationUser> getUsers(List<String> userIDs) throws OrganizationMappingException;

    public void update(OrganizationUser user) throws OrganizationMappingException;

    public void updateLastSyncDate() throws OrganizationMappingException;

    public void deleteUserAndSubordinates(String userID) throws OrganizationMappingException;

    public void delete(OrganizationUser user) throws OrganizationMappingException;
    
    public void updateROOTRight()  throws OrganizationMappingException;
    
    public List<OrganizationUser> searchUserByIdOrName(String user) throws OrganizationMappingException;
}

/*
 * Implements role and realm persistence with Hibernate named queries and criteria on the session
 * bound to the caller's current context. ID, name and realm lookups pick a case-sensitive or
 * case-insensitive variant of each named query from Utils.isCaseSensitive, so both variants must
 * exist in the mapping. Most failures are wrapped in OrganizationMappingException with a message
 * key, but getRealm, getRoleCount and getLastSync log and return null or 0 instead. The writing
 * methods are synchronized on the DAO instance, which serializes them against each other within
 * one JVM but not against the unsynchronized reads.
 */
package com.selnoto.tempo.orgmapping.dao.impl;

import com.selnoto.tempo.orgmapping.constants.RoleType;
import com.selnoto.tempo.orgmapping.dao.OrganizationRoleDAO;
import com.selnoto.tempo.orgmapping.exception.OrganizationMappingException;
import com.selnoto.tempo.orgmapping.model.OrganizationRealm;
import com.selnoto.tempo.orgmapping.model.OrganizationRole;
import com.selnoto.tempo.orgmapping.model.Page;
import com.selnoto.tempo.orgmapping.util.Utils;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Projections;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository("orgMapping.roleDAO")
public class OrganizationRoleDAOImpl implements OrganizationRoleDAO {

    /**
     * Instance field rather than static, so each DAO instance holds its own reference to the same
     * named logger.
     */
    Logger log = Logger.getLogger(OrganizationRoleDAOImpl.class);

    @Autowired
    @Qualifier("orgMapping.sessionFactory")
    private SessionFactory sessionFactory;

    /**
     * getCurrentSession returns the session tied to the current context, so every method here must
     * run inside one, such as a transaction. Calls made in that context share this session and its
     * pending changes.
     */
    private Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    /**
     * Accepts any mapped entity, not only roles; Hibernate chooses insert or update from the
     * entity's identifier state. Failures raised during this call surface as
     * exception.update.role.
     */
    public synchronized void saveOrUpdate(Object organizationRole) throws OrganizationMappingException {
        try {
            getSession().saveOrUpdate(organizationRole);
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.update.role", "Exception in DAO while saving or updating role", e);
        }
    }

    /**
     * Always schedules an insert. Errors that Hibernate raises only when the session later flushes
     * happen after this method returns and are not wrapped here; the same holds for saveOrUpdate
     * and delete.
     */
    public synchronized void save(Object object) throws OrganizationMappingException {
        try {
            getSession().save(object);
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.add.role", "Exception in DAO while saving role", e);
        }
    }

    /**
     * Looks the role up first, so the ID is matched with the same case rule as getRole, and a
     * missing role fails with role.not.found before any delete is attempted.
     */
    public synchronized void delete(String roleID, int roleType) throws OrganizationMappingException {

        OrganizationRole organizationRole = getRole(roleID, roleType);
        if (organizationRole == null) {
            throw new OrganizationMappingException("role.not.found", "Role not found " + roleID);
        }

        try {
            getSession().delete(organizationRole);
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.delete.role", "Exception in DAO while deleting role " + roleID, e);
        }

    }

    /**
     * Returns everything the findRoles query yields, unpaged; getRoles(Page) runs the same query
     * through a window.
     */
    public List<OrganizationRole> getRoles() throws OrganizationMappingException {
        List<OrganizationRole> roles = null;
        Query query = null;
        try {
            query = getSession().getNamedQuery("findRoles");
            roles = query.list();
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.fetching.roles", "Exception in DAO while fetching roles", e);
        }
        return roles;
    }

    /**
     * uniqueResult gives null when nothing matches and throws when several rows match. In
     * case-insensitive mode, two roles of one type whose IDs differ only in case, such as "Admin"
     * and "admin", therefore end as exception.fetching.role.
     */
    public OrganizationRole getRole(String roleID, int roleType) throws OrganizationMappingException {
        OrganizationRole role = null;
        Query query = null;
        try {
            boolean isCaseSensitive = Utils.isCaseSensitive();
            if (isCaseSensitive) {
                query = getSession().getNamedQuery("findRoleByID").setString("roleID", roleID).setInteger("roleType", roleType);
            } else {
                query = getSession().getNamedQuery("findRoleByIDInSensitive").setString("roleID", roleID).setInteger("roleType", roleType);
            }
            role = (OrganizationRole) query.uniqueResult();
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.fetching.role", "Exception in DAO while fetching role " + roleID, e);
        }

        return role;
    }

    public List<OrganizationRole> getRoleByType(String roleType) throws OrganizationMappingException {
        List<OrganizationRole> roles = null;
        Query query = null;
        Integer type = null;
        try {
            // The name is compared ignoring case, so "internal" and "INTERNAL" both select
            // RoleType.INTERNAL's code; a null roleType throws NullPointerException here, which
            // the catch below also wraps.
            if (roleType.equalsIgnoreCase(RoleType.INTERNAL.getRoleType())) {
                type = RoleType.INTERNAL.getRoleCode();
            } else if (roleType.equalsIgnoreCase(RoleType.EXTERNAL.getRoleType())) {
                type = RoleType.EXTERNAL.getRoleCode();
            } else {
                // Thrown inside the try, so the caller receives it as the cause of
                // exception.fetching.role.type, with roleType as the message argument.
                throw new OrganizationMappingException("role.type.not.supported", "Role type not supported " + roleType);
            }
            query = getSession().getNamedQuery("findRoleByType").setInteger("roleType", type);
            roles = query.list();
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.fetching.role.type", "Exception in DAO while fetching roles of type " + roleType, e,
                    new Object[] { roleType });
        }

        return roles;
    }

    public List<OrganizationRole> getRoleByName(String roleName) throws OrganizationMappingException {
        List<OrganizationRole> roles = null;
        Query query = null;
        try {
            // Same case switch as getRole, but the result is a list because the name alone is
            // bound, with no type.
            boolean isCaseSensitive = Utils.isCaseSensitive();
            if (isCaseSensitive) {
                query = getSession().getNamedQuery("findRoleByName").setString("roleName", roleName);
            } else {
                query = getSession().getNamedQuery("findRoleByNameInSensitive").setString("roleName", roleName);
            }
            roles = query.list();
        } catch (Exception ex) {
            throw new OrganizationMappingException("exception.fetching.role.name", "Exception in DAO while fetching role of name " + roleName, ex,
                    new Object[] { roleName });
        }
        return roles;
    }

    public List<OrganizationRole> getInternalRoles() throws OrganizationMappingException {
        List<OrganizationRole> roles = null;
        Query query = null;

        try {
            // Runs the same query as getRoleByType with the INTERNAL code fixed, so no type name
            // is parsed.
            query = getSession().getNamedQuery("findRoleByType").setInteger("roleType", RoleType.INTERNAL.getRoleCode());
            roles = query.list();
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.fetching.internal.roles", "Exception in DAO while fetching internal roles ", e,
                    new Object[0]);
        }

        return roles;
    }

    public List<OrganizationRealm> getRealms() throws OrganizationMappingException {
        List<OrganizationRealm> realms = null;
        Query query = null;

        try {
            query = getSession().getNamedQuery("findRealms");
            realms = query.list();
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.fetching.realms", "Exception in DAO while fetching internal realms ", e,
                    new Object[0]);
        }

        return realms;
    }

    /**
     * Unlike the other lookups, failures here are only logged, so a caller sees null both when the
     * realm is absent and when the query failed.
     */
    public OrganizationRealm getRealm(String realmID) throws OrganizationMappingException {
        OrganizationRealm realm = null;
        Query query = null;
        try {
            boolean isCaseSensitive = Utils.isCaseSensitive();
            if (isCaseSensitive) {
                query = getSession().getNamedQuery("findRealm").setString("realmID", realmID);
            } else {
                query = getSession().getNamedQuery("findRealmInSensitive").setString("realmID", realmID);
            }
            realm = (OrganizationRealm) query.uniqueResult();
        } catch (Exception e) {
            log.error("Execption occurred while fetching realm " + realmID, e);
        }
        return realm;
    }

    /**
     * Counts every OrganizationRole row with a rowCount projection; on any error it logs and
     * returns 0, which a caller cannot tell apart from an empty table.
     */
    public long getRoleCount() {
        Criteria criteria = null;
        long count = 0;
        try{
            criteria = getSession().createCriteria(OrganizationRole.class)
                                   .setProjection(Projections.rowCount());
            count = (Long) criteria.uniqueResult();
        }catch(Exception e){
            log.error("Error occurred while counting organization roles ", e);
        }
       return count;
    }

    public List<OrganizationRole> getRoles(Page page) throws OrganizationMappingException {
        List<OrganizationRole> roles = null;
        Query query = null;
        try {
            query = getSession().getNamedQuery("findRoles");  
            // Pages are numbered from 1: page 3 with size 20 starts at row (3 - 1) * 20 = 40 and
            // returns at most 20 roles. A null page throws NullPointerException, which is reported
            // as exception.fetching.roles.
            query.setFirstResult((page.getRequiredPage() - 1) * page.getPageSize());
            query.setMaxResults(page.getPageSize());
            roles = query.list();
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.fetching.roles", "Exception in DAO while fetching roles", e);
        }
        return roles;
    }

    /**
     * Stamps the current time through the updateLastSyncDate named update; which rows it touches
     * is defined by that query, and getLastSync reads the value back from a single role.
     */
    public synchronized void updateLastSyncDate() throws OrganizationMappingException {
        Session session = null;
        try{
            session = getSession();
            session.getNamedQuery("updateLastSyncDate")
                   .setTimestamp("lastSync", new Date())
                   .executeUpdate();
        }catch(Exception e){
            throw new OrganizationMappingException("exception.update.sync.date", "Error occurred while updating sync date", e);
        }
    }

    public Date getLastSync(){
        Criteria criteria = null;
        OrganizationRole role = null;
        try{
            // setMaxResults(1) with no ordering takes whichever role the database returns first,
            // so the date read is that one role's. Null means there are no roles or the query
            // failed.
            criteria = getSession().createCriteria(OrganizationRole.class)
                                   .setMaxResults(1);
            role =  (OrganizationRole) criteria.uniqueResult();
            if(role == null){
                return null;
            }else{
                return role.getLastSync();
            }
        }catch(Exception e){
            log.error("Error occurred while fetching last sync date ", e);
        }
        return null;
    }
}

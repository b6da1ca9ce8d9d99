/*
 * Keeps organization users as a nested-set tree. Each user row holds a left and right number, a
 * user's subordinates lie between those two numbers, and users without a manager are placed under
 * the user "ROOT". save, both delete variants and the two-argument update read positions with
 * named queries, then run named bulk updates that renumber the other rows, and finally stamp
 * ROOT's last-update date. Each step depends on positions read earlier in the same method, so the
 * statements must run in the order written and in one session. The methods are synchronized so two
 * writers in this JVM do not interleave, and case-sensitive or case-insensitive query variants are
 * chosen by Utils.isCaseSensitive.
 */
package com.selnoto.tempo.orgmapping.dao.impl;

import com.selnoto.tempo.orgmapping.dao.OrganizationUserDAO;
import com.selnoto.tempo.orgmapping.exception.OrganizationMappingException;
import com.selnoto.tempo.orgmapping.model.OrganizationUser;
import com.selnoto.tempo.orgmapping.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.Transformers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;

@Repository("orgMapping.userDAO")
public class OrganizationUserDAOImpl implements OrganizationUserDAO {
    private static Logger log = Logger.getLogger(OrganizationUserDAOImpl.class);

    @Autowired
    @Qualifier("orgMapping.sessionFactory")
    private SessionFactory sessionFactory;

    private Session getSession() {
        return sessionFactory.getCurrentSession();
    }

    /**
     * Returns the raw rows of the getOrganizationHierarchy query, hence List<?>; their shape is
     * defined by that query.
     */
    public List<?> getUserHierarchy() throws OrganizationMappingException {
        try {
            return getSession().getNamedQuery("getOrganizationHierarchy").list();
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.fetching.user.hierarchy", "Exception in DAO while fetching user hierarchy", e);
        }
    }

    /**
     * Has no try block, so query errors reach the caller as Hibernate exceptions. Only a null or
     * empty user ID, as judged by StringUtils.isEmpty, becomes invalid.hierarchy.
     */
    public synchronized void validateHierarchy() throws OrganizationMappingException {
        String userID = (String) getSession().getNamedQuery("validateHeirarchy").uniqueResult();
        if (StringUtils.isEmpty(userID)) {
            log.error("Not able to perform requested operation as it may lead to inconsistent user hierarchy.");
            throw new OrganizationMappingException("invalid.hierarchy",
                    "Not able to perform requested operation as it may lead to inconsistent user hierarchy.");
        }
    }

    /**
     * Writes the user's own fields, then relocates the user's subtree under managerID by
     * renumbering positions through named updates. width + 1 is the number of positions the
     * subtree occupies: left 4 and right 7 give width 3, so 4 is the shift passed to each
     * adjustment.
     */
    public synchronized void update(OrganizationUser user, String managerID) throws OrganizationMappingException {
        try {
            Object object = null;
	    boolean isCaseSensitive = Utils.isCaseSensitive();
	    Session session = getSession();
            session.update(user);
	    if (isCaseSensitive) {
                object = session.getNamedQuery("selectLRForUser")
				.setString("userID", user.getUserID())
			        .uniqueResult();
	    } else {
                object = session.getNamedQuery("selectLRForUserInSensitive")
                            .setString("userID", user.getUserID())
                            .uniqueResult();
	    }
            // Assumes the user exists: with no row, uniqueResult is null and this cast leads to a
            // NullPointerException, reported as exception.update.user.
            Object[] row = (Object[]) object;
            int left = (Integer) row[0];
            int right = (Integer) row[1];
            int width = right - left;

            // A null manager means the top level, so the subtree goes under ROOT.
            managerID = managerID != null ? managerID : "ROOT";
	    if (isCaseSensitive) {
                object = session.getNamedQuery("selectLForUser").setString("userID", managerID).uniqueResult();
	    } else {
                object = session.getNamedQuery("selectLForUserInSensitive").setString("userID", managerID).uniqueResult();
	    }
            int managerLeft = (Integer) object;

            // move the left and right of the users between left and right of the updated user
            // to unique values
            session.getNamedQuery("updateUsersToUniqueLR")
                   .setInteger("left", left)
                   .setInteger("right", right)
                   .executeUpdate();

            // adjust the R beyond right for the updated user
            session.getNamedQuery("adjustRToLeftForUpdateUser")
                   .setInteger("width", width + 1)
                   .setInteger("right", right)
                   .executeUpdate();

            session.getNamedQuery("adjustLToLeftForUpdateUser")
                   .setInteger("width", width + 1)
                   .setInteger("right", right)
                   .executeUpdate();

            // the manager's left may have moved, read it again
            if (isCaseSensitive) {
                object = session.getNamedQuery("selectLForUser").setString("userID", managerID).uniqueResult();
	    } else {
                object = session.getNamedQuery("selectLForUserInSensitive").setString("userID", managerID).uniqueResult();
	    }
            managerLeft = (Integer) object;

            // Both shifts use the freshly read managerLeft as their reference, the same anchor
            // save uses when it inserts a new user just after the manager's left.
            session.getNamedQuery("adjustRToRightForUpdateUser")
                   .setInteger("width", width + 1)
                   .setInteger("left", managerLeft)
                   .executeUpdate();

            session.getNamedQuery("adjustLToRightForUpdateUser")
                   .setInteger("width", width + 1)
                   .setInteger("left", managerLeft)
                   .executeUpdate();

            // Comes after the two shifts above, so the subtree's rows are placed only once
            // positions beside the manager have been moved out of the way.
            session.getNamedQuery("adjustRForUpdatedUser")
                   .setInteger("left", managerLeft)
                   .executeUpdate();

            session.getNamedQuery("adjustLForUpdatedUser")
                   .setInteger("left", managerLeft)
                   .executeUpdate();

            // Every method here that renumbers positions ends by stamping ROOT's lastUpdate, so
            // one row records when the hierarchy last changed.
            session.getNamedQuery("updateLastUpdatedDateForRoot")
                   .setTimestamp("lastUpdate", new Date())
                   .setString("userID", "ROOT")
                   .executeUpdate();

        } catch (Exception e) {
            throw new OrganizationMappingException("exception.update.user", "Exception in DAO while saving or updating user", e);   
        }
    }

    /**
     * Writes only the user's own fields and leaves positions untouched; unlike the two-argument
     * form, it does not stamp ROOT's lastUpdate.
     */
    public synchronized void update(OrganizationUser user) throws OrganizationMappingException {
        try {
            Session session = getSession();
            session.update(user);
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.update.user", "Exception in DAO while saving or updating user", e);
        }
    }

    /**
     * Removes the row with no renumbering, unlike delete(String) and deleteUserAndSubordinates,
     * which adjust the positions of the remaining users.
     */
    public synchronized void delete(OrganizationUser user) throws OrganizationMappingException {
        try {
            Session session = getSession();
            session.delete(user);
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.delete.user", "Exception in DAO while deleting user", e);
        }
    }

    public synchronized void save(OrganizationUser user, String managerID) throws OrganizationMappingException {
        try {
            Object object = null;
	    boolean isCaseSensitive = Utils.isCaseSensitive();
	    Session session = getSession();
            // A null manager places the new user under ROOT.
            managerID = managerID != null ? managerID : "ROOT";
	    if (isCaseSensitive) {
                object = getSession().getNamedQuery("selectLForUser").setString("userID", managerID).uniqueResult();
	    } else {
                object = getSession().getNamedQuery("selectLForUserInSensitive").setString("userID", managerID).uniqueResult();
	    }
            // A missing manager makes uniqueResult null, and this unboxing throws
            // NullPointerException, reported as exception.add.user before anything is written.
            int left = (Integer) object;

            session.getNamedQuery("updateRightForNewUser")
                   .setInteger("left", left)
                   .executeUpdate();

            session.getNamedQuery("updateLeftForNewUser")
                   .setInteger("left", left)
                   .executeUpdate();
            // The user takes the two positions just after the manager's left: a manager at left 1
            // gives the new user left 2 and right 3, making it a leaf directly under the manager.
            // The two updates above must run first so these positions are free.
            user.setLeft(left + 1);
            user.setRight(left + 2);
            session.save(user);
            session.getNamedQuery("updateLastUpdatedDateForRoot")
                   .setTimestamp("lastUpdate", new Date())
                   .setString("userID", "ROOT")
                   .executeUpdate();
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.add.user", "Exception in DAO while saving a user", e);
        }
    }

    public synchronized void delete(String userID) throws OrganizationMappingException {
        try {
	    Object object = null;
	    boolean isCaseSensitive = Utils.isCaseSensitive();
            Session session = getSession();
            // The not-found exception is thrown inside the try, so callers receive it as the cause
            // of exception.delete.user.
            OrganizationUser organizationUser = getUser(userID);
            if (organizationUser == null) {
                throw new OrganizationMappingException("user.not.found", "user not found " + userID);
            }
	    if (isCaseSensitive) {
                object = session.getNamedQuery("selectLRForUser")
				.setString("userID", userID)
				.uniqueResult();
	    } else {
                object = session.getNamedQuery("selectLRForUserInSensitive")
                            .setString("userID", userID)
                            .uniqueResult();
	    }
            // Positions are read before the row is deleted, because the updates below need them
            // afterwards.
            Object[] row = (Object[]) object;
            int left = (Integer) row[0];
            int right = (Integer) row[1];
            // delete the user with userID
            session.delete(organizationUser);

            // adjust the left and right: left and right of the subordinates first,
            // then the right and the left of the remaining users
            session.getNamedQuery("updateLRForDeleteUser")
                   .setInteger("left", left)
                   .setInteger("right", right)
                   .executeUpdate();

            session.getNamedQuery("UpdateRForDeleteUser")
                   .setInteger("right", right)
                   .executeUpdate();

            // Receives the deleted user's old right under its left parameter, so both this update
            // and the one above are bounded by that right.
            session.getNamedQuery("UpdateLForDeleteUser")
                   .setInteger("left", right)
                   .executeUpdate();

            session.getNamedQuery("updateLastUpdatedDateForRoot")
                   .setTimestamp("lastUpdate", new Date())
                   .setString("userID", "ROOT")
                   .executeUpdate();
         } catch (Exception e) {
             throw new OrganizationMappingException("exception.delete.user", "Exception in DAO while deleting user", e);
         }
    }

    /**
     * Unfiltered and unpaged; the order is whatever findUsers defines.
     */
    public List<OrganizationUser> getUsers() throws OrganizationMappingException {
        List<OrganizationUser> users = null;
        Query query = null;
        try {
            query = getSession().getNamedQuery("findUsers");
            users = query.list();
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.fetching.users", "Error occurred while fetching users ", e);
        }
        return users;
    }

    /**
     * Returns null when no user matches. In case-insensitive mode the ID is bound as given, and
     * several case variants of one ID make uniqueResult throw, reported as
     * exception.fetching.user.
     */
    public OrganizationUser getUser(String userID) throws OrganizationMappingException {
        OrganizationUser user = null;
        Query query = null;
        try {
	    boolean isCaseSensitive = Utils.isCaseSensitive();
	    Session session = getSession();
	    if (isCaseSensitive) {
                query = session.getNamedQuery("findUser").setString("userID", userID);
	    } else {
                query = session.getNamedQuery("findUserInSensitive").setString("userID", userID);
	    }
            user = (OrganizationUser) query.uniqueResult();
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.fetching.user", "Error occurred while fetching user " + userID, e, new Object[] { userID });
        }
        return user;
    }

    public List<OrganizationUser> getUsers(List<String> userIDs) throws OrganizationMappingException {
        List<OrganizationUser> users = null;
        Query query = null;
        try {
	    boolean isCaseSensitive = Utils.isCaseSensitive();
	    Session session = getSession();
	    if (isCaseSensitive) {
                query = session.getNamedQuery("getUsers").setParameterList("userIDs", userIDs);
	    } else {
                // Only in case-insensitive mode are the IDs lowered before binding, so
                // getUsersInSensitive receives only lower-case IDs. A null element throws
                // NullPointerException, which is wrapped below.
                List<String> userIDsLower = new ArrayList<String>();
		for(String userID : userIDs) {
                    userIDsLower.add(userID.toLowerCase());
		}
                query = session.getNamedQuery("getUsersInSensitive").setParameterList("userIDs", userIDsLower);
	    }
            users = query.list();
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.fetching.user", "Error occurred while fetching users " + userIDs, e, new Object[] { userIDs });
        }
        return users;
    }

    /**
     * Stamps ROOT's lastSync, a value separate from the lastUpdate stamped after structural
     * changes.
     */
    public synchronized void updateLastSyncDate() throws OrganizationMappingException {
        Session session = null;

        try {
            session = getSession();
            session.getNamedQuery("updateLastSyncDateForRoot")
                   .setTimestamp("lastSync", new Date())
                   .setString("userID", "ROOT")
                   .executeUpdate();
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.sync.users", "Error occurred while sync users", e);
        }
    }

    public synchronized void deleteUserAndSubordinates(String userID) throws OrganizationMappingException {
        Object object = null;
        // Runs outside the try, so getUser's own errors and user.not.found reach the caller
        // unwrapped, unlike in delete(String).
        OrganizationUser organizationUser = getUser(userID);

        if (organizationUser == null) {
            throw new OrganizationMappingException("user.not.found", "user not found " + userID);
        }
        try {
	    boolean isCaseSensitive = Utils.isCaseSensitive();
            Session session = getSession();
	    if (isCaseSensitive) {
                object = session.getNamedQuery("selectLRForUser")
				.setString("userID", userID)
			       .uniqueResult();
	    } else {
                object = session.getNamedQuery("selectLRForUserInSensitive")
                            .setString("userID", userID)
                            .uniqueResult();
	    }

            Object[] row = (Object[]) object;

            int left = (Integer) row[0];
            int right = (Integer) row[1];
            // width counts the positions the whole subtree occupies: left 4 and right 9 give 9 - 4
            // + 1 = 6, the amount passed to both adjustments for rows beyond right.
            int width = right - left + 1;

            // The user's row goes through the session, while its subordinates are removed by the
            // bulk delete bounded by the same left and right.
            session.delete(organizationUser);

            session.getNamedQuery("deleteUserSubordinates")
                   .setInteger("left", left)
                   .setInteger("right", right)
                   .executeUpdate();

            // adjust R after removing the subtree
            session.getNamedQuery("updateUserSubordinatesRight")
                   .setInteger("width", width)
                   .setInteger("right", right)
                   .executeUpdate();

            // adjust L after removing the subtree
            session.getNamedQuery("updateUserSubordinatesLeft")
                   .setInteger("width", width)
                   .setInteger("right", right)
                   .executeUpdate();

            session.getNamedQuery("updateLastUpdatedDateForRoot")
                   .setTimestamp("lastUpdate", new Date())
                   .setString("userID", "ROOT")
                   .executeUpdate();

        } catch (Exception e) {
            throw new OrganizationMappingException("exception.delete.user", "Exception in DAO while deleting user and subordinates ", e);
        }
    }

    /**
     * Touches only ROOT's right; the new value is computed by the updateRightRoot named query.
     */
    public synchronized void updateROOTRight() throws OrganizationMappingException {
        Session session = null;
        try {
            session = getSession();
            session.getNamedQuery("updateRightRoot")
                   .setString("userID", "ROOT")
                   .executeUpdate();

        } catch (Exception e) {
            throw new OrganizationMappingException("exception.updating.root", "Error occurred while updating ROOT's right", e);
        }
    }

    /**
     * Returns partial users: the projection keeps userID and name, and aliasToBean fills new
     * OrganizationUser objects with just those two fields, leaving the others at their defaults.
     */
    public List<OrganizationUser> searchUserByIdOrName(String user) throws OrganizationMappingException {
        Session session = null;
        List<OrganizationUser> organizationUsers = null;

        try {
            session = getSession();
            Criteria criteria = session.createCriteria(OrganizationUser.class);

            criteria.setProjection(Projections.projectionList()
                                              .add(Projections.property("userID"),"userID")
                                              .add(Projections.property("name"),"name"));

            criteria.setResultTransformer(Transformers.aliasToBean(OrganizationUser.class));
            Disjunction or = Restrictions.disjunction();
            // ilike with MatchMode.ANYWHERE matches the text anywhere and ignores case in either
            // field, so "ann" finds both the user ID "ANN01" and the name "Joanne".
            or.add(Restrictions.ilike("userID", user, MatchMode.ANYWHERE));
            or.add(Restrictions.ilike("name", user, MatchMode.ANYWHERE));     

            criteria.add(or);

            organizationUsers = criteria.list();
        } catch (Exception e) {
            throw new OrganizationMappingException("exception.search.user", "Error occurred while searching user ", e);
        }
        return organizationUsers;
    }
}

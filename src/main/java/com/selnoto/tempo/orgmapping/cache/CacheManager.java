package com.selnoto.tempo.orgmapping.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * CacheManager provides the methods to perform the cache operations like creating the
 * cache map from a list of result rows, getting the organization map based on user ID
 * and updating the organization map.
 */
public class CacheManager {

    Logger log = Logger.getLogger(CacheManager.class);

    private OrganizationHierarchy hierarchy;

    private Date lastUpdated;

    /**
     * Returns the last updated time of the cache manager.
     *
     * @return Date last updated time.
     */
    public Date getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Sets the last updated time of the cache manager.
     *
     * @param lastUpdated Date last updated time.
     */
    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    /**
     * Loads the organization hierarchy to the cache from the given list of result rows.
     * Each row must contain the user ID and the level in the organization hierarchy of
     * that particular user, and the rows must be ARRANGED IN THE LEVEL ORDER. So the
     * building of the cache map is done based on the level information of the user.
     * i.e if a user is at level 2 in the input list, its manager should be one of the
     * users at level 1 since all the users are in level order.
     *
     * @param srcHierarchy List<?> list of result rows.
     */
    public void loadOrganizationHierarchy(List<?> srcHierarchy) {
        // -1 marks that no row has been read yet. Stored node levels come from the tree, not from
        // the row values; only the step between consecutive rows matters.
        int prevLevel = -1;
        OrganizationNode prevNode = null;
        // The tree is replaced before the input check. A null or empty list therefore leaves a
        // cache holding only ROOT, and lastUpdated is left unchanged.
        this.hierarchy = new OrganizationHierarchy();

        if ((srcHierarchy == null) || (srcHierarchy.size() <= 0)) {
            return;
        }

        for (Object obj : srcHierarchy) {
            // Each row must be an Object[] of {String userID, Long level}; any other shape fails
            // the casts.
            Object[] objArray = (Object[]) obj;
            String userID = (String) objArray[0];
            int currentLevel = ((Long) objArray[1]).intValue();

            if (prevLevel == -1) {  // If the current node is the first node.
                prevNode = hierarchy.addUserNode(userID, null);
                prevLevel = currentLevel;
                continue;
            }

            if (prevLevel == currentLevel) { // If the current node is at the same level of the last node
                // A sibling shares the previous row's manager. For a top-level row that manager is
                // ROOT, and addUserNode resolves the ID "ROOT" back to the root node through its
                // map.
                prevNode = hierarchy.addUserNode(userID, prevNode.getManager().getUserID());
                prevLevel = currentLevel;
                continue;
            }

            if (prevLevel < currentLevel) { // If the current node is at one level below the last node
                // Any increase in level, even by more than one, makes this row a direct
                // subordinate of the previous row.
                prevNode = hierarchy.addUserNode(userID, prevNode.getUserID());
                prevLevel = currentLevel;
                continue;
            }

            // Climbs one manager per level of difference, starting from the previous row's
            // manager. Example: the previous row is at level 3 and this row is at level 1. The
            // walk starts at the level 2 manager and climbs twice, reaching the node above level
            // 1, and attaches the row there. So a row may only return to a level already open on
            // the current path.
            OrganizationNode parent = prevNode.getManager(); // If the current node is at a higher level than the last node
            for (int i = 0; i < (prevLevel - currentLevel); i++) {
                parent = parent.getManager();
            }
            prevNode = hierarchy.addUserNode(userID, parent.getUserID());
            prevLevel = currentLevel;
        }

        if (log.isDebugEnabled()) {
            hierarchy.printHierarchy();
        }

        this.lastUpdated = new Date();

        log.info("Organization hierarchy cache has been loaded.");
    }

    /**
     * Returns the map of organization hierarchy whose value contains the List of users. The input
     * parameter given is the depth of the tree expected for the Map. This method does a level order
     * traversal of the hierarchy tree and adds the current user object with the list of subordinates
     * to the Map. In the result Map, each entry contains the valid userID as key and
     * List of userID as value. Here each entry represents the subtree of the original tree with userID
     * as root which will be the key of the Map entry.
     *
     * @param level int depth of the hierarchy tree expected for the map.
     * @return Map<String, List<String>> organization hierarchy map.
     */
    public Map<String, List<String>> getOrganizationHierarchy(int level) {
        // With no userID the result starts from ROOT, so the map includes a "ROOT" key.
        return getOrganizationHierarchy(null, level);
    }

    /**
     * Returns the map of organization hierarchy whose value contains the List of users. The input
     * parameters given is the userID and depth of the tree expected for the Map. This method does
     * a level order traversal of the hierarchy tree and adds the current user object with the list
     * of subordinates to the Map. In the result Map, each entry contains the valid userID as key
     * and List of userID as value. Here each entry represents the subtree of the original tree with
     * userID as root which will be the key of the Map entry.
     *
     * @param userID String userID as root.
     * @param level  int depth of the hierarchy tree expected for the map.
     * @return Map<String, List<String>> organization hierarchy map.
     */
    public Map<String, List<String>> getOrganizationHierarchy(String userID, int level) {
        Map<String, List<String>> userMap = new HashMap<String, List<String>>();
        // PriorityQueue polls nodes in userID order, not strictly level by level. The map comes
        // out the same either way, because each node's list is filled only from its own
        // subordinates.
        Queue<OrganizationNode> queue = new PriorityQueue<OrganizationNode>();

        OrganizationNode rootNode = null;

        if ((userID != null) && (!userID.isEmpty())) {
            // Level -1 copies the full subtree. Level 0 copies the start node and its direct
            // subordinates, and level n reaches n+1 levels below it. Anything below -1 copies the
            // start node alone.
            rootNode = getUserHierarchy(userID, level);
        } else {
            rootNode = getUserHierarchy(level);
        }

        // A user that is not in the tree gives an empty map.
        if (rootNode == null) {
            return userMap;
        }

        userMap.put(rootNode.getUserID(), new ArrayList<String>());
        queue.offer(rootNode);

        while (!queue.isEmpty()) {
            OrganizationNode currentNode = queue.poll();
            List<OrganizationNode> subordinates = currentNode.getSubordinates();
            for (OrganizationNode child : subordinates) {
                // This entry exists because every node gets its list before it is queued.
                userMap.get(currentNode.getUserID()).add(child.getUserID());
                userMap.put(child.getUserID(), new ArrayList<String>());
                queue.offer(child);
            }
        }

        return userMap;
    }

    /**
     * Returns the user hierarchy tree by traversing through the organization hierarchy tree
     * according to the input depth and returns the clone of the organization hierarchy tree.
     *
     * @param level int depth of the hierarchy tree expected.
     * @return OrganizationNode the clone of the organization hierarchy tree according to the depth.
     */
    private OrganizationNode getUserHierarchy(int level) {
        OrganizationNode rootNode = hierarchy.getUserNode("ROOT");
        if (rootNode == null) {
            return null;
        }

        return (level == -1) ? rootNode.clone() : rootNode.clone(level);
    }

    /**
     * Returns the user hierarchy tree by traversing through the organization hierarchy tree
     * according to the input depth and returns the clone of the subtree of the organization
     * hierarchy tree. This subtree starts with the user node of the given userID.
     *
     * @param userID String userID to identify the sub tree.
     * @param level  int depth of the hierarchy tree expected.
     * @return OrganizationNode the clone of the organization hierarchy tree according to the userID and depth.
     */
    private OrganizationNode getUserHierarchy(String userID, int level) {
        OrganizationNode userNode = hierarchy.getUserNode(userID);
        if (userNode == null) {
            return null;
        }

        return (level == -1) ? userNode.clone() : userNode.clone(level);
    }

    /**
     * Returns the userID of the manager of the given userID.
     *
     * @param userID String identifies the user.
     * @return String userID of the manager of the given ID.
     */
    public String getManager(String userID) {
        OrganizationNode manager = hierarchy.getManagerNode(userID);
        // Returns null both for an unknown user and for a user whose manager is ROOT.
        return (manager != null) ? manager.getUserID() : null;
    }

    /**
     * Returns the userID of the given userID.
     *
     * @param userID String identifies the user.
     * @return String userID.
     */
    public String getUser(String userID) {
        OrganizationNode user = hierarchy.getUserNode(userID);
        // Returns the ID as stored, which is lower-case when the hierarchy is case-insensitive.
        return (user != null) ? user.getUserID() : null;
    }

    /**
     * Adds the user with the given userID to the organization hierarchy tree which will be listed
     * under the manager with given managerID and changes the last updated time of the cache.
     *
     * @param userID    String identifies the user.
     * @param managerID String identifies the manager.
     */
    public void addUser(String userID, String managerID) {
        hierarchy.addUserNode(userID, managerID);
        this.lastUpdated = new Date();
    }

    /**
     * Updates the user with the given userID to the organization hierarchy tree with the manager
     * of the given managerID and changes the last updated time of the cache.
     *
     * @param userID    String identifies the user.
     * @param managerID String identifies the manager.
     */
    public void updateUser(String userID, String managerID) {
        hierarchy.updateUserNode(userID, managerID);
        // lastUpdated advances even when the update resolves to NO_CHANGE or INVALID_CASE.
        this.lastUpdated = new Date();
    }

    /**
     * Deletes the user with the given userID from the organization hierarchy tree and changes the last
     * updated time of the cache.
     *
     * @param userID String identifies the user.
     */
    public void deleteUser(String userID) {
        hierarchy.deleteUserNode(userID);
        this.lastUpdated = new Date();
    }

    /**
     * Returns the List of userID of subordinates of the given userID.
     *
     * @param userID String identifies the user.
     * @return List<String> list of userID of subordinates of the given userID.
     */
    public List<String> getSubordinates(String userID) {
        // Only direct subordinates are listed; an unknown user yields an empty list.
        List<String> subordinates = new ArrayList<String>();

        OrganizationNode user = hierarchy.getUserNode(userID);
        if (user != null) {
            for (OrganizationNode child : user.getSubordinates()) {
                subordinates.add(child.getUserID());
            }
        }

        return subordinates;
    }

    public void deleteUserAndSubordinates(String userID, Set<String> subordinates) {
        // The whole subtree under userID is detached, but only the IDs in the given set are
        // dropped from the lookup map.
        hierarchy.deleteUserAndSubordinatesNode(userID, subordinates);
        this.lastUpdated = new Date();
    }
}

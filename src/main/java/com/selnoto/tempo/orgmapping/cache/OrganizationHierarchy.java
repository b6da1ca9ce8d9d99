package com.selnoto.tempo.orgmapping.cache;

import com.selnoto.tempo.orgmapping.util.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * OrganizationHierarchy manages a tree which represents the organization hierarchy of the
 * users preserving the parent child relationship between any two users. This tree has a
 * "ROOT" node as the ultimate parent node of all users.
 */
class OrganizationHierarchy {

    Logger log = Logger.getLogger(OrganizationHierarchy.class);

    private OrganizationNode root;

    private boolean isCaseSensitive;

    /**
     * Maps userID to node. Only addUserNode and updateManager use it, to find or register
     * managers; every other lookup walks the tree from root.
     */
    private Map<String, OrganizationNode> userMap;

    /**
     * Constructor. It initialise the root node of the tree with userID as "ROOT",
     * level as zero and manager as null. It also initialise the MAP for locating
     * the user node by its userID.
     */
    public OrganizationHierarchy() {
        this.root = new OrganizationNode("ROOT");
        this.root.setLevel(0);
        this.userMap = new HashMap<String, OrganizationNode>();
        this.userMap.put(root.getUserID(), root);
        // Read once, so this tree keeps the setting it was built with. CacheManager sees a new
        // value only when it loads a fresh hierarchy.
        this.isCaseSensitive = Utils.isCaseSensitive();
    }

    /**
     * Adds a new user with the given userID to the tree structure under the manager
     * node with the given managerID. It creates the dummy manager node with the given
     * managerID if there is no user with that managerID already present in the map.
     *
     * @param userID    String identifies a user.
     * @param managerID String identifies a manager.
     * @return OrganizationNode the user node, or null if the userID is null or empty.
     */
    public OrganizationNode addUserNode(String userID, String managerID) {
        if ((userID == null) || (userID.isEmpty())) {
            return null;
        }

        // When case-insensitive, every ID except the literal "ROOT" is stored lower-cased. Here
        // "ROOT" as a manager ID therefore finds the root node in userMap.
        if ((!isCaseSensitive) && (!userID.equals("ROOT"))) {
            userID = userID.toLowerCase();
        }

        // A node already made for this ID, such as a placeholder manager, is moved with its
        // subordinates rather than duplicated.
        OrganizationNode user = userMap.get(userID);
        if (user == null) {
            user = new OrganizationNode(userID);
        } else {
            user.getManager().removeSubordinate(user);
        }
        if ((managerID != null) && (!managerID.isEmpty())) {

            if ((!isCaseSensitive) && (!managerID.equals("ROOT"))) {
                managerID = managerID.toLowerCase();
            }

            // The manager is looked up in userMap, not by walking the tree.
            OrganizationNode manager = userMap.get(managerID);
            // An unknown manager becomes a placeholder at level 1 directly under ROOT. Later adds
            // naming the same manager reuse it.
            if (manager == null) {  // If the manager node is not present in the tree
                manager = new OrganizationNode(managerID);
                manager.setLevel(root.getLevel() + 1);
                manager.setManager(root);
                userMap.put(managerID, manager);
            }
            // The level is taken from the manager's current level, not from any input value.
            user.setLevel(manager.getLevel() + 1);
            user.setManager(manager);
        } else { // No manager associated with this user. So, make it as the child node of root.
            user.setLevel(root.getLevel() + 1);
            user.setManager(root);
        }

        userMap.put(userID, user);
        return user;
    }

    /**
     * Deletes the user node from the tree for the given userID. It deletes the user node
     * from the tree and associate its subordinates under its manager and updates the userMap
     * with the help of getUserNode(OrganizationNode, String) traversal method. After updating
     * the tree structure and Map, it disassociates the user node from its manager and
     * subordinates.
     *
     * @param userID String identifies a user.
     * @return OrganizationNode the deleted user node.
     */
    public OrganizationNode deleteUserNode(String userID) {

        if (!isCaseSensitive) {
            userID = userID.toLowerCase();
        }

        // Get the OrganizationNode of the user to be deleted using Depth First Search
        OrganizationNode user = getUserNode(root, userID);

        // Using the deleting node, get its manager to associate its subordinates
        OrganizationNode manager = user.getManager();

        // Remove the deleting node from its manager children collection
        manager.removeSubordinate(user);

        // Get all the subordinates of the deleting node and associate them under its manager
        for (OrganizationNode subord : user.getSubordinates()) {
            // setManager appends to the manager's list, not to user's, so the list being iterated
            // is not modified.
            subord.setLevel(manager.getLevel() + 1);
            subord.setManager(manager);
        }

        // After this the returned node has a null manager and a null subordinates list, so
        // iterating its subordinates fails.
        user.setManager(null);
        user.setSubordinates(null);

        // Remove the deleting node from the userMap also
        userMap.remove(userID);

        return user;
    }

    /**
     * Updates the user node with the given userID to the tree structure under the manager
     * node with the given managerID. First identifies the actual case of the update operation
     * and does the update operation as per the identified case as follows:
     * - If a new user is added to an existing manager, then it creates a new user node and
     * add it as subordinate of the given manager node.
     * - If a new user node is added for a non existing manager node, then it creates a new
     * user node and dummy manager node and add them accordingly.
     * - If a new user having no manager is added then it creates a new user node and make
     * it as child node of the root.
     * - If an old user node changes its manager then it removes the old reference and
     * associate the user with the new manager, keeping its subordinates.
     * - If an old user node is added without any new manager, it promotes the user node to top
     * as a node under the ROOT node.
     * - If an old user node has no change, it will not modify the current hierarchy structure of
     * the tree.
     * - If an old user and manager switches the position, it re arranges the picture of the tree
     * according to the switching position.
     *
     * @param userID    String identifies a user.
     * @param managerID String identifies a manager.
     */
    public void updateUserNode(String userID, String managerID) {
        // The case is decided from the tree as it stands before any change.
        UpdationCase updateCase = identifyUpdationCase(userID, managerID);

        switch (updateCase) {
            case NO_CHANGE:
                break;

            case NEW_USER_NEW_MANAGER:
            case NEW_USER_OLD_MANAGER:
            case NEW_USER_ONLY:
                addUserNode(userID, managerID);
                break;

            case OLD_USER_ONLY:
                promoteToTop(userID);
                break;

            case OLD_USER_NEW_MANAGER:
            case DIFFERENT_HIERARCHY:
                updateManager(userID, managerID);
                break;

            case ROLE_SWAP:
                swapPositions(userID, managerID);
                break;

            case INVALID_CASE:
            default:
                break;
        }
    }

    /**
     * Returns the manager node of the user with the given userID. This method iterates inside
     * the tree to get the node corresponding to the input userID and returns its manager node.
     * This method makes use of the DFS traversal to identify the given userID inside the nodes.
     *
     * @param userID String identifies a user.
     * @return OrganizationNode the manager node.
     */
    public OrganizationNode getManagerNode(String userID) {
        OrganizationNode user = getUserNode(this.root, userID);
        if (user != null) {
            OrganizationNode manager = user.getManager();
            // A user directly under ROOT is reported as having no manager.
            if (manager != root) {
                return manager;
            }
        }
        return null;
    }

    /**
     * Returns the user node of the user with the given userID. This method iterates inside
     * the tree to get the node corresponding to the input userID and returns it.
     * This method makes use of the DFS traversal to identify the given userID inside the nodes.
     *
     * @param userID String identifies a user.
     * @return OrganizationNode the user node.
     */
    public OrganizationNode getUserNode(String userID) {
        return getUserNode(this.root, userID);
    }

    /**
     * Returns the user node of the user with the given userID. This method uses the DFS
     * traversal of the given node in the tree. It iterates inside the tree to get the node
     * corresponding to the input userID and returns it.
     *
     * @param userID String identifies a user.
     * @param user   OrganizationNode to search the given userID.
     * @return OrganizationNode the user node.
     */
    private OrganizationNode getUserNode(OrganizationNode user, String userID) {
        // The search is depth first, so the first node in pre-order with a matching ID is
        // returned. A null ID matches no node.
        if ((!isCaseSensitive) && (userID != null) && (!userID.equals("ROOT"))) {
            userID = userID.toLowerCase();
        }

        if (user.getUserID().equals(userID)) {
            return user;
        }
        for (OrganizationNode node : user.getSubordinates()) {
            OrganizationNode found = getUserNode(node, userID);
            if (found != null) {
                return found;
            }
        }

        return null;
    }

    /**
     * Iterates inside the tree to print the content in the tree for debugging purpose.
     */
    public void printHierarchy() {
        printHierarchy(this.root);
    }

    /**
     * Iterates inside the given node to print the content in the tree for debugging purpose.
     *
     * @param manager OrganizationNode tree the traverse.
     */
    public void printHierarchy(OrganizationNode manager) {
        for (OrganizationNode node : manager.getSubordinates()) {
            log.debug(node.getUserID() + ":" + node.getLevel());
            printHierarchy(node);
        }
    }

    /**
     * Identifies the actual update operation between the given user with managerID on the
     * current organization hierarchy.
     *
     * @param userID    String identifies the user.
     * @param managerID String identifies the manager.
     * @return UpdationCase Possible updation cases.
     */
    private UpdationCase identifyUpdationCase(String userID, String managerID) {

        OrganizationNode user = getUserNode(root, userID);
        OrganizationNode manager = getUserNode(root, managerID);

        // The lookups above already ran; a null userID simply finds no node.
        if ((userID == null) || (userID.isEmpty())) {
            return UpdationCase.INVALID_CASE;
        }

        // The order of these checks matters, because only the later branches may dereference user
        // and manager. NO_CHANGE applies when the named manager is already the user's manager.
        // ROLE_SWAP applies when the named manager is anywhere below this user.
        if ((user == null) && ((managerID == null) || (managerID.isEmpty()))) {
            return UpdationCase.NEW_USER_ONLY;
        } else if ((user == null) && (manager == null)) {
            return UpdationCase.NEW_USER_NEW_MANAGER;
        } else if ((user == null) && (manager != null)) {
            return UpdationCase.NEW_USER_OLD_MANAGER;
        } else if ((user != null) && ((managerID == null) || (managerID.isEmpty()))) {
            return UpdationCase.OLD_USER_ONLY;
        } else if ((user != null) && (manager == null)) {
            return UpdationCase.OLD_USER_NEW_MANAGER;
        } else if (user.getManager().equals(manager)) {
            return UpdationCase.NO_CHANGE;
        } else if (getUserNode(user, managerID) != null) {
            return UpdationCase.ROLE_SWAP;
        }
        return UpdationCase.DIFFERENT_HIERARCHY;
    }

    /**
     * Promotes the given user node to the top and set it as child of ROOT node.
     *
     * @param userID String identifies the user.
     */
    private void promoteToTop(String userID) {
        OrganizationNode user = getUserNode(root, userID);
        // setManager does not remove a node from its old manager's list. The node has to be
        // removed here first, or it would be listed under both managers.
        user.getManager().removeSubordinate(user);
        user.setLevel(root.getLevel() + 1);
        user.setManager(root);
    }

    /**
     * Changes the manager of an existing user to the new manager with the given managerID.
     * Creates a new node for the new manager if the manager node is not present in the tree
     * for the given managerID. Assigns the new manager of the user.
     *
     * @param userID    String identifies the user.
     * @param managerID String identifies the new manager.
     */
    private void updateManager(String userID, String managerID) {
        OrganizationNode user = getUserNode(root, userID);

        OrganizationNode oldManager = user.getManager();
        // Removed before reattaching, since setManager only appends to the new manager's list.
        oldManager.removeSubordinate(user);

        OrganizationNode newManager = getUserNode(root, managerID);
        if (newManager == null) {
            // The new manager is not in the tree yet, so create it under ROOT
            if ((!isCaseSensitive) && (!managerID.equals("ROOT"))) {
                managerID = managerID.toLowerCase();
            }
            newManager = new OrganizationNode(managerID);
            newManager.setLevel(root.getLevel() + 1);
            newManager.setManager(root);
            userMap.put(managerID, newManager);
        }
        user.setLevel(newManager.getLevel() + 1);
        user.setManager(newManager);
    }

    /**
     * Swaps the given user with the manager who has the given managerID. The parent child
     * relationship of the given user and new manager is interchanged and the level of the
     * current user and the new manager in the tree is adjusted.
     *
     * @param userID    String identifies the user.
     * @param managerID String identifies the new manager.
     */
    private void swapPositions(String userID, String managerID) {
        // Here userID names the current manager and managerID a user below it, as in the
        // ROLE_SWAP case. Afterwards the subordinate takes the former manager's place under
        // superManager, and the former manager reports to it. Each keeps its other subordinates.
        OrganizationNode oldManager = getUserNode(root, userID);
        OrganizationNode newManager = getUserNode(root, managerID);

        // new manager's manager
        OrganizationNode superManager = oldManager.getManager();

        // Both old links are removed before the new ones are set, because setManager only appends.
        newManager.getManager().removeSubordinate(newManager);
        superManager.removeSubordinate(oldManager);

        newManager.setManager(superManager);
        oldManager.setManager(newManager);

        // Example: superManager at level 1, user at level 2 and manager at level 3 end with the
        // manager at level 2 and the user at level 3.
        newManager.setLevel(superManager.getLevel() + 1);
        oldManager.setLevel(newManager.getLevel() + 1);
    }

    public void deleteUserAndSubordinatesNode(String userID, Set<String> subordinates) {
        // Lower-case the given userID if the OrgMap is case insensitive
        if (!isCaseSensitive) {
            userID = userID.toLowerCase();
        }

        // Get the OrganizationNode of the user to be deleted using Depth First Search
        OrganizationNode user = getUserNode(root, userID);

        // Using the deleting node, get its manager
        OrganizationNode manager = user.getManager();

        // Remove the deleting node from its manager children collection
        manager.removeSubordinate(user);
        // Detach the deleting node and remove it from the userMap also
        user.setManager(null);
        // The subtree stays attached to the detached node, so tree lookups no longer find any of
        // its members.
        userMap.remove(userID);

        //remove all of the given subordinates from the OrgMap
        if ((subordinates != null) && (subordinates.size() != 0)) {
            for (String s : subordinates) {
                // IDs from the set are used as given, with no lower-casing, so they must match the
                // stored keys.
                userMap.remove(s);
            }
        }
    }
}

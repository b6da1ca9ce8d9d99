package com.selnoto.tempo.orgmapping.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a node in the organization hierarchy tree. This node is generic, hence
 * each node represents an user possesing the information about his manager reference,
 * his level in the tree and the list of his subordinates. This node also contains the
 * userID to identify the user of that particular node.
 */
public class OrganizationNode implements Cloneable, Comparable<OrganizationNode> {

    private String userID;

    private int level;

    private OrganizationNode manager;

    /**
     * This list becomes null after a delete; setLevel, addSubordinate, toString and both clone
     * methods require it to be non-null.
     */
    List<OrganizationNode> subordinates;

    /**
     * Constructor. Initialises the userID and the List of subordinates.
     *
     * @param userID String userID of the new user.
     */
    public OrganizationNode(String userID) {
        this.subordinates = new ArrayList<OrganizationNode>();
        this.userID = userID;
    }

    /**
     * Returns the userID of this user node.
     *
     * @return String userID of this user node.
     */
    public String getUserID() {
        return userID;
    }

    /**
     * Sets the userID of this user node.
     *
     * @param userID String userID of this user node.
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * Returns the level of this user node.
     *
     * @return int level of this user node.
     */
    public int getLevel() {
        return level;
    }

    /**
     * Sets the level of this user node, and the levels of the nodes below it to match.
     *
     * @param level int level of this user node.
     */
    public void setLevel(int level) {
        this.level = level;
        for (OrganizationNode sub : subordinates) {
            sub.setLevel(level + 1);
        }
    }

    /**
     * Returns the reference of manager node under which this user comes.
     *
     * @return OrganizationNode manager node reference.
     */
    public OrganizationNode getManager() {
        return manager;
    }

    /**
     * Sets the reference of manager node under which this user comes.
     *
     * @param manager OrganizationNode manager node reference.
     */
    public void setManager(OrganizationNode manager) {
        // This only appends to the new manager's list and never removes the node from a previous
        // manager's list, so callers must detach it first. Passing null clears the link without
        // touching any list.
        this.manager = manager;
        if (this.manager != null) {
            this.manager.addSubordinate(this);
        }
    }

    /**
     * Returns the List of his subordinates.
     *
     * @return List<OrganizationNode> list of subordinates.
     */
    public List<OrganizationNode> getSubordinates() {
        return subordinates;
    }

    /**
     * Sets the List of his subordinates.
     *
     * @param subordinates List<OrganizationNode> list of subordinates.
     */
    public void setSubordinates(List<OrganizationNode> subordinates) {
        this.subordinates = subordinates;
    }

    /**
     * Adds a new subordinate to the list of his subordinates.
     *
     * @param sub OrganizationNode the new subordinate.
     */
    public void addSubordinate(OrganizationNode sub) {
        this.subordinates.add(sub);
    }

    /**
     * Removes a subordinate from his list of subordinates.
     *
     * @param sub OrganizationNode the subordinate to be removed.
     */
    public void removeSubordinate(OrganizationNode sub) {
        // List.remove uses equals, which compares userIDs. The first subordinate with the same ID
        // is removed, even if it is a different node object.
        this.subordinates.remove(sub);
    }

    /**
     * Compares the current node with the target node based on the userID.
     *
     * @param obj Object target node for comparison.
     * @return boolean true if current node is equal to the target node else false.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof OrganizationNode) {
            OrganizationNode other = (OrganizationNode) obj;
            // Equality is by userID alone; two distinct nodes with the same ID are equal.
            if (this.userID.equals(other.getUserID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the user details of this user node.
     *
     * @return String the string represents the user node values.
     */
    @Override
    public String toString() {
        String text = "[userID:" + userID + "; manager:" + ((manager != null) ? manager.userID : null) + ", subordinates:";
        for (OrganizationNode sub : subordinates) {
            text += sub.userID + ", ";
        }
        return text + "]";
    }

    /**
     * Returns the clone of this user node. This method deep clones the current user node
     * by cloning its subordinates recursively. The manager reference is not copied.
     *
     * @return OrganizationNode the cloned instance of this user node.
     */
    @Override
    public OrganizationNode clone() {
        // Copies are linked with addSubordinate rather than setManager, so every copy has a null
        // manager and cannot be walked upward. Copied levels stay those of the source tree.
        OrganizationNode node = new OrganizationNode(this.userID);
        node.setLevel(this.level);
        for (OrganizationNode n : this.subordinates) {
            node.addSubordinate(n.clone());
        }
        return node;
    }

    /**
     * Returns the clone of this user node with a specific level of depth. If the given depth
     * is negative then only this node is cloned, without subordinates. This method deep clones
     * the current user node by cloning its subordinates recursively upto the given depth from
     * the current node. The manager reference is not copied.
     *
     * @param depth int depth expected for the cloning tree from this user node.
     * @return OrganizationNode the cloned instance of this user node upto the given depth.
     */
    public OrganizationNode clone(int depth) {
        OrganizationNode node = new OrganizationNode(this.userID);
        node.setLevel(this.level);
        // Example: clone(0) yields this node plus its direct subordinates, each cloned with depth
        // -1 and so without children. clone(1) reaches the grandchildren.
        if (depth < 0) {
            return node;
        }
        for (OrganizationNode n : this.subordinates) {
            node.addSubordinate(n.clone(depth - 1));
        }
        return node;
    }

    /**
     * Compares the current node with the target node based on the userID.
     *
     * @param obj Object target node for comparison.
     * @return int 0 if current node is equal to the target node, a positive value if current node
     * is greater than the target node and a negative value if current node is less than the
     * target node based on their userID.
     */
    public int compareTo(OrganizationNode obj) {
        // This ordering decides the order in which CacheManager's PriorityQueue polls nodes.
        return this.userID.compareTo(obj.getUserID());
    }
}

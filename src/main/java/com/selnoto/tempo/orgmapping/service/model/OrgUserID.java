/*
 * Immutable pair of a user ID and a display name. Its equals and hashCode both cover the two
 * fields and treat null safely, so a HashSet of these drops only exact duplicates.
 */
package com.selnoto.tempo.orgmapping.service.model;

/**
 * A user ID with its display name. Equal when both fields are equal, so sets hold each pair once.
 */
public class OrgUserID {

    private final String userID;
    private final String displayName;

    public OrgUserID(String userID, String displayName) {
        this.userID = userID;
        this.displayName = displayName;
    }

    public String getUserID() {
        return userID;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof OrgUserID)) {
            return false;
        }
        OrgUserID other = (OrgUserID) obj;
        return (userID == null ? other.userID == null : userID.equals(other.userID))
               && (displayName == null ? other.displayName == null : displayName.equals(other.displayName));
    }

    @Override
    public int hashCode() {
        // Computed as 31 times the ID's hash plus the name's hash, with null counting as 0. Two
        // entries with the same ID but different names stay distinct.
        return 31 * (userID == null ? 0 : userID.hashCode()) + (displayName == null ? 0 : displayName.hashCode());
    }
}

/*
 * Mutable settings bean with one getter and setter per field and no validation or defaults beyond
 * Java's zero, false and null; of these values, only the display-name format is read elsewhere in
 * the shown code, by Utils.resolveUserDisplayName.
 */
package com.selnoto.tempo.orgmapping.util;

public class Configuration {

    private int retentionPeriod;
    private int cachePeriod;
    private boolean importHierarchy;
    private long syncPeriod;
    /**
     * Template containing {displayName}, {firstname} and {lastname} placeholders; it must be set
     * before display names are resolved, because a null value fails at the first String.replace
     * call in Utils.
     */
    private String displayNameFormat;
    private String defaultRole;

    public int getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(int retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    public int getCachePeriod() {
        return cachePeriod;
    }

    public void setCachePeriod(int cachePeriod) {
        this.cachePeriod = cachePeriod;
    }

    public boolean isImportHierarchy() {
        return importHierarchy;
    }

    public void setImportHierarchy(boolean importHierarchy) {
        this.importHierarchy = importHierarchy;
    }

    public long getSyncPeriod() {
        return syncPeriod;
    }

    public void setSyncPeriod(long syncPeriod) {
        this.syncPeriod = syncPeriod;
    }

    public String getDisplayNameFormat() {
        return displayNameFormat;
    }

    public void setDisplayNameFormat(String displayNameFormat) {
        this.displayNameFormat = displayNameFormat;
    }

    public String getDefaultRole() {
        return defaultRole;
    }

    public void setDefaultRole(String defaultRole) {
        this.defaultRole = defaultRole;
    }

}

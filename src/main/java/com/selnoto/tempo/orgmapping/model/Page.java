package com.selnoto.tempo.orgmapping.model;

/**
 * Defaults to page 1 with 50 entries. Neither constructor nor setters check ranges, so zero or
 * negative values are stored as given.
 */
public class Page {

    private int requiredPage = 1;
    private int pageSize = 50;

    public Page() {

    }

    public Page(int requiredPage, int pageSize) {
        this.requiredPage = requiredPage;
        this.pageSize = pageSize;
    }

    public int getRequiredPage() {
        return this.requiredPage;
    }

    public void setRequiredPage(int requiredPage) {
        this.requiredPage = requiredPage;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    @Override
    public String toString() {
        return "[required page:" + requiredPage + ", page size:" + pageSize + "]";
    }
}

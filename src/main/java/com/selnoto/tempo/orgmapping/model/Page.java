/*
 * Holds a requested page number and a page size for paged reads, starting from the defaults in
 * Constants. Neither the constructor nor the setters check the values, so zero or negative numbers
 * are kept as given.
 */
package com.selnoto.tempo.orgmapping.model;

import com.selnoto.tempo.orgmapping.constants.Constants;

public class Page {

    private int requiredPage = Constants.DEFAULT_REQUIRED_PAGE;
    private int pageSize = Constants.DEFAULT_PAGE_SIZE;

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

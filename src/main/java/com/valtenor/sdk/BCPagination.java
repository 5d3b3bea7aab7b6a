/*
 * Carries the page number, page size and page count of a paged response; only the page size has a
 * setter here, and any field never set reads as zero.
 */
package com.valtenor.sdk;

/**
 * The "pagination" object of a paged API response.
 */
class BCPagination {

    private int page;

    private int perPage;

    private int pageCount;

    public BCPagination() {}

    public int getPage() {
        return page;
    }

    public int getPerPage() {
        return perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public int getPageCount() {
        return pageCount;
    }
}

/*
 * Holds the envelope fields shared by the booking-service results, which subclasses extend with
 * their own payload and message mapping. Success is judged only from the status string.
 * getHumanizedMessageResource gives the base fallback that subclasses override to map a server
 * message onto a string resource.
 */
package com.weldaza.fma.model;

import com.weldaza.fma.R;

/**
 * The fields every booking-service result carries: its status, error code and message, and the
 * paging counts of its lists.
 */
public class BaseMindBodyResponse {

    /**
     * Compared by exact, case-sensitive match, so "success" or "SUCCESS" count as failures.
     */
    public static final String STATUS_SUCCESS = "Success";

    private String status;
    private String errorCode;
    private String message;
    private String xmlDetail;
    /**
     * The three paging counts are boxed and stay null when the service gives none.
     */
    private Integer resultCount;
    private Integer currentPageIndex;
    private Integer totalPageCount;

    public boolean isSuccess() {
        // Calling equals on the constant makes a null status read as a failure instead of
        // throwing.
        return STATUS_SUCCESS.equals(status);
    }

    /**
     * The string resource that explains the failure to the user; the empty message when no
     * explanation is known.
     */
    public int getHumanizedMessageResource() {
        return R.string.empty_message;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getXmlDetail() {
        return xmlDetail;
    }

    public void setXmlDetail(String xmlDetail) {
        this.xmlDetail = xmlDetail;
    }

    public Integer getResultCount() {
        return resultCount;
    }

    public void setResultCount(Integer resultCount) {
        this.resultCount = resultCount;
    }

    public Integer getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(Integer currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    public Integer getTotalPageCount() {
        return totalPageCount;
    }

    public void setTotalPageCount(Integer totalPageCount) {
        this.totalPageCount = totalPageCount;
    }

    @Override
    public String toString() {
        // Leaves out xmlDetail and the paging counts.
        return getClass().getSimpleName() + " [status=" + status + ", errorCode=" + errorCode + ", message=" + message
                + "]";
    }
}

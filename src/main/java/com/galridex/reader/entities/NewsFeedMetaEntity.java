/*
 * A mutable, serializable settings holder for one news tab; its strings start empty rather than
 * null, so readers can use them before any setter runs.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/** One news tab: a feed of the org's "rssFields" (label, page label, feed URL, description clean-up path). */
public class NewsFeedMetaEntity implements Serializable {

    private String label = "";
    /**
     * pageNo starts at 0 and is only stored; no code here advances it.
     */
    private int pageNo;
    private String pagedLabel = "";
    private String url = "";
    /**
     * The pattern is kept as plain text; this class never compiles or applies it.
     */
    private String cleanRegex = "";

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getPagedLabel() {
        return pagedLabel;
    }

    public void setPagedLabel(String pagedLabel) {
        this.pagedLabel = pagedLabel;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCleanRegex() {
        return cleanRegex;
    }

    public void setCleanRegex(String cleanRegex) {
        this.cleanRegex = cleanRegex;
    }
}

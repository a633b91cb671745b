/*
 * The mutable, serializable state of one store home section: the query and sort that select its
 * items, the items loaded so far, and the paging fields skip and loading. No field has a default,
 * so the strings and itemList start null.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

// Holds one store home section: its query, sort, paging state and loaded items.
public class StoreHomeEntity implements Serializable {

    private String title;
    private String type;
    private String queryData;
    /**
     * level is a byte, so it holds -128 to 127; a larger int cast to byte wraps around.
     */
    private byte level;
    private String sortBy;
    private String sortDir;
    private String filterLabel;
    /**
     * setItemList keeps the caller's list itself, not a copy.
     */
    private ArrayList<BookEntity> itemList;
    private int skip;
    /**
     * skip and loading start at 0 and false. This class only stores them, so advancing skip by the
     * page size and clearing loading is up to the caller.
     */
    private boolean loading;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getQueryData() {
        return queryData;
    }

    public void setQueryData(String queryData) {
        this.queryData = queryData;
    }

    public byte getLevel() {
        return level;
    }

    public void setLevel(byte level) {
        this.level = level;
    }

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public String getSortDir() {
        return sortDir;
    }

    public void setSortDir(String sortDir) {
        this.sortDir = sortDir;
    }

    public String getFilterLabel() {
        return filterLabel;
    }

    public void setFilterLabel(String filterLabel) {
        this.filterLabel = filterLabel;
    }

    public ArrayList<BookEntity> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<BookEntity> itemList) {
        this.itemList = itemList;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setIsLoading(boolean loading) {
        this.loading = loading;
    }
}

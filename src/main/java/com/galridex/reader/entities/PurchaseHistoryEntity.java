/*
 * One past order whose row text comes from getItems, which joins the titles of its
 * PurchaseItemEntity list. Every String field and the list start empty, so a fresh instance yields
 * an empty string.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One past order: ids, amount, the UTC date as the server sends it (yyyy-MM-dd'T'HH:mm:ss.SSS'Z'),
 * and its items. getItems() is the item titles joined for the history row.
 */
public class PurchaseHistoryEntity implements Serializable {

    private String orderId = "";
    private String transactionId = "";
    private String amount = "";
    private String date = "";
    /**
     * setItemList keeps the caller's list by reference, so later edits to that list show up in
     * getItems.
     */
    private ArrayList<PurchaseItemEntity> itemList = new ArrayList<PurchaseItemEntity>();

    public String getItems() {
        StringBuilder titles = new StringBuilder();
        for (PurchaseItemEntity item : itemList) {
            // A separator goes in only once the builder holds text, so titles A, B, C give "A, B,
            // C". An empty first title adds nothing, so "" followed by B gives just "B".
            if (titles.length() > 0) {
                titles.append(", ");
            }
            titles.append(item.getTitle());
        }
        return titles.toString();
    }

    public ArrayList<PurchaseItemEntity> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<PurchaseItemEntity> itemList) {
        this.itemList = itemList;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}

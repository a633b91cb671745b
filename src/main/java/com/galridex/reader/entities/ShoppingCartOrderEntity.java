/*
 * A mutable, serializable cart line that keeps every value, including money, as text, alongside a
 * ready JSON string for the server order. Nothing here keeps the JSON and the separate fields in
 * step.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * One line of the cart. All values are strings as the store parsed them; itemJsonObject is the
 * order line the server takes (id, type, title, price, mrp, discount, quantity).
 */
public class ShoppingCartOrderEntity implements Serializable {

    /**
     * setDiscount and setMrp leave this text unchanged; it is stored and returned exactly as
     * given.
     */
    private String itemJsonObject;
    private String discount;
    private String imageSrc;
    private String itemName;
    private String mrp;
    /**
     * subTotal is text like the other fields, so totalling a cart means parsing each line's value.
     * Every field starts null until set.
     */
    private String subTotal;
    private String itemId;
    /**
     * itemId and itemType identify the line separately from the JSON text.
     */
    private String itemType;

    public String getItemJsonObject() {
        return itemJsonObject;
    }

    public void setItemJsonObject(String itemJsonObject) {
        this.itemJsonObject = itemJsonObject;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public void setImageSrc(String imageSrc) {
        this.imageSrc = imageSrc;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getSubTotal() {
        return subTotal;
    }

    public void setSubTotal(String subTotal) {
        this.subTotal = subTotal;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }
}

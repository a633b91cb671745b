/*
 * A mutable, serializable record of one ordered item. The String fields start empty, but discount
 * is a boxed Double that starts null.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

/** One item of a past order: what it was (type, ids, title) and what was paid for it. */
public class PurchaseItemEntity implements Serializable {

    private String id = "";
    private String eid = "";
    private String type = "";
    private String title = "";
    /**
     * mrp and price are text while discount is numeric, so computing a saving means parsing these
     * two first.
     */
    private String mrp = "";
    private String price = "";
    private Double discount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Returns null until setDiscount runs; unboxing it into a double before then throws a
     * NullPointerException.
     */
    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }
}

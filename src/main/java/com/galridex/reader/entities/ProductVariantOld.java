package com.galridex.reader.entities;

/** One variant of a store product (e.g. a validity option) with its price. */
public class ProductVariantOld {

    private String id = "";
    private String title = "";
    private String price = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}

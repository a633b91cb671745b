/*
 * Holds one store package's details as text fields exposed through getters only; the class
 * declares no setters, so its own code never changes a value.
 */
package com.galridex.reader.entities;

// Holds one store package as copied into a BookEntity.
public class PackageEntity {

    private String packageId;
    private String packageTitle;
    private String publisher;
    private String description;
    /**
     * Price, mrp and discount are Strings, so comparing or summing them needs parsing by the
     * caller.
     */
    private String price;
    private String mrp;
    private String discount;
    private String webUrlId;
    private String packageObject;

    public String getPackageId() {
        return packageId;
    }

    public String getPackageTitle() {
        return packageTitle;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getDescription() {
        return description;
    }

    public String getPrice() {
        return price;
    }

    public String getMrp() {
        return mrp;
    }

    public String getDiscount() {
        return discount;
    }

    public String getWebUrlId() {
        return webUrlId;
    }

    public String getPackageObject() {
        return packageObject;
    }
}

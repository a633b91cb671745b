package com.galridex.reader.entities;

/** One of the user's subscriptions as the subscriptions screen lists it. */
public class SubscriptionEntity {

    private String id = "";
    private String subscriptionId = "";
    private String title = "";
    private String plan = "";
    private String status = "";
    private String nextBillingDate = "";
    private String date = "";
    private String thumbnailUrl = "";
    private int paidCount;
    private boolean memv1;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPlan() {
        return plan;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    /** "active", or "cancelled" once a cancellation is set for the next billing date. */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNextBillingDate() {
        return nextBillingDate;
    }

    public void setNextBillingDate(String nextBillingDate) {
        this.nextBillingDate = nextBillingDate;
    }

    /** The start date, formatted. */
    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    /** How many billing periods have been paid. */
    public int getPaidCount() {
        return paidCount;
    }

    public void setPaidCount(int paidCount) {
        this.paidCount = paidCount;
    }

    /** A membership plan (plan.memV1) rather than a course subscription. */
    public boolean isMemv1() {
        return memv1;
    }

    public void setMemv1(boolean memv1) {
        this.memv1 = memv1;
    }
}

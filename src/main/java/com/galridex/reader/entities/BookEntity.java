/*
 * A mutable holder in which every field starts as null, 0 or false and changes only through its
 * setter. Prices, ratings, sizes, validity and question counts are kept as strings and must be
 * parsed by callers. Because every field is a String or a primitive, the whole object can be
 * written with Java serialization.
 */
package com.galridex.reader.entities;

import java.io.Serializable;

// Holds one store or library item (eBook, course, package, assessment or video).
public class BookEntity implements Serializable {

    /**
     * Public as well as having a getter and setter, so it can be changed directly without going
     * through setBookId.
     */
    public String bookId;
    private String bookIdExist;
    private String title;
    private String subject;
    private String publisher;
    private String author;
    private String description;
    private String displayLanguage;
    private String thumbnailUrl;
    private String webUrlId;
    /**
     * Product, course and book types are free text with no check here against any fixed set of
     * values.
     */
    private String productType;
    private String courseType;
    private String bookType;
    /**
     * Kept as text: arithmetic on price, mrp or discount needs parsing, and an unset value is
     * null, not "0".
     */
    private String price;
    private String mrp;
    private String discount;
    private String validity;
    private String validityType;
    private String donloadStatus;
    /**
     * A string, stored and returned unchanged; nothing here parses it.
     */
    private String bookJsonObject;
    private String totalQuestionCount;
    private String rating;
    private String sizeInMb;
    private String videoUrl;
    private String category;
    private String instalmentPlanId;
    /**
     * These counts default to 0, so "never set" and "zero" look the same to a reader.
     */
    private int videoDuration;
    private int userCount;
    private int discussionCount;
    private int liveTestCount;
    private int upcomingTestCount;
    private int liveClassCount;
    private int totalRatings;
    private int courseCountInPackage;
    private int courseProgress;
    /**
     * A long with no unit handled in this class; it is stored and returned as given.
     */
    private long instalmentValidTill;
    /**
     * The flags default to false until set, so an unfilled entity looks like a non-sample,
     * offline-disallowed, unavailable item.
     */
    private boolean sample;
    private boolean allowOffLine;
    private boolean allowReview;
    private boolean availableForMarket;
    private boolean availableOnAndroid;
    private boolean availableForMembership;
    private boolean productVariant;
    private boolean certificate;
    private boolean showValidity;
    private boolean expired;

    /**
     * Reads the same public field that other code may also write directly.
     */
    public String getBookId() {
        return bookId;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public String getBookIdExist() {
        return bookIdExist;
    }

    public void setBookIdExist(String bookIdExist) {
        this.bookIdExist = bookIdExist;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getPublisher() {
        return publisher;
    }

    public void setPublisher(String publisher) {
        this.publisher = publisher;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisplayLanguage() {
        return displayLanguage;
    }

    public void setDisplayLanguage(String displayLanguage) {
        this.displayLanguage = displayLanguage;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getWebUrlId() {
        return webUrlId;
    }

    public void setWebUrlId(String webUrlId) {
        this.webUrlId = webUrlId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getCourseType() {
        return courseType;
    }

    public void setCourseType(String courseType) {
        this.courseType = courseType;
    }

    public String getBookType() {
        return bookType;
    }

    public void setBookType(String bookType) {
        this.bookType = bookType;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getMrp() {
        return mrp;
    }

    public void setMrp(String mrp) {
        this.mrp = mrp;
    }

    public String getDiscount() {
        return discount;
    }

    public void setDiscount(String discount) {
        this.discount = discount;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public String getValidityType() {
        return validityType;
    }

    public void setValidityType(String validityType) {
        this.validityType = validityType;
    }

    public String getDonloadStatus() {
        return donloadStatus;
    }

    public void setDonloadStatus(String donloadStatus) {
        this.donloadStatus = donloadStatus;
    }

    public String getBookJsonObject() {
        return bookJsonObject;
    }

    public void setBookJsonObject(String bookJsonObject) {
        this.bookJsonObject = bookJsonObject;
    }

    public String getTotalQuestionCount() {
        return totalQuestionCount;
    }

    public void setTotalQuestionCount(String totalQuestionCount) {
        this.totalQuestionCount = totalQuestionCount;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public void setSizeInMb(String sizeInMb) {
        this.sizeInMb = sizeInMb;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    /**
     * Category, instalment plan id, live class count, course progress, instalment end and the
     * membership, variant, certificate, show-validity and expired flags have getters only. This
     * class offers no way to set them, so they return null, 0 or false unless filled by other
     * means.
     */
    public String getCategory() {
        return category;
    }

    public String getInstalmentPlanId() {
        return instalmentPlanId;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public int getUserCount() {
        return userCount;
    }

    public void setUserCount(int userCount) {
        this.userCount = userCount;
    }

    public int getDiscussionCount() {
        return discussionCount;
    }

    public void setDiscussionCount(int discussionCount) {
        this.discussionCount = discussionCount;
    }

    public int getLiveTestCount() {
        return liveTestCount;
    }

    public void setLiveTestCount(int liveTestCount) {
        this.liveTestCount = liveTestCount;
    }

    public int getUpcomingTestCount() {
        return upcomingTestCount;
    }

    public void setUpcomingTestCount(int upcomingTestCount) {
        this.upcomingTestCount = upcomingTestCount;
    }

    public int getLiveClassCount() {
        return liveClassCount;
    }

    public int getTotalRatings() {
        return totalRatings;
    }

    public void setTotalRatings(int totalRatings) {
        this.totalRatings = totalRatings;
    }

    /**
     * This getter and getCoursesCountPackage both return courseCountInPackage, so either name
     * gives the same value.
     */
    public int getCourseCountInPackage() {
        return courseCountInPackage;
    }

    public int getCoursesCountPackage() {
        return courseCountInPackage;
    }

    public void setCourseCountInPackage(int courseCountInPackage) {
        this.courseCountInPackage = courseCountInPackage;
    }

    public int getCourseProgress() {
        return courseProgress;
    }

    public long getInstalmentValidTill() {
        return instalmentValidTill;
    }

    public boolean isSample() {
        return sample;
    }

    /**
     * The setter is named setIsSample while the getter is isSample; search for both names when
     * tracing where the flag is written.
     */
    public void setIsSample(boolean sample) {
        this.sample = sample;
    }

    public boolean isAllowOffLine() {
        return allowOffLine;
    }

    /**
     * Likewise named setIsAllowOffLine, paired with the getter isAllowOffLine.
     */
    public void setIsAllowOffLine(boolean allowOffLine) {
        this.allowOffLine = allowOffLine;
    }

    public boolean isAllowReview() {
        return allowReview;
    }

    public void setAllowReview(boolean allowReview) {
        this.allowReview = allowReview;
    }

    public boolean isAvailableForMarket() {
        return availableForMarket;
    }

    public void setAvailableForMarket(boolean availableForMarket) {
        this.availableForMarket = availableForMarket;
    }

    public boolean isAvailableOnAndroid() {
        return availableOnAndroid;
    }

    public void setAvailableOnAndroid(boolean availableOnAndroid) {
        this.availableOnAndroid = availableOnAndroid;
    }

    public boolean isAvailableForMembership() {
        return availableForMembership;
    }

    public boolean isProductVariant() {
        return productVariant;
    }

    public boolean isCertificate() {
        return certificate;
    }

    public boolean isShowValidity() {
        return showValidity;
    }

    public boolean isExpired() {
        return expired;
    }
}

/*
 * An immutable notification row: the constructor takes all six values in a fixed order, and the
 * getters only read them. Callers must pass the arguments in that order, because five of them are
 * Strings and a swap still compiles.
 */
package com.galridex.reader.entities;

/** One of the user's notifications; its type names what a tap opens. */
public class NotificationEntity {

    private final String type;
    private final String thumbnailUrl;
    private final String notificationText;
    /**
     * The date stays a String exactly as given; no parsing or formatting happens here.
     */
    private final String date;
    private final String itemId;
    private final String itemWebUrl;

    public NotificationEntity(String type, String thumbnailUrl, String notificationText, String date, String itemId,
                              String itemWebUrl) {
        this.type = type;
        this.thumbnailUrl = thumbnailUrl;
        this.notificationText = notificationText;
        this.date = date;
        this.itemId = itemId;
        this.itemWebUrl = itemWebUrl;
    }

    public String getType() {
        return type;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getNotificationText() {
        return notificationText;
    }

    public String getDate() {
        return date;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemWebUrl() {
        return itemWebUrl;
    }
}

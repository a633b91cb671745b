package com.galridex.reader.entities;

import org.json.JSONObject;

/** One of the user's notifications; its type names what a tap opens. */
public class NotificationEntity {

    private final String type;
    private final String thumbnailUrl;
    private final String notificationText;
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

    /** From the server's JSON: {type, thumbnailUrl, text, date, itemId, itemWebUrl}. */
    public static NotificationEntity fromJson(JSONObject json) {
        return new NotificationEntity(json.optString("type"), json.optString("thumbnailUrl"), json.optString("text"),
                json.optString("date"), json.optString("itemId"), json.optString("itemWebUrl"));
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

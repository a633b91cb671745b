package com.galridex.reader.entities;

import java.util.Date;

/**
 * One message of an item's live chat, as stored in its "messages" collection: the sender's id and
 * name, the text and the server time. The id is the message document's id.
 */
public class ChatMessage {

    private String id;
    private Date date;
    private String txt;
    private String uname;
    private String uid;

    public ChatMessage() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getDate() {
        return date;
    }

    public String getTxt() {
        return txt;
    }

    public String getUname() {
        return uname;
    }

    public String getUid() {
        return uid;
    }
}

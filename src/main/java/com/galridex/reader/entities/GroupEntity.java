package com.galridex.reader.entities;

import java.io.Serializable;

/** One tab of the discussion feed: a discussion group (circle), or a fixed filter of the user's own feed. */
public class GroupEntity implements Serializable {

    private String groupId;
    private String groupName;
    private boolean active;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isActive() {
        return active;
    }

    public void setIsActive(boolean active) {
        this.active = active;
    }

    /** The name a picker shows (the synthetic "All" entry is padded with spaces). */
    @Override
    public String toString() {
        return groupName == null ? "" : groupName.trim();
    }
}

package com.galridex.reader.entities;

import java.io.Serializable;

/** One trending hashtag: its label (without '#') and how many posts carry it. */
public class TrendsFeedItem implements Serializable {

    private String trendLabel;
    private String trendCount;

    public String getTrendLabel() {
        return trendLabel;
    }

    public void setTrendLabel(String trendLabel) {
        this.trendLabel = trendLabel;
    }

    public String getTrendCount() {
        return trendCount;
    }

    public void setTrendCount(String trendCount) {
        this.trendCount = trendCount;
    }
}

/*
 * Stand-in for the Branch link SDK (io.branch.sdk.android:library, old share API): a link's
 * feature and channel (a later setFeature replaces an earlier one, as in the SDK).
 */
package io.branch.referral.util;

public class LinkProperties {

    private String feature = "";
    private String channel = "";

    public LinkProperties setFeature(String feature) {
        this.feature = feature;
        return this;
    }

    public LinkProperties setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public String getFeature() {
        return feature;
    }

    public String getChannel() {
        return channel;
    }
}

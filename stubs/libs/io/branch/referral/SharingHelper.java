/*
 * Stand-in for the Branch link SDK (io.branch.sdk.android:library, old share API): the share
 * targets a share sheet may put first.
 */
package io.branch.referral;

public final class SharingHelper {

    private SharingHelper() {
    }

    public enum SHARE_WITH { FACEBOOK, WHATS_APP, EMAIL, MESSAGE, TWITTER, GMAIL, GOOGLE_PLUS }
}

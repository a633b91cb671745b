/*
 * Stand-in for the Branch link SDK (io.branch.sdk.android:library, old share API): the link
 * callback the app implements.
 */
package io.branch.referral;

public final class Branch {

    private Branch() {
    }

    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }
}

/*
 * Stand-in for the Branch link SDK (io.branch.sdk.android:library, old share API): the error a
 * link request reports.
 */
package io.branch.referral;

public class BranchError {

    private final String message;

    public BranchError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

/*
 * An immutable leaderboard row: the constructor sets the name, the marks text, the rank and the
 * picture URL once, and the getters only read them back, so a changed score needs a new instance.
 */
package com.galridex.reader.entities;

/** One leaderboard row. */
public class LeaderBoardEntity {

    private final String name;
    private final String marksObtainer;
    /**
     * Rank is a plain int, and nothing here checks it against other rows.
     */
    private final int rank;
    private final String profileImageUrl;

    public LeaderBoardEntity(String name, String marksObtainer, int rank, String profileImageUrl) {
        this.name = name;
        this.marksObtainer = marksObtainer;
        this.rank = rank;
        this.profileImageUrl = profileImageUrl;
    }

    public String getName() {
        return name;
    }

    /** The marks, as shown. */
    public String getMarksObtainer() {
        return marksObtainer;
    }

    public int getRank() {
        return rank;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }
}

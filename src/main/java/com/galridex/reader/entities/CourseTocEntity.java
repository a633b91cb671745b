/*
 * Holds one table-of-contents node of a course: its identity, title and type, plus progress, lock,
 * video playback and post details, all set and read through plain accessors. Nodes nest through a
 * child list of the same class, so a course outline forms a tree that a multi-level recycler view
 * can show, and hasChildren tests whether a node branches. Implementing Serializable lets a node
 * and its whole subtree travel through Java serialization as one object.
 */
package com.galridex.reader.entities;

import com.multilevelview.models.RecyclerViewItem;

import java.io.Serializable;
import java.util.List;

public class CourseTocEntity extends RecyclerViewItem implements Serializable{

    private String id;
    private String type;
    private String title;
    /**
     * Raw JSON text for the activity, kept as a string; nothing in this class parses it.
     */
    private String activityDataJson;
    private boolean enabled;
    private boolean completed;
    private int questionsCount;
    private int videoDuration;
    /**
     * Starts at 0, so a node that was never updated reports no time spent.
     */
    private int totalTimeSpent = 0;
    private long videoSeekPosition;
    private boolean subItem;
    private String videoType;
    private String  CommentId;
    /**
     * Null until addChildren is called. Serialization writes this subtree recursively, so the List
     * passed in must itself be serializable.
     */
    private List<CourseTocEntity> children;
    private String donloadStatus;

    private String postInstruction;
    private String postId;
    private int dripDays;
    /**
     * A separate long from dripDays; neither value is derived from the other in this class.
     */
    private long dripdate;
    private boolean isLocked = false;
    private String testStatus;

    public String getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(String testStatus) {
        this.testStatus = testStatus;
    }
    /**
     * @return the isLocked
     */
    public boolean isLocked() {
        return isLocked;
    }

    /**
     * @param isLocked the isLocked to set
     */
    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }
    public long getDripdate() {
        return dripdate;
    }

    public void setDripdate(long dripdate) {
        this.dripdate = dripdate;
    }

    public int getDripDays() {
        return dripDays;
    }

    public void setDripDays(int dripDays) {
        this.dripDays = dripDays;
    }

    public String getDonloadStatus() {
        return donloadStatus;
    }

    public void setDonloadStatus(String donloadStatus) {
        this.donloadStatus = donloadStatus;
    }

    public String getPostInstruction() {
		return postInstruction;
	}

	public void setPostInstruction(String postInstruction) {
		this.postInstruction = postInstruction;
	}

	public String getPostId() {
		return postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	/**
	 * Passes the int straight to the RecyclerViewItem base constructor; it is separate from the
	 * String type field that setType sets.
	 */
	public CourseTocEntity(int type) {super(type);}

    public String getCommentId() {
		return CommentId;
	}

	public void setCommentId(String commentId) {
		CommentId = commentId;
	}

	public String getVideoType() {
        return videoType;
    }

    public void setVideoType(String videoType) {
        this.videoType = videoType;
    }

    public boolean isSubItem() {
        return subItem;
    }

    public void setSubItem(boolean subItem) {
        this.subItem = subItem;
    }

    public long getVideoSeekPosition() {
        return videoSeekPosition;
    }

    public void setVideoSeekPosition(long videoSeekPosition) {
        this.videoSeekPosition = videoSeekPosition;
    }

    public int getTotalTimeSpent() {
        return totalTimeSpent;
    }

    public void setTotalTimeSpent(int totalTimeSpent) {
        this.totalTimeSpent = totalTimeSpent;
    }

    public int getVideoDuration() {
        return videoDuration;
    }

    public void setVideoDuration(int videoDuration) {
        this.videoDuration = videoDuration;
    }

    public int getQuestionsCount() {
        return questionsCount;
    }

    public void setQuestionsCount(int questionsCount) {
        this.questionsCount = questionsCount;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getActivityDataJson() {
        return activityDataJson;
    }

    public void setActivityDataJson(String activityDataJson) {
        this.activityDataJson = activityDataJson;
    }

    public List<CourseTocEntity> getChildren() {
        return children;
    }
    /**
     * This replaces any earlier list rather than appending to it. It keeps the caller's own list
     * reference, so later edits to that list show up in this node.
     */
    public void addChildren(List<CourseTocEntity> children){
        this.children=children;
    }
    /**
     * Returns false both when no list was ever set and when an empty list was set; for example,
     * addChildren(new ArrayList<>()) still gives false.
     */
    public boolean hasChildren(){
        return children!=null && children.size()>0;
    }
}

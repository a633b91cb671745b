package listeners;

/** What a course item task reports back to its screen (EmptyActivity). */
public interface ItemLoadListener {

    void showProgress();

    void onNoInternet();

    void onError(String message);

    /** The item of the course is recorded as completed on the server. */
    void onCompletionReceived(String courseId, String itemId);
}

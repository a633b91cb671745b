package utils;

import android.content.Context;

import com.galridex.reader.utility.LoadAssessmentTask;

/**
 * Starts a course's assessment from its instructions screen: the course quiz load of
 * LoadAssessmentTask (fetch or read the downloaded test, then open the player).
 * bookmarkSupport, isSample and markAttendance are taken as the screen passes them; neither
 * LoadAssessmentTask nor the player reads such a value, so they go no further.
 */
public class AssessmentStartTask extends LoadAssessmentTask {

    public AssessmentStartTask(Context context, String title, String itemId, String courseId,
                               String courseType, boolean solutionMode, boolean bookmarkSupport,
                               boolean isDownloaded, boolean isControlledFlow, String index,
                               boolean isSample, boolean markAttendance) {
        super(context, title, itemId, courseId, courseType, solutionMode, isDownloaded, false,
                isControlledFlow, index);
    }
}

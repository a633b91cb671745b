/*
 * Mirrors view ids from the app's R class into static int fields read as resources.IdResources.x,
 * and each field is set on first load of the class to the R.id entry of the same name. An id names
 * a view only inside an inflated layout: a lookup such as findViewById searches the layout it is
 * called on, so one id, such as toolbar, can serve several layouts. A class with the same simple
 * name lives in the uf package; which one a file reads depends on its import, and the shown fields
 * of the two do not overlap.
 */
package resources;

import com.galridex.learn.reader.R;

/** View ids that the files read through this holder, from the app's R. */
public abstract class IdResources {
    /**
     * The ids up to bottom_container form one unmarked list in no name order, so a new one is
     * found by searching for it rather than by its position.
     */
    public static int main_container = R.id.main_container;
    public static int toolbar = R.id.toolbar;
    public static int pre_course_card = R.id.pre_course_card;
    public static int course_report_progress_bar = R.id.course_report_progress_bar;
    public static int remark_textview_label = R.id.remark_textview_label;
    public static int remark_card = R.id.remark_card;
    public static int next_item_label = R.id.next_item_label;
    public static int leader_board_label = R.id.leader_board_label;
    public static int leader_board_card = R.id.leader_board_card;
    public static int marks_card = R.id.marks_card;
    public static int chart_legends_text = R.id.chart_legends_text;
    public static int goal_wise_report_label = R.id.goal_wise_report_label;
    public static int view_solution_label = R.id.view_solution_label;
    public static int marks_obtained = R.id.marks_obtained;
    public static int correct_questions_label = R.id.correct_questions_label;
    public static int incorrect_questions_label = R.id.incorrect_questions_label;
    public static int skipped_questions_label = R.id.skipped_questions_label;
    public static int time_taken_textview = R.id.time_taken_textview;
    public static int accuracy_textview = R.id.accuracy_textview;
    public static int rank_textview = R.id.rank_textview;
    public static int percentile_textview = R.id.percentile_textview;
    public static int donutChart = R.id.donutChart;
    public static int previous_attempt_comparision_label = R.id.previous_attempt_comparision_label;
    public static int report_remark = R.id.report_remark;
    public static int comparision_card = R.id.comparision_card;
    public static int comparision_chart_container = R.id.comparision_chart_container;
    public static int percentile_container = R.id.percentile_container;
    public static int rank_container = R.id.rank_container;
    public static int goals_recycler_view = R.id.goals_recycler_view;
    public static int bottom_container = R.id.bottom_container;

    // ==== course contents ====
    public static int available_space_text_view = R.id.available_space_text_view;
    public static int download_setting_checkbox = R.id.download_setting_checkbox;
    public static int download_video = R.id.download_video;
    /**
     * Each quality level has a parent, a radio and a size id, and the file lists them by kind, so
     * the high, low and medium ids of one kind sit together.
     */
    public static int quality_high_parent = R.id.quality_high_parent;
    public static int quality_low_parent = R.id.quality_low_parent;
    public static int quality_medium_parent = R.id.quality_medium_parent;
    public static int radio_high = R.id.radio_high;
    public static int radio_low = R.id.radio_low;
    public static int radio_medium = R.id.radio_medium;
    public static int size_high = R.id.size_high;
    public static int size_low = R.id.size_low;
    public static int size_medium = R.id.size_medium;
    // ==== end course contents ====
    // ==== store and purchase ====
    public static int bs_books_gridview = R.id.bs_books_gridview;
    public static int bookstore_progress_bar = R.id.bookstore_progress_bar;
    // ==== end store and purchase ====
}

/*
 * Robolectric tests of the report and block flows: ReportBlockBottomSheetFragment reporting a chat
 * message, and ReportBlockDialog both blocking a member and showing the notice that a post was
 * reported. showReportSheet builds the sheet for a fixed message from user2 in the Physics channel
 * and shows it over a bare AppCompatActivity, and reasons reads the reason list from the sheet's
 * dialog window, where its views live. Outcomes are read from toasts, from the block callback,
 * from whether the host finishes, and from the reports and blocked entries in
 * CommunityApi.state().
 */
package com.galridex.reader.community;

import static com.galridex.reader.community.CommunityTestSupport.await;
import static com.galridex.reader.community.CommunityTestSupport.feed;
import static com.galridex.reader.community.CommunityTestSupport.idle;
import static com.galridex.reader.community.CommunityTestSupport.list;
import static com.galridex.reader.community.CommunityTestSupport.openCommunityTab;
import static com.galridex.reader.community.CommunityTestSupport.rowTexts;
import static com.galridex.reader.community.CommunityTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.community.fragments.ReportBlockBottomSheetFragment;
import com.galridex.learn.reader.R;
import com.google.android.material.tabs.TabLayout;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.ReportBlockDialog;
import com.galridex.reader.home.activities.HomeActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import model.Channel;
import model.MessageModel;
import model.UserModel;
import stubserver.CommunityApi;

@RunWith(RobolectricTestRunner.class)
public class ReportBlockTest {

    private static ReportBlockBottomSheetFragment showReportSheet(AppCompatActivity host) throws Exception {
        MessageModel message = new MessageModel("msg-7", "buy cheap notes", new UserModel("user2", "Ben Lee"));
        // The sheet is created through its Kotlin companion's newInstance with the channel and
        // message it reports.
        ReportBlockBottomSheetFragment sheet = ReportBlockBottomSheetFragment.Companion.newInstance(new Channel("channel-physics", "Physics"), message, true, false);
        sheet.show(host.getSupportFragmentManager(), "report");
        // show only commits the fragment; idling lets the dialog be created before callers call
        // getDialog.
        idle();
        return sheet;
    }

    private static RecyclerView reasons(ReportBlockBottomSheetFragment sheet) {
        // getDialog is read on each call rather than kept, and it exists only after
        // showReportSheet has idled.
        return sheet.getDialog().findViewById(R.id.reasons_recycler_view);
    }

    @Test
    public void aMessageIsReportedWithTheReasonsPicked() throws Exception {
        signIn("user1");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ReportBlockBottomSheetFragment sheet = showReportSheet(host);
        assertEquals("Report this message", ((TextView) sheet.getDialog().findViewById(R.id.title_text)).getText().toString());
        // The reasons load in the background; three rows are expected.
        await(() -> rowTexts(reasons(sheet), R.id.reason_checkbox).size() == 3);
        ((CheckBox) reasons(sheet).getChildAt(0)).setChecked(true);
        sheet.getDialog().findViewById(R.id.submit_button).performClick();
        await(() -> "Message reported successfully".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject report = CommunityApi.state().getJSONArray("reports").getJSONObject(0);
        assertEquals("msg-7", report.getString("id"));
        assertEquals("channel-physics", report.getString("channelId"));
        assertEquals("spam", report.getJSONArray("reasons").getString(0));
        // After a successful report the sheet dismisses itself and is no longer attached.
        assertFalse(sheet.isAdded());
    }

    @Test
    public void aReportWithoutAReasonIsRefused() throws Exception {
        signIn("user1");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ReportBlockBottomSheetFragment sheet = showReportSheet(host);
        await(() -> rowTexts(reasons(sheet), R.id.reason_checkbox).size() == 3);
        sheet.getDialog().findViewById(R.id.submit_button).performClick();
        // With no box checked the refusal toast appears at once, without a server call, so no
        // await is used.
        assertEquals("Please select reasons", ShadowToast.getTextOfLatestToast());
        assertEquals(0, CommunityApi.state().getJSONArray("reports").length());
    }

    @Test
    public void blockingAMemberHidesTheirPosts() throws Exception {
        signIn("user1");
        HomeActivity home = openCommunityTab();
        DiscussionFragment all = feed(home, "All");
        await(() -> rowTexts(list(all), R.id.txt_question).size() == 2);

        // The block dialog reads these keys from its arguments, given here as the caller would set
        // them.
        Bundle args = new Bundle();
        args.putBoolean("IS_BLOCK_USER", true);
        args.putString("userID", "user2");
        args.putString("NAME", "Ben Lee");
        // A one-element array, because the lambda can write only to an effectively final local; it
        // records the userId:blockAction pair that the dialog passes back.
        String[] told = new String[1];
        ReportBlockDialog dialog = ReportBlockDialog.Companion.newInstance((userId, blockAction) -> told[0] = userId + ":" + blockAction);
        dialog.setArguments(args);
        dialog.show(home.getSupportFragmentManager(), "block");
        idle();
        View root = dialog.getView();
        assertEquals("Block Ben Lee", ((TextView) root.findViewById(R.id.title_text)).getText().toString());
        // The title uses the full name, but the button uses only the first word of it.
        assertEquals("Block Ben", ((TextView) root.findViewById(R.id.primary_button)).getText().toString());
        root.findViewById(R.id.primary_button).performClick();
        // The callback runs during the click itself, before any server work.
        assertEquals("user2:true", told[0]);
        // Blocking is saved on the server under the blocking user's id, and the refresh flag is
        // set for the feed.
        await(() -> CommunityApi.state().optJSONObject("blocked").has("user1") && DiscussionFragment.mRefreshFeed);
        assertFalse(home.isFinishing());

        // Back on the All tab after a look at Mine, Ben's post is gone.
        TabLayout tabs = home.findViewById(R.id.tabs);
        // The All feed reloads on being selected again, so another tab is visited first.
        tabs.getTabAt(1).select();
        idle();
        tabs.getTabAt(0).select();
        await(() -> rowTexts(list(all), R.id.txt_question).size() == 1);
        // Only the welcome post is left, since the optics post belonged to the blocked member.
        assertTrue(rowTexts(list(all), R.id.txt_question).get(0).startsWith("Welcome!"));
    }

    @Test
    public void aReportedPostShowsTheNoticeAndClosesItsScreen() throws Exception {
        signIn("user1");
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Bundle args = new Bundle();
        args.putBoolean("IS_POST_REPORTED_SUCCESS", true);
        // Built with the plain constructor, because the notice needs no block listener.
        ReportBlockDialog dialog = new ReportBlockDialog();
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), "notice");
        idle();
        View root = dialog.getView();
        assertEquals("Post reported", ((TextView) root.findViewById(R.id.title_text)).getText().toString());
        // The notice offers only the primary button.
        assertEquals(View.GONE, root.findViewById(R.id.cancel_button).getVisibility());
        root.findViewById(R.id.primary_button).performClick();
        // The primary button finishes the host activity, not just the dialog.
        assertTrue(host.isFinishing());
    }
}

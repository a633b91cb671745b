/*
 * Robolectric tests of the trending hashtag tab and of ChatFragment's live chat. The trending test
 * reads the tab's hashtag rows, catches the TrendingFeedsActivity Intent with
 * DiscussionFeedTest.started, and builds that screen from it. The chat tests attach a ChatFragment
 * to a bare AppCompatActivity with its item id, title, first name and chat token as arguments, and
 * openChat also wires a ChatListener whose block changes land in a caller's one-element array.
 * Another user's actions are simulated by writing straight to FirebaseFirestore under the chats
 * collection for the same item id, then idling the main looper so that the fragment's listeners
 * deliver them.
 */
package com.galridex.reader.community;

import static com.galridex.reader.community.CommunityTestSupport.await;
import static com.galridex.reader.community.CommunityTestSupport.idle;
import static com.galridex.reader.community.CommunityTestSupport.list;
import static com.galridex.reader.community.CommunityTestSupport.openCommunityTab;
import static com.galridex.reader.community.CommunityTestSupport.rowTexts;
import static com.galridex.reader.community.CommunityTestSupport.signIn;
import static com.galridex.reader.community.CommunityTestSupport.trending;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.TrendingFeedsActivity;
import com.galridex.reader.fragments.ChatFragment;
import com.galridex.reader.fragments.TrendingFeedFragment;
import com.galridex.reader.home.activities.HomeActivity;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TrendingAndChatTest {

    @Test
    public void trendingTabListsHashtagsThatOpenTheirPosts() throws Exception {
        signIn("user1");
        HomeActivity home = openCommunityTab();
        TrendingFeedFragment tags = trending(home);
        await(() -> rowTexts(list(tags), R.id.hash_tag).size() == 3);
        // Each label joins a tag and its post count; optics, with two posts, comes first.
        assertEquals(List.of("#optics (2)", "#algebra (1)", "#waves (1)"), rowTexts(list(tags), R.id.hash_tag));
        list(tags).getChildAt(0).performClick();
        Intent intent = DiscussionFeedTest.started(home, TrendingFeedsActivity.class);
        // The FEED_ID extra carries the tag without its leading hash sign.
        assertEquals("optics", intent.getStringExtra("FEED_ID"));

        TrendingFeedsActivity posts = Robolectric.buildActivity(TrendingFeedsActivity.class, intent).setup().get();
        RecyclerView rows = posts.findViewById(R.id.discussion_vertical_list);
        // The two optics posts load in the background into the vertical list.
        await(() -> rowTexts(rows, R.id.txt_question).size() == 2);
        // The screen title puts the hash sign back in front of FEED_ID.
        assertEquals("#optics", posts.getTitle().toString());
    }

    /** A chat screen of an item for the signed-in user, as a live class shows it. */
    private static ChatFragment openChat(String itemId, String token, boolean[] blocked) {
        ChatFragment chat = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("ITEM_ID", itemId);
        args.putString("ITEM_TITLE", "Live class");
        args.putString("FNAME", "Asha");
        // The token decides whether the chat runs at all: chatWithoutATokenIsNotSupported passes
        // an empty one.
        args.putString("CHAT_TOKEN", token);
        chat.setArguments(args);
        chat.setChatListener(new ChatFragment.ChatListener() {
            @Override
            public void onChatEnabledChanged(boolean isEnabled, boolean chatFoundInLocal) {
            }

            @Override
            public void onBlockedChanged(boolean isBlocked) {
                // Writes into the caller's array, so a test can read the latest block state after
                // idling.
                blocked[0] = isBlocked;
            }
        });
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment and creates its view before returning; the idle then
        // runs the work the fragment queued on the main looper.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
        idle();
        return chat;
    }

    private static RecyclerView messages(ChatFragment chat) {
        return chat.getView().findViewById(R.id.chat_message_recycler_view);
    }

    @Test
    public void chatSendsAndReceivesMessages() throws Exception {
        signIn("user1");
        ChatFragment chat = openChat("live-1", "chat-token", new boolean[1]);
        // Sent through the fragment's method instead of its input views.
        chat.sendMessage("Hello everyone");
        idle();
        // Another learner writes to the same chat.
        Map<String, Object> reply = new HashMap<>();
        // The fields of a message document as the fragment reads them: time, text, sender name and
        // sender id.
        reply.put("date", new Date());
        reply.put("txt", "Hi Asha");
        reply.put("uname", "Ben");
        reply.put("uid", "user2");
        // add stores a new message document with a generated id in the item's messages collection.
        FirebaseFirestore.getInstance().collection("chats").document("live-1").collection("messages").add(reply);
        idle();
        // Messages are listed in the order sent, with this user's own message first.
        assertEquals(List.of("Hello everyone", "Hi Asha"), rowTexts(messages(chat), R.id.chat_message_text));
        // The user's own message carries the FNAME argument as sender name.
        assertEquals(List.of("Asha", "Ben"), rowTexts(messages(chat), R.id.chat_sender_name));
    }

    @Test
    public void aBlockedLearnerCannotSend() throws Exception {
        signIn("user1");
        boolean[] blocked = new boolean[1];
        ChatFragment chat = openChat("live-2", "chat-token", blocked);
        // The class's host blocks this learner.
        Map<String, Object> block = new HashMap<>();
        block.put("isBlocked", true);
        // SetOptions.merge sets isBlocked and keeps any other fields of the user's document.
        FirebaseFirestore.getInstance().collection("chats").document("live-2").collection("users").document("user1").set(block, SetOptions.merge());
        idle();
        // The listener reports the block once the write reaches the fragment.
        assertTrue(blocked[0]);
        chat.sendMessage("Can I still talk?");
        idle();
        // The blocked learner's send adds no row, not even a local one.
        assertEquals(0, messages(chat).getAdapter().getItemCount());
    }

    @Test
    public void chatWithoutATokenIsNotSupported() throws Exception {
        signIn("user1");
        // With an empty token the refusal toast shows while the fragment is attached.
        ChatFragment chat = openChat("live-3", "", new boolean[1]);
        assertEquals(chat.getString(R.string.chat_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTurnedChatKeepsItsMessages() throws Exception {
        signIn("user1");
        // Built inline with no ChatListener, so the fragment runs here without one.
        ChatFragment chat = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("ITEM_ID", "live-4");
        args.putString("ITEM_TITLE", "Live class");
        args.putString("FNAME", "Asha");
        args.putString("CHAT_TOKEN", "chat-token");
        chat.setArguments(args);
        // The controller is kept, because recreate is called on it later.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, chat).commitNow();
        idle();
        chat.sendMessage("Hello everyone");
        idle();
        // recreate runs the host through a configuration change, as a screen rotation does.
        host.recreate();
        idle();
        assertEquals(List.of("Hello everyone"), rowTexts(messages(chat), R.id.chat_message_text));
    }
}

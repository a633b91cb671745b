/*
 * Checks the text that the webinar player draws over its video by reading its Compose semantics
 * tree instead of its views. playerTexts stores a user profile with the given phone in
 * SessionUtility before building the webinar, so the player composes with that profile. collect
 * then walks every node of the player's composition and gathers its texts. The test compares a
 * long phone with a short one.
 */
package com.galridex.reader.live;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.reader.activity.LargeScaleWebinarActivity;
import com.galridex.reader.utility.SessionUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebinarWatermarkTest {

    /** The texts the webinar's player shows, from its composition's semantics. */
    private static List<String> playerTexts(String phone) {
        SessionUtility.getInstance(ApplicationLevel.getInstance())
                .setUserJson("{\"fname\":\"Asha Rao\",\"phone\":\"" + phone + "\"}");
        Intent intent = new Intent(ApplicationLevel.getInstance(), LargeScaleWebinarActivity.class).putExtra("STREAM_URL", "");
        LargeScaleWebinarActivity webinar = Robolectric.buildActivity(LargeScaleWebinarActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup player = (ViewGroup) webinar.getSupportFragmentManager().findFragmentByTag("player").getView();
        List<String> texts = new ArrayList<>();
        // The player view's first child is the Compose host, cast to ViewRootForTest; the unmerged
        // tree keeps each text as its own node, so no parent's merged text joins the watermark to
        // other strings.
        collect(((ViewRootForTest) player.getChildAt(0)).getSemanticsOwner().getUnmergedRootSemanticsNode(), texts);
        return texts;
    }

    /**
     * Walks depth first: a node's Text property holds a list of AnnotatedString, each added as
     * plain text before the node's children are visited.
     */
    private static void collect(SemanticsNode node, List<String> texts) {
        if (node.getConfig().contains(SemanticsProperties.INSTANCE.getText())) {
            for (AnnotatedString text : node.getConfig().get(SemanticsProperties.INSTANCE.getText())) {
                texts.add(text.getText());
            }
        }
        for (SemanticsNode child : node.getChildren()) {
            collect(child, texts);
        }
    }

    @Test
    public void theWatermarkNamesTheViewerAndAddsAPhoneLongerThanFourCharacters() {
        // A ten-character phone passes the length check and follows the name after two spaces; a
        // four-character one fails it, so only the name shows.
        assertTrue(playerTexts("9876543210").contains("Asha Rao  9876543210"));
        assertTrue(playerTexts("1234").contains("Asha Rao"));
    }
}

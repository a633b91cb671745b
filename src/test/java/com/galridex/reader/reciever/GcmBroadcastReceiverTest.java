/*
 * A single Robolectric test that calls GcmBroadcastReceiver.onReceive directly with two RECEIVE
 * intents and reads the started services from the application's shadow. A push carrying a
 * com.batch extra must start no service. An ordinary push must be forwarded to GcmIntentService
 * with its message extra kept.
 */
package com.galridex.reader.reciever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GcmBroadcastReceiverTest {

    @Test
    public void forwardsAPushToTheIntentServiceButNotABatchPush() {
        Application app = RuntimeEnvironment.getApplication();
        GcmBroadcastReceiver receiver = new GcmBroadcastReceiver();

        receiver.onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("com.batch", "{}"));
        // getNextStartedService removes what it returns, so this null check covers only the first
        // intent and does not affect the read after the second.
        assertNull(shadowOf(app).getNextStartedService());

        receiver.onReceive(app, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "New course"));
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals("New course", forwarded.getStringExtra("message"));
    }
}

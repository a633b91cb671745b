package com.galridex.reader.reciever;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import androidx.legacy.content.WakefulBroadcastReceiver;

import com.batch.android.Batch;

/**
 * Forwards incoming push messages that are not Batch pushes to {@link GcmIntentService}.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Batch handles its own messages
		if (Batch.Push.isBatchPush(intent))
		{
			return;
		}
		// Start the IntentService
		ComponentName comp = new ComponentName(context.getPackageName(),
				GcmIntentService.class.getName());

		// The received intent is retargeted to GcmIntentService so its extras pass through. The
		// wake lock is held until completeWakefulIntent is called with it.
		startWakefulService(context, (intent.setComponent(comp)));

	}
}

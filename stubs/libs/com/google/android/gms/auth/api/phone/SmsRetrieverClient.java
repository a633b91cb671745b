/* Stand-in for Play services' SmsRetrieverClient (see SmsRetriever). */
package com.google.android.gms.auth.api.phone;

import com.google.android.gms.tasks.Task;

public class SmsRetrieverClient {

    public Task<Void> startSmsUserConsent(String senderPhoneNumber) {
        return Task.forResult(null);
    }
}

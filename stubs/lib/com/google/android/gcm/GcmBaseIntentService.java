/*
 * Stand-in for the push service's client library (Google Cloud Messaging, served by no registry and shut down in 2019),
 * under the names the app uses. An intent that reaches the app's push service is handed on as the library did:
 * a message (action com.google.android.c2dm.intent.RECEIVE) to onMessage; a registration result
 * (action com.google.android.c2dm.intent.REGISTRATION) to onRegistered, onUnregistered or onError.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GcmBaseIntentService extends IntentService {
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    protected GcmBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + String.join(",", senderIds));
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(this, intent);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            // The library retried a SERVICE_NOT_AVAILABLE error with backoff, but this stub hands
            // every error straight to onError.
            if (intent.getStringExtra("error") != null) {
                onError(this, intent.getStringExtra("error"));
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(this, intent.getStringExtra("unregistered"));
            } else {
                onRegistered(this, intent.getStringExtra("registration_id"));
            }
        }
    }
}

/*
 * Stand-in for the GCM client (com.google.android.gcm), a push and registration service that is
 * not rebuilt here: an IntentService that turns the intents of the GCM stand-in into the
 * callbacks of its subclass.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + Arrays.toString(senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(this, intent);
		} else if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(this, registrationId);
				onRegistered(this, registrationId);
			} else if (unregistered != null) {
				GCMRegistrar.setRegistrationId(this, "");
				onUnregistered(this, unregistered);
			} else {
				// Every error goes to onError here. The real GCM client passes
				// SERVICE_NOT_AVAILABLE to onRecoverableError first and then retries with backoff.
				onError(this, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
			}
		}
	}
}

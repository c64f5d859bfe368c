/*
 * Stand-in for the push library's message (a push service, not rebuilt): the raw bundle, and
 * the data map that the service fills from it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Map;

public class RemoteMessage {
    public final Bundle bundle;
    /**
     * This is a public field here; the library exposes the data through getData().
     */
    public Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }
}

/*
 * Stand-in for the push library's message (a push service, not rebuilt): the raw Bundle a, and
 * the data map b that the service fills from it.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import v.DataMap;

public class RemoteMessage {
    public final Bundle a;
    public DataMap b;

    public RemoteMessage(Bundle bundle) {
        a = bundle;
    }
}

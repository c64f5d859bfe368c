/*
 * Stand-in for the consent library's entry point (an ad consent service, not rebuilt): consent is
 * required (status 2) until the form has been shown and closed, then no longer required (status 1).
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {

    private static int status = 2;

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation() {
            @Override
            public int getConsentStatus() {
                return status;
            }
        };
    }

    public static ConsentForm getConsentForm(Context context) {
        return new ConsentForm() {
            @Override
            public void show(Activity activity, final OnConsentFormDismissedListener listener) {
                // Nothing is shown and the activity is ignored; the library displays the form over
                // it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        status = 1;
                        listener.onConsentFormDismissed(null);
                    }
                });
            }
        };
    }

    /** For tests only: consent is required again */
    public static void resetForTest() {
        status = 2;
    }
}

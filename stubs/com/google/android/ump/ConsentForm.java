/*
 * Stand-in for the consent library's consent form (an ad consent service, not rebuilt).
 */
package com.google.android.ump;

import android.app.Activity;

public interface ConsentForm {

    void show(Activity activity, OnConsentFormDismissedListener listener);

    interface OnConsentFormDismissedListener {
        /**
         * The library passes a FormError here, null when the form closed without error.
         */
        void onConsentFormDismissed(Object formError);
    }
}

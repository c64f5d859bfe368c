package com.brinevan.cb.api;

import android.content.IntentFilter;
import android.telephony.TelephonyManager;

/** The phone state broadcasts */
public class PhoneStateChangedIntentFilter extends IntentFilter {
    /**
     * One shared filter; the private constructor keeps it the only instance.
     */
    public static final PhoneStateChangedIntentFilter INSTANCE = new PhoneStateChangedIntentFilter();

    private PhoneStateChangedIntentFilter() {
        super(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }
}

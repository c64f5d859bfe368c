/*
 * Stand-in for the consent library's consent information (an ad consent service, not rebuilt).
 */
package com.google.android.ump;

public interface ConsentInformation {

    /**
     * The library's interface also has requestConsentInfoUpdate; only the status is kept here.
     */
    int getConsentStatus();
}

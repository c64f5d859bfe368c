package ads;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/** The ad consent flow: the form, the consent information, and what runs when it is done */
public class ConsentManager implements ConsentForm.OnConsentFormDismissedListener {
    public ConsentForm consentForm;
    public ConsentInformation consentInformation;
    public Activity activity;
    public Runnable onDone;

    public ConsentManager(Activity activity) {
        this.activity = activity;
        consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentForm = UserMessagingPlatform.getConsentForm(activity);
    }

    @Override
    public void onConsentFormDismissed(Object formError) {
        // The form's error is not read: a dismissal ends the flow either way.
        complete();
    }

    /** Ends the flow */
    public void complete() {
        // Cleared before it runs, so onDone runs at most once even when complete is called again,
        // also from inside onDone.
        Runnable done = onDone;
        onDone = null;
        if (done != null) {
            done.run();
        }
    }
}

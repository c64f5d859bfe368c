package ads;

import android.app.Activity;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;

/** The ad consent flow: the form, the consent information, and what runs when it is done */
public class ConsentManager implements ConsentForm.OnConsentFormDismissedListener {
    public ConsentForm consentForm;
    public ConsentInformation consentInformation;
    public Activity activity;
    public Runnable onDone;

    @Override
    public void onConsentFormDismissed(Object formError) {
        complete();
    }

    /** Ends the flow */
    public void complete() {
        Runnable done = onDone;
        onDone = null;
        if (done != null) {
            done.run();
        }
    }
}
